package org.evdanor.escape.core.reflect;

import java.lang.reflect.Type;

/**
 * Provides a {@link Type}.
 */
public interface TypeProvider<T> {

    /**
     * Returns a reflective Type, which may be generic rather than a plain Class.
     */
    Type getType();
}
