package org.xmlpull.v1.a;

/**
 * A namespace: a prefix bound to a namespace name.
 */
public interface l {

    // prefix, null if none
    String a();

    // namespace name
    String b();
}
