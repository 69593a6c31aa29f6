package org.xmlpull.v1.a;

import java.util.Iterator;

/**
 * Something that hands out an iterator over its items.
 */
public interface a_2 {

    /**
     * The iterator is raw, so callers cast each item themselves.
     */
    Iterator a();
}
