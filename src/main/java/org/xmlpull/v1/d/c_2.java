package org.xmlpull.v1.d;

import java.io.IOException;

import org.xmlpull.v1.b_2;

/**
 * A serializer with shortcuts for writing whole elements, fragments and parser events.
 */
public interface c_2 {

    // namespace used for elements written without one
    String a();

    String c(String namespace);

    c_2 d(String name, String value);

    c_2 k(String name);

    c_2 l(String name);

    /**
     * This method and b declare b_2. The methods d, k and l declare none.
     */
    c_2 e(String name, String text) throws b_2;

    c_2 b(String namespace, String name, String text) throws b_2;

    /**
     * m is the only method in this interface that declares IOException.
     */
    void m(String fragment) throws IOException, b_2;

    void a(org.xmlpull.v1.a_2 event) throws b_2;

    String o(String value);

    String n(String text);
}
