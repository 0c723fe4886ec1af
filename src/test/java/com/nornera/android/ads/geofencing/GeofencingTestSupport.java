/*
 * Helpers shared by the geofencing tests. freshModule uses reflection to reset the statics an
 * earlier test left set, and restores the permission and the location feature. moveTo sets the
 * last known GPS fix, and drain alternates between the main looper and TaskRunner's queue so
 * background work and what it posts back finish before assertions. alarm and fire find shadow
 * alarms by their action name, fence and category build server responses, and VisitEndpoint
 * receives the POSTs of tracked fences.
 */
package com.nornera.android.ads.geofencing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nornera.android.private_.SdkFeatures;
import com.nornera.android.private_.TaskRunner;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The device and the app around the module: a fresh module, location permission and feature,
 * the current location, alarms, a server response, and a visit endpoint that records each POST.
 */
class GeofencingTestSupport
{
    /**
     * The device's place in most tests, and the center of every macro fence that category()
     * builds.
     */
    static final double LAT = 52.52, LNG = 13.405;

    static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps static state between tests, so each test starts a new module. */
    static void freshModule() throws Exception
    {
        // Clears the dispatcher's enabled value and the instances of the manager and the alarms,
        // so none is carried over from an earlier test.
        setStatic( GeofenceDispatcher.class, "enabled", null );
        setStatic( GeofenceManager.class, "instance", null );
        setStatic( GeofenceAlarms.class, "instance", null );
        // SdkFeatures offers only disable(), so reflection writes true back into the enum
        // constant's field.
        Field enabled = SdkFeatures.Feature.class.getDeclaredField( "enabled" );
        enabled.setAccessible( true );
        enabled.set( SdkFeatures.Feature.GEOFENCING, true );
        // Every test starts with fine location granted and the location feature present; tests
        // needing otherwise change them afterwards.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        shadowOf( app().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_LOCATION, true );
    }

    private static void setStatic( Class<?> type, String name, Object value ) throws Exception
    {
        // getDeclaredField sees only fields declared by type itself, so name must be a field of
        // that class, not of a superclass.
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        field.set( null, value );
    }

    /** A fix at the given place, taken now; returns its time. */
    static long moveTo( double latitude, double longitude )
    {
        return moveTo( latitude, longitude, System.currentTimeMillis() );
    }

    static long moveTo( double latitude, double longitude, long time )
    {
        Location location = new Location( LocationManager.GPS_PROVIDER );
        location.setLatitude( latitude );
        location.setLongitude( longitude );
        location.setTime( time );
        shadowOf( (LocationManager) app().getSystemService( Context.LOCATION_SERVICE ) ).setLastKnownLocation( LocationManager.GPS_PROVIDER, location );
        // Returns the fix's own time, so callers compare against exactly what the location
        // reports.
        return location.getTime();
    }

    /** Waits for TaskRunner, the tasks it queues included, and runs what reached the main looper. */
    static void drain() throws Exception
    {
        // Each round runs what is queued on the main looper, then waits for an empty task placed
        // behind everything already submitted to TaskRunner's single thread. Four rounds cover
        // work that passes between the two up to four times; a task running past 20 seconds fails
        // the test with a TimeoutException.
        for( int i = 0; i < 4; i++ )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            TaskRunner.submit( () -> { } ).get( 20, TimeUnit.SECONDS );
        }
    }

    static ScheduledAlarm alarm( int action )
    {
        // Matches on the action of the intent saved in each alarm's PendingIntent and returns the
        // first match, or null when that action has no alarm.
        for( ScheduledAlarm alarm : shadowOf( (AlarmManager) app().getSystemService( Context.ALARM_SERVICE ) ).getScheduledAlarms() )
        {
            if( GeofenceAlarms.getActionName( action ).equals( shadowOf( alarm.operation ).getSavedIntent().getAction() ) )
            {
                return alarm;
            }
        }
        return null;
    }

    /** Android firing the scheduled alarm: its broadcast reaches NorneRaReceiver. */
    static void fire( int action ) throws Exception
    {
        shadowOf( (AlarmManager) app().getSystemService( Context.ALARM_SERVICE ) ).fireAlarm( alarm( action ) );
        // Drains so the work started by the broadcast finishes before the caller asserts.
        drain();
    }

    /** A micro fence of the server response, reporting enter, exit and dwell. */
    static String fence( String id, String category, double latitude, double longitude, String visitUrl )
    {
        // Built by concatenation, so ids, categories and URLs must not contain quotes or
        // backslashes. Each fence has a 100 m radius, a one-day TTL, a one-minute inside poll rate
        // and a five-minute dwell time; register_visit and visit_url are added only when a URL is
        // given.
        return "{\"id\":\"" + id + "\",\"category\":\"" + category + "\",\"lat\":" + latitude + ",\"lng\":" + longitude
            + ",\"radius\":100,\"ttl\":86400000,\"in_poll_rate\":60000,\"visit_dwell_time\":300000"
            + ",\"visit_types\":[\"enter\",\"exit\",\"dwell\"]"
            + (visitUrl == null ? "" : ",\"register_visit\":true,\"visit_url\":\"" + visitUrl + "\"") + "}";
    }

    static GeofenceCategory category( String name, String macroTtl, String... fences ) throws Exception
    {
        // A macro fence is added only when a TTL is given, centred on LAT, LNG with a 5000 m
        // radius.
        String macro = macroTtl == null ? "" : ",\"macro\":{\"lat\":" + LAT + ",\"lng\":" + LNG + ",\"radius\":5000,\"ttl\":" + macroTtl + "}";
        // Every response gets a sleep of 1800000 ms, the sleep time the dispatcher test expects.
        return new GeofenceCategory( name, GeofencesServerModel.fromJson(
            new JSONObject( "{\"sleep\":1800000,\"micro\":[" + String.join( ",", fences ) + "]" + macro + "}" ) ) );
    }

    /** The ad server's visit endpoint on loopback: records each POSTed body and answers 200. */
    static class VisitEndpoint implements AutoCloseable
    {
        final List<JSONObject> posts = new ArrayList<>();

        private final HttpServer server;

        VisitEndpoint() throws Exception
        {
            // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0
            // takes the system default.
            server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
            server.createContext( "/", exchange -> {
                try( InputStream in = exchange.getRequestBody() )
                {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo( body );
                    // The handler runs on the server's thread while the test reads posts on its
                    // own, so both lock the same list.
                    synchronized( posts )
                    {
                        posts.add( new JSONObject( body.toString( StandardCharsets.UTF_8 ) ) );
                    }
                }
                catch( Exception e )
                {
                    // A body that is not JSON ends the exchange with an exception, and no 200 is
                    // sent for it.
                    throw new RuntimeException( e );
                }
                // A length of -1 sends the 200 with no response body.
                exchange.sendResponseHeaders( 200, -1 );
                exchange.close();
            } );
            server.start();
        }

        String url()
        {
            // The context at / handles every path, so the /visits suffix only makes the URL look
            // like a visit endpoint.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/visits";
        }

        /** The transitions posted for a fence, in order. */
        List<Integer> transitions( String geofenceId )
        {
            List<Integer> result = new ArrayList<>();
            // Reads under the same lock the handler takes, so no post is added while the list is
            // iterated.
            synchronized( posts )
            {
                for( JSONObject post : posts )
                {
                    if( post.optString( "geofence_id" ).equals( geofenceId ) )
                    {
                        result.add( post.optInt( "transition" ) );
                    }
                }
            }
            return result;
        }

        @Override
        public void close()
        {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop( 0 );
        }
    }
}
