package org.xmlpull.v1.a;

/**
 * A document: its declaration values, its children and its one root element.
 */
public interface i extends g {

    // version of the xml declaration
    String h();

    // standalone value of the xml declaration
    Boolean g();

    // character encoding
    String f();

    void a(String encoding);

    // notations
    n c(String name, String publicId);

    n d(String name, String publicId);

    // children of the document
    a_2 a();

    void k();

    // sets the root element
    void a(j element);

    // root element with the namespace and name, failing if there is none
    j a(l namespace, String name);

    // root element with the namespace and name, or null
    j b(l namespace, String name);

    j a(l namespace, String name, boolean create);

    void a(int position, Object child);

    // adds a comment, makes a comment
    e c(String text);

    e b(String text);

    // processing instructions
    h a(String target, String content);

    h b(String target, String content);

    a_2 d();

    void j();

    void l();

    void a(Object child);

    m a(String name, String systemId, String publicId, String notation);

    String e();

    a_2 c();

    // adds the root element
    j d(String name);

    j c(l namespace, String name);

    boolean i();

    // the root element
    j b();
}
