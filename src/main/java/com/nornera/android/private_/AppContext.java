package com.nornera.android.private_;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own at hand.
 */
public class AppContext
{
    private static volatile Context context;

    public static void set( Context context )
    {
        Context applicationContext = context.getApplicationContext();
        AppContext.context = applicationContext != null ? applicationContext : context;
    }

    public static Context get()
    {
        return context;
    }
}
