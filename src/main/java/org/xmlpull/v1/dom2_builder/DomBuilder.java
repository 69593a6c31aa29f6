/*
 * Builds a DOM Element subtree from an XmlPullParser that sits on a start tag, copying attributes,
 * namespace declarations and text and recursing into child elements. readElement drives the pull
 * loop, and readNamespaces with addNamespace turn the parser's namespace declarations into
 * attributes on the new element. The instance flag first sets the outermost element apart from
 * nested ones. Qualified names, namespace attribute names and the error message are built through
 * static helpers. On first use each helper links a call site via bootstrap and stores it in a
 * shared static slot array, where later calls of that helper reuse it.
 */
package org.xmlpull.v1.dom2_builder;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds per-build state in instance fields, so one instance is not meant for concurrent builds;
 * the call-site cache below is static and shared by all instances.
 */
class DomBuilder
{
    /**
     * Reassigned on every buildElement call, including the recursive calls for children, which
     * pass the same parser and document back in.
     */
    private XmlPullParser     parser;
    private Document          document;
    /**
     * Starts true and is cleared by the first readNamespaces call and never set back, so every
     * element read later by this instance is handled as nested.
     */
    private boolean           first;

    DomBuilder () { super(); this.first=true; }

    /**
     * Precondition: the parser must be on a START_TAG, which readElement enforces. On return the
     * parser is on the matching END_TAG, not past it.
     */
    public Element buildElement (XmlPullParser parser, Document doc)
        throws IOException, XmlPullParserException
        {
        this.parser=parser;
        this.document=doc;
        return readElement();
        }

    private Element readElement ()
        throws IOException, XmlPullParserException
        {
        // Fails fast with XmlPullParserException if the caller did not position the parser on a
        // start tag; null namespace and name mean any tag is accepted.
        parser.require(XmlPullParser.START_TAG,null,null);

        String localName=parser.getName();
        String nsUri=parser.getNamespace();
        String prefName=parser.getPrefix();

        // Without a prefix the local name is used as the qualified name unchanged; with a prefix
        // the name is assembled through the append helpers from the prefix, a text constant and
        // the local name.
        String qName=localName;
        if (prefName!=null)
            {
            qName=finishName(appendLocal(appendSeparator(appendElementPrefix(new StringBuffer(),prefName),Strings.text("")),localName));
            }

        // nsUri may be null for an element in no namespace; createElementNS accepts null there.
        Element el=document.createElementNS(nsUri,qName);

        // Namespace declarations are added before the ordinary attributes, so they are on the
        // element before any prefixed attribute is set.
        readNamespaces(parser,el);

        // Attribute count is re-read on each pass, but nothing in the loop advances the parser, so
        // it stays fixed.
        for (int n=0; n<parser.getAttributeCount(); n++)
            {
            String name=parser.getAttributeNamespace(n);
            String local=parser.getAttributeName(n);
            String value=parser.getAttributeValue(n);

            // Null and zero-length namespaces both mean an unqualified attribute, which is set by
            // its plain name without a namespace.
            if (name==null || lengthOf(name)==0)
                {
                el.setAttribute(local,value);
                }
            else
                {
                // A namespaced attribute with a null prefix keeps its bare local name as the
                // qualified name passed to setAttributeNS.
                String pref=parser.getAttributePrefix(n);
                if (pref!=null)
                    {
                    local=finishAttrName(appendAttrLocal(appendAttrSeparator(appendPrefix(new StringBuffer(),pref),Strings.text("")),local));
                    }
                el.setAttributeNS(name,local,value);
                }
            }

        // next() only yields START_TAG, TEXT, END_TAG or END_DOCUMENT, so the else branch is
        // reached for END_DOCUMENT, i.e. input that ends before this element closes.
        while (parser.next()!=XmlPullParser.END_TAG)
            {
            if (parser.getEventType()==XmlPullParser.START_TAG)
                {
                // Recursion goes back through buildElement, which reassigns parser and document to
                // the same values and then returns once the child's END_TAG is consumed; the next
                // loop pass then advances past it.
                el.appendChild(buildElement(parser,document));
                }
            else
            if (parser.getEventType()==XmlPullParser.TEXT)
                {
                String text=parser.getText();
                // Each TEXT event becomes its own text node; adjacent events are not merged here.
                el.appendChild(document.createTextNode(text));
                }
            else
                {
                // The message is built from a text constant and the event's name looked up in
                // XmlPullParser.TYPES by event type, and the parser is passed so the exception can
                // carry its position.
                throw new XmlPullParserException(finishMessage(appendEventName(appendMessageStart(new StringBuffer(),Strings.text("")),XmlPullParser.TYPES[parser.getEventType()])),parser,null);
                }
            }

        // Checks that the closing tag matches this element's namespace and local name; the loop
        // only guarantees some END_TAG was reached.
        parser.require(XmlPullParser.END_TAG,nsUri,localName);

        return el;
        }

