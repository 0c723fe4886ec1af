/*
 * Turns categories of geofences into stored fences, Google registrations and alarms, then acts on
 * what comes back. Adding a category updates the registry and replaces its fences in the database,
 * refresh registers every stored micro fence with Google under the transition PendingIntent, and
 * the processor then sweeps them at once. Later alarms and Google's transitions arrive through
 * handleIntent, which routes them to the processor. The processor reports groups back to the
 * GeofenceCallback methods, which POST transitions to each fence's URL, schedule the poll alarm or
 * unregister fences. Failures of Google calls and of transition posts are logged through ErrorLog
 * rather than thrown.
 */
package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.nornera.android.log.ErrorLog;
import com.nornera.android.log.LogTags;
import com.nornera.android.models.LocationData;
import com.nornera.android.private_.SdkFeatures;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Joins the module: stores the categories' fences, registers them with Google's geofencing API,
 * keeps the alarms, sorts what the receiver hands in to the {@link GeofenceProcessor} and acts on
 * the groups that it reports.
 */
public class GeofenceManager implements GeofenceCallback
{
    public static final String CLASS_NAME = GeofenceManager.class.getName();

    private static final String logTag = LogTags.create( GeofenceManager.class );

    /**
     * The single instance, created by the first getInstance call and never cleared in this class.
     */
    private static GeofenceManager instance = null;

    private final Context context;

    private final GeofenceRegistry registry;

    private final GeofenceDatabaseHelper database;

    private final GeofenceProcessor processor;

    public static synchronized GeofenceManager getInstance( Context context )
    {
        if( instance == null )
        {
            // Only the application context is kept, so the first caller's Activity or Service is
            // not retained; later calls with any other context get this same instance.
            instance = new GeofenceManager( context.getApplicationContext() );
        }
        return instance;
    }

