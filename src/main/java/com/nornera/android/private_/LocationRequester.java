/*
 * A static entry point that turns Android's cached last-known fixes into one
 * LocationResultListener callback, carrying the caller's tag in a LocationRequestInfo.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationResultListener;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationRequestInfo;

public class LocationRequester
{
    /**
     * Answers on the calling thread with the newest fix that an enabled provider of Android's
     * LocationManager holds, or with an error when location is not permitted or no fix exists.
     */
    public static void requestLocation( Context context, LocationResultListener listener, LocationRequestOptions options, String tag )
    {
        LocationRequestInfo requestInfo = new LocationRequestInfo( tag );
        // Only fine-location permission is checked; an app holding only coarse location gets
        // PERMISSION_DENIED.
        if( !PermissionHelper.hasPermission( context, "android.permission.ACCESS_FINE_LOCATION" ) )
        {
            listener.onLocationError( LocationError.PERMISSION_DENIED, requestInfo );
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        Location newest = null;
        // Only enabled providers are read; a disabled provider's cached fix is ignored.
        for( String provider : locationManager.getProviders( true ) )
        {
            Location location = locationManager.getLastKnownLocation( provider );
            // The strict comparison keeps the earlier provider on a tie: gps at time 1000 followed
            // by network at 1000 keeps gps.
            if( location != null && (newest == null || location.getTime() > newest.getTime()) )
            {
                newest = location;
            }
        }

        // No enabled provider, or none holding a fix, gives NO_LOCATION.
        if( newest == null )
        {
            listener.onLocationError( LocationError.NO_LOCATION, requestInfo );
        }
        else
        {
            listener.onLocationResult( new LocationData( newest ), requestInfo );
        }
    }
}
