/*
 * Matches a fixed run of text in a date pattern: the rule holds the literal, reports whether it
 * begins with a literal character, and writes it into the parser's regex. Each operation it needs
 * goes through a private helper that, on first use, runs the local bootstrap to decode a method
 * reference, caches the linked call site in a shared atomic slot, and invokes its target with
 * exact types. Linking failures are cached as well, so later calls rethrow the same error instead
 * of linking again.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Concrete class used for parsing locale-independent literal text.
 */
class QuotedLiteralRule extends PrinterParser {


    /**
     * Text this rule matches, kept as passed to the constructor; isLiteralStart and print read it
     * on every call.
     */
    private final String literal;

    /**
     * <p>Constructs a rule for the given literal text.</p>
     *
     * @param pattern the literal text.
     */
    QuotedLiteralRule(final String pattern) {
        super();
        literal = pattern;
    }

    /**
     * Picks the char to test: the linked (Object,int)char target is asked for index 0 of literal,
     * and when that yields a single quote, index 1 is requested instead; the chosen char then goes
     * to the linked (char)boolean target, whose answer is returned.
     */
    @Override
    boolean isLiteralStart() {
        char currentChar = linkFirstChar(literal,0);
        if (currentChar == '\'') {
            currentChar = linkCharAt(literal, 1);
        }
        return linkIsLiteralChar(currentChar) ;
    }

    @Override
    boolean print(final DateParser2 dateParser, final StringBuilder regex) {
        // Passes the regex builder, the literal and true to the linked three-argument target; the
        // StringBuilder it returns is not used.
        linkEscapeRegex(regex,literal,true);
        // This rule always answers false here, whatever the target did.
        return false;
    }

