package com.nornera.android.private_;

public class Validator
{
    /**
     * Throws a NullPointerException that names the missing value.
     */
    public static <T> T checkNotNull( T value, String name )
    {
        if( value == null )
        {
            throw new NullPointerException( name + " is null" );
        }
        return value;
    }
}
