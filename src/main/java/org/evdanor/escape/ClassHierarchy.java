package org.evdanor.escape;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The hierarchy of a type: its class chain, each class followed by the interfaces it brings that were not met yet.
 */
final class ClassHierarchy implements Iterable<Class<?>> {
    private final Class<?> type;

    ClassHierarchy(final Class<?> type) {
        this.type = type;
    }

    @Override
    public Iterator<Class<?>> iterator() {
        // A fresh set per iterator, so each walk reports every interface once, from the first
        // class that brings it.
        return new TransitiveClassIterator(this, new ClassChain(type).iterator(), new HashSet<Class<?>>());
    }
}
