/*
 * An immutable copy of an Android Location's latitude, longitude and time, taken when constructed
 * so later changes to that Location do not reach it.
 */
package com.nornera.android.models;

import android.location.Location;

/**
 * One location fix: its coordinates and the time it was taken, in milliseconds since the epoch.
 */
public class LocationData
{
    private final double latitude;

    private final double longitude;

    private final long timestamp;

    /**
     * The three values are copied at once; a null location throws NullPointerException here.
     */
    public LocationData( Location location )
    {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.timestamp = location.getTime();
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        return "LocationData{latitude=" + latitude + ", longitude=" + longitude + ", timestamp=" + timestamp + '}';
    }
}
