package org.xmlpull.v1.a.b;

import java.util.Iterator;

/**
 * The children of a document, handed out one by one.
 */
class d_2 implements org.xmlpull.v1.a.a_2 {

    private final c_2 document;

    d_2(c_2 document) {
        this.document = document;
    }

    @Override
    public Iterator a() {
        // Calls c_2.a anew each time, so nothing is cached here.
        return c_2.a(document).iterator();
    }
}