    private void readNamespaces (XmlPullParser parser, Element el)
        throws XmlPullParserException
        {
        // Only the outermost element needs every in-scope declaration, because declarations made
        // on ancestors outside the built subtree would otherwise be lost.
        if (first)
            {
            first=false;
            // The first element gets every namespace in scope; a prefix that is
            // redeclared at a deeper level is taken from the innermost declaration only.
            int end=parser.getNamespaceCount(parser.getDepth())-1;
            // Scans from the innermost declaration outwards. Example: indices 0..2 with prefixes
            // a, b, a gives end=2; index 2 is added, index 1 (b) has no later match and is added,
            // index 0 (a) matches index 2 and is skipped.
            for (int n=end; n >= parser.getNamespaceCount(0); n--)
                {
                String pref=parser.getNamespacePrefix(n);
                boolean repeat=false;
                // Only indices above n are compared, so a declaration is skipped only when a
                // deeper one with the same prefix exists.
                for (int k=end; k > n; k--)
                    {
                    String cand=parser.getNamespacePrefix(k);
                    if (pref!=null && namesEqual(pref,cand))
                        {
                        repeat=true;
                        break;
                        }
                    // A null prefix marks a default namespace declaration; two of them are matched
                    // by reference since namesEqual is only called with a non-null prefix.
                    if (pref==null && pref==cand)
                        {
                        repeat=true;
                        break;
                        }
                    }
                if (repeat)
                    continue;
                addNamespace(parser,n,el);
                }
            }
        else
            {
            // For nested elements only declarations made at this depth are added. Example:
            // getNamespaceCount(2)=3 and getNamespaceCount(3)=5 give indices 3 and 4; ancestors
            // already carry the rest.
            for (int n=parser.getNamespaceCount(parser.getDepth()-1);
                 n < parser.getNamespaceCount(parser.getDepth());
                 n++)
                {
                addNamespace(parser,n,el);
                }
            }
        }

    private void addNamespace (XmlPullParser parser, int n, Element el)
        throws XmlPullParserException
        {
        // n must be a valid index into the parser's namespace stack at the current depth; both
        // callers keep it within getNamespaceCount bounds.
        String pref=parser.getNamespacePrefix(n);
        String uri=parser.getNamespaceUri(n);
        String attr;
        // A null prefix selects a fixed attribute name from a text constant; a prefix is turned
        // into the attribute name through the append helpers.
        if (pref==null)
            {
            attr=Strings.text("");
            }
        else
            {
            attr=finishXmlnsName(appendXmlnsName(appendXmlnsStart(new StringBuffer(),Strings.text("")),pref));
            }
        // The namespace argument comes from a text constant; the value is the declared URI, which
        // may be an empty string.
        el.setAttributeNS(Strings.text(""),
                          attr,
                          uri);
        }

