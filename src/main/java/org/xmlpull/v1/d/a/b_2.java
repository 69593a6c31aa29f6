/*
 * Wraps an underlying serializer held in b_ and adds three things: a current namespace used for
 * element names, a stack of prefix-to-URI declarations tagged with depths, and escaping for
 * attribute values and text. The element and typed-value writers call b_ to open the element, then
 * write the value, then close it with the same namespace and name. The method a(event) replays one
 * parser event by switching on its q() value and forwarding it to a private helper. The method
 * m(fragment) wraps the fragment in generated markup that declares every live prefix, parses it
 * with a parser created once from wrapperFactory, and replays the parsed events through a(event).
 * Most library work goes through private static helpers that link a call site on first use through
 * a bootstrap method and cache it in CallLinkage.cells, so each helper links only once.
 */
package org.xmlpull.v1.d.a;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.d.a_2;

public class b_2 extends d_2 implements org.xmlpull.v1.d.c_2 {
    private final static String key = b$a.y("");
    private final static boolean debug = false;
    /**
     * Namespace that k, l and e pass for element names; c replaces it and returns the old value,
     * and a() reads it. It is null until c is first called.
     */
    protected String currentNamespace;
    /**
     * Kept only so that m can build its parser the first time it needs one; the constructor does
     * not create a parser.
     */
    protected org.xmlpull.v1.d.b_2 wrapperFactory;
    /**
     * Created lazily in m and reused by later calls; each call gives it a new StringReader, so it
     * never reads leftover input from an earlier fragment.
     */
    protected a_2 fragmentParser;
    /**
     * Count of filled slots in the three parallel ns arrays; the next declaration is written at
     * this index and m reads slots 0 to curr_depth-1.
     */
    protected int curr_depth = 0;
    /**
     * Slot i of ns_prefix, ns_uri and ns_psi together describe one declaration: its prefix, its
     * URI and the value currentDepth gave when it was declared. All three arrays must always have
     * the same length.
     */
    protected String[] ns_prefix = new String[8];
    /**
     * URI for the prefix in the same slot of ns_prefix; m escapes it with o before writing it into
     * the generated markup.
     */
    protected String[] ns_uri = new String[ns_prefix.length];
    /**
     * Depth recorded for each declaration. Because a(prefix, value) removes every entry deeper
     * than the new depth before pushing, the values never decrease from slot 0 to the top.
     */
    protected int[] ns_psi = new int[ns_prefix.length];
    /**
     * Grows all three arrays together. It is called only when curr_depth has reached the array
     * length, so every live entry is copied and the new top slot is free.
     */
    private void ensureCapacity() {
        // Up to a depth of 7 the capacity is 8; after that it doubles. For example, a curr_depth
        // of 8 gives 16 and a curr_depth of 16 gives 32, so the push that follows always fits.
        int new_capacity = this.curr_depth > 7 ? 2 * this.curr_depth : 8;
        String[] newNs_prefix = new String[new_capacity];
        String[] newNs_uri = new String[new_capacity];
        int[] newNs_psi = new int[new_capacity];
        if (this.ns_prefix != null) {
            // The helpers take source, source offset, target, target offset and count in that
            // order, and copy only the first curr_depth live entries.
            copyNames(this.ns_prefix, 0, newNs_prefix, 0, this.curr_depth);
            copyUris(this.ns_uri, 0, newNs_uri, 0, this.curr_depth);
            copyDepths(this.ns_psi, 0, newNs_psi, 0, this.curr_depth);
        }
        // The fields are replaced only after all three copies finish, so the arrays never differ
        // in length between calls.
        this.ns_prefix = newNs_prefix;
        this.ns_uri = newNs_uri;
        this.ns_psi = newNs_psi;
    }
    /**
     * Passes the serializer to the superclass and stores the factory for m's parser. Nothing is
     * written here.
     */
    public b_2(org.xmlpull.v1.d_2 serializer, org.xmlpull.v1.d.b_2 factory) {
        super(serializer);
        this.wrapperFactory = factory;
    }
    /**
     * Returns the namespace that k, l and e will use; null if c has never been called.
     */
    @Override
    public String a() {
        return currentNamespace;
    }
    /**
     * Returns the replaced namespace so that a caller can restore it later by calling c again with
     * the returned value.
     */
    @Override
    public String c(String namespace) {
        String previous = currentNamespace;
        currentNamespace = namespace;
        return previous;
    }
    /**
     * Unlike k and l, this passes null rather than currentNamespace as the first argument to b_.a.
     * It returns this so calls can be chained.
     */
    @Override
    public org.xmlpull.v1.d.c_2 d(String name, String value) {
        b_.a((String)null, name, value);
        return this;
    }
    /**
     * Uses the current namespace for the element name. The matching l call must see the same
     * namespace, so change it with c only between matched k and l calls.
     */
    @Override
    public org.xmlpull.v1.d.c_2 k(String name) {
        b_.b(currentNamespace, name);
        return this;
    }
    /**
     * Goes through the linked helper endTagInNamespace instead of calling b_ directly, passing
     * this, the current namespace and the name. The helper's result is dropped.
     */
    @Override
    public org.xmlpull.v1.d.c_2 l(String name) {
        endTagInNamespace(this, currentNamespace, name);
        return this;
    }
    /**
     * Same as b with the current namespace. Changing currentNamespace afterwards does not affect
     * an element that has already been written.
     */
    @Override
    public org.xmlpull.v1.d.c_2 e(String name, String value) throws org.xmlpull.v1.b_2 {
        return b(currentNamespace, name, value);
    }
    /**
     * A null name is rejected before anything is written, so no half-open element is left behind.
     * For a null value, b_.a is called with three strings instead of writing text. The element is
     * then closed with the same ns and name.
     */
    @Override
    public org.xmlpull.v1.d.c_2 b(String ns, String name, String value) throws org.xmlpull.v1.b_2 {
        if (null == name) throw new org.xmlpull.v1.b_2(b$a.l(""));
        b_.b(ns, name);
        if (null == value) b_.a(b$a.l(""),b$a.l(""),b$a.l(""));
        else b_.d(value);
        b_.c(ns, name);
        return this;
    }
    /**
     * Forwards the declaration to b_.a, then records it in the local stack. Entries whose depth is
     * greater than the current depth are popped first, because m must not redeclare prefixes from
     * elements that have already closed.
     */
    @Override
    public void a(String prefix, String value) {
        b_.a(prefix, value);
        int psi = currentDepth(this);
        // Worked case: with depths [0, 1, 2] and curr_depth 3, a new depth of 1 pops the depth-2
        // entry and stops at the depth-1 entry. The new entry goes into slot 2, so curr_depth is
        // back to 3. A second declaration at the same depth is added on top and does not replace
        // the first.
        for ( ; this.curr_depth-1 >= 0; --this.curr_depth) {
            if (this.ns_psi[this.curr_depth-1] <= psi) break;
        }
        // Because curr_depth can only be at most the length here, this check is true exactly when
        // the arrays are full.
        if (this.curr_depth >= this.ns_prefix.length) ensureCapacity();
        this.ns_prefix[this.curr_depth] = prefix;
        this.ns_uri[this.curr_depth] = value;
        this.ns_psi[this.curr_depth] = psi;
        this.curr_depth++;
    }
    /**
     * Wraps the fragment in one generated element carrying every live declaration, so that
     * prefixes used inside the fragment resolve. The fragment is parsed with fragmentParser and
     * its events are replayed through a(event) until the parser reports the stop condition.
     */
    @Override
    public void m(String fragment) throws IOException, org.xmlpull.v1.b_2 {
        // This sets only the initial capacity and the StringBuffer grows past it if needed. For
        // example, a 100-character fragment with 2 declarations starts at 160.
        int buf_len = lengthOfFragment(fragment)+this.curr_depth*30;
        StringBuffer sb = new StringBuffer(buf_len);
        // The helpers' returned buffers are mostly ignored here, so each one must change sb in
        // place for the markup to build up.
        appendOpen(sb,b$a.l(""));
        // The outer label lets the inner duplicate check skip to the next i. Slots are walked from
        // the top down, so newer declarations come first.
        outer:
        for (int i = this.curr_depth-1; i >= 0; --i) {
           String ns_pf = this.ns_prefix[i];
            // a prefix redeclared later in the stack is skipped
            for (int j = this.curr_depth-1; j > i; --j) {
                // With prefixes a, b, a in slots 0 to 2, slot 2 and then slot 1 are written and
                // slot 0 is skipped, because slot 2 matches it. Each prefix keeps only its latest
                // URI.
                if (sameName(ns_pf,this.ns_prefix[j])) continue outer;
            }
            appendIndent(sb,b$a.l(""));
            // A prefix whose length is 0 gets no colon or name, so the declaration is written
            // unprefixed. appendColon's buffer is passed into appendPrefix, so the colon comes
            // before the prefix.
            if (lengthOfPrefix(ns_pf) > 0)
                appendPrefix(appendColon(sb,':'),ns_pf);
            appendAttrStart(sb,b$a.l(""));
            // The URI goes through o before it is appended. Without this, a quote or ampersand in
            // a URI would break the attribute in the generated markup.
            appendEscapedAttr(sb,o(this.ns_uri[i]));
           appendAttrEnd(sb,b$a.l(""));
        }
        appendTagEnd(sb,b$a.l(""));
        // The fragment is appended without escaping so the parser reads it as markup, not as text.
        appendName(sb,fragment);
        appendCloseTag(sb,b$a.l(""));
        // The parser is built at most once per instance, on the first m call.
        if (null == this.fragmentParser) this.fragmentParser = newParser(this.wrapperFactory);
        String xml = bufferToString(sb);
        // A new reader over the generated string replaces any earlier input. The t() call and the
        // a(2, null, ...) call on the parser both happen before any event is forwarded.
        this.fragmentParser.a(new StringReader(xml));
        this.fragmentParser.t();
        this.fragmentParser.a(2, null, b$a.l(""));
        // The loop ends only through the break or an exception. The stop condition is checked
        // before forwarding, so the event that meets it is never passed to a(event); a(3, null,
        // ...) is called on the parser instead.
        for ( ; ; ) {
           this.fragmentParser.v();
            if (1 == this.fragmentParser.f() && 3 == this.fragmentParser.q()) {
               this.fragmentParser.a(3, null, b$a.l(""));
                break;
            }
            a(this.fragmentParser);
        }
    }
    /**
     * Dispatches on event.q(). Values 0 to 10 each go to one writer and any other value is ignored
     * without error.
     */
    @Override
    public void a(org.xmlpull.v1.a_2 event) throws org.xmlpull.v1.b_2 {
        switch (event.q()) {
        // The value read with event.b is cast to Boolean, so a value of another type throws
        // ClassCastException. A null is passed on unchanged as standalone.
        case 0:
        { Boolean standalone = (Boolean)event.b(b$a.y(""));
          writeStartDocument(this, event.e(), standalone);
          break; }
        case 1:
           writeEndDocument(this);
            break;
        case 2:
           writeStartTag(event);
            break;
        case 3:
           writeEndTag(this, event.l(), event.m());
           break;
        case 4:
            // Chooses the writer by whether event.f() is positive. The two writers are linked with
            // different return types, so they cannot share a call site.
            if (event.f() > 0) writeTextAppend(this, event.k());
            else writeTextPlain(this, event.k());
            break;
        case 5:
           writeCdsect(this, event.k());
            break;
        case 6:
           writeEntityRef(this, event.m());
            break;
        case 7:
           writeIgnorableWhitespace(this, event.k());
            break;
        case 8:
           writeProcessingInstruction(this, event.k());
            break;
        case 9:
           writeComment(this, event.k());
            break;
        case 10:
           writeDocdecl(this, event.k());
            break;
        default:
            break;
        }
    }
    /**
     * Issues the event's namespace declarations through a(prefix, uri) before writing the element
     * names and attributes, so those declarations also enter the local stack. When event.a(...) is
     * true, this step is skipped.
     */
    private void writeStartTag(org.xmlpull.v1.a_2 event) throws org.xmlpull.v1.b_2 {
        if (!event.a(b$a.y(""))) {
            int i;
            int end;
            // The declarations for this event are the indexes from c(f()-1) up to, but not
            // including, c(f()). For example, bounds of 3 and 5 give indexes 3 and 4.
            i = event.c(event.f()-1);
            end = event.c(event.f());
            for ( ; i < end; ++i)
                a(event.d(i),event.e(i));
        }
        writeElementNames(this, event.l(), event.m());
        // Attributes are written in index order after the names, from 0 up to event.p()-1.
        for (int i = 0; i < event.p(); ++i)
            writeAttribute(this, event.f(i), event.g(i), event.k(i));
    }
    /**
     * Attribute escaper. When none of &, <, ' or " occurs, the same string object is returned
     * without allocation. Otherwise the string is rebuilt one character at a time and each of
     * those four characters is swapped for its replacement text; '>' is left unchanged.
     */
    @Override
    public String o(String value) {
        int lt = indexOfLess(value,'<');
        int amp = indexOfAmp(value,'&');
        int quot = indexOfQuote(value,'"');
        int apos = indexOfApos(value,'\'');
        if (-1 == amp && -1 == lt && -1 == quot && -1 == apos) return value;
        // The extra 10 is only initial headroom for the replacements; the buffer grows if more are
        // needed.
        StringBuffer sb = new StringBuffer(lengthOfAttr(value)+10);
        int len = lengthOfRaw(value);
        // The loop bound comes from lengthOfRaw and each character from charAt. For example, a<b
        // yields a, then the '<' replacement, then b.
        for (int i = 0; i < len; ++i) {
            char ch = charAt(value,i);
            switch (ch) {
                case '&': appendAmp(sb,b$a.y("")); break;
                case '<': appendLt(sb,b$a.y(""));break;
                case '\'': appendApos(sb,b$a.y("")); break;
                case '"': appendQuot(sb,b$a.y(""));break;
                default: appendChar(sb,ch); break;
            }
        }
        return escapedString(sb);
    }
    /**
     * Text escaper for only < and &. It returns the input unchanged when neither occurs. Otherwise
     * it jumps from one special character to the next, copying the plain runs between them, so
     * each character is visited at most once by the searches.
     */
    @Override
    public String n(String value) {
        int lt = indexOfLtText(value,'<');
        int amp = indexOfAmpText(value,'&');
        if (-1 == lt && -1 == amp) return value;
        StringBuffer sb;
        // Initial headroom of 10 characters beyond the input; more replacements simply grow the
        // buffer.
        int buf_len = lengthOfText(value)+10;
        sb = new StringBuffer(buf_len);
        int i = 0;
        for ( ; ; ) {
            // When neither character is left, the rest from i, which may be empty, is appended and
            // the result is returned. This is the only way out of the loop apart from the
            // exception.
            if (-1 == lt && -1 == amp) {
                appendTail(sb,substringFrom(value,i));
                return bufferToText(sb);
            }
            // escape whichever of '<' and '&' comes first
            if (-1 != lt && (-1 == amp || amp >= lt))
            {
                // This is reached only if amp equals lt. Two different characters cannot share one
                // index, so it guards the index bookkeeping. The message is built from both
                // indexes and the input, in that order.
                if (-1 != amp && lt >= amp) {
                    throw new IllegalStateException(messageOf(appendInput(appendMessageTail(appendAmpIndex(appendMessageMiddle(appendLtIndex(appendMessageStart(new StringBuffer(),
                            b$a.l("")),
                            lt), b$a.l("")), amp),
                            b$a.l("")), value)));
                }
                // The plain run from i up to the '<' is copied only when it is not empty. A '<' at
                // position i copies nothing.
                if (i < lt) appendSlice(sb,substringRange(value,i,lt));
                appendLtEntity(sb,b$a.l(""));
                // i moves just past the escaped '<' and the next search starts there. Trace for
                // x<y&z: copy x, replace '<', and lt becomes -1. Then copy y, replace '&', and amp
                // becomes -1. Then the tail z is appended.
                lt = indexOfLtFrom(value,'<',i=lt+1);
            }
            else
            {
                // Same step for '&', taken when no '<' comes before it.
                if (i < amp) appendSliceAmp(sb,substringAmp(value,i,amp));
                appendAmpEntity(sb,b$a.l(""));
                // The search resumes after the '&' just replaced, so an ampersand is never escaped
                // twice.
                amp = indexOfAmpFrom(value,'&',i=amp+1);
            }
        }
    }
    /**
     * The two infinities get fixed strings. NaN equals neither and, like every finite value, goes
     * to formatDouble.
     */
    public void writeDouble(double value) {
        if (value == Double.POSITIVE_INFINITY)
            b_.d(b$a.y(""));
        else if (value == Double.NEGATIVE_INFINITY)
            b_.d(b$a.y(""));
        else
            b_.d(formatDouble(value));
    }
    /**
     * Same as writeDouble for float. NaN reaches formatFloat.
     */
    public void writeFloat(float value) {
        if (value == Float.POSITIVE_INFINITY)
            b_.d(b$a.y(""));
        else if (value == Float.NEGATIVE_INFINITY)
            b_.d(b$a.y(""));
        else
            b_.d(formatFloat(value));
    }
    /**
     * Writes the formatted int as text inside whatever element is open.
     */
    public void writeInt(int value) {
        b_.d(formatInt(value));
    }
    /**
     * Null is rejected before anything reaches b_. writeStringElement checks for null itself, so
     * it never triggers this exception.
     */
    public void writeString(String value) {
        if (null == value) throw new IllegalArgumentException(b$a.l(""));
        b_.d(value);
    }
    /**
     * Opens the element, writes the value with writeDouble, then closes it with the same ns and
     * name. The float and int versions below follow the same order.
     */
    public void writeDoubleElement(String ns, String name, double value) {
        b_.b(ns, name);
        writeDouble(value);
        b_.c(ns, name);
    }
    /**
     * Float version: infinities become fixed strings and other values go through formatFloat.
     */
    public void writeFloatElement(String ns, String name, float value) {
        b_.b(ns, name);
        writeFloat(value);
        b_.c(ns, name);
    }
    /**
     * Int version: the value always goes through formatInt, with no special cases.
     */
    public void writeIntElement(String ns, String name, int value) {
        b_.b(ns, name);
        writeInt(value);
        b_.c(ns, name);
    }
    /**
     * A null value takes the same three-string b_.a path as b, so an element is still written for
     * null.
     */
    public void writeStringElement(String ns, String name, String value) {
        b_.b(ns, name);
        if (null == value) b_.a(b$a.l(""),b$a.l(""),b$a.l(""));
        else writeString(value);
        b_.c(ns, name);
    }

