package com.nornera.android.private_;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database once for nested users: each getDatabase is matched by a closeDatabase, and
 * the last one closes it. Errors go to the exception handler instead of the caller.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper
{
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    private SQLiteDatabase database;

    private int openCount;

    protected BaseDatabaseHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                  Thread.UncaughtExceptionHandler exceptionHandler )
    {
        super( context, name, factory, version );
        this.exceptionHandler = exceptionHandler;
    }

    protected synchronized SQLiteDatabase getDatabase()
    {
        if( openCount == 0 )
        {
            database = getWritableDatabase();
        }
        openCount++;
        return database;
    }

    protected synchronized void closeDatabase()
    {
        if( openCount > 0 && --openCount == 0 )
        {
            close();
            database = null;
        }
    }

    protected void handleException( Throwable throwable )
    {
        exceptionHandler.uncaughtException( Thread.currentThread(), throwable );
    }
}