    /**
     * Resolves an invokedynamic call site from an encoded method reference.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup l, String n, java.lang.invoke.MethodType t,String s) {
        // Builds one ConstantCallSite per linked helper: the call-site name n supplies a key, the
        // string s is decoded with it into a method reference, and the found handle is adapted to
        // the requested type t.
        Object callSite= null;
        Exception caught= null;
        MethodHandle handle= null;
        boolean w= true;
        // The body runs exactly once, since w is cleared at its start; any Exception thrown inside
        // is kept in caught rather than propagated.
        while (w) {
            try {
                w= false;
                int a, b, c, d;
                a= b= c= d= 0;
                int[] k= new int[4];
                char[] ca= n.toCharArray();
                // Packs the first eight chars of n into four ints, two chars per int with the
                // higher-index char in the upper 16 bits; a name shorter than eight chars throws
                // here and so ends as a BootstrapMethodError.
                k[0]= (int) ca[1] << 16 | (int) ca[0];
                k[1]= (int) ca[3] << 16 | (int) ca[2];
                k[2]= (int) ca[5] << 16 | (int) ca[4];
                k[3]= (int) ca[7] << 16 | (int) ca[6];
                ca= s.toCharArray();
                int l2= ca.length;
                // Decodes s in place. At every eighth index (0, 8, 16, ...) 48 mixing rounds
                // advance the state words a, b, c and d using the key; each char is then XORed
                // with a 16-bit slice of one state word, cycling a>>16, b, c>>16, d twice across
                // the eight positions, with the char cast keeping the low 16 bits.
                for (int i= 0; i < l2; i++) {
                    if (i % 8 == 0) {
                        for (int j= 0; j <= 47; j++) {
                            b+= a+ (a << 6 ^ a >> 8)+ (k [j % 4] + j);
                            a+= b+ (b << 6 ^ b >> 8)+ (k [j % 4] + j);
                            d+= c+ (c << 6 ^ c >> 8)+ (k [j % 4] + j);
                            c+= d+ (d << 6 ^ d >> 8)+ (k [j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            ca[i]= (char) (a >> 16 ^ ca[i]);
                            break;
                        case 1:
                            ca[i]= (char) (b ^ ca[i]);
                            break;
                        case 2:
                            ca[i]= (char) (c >> 16 ^ ca[i]);
                            break;
                        case 3:
                            ca[i]= (char) (d ^ ca[i]);
                            break;
                        case 4:
                            ca[i]= (char) (a >> 16 ^ ca[i]);
                            break;
                        case 5:
                            ca[i]= (char) (b ^ ca[i]);
                            break;
                        case 6:
                            ca[i]= (char) (c >> 16 ^ ca[i]);
                            break;
                        case 7:
                            ca[i]= (char) (d ^ ca[i]);
                            break;
                    }
                }
                // Decoded layout: ca[0] chooses the lookup kind, ca[1] is the class-name length
                // with the name starting at index 2, the char after the class name gives the
                // method-name length, and everything after the method name is a method descriptor.
                // For example, with ca[1] = 5 the class name spans indices 2 to 6, index 7 holds
                // the method-name length, and the method name starts at 8.
                switch (ca[0]) {
                    case '\u00b8':
                        handle= l.findStatic(Class.forName(new String(ca, 2, ca[1])),
                                new String(ca, ca[1]+3, ca[ca[1]+2]), MethodType.fromMethodDescriptorString(
                                new String(ca, ca[1]+ca[ca[1]+2]+3,
                                ca.length-(ca[1]+ca[ca[1]+2]+3)),
                                QuotedLiteralRule.class.getClassLoader()));
                        break;
                    default:
                        handle= l.findVirtual(Class.forName(new String(ca, 2, ca[1])),
                                new String(ca, ca[1]+3, ca[ca[1]+2]), MethodType.fromMethodDescriptorString(
                                new String(ca, ca[1]+ca[ca[1]+2]+3,
                                ca.length-(ca[1]+ca[ca[1]+2]+3)),
                                QuotedLiteralRule.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type t and throws if no
                // conversion exists; the ConstantCallSite then fixes that target permanently.
                handle= handle.asType(t);
                callSite= new ConstantCallSite(handle);
            } catch (Exception e) {
                caught= e;
            }
        }
        // Any caught Exception is reported as a BootstrapMethodError with no cause attached;
        // Errors thrown inside the loop skip this and propagate unchanged.
        if (caught != null) {
            throw new BootstrapMethodError();
        }
        return callSite;
    }

    /**
     * Slot 0 holds this helper's linked site. On first use the bootstrap handle is invoked with
     * this class's lookup and charAtType; whichever thread's keep wins the compareAndSet decides
     * the entry all callers use, and a LinkageError during linking is stored so every later call
     * rethrows it.
     */
    private static char linkFirstChar(Object arg0, int arg1) {
        CallSiteLinkage link= CallSiteLinkage.cells.get( 0);
        if (link == null) {
            try {
                link= CallSiteLinkage.keep( 0,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", charAtType()
                            , ""), null);
            } catch (LinkageError e) {
                link= CallSiteLinkage.keep( 0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match (Object,int)char exactly, which is why the
            // parameter is declared Object and the result cast straight to char; any Throwable
            // from the target is rethrown unwrapped through pass.
            return (char) ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass( e);
        }
    }
    /**
     * Slot 1 caches the MethodHandle for the static bootstrap method, looked up on this class by
     * name with bootstrapType; reflective lookup failures are turned into matching LinkageErrors
     * by failure, so get rethrows them on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link= CallSiteLinkage.cells.get( 1);
        if (link == null) {
            try {
                link= CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(QuotedLiteralRule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link= CallSiteLinkage.keep(1, null, CallSiteLinkage.failure( e));
            } catch (LinkageError e) {
                link= CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }
    /**
     * Must match bootstrap's signature, (Lookup, String, MethodType, String) returning Object, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class ,MethodType.class ,String.class );
    }

    /**
     * Shared by slots 0 and 2; site rejects a bootstrap result whose target type differs from this
     * one.
     */
    private static MethodType charAtType() {
        return MethodType.methodType(char.class ,Object.class ,int.class);
    }

    /**
     * Same linking scheme as linkFirstChar but cached in slot 2, so the two sites are resolved,
     * and can fail, independently even though they share a type.
     */
    private static char linkCharAt(Object arg0, int arg1) {
        CallSiteLinkage link= CallSiteLinkage.cells.get( 2);
        if (link == null) {
            try {
                link= CallSiteLinkage.keep( 2,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", charAtType()
                            , ""), null);
            } catch (LinkageError e) {
                link= CallSiteLinkage.keep( 2, null, e);
            }
        }
        try {
            return (char) ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass( e);
        }
    }

