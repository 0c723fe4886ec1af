package com.nornera.android.private_;

/**
 * Options of a location request. The defaults ask for the newest fix that any enabled provider has.
 */
public class LocationRequestOptions
{
}
