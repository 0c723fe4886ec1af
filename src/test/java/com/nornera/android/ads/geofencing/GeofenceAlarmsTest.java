/*
 * Checks the module's alarms against Robolectric's shadow AlarmManager. A future time schedules an
 * RTC_WAKEUP alarm tagged with its action, scheduling the same action again moves that alarm, and
 * a past time returns false and removes it. The second test expects single cancels and
 * cancelAllAlarms to clear the three scheduled actions while isAlarmSet keeps reporting the
 * transition action.
 */
package com.nornera.android.ads.geofencing;

import static com.nornera.android.ads.geofencing.GeofencingTestSupport.alarm;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class GeofenceAlarmsTest
{
    @Before
    public void setUp() throws Exception
    {
        GeofencingTestSupport.freshModule();
    }

    @Test
    public void schedulesFutureAlarmsUnderTheirActionAndCancelsOnPastTimes()
    {
        // One minute ahead keeps the time in the future when scheduleAlarm compares it with the
        // clock, however slowly the test runs.
        long at = System.currentTimeMillis() + 60000;
        assertTrue( GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS, at ) );
        assertEquals( at, alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ).triggerAtTime );
        assertEquals( AlarmManager.RTC_WAKEUP, alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ).type );

        // Scheduling again replaces the alarm of that kind.
        assertTrue( GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS, at + 1 ) );
        assertEquals( at + 1, alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ).triggerAtTime );

        // One millisecond in the past: scheduling is refused, and the alarm set above is gone from
        // the shadow and from isAlarmSet.
        assertFalse( GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS, System.currentTimeMillis() - 1 ) );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ) );
        assertFalse( GeofenceAlarms.getInstance( app() ).isAlarmSet( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ) );
    }

    @Test
    public void cancelsAlarmsButLeavesTheTransitionIntent()
    {
        long at = System.currentTimeMillis() + 60000;
        // getPendingIntent yields an intent for the transition action although the test schedules
        // no alarm for it.
        assertNotNull( GeofenceAlarms.getPendingIntent( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION ) );
        GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS, at );
        GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP, at );
        GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION, at );

        // Cancelling one action leaves the alarms of the other actions in place.
        GeofenceAlarms.cancelAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP ) );
        assertNotNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ) );

        GeofenceAlarms.cancelAllAlarms( app() );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ) );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION ) );
        // After cancelAllAlarms, isAlarmSet still reports the transition action, which the test
        // never scheduled through scheduleAlarm.
        assertTrue( GeofenceAlarms.getInstance( app() ).isAlarmSet( GeofenceAlarms.ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION ) );
    }
}
