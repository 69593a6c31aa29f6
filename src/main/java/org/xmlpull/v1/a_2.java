package org.xmlpull.v1;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The pull parser as this part of the program calls it: the parser steps
 * through a document one event at a time.
 */
public interface a_2 {

    /**
     * START_TAG and END_TAG equal their index in bc: bc[2] is "START_TAG" and bc[3] is "END_TAG".
     */
    int START_TAG = 2;

    int END_TAG = 3;

    // the event names, indexed by event type
    String[] bc = {
        "START_DOCUMENT", "END_DOCUMENT", "START_TAG", "END_TAG", "TEXT", "CDSECT",
        "ENTITY_REF", "IGNORABLE_WHITESPACE", "PROCESSING_INSTRUCTION", "COMMENT", "DOCDECL"
    };

    /**
     * TYPES is the same array as bc, so a change made through either shows in both.
     */
    String[] TYPES = bc;

    // features
    void setFeature(String name, boolean state) throws b_2;

    boolean a(String name);

    Object b(String name);

    // input
    void a(Reader in) throws b_2;

    void setInput(Reader in) throws b_2;

    void setInput(InputStream in, String encoding) throws b_2;

    String e();

    // position
    int f();

    String g();

    int h();

    int i();

    // namespaces
    int c(int depth) throws b_2;

    String d(int pos) throws b_2;

    String e(int pos) throws b_2;

    // current event
    String k();

    String l();

    String m();

    String n();

    int p();

    String f(int index);

    String g(int index);

    String h(int index);

    String i(int index);

    boolean j(int index);

    String k(int index);

    String b(String namespace, String name);

    String getAttributeValue(String namespace, String name);

    int q();

    // moving on
    int u() throws b_2, IOException;

    int v() throws b_2, IOException;

    int t() throws b_2, IOException;

    String s() throws b_2, IOException;

    void a(int type, String namespace, String name) throws b_2, IOException;

    void require(int type, String namespace, String name) throws b_2, IOException;
}
