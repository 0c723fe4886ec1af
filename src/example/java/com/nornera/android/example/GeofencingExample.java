package com.nornera.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nornera.android.ads.geofencing.GeofenceCategory;
import com.nornera.android.ads.geofencing.GeofenceDispatcher;
import com.nornera.android.ads.geofencing.GeofencesServerModel;
import com.nornera.android.private_.TaskRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

/**
 * How an app uses the module, run with Robolectric as the Android host: a server response becomes
 * a category that the app hands to GeofenceDispatcher. The device starts inside the tracked fence
 * (its enter goes to the visit URL), then leaves it, and the poll alarm reports the exit.
 * The visit endpoint is at 127.0.0.1 on the port given as -Dvisit.port.
 */
@RunWith( RobolectricTestRunner.class )
public class GeofencingExample
{
    @Test
    public void enterThenExit() throws Exception
    {
        String visitUrl = "http://127.0.0.1:" + Integer.parseInt( System.getProperty( "visit.port" ) ) + "/visits";
        Application app = RuntimeEnvironment.getApplication();

        // The device: location permitted and present, and a fix inside the fence.
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_LOCATION, true );
        moveTo( app, 52.5200, 13.4050 );

        // The app: the ad server's response, one category, handed to the module.
        JSONObject response = new JSONObject( "{\"sleep\":3600000,\"micro\":[{\"id\":\"store-1\",\"category\":\"retail\","
            + "\"lat\":52.5200,\"lng\":13.4050,\"radius\":150,\"ttl\":86400000,\"in_poll_rate\":60000,"
            + "\"visit_types\":[\"enter\",\"exit\"],\"register_visit\":true,\"visit_url\":\"" + visitUrl + "\"}]}" );
        GeofenceDispatcher.addGeofence( app, new GeofenceCategory( "retail", GeofencesServerModel.fromJson( response ) ) );
        waitForTheModule();

        // The device leaves the fence; Android fires the poll alarm that the enter scheduled.
        moveTo( app, 52.5300, 13.4050 );
        ShadowAlarmManager alarms = shadowOf( (AlarmManager) app.getSystemService( Context.ALARM_SERVICE ) );
        alarms.fireAlarm( alarms.peekNextScheduledAlarm() );
        waitForTheModule();
    }

    private static void moveTo( Application app, double latitude, double longitude )
    {
        Location location = new Location( LocationManager.GPS_PROVIDER );
        location.setLatitude( latitude );
        location.setLongitude( longitude );
        location.setTime( System.currentTimeMillis() );
        shadowOf( (LocationManager) app.getSystemService( Context.LOCATION_SERVICE ) ).setLastKnownLocation( LocationManager.GPS_PROVIDER, location );
    }

    /** Runs the main looper and waits for the module's background work, and the work it queues. */
    private static void waitForTheModule() throws Exception
    {
        for( int i = 0; i < 4; i++ )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            TaskRunner.submit( () -> { } ).get( 20, TimeUnit.SECONDS );
        }
    }
}
