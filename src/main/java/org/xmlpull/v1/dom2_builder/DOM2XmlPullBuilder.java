/*
 * Builds a DOM Element from XML read through an XmlPull parser. parse creates a parser, enables a
 * feature, sets the Reader as input and advances one event, then convert hands a fresh DomBuilder,
 * the parser and a Document to buildElement. Most calls go through private static wrappers. Each
 * wrapper lazily links a call site for its own index in the shared Linkage.cells table, using a
 * bootstrap method that decodes a string into a class, a member name and a descriptor. Linking
 * runs at most once per cell that wins: the first stored result or LinkageError is reused by every
 * thread and every later call.
 */
package org.xmlpull.v1.dom2_builder;

import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Declares no instance fields; the only shared state is the static Linkage.cells table, so
 * instances differ only in the objects each call creates.
 */
public class DOM2XmlPullBuilder
{
    /**
     * Runs four linked calls in a fixed order: a factory from cell 2, a builder from cell 0 made
     * from that factory, the cell 3 call on the builder (its result is discarded), and finally
     * cell 4 on the same builder, which yields the returned Document.
     */
    protected Document newDocument()
    throws XmlPullParserException
    {
        try
        {
            // lets the catch clause below see the checked exception
            if (false) {
                throw (ParserConfigurationException) null;
            }
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder builder    = newDocumentBuilder(dbf);
            getDomImplementation(builder);
            return createDocument(builder);
        }
        catch (FactoryConfigurationError e)
        {
            // The message is built by passing a fresh StringBuffer through appendFactoryMessage,
            // then appendFactoryCause with the error, then factoryErrorToString; the error is also
            // kept as the exception's cause, with null for the parser argument.
            throw new XmlPullParserException( factoryErrorToString( appendFactoryCause(
                                                         appendFactoryMessage( new StringBuffer(), Strings.i(  "" )),
                                                                 e )), null, e );
        }
        catch (ParserConfigurationException e)
        {
            // Same shape as the factory case, but the buffer goes through cells 10, 9 and then 8.
            throw new XmlPullParserException( configErrorToString(
                                                    appendConfigCause(  appendConfigMessage(
                                                                       new StringBuffer(),
                                                                       Strings.i(  "" )),
                                                             e ))
                                                , null, e );
        }
    }

    /**
     * Only obtains a factory through cell 12 and passes it to cell 11; no feature or input is set
     * here, which is left to callers such as parse.
     */
    protected XmlPullParser newPullParser()
    {
        XmlPullParserFactory factory = newParserFactory();
        return createPullParser(factory);
    }

    public Element parse(Reader reader)
        throws IOException, XmlPullParserException
    {
        return parse(reader, newDocument());
    }

    /**
     * The Document is supplied by the caller, so the built nodes belong to that Document; the
     * parser is created fresh for every call and is not closed or reused here.
     */
    public Element parse(Reader reader, Document doc)
        throws IOException, XmlPullParserException
    {
        XmlPullParser pp = newPullParser();
        // Set before setInput, while the parser has not started reading.
        pp.setFeature(Strings.S(  "" ), true);

        pp.setInput( reader );
        // Advances the parser one event from its initial position before building, so build
        // receives a parser that has already consumed that first step.
        pp.next();
        return build(pp, doc);
    }


    /**
     * Identical to convert; no Document is created, so it cannot fail in newDocument and declares
     * no checked exception.
     */
    public Element build(XmlPullParser pp, Document doc)
    {
        return convert(pp, doc);
    }

    /**
     * Creates a new Document first, so failures from newDocument surface here as
     * XmlPullParserException before the parser is touched.
     */
    public Element build(XmlPullParser pp)
        throws XmlPullParserException
    {
        return convert(pp, newDocument());
    }

    /**
     * A new DomBuilder is made per call, so no builder state carries over between conversions; the
     * builder, parser and document go to the three-argument call site in cell 13.
     */
    public Element convert(XmlPullParser pp, Document document)
    {
        DomBuilder builder = new DomBuilder();

        return buildElement(builder, pp, document);
    }


    /**
     * Returns only when both values are null, or when s1 is non-null and equalsString(s1, s2) is
     * true. Traces: (null, null) passes both clauses; (null, "x") passes the first but fails s2 ==
     * null and throws; ("a", "a") passes when equalsString is true.
     */
    private static void checkEquals(String s1, String s2)
    {
        if( (s1 == null || equalsString(s1, s2))
                && (s1 != null || s2 == null) ) return;
        // The message pieces are appended innermost first: prefix, s1, middle, s2, suffix, then
        // the buffer is turned into a String through cell 15.
        throw new RuntimeException(
            mismatchToString( appendMismatchSuffix(
                appendSecondValue(
                    appendMismatchMiddle(
                        appendFirstValue(
                            appendMismatchPrefix(
                                new StringBuffer(),
                                Strings.S(  "" )),
                            s1 ),

                            Strings.S(  "" )
                            ),

                            s2),
                        Strings.S(  "" ) ))
            );
    }

