/*
 * Passes every serializer call on to the serializer held in b_. The chaining methods return this
 * wrapper instead of the wrapped serializer's result.
 */
package org.xmlpull.v1.d.a;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A serializer that hands every call on to the serializer it wraps.
 */
public class d_2 implements org.xmlpull.v1.d_2 {

    // the wrapped serializer
    protected org.xmlpull.v1.d_2 b_;

    public d_2(org.xmlpull.v1.d_2 serializer) {
        this.b_ = serializer;
    }

    public void setOutput(OutputStream out, String encoding) throws IOException {
        b_.setOutput(out, encoding);
    }

    public void setOutput(Writer out) throws IOException {
        b_.setOutput(out);
    }

    public void a(String encoding, Boolean standalone) {
        b_.a(encoding, standalone);
    }

    public void g() {
        b_.g();
    }

    public void a(String prefix, String namespace) {
        b_.a(prefix, namespace);
    }

    public String b(String namespace, boolean generatePrefix) {
        return b_.b(namespace, generatePrefix);
    }

    public org.xmlpull.v1.d_2 b(String namespace, String name) {
        // The wrapped result is ignored and this is returned, so chained calls keep going through
        // the wrapper and any subclass overrides.
        b_.b(namespace, name);
        return this;
    }

    public org.xmlpull.v1.d_2 a(String namespace, String name, String value) {
        b_.a(namespace, name, value);
        return this;
    }

    public org.xmlpull.v1.d_2 attribute(String namespace, String name, String value) {
        b_.attribute(namespace, name, value);
        return this;
    }

    public org.xmlpull.v1.d_2 c(String namespace, String name) {
        b_.c(namespace, name);
        return this;
    }

    public org.xmlpull.v1.d_2 d(String text) {
        b_.d(text);
        return this;
    }

    public void h(String text) {
        b_.h(text);
    }

    public void l() {
        b_.l();
    }
}
