/*
 * Declares the version, device and system-identifier strings a provider supplies.
 */
package com.talnemex.utils.log;

public interface IEnvironmentInfoProvider {
    String getVersionName();
    String getCoreVersionName();
    String getDeviceName();
    String getDeviceId();
    String getContentAuthoritySystemId();
}
