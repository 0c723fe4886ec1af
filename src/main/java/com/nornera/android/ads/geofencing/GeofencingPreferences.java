package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.private_.PermissionHelper;

/**
 * Class that holds geofence configurations.
 */
public class GeofencingPreferences
{

    /**
     * Every key below lives in this one private file. Renaming the file loses all stored values.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences("com.nornera.android.ads.geofencing.GeofencingConfig", Context.MODE_PRIVATE);
    }

    /**
     * Returns the {@link Long} which corresponds to the amount of time, that should pass between alarms when
     * the user does not trigger any geofences events.
     *
     * @return the time in milliseconds
     */
    static long getSleepTime( Context context )
    {
        // Falls back to 3600000 ms when nothing has been stored.
        return getPreferences(context).getLong("sleep_time", 3600000L); //1 Hour
    }

    /**
     * Stores the {@link Long} which corresponds to the amount of time, that should pass between alarms when
     * the user does not trigger any geofences events.
     *
     * @param millisecondsTime the amount of time, in milliseconds, that should pass between alarms when the user does not trigger any geofences events
     */
    static void setSleepTime( Context context, long millisecondsTime )
    {
        getPreferences(context).edit().putLong("sleep_time", millisecondsTime).apply();
    }

    /**
     * Returns true only when the fine location permission differs from the last stored state, and
     * then stores the new state. A second call without a change returns false.
     */
    public static boolean checkLocationPermission( Context context )
    {
        boolean hasPermission = PermissionHelper.hasPermission( context, "android.permission.ACCESS_FINE_LOCATION" );

        // The stored value defaults to false, so the first call with the permission granted
        // reports a change.
        boolean changed = hasPermission != getPreferences( context ).getBoolean( "location_permission", false );

        if( changed )
        {
            getPreferences( context ).edit().putBoolean( "location_permission", hasPermission ).apply();
        }

        return changed;
    }

    public static void setRestartingAlarmTimestamp( Context context, long alarmTimestamp )
    {
        getPreferences( context ).edit().putLong( "restarting_alarm_timestamp", alarmTimestamp ).apply();
    }

    public static boolean isRestartingAlarmDue( Context context )
    {
        // With nothing stored the timestamp is 0, so the restart is due at once.
        return System.currentTimeMillis() >= getPreferences( context ).getLong( "restarting_alarm_timestamp", 0 );
    }
}
