/*
 * Turns geofence events into grouped actions and applies them to the stored visit state. An event
 * comes either from a platform geofencing intent through onGeofenceIntent, carrying triggering
 * ids, or without ids, in which case every stored geofence is checked against the location.
 * processGeofences first makes sure the event has a location, requesting one when it is missing,
 * and then runs buildActions on a TaskRunner thread. buildActions loads the visits from the
 * callback's database and groups the geofences by transition code in classifyGeofences. It then
 * hands each group to a handler that updates the visits or geofences in that database and notifies
 * the callback.
 */
package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationResultListener;
import com.nornera.android.log.ErrorLog;
import com.nornera.android.log.LogTags;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationRequestInfo;
import com.nornera.android.private_.LocationRequestOptions;
import com.nornera.android.private_.LocationRequester;
import com.nornera.android.private_.SdkFeatures;
import com.nornera.android.private_.TaskRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeofenceProcessor
{

    private static final String logTag = LogTags.create( GeofenceProcessor.class );

    /**
     * Supplies the database that every handler reads and writes, and receives the enter, exit,
     * dwell, polling and removal notifications.
     */
    private GeofenceCallback callback;

    public GeofenceProcessor( GeofenceCallback callback )
    {
        this.callback = callback;
    }

    public void processGeofences( final Context context, final GeofenceMonitoringEvent monitoringEvent )
    {
        try
        {
            // A missing location is fetched first because classification and every handler read
            // monitoringEvent.locationResult. On a location error no actions are built and
            // GeofenceManager is refreshed instead.
            if( monitoringEvent.locationResult == null )
            {
                LocationRequester.requestLocation( context, new LocationResultListener()
                {
                    @Override
                    public void onLocationError( LocationError locationError, LocationRequestInfo requestInfo )
                    {
                        GeofenceManager.getInstance( context ).refresh();
                    }

                    @Override
                    public void onLocationResult( LocationData locationResult, LocationRequestInfo requestInfo )
                    {
                        // The result is stored on the shared event object before buildActions
                        // runs, so that same event carries it into classification and into the
                        // handlers.
                        monitoringEvent.locationResult = locationResult;
                        TaskRunner.execute( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                buildActions( context, monitoringEvent );
                            }
                        } );

                    }
                }, new LocationRequestOptions(), GeofenceManager.CLASS_NAME );
            }
            else
            {
                TaskRunner.execute( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        buildActions( context, monitoringEvent );
                    }
                } );
            }
        }
        catch( Throwable e )
        {
            // Only failures thrown while starting the location request or submitting the task end
            // up here; failures inside buildActions are caught in that method.
            logError( Thread.currentThread(), e );
        }
    }


    /**
     * Synchronized so that two events handled by this processor never interleave their
     * load-modify-insert of visits. Any failure is logged and the result becomes an empty array,
     * but handlers that already ran keep their database changes.
     */
    @NonNull
    protected synchronized SparseArray<Collection<SimpleGeofence>> buildActions( Context context, GeofenceMonitoringEvent monitoringEvent )
    {
        SparseArray<Collection<SimpleGeofence>> actions = null;
        try
        {
            if( context == null )
            {
                return new SparseArray<Collection<SimpleGeofence>>();
            }

            GeofenceDatabaseHelper database = this.callback.getDatabase();

            GeofenceVisits visits = database.loadVisits();

            actions = classifyGeofences( database, visits, monitoringEvent );

            // SparseArray iterates in ascending key order. With ENTER 1, EXIT 2 and DWELL 4,
            // followed by codes 8 and 16, new visits are written before the dwell and polling
            // handlers reload them, and removals run last.
            for( int i = 0; i < actions.size(); i++ )
            {
                int actionType = actions.keyAt( i );
                Collection<SimpleGeofence> geofences = actions.valueAt( i );

                switch( actionType )
                {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        handleNewGeofences( geofences, monitoringEvent.locationResult );
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        handleExit( geofences, monitoringEvent.locationResult );
                        break;
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        handleDwell( geofences, monitoringEvent.locationResult );
                        break;
                    case 16: // removed
                        handleRemoved( geofences, monitoringEvent.locationResult );
                        break;
                    case 8: // visit polling
                        handleVisitPolling( geofences, monitoringEvent.locationResult );
                        break;
                    default:
                        break;
                }
            }

        }
        catch( Throwable e )
        {
            logError( Thread.currentThread(), e );
            actions = new SparseArray<Collection<SimpleGeofence>>();
        }

        return actions;
    }


    /**
     * Works in two modes. Without triggering ids, every stored geofence is checked: expired ones
     * go to key 16; inside with no visit goes to ENTER; inside with a visit goes to DWELL once the
     * loitering delay has passed and dwell is not yet triggered, and also to key 8 when the
     * location-based delay is positive and has elapsed since the last poll; outside goes to EXIT
     * when a visit or the exit flag exists. With ids, only the loaded geofences of the reported
     * transition are grouped, and any other transition type gives an empty result.
     */
    public SparseArray<Collection<SimpleGeofence>> classifyGeofences( GeofenceDatabaseHelper database, GeofenceVisits visits, GeofenceMonitoringEvent monitoringEvent )
    {
        SparseArray<Collection<SimpleGeofence>> actions = new SparseArray<>();

        if( monitoringEvent.triggeringGeofences == null )
        {
            Collection<SimpleGeofence> geofences = database.loadAllGeofences();

            for( SimpleGeofence geofence : geofences )
            {
                if( geofence.isExpired() )
                {
                    addToGroup( actions, 16, geofence );
                }
                else
                {
                    boolean isInside = GeofenceUtils.isWithinRange( geofence, monitoringEvent.locationResult );

                    GeofenceVisit visit = visits.getVisit( geofence );

                    if( isInside )
                    {
                        if( visit == null )
                        {
                            addToGroup( actions, Geofence.GEOFENCE_TRANSITION_ENTER, geofence );
                        }
                        else
                        {
                            //Dwell-time for visits, reported once per visit
                            boolean dwellTimeExceeded = System.currentTimeMillis() - visit.visitTimestamp >= geofence
                                .loiteringDelay;
                            // For example, with loiteringDelay 300000 and a visit stamped 600000
                            // ms ago, 600000 >= 300000 holds, so DWELL is added unless this visit
                            // already triggered it.
                            if( dwellTimeExceeded && !visit.triggeredDwell )
                            {
                                addToGroup( actions, Geofence.GEOFENCE_TRANSITION_DWELL, geofence );
                            }

                            // Delay regarding location
                            long delay = GeofenceUtils.getDelay( geofence, monitoringEvent.locationResult );
                            // With a delay of 60000 and a last poll 90000 ms ago, the rate has
                            // expired and key 8 is added. A delay of 0 or less never adds polling,
                            // whatever the elapsed time.
                            boolean expiredRate = (System.currentTimeMillis() - visit.lastPollingDate) > delay;

                            if( delay > 0 && expiredRate )
                            {
                                addToGroup( actions, 8, geofence );
                            }
                        }
                    }
                    else
                    {
                        // An existing visit is enough on its own, so the EXIT handler deletes that
                        // visit even when the exit flag is missing and the callback is not told.
                        boolean shouldTriggerExit = visit != null || GeofenceUtils.hasFlag( geofence.triggeringTransitionTypes, Geofence.GEOFENCE_TRANSITION_EXIT );
                        // don't trigger exit if there is neither a visit nor the exit flag
                        if( shouldTriggerExit )
                        {
                            addToGroup( actions, Geofence.GEOFENCE_TRANSITION_EXIT, geofence );
                        }
                    }
                }
            }
        }
        else
        {
            Collection<SimpleGeofence> triggeredGeofences = database.loadGeofencesById( monitoringEvent
                .triggeringGeofences );

            // The transition filters keep grouping consistent with stored visits: a repeated ENTER
            // for an open visit is dropped, and so is an EXIT that has no visit.
            if( monitoringEvent.transitionEvent == Geofence.GEOFENCE_TRANSITION_ENTER )
            {
                for( SimpleGeofence geofence : triggeredGeofences )
                {
                    GeofenceVisit visit = visits.getVisit( geofence );
                    if( visit == null )
                    {
                        addToGroup( actions, monitoringEvent.transitionEvent, geofence );
                    }
                }
            }
            else if( monitoringEvent.transitionEvent == Geofence.GEOFENCE_TRANSITION_EXIT )
            {
                for( SimpleGeofence geofence : triggeredGeofences )
                {
                    GeofenceVisit visit = visits.getVisit( geofence );
                    if( visit != null )
                    {
                        addToGroup( actions, monitoringEvent.transitionEvent, geofence );
                    }
                }
            }
            else if( monitoringEvent.transitionEvent == Geofence.GEOFENCE_TRANSITION_DWELL )
            {
                for( SimpleGeofence geofence : triggeredGeofences )
                {
                    GeofenceVisit visit = visits.getVisit( geofence );
                    // A DWELL is accepted even without a visit; handleDwell then creates one that
                    // is already marked as dwelled.
                    if( visit == null || !visit.triggeredDwell )
                    {
                        addToGroup( actions, monitoringEvent.transitionEvent, geofence );
                    }
                }
            }
        }

        return actions;

    }

    /**
     * Records a new visit for every geofence in the group, including those whose ENTER is not
     * reported. Both timestamps come from the location, and dwell starts untriggered. The fresh
     * GeofenceVisits passed to insertVisits holds only this group.
     */
    protected void handleNewGeofences( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        GeofenceDatabaseHelper database = this.callback.getDatabase();
        GeofenceVisits visits = new GeofenceVisits();
        for( SimpleGeofence geofence : geofences )
        {
            visits.addVisit( geofence, new GeofenceVisit( locationResult.getTimestamp(), locationResult.getTimestamp(), false ) );
        }
        database.insertVisits( visits );
        Collection<SimpleGeofence> withGeoEnterFlag = GeofenceUtils.filterByType( geofences, Geofence.GEOFENCE_TRANSITION_ENTER );
        if( withGeoEnterFlag.size() > 0 )
        {
            this.callback.onEnter( withGeoEnterFlag, locationResult );
        }
    }

    /**
     * Marks dwell as reported so later scans skip it, and resets the polling clock. The stamps use
     * the current time rather than the location timestamp. Creating a visit here covers platform
     * dwell events that arrive with no stored visit.
     */
    protected void handleDwell( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        GeofenceDatabaseHelper database = this.callback.getDatabase();
        GeofenceVisits visits = database.loadVisits();
        for( SimpleGeofence geofence : geofences )
        {
            GeofenceVisit visit = visits.getVisit( geofence );
            if (visit == null)
            {
                visits.addVisit(geofence, new GeofenceVisit(System.currentTimeMillis(), System.currentTimeMillis(), true));
            }
            else
            {
                visit.triggeredDwell = true;
                visit.lastPollingDate = System.currentTimeMillis();
            }
        }
        database.insertVisits( visits );
        Collection<SimpleGeofence> withGeoDwellFlag = GeofenceUtils.filterByType( geofences, Geofence.GEOFENCE_TRANSITION_DWELL );
        if( withGeoDwellFlag.size() > 0 )
        {
            this.callback.onDwell( withGeoDwellFlag, locationResult );
        }
    }

    /**
     * Once its visit is deleted, a geofence found inside again on a later check counts as a fresh
     * ENTER.
     */
    protected void handleExit( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        this.callback.getDatabase().removeVisits( geofences );

        Collection<SimpleGeofence> withGeoExitFlag = GeofenceUtils.filterByType( geofences, Geofence.GEOFENCE_TRANSITION_EXIT );
        if( withGeoExitFlag.size() > 0 )
        {
            this.callback.onExit( withGeoExitFlag, locationResult );
        }
    }

    /**
     * Only the poll time is refreshed, and geofences without a visit are skipped. The callback
     * receives the whole group without any type filtering.
     */
    protected void handleVisitPolling( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        GeofenceDatabaseHelper database = this.callback.getDatabase();
        GeofenceVisits visits = database.loadVisits();
        for( SimpleGeofence geofence : geofences )
        {
            GeofenceVisit visit = visits.getVisit( geofence );
            if( visit != null )
                visit.lastPollingDate = System.currentTimeMillis();
        }
        database.insertVisits( visits );
        this.callback.onVisitPolling( geofences, locationResult );
    }

    /**
     * Expired geofences are deleted from storage before the callback hears about them.
     */
    protected void handleRemoved( Collection<SimpleGeofence> geofences, LocationData locationResult )
    {
        this.callback.getDatabase().removeGeofences( geofences );
        this.callback.onRemoved( geofences, locationResult );
    }

    /**
     * Creates the list for a key on first use; SparseArray keys are int, so the Integer is
     * unboxed.
     */
    private void addToGroup( SparseArray<Collection<SimpleGeofence>> actions, Integer key, SimpleGeofence geofence )
    {
        Collection<SimpleGeofence> value = actions.get( key );
        if( value == null )
        {
            value = new ArrayList<>();
            actions.put( key, value );
        }
        value.add( geofence );
    }

    /**
     * Ignores events that report an error or no triggering geofences. The location time becomes
     * the event timestamp, and the triggering request ids put processing into the by-id mode of
     * classifyGeofences.
     */
    public void onGeofenceIntent( final Context context, Intent intent )
    {
        try
        {
            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent( intent );
            if( geofencingEvent.hasError() )
            {
                return;
            }

            // Get the geofence ids that triggered
            List triggeredGeofences = geofencingEvent.getTriggeringGeofences();
            int transitionType = geofencingEvent.getGeofenceTransition();
            final Location location = geofencingEvent.getTriggeringLocation();

            if( triggeredGeofences.isEmpty() )
                return;

            final GeofenceMonitoringEvent eventModel = new GeofenceMonitoringEvent( 4 );
            eventModel.setLocation( location );
            eventModel.setTriggeringGeofences( GeofenceUtils.getRequestIds( triggeredGeofences ) );
            eventModel.setTransitionEvent( transitionType );
            eventModel.setTimestamp( location.getTime() );

            processGeofences( context, eventModel );
        }
        catch( Throwable e )
        {
            logError( Thread.currentThread(), e );
        }
    }

    /**
     * Logs every failure of this class under the GEOFENCING feature with this class's tag.
     */
    private static void logError( Thread thread, Throwable throwable )
    {
        ErrorLog.log( logTag, throwable, SdkFeatures.Feature.GEOFENCING );
    }
}
