/*
 * Builds node trees from a pull cursor of type a_2 and writes node trees back out through a d_2
 * writer. On the reading side, a(a_2) first runs f, which requires pp.q() to return 0 and collects
 * three values. It then runs d, which walks cursor events and uses the single-node factory c to
 * grow a nested tree, stopping at the 3 that arrives while the current node has no parent. On the
 * writing side, the public a(Object, d_2) dispatches collections, nodes and leaf values, and c
 * writes each node as its start part, then its children in order, then its end part. Exception
 * text and a few calls go through site$ helpers; each one links a call site once via ud and keeps
 * the outcome, success or error, in its own slot of the 54-entry Linkage$.cells table.
 */
package org.xmlpull.v1.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.a.o;
import org.xmlpull.v1.linkage.m;
import org.xmlpull.v1.a_2;

/**
 * Factory implementation to create a node tree.
 */
public class l extends org.xmlpull.v1.a.k {
    /**
     * Set once during class initialization from b$i.P; an exception thrown there fails the
     * initialization of l itself, before any factory method can run.
     */
    private static final String b_3 = b$i.P("");

    /**
     * Same one-time initialization as the field above, with its own call to b$i.P.
     */
    private static final String c = b$i.P("");

    /**
     * Builds the same kind of object that f returns, but from caller-supplied values with no
     * cursor involved; the unqualified c_2 here is the class in this package, not the
     * org.xmlpull.v1.a.c_2 that the other methods throw.
     */
    @Override
    public org.xmlpull.v1.a.i a(String version, Boolean encoding,
        String standalone) {
        return new c_2(version, encoding, standalone);
    }

    @Override
    public org.xmlpull.v1.a.j a(String name) {
        // Casting null to org.xmlpull.v1.a.l selects the e constructor taking that type rather
        // than the one taking two Strings, so this behaves as a(l, String) with no namespace
        // object, not as a(String, String) with a null prefix.
        return new e((org.xmlpull.v1.a.l) null, name);
    }

    /**
     * Passes the prefix string straight to the two-String e constructor, unlike the
     * single-argument form above.
     */
    @Override
    public org.xmlpull.v1.a.j a(String prefix, String name) {
        return new e(prefix, name);
    }

    @Override
    public org.xmlpull.v1.a.j a(org.xmlpull.v1.a.l ns, String name) {
        return new e(ns, name);
    }

    /**
     * Creates an m with a null first argument, exactly as b(null, name) would.
     */
    @Override
    public org.xmlpull.v1.a.l b(String name) {
        return new m(null, name);
    }

    @Override
    public org.xmlpull.v1.a.l b(String prefix, String name) {
        return new m(prefix, name);
    }

    /**
     * Combines the two readers, and the order is required. f must run first because it checks that
     * pp.q() is 0 and then advances the cursor once. d then requires the new position to give 2
     * from pp.q(), so for input whose event after 0 is anything else, d throws. The tree d returns
     * is attached to the f result through src.a before returning.
     */
    @Override
    public org.xmlpull.v1.a.i a(a_2 pp) {
        org.xmlpull.v1.a.i src = f(pp);
        src.a(d(pp));
        return src;
    }

    /**
     * Reads whatever the cursor currently sits on. A 2 yields the single node from c, which
     * neither reads children nor advances; a 4 yields pp.k(); a 0 yields the result of f, which
     * does advance once; every other value throws.
     */
    @Override
    public Object b(a_2 pp) {
        try {
            // The unreachable throw keeps the catch of org.xmlpull.v1.b_2 below legal whatever the
            // calls in the body declare; it never runs.
            if (false) {
                throw (org.xmlpull.v1.b_2) null;
            }
            int type = pp.q();
            if (type == 2) {
                return c(pp);
            } else if (type == 4) {
                return pp.k();
            } else if (type != 0) {
                // The nested calls run innermost first. site$3 receives the new StringBuffer and a
                // b$i.J string, site$2 receives that result with a_2.bc[type], and site$1 receives
                // the next result with pp.g(). site$0 then produces the String given to the
                // exception. A type outside a_2.bc's bounds raises ArrayIndexOutOfBoundsException
                // here instead.
                throw new org.xmlpull.v1.a.c_2(site$0(site$1(site$2(site$3(new StringBuffer(),
                        b$i.J("")),
                        a_2.bc[type]), pp.g())));
            }
            // Reached only for type 0, since 2 and 4 have already returned and every other value
            // has thrown.
            return f(pp);
        } catch (org.xmlpull.v1.b_2 xmlpex) {
            // c and f catch their own org.xmlpull.v1.b_2 failures, so this handler serves the
            // pp.q() and pp.k() calls made directly in this body.
            throw new org.xmlpull.v1.a.c_2(b$i.J(""), xmlpex);
        }
    }