    // Links an obfuscated call site: the encoded owner, name and descriptor are decoded with a key taken from the call-site name.
    private static Object yB(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType callSiteType, String encoded)
    {
        // done is set true at the top of each pass, so the body runs once. After an exception the
        // loop exits and the BootstrapMethodError below is thrown; only a successful pass returns.
        boolean done = false;
        Exception ex = null;
        while (done != true) {
            try {
                done = true;
                int ia = 0, ib = 0, ic = 0, id = 0;
                // The key is built from the first eight characters of the call-site name, two per
                // int, with the higher-index character in the upper 16 bits. A shorter name throws
                // an index exception, which ends in the BootstrapMethodError.
                int[] keys = new int[4];
                char[] chars = name.toCharArray();
                keys[0] = chars[1] << 16 | chars[0];
                keys[1] = chars[3] << 16 | chars[2];
                keys[2] = chars[5] << 16 | chars[4];
                keys[3] = chars[7] << 16 | chars[6];
                char[] chars1 = encoded.toCharArray();
                // At the start of every 8-character block, 48 mixing rounds update the four
                // accumulators using the keys in turn. The accumulators carry over from block to
                // block, so each block gets different values.
                for (int i = 0, length = chars1.length; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            ib += ia + ((ia << 6) ^ (ia >> 8)) + (keys[j % 4] + j);
                            ia += ib + ((ib << 6) ^ (ib >> 8)) + (keys[j % 4] + j);
                            id += ic + ((ic << 6) ^ (ic >> 8)) + (keys[j % 4] + j);
                            ic += id + ((id << 6) ^ (id >> 8)) + (keys[j % 4] + j);
                        }
                    }
                    // Within a block, positions 0 and 4 use the upper half of ia, 1 and 5 the
                    // lower half of ib, 2 and 6 the upper half of ic, and 3 and 7 the lower half
                    // of id.
                    switch (i % 8) {
                        case 0: chars1[i] ^= (char) (ia >> 16); break;
                        case 1: chars1[i] ^= (char) (ib); break;
                        case 2: chars1[i] ^= (char) (ic >> 16); break;
                        case 3: chars1[i] ^= (char) (id); break;
                        case 4: chars1[i] ^= (char) (ia >> 16); break;
                        case 5: chars1[i] ^= (char) (ib); break;
                        case 6: chars1[i] ^= (char) (ic >> 16); break;
                        case 7: chars1[i] ^= (char) (id); break;
                    }
                }
                // Layout of the result: character 1 gives the owner name's length L, and the owner
                // name starts at index 2. Character L+2 gives the member name's length N, and the
                // name starts at L+3. The method descriptor runs from L+3+N to the end and is
                // resolved with this class's loader.
                Class<?> ownerClass = Class.forName(new String(chars1, 2, chars1[1]));
                java.lang.invoke.MethodHandle methodHandle;
                // Character 0 picks the lookup kind: 184 uses findStatic and any other value uses
                // findVirtual.
                switch (chars1[0]) {
                    case 184: methodHandle = lookup.findStatic(ownerClass, new String(chars1, chars1[1] + 3, chars1[chars1[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars1, chars1[1] + chars1[chars1[1] + 2] + 3, chars1.length - (chars1[1] + chars1[chars1[1] + 2] + 3)), b_2.class.getClassLoader())); break;
                    default: methodHandle = lookup.findVirtual(ownerClass, new String(chars1, chars1[1] + 3, chars1[chars1[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars1, chars1[1] + chars1[chars1[1] + 2] + 3, chars1.length - (chars1[1] + chars1[chars1[1] + 2] + 3)), b_2.class.getClassLoader())); break;
                }
                // asType adapts the handle to the call-site type. Because the site is a
                // ConstantCallSite, its target never changes after linking.
                return new java.lang.invoke.ConstantCallSite(methodHandle.asType(callSiteType));
            } catch (Exception e) {
                ex = e;
            }
        }
        throw new java.lang.BootstrapMethodError();
    }
    /**
     * The first call links cell 0, and later calls reuse the cached site. Every helper below
     * follows this same pattern with its own cell index and method type.
     */
    private static org.xmlpull.v1.d_2 endTagInNamespace(Object arg1, Object arg2, Object arg3) {
        CallLinkage loader0;
        // An empty cell is filled by bootstrapping a site. A LinkageError is cached in the cell
        // too, so every later call throws the same error again without retrying the link.
        if ((loader0 = CallLinkage.cells.get(0)) == null) {
            try {
                loader0 = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", serializerOfThree(), ""), null);
            } catch (LinkageError e) {
                loader0 = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type, so the Object parameters and the d_2 cast must
            // match serializerOfThree. A change to either would throw WrongMethodTypeException.
            return (org.xmlpull.v1.d_2) ((java.lang.invoke.CallSite)loader0.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            // pass rethrows whatever the target threw without wrapping, so checked exceptions can
            // escape even though none are declared.
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 1 holds the bootstrap handle, a static method of this class found with bootstrapType.
     * Every other helper calls this one first, so a failure here blocks them all.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage loader0;
        if ((loader0 = CallLinkage.cells.get(1)) == null) {
            try {
                loader0 = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(b_2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                loader0 = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                loader0 = CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) loader0.get();
    }
    /**
     * (Lookup, String, MethodType, String) returning Object, which matches yB's parameter list.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] arg0 = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, arg0);
    }
    /**
     * Three Objects returning d_2; cells 0, 23 and 32 link with this type.
     */
    private static java.lang.invoke.MethodType serializerOfThree() {
        Class<?>[] arg1 = {Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(org.xmlpull.v1.d_2.class, arg1);
    }
    /**
     * Cell 2; ensureCapacity uses it to copy the prefix slots.
     */
    private static void copyNames(Object arg1, int arg2, Object arg3, int arg4, int arg5) {
        CallLinkage loader2;
        if ((loader2 = CallLinkage.cells.get(2)) == null) {
            try {
                loader2 = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", copyType(), ""), null);
            } catch (LinkageError e) {
                loader2 = CallLinkage.keep(2, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader2.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4, arg5);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int, Object, int, int) returning void; cells 2, 3 and 4 use it.
     */
    private static java.lang.invoke.MethodType copyType() {
        Class<?>[] arg3 = {Object.class, int.class, Object.class, int.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, arg3);
    }
    /**
     * Cell 3; copies the URI slots in ensureCapacity.
     */
    private static void copyUris(Object arg1, int arg2, Object arg3, int arg4, int arg5) {
        CallLinkage loader3;
        if ((loader3 = CallLinkage.cells.get(3)) == null) {
            try {
                loader3 = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", copyType(), ""), null);
            } catch (LinkageError e) {
                loader3 = CallLinkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader3.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4, arg5);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 4; copies the depth slots. The int array is passed as Object, so it shares the same
     * method type as the String copies.
     */
    private static void copyDepths(Object arg1, int arg2, Object arg3, int arg4, int arg5) {
        CallLinkage loader4;
        if ((loader4 = CallLinkage.cells.get(4)) == null) {
            try {
                loader4 = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", copyType(), ""), null);
            } catch (LinkageError e) {
                loader4 = CallLinkage.keep(4, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader4.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4, arg5);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 5; the returned int becomes the depth recorded for a new declaration in a(prefix,
     * value).
     */
    private static int currentDepth(Object arg1) {
        CallLinkage loader5;
        if ((loader5 = CallLinkage.cells.get(5)) == null) {
            try {
                loader5 = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError e) {
                loader5 = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader5.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object) returning int; cells 5, 6, 10, 38, 39 and 49 use it.
     */
    private static java.lang.invoke.MethodType intOfObject() {
        Class<?>[] arg6 = {Object.class};
        return java.lang.invoke.MethodType.methodType(int.class, arg6);
    }
    /**
     * Cell 6; m uses its result to size the markup buffer.
     */
    private static int lengthOfFragment(Object arg1) {
        CallLinkage loader6;
        if ((loader6 = CallLinkage.cells.get(6)) == null) {
            try {
                loader6 = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError e) {
                loader6 = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader6.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 7; m calls it first on the new buffer and ignores its result.
     */
    private static StringBuffer appendOpen(Object arg1, Object arg2) {
        CallLinkage loader7;
        if ((loader7 = CallLinkage.cells.get(7)) == null) {
            try {
                loader7 = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader7 = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader7.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, Object) returning StringBuffer; most append helpers share it.
     */
    private static java.lang.invoke.MethodType stringBufferOfTwo() {
        Class<?>[] arg7 = {Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(StringBuffer.class, arg7);
    }
    /**
     * Cell 8; m uses it to find a prefix that appears again higher in the stack.
     */
    private static boolean sameName(Object arg1, Object arg2) {
        CallLinkage loader8;
        if ((loader8 = CallLinkage.cells.get(8)) == null) {
            try {
                loader8 = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", booleanOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader8 = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite)loader8.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, Object) returning boolean, used only by cell 8.
     */
    private static java.lang.invoke.MethodType booleanOfTwo() {
        Class<?>[] arg9 = {Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, arg9);
    }
    /**
     * Cell 9; m calls it once for each declaration it writes.
     */
    private static StringBuffer appendIndent(Object arg1, Object arg2) {
        CallLinkage loader9;
        if ((loader9 = CallLinkage.cells.get(9)) == null) {
            try {
                loader9 = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader9 = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader9.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 10; m writes the colon and prefix only when this returns more than 0.
     */
    private static int lengthOfPrefix(Object arg1) {
        CallLinkage loader10;
        if ((loader10 = CallLinkage.cells.get(10)) == null) {
            try {
                loader10 = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError e) {
                loader10 = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader10.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 11; it is given the buffer returned by appendColon, so its text follows the colon.
     */
    private static StringBuffer appendPrefix(Object arg1, Object arg2) {
        CallLinkage loader11;
        if ((loader11 = CallLinkage.cells.get(11)) == null) {
            try {
                loader11 = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader11 = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader11.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 12; takes a primitive char, so it links with stringBufferOfCharacter and not the
     * two-Object type.
     */
    private static StringBuffer appendColon(Object arg1, char arg2) {
        CallLinkage loader12;
        if ((loader12 = CallLinkage.cells.get(12)) == null) {
            try {
                loader12 = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfCharacter(), ""), null);
            } catch (LinkageError e) {
                loader12 = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader12.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, char) returning StringBuffer; cells 12 and 45 use it.
     */
    private static java.lang.invoke.MethodType stringBufferOfCharacter() {
        Class<?>[] arg12 = {Object.class, char.class};
        return java.lang.invoke.MethodType.methodType(StringBuffer.class, arg12);
    }
    /**
     * Cell 13; m calls it before the escaped URI.
     */
    private static StringBuffer appendAttrStart(Object arg1, Object arg2) {
        CallLinkage loader13;
        if ((loader13 = CallLinkage.cells.get(13)) == null) {
            try {
                loader13 = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader13 = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader13.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 14; m passes it the result of o, never the raw URI.
     */
    private static StringBuffer appendEscapedAttr(Object arg1, Object arg2) {
        CallLinkage loader14;
        if ((loader14 = CallLinkage.cells.get(14)) == null) {
            try {
                loader14 = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader14 = CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader14.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 15; m calls it after each escaped URI.
     */
    private static StringBuffer appendAttrEnd(Object arg1, Object arg2) {
        CallLinkage loader15;
        if ((loader15 = CallLinkage.cells.get(15)) == null) {
            try {
                loader15 = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader15 = CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader15.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 16; m calls it once after all the declarations and before the fragment.
     */
    private static StringBuffer appendTagEnd(Object arg1, Object arg2) {
        CallLinkage loader16;
        if ((loader16 = CallLinkage.cells.get(16)) == null) {
            try {
                loader16 = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader16 = CallLinkage.keep(16, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader16.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 17; m passes the fragment text to it unchanged.
     */
    private static StringBuffer appendName(Object arg1, Object arg2) {
        CallLinkage loader17;
        if ((loader17 = CallLinkage.cells.get(17)) == null) {
            try {
                loader17 = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader17 = CallLinkage.keep(17, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader17.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 18; m calls it last, after the fragment.
     */
    private static StringBuffer appendCloseTag(Object arg1, Object arg2) {
        CallLinkage loader18;
        if ((loader18 = CallLinkage.cells.get(18)) == null) {
            try {
                loader18 = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader18 = CallLinkage.keep(18, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader18.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 19; called with wrapperFactory, and only while fragmentParser is null.
     */
    private static a_2 newParser(Object arg1) {
        CallLinkage loader19;
        if ((loader19 = CallLinkage.cells.get(19)) == null) {
            try {
                loader19 = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", parserOfObject(), ""), null);
            } catch (LinkageError e) {
                loader19 = CallLinkage.keep(19, null, e);
            }
        }
        try {
            return (a_2) ((java.lang.invoke.CallSite)loader19.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object) returning a_2, used only by cell 19.
     */
    private static java.lang.invoke.MethodType parserOfObject() {
        Class<?>[] arg20 = {Object.class};
        return java.lang.invoke.MethodType.methodType(a_2.class, arg20);
    }
    /**
     * Cell 20; turns m's buffer into the string handed to the parser's reader.
     */
    private static String bufferToString(Object arg1) {
        CallLinkage loader20;
        if ((loader20 = CallLinkage.cells.get(20)) == null) {
            try {
                loader20 = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError e) {
                loader20 = CallLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader20.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object) returning String; cells 20, 46, 52 and 53 use it.
     */
    private static java.lang.invoke.MethodType stringOfObject() {
        Class<?>[] arg21 = {Object.class};
        return java.lang.invoke.MethodType.methodType(String.class, arg21);
    }
    /**
     * Cell 21; receives this, event.e() and the standalone value, which may be null.
     */
    private static void writeStartDocument(Object arg1, Object arg2, Object arg3) {
        CallLinkage loader21;
        if ((loader21 = CallLinkage.cells.get(21)) == null) {
            try {
                loader21 = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfThree(), ""), null);
            } catch (LinkageError e) {
                loader21 = CallLinkage.keep(21, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader21.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Three Objects returning void, used by cell 21.
     */
    private static java.lang.invoke.MethodType voidOfThree() {
        Class<?>[] arg22 = {Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(void.class, arg22);
    }
    /**
     * Cell 22; given only this.
     */
    private static void writeEndDocument(Object arg1) {
        CallLinkage loader22;
        if ((loader22 = CallLinkage.cells.get(22)) == null) {
            try {
                loader22 = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError e) {
                loader22 = CallLinkage.keep(22, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader22.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object) returning void, used by cell 22.
     */
    private static java.lang.invoke.MethodType voidOfObject() {
        Class<?>[] arg23 = {Object.class};
        return java.lang.invoke.MethodType.methodType(void.class, arg23);
    }
    /**
     * Cell 23; a(event) ignores the returned d_2.
     */
    private static org.xmlpull.v1.d_2 writeEndTag(Object arg1, Object arg2, Object arg3) {
        CallLinkage loader23;
        if ((loader23 = CallLinkage.cells.get(23)) == null) {
            try {
                loader23 = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", serializerOfThree(), ""), null);
            } catch (LinkageError e) {
                loader23 = CallLinkage.keep(23, null, e);
            }
        }
        try {
            return (org.xmlpull.v1.d_2) ((java.lang.invoke.CallSite)loader23.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 24; returns d_2, while writeTextPlain returns void, so the two use separate method
     * types.
     */
    private static org.xmlpull.v1.d_2 writeTextAppend(Object arg1, Object arg2) {
        CallLinkage loader24;
        if ((loader24 = CallLinkage.cells.get(24)) == null) {
            try {
                loader24 = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", serializerOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader24 = CallLinkage.keep(24, null, e);
            }
        }
        try {
            return (org.xmlpull.v1.d_2) ((java.lang.invoke.CallSite)loader24.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Two Objects returning d_2, used by cell 24.
     */
    private static java.lang.invoke.MethodType serializerOfTwo() {
        Class<?>[] arg25 = {Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(org.xmlpull.v1.d_2.class, arg25);
    }
    /**
     * Cell 25; used when event.f() is not positive.
     */
    private static void writeTextPlain(Object arg1, Object arg2) {
        CallLinkage loader25;
        if ((loader25 = CallLinkage.cells.get(25)) == null) {
            try {
                loader25 = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader25 = CallLinkage.keep(25, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader25.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Two Objects returning void; cells 25 to 31 use it.
     */
    private static java.lang.invoke.MethodType voidOfTwo() {
        Class<?>[] arg26 = {Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(void.class, arg26);
    }
    /**
     * Cell 26; given event.k().
     */
    private static void writeCdsect(Object arg1, Object arg2) {
        CallLinkage loader26;
        if ((loader26 = CallLinkage.cells.get(26)) == null) {
            try {
                loader26 = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader26 = CallLinkage.keep(26, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader26.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 27; given event.m() rather than event.k().
     */
    private static void writeEntityRef(Object arg1, Object arg2) {
        CallLinkage loader27;
        if ((loader27 = CallLinkage.cells.get(27)) == null) {
            try {
                loader27 = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader27 = CallLinkage.keep(27, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader27.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 28; given event.k().
     */
    private static void writeIgnorableWhitespace(Object arg1, Object arg2) {
        CallLinkage loader28;
        if ((loader28 = CallLinkage.cells.get(28)) == null) {
            try {
                loader28 = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader28 = CallLinkage.keep(28, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader28.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 29; given event.k().
     */
    private static void writeProcessingInstruction(Object arg1, Object arg2) {
        CallLinkage loader29;
        if ((loader29 = CallLinkage.cells.get(29)) == null) {
            try {
                loader29 = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader29 = CallLinkage.keep(29, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader29.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 30; given event.k().
     */
    private static void writeComment(Object arg1, Object arg2) {
        CallLinkage loader30;
        if ((loader30 = CallLinkage.cells.get(30)) == null) {
            try {
                loader30 = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader30 = CallLinkage.keep(30, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader30.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 31; given event.k().
     */
    private static void writeDocdecl(Object arg1, Object arg2) {
        CallLinkage loader31;
        if ((loader31 = CallLinkage.cells.get(31)) == null) {
            try {
                loader31 = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader31 = CallLinkage.keep(31, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)loader31.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 32; writeStartTag calls it after the namespace declarations and before the attributes.
     */
    private static org.xmlpull.v1.d_2 writeElementNames(Object arg1, Object arg2, Object arg3) {
        CallLinkage loader32;
        if ((loader32 = CallLinkage.cells.get(32)) == null) {
            try {
                loader32 = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", serializerOfThree(), ""), null);
            } catch (LinkageError e) {
                loader32 = CallLinkage.keep(32, null, e);
            }
        }
        try {
            return (org.xmlpull.v1.d_2) ((java.lang.invoke.CallSite)loader32.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 33; called once per attribute with this and three values read from the event.
     */
    private static org.xmlpull.v1.d_2 writeAttribute(Object arg1, Object arg2, Object arg3, Object arg4) {
        CallLinkage loader33;
        if ((loader33 = CallLinkage.cells.get(33)) == null) {
            try {
                loader33 = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", serializerOfFour(), ""), null);
            } catch (LinkageError e) {
                loader33 = CallLinkage.keep(33, null, e);
            }
        }
        try {
            return (org.xmlpull.v1.d_2) ((java.lang.invoke.CallSite)loader33.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Four Objects returning d_2, used only by cell 33.
     */
    private static java.lang.invoke.MethodType serializerOfFour() {
        Class<?>[] arg34 = {Object.class, Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(org.xmlpull.v1.d_2.class, arg34);
    }
    /**
     * Cell 34; the char argument widens to int to match intOfObjectInt, and o treats -1 as not
     * found.
     */
    private static int indexOfLess(Object arg1, int arg2) {
        CallLinkage loader34;
        if ((loader34 = CallLinkage.cells.get(34)) == null) {
            try {
                loader34 = CallLinkage.keep(34, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader34 = CallLinkage.keep(34, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader34.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int) returning int; cells 34 to 37, 47 and 48 use it.
     */
    private static java.lang.invoke.MethodType intOfObjectInt() {
        Class<?>[] arg35 = {Object.class, int.class};
        return java.lang.invoke.MethodType.methodType(int.class, arg35);
    }
    /**
     * Cell 35; o's first search for '&'.
     */
    private static int indexOfAmp(Object arg1, int arg2) {
        CallLinkage loader35;
        if ((loader35 = CallLinkage.cells.get(35)) == null) {
            try {
                loader35 = CallLinkage.keep(35, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader35 = CallLinkage.keep(35, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader35.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 36; o's first search for '"'.
     */
    private static int indexOfQuote(Object arg1, int arg2) {
        CallLinkage loader36;
        if ((loader36 = CallLinkage.cells.get(36)) == null) {
            try {
                loader36 = CallLinkage.keep(36, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader36 = CallLinkage.keep(36, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader36.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 37; o's first search for the single quote.
     */
    private static int indexOfApos(Object arg1, int arg2) {
        CallLinkage loader37;
        if ((loader37 = CallLinkage.cells.get(37)) == null) {
            try {
                loader37 = CallLinkage.keep(37, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader37 = CallLinkage.keep(37, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader37.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 38; o adds 10 to its result for the buffer's initial capacity.
     */
    private static int lengthOfAttr(Object arg1) {
        CallLinkage loader38;
        if ((loader38 = CallLinkage.cells.get(38)) == null) {
            try {
                loader38 = CallLinkage.keep(38, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError e) {
                loader38 = CallLinkage.keep(38, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader38.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 39; gives the loop bound in o.
     */
    private static int lengthOfRaw(Object arg1) {
        CallLinkage loader39;
        if ((loader39 = CallLinkage.cells.get(39)) == null) {
            try {
                loader39 = CallLinkage.keep(39, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError e) {
                loader39 = CallLinkage.keep(39, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader39.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 40; reads the character at index i in o's loop.
     */
    private static char charAt(Object arg1, int arg2) {
        CallLinkage loader40;
        if ((loader40 = CallLinkage.cells.get(40)) == null) {
            try {
                loader40 = CallLinkage.keep(40, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", charOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader40 = CallLinkage.keep(40, null, e);
            }
        }
        try {
            return (char) ((java.lang.invoke.CallSite)loader40.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int) returning char, used only by cell 40.
     */
    private static java.lang.invoke.MethodType charOfObjectInt() {
        Class<?>[] arg41 = {Object.class, int.class};
        return java.lang.invoke.MethodType.methodType(char.class, arg41);
    }
    /**
     * Cell 41; appends the replacement for '"' in o.
     */
    private static StringBuffer appendQuot(Object arg1, Object arg2) {
        CallLinkage loader41;
        if ((loader41 = CallLinkage.cells.get(41)) == null) {
            try {
                loader41 = CallLinkage.keep(41, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader41 = CallLinkage.keep(41, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader41.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 42; appends the replacement for '&' in o.
     */
    private static StringBuffer appendAmp(Object arg1, Object arg2) {
        CallLinkage loader42;
        if ((loader42 = CallLinkage.cells.get(42)) == null) {
            try {
                loader42 = CallLinkage.keep(42, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader42 = CallLinkage.keep(42, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader42.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 43; appends the replacement for the single quote in o.
     */
    private static StringBuffer appendApos(Object arg1, Object arg2) {
        CallLinkage loader43;
        if ((loader43 = CallLinkage.cells.get(43)) == null) {
            try {
                loader43 = CallLinkage.keep(43, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader43 = CallLinkage.keep(43, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader43.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 44; appends the replacement for '<' in o.
     */
    private static StringBuffer appendLt(Object arg1, Object arg2) {
        CallLinkage loader44;
        if ((loader44 = CallLinkage.cells.get(44)) == null) {
            try {
                loader44 = CallLinkage.keep(44, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader44 = CallLinkage.keep(44, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader44.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 45; copies one unchanged character in o.
     */
    private static StringBuffer appendChar(Object arg1, char arg2) {
        CallLinkage loader45;
        if ((loader45 = CallLinkage.cells.get(45)) == null) {
            try {
                loader45 = CallLinkage.keep(45, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfCharacter(), ""), null);
            } catch (LinkageError e) {
                loader45 = CallLinkage.keep(45, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader45.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 46; turns o's buffer into its result.
     */
    private static String escapedString(Object arg1) {
        CallLinkage loader46;
        if ((loader46 = CallLinkage.cells.get(46)) == null) {
            try {
                loader46 = CallLinkage.keep(46, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError e) {
                loader46 = CallLinkage.keep(46, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader46.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 47; n's first search for '<'.
     */
    private static int indexOfLtText(Object arg1, int arg2) {
        CallLinkage loader47;
        if ((loader47 = CallLinkage.cells.get(47)) == null) {
            try {
                loader47 = CallLinkage.keep(47, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader47 = CallLinkage.keep(47, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader47.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 48; n's first search for '&'.
     */
    private static int indexOfAmpText(Object arg1, int arg2) {
        CallLinkage loader48;
        if ((loader48 = CallLinkage.cells.get(48)) == null) {
            try {
                loader48 = CallLinkage.keep(48, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader48 = CallLinkage.keep(48, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader48.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 49; n adds 10 to its result for the buffer's initial capacity.
     */
    private static int lengthOfText(Object arg1) {
        CallLinkage loader49;
        if ((loader49 = CallLinkage.cells.get(49)) == null) {
            try {
                loader49 = CallLinkage.keep(49, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError e) {
                loader49 = CallLinkage.keep(49, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader49.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 50; appends the final run once neither special character is left.
     */
    private static StringBuffer appendTail(Object arg1, Object arg2) {
        CallLinkage loader50;
        if ((loader50 = CallLinkage.cells.get(50)) == null) {
            try {
                loader50 = CallLinkage.keep(50, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader50 = CallLinkage.keep(50, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader50.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 51; gives the text from index i to the end for appendTail.
     */
    private static String substringFrom(Object arg1, int arg2) {
        CallLinkage loader51;
        if ((loader51 = CallLinkage.cells.get(51)) == null) {
            try {
                loader51 = CallLinkage.keep(51, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader51 = CallLinkage.keep(51, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader51.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int) returning String, used only by cell 51.
     */
    private static java.lang.invoke.MethodType stringOfObjectInt() {
        Class<?>[] arg52 = {Object.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, arg52);
    }
    /**
     * Cell 52; turns n's buffer into its result.
     */
    private static String bufferToText(Object arg1) {
        CallLinkage loader52;
        if ((loader52 = CallLinkage.cells.get(52)) == null) {
            try {
                loader52 = CallLinkage.keep(52, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError e) {
                loader52 = CallLinkage.keep(52, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader52.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 53; gives the message text for n's IllegalStateException.
     */
    private static String messageOf(Object arg1) {
        CallLinkage loader53;
        if ((loader53 = CallLinkage.cells.get(53)) == null) {
            try {
                loader53 = CallLinkage.keep(53, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError e) {
                loader53 = CallLinkage.keep(53, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader53.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 54; adds the input string last to n's error message.
     */
    private static StringBuffer appendInput(Object arg1, Object arg2) {
        CallLinkage loader54;
        if ((loader54 = CallLinkage.cells.get(54)) == null) {
            try {
                loader54 = CallLinkage.keep(54, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader54 = CallLinkage.keep(54, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader54.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 55; adds the text between the amp index and the input.
     */
    private static StringBuffer appendMessageTail(Object arg1, Object arg2) {
        CallLinkage loader55;
        if ((loader55 = CallLinkage.cells.get(55)) == null) {
            try {
                loader55 = CallLinkage.keep(55, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader55 = CallLinkage.keep(55, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader55.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 56; takes the amp index as an int, so it links with stringBufferOfObjectInt.
     */
    private static StringBuffer appendAmpIndex(Object arg1, int arg2) {
        CallLinkage loader56;
        if ((loader56 = CallLinkage.cells.get(56)) == null) {
            try {
                loader56 = CallLinkage.keep(56, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader56 = CallLinkage.keep(56, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader56.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int) returning StringBuffer; cells 56 and 58 use it.
     */
    private static java.lang.invoke.MethodType stringBufferOfObjectInt() {
        Class<?>[] arg57 = {Object.class, int.class};
        return java.lang.invoke.MethodType.methodType(StringBuffer.class, arg57);
    }
    /**
     * Cell 57; adds the text between the two indexes in n's error message.
     */
    private static StringBuffer appendMessageMiddle(Object arg1, Object arg2) {
        CallLinkage loader57;
        if ((loader57 = CallLinkage.cells.get(57)) == null) {
            try {
                loader57 = CallLinkage.keep(57, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader57 = CallLinkage.keep(57, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader57.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 58; adds the lt index as an int.
     */
    private static StringBuffer appendLtIndex(Object arg1, int arg2) {
        CallLinkage loader58;
        if ((loader58 = CallLinkage.cells.get(58)) == null) {
            try {
                loader58 = CallLinkage.keep(58, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfObjectInt(), ""), null);
            } catch (LinkageError e) {
                loader58 = CallLinkage.keep(58, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader58.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 59; the innermost call, so it runs first on the new buffer. The message then follows
     * with the lt index, middle text, amp index, tail text and input.
     */
    private static StringBuffer appendMessageStart(Object arg1, Object arg2) {
        CallLinkage loader59;
        if ((loader59 = CallLinkage.cells.get(59)) == null) {
            try {
                loader59 = CallLinkage.keep(59, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader59 = CallLinkage.keep(59, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader59.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 60; copies the plain run before a '<' in n.
     */
    private static StringBuffer appendSlice(Object arg1, Object arg2) {
        CallLinkage loader60;
        if ((loader60 = CallLinkage.cells.get(60)) == null) {
            try {
                loader60 = CallLinkage.keep(60, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader60 = CallLinkage.keep(60, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader60.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 61; takes the run from i up to lt for appendSlice.
     */
    private static String substringRange(Object arg1, int arg2, int arg3) {
        CallLinkage loader61;
        if ((loader61 = CallLinkage.cells.get(61)) == null) {
            try {
                loader61 = CallLinkage.keep(61, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObjectIntInt(), ""), null);
            } catch (LinkageError e) {
                loader61 = CallLinkage.keep(61, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader61.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int, int) returning String; cells 61 and 65 use it.
     */
    private static java.lang.invoke.MethodType stringOfObjectIntInt() {
        Class<?>[] arg62 = {Object.class, int.class, int.class};
        return java.lang.invoke.MethodType.methodType(String.class, arg62);
    }
    /**
     * Cell 62; appends the replacement for '<' in n.
     */
    private static StringBuffer appendLtEntity(Object arg1, Object arg2) {
        CallLinkage loader62;
        if ((loader62 = CallLinkage.cells.get(62)) == null) {
            try {
                loader62 = CallLinkage.keep(62, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader62 = CallLinkage.keep(62, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader62.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 63; searches for '<' from the given start index, returning -1 when none is left.
     */
    private static int indexOfLtFrom(Object arg1, int arg2, int arg3) {
        CallLinkage loader63;
        if ((loader63 = CallLinkage.cells.get(63)) == null) {
            try {
                loader63 = CallLinkage.keep(63, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectIntInt(), ""), null);
            } catch (LinkageError e) {
                loader63 = CallLinkage.keep(63, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader63.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (Object, int, int) returning int; cells 63 and 67 use it.
     */
    private static java.lang.invoke.MethodType intOfObjectIntInt() {
        Class<?>[] arg64 = {Object.class, int.class, int.class};
        return java.lang.invoke.MethodType.methodType(int.class, arg64);
    }
    /**
     * Cell 64; copies the plain run before a '&' in n.
     */
    private static StringBuffer appendSliceAmp(Object arg1, Object arg2) {
        CallLinkage loader64;
        if ((loader64 = CallLinkage.cells.get(64)) == null) {
            try {
                loader64 = CallLinkage.keep(64, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader64 = CallLinkage.keep(64, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader64.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 65; takes the run from i up to amp.
     */
    private static String substringAmp(Object arg1, int arg2, int arg3) {
        CallLinkage loader65;
        if ((loader65 = CallLinkage.cells.get(65)) == null) {
            try {
                loader65 = CallLinkage.keep(65, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfObjectIntInt(), ""), null);
            } catch (LinkageError e) {
                loader65 = CallLinkage.keep(65, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader65.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 66; appends the replacement for '&' in n.
     */
    private static StringBuffer appendAmpEntity(Object arg1, Object arg2) {
        CallLinkage loader66;
        if ((loader66 = CallLinkage.cells.get(66)) == null) {
            try {
                loader66 = CallLinkage.keep(66, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringBufferOfTwo(), ""), null);
            } catch (LinkageError e) {
                loader66 = CallLinkage.keep(66, null, e);
            }
        }
        try {
            return (StringBuffer) ((java.lang.invoke.CallSite)loader66.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 67; searches for '&' from the given start index.
     */
    private static int indexOfAmpFrom(Object arg1, int arg2, int arg3) {
        CallLinkage loader67;
        if ((loader67 = CallLinkage.cells.get(67)) == null) {
            try {
                loader67 = CallLinkage.keep(67, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intOfObjectIntInt(), ""), null);
            } catch (LinkageError e) {
                loader67 = CallLinkage.keep(67, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite)loader67.get()).getTarget().invokeExact(arg1, arg2, arg3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * Cell 68; writeDouble calls it for finite values and NaN.
     */
    private static String formatDouble(double arg1) {
        CallLinkage loader68;
        if ((loader68 = CallLinkage.cells.get(68)) == null) {
            try {
                loader68 = CallLinkage.keep(68, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfDouble(), ""), null);
            } catch (LinkageError e) {
                loader68 = CallLinkage.keep(68, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader68.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (double) returning String, used by cell 68.
     */
    private static java.lang.invoke.MethodType stringOfDouble() {
        Class<?>[] arg69 = {double.class};
        return java.lang.invoke.MethodType.methodType(String.class, arg69);
    }
    /**
     * Cell 69; writeFloat calls it for finite values and NaN.
     */
    private static String formatFloat(float arg1) {
        CallLinkage loader69;
        if ((loader69 = CallLinkage.cells.get(69)) == null) {
            try {
                loader69 = CallLinkage.keep(69, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfFloat(), ""), null);
            } catch (LinkageError e) {
                loader69 = CallLinkage.keep(69, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader69.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (float) returning String, used by cell 69.
     */
    private static java.lang.invoke.MethodType stringOfFloat() {
        Class<?>[] arg70 = {float.class};
        return java.lang.invoke.MethodType.methodType(String.class, arg70);
    }
    /**
     * Cell 70; writeInt calls it for every value.
     */
    private static String formatInt(int arg1) {
        CallLinkage loader70;
        if ((loader70 = CallLinkage.cells.get(70)) == null) {
            try {
                loader70 = CallLinkage.keep(70, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringOfInt(), ""), null);
            } catch (LinkageError e) {
                loader70 = CallLinkage.keep(70, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite)loader70.get()).getTarget().invokeExact(arg1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    /**
     * (int) returning String, used by cell 70.
     */
    private static java.lang.invoke.MethodType stringOfInt() {
        Class<?>[] arg71 = {int.class};
        return java.lang.invoke.MethodType.methodType(String.class, arg71);
    }
    // Caches each linked call site (or its linkage error) by cell index.
    private final static class CallLinkage {
        /**
         * Indexes 0 to 70 are all in use, so one slot per helper. A new helper needs index 71 and
         * a larger array, or get throws IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(71);
        /**
         * The linked CallSite, or for cell 1 the bootstrap MethodHandle; null when linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get then throws it on every call.
         */
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first result stored at an index take effect. When threads
         * race, each one returns the winning entry, so they all use one site, and a failure stored
         * first also stays in place.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            CallLinkage l = new CallLinkage(value, error);
            CallLinkage.cells.compareAndSet(index, null, l);
            return CallLinkage.cells.get(index);
        }
        /**
         * Throws the cached error rather than returning a null value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Calls the bootstrap with the given arguments. The result must be a CallSite whose target
         * type equals args[2], the MethodType each helper passes.
         */
        static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * selects the error: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage());
            // The cause is the original exception's cause when it has one, and otherwise the
            // exception itself.
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }
        /**
         * T is inferred as RuntimeException where the helpers call this, and the cast is erased,
         * so any Throwable is thrown as is. The declared return type lets callers write throw
         * before the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
