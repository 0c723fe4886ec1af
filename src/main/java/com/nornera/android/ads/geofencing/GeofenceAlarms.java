package com.nornera.android.ads.geofencing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nornera.android.NorneRaReceiver;
import com.nornera.android.log.LogTags;
import com.nornera.android.private_.AppContext;

/**
 * {@link GeofenceAlarms} class is a wrapper for Android's internal alarm system.
 * This allows to set and unset alarms that are triggered at a specified time.
 * <p/>
 * Right now the following alarms are used: {@link GeofenceAlarms#ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION}, {@link GeofenceAlarms#ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION}
 * and {@link GeofenceAlarms#ALARM_TRIGGER_ACTION_POLL_VISITS}.
 */
public class GeofenceAlarms
{

    private static final String logTag = LogTags.create( GeofenceAlarms.class );

    /**
     * Each constant is both the PendingIntent request code and the key for its action name, so
     * each kind of alarm has a single slot.
     */
    protected static final int ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION = 1;

    protected static final int ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION = 0;

    protected static final int ALARM_TRIGGER_ACTION_POLL_VISITS = 3;

    protected static final int ALARM_TRIGGER_ACTION_SLEEP = 2;

    /**
     * Only the context passed on the first getInstance call reaches AppContext.set. Later contexts
     * are ignored here.
     */
    private static GeofenceAlarms instance = null;

    /**
     * Schedules a new alarm that will trigger at the specified time.
     *
     * @param action                 the action related to the alarm
     * @param timeInMillis           the time, in milliseconds since the epoch, at which the alarm is triggered
     * @return {@code true} if the alarm was successfully set or {@code false} otherwise
     */
    public static boolean scheduleAlarm( Context context, int action, long timeInMillis )
    {
        return getInstance( context ).setAlarm( action, timeInMillis, null );
    }

    public static PendingIntent getPendingIntent( Context context, int action )
    {
        return getInstance( context ).createPendingIntent( action, null );
    }

    /**
     * Cancels an alarm if it has been scheduled.
     *
     * @param action the action related to the alarm
     */
    public static void cancelAlarm( Context context, int action )
    {
        getInstance( context ).cancelAlarmById( action );
    }

    /**
     * Cancels all currently registered alarms.
     */
    public static void cancelAllAlarms( Context context )
    {
        getInstance( context ).cancelAllScheduled();
    }

    /**
     * Creates a {@link PendingIntent} which has at its payload the alarm id and (optionally) additional data.
     * <p/>
     * The intent points to {@link NorneRaReceiver}.
     *
     * @param action the action for the alarm
     * @param extras the additional data for the {@link Intent}
     * @return the {@link PendingIntent}
     */
    protected PendingIntent createPendingIntent( int action, Bundle extras )
    {
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent per action and replaces its extras.
        // Scheduling again therefore overrides the earlier alarm rather than adding a second.
        return buildPendingIntent( action, extras, PendingIntent.FLAG_UPDATE_CURRENT );
    }


    protected PendingIntent buildPendingIntent( int action, @Nullable Bundle extras, int flags )
    {
        Intent intent = new Intent( AppContext.get(), NorneRaReceiver.class );
        // The action name and the request code together identify the PendingIntent. An unknown
        // action gets a null action name.
        intent.setAction( getActionName( action ) );

        if( extras != null )
        {
            intent.putExtras( extras );
        }

        return PendingIntent.getBroadcast( AppContext.get(), action, intent, flags );
    }

    /**
     * Sets an alarm with the given action, which sends an intent at the specified time.
     * If the time has already passed, the alarm is cancelled instead.
     *
     * @param action       the action of the alarm
     * @param timeInMillis the time, in milliseconds since the epoch, at which the alarm is triggered
     * @param extras       optional extra data that can be added to the intent that is triggered
     * @return {@code true} if the alarm is set, {@code false otherwise}
     */
    protected boolean setAlarm( int action, long timeInMillis, Bundle extras )
    {
        boolean successfullySet = false;

        long currentTime = System.currentTimeMillis();
        // A time equal to now is still scheduled. A past time cancels any pending alarm of the
        // same kind and returns false.
        if( timeInMillis - currentTime >= 0 )
        {

            AlarmManager am = (AlarmManager) AppContext.get().getSystemService( Context.ALARM_SERVICE );

            // RTC_WAKEUP uses wall-clock time and wakes the device. On newer Android versions the
            // system may defer set() alarms to batch them.
            am.set( AlarmManager.RTC_WAKEUP, timeInMillis, createPendingIntent( action, extras ) );

            successfullySet = true;
        }
        else
        {
            cancelAlarmById( action );
        }

        return successfullySet;
    }

    /**
     * Cancels the alarm of the given identifier.
     *
     * @param action the action of the alarm
     */
    protected void cancelAlarmById( int action )
    {
        // Checking with FLAG_NO_CREATE first avoids creating a PendingIntent only to cancel it.
        if( isAlarmSet( action ) )
        {

            PendingIntent pendingIntent = getPendingIntent( AppContext.get(), action );
            AlarmManager alarmManager = (AlarmManager) AppContext.get().getSystemService( Context.ALARM_SERVICE );

            alarmManager.cancel( pendingIntent );
            // Cancelling the PendingIntent as well makes isAlarmSet return false afterwards.
            // AlarmManager.cancel alone leaves the PendingIntent existing.
            pendingIntent.cancel();
        }
    }

    /**
     * Verifies if an alarm has been set.
     *
     * @return {@code true} if the alarm is set or {@code false} otherwise
     */
    protected boolean isAlarmSet( int action )
    {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Extras play no part
        // in the match.
        return buildPendingIntent( action, null, PendingIntent.FLAG_NO_CREATE ) != null;
    }

    /**
     * Cancels all currently scheduled alarms.
     */
    protected void cancelAllScheduled()
    {
        // The geofence transition action is not in this list, so its PendingIntent is left in
        // place.
        cancelAlarm( AppContext.get(), ALARM_TRIGGER_ACTION_POLL_VISITS );
        cancelAlarm( AppContext.get(), ALARM_TRIGGER_ACTION_SLEEP );
        cancelAlarm( AppContext.get(), ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION );
    }

    /**
     * Returns the "action" name for the given ID which is used by the system to dispatch the alarms to the right component.
     *
     * @param action the ID corresponding to an action
     * @return the action name for the given ID
     */
    protected static String getActionName( int action )
    {
        // These names must stay stable. Renaming one means alarms scheduled under the old name no
        // longer match on cancel or isAlarmSet.
        switch( action )
        {
            case ALARM_TRIGGER_ACTION_POLL_VISITS:
                return "nornera_eutohioeideuoxoke9u_poll";
            case ALARM_TRIGGER_ACTION_SLEEP:
                return "nornera_jkbxenxlcgxeukjkqjk_sleep";
            case ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION:
                return "nornera_qxbkneuicgkethkxenokxe_mac_exp";
            case ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION:
                return "nornera_oeuxanuioeaogiatohexmxqjng_geo_trans";
            default:
                return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized GeofenceAlarms getInstance( Context context )
    {
        if( instance == null )
        {
            instance = new GeofenceAlarms( context );
        }
        return instance;
    }

    protected GeofenceAlarms( Context context )
    {
        AppContext.set( context );
    }

}
