/*
 * Parses the server's geofence JSON into SimpleGeofence objects: an optional "micro" array of
 * type-1 geofences, an optional "macro" object of type 2, and a required "sleep" value.
 * parseGeofence maps each object's fields onto a SimpleGeofence.Builder. For micro geofences it
 * derives the transition bit masks from "visit_types"; for the macro one it uses fixed enter and
 * exit masks. getAllGeofences flattens the result into one list with the macro geofence last.
 */
package com.nornera.android.ads.geofencing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.nornera.android.exception.GeofenceException;
import com.nornera.android.log.ErrorLog;
import com.nornera.android.log.LogTags;
import com.nornera.android.private_.CollectionHelper;
import com.nornera.android.private_.SdkFeatures;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model used to parse geofence server models.
 */
public class GeofencesServerModel
{

    private static final String logTag = LogTags.create( GeofencesServerModel.class );

    /**
     * Null when the JSON has no "micro" key; an empty array gives an empty list.
     */
    public List<SimpleGeofence> geofences;
    public SimpleGeofence macroGeofence;
    public long sleep;

    public GeofencesServerModel( List<SimpleGeofence> geofences, SimpleGeofence macroGeofence, long sleep )
    {
        this.geofences = geofences;
        this.macroGeofence = macroGeofence;
        this.sleep = sleep;
    }

    /**
     * Creates a ServerModel of GeofencesServerModel.
     *
     * @param jsonGeofences JSONObject containing server configured Geofences.
     * @return The new ServerModel.
     */
    @Nullable
    public static GeofencesServerModel fromJson( @NonNull JSONObject jsonGeofences )
        throws GeofenceException
    {

        SimpleGeofence macroGeofence = null;
        List<SimpleGeofence> microGeofences = null;
        GeofencesServerModel geofencesServerModel = null;

        // Any failure, such as a missing "sleep", "lat" or "category" or a value of the wrong
        // type, is logged and rethrown as GeofenceException. No partial model is ever returned,
        // and a successful parse always yields a non-null model.
        try
        {
            if( jsonGeofences.has( "micro" ) )
            {

                JSONArray jsonMicroGeofences = jsonGeofences.getJSONArray( "micro" );

                if( jsonMicroGeofences != null )
                {
                    microGeofences = new ArrayList<SimpleGeofence>();

                    for( int i = 0; i < jsonMicroGeofences.length(); i++ )
                    {
                        // 1: micro geofence
                        microGeofences.add( parseGeofence( 1, jsonMicroGeofences.getJSONObject( i ) ) );
                    }
                }
            }

            if( jsonGeofences.has( "macro" ) )
            {
                // 2: macro geofence
                macroGeofence = parseGeofence( 2, jsonGeofences.getJSONObject( "macro" ) );
            }

            // "sleep" is required; if it is absent the whole parse fails, even when every geofence
            // parsed.
            long sleep = jsonGeofences.getLong( "sleep" );

            geofencesServerModel = new GeofencesServerModel( microGeofences, macroGeofence, sleep );
        }
        catch( Throwable e )
        {
            ErrorLog.log( logTag, e, SdkFeatures.Feature.GEOFENCING );
            throw new GeofenceException( "Geofence Serialization has failed: " + NorneRaException.getFormattedMessage(e), e);
        }

        return geofencesServerModel;
    }

