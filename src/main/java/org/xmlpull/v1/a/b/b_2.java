package org.xmlpull.v1.a.b;

import org.xmlpull.v1.a.g;

/**
 * A comment, kept with the node that holds it.
 */
class b_2 implements org.xmlpull.v1.a.e {

    private final g owner;
    private final String text;

    b_2(g owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public String a() {
        // Returns the text given to the constructor, null included.
        return text;
    }
}
