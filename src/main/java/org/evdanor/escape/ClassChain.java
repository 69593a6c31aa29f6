package org.evdanor.escape;

import java.util.Iterator;
import org.brisarex.lang.util.holder.ValueHolder;

/**
 * The class chain of a type: the type, then each of its superclasses in turn.
 */
final class ClassChain implements Iterable<Class<?>> {
    private final Class<?> type;

    ClassChain(final Class<?> type) {
        this.type = type;
    }

    @Override
    public Iterator<Class<?>> iterator() {
        // Each iterator holds its own cursor starting at the type, so the chain can be walked
        // again.
        return new ClassChainIterator(this, new ValueHolder<Class<?>>(type));
    }
}
