/*
 * Holds one element of an in-memory XML tree: a name with an optional namespace object, a parent
 * link, a base URI, and three lists for attributes, namespace declarations and children, each
 * created on first use. A child may be any non-null object. When a child is itself an element,
 * adding it or swapping it in sets that child's parent to this node. Those parent links let b()
 * climb to the top of the tree and let prefix and namespace lookups search upward. Name lookups
 * use null-aware equality, and for attributes and child elements a null namespace name counts as
 * equal to an empty one.
 */
package org.xmlpull.v1.a.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.a.a_2;
import org.xmlpull.v1.a.b_2;
import org.xmlpull.v1.a.c_2;
import org.xmlpull.v1.a.g;
import org.xmlpull.v1.a.j;
import org.xmlpull.v1.a.l;
import org.xmlpull.v1.linkage.m;

/**
 * An element of the tree: name and namespace, attributes, namespace
 * declarations and children (elements, text and other nodes).
 */
public class e implements j, Cloneable {

    /**
     * Set by the container that adds this element, and cleared on a clone. Removing the element
     * from a list does not reset it.
     */
    private g parent;
    private l namespace;
    private String name;
    private String baseUri;
    // created on first use
    private List attributes;
    /**
     * Holds l objects in the order they were declared.
     */
    private List declarations;
    /**
     * A mixed list: strings, d_2 text, j elements and any other node objects, kept in document
     * order.
     */
    private List children;

