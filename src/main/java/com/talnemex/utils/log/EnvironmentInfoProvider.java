/*
 * Supplies version, device and content-authority details for logs. Each getter reads them fresh
 * from the application singleton or a utility helper, and nothing is cached. The device id is the
 * only value read without the application instance.
 */
package com.talnemex.utils.log;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.Util;

public class EnvironmentInfoProvider implements IEnvironmentInfoProvider {
    @Override
    public String getVersionName() {
        return Util.getVersionNameFull(ApplicationBase.getInstance());
    }

    @Override
    public String getCoreVersionName() {
        return Util.getCoreVersionName(ApplicationBase.getInstance());
    }

    @Override
    public String getDeviceName() {
        return DeviceIdUtils.getDevice(ApplicationBase.getInstance());
    }

    @Override
    public String getDeviceId() {
        return DeviceIdUtils.getDeviceId();
    }

    @Override
    public String getContentAuthoritySystemId() {
        return ApplicationBase.getInstance().getContentAuthoritySystemId();
    }
}