    /**
     * Required keys are "lat", "lng", "radius" and "ttl", plus "category" for type 1; getString,
     * getDouble and getLong throw JSONException when these are absent. Optional keys fall back to
     * defaults.
     */
    public static SimpleGeofence parseGeofence(int type, JSONObject jsonGeofence)
        throws JSONException
    {

        SimpleGeofence.Builder builder = new SimpleGeofence.Builder();
        builder.type = type;

        JSONArray jsonVisitTypes = jsonGeofence.optJSONArray( "visit_types" );
        // All three masks start at zero so that the OR-ing below builds them from scratch.
        builder.monitoredTransitions = 0;
        builder.initialTriggerTransitions = 0;
        builder.triggeringTransitionTypes = 0;
        if(type == 1)
        {
            for(int i = 0; i < jsonVisitTypes.length(); i++)
            {
                String visitType = jsonVisitTypes.getString( i );
                // Flags are ORed, so duplicates and order do not matter, and unknown values are
                // ignored. For example, ["enter","dwell"] gives initialTriggerTransitions 5 and
                // monitoredTransitions 5.
                switch( visitType )
                {
                    case "dwell":
                        builder.initialTriggerTransitions |= GeofencingRequest.INITIAL_TRIGGER_DWELL;
                        builder.monitoredTransitions |= Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL;
                        builder.triggeringTransitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
                        break;
                    case "exit":
                        builder.initialTriggerTransitions |= GeofencingRequest.INITIAL_TRIGGER_EXIT;
                        builder.monitoredTransitions |= Geofence.GEOFENCE_TRANSITION_EXIT;
                        builder.triggeringTransitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
                        break;
                    case "enter":
                        builder.initialTriggerTransitions |= GeofencingRequest.INITIAL_TRIGGER_ENTER;
                        builder.monitoredTransitions |= Geofence.GEOFENCE_TRANSITION_ENTER;
                        break;
                    default:
                        break;
                }
                // After each pass triggeringTransitionTypes equals initialTriggerTransitions. With an
                // empty array the loop never runs and all three stay 0.
                builder.triggeringTransitionTypes = builder.initialTriggerTransitions;
            }
        }
        else
        {
            // The macro geofence reports both enter and exit, but its initial trigger is exit
            // only. With ENTER 1 and EXIT 2 both transition masks are 3, and INITIAL_TRIGGER_EXIT
            // is 2.
            builder.triggeringTransitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            builder.initialTriggerTransitions = GeofencingRequest.INITIAL_TRIGGER_EXIT;
            builder.monitoredTransitions = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        // The value is taken as milliseconds into loiteringDelay, which classifyGeofences compares
        // against the time elapsed since the visit began.
        builder.loiteringDelay = jsonGeofence.optInt( "visit_dwell_time", SimpleGeofence.DEFAULT_LOITERING_DELAY_MILLIS );

        // The fallback id is generated on every call, whether or not "id" is present.
        builder.geofenceId = jsonGeofence.optString( "id", SimpleGeofence.generateId() );
        // Macro geofences carry no category; for micro geofences a missing "category" fails the
        // parse.
        builder.category = type == 1 ? jsonGeofence.getString( "category" ) : null;

        builder.latitude = jsonGeofence.getDouble( "lat" );
        builder.longitude = jsonGeofence.getDouble( "lng" );
        builder.radius = jsonGeofence.getDouble( "radius" );

        // "ttl" is a duration added to the current clock, which makes expirationDate absolute
        // epoch millis. For example, ttl 86400000 parsed at time T expires at T + 86400000.
        builder.expirationDate = System.currentTimeMillis() + jsonGeofence.getLong( "ttl" );

        // Both poll rates are 0 when absent, since optLong without a fallback returns 0.
        builder.inPollRate = jsonGeofence.optLong( "in_poll_rate" );
        builder.outPollRate = jsonGeofence.optLong( "out_poll_rate" );

        // retailIds is never null. A missing "indoor_ids" leaves it empty.
        builder.retailIds = new ArrayList<>();
        JSONArray jsonIndoorIds = jsonGeofence.optJSONArray( "indoor_ids" );
        if( jsonIndoorIds != null )
        {
            for( int i = 0; i < jsonIndoorIds.length(); i++ )
            {
                builder.retailIds.add( jsonIndoorIds.getString( i ) );
            }
        }

        builder.trackTransition = jsonGeofence.optBoolean( "register_visit", false );

        // With a null fallback, an absent "visit_url" leaves registerTransitionUrl null.
        builder.registerTransitionUrl = jsonGeofence.optString( "visit_url", null );

        // Falls back to the default delay when "response_delay" is absent or not numeric.
        builder.responsivenessDelay = jsonGeofence.optInt( "response_delay", SimpleGeofence.DEFAULT_RESPONSIVENESS_DELAY_MILLIS );

        return builder.build();
    }

    /**
     * Gets a list containing all Geofence objects parsed from the server response.
     *
     * @return The list of geofences.
     */
    public ArrayList<SimpleGeofence> getAllGeofences()
    {
        // Builds a new list on each call, so the model's own list is left unchanged; a null or
        // empty micro list contributes nothing.
        ArrayList<SimpleGeofence> geofences = new ArrayList<SimpleGeofence>();

        if( !CollectionHelper.isEmpty( this.geofences ) )
        {
            geofences.addAll( this.geofences );
        }

        if( macroGeofence != null )
        {
            geofences.add( macroGeofence );
        }

        return geofences;
    }


    @Override
    public String toString()
    {
        // The micro and macro parts are left out of the string when they are null.
        return "GeofencesServerModel{" +
            (this.geofences != null ? "microGeofences=" + this.geofences : "") +
            (this.macroGeofence != null ? ", macroGeofence=" + this.macroGeofence : "") +
            ", sleep=" + this.sleep +
            '}';
    }
}