    /**
     * Throws a RuntimeException for a null argument and does nothing otherwise.
     */
    private static void checkNotNull(Object o)
    {
        if(o == null) throw new RuntimeException(
                Strings.i(  "" )
            );
    }

    public static void main(String[] args)
    {
    }

    // decodes "info" in place with a key built from "names", then resolves the described method
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String names,
            java.lang.invoke.MethodType type,
            String info)
    {
        Class hostClass = null;
        Object target   = null;

        try
        {
            // The key is taken from the first eight chars of names, so names must hold at least
            // eight chars or the indexing below fails and the catch turns it into a
            // BootstrapMethodError.
            char[] ni = names.toCharArray();

            int bA = 0, bB = 0, bC = 0, bD = 0;
            // Each key word packs two chars, the odd-indexed one in the upper 16 bits; for example
            // ni[0] = 0x0041 and ni[1] = 0x0042 give 0x00420041.
            int[] bK = new int[]{ (ni[1]<<16)|ni[0], (ni[3]<<16)|ni[2], (ni[5]<<16)|ni[4], (ni[7]<<16)|ni[6] };

            char[] ii = info.toCharArray();
            // Output goes to a separate array of the same length; the chars of info are only read.
            char[] ci = new char[ii.length];

            for (int ioi = 0, il = ii.length; ioi < il; ioi++)
            {
                // Before every block of eight chars the four state words run 48 more mixing
                // rounds, cycling through the four key words twelve times; the state is never
                // reset, so the mask for a char depends on every block before it.
                if ((ioi & 7) == 0) for (int bI=0; bI<48; bI++)
                {
                    bB += bA + ((bA << 6) ^ (bA >> 8)) + (bK[bI & 3] + bI);
                    bA += bB + ((bB << 6) ^ (bB >> 8)) + (bK[bI & 3] + bI);
                    bD += bC + ((bC << 6) ^ (bC >> 8)) + (bK[bI & 3] + bI);
                    bC += bD + ((bD << 6) ^ (bD >> 8)) + (bK[bI & 3] + bI);
                }

                // Positions 0 and 4 use the upper half of bA, 1 and 5 the low 16 bits of bB (the
                // char cast drops the rest), 2 and 6 the upper half of bC, 3 and 7 the low bits of
                // bD; since XOR undoes itself, the same routine both encodes and decodes.
                switch (ioi & 7)
                {
                    case 0: ci[ioi] = (char)((bA >>> 16) ^ ii[ioi]); break;
                    case 1: ci[ioi] = (char)(bB ^ ii[ioi]); break;
                    case 2: ci[ioi] = (char)((bC >>> 16) ^ ii[ioi]); break;
                    case 3: ci[ioi] = (char)(bD ^ ii[ioi]); break;
                    case 4: ci[ioi] = (char)((bA >>> 16) ^ ii[ioi]); break;
                    case 5: ci[ioi] = (char)(bB ^ ii[ioi]); break;
                    case 6: ci[ioi] = (char)((bC >>> 16) ^ ii[ioi]); break;
                    case 7: ci[ioi] = (char)(bD ^ ii[ioi]); break;
                }
            }

            // Decoded layout: ci[0] is a kind flag, ci[1] the class-name length, and the class
            // name starts at index 2.
            hostClass = Class.forName( new String( ci, 2, ci[1] ));

            // Only the value 0xB8 selects a static lookup; any other flag value leads to a virtual
            // lookup.
            switch(ci[0])
            {
                case 0xB8:
                    // The member name starts at 3 + ci[1] with length ci[2 + ci[1]], and the
                    // descriptor is everything after it. Example: ci[1] = 4 puts the class at
                    // 2..5, ci[6] = 3 puts the name at 7..9, and the descriptor starts at 10. The
                    // descriptor is resolved with this class's loader.
                    target = lookup.findStatic(
                            hostClass,
                            new String( ci, 3 + ci[1], ci[2+ci[1]] ),
                            MethodType.fromMethodDescriptorString(
                                    new String( ci, 3 + ci[1]+ci[2+ci[1]], ci.length - (3 + ci[1]+ci[2+ci[1]]) ), DOM2XmlPullBuilder.class.getClassLoader()) );
                    break;
                default:
                    // For a virtual method the receiver becomes the handle's first parameter,
                    // which asType below adapts from the call site's Object argument.
                    target = lookup.findVirtual(
                            hostClass,
                            new String( ci, 3 + ci[1], ci[2+ci[1]] ),
                            MethodType.fromMethodDescriptorString(
                                    new String( ci, 3 + ci[1]+ci[2+ci[1]], ci.length - (3 + ci[1]+ci[2+ci[1]]) ), DOM2XmlPullBuilder.class.getClassLoader()) );
                    break;
            }

            // asType makes the handle's type equal the requested call-site type, which
            // Linkage.site then checks against args[2]; a ConstantCallSite keeps that target for
            // good.
            return new ConstantCallSite( ((MethodHandle)target).asType(type) );
        }
        catch(Exception e)
        {
            // Any failure in decoding, class loading or lookup becomes a BootstrapMethodError, a
            // LinkageError, so the calling wrapper caches it and rethrows it on every later call.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Each wrapper below follows the same shape: read its cell, link on first use, then invoke the
     * cached call site's target.
     */
    private static DocumentBuilder newDocumentBuilder(Object p0_) {
        // A null cell means no thread has finished a link attempt for index 0 yet.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            // Linkage.site calls the bootstrap handle with this class's lookup, the two strings
            // and the expected type (Object)DocumentBuilder; bootstrap uses the strings to choose
            // the target.
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", newBuilderType(), ""), null);
          } catch (LinkageError cause) {
            // A link failure is stored too, so later calls rethrow the same error instead of
            // linking again; keep returns whatever another thread stored first if it won the race.
            linkage = Linkage.keep(0, null, cause);
          }
        }
        try {
          // get rethrows a cached error. invokeExact needs exact static types, which the Object
          // parameter and the DocumentBuilder cast provide for the (Object)DocumentBuilder call
          // site; any other types would raise WrongMethodTypeException.
          return (DocumentBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          // Exceptions from the target pass through unchanged, checked ones included, via pass.
          throw Linkage.pass(throwable);
        }
      }

    /**
     * Cell 1 caches a handle to the static method of this class whose type is bootstrapType, the
     * same parameter list as bootstrap; wrappers call this only while their own cell is still
     * empty.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
          try {
            linkage =
                Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(DOM2XmlPullBuilder.class, "", bootstrapType()),
                    null);
          } catch (ReflectiveOperationException cause) {
            // Reflective lookup failures are turned into matching LinkageError subclasses so they
            // can be cached like any other link failure.
            linkage = Linkage.keep(1, null, Linkage.failure(cause));
          } catch (LinkageError cause) {
            linkage = Linkage.keep(1, null, cause);
          }
        }
        return (MethodHandle) linkage.get();
      }

    /**
     * The parameter order matches the order in which wrappers pass arguments to Linkage.site,
     * which is why site finds the requested MethodType at args[2].
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        };
        return MethodType.methodType(Object.class, types);
      }

    private static MethodType newBuilderType() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(DocumentBuilder.class, types);
      }

    /**
     * Cell 2 takes no arguments, so invokeExact is called with none to match
     * ()DocumentBuilderFactory.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentBuilderFactoryType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(2, null, cause);
          }
        }
        try {
          return (DocumentBuilderFactory) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType documentBuilderFactoryType() {
        Class<?>[] types = new Class<?>[] {};
        return MethodType.methodType(DocumentBuilderFactory.class, types);
      }

    /**
     * Its result is discarded by newDocument, but the call still runs, so a failure here aborts
     * newDocument before createDocument is reached.
     */
    private static DOMImplementation getDomImplementation(Object p0_) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getImplementationType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(3, null, cause);
          }
        }
        try {
          return (DOMImplementation) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType getImplementationType() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(DOMImplementation.class, types);
      }

    private static Document createDocument(Object p0_) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", createDocumentType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(4, null, cause);
          }
        }
        try {
          return (Document) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType createDocumentType() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(Document.class, types);
      }

    /**
     * Shares toStringType with cells 8 and 15, yet each cell links on its own, so equal types may
     * still lead to different targets.
     */
    private static String factoryErrorToString(Object p0_) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(5, null, cause);
          }
        }
        try {
          return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType toStringType() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(String.class, types);
      }

    /**
     * appendType is shared by cells 6, 7, 9, 10 and 16 through 20; both arguments are declared
     * Object so they match that type exactly.
     */
    private static StringBuffer appendFactoryCause(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(6, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType appendType() {
        Class<?>[] types = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(StringBuffer.class, types);
      }

    private static StringBuffer appendFactoryMessage(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(7, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    /**
     * Reached only from the ParserConfigurationException branch of newDocument.
     */
    private static String configErrorToString(Object p0_) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(8, null, cause);
          }
        }
        try {
          return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendConfigCause(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(9, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendConfigMessage(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(10, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    /**
     * Receives the factory from cell 12 as a plain Object, matching the (Object)XmlPullParser
     * call-site type.
     */
    private static XmlPullParser createPullParser(Object p0_) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", parserType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(11, null, cause);
          }
        }
        try {
          return (XmlPullParser) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType parserType() {
        Class<?>[] types = new Class<?>[] {Object.class};
        return MethodType.methodType(XmlPullParser.class, types);
      }

    private static XmlPullParserFactory newParserFactory() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", parserFactoryType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(12, null, cause);
          }
        }
        try {
          return (XmlPullParserFactory) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType parserFactoryType() {
        Class<?>[] types = new Class<?>[] {};
        return MethodType.methodType(XmlPullParserFactory.class, types);
      }

    /**
     * Called only from convert with the DomBuilder, the parser and the document, in that order.
     */
    private static Element buildElement(Object p0_, Object p1_, Object p2_) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", buildElementType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(13, null, cause);
          }
        }
        try {
          return (Element) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_, p2_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType buildElementType() {
        Class<?>[] types = new Class<?>[] {Object.class, Object.class, Object.class};
        return MethodType.methodType(Element.class, types);
      }

    /**
     * The (boolean) cast keeps the invokeExact return type primitive boolean, as equalsType
     * requires, rather than a boxed Boolean.
     */
    private static boolean equalsString(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", equalsType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(14, null, cause);
          }
        }
        try {
          return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static MethodType equalsType() {
        Class<?>[] types = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(boolean.class, types);
      }

    /**
     * Cells 15 through 20 are reached only from checkEquals, to build its failure message.
     */
    private static String mismatchToString(Object p0_) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(15, null, cause);
          }
        }
        try {
          return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendMismatchSuffix(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(16, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendSecondValue(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(17, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendMismatchMiddle(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(18, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendFirstValue(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(19, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    private static StringBuffer appendMismatchPrefix(Object p0_, Object p1_) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
          } catch (LinkageError cause) {
            linkage = Linkage.keep(20, null, cause);
          }
        }
        try {
          return (StringBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(p0_, p1_);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
      }

    // one lazily linked value (or its linkage failure) per cell
    private static final class Linkage {
        /**
         * Holds 21 slots, indices 0 through 20: index 1 for the bootstrap handle and one for each
         * wrapper; a slot stays null until a first link attempt is stored, and keep never replaces
         * a stored entry.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(21);
        final Object value;
        final LinkageError error;

        /**
         * In every call shown, exactly one of value and error is non-null.
         */
        Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }

        /**
         * compareAndSet writes only into a null slot, so when two threads link the same cell at
         * once both may run the bootstrap, but the first store wins and both get that winner back.
         */
        static Linkage keep(final int n, Object value, LinkageError error) {
          cells.compareAndSet(n, null, new Linkage(value, error));
          return cells.get(n);
        }

        /**
         * A stored error takes precedence; the same error object is thrown on every call for that
         * cell.
         */
        Object get() {
          if (error != null) {
            throw error;
          }
          return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals the requested type at
         * args[2]. Errors pass through unchanged, and any other throwable is wrapped in a
         * BootstrapMethodError with it as the cause.
         */
        static Object site(MethodHandle handle, Object... args) {
          try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
              throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
            }
            return result;
          } catch (Error e) {
            throw e;
          } catch (Throwable cause) {
            throw new BootstrapMethodError(cause);
          }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first; the result is passed
         * through an identity handle for the class at args[2], which converts it to that class or
         * fails.
         */
        static Object constant(MethodHandle handle, Object... args) {
          try {
            if (handle.type().parameterCount() < 2
                || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
          } catch (Error e) {
            throw e;
          } catch (Throwable cause) {
            throw new BootstrapMethodError(cause);
          }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the matching error for access, missing-method
         * and missing-field exceptions.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
          if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
          if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
          }
          if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
          }
          if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
          }
          // The new error's cause is the underlying cause when one exists, otherwise the
          // reflective exception itself.
          error.initCause(exception.getCause() == null ? exception : exception.getCause());
          return error;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown without wrapping; the
         * RuntimeException return type lets callers write throw pass(...) so the compiler sees
         * that path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
          throw (T) throwable;
        }
      }
}
