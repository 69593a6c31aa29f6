/*
 * Walks a CharSequence and writes its translation to a Writer. Subclasses implement translateAt to
 * write output for the code points at an index and report how many they consumed, and translate
 * drives the loop and copies through any position they leave alone. with chains translators into
 * an AggregateTranslator, and hex formats an int through two helpers. Every library call made by
 * these methods goes through a private static helper that links a CallSite on first use, using a
 * bootstrap method that decodes its target from encoded strings. Each linked site, or its linkage
 * error, is cached in a shared ten-slot array, with slot 1 holding the bootstrap handle itself.
 */
package org.a.a.c.h.escape;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>Translates a CharSequence code point by code point.</p>
 * 
 */
public abstract class CharSequenceTranslator {

    /**
     * Translate a set of codepoints, represented by an int index into a CharSequence,
     * into another set of codepoints. The number of codepoints consumed must be returned.
     * 
     * @param input CharSequence that is being translated
     * @param index int representing the current point of translation
     * @param out Writer to translate the text to
     * @return int count of codepoints consumed
     */
    public abstract int translateAt(CharSequence input, int index, Writer out);
    /**
     * Helper for non-Writer usage.
     * @param input CharSequence to be translated
     * @return String output of translation
     */
    public final String translate(final CharSequence input) {
        // A null input returns null rather than an empty string, so callers must handle a null
        // result.
        if (input == null) {
            return null;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            // The capacity of twice the input length leaves room for translations that expand
            // characters without many buffer regrowths.
            final StringWriter writer = new StringWriter(input.length() * 2);
            this.translate(input, writer);
            return stringOf(writer);
        } catch (final IOException ioe) {
            // this should never ever happen while writing to a StringWriter
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Translate an input onto a Writer.
     * 
     * @param input CharSequence that is being translated
     * @param out Writer to translate the text to
     */
    public final void translate(final CharSequence input, final Writer out) {
        // The writer is checked before the input, so a null writer throws even when the input is
        // null.
        if (out == null) {
            throw new IllegalArgumentException(StringDecoder.decrypt(""));
        }
        // A null input writes nothing and returns normally.
        if (input == null) {
            return;
        }
        int pos = 0;
        final int len = input.length();
        // pos counts chars, not code points, so it can move by one or two per step depending on
        // what the helpers report.
        while (pos < len) {
            final int consumed = translateAt(input, pos, out);
            // Zero consumed means translateAt wrote nothing for this position, so the helpers
            // fetch the value at pos and copy its chars to out unchanged. For example, if the
            // helper returns a two-char array, pos advances by 2.
            if (consumed == 0) {
                final char[] c = toChars(codePointAt(input, pos));
                writeChars(out, c);
                pos += c.length;
                continue;
            }
            // Skip past the code points that were consumed
            for (int pt = 0; pt < consumed; pt++) {
                // Each consumed code point is converted back to a char count at the current
                // position. For example, consumed 3 over one two-char value and two one-char
                // values moves pos by 2+1+1 = 4.
                pos += charCount(codePointAtOffset(input, pos));
            }
        }
    }

    /**
     * Helper method to create a merger of this translator with another set of translators.
     * 
     * @param translators CharSequenceTranslator array of translators to merge with this one
     * @return CharSequenceTranslator merging this translator with the others
     */
    public final CharSequenceTranslator with(final CharSequenceTranslator... translators) {
        // this is placed first, so it is tried before the given translators. For example, two
        // arguments give a three-element array with this at index 0. An empty argument list yields
        // an aggregate of this alone, and a null array fails at translators.length.
        final CharSequenceTranslator[] newArray = new CharSequenceTranslator[translators.length + 1];
        newArray[0] = this;
        arraycopy(translators, 0, newArray, 1, translators.length);
        return new AggregateTranslator(newArray);
    }
    
    /**
     * Returns the upper-case hexadecimal representation of the specified code point.
     *
     * @param cp code point
     * @return  upper-case hexadecimal text of the code point
     */
    public static String hex(int cp) {
        // The locale passed to the second helper is fixed to Locale.ENGLISH rather than taken from
        // the default.
        return toUpperCase(toHexString(cp), Locale.ENGLISH);
    }

    // Bootstrap for the call sites below: decodes the encoded target reference and resolves it
    private static Object bootstrap(
            MethodHandles.Lookup api,  // lookup of the calling class
            String pathParts,  // key material for decoding
            MethodType descriptor,  // type of the call site
            String indyKey) {       // encoded target reference
        // count drives a two-state loop: state 0 tries to resolve the target, and on any exception
        // breaks out of the switch so count becomes 1 and state 1 throws BootstrapMethodError.
        MethodHandle mainTarget = null;
        byte count = 0;
        Exception ex = null;
        for(;;) {
            switch(count) {
            case 0:
                try {
                    int stateRef = 0;
                    int msgSlot = 0;
                    int flags = 0;
                    int mask = 0;
                    int[] key = new int[4];
                    char[] species = pathParts.toCharArray();
                    int m = 0;
                    while (m < 4) {
                        // Four 32-bit key words are packed from the first eight chars of
                        // pathParts, high half from the odd index and low half from the even one,
                        // so pathParts needs at least eight chars.
                        key[m] = species[(m << 1) + 1] << 16 | species[m << 1];
                        m++;
                    }
                    char[] trace = indyKey.toCharArray();
                    int n = 0;
                    int L = trace.length;
                    while (n < L) {
                        // Every eight chars, 48 rounds further mix the four running state ints
                        // with the key. The state is never reset, so each block depends on all the
                        // blocks before it.
                        if (n % 8 == 0) {
                            for (int round = 0; round <= 47; round++) {
                                msgSlot = msgSlot + (stateRef + (stateRef << 6 ^ stateRef >> 8) + (key[round % 4] + round));
                                stateRef = stateRef + (msgSlot + (msgSlot << 6 ^ msgSlot >> 8) + (key[round % 4] + round));
                                mask = mask + (flags + (flags << 6 ^ flags >> 8) + (key[round % 4] + round));
                                flags = flags + (mask + (mask << 6 ^ mask >> 8) + (key[round % 4] + round));
                            }
                        }
                        // Each of the eight positions in a block is XORed with either the high 16
                        // bits of stateRef or flags, or the low 16 bits of msgSlot or mask,
                        // truncated to a char.
                        switch (n % 8) {
                        case 0:
                            trace[n] = (char) (stateRef >> 16 ^ trace[n]);
                            break;
                        case 1:
                            trace[n] = (char) (msgSlot ^ trace[n]);
                            break;
                        case 2:
                            trace[n] = (char) (flags >> 16 ^ trace[n]);
                            break;
                        case 3:
                            trace[n] = (char) (mask ^ trace[n]);
                            break;
                        case 4:
                            trace[n] = (char) (stateRef >> 16 ^ trace[n]);
                            break;
                        case 5:
                            trace[n] = (char) (msgSlot ^ trace[n]);
                            break;
                        case 6:
                            trace[n] = (char) (flags >> 16 ^ trace[n]);
                            break;
                        case 7:
                            trace[n] = (char) (mask ^ trace[n]);
                            break;
                        }
                        n++;
                    }
                    // Decoded layout: trace[1] is the class-name length and the name starts at
                    // index 2. For example, with trace[1] equal to 5, the name is chars 2 to 6,
                    // the method-name length sits at index 7, and the name starts at index 8.
                    Class<?> holder = Class.forName(new String(trace, 2,
                            trace[1]));
                    // A marker value in trace[0] chooses a static lookup; otherwise a virtual
                    // lookup is used. The chars after the method name form the method descriptor,
                    // resolved with this class's loader.
                    mainTarget = trace[0] == '\u00b8' ? api.findStatic(holder,
                            new String(trace, 3 + trace[1],
                                       trace[2 + trace[1]]),
                            MethodType.fromMethodDescriptorString(new String(trace,
                                3 + trace[1] + trace[2 + trace[1]], trace.length -
                                (3 + trace[1] + trace[2 + trace[1]])),
                                CharSequenceTranslator.class.getClassLoader())) :
                                api.findVirtual(holder,
                                new String(trace, 3 + trace[1],
                                           trace[2 + trace[1]]),
                                MethodType.fromMethodDescriptorString(new String(trace,
                                3 + trace[1] + trace[2 + trace[1]], trace.length -
                                (3 + trace[1] + trace[2 + trace[1]])),
                                CharSequenceTranslator.class.getClassLoader()));
                    // asType adapts the found handle to the call site type, so the helpers'
                    // invokeExact calls match exactly.
                    mainTarget = mainTarget.asType(descriptor);
                } catch (Exception ex0) {
                    ex = ex0;
                    break;
                }
                // A ConstantCallSite fixes the target, so each site resolves its method only once.
                return new ConstantCallSite(mainTarget);
            case 1:
                throw new BootstrapMethodError();
            }
            count++;
        }
    }

    // Each helper below links its call site lazily through the bootstrap method and caches it
    private static String stringOf(Object arg) {
        // Slot 0 caches this helper's site. Two threads racing on first use may both link, but
        // keep stores only the first entry and both use it.
        int site = 0;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringOfType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            // invokeExact requires the exact static types, hence the cast of the argument to
            // Object and of the result to String, matching stringOfType.
            return (String) ((CallSite) result.get()).getTarget().invokeExact(
                    (Object) arg);
        } catch (Throwable ex) {
            // Any Throwable, checked or not, leaves unchanged through rethrow; the throw keyword
            // only lets the method end in a throw statement.
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds a handle to a static method of this class with the four-argument bootstrap
        // type. It is a plain lookup, not a link, so reflective failures are turned into a
        // LinkageError by failure.
        int site = 1;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, MethodHandles.lookup().findStatic(
                        CharSequenceTranslator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                result = CallSiteLinkage.keep(site, null, CallSiteLinkage.failure(t));
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        // A cached failure is rethrown here on every later call, so once this lookup fails, every
        // helper that has not linked yet fails too.
        return (MethodHandle) result.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order (Lookup, String, MethodType, String) matches the bootstrap method's
        // parameters and the argument order used in link.
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType stringOfType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    private static char[] toChars(int arg) {
        // Slot 2 follows the same lazy link-and-cache pattern, with a site typed int to char[].
        int site = 2;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", toCharsType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            // The primitive cast keeps the argument type exactly int, as the toCharsType site
            // requires.
            return (char[]) ((CallSite) result.get()).getTarget().invokeExact(
                    (int) arg);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType toCharsType() {
        return MethodType.methodType(char[].class, new Class<?>[]{int.class});
    }

    private static int codePointAt(Object arg0, int arg1) {
        // Slot 3 is typed (Object, int) to int, so any CharSequence is passed as Object.
        int site = 3;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", codePointAtType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(
                    (Object) arg0, (int) arg1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType codePointAtType() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class, int.class});
    }

    private static void writeChars(Object arg0, char[] arg1) {
        // Slot 4 links a void site, so the invocation returns nothing and only propagates
        // failures.
        int site = 4;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", writeCharsType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            ((CallSite) result.get()).getTarget().invokeExact(
                    (Object) arg0, (char[]) arg1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType writeCharsType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, char[].class});
    }

    private static int charCount(int arg) {
        // Slot 5 maps one int to another through its own decoded target.
        int site = 5;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", charCountType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(
                    (int) arg);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType charCountType() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class});
    }

    private static int codePointAtOffset(Object arg0, int arg1) {
        // Slot 6 reuses codePointAtType but is a separate site, so it links its own decoded target
        // independently of slot 3.
        int site = 6;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", codePointAtType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(
                    (Object) arg0, (int) arg1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static void arraycopy(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        // Slot 7 takes two Object arrays and three ints, keeping the five-argument order used by
        // with.
        int site = 7;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", arraycopyType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            ((CallSite) result.get()).getTarget().invokeExact(
                    (Object) arg0, (int) arg1, (Object) arg2, (int) arg3, (int) arg4);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType arraycopyType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class, Object.class, int.class, int.class});
    }

    private static String toUpperCase(Object arg0, Object arg1) {
        // Slot 8 takes both arguments as Object, so the Locale in hex is passed untyped.
        int site = 8;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", toUpperCaseType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(
                    (Object) arg0, (Object) arg1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType toUpperCaseType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class, Object.class});
    }

    private static String toHexString(int arg) {
        // Slot 9 is the last index, matching the ten-slot cache array.
        int site = 9;
        CallSiteLinkage result = CallSiteLinkage.cells.get(site);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(site, CallSiteLinkage.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", toHexStringType(), ""), null);;
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(
                    (int) arg);
        } catch (Throwable ex) {
            throw CallSiteLinkage.rethrow(ex);
        }
    }

    private static MethodType toHexStringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class});
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Exactly one field is meant
     * to matter, so get either returns the value or throws.
     */
    private static final class CallSiteLinkage {
        /**
         * One slot per site index, 0 through 9. A slot once set is never cleared or replaced.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object site, LinkageError error) {
            this.value = site;
            this.error = error;
        }

        static CallSiteLinkage keep(int x, Object site, LinkageError error) {
            // compareAndSet only fills an empty slot, and the read that follows returns whatever
            // won, so every caller sees a single entry per site.
            cells.compareAndSet(x, null, new CallSiteLinkage(site, error));
            return cells.get(x);
        }

        Object get() {
            // Failures are cached like successes, so a site that failed to link throws the same
            // error on every call instead of retrying.
            if (null != error)
                throw error;
            else
                return value;
        }

        static Object link(MethodHandle c, Object... d) {
            try {
                // Arguments are the Lookup, a name string, the site type and the encoded
                // reference, in that order. d[2] is therefore the expected type checked against
                // the target.
                Object site = c.invokeWithArguments(d);
                // A non-CallSite result or a type mismatch raises a runtime exception, which the
                // Throwable catch below wraps in BootstrapMethodError.
                if (site instanceof CallSite)
                    if (!((CallSite) site).getTarget().type().equals(d[2]))
                        throw new WrongMethodTypeException();
                    else
                        return site;
                else
                    throw new ClassCastException();
            } catch (Error t) {
                // Errors such as a cached LinkageError pass through unwrapped, and only other
                // throwables are wrapped.
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle c, Object... d) {
            try {
                // This accepts only handles with at least two parameters whose first is a Lookup.
                // The result is passed through an identity handle for the class in d[2], which
                // casts it to that class.
                if (c.type().parameterCount() >= 2
                        && c.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object site = c.invokeWithArguments(d);
                    MethodHandle classGetter = MethodHandles.identity((Class<?>) d[2]);
                    return classGetter.invoke(site);
                } else
                    throw new BootstrapMethodError();
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException x) {
            // A LinkageError cause is returned as is. Otherwise the exception kind picks the
            // error: IllegalAccess, NoSuchMethod and NoSuchField get their matching errors, and
            // anything else becomes IncompatibleClassChangeError.
            if (x.getCause() instanceof LinkageError)
                return (LinkageError) x.getCause();
            else {
                LinkageError t = new IncompatibleClassChangeError(x.getMessage());
                if (x instanceof IllegalAccessException)
                    t = new IllegalAccessError(x.getMessage());
                if (x instanceof NoSuchMethodException)
                    t = new NoSuchMethodError(x.getMessage());
                if (x instanceof NoSuchFieldException)
                    t = new NoSuchFieldError(x.getMessage());
                // The cause is the original exception's own cause when it has one, so the root
                // failure is kept.
                t.initCause(null == x.getCause() ? x : x.getCause());
                return t;
            }
        }

        /**
         * The unchecked cast to a type variable lets a checked Throwable escape without being
         * declared. The method never returns, and its RuntimeException return type lets callers
         * write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