    private GeofenceManager( Context context )
    {
        this.context = context;
        this.registry = new GeofenceRegistry( context );
        // Database errors reach logError through this handler instead of being thrown to the
        // manager's callers.
        this.database = new GeofenceDatabaseHelper( context, new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException( Thread thread, Throwable throwable )
            {
                logError( throwable );
            }
        } );
        // The processor gets this manager as its callback, so its results come back to onEnter,
        // onExit, onDwell, onVisitPolling and onRemoved below.
        this.processor = new GeofenceProcessor( this );
    }

    public void addGeofence( GeofenceCategory geofenceCategory )
    {
        registry.addGeofence( context, geofenceCategory );
        storeGeofences( Collections.singletonList( geofenceCategory ) );
    }

    public void addGeofences( Collection<GeofenceCategory> geofenceCategories )
    {
        registry.addAllGeofences( context, geofenceCategories );
        storeGeofences( geofenceCategories );
    }

    /**
     * Stored fences of the same ids are replaced. The new fences are then registered and swept at
     * the current location.
     */
    private void storeGeofences( Collection<GeofenceCategory> geofenceCategories )
    {
        for( GeofenceCategory geofenceCategory : geofenceCategories )
        {
            GeofencesServerModel model = geofenceCategory.getGeofences();
            // The sleep time is overwritten for every category, so when several are added together
            // the last category's value wins.
            GeofencingPreferences.setSleepTime( context, model.sleep );

            List<SimpleGeofence> geofences = model.getAllGeofences();
            // Removing the same fences before inserting them keeps one row per id when a category
            // is handed in again.
            database.removeGeofences( geofences );
            database.insertGeofences( geofences );

            if( model.macroGeofence != null )
            {
                // The macro expiration alarm fires at the fence's own expirationDate, an absolute
                // time, not a delay.
                GeofenceAlarms.scheduleAlarm( context, GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION, model.macroGeofence.expirationDate );
            }
        }
        // refresh runs once after all categories are stored, so Google gets a single request
        // holding every micro fence; the processor then sweeps them straight away with event 8.
        refresh();
        processor.processGeofences( context, new GeofenceMonitoringEvent( 8 ) );
    }

    /**
     * A category's fences leave Google and the database only once no other category of its name
     * is registered.
     */
    public void removeGeofence( GeofenceCategory geofenceCategory )
    {
        if( registry.removeGeofence( context, geofenceCategory ) )
        {
            // All stored fences of the category's name are loaded, so every fence of that name
            // leaves Google and the database together.
            Collection<SimpleGeofence> geofences = database.loadGeofencesByCategory( Collections.singletonList( geofenceCategory.getCategory() ) );
            removeFromGoogle( geofences );
            database.removeGeofences( geofences );
        }
    }

    /**
     * Clears all registered geofence categories: alarms, Google's registration, stored fences and
     * visits, and the registry.
     */
    public void clearGeofences()
    {
        GeofenceAlarms.cancelAllAlarms( context );
        try
        {
            // Removal by the transition PendingIntent drops every fence registered with it, so no
            // ids are needed from the database that clearAll erases next.
            logFailure( getClient().removeGeofences( GeofenceAlarms.getPendingIntent( context, GeofenceAlarms.ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION ) ) );
        }
        catch( Throwable e )
        {
            logError( e );
        }
        database.clearAll();
        registry.clear( context );
    }

    /**
     * Registers the stored micro fences with Google and, when it is due, schedules the sleep alarm.
     */
    public void refresh()
    {
        Collection<SimpleGeofence> geofences = database.loadMicroGeofences();
        if( !geofences.isEmpty() )
        {
            try
            {
                GeofencingRequest.Builder request = new GeofencingRequest.Builder();
                // The request has one initial trigger for all its fences, the OR of each fence's
                // bits: a fence with 1 (enter) and another with 4 (dwell) give 5, which then
                // applies to both.
                int initialTrigger = 0;
                for( SimpleGeofence geofence : geofences )
                {
                    request.addGeofence( geofence.toGeofence() );
                    initialTrigger |= geofence.initialTriggerTransitions;
                }
                request.setInitialTrigger( initialTrigger );
                // Failure of the Google task is reported later through logFailure; anything thrown
                // synchronously is caught below.
                logFailure( getClient().addGeofences( request.build(), GeofenceAlarms.getPendingIntent( context, GeofenceAlarms.ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION ) ) );
            }
            catch( Throwable e )
            {
                logError( e );
            }
        }

        if( GeofencingPreferences.isRestartingAlarmDue( context ) )
        {
            // With the example's sleep of 3600000, the sleep alarm fires one hour from now; its
            // time is recorded in the preferences.
            long alarmTimestamp = System.currentTimeMillis() + GeofencingPreferences.getSleepTime( context );
            GeofenceAlarms.scheduleAlarm( context, GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP, alarmTimestamp );
            GeofencingPreferences.setRestartingAlarmTimestamp( context, alarmTimestamp );
        }
    }

    /**
     * Acts on an intent that reached NorneRaReceiver: an alarm, or Google's geofence transition.
     */
    public void handleIntent( Intent intent )
    {
        String action = intent.getAction();
        // Actions other than the four alarm names are ignored.
        if( GeofenceAlarms.getActionName( GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS ).equals( action ) )
        {
            processor.processGeofences( context, new GeofenceMonitoringEvent( 1 ) );
        }
        else if( GeofenceAlarms.getActionName( GeofenceAlarms.ALARM_TRIGGER_ACTION_SLEEP ).equals( action ) )
        {
            // The fences are registered with Google again before the sweep, so the sweep works on
            // an up-to-date registration.
            refresh();
            processor.processGeofences( context, new GeofenceMonitoringEvent( 1 ) );
        }
        else if( GeofenceAlarms.getActionName( GeofenceAlarms.ALARM_TRIGGER_ACTION_MACROGEOFENCE_EXPIRATION ).equals( action ) )
        {
            processor.processGeofences( context, new GeofenceMonitoringEvent( 2 ) );
        }
        else if( GeofenceAlarms.getActionName( GeofenceAlarms.ALARM_TRIGGER_ACTION_GEOFENCE_TRANSITION ).equals( action ) )
        {
            // Google's transition intent is decoded by the processor, which then reports through
            // the callback methods.
            processor.onGeofenceIntent( context, intent );
        }
    }

//region GeofenceCallback

    @Override
    public GeofenceDatabaseHelper getDatabase()
    {
        return database;
    }

    @Override
    public void onEnter( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        // Each posted enter is followed by a poll alarm, so the fence is checked again after its
        // inPollRate.
        registerTransitions( geofences, Geofence.GEOFENCE_TRANSITION_ENTER, locationResult );
        schedulePolling( geofences );
    }

    @Override
    public void onExit( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        // Exit schedules no poll alarm, so polling after an exit depends on another enter, dwell
        // or polling group rescheduling it.
        registerTransitions( geofences, Geofence.GEOFENCE_TRANSITION_EXIT, locationResult );
    }

    @Override
    public void onDwell( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        registerTransitions( geofences, Geofence.GEOFENCE_TRANSITION_DWELL, locationResult );
        schedulePolling( geofences );
    }

    @Override
    public void onVisitPolling( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        // Polling groups are posted as transition 8, next to Google's 1, 2 and 4 for enter, exit
        // and dwell.
        registerTransitions( geofences, 8, locationResult );
        schedulePolling( geofences );
    }

    @Override
    public void onRemoved( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        // Fences are only unregistered from Google here; their database rows are left as they are.
        removeFromGoogle( geofences );
    }

