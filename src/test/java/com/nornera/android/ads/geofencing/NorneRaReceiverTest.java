/*
 * Exercises the geofencing module's alarm and transition handling under Robolectric, checking both
 * the transition codes each fence posts to a local visit endpoint and the visits held in the
 * module's database. Every test resets the module and opens a new endpoint first, sets the device
 * location with moveTo, registers fences through add, then fires an alarm or sends a transition
 * intent. Transition codes seen here are 1 and 2 for enter and exit, 4 for dwell (the Geofence
 * constants), and 8, which the poll sweep posts.
 */
package com.nornera.android.ads.geofencing;

import static com.nornera.android.ads.geofencing.GeofencingTestSupport.LAT;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.LNG;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.alarm;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.app;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.category;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.drain;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.fence;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.fire;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Android's side: alarms and Google's geofence transitions reach the manifest's NorneRaReceiver.
 */
@RunWith( RobolectricTestRunner.class )
public class NorneRaReceiverTest
{
    /**
     * Local endpoint whose URL every fence added here posts its transitions to; its per-id lists
     * of codes are what the tests assert on.
     */
    private GeofencingTestSupport.VisitEndpoint endpoint;

    @Before
    public void setUp() throws Exception
    {
        GeofencingTestSupport.freshModule();
        endpoint = new GeofencingTestSupport.VisitEndpoint();
    }

    @After
    public void tearDown()
    {
        // Closed after every test, since setUp opens a new one each time.
        endpoint.close();
    }

    /**
     * Reads the stored visits back from the module's database on each call, so every assertion
     * sees the current state rather than an earlier snapshot.
     */
    private static GeofenceVisits visits()
    {
        return GeofenceManager.getInstance( app() ).getDatabase().loadVisits();
    }

    /**
     * Registers one "food" category holding a fence per id, all at LAT and spaced 0.0005 degrees
     * of longitude apart by index: "a" at LNG, "b" at LNG + 0.0005, "c" at LNG + 0.001. macroTtl
     * goes to the category as given: null in most tests, "1000" in the expiration test.
     */
    private void add( String macroTtl, String... ids ) throws Exception
    {
        String[] fences = new String[ids.length];
        for( int i = 0; i < ids.length; i++ )
        {
            fences[i] = fence( ids[i], "food", LAT, LNG + i * 0.0005, endpoint.url() );
        }
        GeofenceDispatcher.addGeofence( app(), category( "food", macroTtl, fences ) );
        // Drains so the registration, and any transition it posts, is finished before the caller
        // asserts.
        drain();
    }

    @Test
    public void pollAlarmReportsDwellAndVisitPollingAndPollsAgain() throws Exception
    {
        // The device entered ten minutes ago: past the fences' dwell time and in_poll_rate.
        moveTo( LAT, LNG, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis( 10 ) );
        // Registering while inside posts an enter (1) at once; the dwell waits for the sweep.
        add( null, "a", "b" );
        assertEquals( Arrays.asList( 1 ), endpoint.transitions( "a" ) );

        long firedAt = System.currentTimeMillis();
        fire( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS );

        // The sweep adds 4 and 8 for each fence, marks both visits as having triggered dwell, and
        // reschedules itself.
        assertEquals( Arrays.asList( 1, 4, 8 ), endpoint.transitions( "a" ) );
        assertEquals( Arrays.asList( 1, 4, 8 ), endpoint.transitions( "b" ) );
        assertEquals( 2, visits().getVisitCount() );
        for( SimpleGeofence fence : visits().getGeofences() )
        {
            assertTrue( visits().getVisit( fence ).triggeredDwell );
        }
        // The next poll is set at least 60000 ms after this one fired.
        assertTrue( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ).triggerAtTime >= firedAt + 60000 );