    /**
     * Precondition: pp.q() must be 0, otherwise this throws. It then advances once with pp.u(),
     * reads two values through pp.b with b$i.P keys plus one from pp.e(), and builds the same
     * object type as the three-argument factory a. The casts to String and Boolean throw
     * ClassCastException if pp.b returns another type; null passes through both.
     */
    private org.xmlpull.v1.a.i f(a_2 pp) {
        try {
            if (pp.q() != 0) {
                throw new org.xmlpull.v1.a.c_2(site$4(site$5(site$6(new StringBuffer(),
                        b$i.P("")),
                        pp.g())));
            }
            // After this call the cursor sits on the next event, which is exactly where d expects
            // to start when a(a_2) calls it next.
            pp.u();
            final String version = (String) pp.b(b$i.P(""));
            final Boolean encoding = (Boolean) pp.b(b$i.P(""));
            final String standalone = pp.e();
            return new c_2(version, encoding, standalone);
        } catch (org.xmlpull.v1.b_2 xmlpex) {
            // Both failure kinds end up as org.xmlpull.v1.a.c_2 carrying the original exception,
            // so callers of f handle a single exception type.
            throw new org.xmlpull.v1.a.c_2(b$i.P(""), xmlpex);
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.P(""), ioex);
        }
    }

    /**
     * Builds a whole subtree from the current position, which must give 2 from pp.q(). current
     * always points at the innermost open node. A 2 creates a child with c, links it under current
     * and descends; a 3 moves up to current.c(); a 4 adds pp.k() to current; other values are
     * ignored. For the events 2, 2, 4, 3, 3: the first node becomes the root, the second is linked
     * under it and receives the text, the first 3 returns to the root, and the second 3 finds no
     * parent and ends the walk.
     */
    @Override
    public org.xmlpull.v1.a.j d(a_2 pp) {
        try {
            // Recorded before the walk so the final check can confirm the cursor is back at the
            // pp.f() value it started from.
            int depth = pp.f();
            int type = pp.q();
            if ((type != 2)) {
                throw new org.xmlpull.v1.a.c_2(site$7(site$8(site$9(site$10(new StringBuffer(),
                        b$i.J("")),
                        a_2.bc[type]), pp.g())));
            }

            // The starting node is read from the current position before the loop advances, so it
            // is not read twice.
            org.xmlpull.v1.a.j current = c(pp);
            // The loop exits only through the return below or an exception, so termination relies
            // on the first node from c reporting a null parent through c().
            while (true) {
                // Each pass advances exactly one event before deciding what to do with it.
                type = pp.u();
                if (type == 2) {
                    org.xmlpull.v1.a.j child = c(pp);
                    // The child is linked before current moves to it, so each node is already
                    // inside its parent before any of its own children are read.
                    current.a(child);
                    current = child;
                } else if ((type == 3)) {
                    // A non-null parent means an inner node just closed; a null parent means the
                    // starting node itself just closed.
                    org.xmlpull.v1.a.g parent = current.c();
                    if (parent != null) {
                        // The cast throws ClassCastException if a node's parent is some other
                        // org.xmlpull.v1.a.g than org.xmlpull.v1.a.j.
                        current = (org.xmlpull.v1.a.j) parent;
                    } else {
                        // A mismatch means the 3 that closed the root came at a different pp.f()
                        // value than the 2 that opened it; pp.g() goes into the exception text.
                        if ((pp.f() != depth)) {
                            throw new org.xmlpull.v1.a.c_2(site$11(site$12(site$13(new StringBuffer(),
                                    b$i.J("")),
                                    pp.g())));
                        }
                        return current;
                    }
                } else if (type == 4) {
                    // The cast to Object picks current.a(Object) rather than an overload matching
                    // the declared type of pp.k() or the child-node overload used above.
                    current.a((Object) pp.k());
                }
            }
        } catch (org.xmlpull.v1.b_2 xmlpex) {
            throw new org.xmlpull.v1.a.c_2(b$i.J(""), xmlpex);
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.J(""), ioex);
        }
    }

    /**
     * Creates one node from the current position, which must give 2 from pp.q(), and never moves
     * the cursor. The node gets an m built from pp.n() and pp.l(), a name from pp.m(), each
     * declared pair in the pp.c index range, and pp.p() entries, each passed to el.a with six
     * values.
     */
    @Override
    public org.xmlpull.v1.a.j c(a_2 pp) {
        try {
            if ((pp.q() != 2)) {
                throw new org.xmlpull.v1.a.c_2(site$14(site$15(site$16(new StringBuffer(),
                        b$i.J("")),
                        pp.g())));
            }

            String prefix = pp.n();
            m namespace = new m(prefix, pp.l());
            org.xmlpull.v1.a.j el = new e(namespace, pp.m());
            // The pair range is [pp.c(pp.f() - 1), pp.c(pp.f())). Bounds of 3 and 5 add indices 3
            // and 4; equal bounds add nothing.
            for (int i = (pp.c(pp.f() - 1));
                i < (pp.c(pp.f())); ++i) {
                String declared = pp.d(i);
                // A null from pp.d(i) is stored as "", so el.d never receives a null first
                // argument from this loop.
                el.d(declared == null ? "" : declared, pp.e(i));
            }
            for (int i = 0; i < pp.p(); ++i) {
                // The sixth argument is the negation of pp.j(i), so a true from pp.j(i) is stored
                // as false.
                el.a(
                    pp.i(i), pp.h(i), pp.f(i),
                    pp.g(i), pp.k(i), !pp.j(i));
            }
            return el;
        } catch (org.xmlpull.v1.b_2 xmlpex) {
            throw new org.xmlpull.v1.a.c_2(b$i.J(""), xmlpex);
        }
    }

    /**
     * Parses the string into a URL. site$21 then turns that URL into an InputStream, and site$20
     * takes this builder and that stream and produces the returned object. A MalformedURLException
     * becomes an org.xmlpull.v1.a.c_2 whose text includes the original string.
     */
    @Override
    public org.xmlpull.v1.a.i c(String url) {
        URL source;
        try {
            source = new URL(url);
        } catch (MalformedURLException murlex) {
            throw new org.xmlpull.v1.a.c_2(site$17(site$18(site$19(new StringBuffer(),
                    b$i.P("")),
                    url)), murlex);
        }
        try {
            // site$20 and site$21 declare no checked exceptions, yet Linkage$.pass lets their
            // targets rethrow an IOException unchanged. This unreachable throw makes the catch
            // below legal, so such an IOException is still wrapped.
            if (false) {
                throw (IOException) null;
            }
            // Arguments are evaluated left to right, so site$21 produces the stream before site$20
            // is invoked.
            return site$20(this, site$21(source));
        } catch (IOException ioex) {
            // The failing URL string is included in the text, built by site$24 down to site$22 in
            // the same innermost-first order as the other chains.
            throw new org.xmlpull.v1.a.c_2(site$22(site$23(site$24(new StringBuffer(),
                    b$i.P("")),
                    url)), ioex);
        }
    }

    /**
     * Entry point for writing any value. A Collection is iterated and each element comes back
     * through this method, so nested collections are flattened in iteration order. An
     * org.xmlpull.v1.a.g goes to the private node dispatcher, and everything else, null included,
     * goes to b(Object, d_2). For a list holding a node and then a String, the node is written by
     * the dispatcher and then the String by b.
     */
    @Override
    public void a(Object value, org.xmlpull.v1.d_2 pp) {
        if (value instanceof Collection) {
            Iterator walk = ((Collection) value).iterator();
            while (walk.hasNext()) {
                a(walk.next(), pp);
            }
        } else if (value instanceof org.xmlpull.v1.a.g) {
            a((org.xmlpull.v1.a.g) value, pp);
        } else {
            b(value, pp);
        }
    }

    /**
     * Tests types in order: o, org.xmlpull.v1.a.i, org.xmlpull.v1.a.j. An object that is o and
     * also one of the others is written only by its own a(pp). Any other org.xmlpull.v1.a.g
     * subtype throws IllegalArgumentException with its class in the text.
     */
    private void a(org.xmlpull.v1.a.g node, org.xmlpull.v1.d_2 pp) {
        if (node instanceof o) {
            try {
                // As in c(String), the unreachable throw keeps the IOException catch legal around
                // ((o) node).a(pp).
                if (false) {
                    throw (IOException) null;
                }
                ((o) node).a(pp);
            } catch (IOException ioex) {
                // The node, a b$i.P string and the IOException all pass through site$29 down to
                // site$25 to form the text; the IOException is also given to the constructor as
                // its second argument.
                throw new org.xmlpull.v1.a.c_2(site$25(site$26(site$27(site$28(site$29(new StringBuffer(),
                        b$i.P("")),
                        node), b$i.P("")), ioex)), ioex);
            }
        } else if (node instanceof org.xmlpull.v1.a.i) {
            a((org.xmlpull.v1.a.i) node, pp);
        } else if (node instanceof org.xmlpull.v1.a.j) {
            c((org.xmlpull.v1.a.j) node, pp);
        } else {
            throw new IllegalArgumentException(site$30(site$31(site$32(new StringBuffer(),
                    b$i.P("")),
                    node.getClass())));
        }
    }

    /**
     * Writes a leaf value. An o writes itself, a String goes to pp.d, an org.xmlpull.v1.a.d_2
     * sends its a() to pp.d, an org.xmlpull.v1.a.e sends its a() to pp.h, and anything else throws
     * IllegalArgumentException. o is tried first, so a value matching several types is written
     * only by its own a(pp).
     */
    @Override
    public void b(Object value, org.xmlpull.v1.d_2 pp) {
        try {
            if (false) {
                throw (IOException) null;
            }
            if (value instanceof o) {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    ((o) value).a(pp);
                } catch (IOException ioex) {
                    // The inner catch handles only failures of ((o) value).a(pp) and puts the
                    // value into the text. IOExceptions from pp.d and pp.h fall through to the
                    // outer catch, which uses a fixed b$i.P text.
                    throw new org.xmlpull.v1.a.c_2(site$33(site$34(site$35(site$36(site$37(new StringBuffer(),
                            b$i.P("")),
                            value), b$i.P("")), ioex)), ioex);
                }
            } else if (value instanceof String) {
                pp.d(value.toString());
            } else if (value instanceof org.xmlpull.v1.a.d_2) {
                pp.d(((org.xmlpull.v1.a.d_2) value).a());
            } else if (value instanceof org.xmlpull.v1.a.e) {
                pp.h(((org.xmlpull.v1.a.e) value).a());
            } else {
                // For null, the text receives null itself rather than value.getClass(), which
                // would throw NullPointerException. A null that reaches a(Object, d_2) therefore
                // ends here as IllegalArgumentException.
                throw new IllegalArgumentException(
                    site$38(site$39(site$40(new StringBuffer(), b$i.P("")),
                    (value == null) ? value : value.getClass())));
            }
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.P(""), ioex);
        }
    }

    /**
     * Writes a node's opening part in three steps: prefix declarations, then pp.b with node.e()
     * and node.f(), then the entries from node.g(). The node's own prefix comes from
     * namespace.a(); both a null namespace and a null result map to "".
     */
    @Override
    public void a(org.xmlpull.v1.a.j node, org.xmlpull.v1.d_2 pp) {
        try {
            if (false) {
                throw (IOException) null;
            }
            org.xmlpull.v1.a.l namespace = node.d();
            String prefix = (namespace != null) ? namespace.a() : "";
            if (prefix == null) {
                prefix = "";
            }

            String value = null;
            // Among the pairs from node.j(), one whose qualifier site$41 matches against prefix is
            // held in value and written after the loop. Every other pair goes to pp.a at once. If
            // several pairs match, the last one's b() is kept.
            if (node.k()) {
                Iterator walk = node.j();
                while (walk.hasNext()) {
                    org.xmlpull.v1.a.l current = (org.xmlpull.v1.a.l) walk.next();
                    String qualifier = current.a();
                    if (site$41(prefix, qualifier)) {
                        value = current.b();
                    } else {
                        pp.a(qualifier, current.b());
                    }
                }
            }

            // A held pair is written with the node's own prefix. Otherwise, if the node has a
            // namespace, pp is consulted through pp.b(uri, false), and a declaration is added only
            // when the answer differs from prefix.
            if (value != null) {
                pp.a(prefix, value);
            } else if (namespace != null) {
                String uri = namespace.b();
                // A null namespace b() is treated as "" so the checks below never receive null.
                uri = (uri == null) ? "" : uri;

                String next = null;
                // pp.b is called only when site$42 returns a positive number for uri; otherwise
                // next stays null and becomes "".
                if (site$42(uri) > 0) {
                    next = pp.b(uri, false);
                }

                // Worked case: with prefix set from the "" literal above and no answer from pp,
                // next becomes the same interned "" literal. The reference test then fails and no
                // declaration is written.
                next = (next == null) ? "" : next;
                // The reference test is a shortcut. When the references differ, site$43 decides,
                // and pp.a(prefix, uri) runs only if it reports no match.
                if ((next != prefix) && (!site$43(next, prefix))) {
                    pp.a(prefix, uri);
                }
            }

            // Write the element
            pp.b(node.e(), node.f());

            // Write the attributes
            if (node.h()) {
                // Entries of type o write themselves. The others pass b(), d() and e() to the
                // three-argument pp.a, distinct from the two-argument pp.a used for declarations
                // above.
                Iterator walk = node.g();
                while (walk.hasNext()) {
                    org.xmlpull.v1.a.b_2 attr = (org.xmlpull.v1.a.b_2) walk.next();
                    if (attr instanceof o) {
                        ((o) attr).a(pp);
                    } else {
                        pp.a(attr.b(), attr.d(), attr.e());
                    }
                }
            }
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.P(""), ioex);
        }
    }

    /**
     * Closes what the start writer opened by passing the same node.e() and node.f() to pp.c, so
     * these must not change between the two calls for one node.
     */
    @Override
    public void b(org.xmlpull.v1.a.j node, org.xmlpull.v1.d_2 pp) {
        try {
            if (false) {
                throw (IOException) null;
            }
            pp.c(node.e(), node.f());
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.J(""), ioex);
        }
    }

    /**
     * Writes from the i side in a fixed order: pp.a with document.f() and document.g(), then the
     * check that document.b() is non-null, then the whole tree through c, then pp.g(). The check
     * runs after pp.a, so when document.b() is null, pp has already received that first call
     * before the exception is thrown.
     */
    private void a(org.xmlpull.v1.a.i document,
        org.xmlpull.v1.d_2 pp) {
        try {
            if (false) {
                throw (IOException) null;
            }
            pp.a(document.f(), document.g());
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.P(""), ioex);
        }
        if (document.b() == null) {
            throw new org.xmlpull.v1.a.c_2(site$44(site$45(site$46(site$47(new StringBuffer(),
                    b$i.P("")),
                    document), b$i.P(""))));
        }
        // The tree is written recursively, so all of it reaches pp before pp.g() below.
        c(document.b(), pp);
        try {
            if (false) {
                throw (IOException) null;
            }
            pp.g();
        } catch (IOException ioex) {
            throw new org.xmlpull.v1.a.c_2(b$i.P(""), ioex);
        }
    }

    /**
     * Recursive writer: the start part via a(node, pp), then each child from node.m() when
     * node.n() is true, then the end part via b(node, pp). Children of type org.xmlpull.v1.a.j
     * recurse here, o children write themselves, and all others go to b(Object, d_2), which throws
     * for unsupported types. Call depth grows with the tree's nesting depth.
     */
    private void c(org.xmlpull.v1.a.j node,
        org.xmlpull.v1.d_2 pp) {
        // Write start tag
        a(node, pp);

        // Write contents
        if (node.n()) {
            Iterator walk = node.m();
            while (walk.hasNext()) {
                Object next = walk.next();
                // o is checked before org.xmlpull.v1.a.j, as in the node dispatcher, so a child
                // that is both is written by its own a(pp) and its children are not visited here.
                if (next instanceof o) {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        ((o) next).a(pp);
                    } catch (IOException ioex) {
                        // The child and the IOException both go into the text through site$52 down
                        // to site$48, and the IOException is also handed to the constructor.
                        throw new org.xmlpull.v1.a.c_2(site$48(site$49(site$50(site$51(site$52(new StringBuffer(),
                                b$i.J("")),
                                next), b$i.J("")), ioex)), ioex);
                    }
                } else if (next instanceof org.xmlpull.v1.a.j) {
                    c((org.xmlpull.v1.a.j) next, pp);
                } else {
                    b(next, pp);
                }
            }
        }

        // Write end tag
        b(node, pp);
    }

    // Decodes the site descriptor with a key taken from the site name, then resolves the target method.
    private static Object ud(MethodHandles.Lookup caller, String name, MethodType type, String encoded) {
        // Makes at most one attempt. state becomes 2 at the top of the try, so any exception jumps
        // to continue, fails the state == 0 test and ends in BootstrapMethodError. That includes
        // an index error from a name shorter than 8 chars or from a malformed decoded array.
        // Success returns a ConstantCallSite, whose target never changes afterwards.
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] keys = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key packs two name chars, the odd one in the high 16 bits: 'A' (0x41) at
                // position 0 and 'B' (0x42) at position 1 give 0x00420041.
                keys[0] = nameChars[1] << 16 | nameChars[0];
                keys[1] = nameChars[3] << 16 | nameChars[2];
                keys[2] = nameChars[5] << 16 | nameChars[4];
                keys[3] = nameChars[7] << 16 | nameChars[6];
                char[] ch = encoded.toCharArray();
                int len = ch.length;
                // The state is refreshed every 8 chars: at indices 0, 8, 16 and so on, 48 rounds
                // mix a, b, c and d with the keys in rotation. The state carries over between
                // blocks and is never reset.
                for (int index = 0; index < len; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            b += a + (a << 6 ^ a >> 8) + (keys[round % 4] + round);
                            a += b + (b << 6 ^ b >> 8) + (keys[round % 4] + round);
                            d += c + (c << 6 ^ c >> 8) + (keys[round % 4] + round);
                            c += d + (d << 6 ^ d >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Each char is XORed with 16 bits of one state word. Positions 0 and 4 use a's
                    // high half; 1 and 5 use b's low half through the char cast; 2 and 6 use c's
                    // high half; 3 and 7 use d's low half.
                    switch (index % 8) {
                        case 0:
                            ch[index] = (char) (a >> 16 ^ ch[index]);
                            break;
                        case 1:
                            ch[index] = (char) (b ^ ch[index]);
                            break;
                        case 2:
                            ch[index] = (char) (c >> 16 ^ ch[index]);
                            break;
                        case 3:
                            ch[index] = (char) (d ^ ch[index]);
                            break;
                        case 4:
                            ch[index] = (char) (a >> 16 ^ ch[index]);
                            break;
                        case 5:
                            ch[index] = (char) (b ^ ch[index]);
                            break;
                        case 6:
                            ch[index] = (char) (c >> 16 ^ ch[index]);
                            break;
                        case 7:
                            ch[index] = (char) (d ^ ch[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded array holds ch[0] as the lookup selector and ch[1] as the class name
                // length L, with the name in ch[2..L+1]. ch[L+2] is the method name length M, with
                // the name in ch[L+3..L+M+2], and the descriptor runs to the end. With L 5, M 3
                // and 20 chars: class ch[2..6], ch[7] holds 3, name ch[8..10], descriptor the 9
                // chars ch[11..19].
                Class<?> cls = Class.forName(new String(ch, 2, ch[1]));
                MethodHandle mh;
                switch (ch[0]) {
                    // 184 is the invokestatic opcode
                    case '\u00b8':
                        // Descriptor types resolve through l's class loader, so every class named
                        // there must be visible to it.
                        mh = caller.findStatic(cls, new String(ch, ch[1] + 3, ch[ch[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(ch, ch[1] + ch[ch[1] + 2] + 3,
                                ch.length - (ch[1] + ch[ch[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                    // Any selector other than the one above is treated as a virtual lookup, whose
                    // handle takes the receiver as its first parameter.
                    default:
                        mh = caller.findVirtual(cls, new String(ch, ch[1] + 3, ch[ch[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(ch, ch[1] + ch[ch[1] + 2] + 3,
                                ch.length - (ch[1] + ch[ch[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, for example to type$1's
                // (Object)String. Incompatible shapes throw here and take the single-attempt
                // failure path.
                handle = mh.asType(type);
            } catch (Exception ex) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Shared cache of linking outcomes. Each cell holds either a linked value or the LinkageError
     * from trying, and once set it is never replaced, so every later call through that cell sees
     * the same outcome.
     */
    private static final class Linkage$ {
        /**
         * 54 cells: cell 1 holds handle$0's bootstrap handle, and cells 0 and 2 to 53 hold the
         * call sites of site$0 to site$52.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(54);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, and the method returns whatever the cell then
         * holds. When two threads link the same cell at once, both continue with the first value
         * stored and the other result is discarded.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link keeps failing with the same
         * LinkageError instance instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, extra). It accepts the result only if it
         * is a CallSite whose target type equals arguments[2], the requested MethodType. Errors
         * pass through unchanged; any other Throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For bootstraps that produce a value rather than a call site. It requires at least two
         * parameters with Lookup first, and passes the result through an identity handle for the
         * class in arguments[2], which converts it to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching exception types. The new error's
         * cause is the original cause if there is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked or not, without declaring it; the cast to T is unchecked
         * and erased, so nothing is tested at run time. The RuntimeException return type lets
         * callers write throw Linkage$.pass(x) so the path visibly ends.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The shape (Lookup, String, MethodType, String) returning Object matches ud's parameter list
     * and is the type handle$0 looks up.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolves the bootstrap handle once into cell 1. A ReflectiveOperationException is turned
     * into a LinkageError by failure and cached like any other error, so later callers rethrow it
     * from get().
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(l.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of the String-producing sites, each taking one Object.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each site$ helper follows this pattern. On first use it links a call site through handle$0
     * and stores the site, or the LinkageError, in its own cell. Other Errors propagate and leave
     * the cell empty, so the next call tries again. invokeExact needs the static types to equal
     * the site type, hence the Object parameter and the String cast matching type$1. Throwables
     * from the target pass through unchanged via Linkage$.pass.
     */
    private static String site$0(Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * From site$1 on, site$k uses cell k + 1 because cell 1 belongs to handle$0: site$1 uses cell
     * 2, site$52 uses cell 53.
     */
    private static StringBuffer site$1(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Type of the two-Object sites returning StringBuffer, shared by most helpers in the
     * text-building chains.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuffer.class, parameters);
    }

    private static StringBuffer site$2(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$3(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$4 to site$6 build the text for f's position check in the same innermost-first order:
     * site$6 receives the new StringBuffer and site$4 yields the String.
     */
    private static String site$4(Object p0) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$5(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$6(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$7 to site$10 serve d's first check, mirroring site$0 to site$3 from b(a_2) but with
     * separate cells, so each call point links on its own.
     */
    private static String site$7(Object p0) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$8(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$9(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$10(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$11 to site$13 build the text for d's pp.f() mismatch, which includes pp.g().
     */
    private static String site$11(Object p0) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$12(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$13(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$14 to site$16 serve c's position check, which includes pp.g() in the text.
     */
    private static String site$14(Object p0) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$15(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$16(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$17 to site$19 build the text for a malformed URL in c(String), each receiving the
     * original string.
     */
    private static String site$17(Object p0) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$18(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$19(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Returns what the target linked in cell 21 produces from the builder and the stream;
     * c(String) returns this result unchanged.
     */
    private static org.xmlpull.v1.a.i site$20(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (org.xmlpull.v1.a.i) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Declaring both parameters as Object keeps site$20 callable with invokeExact whatever the
     * static types of this and the InputStream.
     */
    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(org.xmlpull.v1.a.i.class, parameters);
    }

    /**
     * The only site here whose result is an InputStream; its argument is the URL from c(String),
     * passed as Object.
     */
    private static InputStream site$21(Object p0) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    private static String site$22(Object p0) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$23(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$24(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$25 to site$29 build the text for an IOException in the node dispatcher: site$29
     * receives the StringBuffer and site$25 yields the String.
     */
    private static String site$25(Object p0) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$26(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$27(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$28(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$29(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$30 to site$32 build the IllegalArgumentException text for unsupported
     * org.xmlpull.v1.a.g types, receiving node.getClass().
     */
    private static String site$30(Object p0) {
        Linkage$ linked = Linkage$.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage$.keep(31,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$31(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage$.keep(32,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(32, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$32(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage$.keep(33,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(33, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$33 to site$37 serve the o branch of b(Object, d_2), and site$38 to site$40 its
     * IllegalArgumentException text.
     */
    private static String site$33(Object p0) {
        Linkage$ linked = Linkage$.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage$.keep(34,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$34(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage$.keep(35,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(35, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$35(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage$.keep(36,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(36, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$36(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage$.keep(37,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(37, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$37(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage$.keep(38,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(38, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$38(Object p0) {
        Linkage$ linked = Linkage$.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage$.keep(39,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$39(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage$.keep(40,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(40, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$40(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage$.keep(41,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(41, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Decides the match between the node's prefix and each pair's qualifier in the start writer;
     * the boolean cast on invokeExact must equal type$5's return type.
     */
    private static boolean site$41(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage$.keep(42,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(42, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Its int result decides whether pp.b(uri, false) is consulted: only values above 0 lead to
     * that call.
     */
    private static int site$42(Object p0) {
        Linkage$ linked = Linkage$.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage$.keep(43,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(43, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same shape as site$41 but with its own cell; used for the comparison made after the
     * reference test in the start writer.
     */
    private static boolean site$43(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage$.keep(44,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(44, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$44 to site$47 build the text thrown when document.b() is null, including the document
     * itself.
     */
    private static String site$44(Object p0) {
        Linkage$ linked = Linkage$.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage$.keep(45,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$45(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage$.keep(46,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(46, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$46(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage$.keep(47,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(47, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$47(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage$.keep(48,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(48, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * site$48 to site$52 build the text for an IOException from a child that writes itself in c(j,
     * d_2).
     */
    private static String site$48(Object p0) {
        Linkage$ linked = Linkage$.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage$.keep(49,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$49(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage$.keep(50,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(50, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$50(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage$.keep(51,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(51, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuffer site$51(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage$.keep(52,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(52, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Uses cell 53, the last index of cells; any further helper needs a larger array, since index
     * 54 throws IndexOutOfBoundsException in get and keep.
     */
    private static StringBuffer site$52(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage$.keep(53,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(53, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

}
