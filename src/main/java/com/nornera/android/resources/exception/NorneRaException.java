package com.nornera.android.resources.exception;

/**
 * The SDK's checked exception.
 */
public class NorneRaException extends Exception
{
    public NorneRaException( String message )
    {
        super( message );
    }

    public NorneRaException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * The throwable's class and message, for example "JSONException: No value for sleep".
     */
    public static String getFormattedMessage( Throwable throwable )
    {
        return throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }
}
