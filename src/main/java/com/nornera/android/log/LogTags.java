package com.nornera.android.log;

public class LogTags
{
    /**
     * The tag of a class's log lines: the SDK's prefix and the class's simple name.
     */
    public static String create( Class<?> type )
    {
        return "NorneRa." + type.getSimpleName();
    }
}
