/*
 * Checks two rules kept in the geofencing preferences. checkLocationPermission returns true when
 * the fine location grant differs from what the previous call saw, and false otherwise.
 * isRestartingAlarmDue compares a stored timestamp with the clock and counts an unset one as due.
 */
package com.nornera.android.ads.geofencing;

import static com.nornera.android.ads.geofencing.GeofencingTestSupport.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class GeofencingPreferencesTest
{
    @Test
    public void locationPermissionChangesAreReportedOnce()
    {
        // Not granted, and with no earlier call this is not reported as a change.
        assertFalse( GeofencingPreferences.checkLocationPermission( app() ) );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        assertTrue( GeofencingPreferences.checkLocationPermission( app() ) );
        // A second call with the same grant reports nothing.
        assertFalse( GeofencingPreferences.checkLocationPermission( app() ) );

        shadowOf( RuntimeEnvironment.getApplication() ).denyPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        // Revoking the grant counts as a change too.
        assertTrue( GeofencingPreferences.checkLocationPermission( app() ) );
    }

    @Test
    public void restartingAlarmIsDueOnceItsTimePassed()
    {
        // With no timestamp stored yet, the alarm is due.
        assertTrue( GeofencingPreferences.isRestartingAlarmDue( app() ) );

        GeofencingPreferences.setRestartingAlarmTimestamp( app(), System.currentTimeMillis() + 60000 );
        assertFalse( GeofencingPreferences.isRestartingAlarmDue( app() ) );

        // One millisecond in the past is already due.
        GeofencingPreferences.setRestartingAlarmTimestamp( app(), System.currentTimeMillis() - 1 );
        assertTrue( GeofencingPreferences.isRestartingAlarmDue( app() ) );
    }
}
