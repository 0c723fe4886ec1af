/*
 * Treats a null collection and an empty one alike, for callers that may get either.
 */
package com.nornera.android.private_;

import java.util.Collection;

public class CollectionHelper
{
    public static boolean isEmpty( Collection<?> collection )
    {
        return collection == null || collection.isEmpty();
    }
}