    e(l namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * A null namespace name gives a null namespace; any other name is wrapped in a new m with a
     * null first argument.
     */
    e(String namespaceName, String name) {
        this(namespaceName != null ? new m(null, namespaceName) : null, name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so without the next lines the copy would share its
        // lists with this element.
        e copy = (e) super.clone();
        // The copy starts detached, and its caller must add it somewhere.
        copy.parent = null;
        // These are new lists, but they hold the same attribute and namespace objects as the
        // original.
        if (attributes != null) copy.attributes = new ArrayList(attributes);
        if (declarations != null) copy.declarations = new ArrayList(declarations);
        if (children != null) {
            copy.children = new ArrayList(children.size());
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                Object child = it.next();
                // Only element children are deep-cloned; strings and other nodes are shared
                // between the original and the copy.
                if (child instanceof j) {
                    j element = (j) ((j) child).clone();
                    // Needed because the child's own clone cleared its parent; this ties the
                    // cloned child to the copy.
                    element.a((g) copy);
                    child = element;
                }
                copy.children.add(child);
            }
        }
        return copy;
    }

    // base uri

    @Override
    public String a() {
        return baseUri;
    }

    @Override
    public void a(String baseUri) {
        this.baseUri = baseUri;
    }

    // place in the tree

    @Override
    public g b() {
        // For an element under a root element under a document, the loop moves to the root and
        // then to the document, which is not a j, so it stops there. A detached element returns
        // itself.
        g top = this;
        while (top instanceof j && ((j) top).c() != null) {
            top = ((j) top).c();
        }
        return top;
    }

    @Override
    public g c() {
        return parent;
    }

    @Override
    public void a(g parent) {
        this.parent = parent;
    }

    // name and namespace

    @Override
    public l d() {
        return namespace;
    }

    @Override
    public String e() {
        return namespace != null ? namespace.b() : null;
    }

    @Override
    public void a(l namespace) {
        this.namespace = namespace;
    }

    @Override
    public String f() {
        return name;
    }

    @Override
    public void b(String name) {
        this.name = name;
    }

    // attributes

    @Override
    public Iterator g() {
        return attributes != null ? attributes.iterator() : Collections.EMPTY_LIST.iterator();
    }

    @Override
    public b_2 a(b_2 attribute) {
        if (attributes == null) attributes = new ArrayList();
        // Nothing checks for duplicate names, and a(String,String) returns whichever match was
        // added first.
        attributes.add(attribute);
        return attribute;
    }

    @Override
    public b_2 c(String name, String value) {
        return a((String) null, (l) null, name, value, true);
    }

    @Override
    public b_2 a(l namespace, String name, String value) {
        return a((String) null, namespace, name, value, true);
    }

    @Override
    public b_2 a(String type, l namespace, String name, String value) {
        return a(type, namespace, name, value, true);
    }

    @Override
    public b_2 a(String type, l namespace, String name, String value, boolean specified) {
        // Only the namespace, name and value go into the new Attribute, which is then appended
        // through a(b_2).
        return a(new Attribute(namespace, name, value));
    }

    @Override
    public b_2 a(String type, String prefix, String namespace, String name, String value, boolean specified) {
        // A null or empty namespace string gives an attribute with no namespace, so for ("p", "",
        // "x", "1") the prefix is dropped.
        l ns = namespace != null && namespace.length() > 0 ? new m(prefix, namespace) : null;
        return a(type, ns, name, value, specified);
    }

    @Override
    public void a(int capacity) {
        // The cast holds because this class only ever assigns ArrayLists to these fields.
        if (attributes == null) attributes = new ArrayList(capacity);
        else ((ArrayList) attributes).ensureCapacity(capacity);
    }

    @Override
    public String b(String namespace, String name) {
        b_2 attribute = a(namespace, name);
        return attribute != null ? attribute.e() : null;
    }

    @Override
    public b_2 c(String name) {
        return a((String) null, name);
    }

    @Override
    public b_2 a(l namespace, String name) {
        // Matches on the namespace name alone, so two l objects with different prefixes but the
        // same name find the same attribute.
        return a(namespace != null ? namespace.b() : null, name);
    }

    @Override
    public b_2 a(String namespace, String name) {
        if (attributes == null) return null;
        for (Iterator it = attributes.iterator(); it.hasNext(); ) {
            b_2 attribute = (b_2) it.next();
            // With empty() on both sides, an attribute with a null namespace is found by both
            // a(null, "id") and a("", "id"), while the name must match exactly.
            if (same(attribute.d(), name) && same(empty(attribute.b()), empty(namespace))) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public boolean h() {
        return attributes != null && !attributes.isEmpty();
    }

    @Override
    public void b(b_2 attribute) {
        // List.remove drops only the first entry equal to the argument.
        if (attributes != null) attributes.remove(attribute);
    }

    @Override
    public void o() {
        attributes = null;
    }

    // namespace declarations

    @Override
    public Iterator j() {
        return declarations != null ? declarations.iterator() : Collections.EMPTY_LIST.iterator();
    }

    @Override
    public l d(String prefix, String namespace) {
        // Builds the namespace through e(prefix, namespace), then declares it on this element.
        return b(e(prefix, namespace));
    }

    @Override
    public l b(l namespace) {
        if (declarations == null) declarations = new ArrayList();
        // Adding the same prefix twice keeps both, and e(prefix) returns the first.
        declarations.add(namespace);
        return namespace;
    }

    @Override
    public void b(int capacity) {
        if (declarations == null) declarations = new ArrayList(capacity);
        else ((ArrayList) declarations).ensureCapacity(capacity);
    }

    @Override
    public boolean k() {
        return declarations != null && !declarations.isEmpty();
    }

    @Override
    public l e(String prefix) {
        // Searches this element's own declarations in order, then defers to the parent only while
        // the parent is an element. A document or a missing parent ends the search with null.
        for (Iterator it = j(); it.hasNext(); ) {
            l ns = (l) it.next();
            if (same(ns.a(), prefix)) return ns;
        }
        return parent instanceof j ? ((j) parent).e(prefix) : null;
    }

    @Override
    public l d(String namespace) {
        for (Iterator it = j(); it.hasNext(); ) {
            l ns = (l) it.next();
            // Unlike the attribute lookups, this compares namespace names without treating null as
            // equal to the empty string.
            if (same(ns.b(), namespace)) return ns;
        }
        return parent instanceof j ? ((j) parent).d(namespace) : null;
    }

    @Override
    public l f(String namespace) {
        return e((String) null, namespace);
    }

    @Override
    public l e(String prefix, String namespace) {
        // Only creates the namespace; it is not declared until passed to b(l).
        return new m(prefix, namespace);
    }

    @Override
    public void i() {
        declarations = null;
    }

    // children

    @Override
    public Iterator m() {
        // Iterates the live list, so Iterator.remove changes this element's children.
        return children != null ? children.iterator() : Collections.EMPTY_LIST.iterator();
    }

    @Override
    public void a(Object child) {
        b(children != null ? children.size() : 0, child);
    }

    @Override
    public void b(int position, Object child) {
        if (child == null) throw new NullPointerException();
        if (children == null) children = new ArrayList();
        // ArrayList.add throws IndexOutOfBoundsException for a position below 0 or above size, so
        // on a fresh list only position 0 works.
        children.add(position, child);
        if (child instanceof j) ((j) child).a((g) this);
    }

    @Override
    public j a(j element) {
        // The cast to Object selects the append overload instead of calling this method again.
        a((Object) element);
        return element;
    }

    @Override
    public j a(int position, j element) {
        b(position, element);
        return element;
    }

    @Override
    public j g(String name) {
        // Makes a child with no namespace through the factory i(name), then appends it.
        return a(i(name));
    }

    @Override
    public j b(l namespace, String name) {
        return a(f(namespace, name));
    }

    @Override
    public boolean n() {
        return children != null && !children.isEmpty();
    }

    @Override
    public boolean b(Object child) {
        return children != null && children.contains(child);
    }

    @Override
    public void c(int capacity) {
        if (children == null) children = new ArrayList(capacity);
        else ((ArrayList) children).ensureCapacity(capacity);
    }

    @Override
    public j h(String name) {
        return a((String) null, name, (j) null, false);
    }

    @Override
    public j f(String namespace, String name) {
        return a(namespace, name, (j) null, true);
    }

    @Override
    public j a(String name, j start) {
        return a((String) null, name, start, false);
    }

    @Override
    public j a(String namespace, String name, j start) {
        return a(namespace, name, start, true);
    }

    // first child element with the name (and the namespace, if checked) after start
    private j a(String namespace, String name, j start, boolean checkNamespace) {
        // With a start element given, every element up to and including start is skipped. If start
        // is not a child, the search never begins and returns null. For children [a, x, b, a]
        // searched for "a" after the first a, the second a is returned.
        boolean looking = start == null;
        for (Iterator it = m(); it.hasNext(); ) {
            Object child = it.next();
            if (!(child instanceof j)) continue;
            j element = (j) child;
            if (!looking) {
                looking = element == start;
                continue;
            }
            if (same(element.f(), name) && (!checkNamespace || same(empty(element.e()), empty(namespace)))) {
                return element;
            }
        }
        return null;
    }

    @Override
    public j d(int position) {
        // Counts element children only, from zero, and skips text. For ["hi", A, "x", B], position
        // 1 gives B. A negative or too large position reaches the throw.
        int count = 0;
        for (Iterator it = m(); it.hasNext(); ) {
            Object child = it.next();
            if (child instanceof j && count++ == position) return (j) child;
        }
        throw new c_2("no element at " + position);
    }

    @Override
    public j c(l namespace, String name) {
        j element = d(namespace, name);
        if (element == null) throw new c_2("no element " + name);
        return element;
    }

    @Override
    public j d(l namespace, String name) {
        return a(namespace, name, false);
    }

    @Override
    public j a(l namespace, String name, boolean create) {
        // A null namespace matches only children whose namespace name is null or empty. With
        // create set, a missing child is appended through b(l, String).
        j element = a(namespace != null ? namespace.b() : null, name, (j) null, true);
        if (element == null && create) element = b(namespace, name);
        return element;
    }

    @Override
    public a_2 e(l namespace, String name) {
        if (children == null) return new h();
        return new org.xmlpull.v1.a.b.g(this, namespace, name);
    }

    @Override
    public void a(int position, Object child) {
        b(position, child);
    }

    @Override
    public j i(String name) {
        // These factories make detached elements; nothing is added to this element.
        return new e((l) null, name);
    }

    @Override
    public j f(l namespace, String name) {
        return new e(namespace, name);
    }

    @Override
    public j g(String namespace, String name) {
        return new e(namespace, name);
    }

    @Override
    public void l() {
        // Elements dropped here keep their parent link.
        children = null;
    }

    @Override
    public void c(Object child) {
        if (children != null) children.remove(child);
    }

    @Override
    public void a(Object child, Object old) {
        // Replaces the first child equal to old in its place, and throws if there is none or no
        // children list exists yet.
        int index = children != null ? children.indexOf(old) : -1;
        if (index < 0) throw new c_2("no such child");
        children.set(index, child);
        if (child instanceof j) ((j) child).a((g) this);
    }

    @Override
    public a_2 p() {
        for (Iterator it = m(); it.hasNext(); ) {
            Object child = it.next();
            // trim removes leading and trailing characters up to the space character, so
            // whitespace-only strings pass and only real text fails.
            if (child instanceof String && ((String) child).trim().length() > 0) {
                throw new c_2("text found where only elements may be");
            }
        }
        // Returns the same kind of iterable e(l, String) gives, with a null namespace and a null
        // name.
        return e((l) null, null);
    }

    @Override
    public String q() {
        // Joins strings and d_2 text in child order, and throws on an element or any other node.
        // With no children it returns "". For ["ab", text "c"] it returns "abc".
        StringBuffer text = new StringBuffer();
        for (Iterator it = m(); it.hasNext(); ) {
            Object child = it.next();
            if (child instanceof String) text.append((String) child);
            else if (child instanceof org.xmlpull.v1.a.d_2) text.append(((org.xmlpull.v1.a.d_2) child).a());
            else throw new c_2("element found where only text may be");
        }
        return text.toString();
    }

    @Override
    public void j(String text) {
        // Clearing comes first, so a null text leaves the element empty and then throws
        // NullPointerException in b(int, Object).
        l();
        a((Object) text);
    }

    private static String empty(String text) {
        // Maps null to "" so that null and empty namespace names compare equal.
        return text == null ? "" : text;
    }

    private static boolean same(String one, String other) {
        // Null equals only null; otherwise String.equals decides.
        return one == null ? other == null : one.equals(other);
    }

    /**
     * An attribute kept by an element.
     */
    private static final class Attribute implements b_2 {

        /**
         * Fields are fixed at construction, so the attribute never changes after it is added.
         */
        private final l namespace;
        private final String name;
        private final String value;

        Attribute(l namespace, String name, String value) {
            this.namespace = namespace;
            this.name = name;
            this.value = value;
        }

        @Override
        public String b() {
            // The prefix is not returned; lookups see only the namespace name.
            return namespace != null ? namespace.b() : null;
        }

        @Override
        public String d() {
            return name;
        }

        @Override
        public String e() {
            return value;
        }
    }
}
