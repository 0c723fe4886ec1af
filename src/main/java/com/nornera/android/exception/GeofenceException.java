/*
 * A NorneRaException subtype for geofencing errors, built from a message and optionally a cause.
 */
package com.nornera.android.exception;

import com.nornera.android.resources.exception.NorneRaException;

public class GeofenceException extends NorneRaException
{
    public GeofenceException( String message )
    {
        super( message );
    }

    public GeofenceException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
