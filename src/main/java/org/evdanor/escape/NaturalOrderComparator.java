package org.evdanor.escape;

import java.util.Comparator;

/**
 * Compares values by their natural ordering; the comparator of a {@link Range} given none.
 */
enum NaturalOrderComparator implements Comparator {
    INSTANCE;

    @Override
    public int compare(final Object first, final Object second) {
        // Throws ClassCastException unless first is Comparable, NullPointerException when first is
        // null.
        return ((Comparable) first).compareTo(second);
    }
}
