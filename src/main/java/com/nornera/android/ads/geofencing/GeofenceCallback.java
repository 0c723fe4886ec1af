/*
 * Declares the sink of the geofence processor: it hands out the stored-fence database and receives
 * each classified group of fences together with the fix that produced the group, one method per
 * kind of result.
 */
package com.nornera.android.ads.geofencing;

import com.nornera.android.models.LocationData;

import java.util.Collection;

/**
 * What {@link GeofenceProcessor} reports each classified group to.
 */
public interface GeofenceCallback
{
    GeofenceDatabaseHelper getDatabase();

    void onEnter( Collection<SimpleGeofence> geofences, LocationData locationResult );

    void onExit( Collection<SimpleGeofence> geofences, LocationData locationResult );

    void onDwell( Collection<SimpleGeofence> geofences, LocationData locationResult );

    void onVisitPolling( Collection<SimpleGeofence> geofences, LocationData locationResult );

    void onRemoved( Collection<SimpleGeofence> geofences, LocationData locationResult );
}
