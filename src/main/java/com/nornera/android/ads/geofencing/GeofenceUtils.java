/*
 * Static helpers for the geofencing code: they turn fences or a visit set into id lists, test a
 * fix against a fence's circle, pick a fence's polling delay and filter fences by their transition
 * bits.
 */
package com.nornera.android.ads.geofencing;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.nornera.android.models.LocationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeofenceUtils
{
    static List<String> getFenceIds( GeofenceVisits visits )
    {
        // The visit's fences give their ids in the order getGeofences returns them.
        return getIdentifiers( visits.getGeofences() );
    }

    static List<String> getIdentifiers( Collection<SimpleGeofence> geofences )
    {
        List<String> ids = new ArrayList<>();
        for( SimpleGeofence geofence : geofences )
        {
            ids.add( geofence.geofenceId );
        }
        return ids;
    }

    /**
     * True when the fix lies within the fence's radius of its centre, the border included.
     */
    static boolean isWithinRange( SimpleGeofence geofence, LocationData location )
    {
        float[] distance = new float[1];
        Location.distanceBetween( geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance );
        // distanceBetween gives metres, so a fix exactly 150.0 m from a 150 m fence counts as
        // inside; the example's move from 52.52 to 52.53 latitude is about 1.1 km, well outside.
        return distance[0] <= geofence.radius;
    }

    /**
     * The polling delay for the fix: the fence's inPollRate inside it, its outPollRate outside.
     */
    static long getDelay( SimpleGeofence geofence, LocationData location )
    {
        return isWithinRange( geofence, location ) ? geofence.inPollRate : geofence.outPollRate;
    }

    static boolean hasFlag( int flags, int flag )
    {
        // Every bit of flag must be set: flags 5 hold flag 1 but not flag 3, and flag 0 matches
        // any flags.
        return (flags & flag) == flag;
    }

    /**
     * The fences whose triggeringTransitionTypes hold the flag.
     */
    static Collection<SimpleGeofence> filterByType( Collection<SimpleGeofence> geofences, int flag )
    {
        Collection<SimpleGeofence> result = new ArrayList<>();
        for( SimpleGeofence geofence : geofences )
        {
            if( hasFlag( geofence.triggeringTransitionTypes, flag ) )
            {
                result.add( geofence );
            }
        }
        return result;
    }

    static List<String> getRequestIds( List<Geofence> geofences )
    {
        List<String> ids = new ArrayList<>();
        for( Geofence geofence : geofences )
        {
            // The ids keep the order of the given list.
            ids.add( geofence.getRequestId() );
        }
        return ids;
    }
}
