package org.xmlpull.v1;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The serializer as this part of the program calls it: writes a document
 * one start tag, attribute, text or end tag at a time.
 */
public interface d_2 {

    /**
     * Only the two setOutput methods declare IOException. The other methods declare no checked
     * exception.
     */
    void setOutput(OutputStream out, String encoding) throws IOException;

    void setOutput(Writer out) throws IOException;

    void a(String encoding, Boolean standalone);

    void g();

    void a(String prefix, String namespace);

    String b(String namespace, boolean generatePrefix);

    /**
     * Element, attribute and text calls return a d_2 so they can be chained. The setup and closing
     * calls return nothing.
     */
    d_2 b(String namespace, String name);

    d_2 a(String namespace, String name, String value);

    d_2 attribute(String namespace, String name, String value);

    d_2 c(String namespace, String name);

    d_2 d(String text);

    void h(String text);

    void l();
}
