/*
 * Category names added to a GeofenceRegistry come back in a new registry built from the same
 * context, while that new registry reports isEmpty. clear removes the stored names for later
 * registries as well.
 */
package com.nornera.android.ads.geofencing;

import static com.nornera.android.ads.geofencing.GeofencingTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith( RobolectricTestRunner.class )
public class GeofenceRegistryTest
{
    @Test
    public void categoryNamesOutliveTheRegistryUntilCleared()
    {
        GeofenceRegistry registry = new GeofenceRegistry( app() );
        registry.addGeofence( app(), new GeofenceCategory( "food", null ) );
        registry.addAllGeofences( app(), Arrays.asList( new GeofenceCategory( "fuel", null ) ) );

        GeofenceRegistry restored = new GeofenceRegistry( app() );
        assertEquals( new HashSet<>( Arrays.asList( "food", "fuel" ) ), restored.categories );
        // The restored registry has the names but no categories, so isEmpty holds although
        // categories is not empty.
        assertTrue( restored.isEmpty() );

        restored.clear( app() );
        assertTrue( new GeofenceRegistry( app() ).categories.isEmpty() );
    }
}