    /**
     * Slot 3 site of type (char)boolean; the boolean cast on the invokeExact result must match
     * that return type exactly.
     */
    private static boolean linkIsLiteralChar(char arg0) {
        CallSiteLinkage link= CallSiteLinkage.cells.get( 3);
        if (link == null) {
            try {
                link= CallSiteLinkage.keep( 3,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", isLiteralCharType()
                            , ""), null);
            } catch (LinkageError e) {
                link= CallSiteLinkage.keep( 3, null, e);
            }
        }
        try {
            return (boolean) ((CallSite)link.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass( e);
        }
    }

    private static MethodType isLiteralCharType() {
        return MethodType.methodType(boolean.class ,char.class);
    }

    /**
     * Slot 4 site taking (Object, Object, boolean) and returning StringBuilder; callers pass the
     * builder and literal through Object-typed parameters so the exact-type invoke matches.
     */
    private static StringBuilder linkEscapeRegex(Object arg0, Object arg1, boolean arg2) {
        CallSiteLinkage link= CallSiteLinkage.cells.get( 4);
        if (link == null) {
            try {
                link= CallSiteLinkage.keep( 4,
                        CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", escapeRegexType()
                            , ""), null);
            } catch (LinkageError e) {
                link= CallSiteLinkage.keep( 4, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass( e);
        }
    }

    private static MethodType escapeRegexType() {
        return MethodType.methodType(StringBuilder.class ,Object.class ,Object.class ,boolean.class);
    }

    /**
     * Lazily linked call sites, one cell per site.
     */
    private static final class CallSiteLinkage {
        /**
         * Entries are built either with a value and no error or with no value and an error, and
         * are never changed once stored.
         */
        CallSiteLinkage( Object linkage, LinkageError failure) {
            value= linkage;
            error= failure;
        }
        /**
         * compareAndSet stores the entry only into an empty slot, and the slot is then read back,
         * so a thread that loses a race gets the first stored entry, success or failure, rather
         * than its own.
         */
        static CallSiteLinkage keep( int n, Object a, LinkageError f) {
            cells.compareAndSet( n, null, new CallSiteLinkage( a, f));
            return cells.get( n);
        }

        /**
         * A stored error is rethrown on every call, the same instance each time, so a failed link
         * is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        /**
         * The arguments are (lookup, name, type, encoded string), so arguments[2] is the requested
         * MethodType; a result that is not a CallSite, or whose target type differs, fails with an
         * exception that the Throwable branch wraps in BootstrapMethodError, while Errors pass
         * through as they are.
         */
        static Object site( MethodHandle bootstrapHandle, Object...arguments) {
            try {
                final Object o= bootstrapHandle.invokeWithArguments( arguments);
                if (o instanceof CallSite) {
                    final MethodType t= ((CallSite)o).getTarget().type();
                    if (t.equals( arguments[2]))
                        return o;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError( e);
            }
        }
        /**
         * Requires a bootstrap handle with at least two parameters, the first a Lookup, then runs
         * it and passes the result through an identity handle for the class given as arguments[2],
         * which checks and casts the value to that class.
         */
        static Object constant( MethodHandle bootstrapHandle, Object...arguments) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType( 0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrapHandle.invokeWithArguments( arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError( e);
            }
        }
        /**
         * Maps a reflective failure to a LinkageError: a cause that already is one is returned as
         * is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
         * matching Error, anything else becomes IncompatibleClassChangeError, and the original
         * cause, or the exception itself, is attached.
         */
        static LinkageError failure( ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error= new IncompatibleClassChangeError( e.getMessage());
            if (e instanceof IllegalAccessException)
                error= new IllegalAccessError( e.getMessage());
            if (e instanceof NoSuchMethodException)
                error= new NoSuchMethodError( e.getMessage());
            if (e instanceof NoSuchFieldException)
                error= new NoSuchFieldError( e.getMessage());
            error.initCause( e.getCause() == null ? e :e.getCause());
            return error;
        }
        /**
         * Rethrows any Throwable, checked ones included, without wrapping: the cast to T is
         * erased, so nothing is checked at runtime. The RuntimeException return type only lets
         * callers write throw pass(e); the method never returns.
         */
        static <T extends Throwable> RuntimeException pass( final Throwable e) throws T {
            throw (T) e;
        }
        final Object value;
        final LinkageError error;
        /**
         * Five slots: 0, 2, 3 and 4 hold the linked sites and 1 holds the bootstrap handle; all
         * start null, meaning not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells= new AtomicReferenceArray(5);
    }

}