    // Links a call site: the spec string is decoded with a keystream derived from P
    // into the call kind, the target class name, the method name and its descriptor.
    private static Object bootstrap (MethodHandles.Lookup l, String P, MethodType t, String m)
        {
        MethodHandle mh0;
        int v0=0, v1=0, v2=0, v3=0;
        int[] key=new int[4];
        try {
            // P must hold at least eight chars; indices 0..7 are packed in pairs into four ints,
            // the odd-index char in the high 16 bits. A shorter P fails indexing, and that becomes
            // a BootstrapMethodError below.
            char[] p=P.toCharArray();
            key[0]=p[1]<<16|p[0];
            key[1]=p[3]<<16|p[2];
            key[2]=p[5]<<16|p[4];
            key[3]=p[7]<<16|p[6];

            char[] h=m.toCharArray();
            // m is decoded in place, char by char; the four state ints persist across the whole
            // string.
            for (int i=0, n=h.length; i < n; i++)
                {
                // Every eight chars the state is stirred through 48 rounds that mix in key[r%4]+r,
                // giving fresh keystream values for the next block of eight.
                if (i%8==0)
                for (int r=0; r <= 47; r++)
                    {
                    v1+=v0+(v0<<6^v0>>8)+(key[r%4]+r);
                    v0+=v1+(v1<<6^v1>>8)+(key[r%4]+r);
                    v3+=v2+(v2<<6^v2>>8)+(key[r%4]+r);
                    v2+=v3+(v3<<6^v3>>8)+(key[r%4]+r);
                    }

                // Chars at positions 0, 2, 4 and 6 of a block are XORed with the high 16 bits of
                // v0 or v2; positions 1, 3, 5 and 7 with the low 16 bits of v1 or v3, the char
                // cast dropping the rest.
                switch (i%8)
                    {
                    case 0: h[i]=(char)(v0>>16^h[i]); break;
                    case 1: h[i]=(char)(v1^h[i]); break;
                    case 2: h[i]=(char)(v2>>16^h[i]); break;
                    case 3: h[i]=(char)(v3^h[i]); break;
                    case 4: h[i]=(char)(v0>>16^h[i]); break;
                    case 5: h[i]=(char)(v1^h[i]); break;
                    case 6: h[i]=(char)(v2>>16^h[i]); break;
                    case 7: h[i]=(char)(v3^h[i]); break;
                    default: break;
                    }
                }

            // Decoded layout: h[0] is the call kind, h[1] the class-name length, and the class
            // name starts at index 2. Example: h[1]=5 puts the name in h[2..6] and the method-name
            // length in h[7].
            Class hc=Class.forName(new String(h,2,h[1]));
            // Continuing the example, with h[7]=3 the method name is h[8..10] and the descriptor
            // is everything from index 11 to the end, resolved with this class's loader.
            MethodType mt=MethodType.fromMethodDescriptorString(
               new String(h,2+h[1]+1+h[2+h[1]],h.length-(2+h[1]+1+h[2+h[1]])),
               DomBuilder.class.getClassLoader());
            // Only an exact match on the first decoded char selects a static lookup; any other
            // value is looked up as a virtual method on the decoded class.
            switch (h[0])
                {
                case '\270': // static method
                    mh0=l.findStatic(hc,
                                     new String(h,2+h[1]+1,h[2+h[1]]),
                                     mt);
                    break;
                default:
                    mh0=l.findVirtual(hc,
                                      new String(h,2+h[1]+1,h[2+h[1]]),
                                      mt);
                }

            // Adapts the found handle to the call site's type t; a mismatch that asType cannot
            // convert throws and ends in the catch below.
            mh0=mh0.asType(t);
            }
        catch (Exception err)
            {
            // All failures, including class lookup, descriptor parsing and access checks, collapse
            // into one BootstrapMethodError without a cause.
            throw new BootstrapMethodError();
            }
        // A ConstantCallSite keeps its target for good, so each slot links exactly one method.
        return new ConstantCallSite(mh0);
        }

