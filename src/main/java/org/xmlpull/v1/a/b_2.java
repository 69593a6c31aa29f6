package org.xmlpull.v1.a;

/**
 * An attribute of an element.
 */
public interface b_2 {

    // namespace name of the attribute
    String b();

    // local name of the attribute
    String d();

    // value of the attribute
    String e();
}
