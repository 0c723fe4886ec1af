/*
 * Writes an error to Android's log at error level, with the feature prefixed to the message and
 * the stack trace attached.
 */
package com.nornera.android.log;

import android.util.Log;

import com.nornera.android.private_.SdkFeatures;

public class ErrorLog
{
    public static void log( String tag, Throwable throwable, SdkFeatures.Feature feature )
    {
        Log.e( tag, feature + ": " + throwable, throwable );
    }
}
