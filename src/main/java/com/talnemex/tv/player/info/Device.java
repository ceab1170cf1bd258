/*
 * Snapshot of the Build identity fields and SDK level, taken once when init() creates it;
 * PageFilters.Filter compares filter fields against these.
 */
package com.talnemex.tv.player.info;

import android.os.Build;

/**
 * The fields of this device that player filters match against.
 */
public class Device {

    public final String manufacturer;
    public final String brand;
    public final String model;
    public final String device;
    public final String hardware;
    public final int sdk;

    /**
     * Private, so init() is the only way to get an instance.
     */
    private Device() {
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        model = Build.MODEL;
        device = Build.DEVICE;
        hardware = Build.HARDWARE;
        // Compared inclusively with a filter's minSdk and maxSdk.
        sdk = Build.VERSION.SDK_INT;
    }

    public static Device init() {
        return new Device();
    }
}
