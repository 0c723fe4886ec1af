/*
 * Calls the processor's classification directly, with a real GeofenceDatabaseHelper and hand-built
 * visits instead of the dispatcher. fence() parses a base micro fence with per-test overrides, and
 * at() makes a fix at a latitude on the prime meridian. classify() wraps a transition and
 * triggered ids into a monitoring event and returns the fences grouped by transition flag, which
 * group() turns into lists of ids.
 */
package com.nornera.android.ads.geofencing;

import static com.nornera.android.ads.geofencing.GeofencingTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.util.SparseArray;

import com.nornera.android.models.LocationData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The processor's rules: range, delay and flags, and the classification branches.
 */
@RunWith( RobolectricTestRunner.class )
public class GeofenceProcessorTest
{
    /**
     * The handler turns any error the database reports into a test failure instead of letting it
     * pass unnoticed.
     */
    private final GeofenceDatabaseHelper database = new GeofenceDatabaseHelper( app(), ( thread, e ) -> {
        throw new AssertionError( e );
    } );

    private static SimpleGeofence fence( String id, String json ) throws Exception
    {
        // Base fence at 0, 0 with a 100 m radius, 60 s polling inside and 120 s outside, a 5
        // minute dwell time and all three visit types; keys given in json replace these.
        JSONObject fence = new JSONObject( "{\"category\":\"c\",\"lat\":0,\"lng\":0,\"radius\":100,\"ttl\":60000,"
            + "\"in_poll_rate\":60000,\"out_poll_rate\":120000,\"visit_dwell_time\":300000,\"visit_types\":[\"enter\",\"exit\",\"dwell\"]}" );
        JSONObject changes = new JSONObject( json );
        for( Iterator<String> keys = changes.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            fence.put( key, changes.get( key ) );
        }
        // Type 1 parses a micro fence; the id is put last, so an id in json cannot override it.
        return GeofencesServerModel.parseGeofence( 1, fence.put( "id", id ) );
    }

    private static LocationData at( double latitude )
    {
        Location location = new Location( "gps" );
        location.setLatitude( latitude );
        location.setTime( System.currentTimeMillis() );
        return new LocationData( location );
    }

    @Test
    public void rangeDelayAndFlags() throws Exception
    {
        SimpleGeofence fence = fence( "f", "{}" );
        // 0.0008 degrees of latitude are about 88 m, 0.001 degrees about 111 m.
        assertTrue( GeofenceUtils.isWithinRange( fence, at( 0.0008 ) ) );
        assertFalse( GeofenceUtils.isWithinRange( fence, at( 0.001 ) ) );
        // getDelay gives in_poll_rate inside the radius and out_poll_rate outside: 60000 at 88 m,
        // 120000 at 111 m.
        assertEquals( 60000, GeofenceUtils.getDelay( fence, at( 0.0008 ) ) );
        assertEquals( 120000, GeofenceUtils.getDelay( fence, at( 0.001 ) ) );

        // 5 is 1 plus 4, so flag 4 is set and flag 2 is not.
        assertTrue( GeofenceUtils.hasFlag( 5, 4 ) );
        assertFalse( GeofenceUtils.hasFlag( 5, 2 ) );
        // enter maps to flag 1, exit to 2 and dwell to 4, so filtering by 1 keeps only the
        // enter-only fence.
        SimpleGeofence enterOnly = fence( "e", "{\"visit_types\":[\"enter\"]}" );
        assertEquals( Collections.singletonList( enterOnly ), GeofenceUtils.filterByType( Arrays.asList( fence( "x", "{\"visit_types\":[\"exit\"]}" ), enterOnly ), 1 ) );
    }

    private SparseArray<Collection<SimpleGeofence>> classify( GeofenceVisits visits, LocationData location, int transition, String... triggered )
    {
        // With no ids the event is built with 1 and a null triggering list; with ids it is built
        // with 4 and the ids.
        GeofenceMonitoringEvent event = new GeofenceMonitoringEvent( triggered.length == 0 ? 1 : 4 );
        event.locationResult = location;
        event.setTransitionEvent( transition );
        event.setTriggeringGeofences( triggered.length == 0 ? null : Arrays.asList( triggered ) );
        return new GeofenceProcessor( null ).classifyGeofences( database, visits, event );
    }

