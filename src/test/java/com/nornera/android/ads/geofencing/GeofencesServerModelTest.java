/*
 * Parses server responses with fromJson and parseGeofence and checks each field of the resulting
 * fences, the defaults of optional keys, and that a response missing a required key is rejected as
 * a whole with GeofenceException.
 */
package com.nornera.android.ads.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nornera.android.exception.GeofenceException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class GeofencesServerModelTest
{
    @Test
    public void parsesServerResponse() throws Exception
    {
        // Taken before parsing so the expiration can be bounded: ttl 1000 must give now plus 1000
        // for some now during the parse.
        long before = System.currentTimeMillis();
        GeofencesServerModel model = GeofencesServerModel.fromJson( new JSONObject( "{\"sleep\":7200000,"
            + "\"micro\":[{\"id\":\"m1\",\"category\":\"food\",\"lat\":1.5,\"lng\":2.5,\"radius\":80,\"ttl\":1000,"
            + "\"in_poll_rate\":60000,\"out_poll_rate\":120000,\"visit_dwell_time\":90000,\"response_delay\":3000,"
            + "\"visit_types\":[\"enter\",\"dwell\"],\"indoor_ids\":[\"a\",\"b\"],\"register_visit\":true,\"visit_url\":\"http://v\"}],"
            + "\"macro\":{\"id\":\"M\",\"lat\":1,\"lng\":2,\"radius\":5000,\"ttl\":2000,\"visit_types\":[\"enter\"]}}" ) );

        assertEquals( 7200000, model.sleep );
        List<SimpleGeofence> all = model.getAllGeofences();
        // Micro fences come first in getAllGeofences, then the macro fence.
        assertEquals( Arrays.asList( "m1", "M" ), GeofenceUtils.getIdentifiers( all ) );

        SimpleGeofence micro = all.get( 0 );
        assertEquals( 1, micro.type );
        assertEquals( "food", micro.category );
        assertEquals( 1.5, micro.latitude, 0 );
        assertEquals( 2.5, micro.longitude, 0 );
        assertEquals( 80, micro.radius, 0 );
        assertTrue( micro.expirationDate >= before + 1000 && micro.expirationDate <= System.currentTimeMillis() + 1000 );
        assertEquals( 60000, micro.inPollRate );
        assertEquals( 120000, micro.outPollRate );
        assertEquals( 90000, micro.loiteringDelay );
        assertEquals( 3000, micro.responsivenessDelay );
        // Visit types enter and dwell give 5, that is 1 for enter plus 4 for dwell, in all three
        // transition fields.
        assertEquals( 5, micro.initialTriggerTransitions );
        assertEquals( 5, micro.triggeringTransitionTypes );
        assertEquals( 5, micro.monitoredTransitions );
        assertEquals( Arrays.asList( "a", "b" ), micro.retailIds );
        assertTrue( micro.trackTransition );
        assertEquals( "http://v", micro.registerTransitionUrl );

        // A macro fence has no category and fixed transitions, whatever its visit_types say.
        SimpleGeofence macro = model.macroGeofence;
        // Type 2 marks the macro fence, against type 1 for micro fences.
        assertEquals( 2, macro.type );
        assertNull( macro.category );
        // 3 is enter plus exit, 1 and 2, while the initial transitions are exit alone.
        assertEquals( 3, macro.triggeringTransitionTypes );
        assertEquals( 2, macro.initialTriggerTransitions );
        assertEquals( 3, macro.monitoredTransitions );
    }

    @Test
    public void optionalKeysTakeTheirDefaults() throws Exception
    {
        SimpleGeofence fence = GeofencesServerModel.parseGeofence( 1, new JSONObject(
            "{\"category\":\"c\",\"lat\":1,\"lng\":2,\"radius\":3,\"ttl\":4,\"visit_types\":[\"exit\",\"unknown\"]}" ) );

        // Without an id in the JSON, the parser generates one 36 characters long.
        assertEquals( 36, fence.geofenceId.length() );
        assertEquals( SimpleGeofence.DEFAULT_LOITERING_DELAY_MILLIS, fence.loiteringDelay );
        assertEquals( SimpleGeofence.DEFAULT_RESPONSIVENESS_DELAY_MILLIS, fence.responsivenessDelay );
        assertEquals( 0, fence.inPollRate );
        // The unknown visit type is skipped rather than failing the parse, so exit alone gives 2.
        assertEquals( 2, fence.triggeringTransitionTypes );
        assertEquals( 2, fence.monitoredTransitions );
        assertTrue( fence.retailIds.isEmpty() );
        assertFalse( fence.trackTransition );
        assertNull( fence.registerTransitionUrl );
    }

    @Test
    public void incompleteResponsesFailTheWholeParse()
    {
        // A response holding only an empty micro list is rejected.
        assertThrows( GeofenceException.class, () -> GeofencesServerModel.fromJson( new JSONObject( "{\"micro\":[]}" ) ) );
        // A micro fence needs its category and visit_types.
        assertThrows( GeofenceException.class, () -> GeofencesServerModel.fromJson( new JSONObject(
            "{\"sleep\":1,\"micro\":[{\"lat\":1,\"lng\":2,\"radius\":3,\"ttl\":4,\"visit_types\":[]}]}" ) ) );
        assertThrows( GeofenceException.class, () -> GeofencesServerModel.fromJson( new JSONObject(
            "{\"sleep\":1,\"micro\":[{\"category\":\"c\",\"lat\":1,\"lng\":2,\"radius\":3,\"ttl\":4}]}" ) ) );
    }
}
