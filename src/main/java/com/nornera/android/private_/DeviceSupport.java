package com.nornera.android.private_;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceSupport
{
    /**
     * Geofencing needs a device that can tell its location.
     */
    public static boolean isSupported( Context context )
    {
        return context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_LOCATION );
    }
}
