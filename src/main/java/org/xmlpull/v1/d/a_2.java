/*
 * Adds to the pull-parser interface a set of extra calls, some of which declare IOException and
 * b_2 as the parser's moving-on calls do.
 */
package org.xmlpull.v1.d;

import java.io.IOException;

import org.xmlpull.v1.b_2;

/**
 * A pull parser with shortcuts for reading typed element content.
 */
public interface a_2 extends org.xmlpull.v1.a_2 {

    String a();

    String b();

    String d(String name);

    String e(String name);

    String c(String namespace, String name);

    boolean c();

    /**
     * Takes the same arguments as require but returns a boolean and declares no checked
     * exceptions.
     */
    boolean b(int type, String namespace, String name);

    void d() throws IOException, b_2;

    void f(String name) throws IOException, b_2;

    void e(String namespace, String name) throws IOException, b_2;

    void g(String name);

    void f(String namespace, String name);

    String d(String namespace, String name) throws IOException, b_2;

    String g(String namespace, String name);

    void r();

    void w();
}
