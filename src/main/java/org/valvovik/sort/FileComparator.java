package org.valvovik.sort;

import java.util.Comparator;

/**
 * Base of the file comparators.
 */
@SuppressWarnings("rawtypes")
public abstract class FileComparator implements Comparator {

    /**
     * @return the simple name of the comparator class
     */
    @Override
    public String toString() {
        // Anonymous subclasses print an empty name, as getSimpleName gives.
        return getClass().getSimpleName();
    }
}
