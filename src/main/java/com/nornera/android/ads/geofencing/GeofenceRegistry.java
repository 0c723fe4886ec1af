/*
 * Keeps the set of monitored geofence categories together with the distinct category names they
 * carry, and persists only those names. All mutators are synchronized. Adding always saves, while
 * removing saves only when a category name drops out entirely.
 */
package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.nornera.android.log.LogTags;
import com.nornera.android.models.util.PersistentModel;
import com.nornera.android.models.util.Serialization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class GeofenceRegistry extends PersistentModel
{

    private static final String logTag = LogTags.create( GeofenceRegistry.class );

    /**
     * Not annotated for serialization, so it starts empty on every construction even when restore
     * brings back saved names.
     */
    final Set<GeofenceCategory> geofences;
    @Serialization.Key( name = "categories" )
    Set<String> categories;

    public GeofenceRegistry( Context context )
    {
        super( 0, false );
        // restore runs before the fields are set up, and categories is given an empty set only
        // when nothing was restored into it.
        restore( context );
        geofences = new HashSet<>();
        if( categories == null )
        {
            categories = new HashSet<>();
        }
    }

    public synchronized boolean addAllGeofences( Context context, Collection<GeofenceCategory> geofences )
    {
        this.geofences.addAll( geofences );
        // Returns true when at least one new name was added. The names are recomputed from all
        // held categories, not just the ones added in this call.
        boolean wasAddedAll = categories.addAll( getCategories() );
        save( context );
        return wasAddedAll;
    }

    public synchronized boolean addGeofence( Context context, GeofenceCategory geofenceCategory )
    {
        geofences.add( geofenceCategory );
        boolean wasAdded = categories.add( geofenceCategory.getCategory() );
        save( context );
        return wasAdded;
    }

    public synchronized boolean removeGeofence( Context context, GeofenceCategory geofenceCategory )
    {
        if( geofences.contains(geofenceCategory) )
        {
            geofences.remove( geofenceCategory );
            // If another held category has the same name, that name stays, nothing is saved and
            // false is returned; false is also returned when the category was not held at all.
            if( !getCategories().contains( geofenceCategory.getCategory() ) )
            {
                categories.remove( geofenceCategory.getCategory() );
                save( context );
                return true;
            }
        }
        return false;
    }

    @NonNull
    public synchronized Set<String> getCategories()
    {
        Set<String> result = new HashSet<>();
        for( GeofenceCategory geofence : geofences )
        {
            result.add( geofence.getCategory() );
        }
        return result;
    }

    @Override
    public String getUniqueName()
    {
        return "0pFECo4CqmIKrEBFmDUQ";
    }

    @Override
    protected void onUpgrade( int oldVersion, String json )
    {

    }

    @Override
    protected void onDowngrade( int oldVersion, String json )
    {

    }

    public synchronized boolean isEmpty()
    {
        return geofences.isEmpty();
    }

    public synchronized Set<GeofenceCategory> getGeofences()
    {
        // Returns the internal set itself, so any change made by a caller alters this registry.
        return geofences;
    }


    @Override
    public synchronized boolean clear( Context context )
    {
        categories.clear();
        geofences.clear();
        return super.clear( context );
    }
}
