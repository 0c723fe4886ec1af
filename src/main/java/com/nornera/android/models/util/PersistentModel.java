/*
 * Saves and restores the annotated fields of subclasses through reflection. save walks the fields
 * of the runtime class and its superclasses up to this class, writes them as one JSON string with
 * the model's version and commits. restore reads that string back and fills the fields only when
 * the stored version equals the model's, handing older or newer data to onUpgrade or onDowngrade.
 * Models of the same getUniqueName share one preferences file and overwrite each other.
 */
package com.nornera.android.models.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A model whose fields marked with {@link Serialization.Key} are kept as one JSON object in the
 * private SharedPreferences named by {@link #getUniqueName()}, together with the model's version.
 * Collections are kept as JSON arrays.
 */
public abstract class PersistentModel
{
    private static final String KEY_VERSION = "version";

    private static final String KEY_JSON = "json";

    /**
     * The version written by every save and compared against the stored one by restore.
     */
    private final int version;

    public PersistentModel( int version, boolean unusedFlag )
    {
        this.version = version;
    }

    public abstract String getUniqueName();

    /**
     * Called by restore instead of filling the fields when the stored version is older.
     */
    protected abstract void onUpgrade( int oldVersion, String json );

    /**
     * Called by restore instead of filling the fields when the stored version is newer.
     */
    protected abstract void onDowngrade( int oldVersion, String json );

    private SharedPreferences getPreferences( Context context )
    {
        return context.getSharedPreferences( getUniqueName(), Context.MODE_PRIVATE );
    }

    /**
     * Fills the marked fields from the stored copy. Nothing stored leaves them as they are.
     */
    public void restore( Context context )
    {
        SharedPreferences preferences = getPreferences( context );
        String json = preferences.getString( KEY_JSON, null );
        if( json == null )
        {
            return;
        }

        // Data without a version key counts as the current version, so its fields are filled
        // directly.
        int storedVersion = preferences.getInt( KEY_VERSION, version );
        if( storedVersion < version )
        {
            onUpgrade( storedVersion, json );
        }
        else if( storedVersion > version )
        {
            onDowngrade( storedVersion, json );
        }
        else
        {
            try
            {
                JSONObject object = new JSONObject( json );
                for( Field field : getKeyFields() )
                {
                    String name = field.getAnnotation( Serialization.Key.class ).name();
                    // Keys missing from the stored JSON leave their fields unchanged, so a field
                    // added later keeps its initial value.
                    if( object.has( name ) )
                    {
                        // Values are set as org.json parsed them, for example 5 as an Integer, so
                        // the field's type must accept that value.
                        field.set( this, fromJson( field.getType(), object.get( name ) ) );
                    }
                }
            }
            catch( JSONException | IllegalAccessException e )
            {
                // Fields set before the failure keep their new values; the rest are unchanged.
                throw new IllegalStateException( "Cannot restore " + getClass().getSimpleName(), e );
            }
        }
    }

    public boolean save( Context context )
    {
        try
        {
            JSONObject object = new JSONObject();
            for( Field field : getKeyFields() )
            {
                Object value = field.get( this );
                // A null field value makes put remove the key, so the field is not saved and a
                // later restore leaves it as it is.
                object.put( field.getAnnotation( Serialization.Key.class ).name(),
                    value instanceof Collection ? new JSONArray( (Collection<?>) value ) : value );
            }
            // commit writes synchronously and returns whether the write succeeded.
            return getPreferences( context ).edit()
                .putInt( KEY_VERSION, version )
                .putString( KEY_JSON, object.toString() )
                .commit();
        }
        catch( JSONException | IllegalAccessException e )
        {
            throw new IllegalStateException( "Cannot save " + getClass().getSimpleName(), e );
        }
    }

    public boolean clear( Context context )
    {
        // The version is erased along with the JSON, so a later restore returns without touching
        // any field.
        return getPreferences( context ).edit().clear().commit();
    }

    private List<Field> getKeyFields()
    {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come first, and fields declared in PersistentModel itself are never
        // included.
        for( Class<?> type = getClass(); type != PersistentModel.class; type = type.getSuperclass() )
        {
            for( Field field : type.getDeclaredFields() )
            {
                if( field.isAnnotationPresent( Serialization.Key.class ) )
                {
                    // Needed so private fields can be read and written.
                    field.setAccessible( true );
                    fields.add( field );
                }
            }
        }
        return fields;
    }

    private static Object fromJson( Class<?> type, Object value ) throws JSONException
    {
        if( value instanceof JSONArray )
        {
            JSONArray array = (JSONArray) value;
            // A JSON array becomes a HashSet for a field declared as a Set and an ArrayList
            // otherwise; elements are added as parsed, with no conversion.
            Collection<Object> collection = Set.class.isAssignableFrom( type ) ? new HashSet<>() : new ArrayList<>();
            for( int i = 0; i < array.length(); i++ )
            {
                collection.add( array.get( i ) );
            }
            return collection;
        }
        return value;
    }
}
