package com.nornera.android.location;

/**
 * Why a location request gave no fix.
 */
public enum LocationError
{
    PERMISSION_DENIED,
    NO_LOCATION
}
