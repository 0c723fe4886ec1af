package com.nornera.android.ads.geofencing;

import android.content.Context;

import com.nornera.android.log.LogTags;
import com.nornera.android.private_.DeviceSupport;
import com.nornera.android.private_.SdkFeatures;
import com.nornera.android.private_.TaskRunner;

import java.util.ArrayList;

/**
 * Every call is queued on TaskRunner and returns at once. The work runs only if geofencing is
 * enabled when the task runs.
 */
public class GeofenceDispatcher
{
    private static final String logTag = LogTags.create( GeofenceDispatcher.class );

    /**
     * Null means not checked yet. Once set, the result is cached for the life of the process.
     */
    private static Boolean enabled = null;

    /**
     * Starts monitoring a set of {@link GeofenceCategory}, if geofencing is enabled.
     *
     * @param geofenceCategories a list of {@link GeofenceCategory}
     */
    public static void addGeofences( final Context context, final ArrayList<GeofenceCategory> geofenceCategories )
    {
        TaskRunner.submit( new Runnable()
        {
            @Override
            public void run()
            {

                if( isEnabled( context ) )
                {
                    GeofenceManager.getInstance( context ).addGeofences( geofenceCategories );
                }
            }
        } );
    }

    /**
     * Starts monitoring a new {@link GeofenceCategory}, if geofencing is enabled.
     *
     * @param geofenceCategory the geofence that should be monitored
     */
    public static void addGeofence( final Context context, final GeofenceCategory geofenceCategory )
    {

        TaskRunner.submit( new Runnable()
        {
            @Override
            public void run()
            {

                if( isEnabled( context ) )
                {
                    GeofenceManager.getInstance( context ).addGeofence( geofenceCategory );
                }
            }
        } );
    }

    /**
     * Stops monitoring a geofence related to a category.
     *
     * @param geofenceCategory a category to remove monitoring
     */
    public static void removeGeofence( final Context context, final GeofenceCategory geofenceCategory )
    {

        TaskRunner.submit( new Runnable()
        {
            @Override
            public void run()
            {

                if( isEnabled( context ) )
                {
                    GeofenceManager.getInstance( context ).removeGeofence( geofenceCategory );
                }
            }
        } );
    }

    /**
     * Clears all registered geofence categories, if geofencing is enabled.
     */
    public static void clearGeofences( final Context context )
    {
        TaskRunner.submit( new Runnable()
        {
            @Override
            public void run()
            {

                if( isEnabled( context ) )
                {
                    GeofenceManager.getInstance( context ).clearGeofences();
                }
            }
        } );
    }

    /**
     * Verify if Geofencing is enabled
     *
     * @param context The context.
     * @return {@code boolean} Whether Geofencing is enabled or not.
     */
    public static boolean isEnabled( Context context )
    {
        // The feature switch is checked on every call, before the cache, so disabling the feature
        // takes effect even after enabled was cached as true.
        if( !SdkFeatures.Feature.GEOFENCING.isEnabled() )
        {
            return false;
        }

        if( enabled == null )
        {
            synchronized( GeofenceDispatcher.class )
            {
                // Re-checked under the lock so that only one caller runs checkEnabled.
                if( enabled == null )
                {
                    enabled = checkEnabled( context );
                }
            }
        }

        return enabled;
    }

    /**
     * Actual enable or disable Geofencing.
     *
     * @param context The context.
     * @return {@code boolean} Whether Geofencing was enabled or not.
     */
    private static boolean checkEnabled( Context context )
    {
        if( DeviceSupport.isSupported( context ) )
        {
            enabled = true;
            return true;
        }
        else
        {
            enabled = false;
            // An unsupported device also turns the feature off, so later calls stop at the first
            // check in isEnabled.
            SdkFeatures.Feature.GEOFENCING.disable();
            return false;
        }
    }
}
