/*
 * Checks that a SimpleGeofence parsed from the server's JSON keeps its fields through a Parcel
 * round trip and converts to a Play services Geofence carrying the matching values.
 */
package com.nornera.android.ads.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class SimpleGeofenceTest
{
    /**
     * One fence with every field set to a distinct value, so a swapped or dropped field shows up
     * in the assertions; the leading 1 is passed to parseGeofence as it stands.
     */
    private static SimpleGeofence fence() throws Exception
    {
        return GeofencesServerModel.parseGeofence( 1, new JSONObject( "{\"id\":\"f\",\"category\":\"c\",\"lat\":1.5,\"lng\":2.5,"
            + "\"radius\":80.5,\"ttl\":1000,\"in_poll_rate\":6,\"out_poll_rate\":7,\"visit_dwell_time\":8,\"response_delay\":9,"
            + "\"visit_types\":[\"dwell\"],\"indoor_ids\":[\"a\"],\"register_visit\":true,\"visit_url\":\"http://v\"}" ) );
    }

    @Test
    public void travelsThroughParcel() throws Exception
    {
        SimpleGeofence fence = fence();
        Parcel parcel = Parcel.obtain();
        fence.writeToParcel( parcel, 0 );
        // Rewinds to the start, since writing left the position at the end and reading from there
        // would find nothing.
        parcel.setDataPosition( 0 );

        SimpleGeofence copy = SimpleGeofence.CREATOR.createFromParcel( parcel );

        assertEquals( fence, copy );
        // The visit URL and string form are compared separately, in addition to equals.
        assertEquals( fence.registerTransitionUrl, copy.registerTransitionUrl );
        assertEquals( fence.toString(), copy.toString() );
    }

    @Test
    public void becomesGoogleGeofence() throws Exception
    {
        Geofence geofence = fence().toGeofence();

        assertEquals( "f", geofence.getRequestId() );
        // The "dwell" visit type maps to transition type 4, Geofence.GEOFENCE_TRANSITION_DWELL.
        assertEquals( 4, geofence.getTransitionTypes() );
        assertEquals( 1.5, geofence.getLatitude(), 0 );
        assertEquals( 2.5, geofence.getLongitude(), 0 );
        assertEquals( 80.5f, geofence.getRadius(), 0 );
        // visit_dwell_time becomes the loitering delay and response_delay the notification
        // responsiveness, both unscaled.
        assertEquals( 8, geofence.getLoiteringDelay() );
        assertEquals( 9, geofence.getNotificationResponsiveness() );
        // The ttl of 1000 becomes an expiration time on the elapsedRealtime clock, so it must lie
        // within (0, 1000] ms from now.
        long left = geofence.getExpirationTime() - SystemClock.elapsedRealtime();
        assertTrue( "expires in " + left + " ms, ttl 1000", left > 0 && left <= 1000 );
    }
}
