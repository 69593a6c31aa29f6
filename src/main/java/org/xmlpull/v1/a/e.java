package org.xmlpull.v1.a;

/**
 * A comment in the tree.
 */
public interface e {

    // text of the comment
    String a();
}
