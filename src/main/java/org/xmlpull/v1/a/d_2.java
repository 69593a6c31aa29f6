package org.xmlpull.v1.a;

/**
 * Character content of an element.
 */
public interface d_2 {

    /**
     * e.q appends this text as it is when reading an element's text.
     */
    String a();
}