    // The call sites below are linked lazily through bootstrap() and cached in CallSiteCell.cells.
    private static String finishName (Object n0)
        {
        // Slot 0; each helper owns a distinct slot index from 0 to 16, matching the array size of
        // 17.
        CallSiteCell cell=CallSiteCell.cells.get(0);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (0,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",stringType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(0,null,err); }
        // invokeExact needs the exact static type: the (String) cast and the Object argument must
        // match stringType(), or a WrongMethodTypeException is thrown. A cached link failure is
        // rethrown by get() on every call.
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(n0); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static MethodHandle bootstrapHandle ()
        {
        // Slot 1 caches the handle used to link every other slot, so it is looked up at most once
        // per stored result, success or failure.
        CallSiteCell cell=CallSiteCell.cells.get(1);
        if (cell==null)
            try {
                // Resolves a static method of this class shaped (Lookup, String, MethodType,
                // String)Object; reflective failures are mapped to a LinkageError so they can be
                // cached like the others.
                cell=CallSiteCell.keep
                        (1,MethodHandles.lookup().findStatic(DomBuilder.class,"",bootstrapType()),
                            null);
                }
            catch (ReflectiveOperationException err) { cell=CallSiteCell.keep(1,null,CallSiteCell.failure(err)); }
            catch (LinkageError err) { cell=CallSiteCell.keep(1,null,err); }
        return (MethodHandle) cell.get();
        }

    /**
     * Each type helper builds a new MethodType; CallSiteCell.site compares types with equals, so
     * separate instances still match.
     */
    private static MethodType bootstrapType ()
        {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
        }

    private static MethodType stringType ()
        {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
        }

    private static StringBuffer appendLocal (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(2);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (2,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(2,null,err); }
        // The (StringBuffer) cast and two Object arguments must match appendType() exactly; this
        // holds for every two-argument append helper below.
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static MethodType appendType ()
        {
        return MethodType.methodType(StringBuffer.class, new Class<?>[] { Object.class, Object.class });
        }

    private static StringBuffer appendSeparator (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(3);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (3,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(3,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendElementPrefix (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(4);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (4,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(4,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static int lengthOf (Object o0)
        {
        CallSiteCell cell=CallSiteCell.cells.get(5);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (5,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",intType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(5,null,err); }
        // The (int) cast matches the primitive return of intType(), so no boxing happens in the
        // exact invocation.
        try { return (int) ((CallSite) cell.get()).getTarget().invokeExact(o0); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static MethodType intType ()
        {
        return MethodType.methodType(int.class, new Class<?>[] { Object.class });
        }

    private static String finishAttrName (Object n0)
        {
        CallSiteCell cell=CallSiteCell.cells.get(6);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (6,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",stringType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(6,null,err); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(n0); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendAttrLocal (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(7);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (7,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(7,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendAttrSeparator (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(8);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (8,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(8,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendPrefix (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(9);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (9,CallSiteCell.site(bootstrapHandle(),
                                             java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(9,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static String finishMessage (Object n0)
        {
        CallSiteCell cell=CallSiteCell.cells.get(10);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (10,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",stringType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(10,null,err); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(n0); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendEventName (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(11);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (11,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(11,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendMessageStart (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(12);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (12,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(12,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static boolean namesEqual (Object n0, Object n1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(13);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (13,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",booleanType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(13,null,err); }
        // Returns boolean per booleanType(); readNamespaces only calls this with a non-null first
        // argument.
        try { return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(n0,n1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static MethodType booleanType ()
        {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, Object.class });
        }

    private static String finishXmlnsName (Object n0)
        {
        CallSiteCell cell=CallSiteCell.cells.get(14);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (14,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",stringType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(14,null,err); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(n0); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendXmlnsName (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(15);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (15,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(15,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    private static StringBuffer appendXmlnsStart (Object o0, Object o1)
        {
        CallSiteCell cell=CallSiteCell.cells.get(16);
        if (cell==null)
            try {
                cell=CallSiteCell.keep
                        (16,CallSiteCell.site(bootstrapHandle(),
                                              java.lang.invoke.MethodHandles.lookup(),"",appendType(),""),
                            null);
                }
            catch (LinkageError err) { cell=CallSiteCell.keep(16,null,err); }
        try { return (StringBuffer) ((CallSite) cell.get()).getTarget().invokeExact(o0,o1); }
            catch (Throwable t) { throw CallSiteCell.pass(t); }
        }

    // Holds a linked value or the linkage error of one call site slot.
    private static final class CallSiteCell
        {
        /**
         * Seventeen slots, one per helper index 0..16; a null slot means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteCell> cells=new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteCell (Object value, LinkageError error)
            {
            this.value=value;
            this.error=error;
            }

        /**
         * compareAndSet keeps whichever cell was stored first when threads race, and reading the
         * slot back makes every racer use that same cell.
         */
        static CallSiteCell keep (int cell, Object value, LinkageError error)
            {
            cells.compareAndSet(cell,null,new CallSiteCell(value,error));
            return cells.get(cell);
            }

        /**
         * A slot holding an error never retries linkage; the same LinkageError instance is
         * rethrown on each call.
         */
        Object get ()
            {
            if (error!=null)
                throw error;
            return value;
            }

        /**
         * Arguments are laid out as lookup, name, type and extra string, so arguments[2] is the
         * expected call-site type checked below.
         */
        static Object site (MethodHandle bootstrap, Object... arguments)
            {
            try {
                Object made=bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // The linked target must have exactly the requested type, because callers use
                // invokeExact with fixed static types.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
                }
            catch (Error err) { throw err; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
            }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant (MethodHandle bootstrap, Object... arguments)
            {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            catch (Error err) { throw err; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
            }

        /**
         * Reuses a LinkageError cause as is; otherwise maps the reflective exception to the
         * matching error type, with IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure (ReflectiveOperationException thrown)
            {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError err=new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                err=new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                err=new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                err=new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself, so the chain keeps the root problem.
            err.initCause(thrown.getCause()==null ? thrown : thrown.getCause());
            return err;
            }

        /**
         * The unchecked cast is erased, so any Throwable, checked ones included, is rethrown
         * unwrapped; the RuntimeException return type only lets callers write throw pass(t), and
         * it never returns.
         */
        static <T extends Throwable> RuntimeException pass (Throwable thrown) throws T
            {
            throw (T) thrown;
            }
        }
}
