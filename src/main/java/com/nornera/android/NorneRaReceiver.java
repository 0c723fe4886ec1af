package com.nornera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornera.android.ads.geofencing.GeofenceDispatcher;
import com.nornera.android.ads.geofencing.GeofenceManager;
import com.nornera.android.private_.TaskRunner;

/**
 * Receives the geofencing alarms and Google's geofence transitions, and hands them to
 * {@link GeofenceManager} on the SDK's background thread while geofencing is enabled.
 */
public class NorneRaReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, final Intent intent )
    {
        final Context applicationContext = context.getApplicationContext();
        TaskRunner.submit( new Runnable()
        {
            @Override
            public void run()
            {
                if( GeofenceDispatcher.isEnabled( applicationContext ) )
                {
                    GeofenceManager.getInstance( applicationContext ).handleIntent( intent );
                }
            }
        } );
    }
}