        // The next sweep, still inside, reports the visit's dwell no more.
        fire( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS );
        assertEquals( Arrays.asList( 1, 4, 8 ), endpoint.transitions( "a" ) );
    }

    @Test
    public void sleepAlarmExitsTheFencesLeft() throws Exception
    {
        moveTo( LAT, LNG );
        add( null, "a", "b" );
        // Both fences are entered on registration, since the device sits at or beside their
        // centres.
        assertEquals( 2, visits().getVisitCount() );

        // 0.1 degrees of latitude puts the device well outside both fences.
        moveTo( LAT + 0.1, LNG );
        // The sleep alarm comes at the restarting time that it stored, and refreshes the module.
        GeofencingPreferences.setRestartingAlarmTimestamp( app(), System.currentTimeMillis() );
        fire( GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP );
        assertNotNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP ) );

        // Each fence got its enter from registration and an exit (2) from the sleep alarm, and its
        // visit is removed.
        assertEquals( Arrays.asList( 1, 2 ), endpoint.transitions( "a" ) );
        assertEquals( Arrays.asList( 1, 2 ), endpoint.transitions( "b" ) );
        assertEquals( 0, visits().getVisitCount() );
    }

    /**
     * Builds an intent shaped like a Play services geofencing event: the transition code, each
     * fence's Geofence marshalled to bytes as the geofence list, a triggering location and, when
     * errorCode is non-null, an error code. It is sent through the module's own PendingIntent for
     * the transition action, so it reaches the receiver the way Google's would, and then drained.
     */
    private static void googleTransition( int transition, Integer errorCode, String... ids ) throws Exception
    {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for( String id : ids )
        {
            Geofence geofence = new Geofence.Builder().setRequestId( id ).setCircularRegion( LAT, LNG, 100 )
                .setTransitionTypes( transition ).setExpirationDuration( Geofence.NEVER_EXPIRE ).build();
            Parcel parcel = Parcel.obtain();
            ( (Parcelable) geofence ).writeToParcel( parcel, 0 );
            geofences.add( parcel.marshall() );
            // Recycled only after marshall has copied the bytes out.
            parcel.recycle();
        }
        Intent intent = new Intent()
            .putExtra( "com.google.android.location.intent.extra.transition", transition )
            .putExtra( "com.google.android.location.intent.extra.geofence_list", geofences )
            .putExtra( "com.google.android.location.intent.extra.triggering_location", new Location( "gps" ) );
        if( errorCode != null )
        {
            intent.putExtra( "gms_error_code", errorCode );
        }
        GeofenceAlarms.getPendingIntent( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION ).send( app(), 0, intent );
        drain();
    }

    @Test
    public void googleTransitionsEnterAndExitTheTriggeredFences() throws Exception
    {
        // Far away, so a sweep would find no fence entered: what follows comes from Google's intents.
        moveTo( LAT + 0.1, LNG );
        add( null, "a", "b", "c" );
        assertEquals( 0, visits().getVisitCount() );

        // An intent carrying an error code is ignored: no visit is recorded.
        googleTransition( Geofence.GEOFENCE_TRANSITION_ENTER, 1000, "a", "b" );
        assertEquals( 0, visits().getVisitCount() );

        googleTransition( Geofence.GEOFENCE_TRANSITION_ENTER, null, "a", "b" );
        assertEquals( 2, visits().getVisitCount() );
        // "a" first got an exit (2) when added while outside, then this enter.
        assertEquals( Arrays.asList( 2, 1 ), endpoint.transitions( "a" ) );

        googleTransition( Geofence.GEOFENCE_TRANSITION_EXIT, null, "a", "b" );
        assertEquals( 0, visits().getVisitCount() );
        assertEquals( Arrays.asList( 2, 1, 2 ), endpoint.transitions( "b" ) );
        // "c" was never named in an intent, so it keeps only the exit from registration.
        assertEquals( Arrays.asList( 2 ), endpoint.transitions( "c" ) );
    }

    @Test
    public void expirationAlarmRemovesExpiredFences() throws Exception
    {
        moveTo( LAT, LNG );
        add( "1000", "a", "b" );
        // Giving the category a ttl yields a third visit besides those of "a" and "b"; that extra
        // one is what expiration removes.
        assertEquals( 3, visits().getVisitCount() );

        // Waits past the 1000 ttl given to the category before firing the expiration alarm.
        Thread.sleep( 1100 );
        fire( GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION );

        // The two fences themselves survive expiration; only the extra visit goes.
        assertEquals( Arrays.asList( "a", "b" ),
            GeofenceUtils.getIdentifiers( GeofenceManager.getInstance( app() ).getDatabase().loadAllGeofences() ) );
        assertEquals( 2, visits().getVisitCount() );
    }
}