    private static List<String> group( SparseArray<Collection<SimpleGeofence>> actions, int key )
    {
        // A flag with no fences yields an empty list instead of null.
        return actions.get( key ) == null ? Collections.<String>emptyList() : GeofenceUtils.getIdentifiers( actions.get( key ) );
    }

    @Test
    public void sweepClassifiesEveryStoredFence() throws Exception
    {
        // Ten minutes ago is past the 300000 ms dwell time of the base fence.
        long tenMinutesAgo = System.currentTimeMillis() - 600000;
        SimpleGeofence dwelling = fence( "dwelling", "{}" );
        SimpleGeofence noPolling = fence( "noPolling", "{\"in_poll_rate\":0}" );
        SimpleGeofence fresh = fence( "fresh", "{}" );
        // expired has a negative TTL, so its expiration lies before now. outside and exited sit at
        // latitude 1, about 111 km north, and differ only in whether exit is among their visit
        // types.
        database.insertGeofences( Arrays.asList( dwelling, noPolling, fresh,
            fence( "expired", "{\"ttl\":-1}" ), fence( "new", "{}" ),
            fence( "outside", "{\"lat\":1,\"visit_types\":[\"enter\"]}" ), fence( "exited", "{\"lat\":1}" ) ) );
        GeofenceVisits visits = new GeofenceVisits();
        // dwelling and noPolling started ten minutes ago; fresh started now and has not reached
        // its dwell time.
        visits.addVisit( dwelling, new GeofenceVisit( tenMinutesAgo, tenMinutesAgo, false ) );
        visits.addVisit( noPolling, new GeofenceVisit( tenMinutesAgo, tenMinutesAgo, false ) );
        visits.addVisit( fresh, new GeofenceVisit( System.currentTimeMillis(), System.currentTimeMillis(), false ) );

        // The fix is at 0, 0, the center of every fence at latitude 0, and transition 0 with no
        // ids makes the processor go through every stored fence.
        SparseArray<Collection<SimpleGeofence>> actions = classify( visits, at( 0 ), 0 );

        // new is inside without a visit, so it is entered; fresh already has a visit and is not
        // entered again.
        assertEquals( Arrays.asList( "new" ), group( actions, 1 ) );
        // Outside without a visit: exited only when the fence reports exit.
        assertEquals( Arrays.asList( "exited" ), group( actions, 2 ) );
        // Both long visits land under flag 4, but only dwelling, whose in_poll_rate is not 0, also
        // lands under flag 8.
        assertEquals( Arrays.asList( "dwelling", "noPolling" ), group( actions, 4 ) );
        assertEquals( Arrays.asList( "dwelling" ), group( actions, 8 ) );
        // Only the fence whose expiration has passed is grouped under 16.
        assertEquals( Arrays.asList( "expired" ), group( actions, 16 ) );
    }

    @Test
    public void triggeredTransitionsCountOnlyAgainstTheVisitState() throws Exception
    {
        SimpleGeofence visited = fence( "visited", "{}" );
        SimpleGeofence dwelled = fence( "dwelled", "{}" );
        database.insertGeofences( Arrays.asList( visited, dwelled, fence( "unvisited", "{}" ) ) );
        GeofenceVisits visits = new GeofenceVisits();
        visits.addVisit( visited, new GeofenceVisit( 1, 1, false ) );
        // dwelled's visit is created with true as its third argument, visited's with false;
        // unvisited has no visit.
        visits.addVisit( dwelled, new GeofenceVisit( 1, 1, true ) );

        // At latitude 5 every fence is far outside, so only the event's transition and the visits
        // decide. Enter (1) keeps the unvisited fence, exit (2) the visited one, and dwell (4)
        // every triggered fence whose visit was not created with true.
        assertEquals( Arrays.asList( "unvisited" ), group( classify( visits, at( 5 ), 1, "visited", "unvisited" ), 1 ) );
        assertEquals( Arrays.asList( "visited" ), group( classify( visits, at( 5 ), 2, "visited", "unvisited" ), 2 ) );
        assertEquals( Arrays.asList( "visited", "unvisited" ), group( classify( visits, at( 5 ), 4, "visited", "dwelled", "unvisited" ), 4 ) );
        // 3 combines enter and exit rather than naming one transition, and it yields no groups at
        // all.
        assertEquals( 0, classify( visits, at( 5 ), 3, "visited", "unvisited" ).size() );
    }
}
