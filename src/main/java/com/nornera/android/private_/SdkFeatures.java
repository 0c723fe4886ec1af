package com.nornera.android.private_;

/**
 * Switches for the SDK's features. A feature starts enabled and stays off once disabled.
 */
public class SdkFeatures
{
    public enum Feature
    {
        GEOFENCING;

        private volatile boolean enabled = true;

        public boolean isEnabled()
        {
            return enabled;
        }

        public void disable()
        {
            enabled = false;
        }
    }
}
