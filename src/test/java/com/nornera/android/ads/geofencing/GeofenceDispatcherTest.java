/*
 * Drives the dispatcher end to end in Robolectric. Each test adds, removes or clears fence
 * categories built by GeofencingTestSupport and waits for the queued work with drain(). It then
 * inspects the database, the category names a new GeofenceRegistry reads back, the preferences,
 * the shadow alarms and the POSTs a loopback VisitEndpoint recorded. setUp starts a fresh module
 * and places the device at LAT, LNG, so fences built there are inside and the fix time is what
 * tracked transitions report.
 */
package com.nornera.android.ads.geofencing;

import static com.nornera.android.ads.geofencing.GeofencingTestSupport.LAT;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.LNG;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.alarm;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.app;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.category;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.drain;
import static com.nornera.android.ads.geofencing.GeofencingTestSupport.fence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.nornera.android.private_.SdkFeatures;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class GeofenceDispatcherTest
{
    /**
     * A new loopback server per test, stopped in tearDown so its port and thread do not outlive
     * the test.
     */
    private GeofencingTestSupport.VisitEndpoint endpoint;

    /**
     * The time of the fix set in setUp, which a tracked fence's POST must carry as its timestamp.
     */
    private long fixTime;

    @Before
    public void setUp() throws Exception
    {
        GeofencingTestSupport.freshModule();
        fixTime = GeofencingTestSupport.moveTo( LAT, LNG );
        endpoint = new GeofencingTestSupport.VisitEndpoint();
    }

    @After
    public void tearDown()
    {
        endpoint.close();
    }

    /**
     * The database of the manager instance that freshModule cleared, so each test starts from a
     * new one.
     */
    private static GeofenceDatabaseHelper database()
    {
        return GeofenceManager.getInstance( app() ).getDatabase();
    }

    /**
     * Ids of every stored fence, the macro fence of a category included.
     */
    private static List<String> storedIds()
    {
        return GeofenceUtils.getIdentifiers( database().loadAllGeofences() );
    }

    @Test
    public void addGeofenceStoresSchedulesAndEntersTheFencesHere() throws Exception
    {
        // Three micro fences at 0, 0.0004 (about 44 m) and 0.1 degrees (about 11 km) north of the
        // device, with a 100 m radius each, plus a macro fence because a macro TTL is given.
        GeofenceDispatcher.addGeofence( app(), category( "food", "86400000",
            fence( "here", "food", LAT, LNG, endpoint.url() ),
            fence( "near", "food", LAT + 0.0004, LNG, endpoint.url() ),
            fence( "far", "food", LAT + 0.1, LNG, endpoint.url() ) ) );
        drain();

        // Three micro fences plus the macro fence that category() adds make four stored ids.
        assertEquals( 4, storedIds().size() );
        assertEquals( Collections.singleton( "food" ), new GeofenceRegistry( app() ).categories );
        // The sleep time is the 1800000 ms (30 minutes) that category() writes into every
        // response; 86400000 is the macro TTL, not the sleep.
        assertEquals( 1800000, GeofencingPreferences.getSleepTime( app() ) );
        assertNotNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP ) );
        assertNotNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION ) );
        // The macro fence contains this place too.
        assertEquals( 3, database().loadVisits().getVisitCount() );
        // here and near lie inside their 100 m radius, so each posts a single enter, transition 1.
        assertEquals( Arrays.asList( 1 ), endpoint.transitions( "here" ) );
        assertEquals( Arrays.asList( 1 ), endpoint.transitions( "near" ) );
        // Outside, without a visit, a fence that reports exit is exited.
        assertEquals( Arrays.asList( 2 ), endpoint.transitions( "far" ) );
    }

    @Test
    public void addGeofencesStoresEveryCategoryAndReplacesFencesOfTheSameId() throws Exception
    {
        // The fence JSON has a single closing brace, at its end, so the replace appends indoor_ids
        // as one more key. Fence a is first stored at 0, 0 with retail id old, then sent again at
        // 1, 1 with new.
        GeofenceDispatcher.addGeofence( app(), category( "food", null, fence( "a", "food", 0, 0, null ).replace( "}", ",\"indoor_ids\":[\"old\"]}" ) ) );
        GeofenceDispatcher.addGeofences( app(), new ArrayList<>( Arrays.asList(
            category( "food", null, fence( "a", "food", 1, 1, null ).replace( "}", ",\"indoor_ids\":[\"new\"]}" ) ),
            category( "fuel", null, fence( "b", "fuel", 2, 2, null ) ) ) ) );
        drain();

        assertEquals( new HashSet<>( Arrays.asList( "a", "b" ) ), new HashSet<>( storedIds() ) );
        // The later addGeofences wins: the stored fence a has the new position and the new retail
        // ids.
        SimpleGeofence a = database().loadGeofencesById( Collections.singleton( "a" ) ).iterator().next();
        assertEquals( 1, a.latitude, 0 );
        assertEquals( Collections.singletonList( "new" ), a.retailIds );
        assertEquals( new HashSet<>( Arrays.asList( "food", "fuel" ) ), new GeofenceRegistry( app() ).categories );
    }

    @Test
    public void removeGeofenceDropsTheCategoryOnceNoOtherSharesIt() throws Exception
    {
        // Two categories share the name food, and a third, fuel, holds fence d.
        GeofenceCategory food = category( "food", null, fence( "a", "food", 0, 0, null ), fence( "b", "food", 0, 1, null ) );
        GeofenceCategory moreFood = category( "food", null, fence( "c", "food", 1, 0, null ) );
        GeofenceDispatcher.addGeofences( app(), new ArrayList<>( Arrays.asList( food, moreFood,
            category( "fuel", null, fence( "d", "fuel", 1, 1, null ) ) ) ) );

        GeofenceDispatcher.removeGeofence( app(), food );
        drain();
        // With the second food category still present, removing the first leaves all four fences
        // stored, a and b included.
        assertEquals( 4, storedIds().size() );

        GeofenceDispatcher.removeGeofence( app(), moreFood );
        drain();
        // Removing the last category named food drops its fences and the name, leaving only fuel.
        assertEquals( Collections.singletonList( "d" ), storedIds() );
        assertEquals( Collections.singleton( "fuel" ), new GeofenceRegistry( app() ).categories );
    }

    @Test
    public void clearGeofencesForgetsEverything() throws Exception
    {
        GeofenceDispatcher.addGeofence( app(), category( "food", "86400000", fence( "a", "food", LAT, LNG, null ), fence( "b", "food", 0, 0, null ) ) );
        drain();
        // A poll alarm set directly, one second ahead, so the test sees clearGeofences cancel an
        // alarm the dispatcher did not schedule.
        GeofenceAlarms.scheduleAlarm( app(), GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS, System.currentTimeMillis() + 1000 );

        GeofenceDispatcher.clearGeofences( app() );
        drain();

        assertTrue( storedIds().isEmpty() );
        assertEquals( 0, database().loadVisits().getVisitCount() );
        assertTrue( new GeofenceRegistry( app() ).categories.isEmpty() );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ) );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP ) );
        assertNull( alarm( GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION ) );
    }

    @Test
    public void isEnabledNeedsTheFeatureAndALocationDevice()
    {
        // Without the location system feature, isEnabled is false, and the GEOFENCING feature is
        // switched off too.
        shadowOf( app().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_LOCATION, false );
        assertFalse( GeofenceDispatcher.isEnabled( app() ) );
        assertFalse( SdkFeatures.Feature.GEOFENCING.isEnabled() );

        // Restoring the location feature does not help, because SdkFeatures has no way back once a
        // feature is disabled.
        shadowOf( app().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_LOCATION, true );
        assertFalse( GeofenceDispatcher.isEnabled( app() ) );
    }

    @Test
    public void disabledGeofencingDoesNoWork() throws Exception
    {
        // Disabled before the add, so neither the database nor the endpoint sees any work.
        SdkFeatures.Feature.GEOFENCING.disable();
        GeofenceDispatcher.addGeofence( app(), category( "food", null, fence( "a", "food", LAT, LNG, endpoint.url() ) ) );
        drain();

        assertTrue( storedIds().isEmpty() );
        assertTrue( endpoint.posts.isEmpty() );
    }

    @Test
    public void trackedFencesPostTheirTransitionToTheVisitUrl() throws Exception
    {
        // Both fences sit at the device's spot; only the one built with a visit URL has
        // register_visit set.
        GeofenceDispatcher.addGeofence( app(), category( "food", null,
            fence( "tracked", "food", LAT, LNG, endpoint.url() ), fence( "untracked", "food", LAT, LNG, null ) ) );
        drain();

        assertEquals( 1, endpoint.posts.size() );
        JSONObject post = endpoint.posts.get( 0 );
        assertEquals( "tracked", post.getString( "geofence_id" ) );
        assertEquals( 1, post.getInt( "transition" ) );
        assertEquals( LAT, post.getDouble( "latitude" ), 0 );
        assertEquals( LNG, post.getDouble( "longitude" ), 0 );
        // The timestamp is the time of the fix set in setUp, not the time the POST was sent.
        assertEquals( fixTime, post.getLong( "timestamp" ) );
    }
}
