package com.nornera.android.models.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Serialization
{
    /**
     * Marks a field that a {@link PersistentModel} saves, under the given name.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.FIELD )
    public @interface Key
    {
        String name();
    }
}
