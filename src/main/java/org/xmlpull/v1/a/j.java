/*
 * Sets out the element contract that e implements: cloning, base URI, parent and top-of-tree
 * lookup, name and namespace, and groups of calls that read, add, find and remove attributes,
 * namespace declarations and children. In e, adding or swapping an element child calls a(g) on
 * that child, which is what b() and the upward namespace lookups rely on.
 */
package org.xmlpull.v1.a;

import java.util.Iterator;

/**
 * An element: its name and namespace, attributes, namespace declarations and children.
 */
public interface j extends g {

    /**
     * Redeclared here so code holding only a j can clone it.
     */
    Object clone() throws CloneNotSupportedException;

    // base uri
    String a();

    void a(String baseUri);

    // top of the tree this element is in
    g b();

    // parent
    g c();

    /**
     * In e, the methods that add children call this, so callers rarely need it directly.
     */
    void a(g parent);

    // namespace and name
    l d();

    /**
     * The namespace name taken from d(), or null when the element has no namespace.
     */
    String e();

    void a(l namespace);

    String f();

    void b(String name);

    // attributes
    Iterator g();

    b_2 a(b_2 attribute);

    b_2 c(String name, String value);

    b_2 a(l namespace, String name, String value);

    b_2 a(String type, l namespace, String name, String value);

    b_2 a(String type, l namespace, String name, String value, boolean specified);

    b_2 a(String type, String prefix, String namespace, String name, String value, boolean specified);

    void a(int capacity);

    String b(String namespace, String name);

    b_2 c(String name);

    b_2 a(l namespace, String name);

    b_2 a(String namespace, String name);

    boolean h();

    void b(b_2 attribute);

    void o();

    // namespace declarations
    Iterator j();

    l d(String prefix, String namespace);

    l b(l namespace);

    void b(int capacity);

    boolean k();

    l e(String prefix);

    /**
     * Looks up a declaration by namespace name; e also searches parent elements.
     */
    l d(String namespace);

    l f(String namespace);

    l e(String prefix, String namespace);

    void i();

    // children
    Iterator m();

    void a(Object child);

    void b(int position, Object child);

    j a(j element);

    j a(int position, j element);

    j g(String name);

    j b(l namespace, String name);

    boolean n();

    boolean b(Object child);

    void c(int capacity);

    j h(String name);

    j f(String namespace, String name);

    j a(String name, j start);

    j a(String namespace, String name, j start);

    j d(int position);

    j c(l namespace, String name);

    j d(l namespace, String name);

    j a(l namespace, String name, boolean create);

    a_2 e(l namespace, String name);

    void a(int position, Object child);

    j i(String name);

    j f(l namespace, String name);

    j g(String namespace, String name);

    void l();

    void c(Object child);

    void a(Object child, Object old);

    a_2 p();

    String q();

    void j(String text);
}
