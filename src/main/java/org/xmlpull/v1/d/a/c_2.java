/*
 * Passes every pull-parser call unchanged to the parser held in a_, returning its results and
 * letting its exceptions through. A subclass can override single methods to change one step of
 * parsing and inherit the forwarding for the rest. Because a_ is protected, subclasses can reach
 * the wrapped parser directly.
 */
package org.xmlpull.v1.d.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.a_2;
import org.xmlpull.v1.b_2;

/**
 * A pull parser that hands every call on to the parser it wraps.
 */
public class c_2 implements a_2 {

    // the wrapped parser
    protected a_2 a_;

    /**
     * The parser is not checked here, so a null one fails only at the first forwarded call.
     */
    public c_2(a_2 parser) {
        this.a_ = parser;
    }

    public void setFeature(String name, boolean state) throws b_2 {
        a_.setFeature(name, state);
    }

    public boolean a(String name) {
        return a_.a(name);
    }

    public Object b(String name) {
        return a_.b(name);
    }

    /**
     * a(Reader) and both setInput methods forward separately, so a subclass changing how input is
     * set must override each one.
     */
    public void a(Reader in) throws b_2 {
        a_.a(in);
    }

    public void setInput(Reader in) throws b_2 {
        a_.setInput(in);
    }

    public void setInput(InputStream in, String encoding) throws b_2 {
        a_.setInput(in, encoding);
    }

    public String e() {
        return a_.e();
    }

    public int f() {
        return a_.f();
    }

    public String g() {
        return a_.g();
    }

    public int h() {
        return a_.h();
    }

    public int i() {
        return a_.i();
    }

    public int c(int depth) throws b_2 {
        return a_.c(depth);
    }

    public String d(int pos) throws b_2 {
        return a_.d(pos);
    }

    public String e(int pos) throws b_2 {
        return a_.e(pos);
    }

    public String k() {
        return a_.k();
    }

    public String l() {
        return a_.l();
    }

    public String m() {
        return a_.m();
    }

    public String n() {
        return a_.n();
    }

    public int p() {
        return a_.p();
    }

    public String f(int index) {
        return a_.f(index);
    }

    public String g(int index) {
        return a_.g(index);
    }

    public String h(int index) {
        return a_.h(index);
    }

    public String i(int index) {
        return a_.i(index);
    }

    public boolean j(int index) {
        return a_.j(index);
    }

    public String k(int index) {
        return a_.k(index);
    }

    public String b(String namespace, String name) {
        return a_.b(namespace, name);
    }

    public String getAttributeValue(String namespace, String name) {
        return a_.getAttributeValue(namespace, name);
    }

    public int q() {
        return a_.q();
    }

    /**
     * The three moving-on calls each go straight to the wrapped parser, so overriding one does not
     * affect the others.
     */
    public int u() throws b_2, IOException {
        return a_.u();
    }

    public int v() throws b_2, IOException {
        return a_.v();
    }

    public int t() throws b_2, IOException {
        return a_.t();
    }

    public String s() throws b_2, IOException {
        return a_.s();
    }

    /**
     * a(int, String, String) and require are forwarded independently, and a subclass must override
     * both to change both.
     */
    public void a(int type, String namespace, String name) throws b_2, IOException {
        a_.a(type, namespace, name);
    }

    public void require(int type, String namespace, String name) throws b_2, IOException {
        a_.require(type, namespace, name);
    }
}