//endregion

    /**
     * Schedules the poll alarm after the smallest positive inPollRate of the fences, if any.
     */
    private void schedulePolling( Collection<SimpleGeofence> geofences )
    {
        // Long.MAX_VALUE marks that no fence had a positive rate: rates 60000, 0 and 30000 give
        // 30000, while all zero schedule nothing.
        long pollRate = Long.MAX_VALUE;
        for( SimpleGeofence geofence : geofences )
        {
            if( geofence.inPollRate > 0 )
            {
                pollRate = Math.min( pollRate, geofence.inPollRate );
            }
        }
        if( pollRate != Long.MAX_VALUE )
        {
            GeofenceAlarms.scheduleAlarm( context, GeofenceAlarms.ALARM_TRIGGER_ACTION_POLL_VISITS, System.currentTimeMillis() + pollRate );
        }
    }

    /**
     * POSTs the transition of each tracked fence to its registerTransitionUrl. A failed post is
     * logged and the others still go.
     */
    private void registerTransitions( Collection<SimpleGeofence> geofences, int transition, LocationData locationResult )
    {
        for( SimpleGeofence geofence : geofences )
        {
            // Fences not tracked or without a URL are skipped; a null locationResult throws inside
            // the try and is logged once per fence.
            if( geofence.trackTransition && geofence.registerTransitionUrl != null )
            {
                try
                {
                    // For the example's store-1 at 52.52, 13.405 on enter, the body holds
                    // geofence_id "store-1", transition 1, the fix's coordinates and its timestamp
                    // in milliseconds.
                    JSONObject body = new JSONObject()
                        .put( "geofence_id", geofence.geofenceId )
                        .put( "transition", transition )
                        .put( "latitude", locationResult.getLatitude() )
                        .put( "longitude", locationResult.getLongitude() )
                        .put( "timestamp", locationResult.getTimestamp() );
                    post( geofence.registerTransitionUrl, body.toString() );
                }
                catch( Throwable e )
                {
                    logError( e );
                }
            }
        }
    }

    private static void post( String url, String body ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        try
        {
            // Both timeouts are ten seconds, so one unreachable URL holds up the loop of
            // registerTransitions for at most about that long per phase.
            connection.setConnectTimeout( 10000 );
            connection.setReadTimeout( 10000 );
            connection.setRequestMethod( "POST" );
            connection.setRequestProperty( "Content-Type", "application/json" );
            connection.setDoOutput( true );
            try( OutputStream output = connection.getOutputStream() )
            {
                output.write( body.getBytes( StandardCharsets.UTF_8 ) );
            }
            int status = connection.getResponseCode();
            // Only 2xx counts as registered: 204 / 100 is 2 and passes, while 302 or 404 throw and
            // are logged by registerTransitions.
            if( status / 100 != 2 )
            {
                throw new IllegalStateException( "Transition not registered at " + url + ": HTTP " + status );
            }
        }
        finally
        {
            // Disconnecting in finally releases the connection whether the post succeeded or
            // threw.
            connection.disconnect();
        }
    }

    private void removeFromGoogle( Collection<SimpleGeofence> geofences )
    {
        // An empty group makes no call to Google.
        if( !geofences.isEmpty() )
        {
            try
            {
                logFailure( getClient().removeGeofences( GeofenceUtils.getIdentifiers( geofences ) ) );
            }
            catch( Throwable e )
            {
                logError( e );
            }
        }
    }

    private GeofencingClient getClient()
    {
        return LocationServices.getGeofencingClient( context );
    }

    /**
     * Only failures are observed; a successful task is ignored and the caller never waits for the
     * result.
     */
    private static void logFailure( Task<Void> task )
    {
        task.addOnFailureListener( new OnFailureListener()
        {
            @Override
            public void onFailure( Exception e )
            {
                logError( e );
            }
        } );
    }

    private static void logError( Throwable throwable )
    {
        // Every error of this class is logged under the GEOFENCING feature.
        ErrorLog.log( logTag, throwable, SdkFeatures.Feature.GEOFENCING );
    }
}
