package com.nornera.android.models;

/**
 * Who asked for a location: the tag given to the request.
 */
public class LocationRequestInfo
{
    public final String tag;

    public LocationRequestInfo( String tag )
    {
        this.tag = tag;
    }
}
