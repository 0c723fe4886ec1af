package com.nornera.android.ads.geofencing;

/**
 * A category of geofences as the app hands it in: the category's name and the parsed server
 * model that holds its fences.
 */
public class GeofenceCategory
{
    private final String category;

    private final GeofencesServerModel geofences;

    public GeofenceCategory( String category, GeofencesServerModel geofences )
    {
        this.category = category;
        this.geofences = geofences;
    }

    public String getCategory()
    {
        return category;
    }

    public GeofencesServerModel getGeofences()
    {
        return geofences;
    }
}
