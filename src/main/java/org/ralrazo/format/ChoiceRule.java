/*
 * Formats one calendar field by choosing a string from a fixed array, and reports the longest
 * choice as the rule's maximum output length. Neither the length, the append nor the field lookup
 * is called directly: each goes through a private helper that, on first use, runs the local
 * bootstrap method to resolve a method handle from an encoded string and wraps it in a constant
 * call site. The resulting call site, or the LinkageError from a failed attempt, is stored in a
 * fixed slot of CallSiteCache.cells, and later calls reuse it. Slot 1 holds the bootstrap handle
 * that the other slots depend on.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ChoiceRule implements FormatRule {

    /**
     * Passed with the Calendar to fieldIndex, whose int result picks the entry of choices to
     * print.
     */
    private final int calendarField;
    /**
     * The constructor keeps the caller's array itself, so later changes to that array change this
     * rule's output.
     */
    private final String[] choices;

    ChoiceRule(int calendarField, String[] choices) {
        this.calendarField = calendarField;
        this.choices = choices;
    }

    @Override
    public int getMaxLength() {
        // Starting at 0 means an empty choices array reports a maximum length of 0; the loop walks
        // the array from its last index down to 0.
        int max = 0;
        for (int i = choices.length; --i >= 0; ) {
            int len = lengthOf(choices[i]);
            if (len > max) max = len;
        }
        return max;
    }

    @Override
    public void appendTo(StringBuffer buf, Calendar time) {
        // The index from fieldIndex is used directly, so a value outside 0..choices.length-1
        // throws ArrayIndexOutOfBoundsException here.
        appendSite(buf, choices[fieldIndex(time, calendarField)]);
    }

    private static int lengthOf(Object msg) {
        CallSiteCache site;
        // Slot 0 is linked only once; if two threads race, keep lets the first stored entry win,
        // and both then use it.
        if ((site = CallSiteCache.cells.get(0)) == null) {
            try {
                site = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", lengthType(), ""), null);
            } catch (LinkageError e) {
                // A linking failure is cached too, so every later call rethrows the same error
                // instead of retrying the bootstrap.
                site = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call-site type to be exactly (Object)int; link has already
            // checked that the target type equals lengthType().
            return (int)((CallSite)site.get()).getTarget().invokeExact(msg);
        } catch (Throwable _e) {
            // pass rethrows the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw CallSiteCache.pass(_e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache site;
        // Slot 1 caches the handle to this class's own bootstrap method; every other slot's
        // linking calls this first.
        if ((site = CallSiteCache.cells.get(1)) == null) {
            try {
                site = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ChoiceRule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns a reflective lookup exception into the matching LinkageError
                // subtype so it fits the cached error field.
                site = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                site = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType lengthType() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    private static StringBuffer appendSite(Object buffer, Object text) {
        CallSiteCache site;
        // Slot 2 holds the append call site; its type (Object,Object)StringBuffer must match
        // appendType() for invokeExact below.
        if ((site = CallSiteCache.cells.get(2)) == null) {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                site = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (StringBuffer)((CallSite)site.get()).getTarget().invokeExact(buffer, text);
        } catch (Throwable _e) {
            throw CallSiteCache.pass(_e);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuffer.class, new Class<?>[]{Object.class, Object.class});
    }

    private static int fieldIndex(Object o, int kind) {
        CallSiteCache site;
        // Slot 3 holds the call site that maps the Calendar and field code to an index into
        // choices.
        if ((site = CallSiteCache.cells.get(3)) == null) {
            try {
                site = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", fieldIndexType(), ""), null);
            } catch (LinkageError e) {
                site = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (int)((CallSite)site.get()).getTarget().invokeExact(o, kind);
        } catch (Throwable _e) {
            throw CallSiteCache.pass(_e);
        }
    }

    private static MethodType fieldIndexType() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class, int.class});
    }

    // Decodes the encoded member reference in sig with the key from man and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String man, MethodType type, String sig) {
        MethodHandle result;
        Exception except = null;
        int tick = 0;
        // The loop body runs once: tick is set to 2 at once, so a caught exception's continue
        // leaves the loop and reaches the BootstrapMethodError below.
        while (tick == 0) {
            try {
                tick = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] key = new int[4];
                char[] koy = man.toCharArray();
                // Each key word packs two 16-bit chars of man, the higher-index char in the upper
                // half, so man must have at least eight chars.
                key[0] = (koy[1] << 16) | koy[0];
                key[1] = (koy[3] << 16) | koy[2];
                key[2] = (koy[5] << 16) | koy[4];
                key[3] = (koy[7] << 16) | koy[6];
                char[] buf = sig.toCharArray();
                int end = buf.length;
                for (int i = 0; i < end; i++) {
                    // Every eighth char, the four state words go through 48 mixing rounds, so each
                    // block of eight chars is XORed with fresh values that depend on the key and
                    // on all earlier blocks.
                    if ((i % 8) == 0) {
                        for (int k = 0; k <= 47; k++) {
                            b += (a + ((a << 6) ^ (a >> 8)) + (key[k % 4] + k));
                            a += (b + ((b << 6) ^ (b >> 8)) + (key[k % 4] + k));
                            d += (c + ((c << 6) ^ (c >> 8)) + (key[k % 4] + k));
                            c += (d + ((d << 6) ^ (d >> 8)) + (key[k % 4] + k));
                        }
                    }
                    switch (i % 8) {
                        case 0: buf[i] ^= (a >> 16); break;
                        case 1: buf[i] ^= b; break;
                        case 2: buf[i] ^= (c >> 16); break;
                        case 3: buf[i] ^= d; break;
                        case 4: buf[i] ^= (a >> 16); break;
                        case 5: buf[i] ^= b; break;
                        case 6: buf[i] ^= (c >> 16); break;
                        case 7: buf[i] ^= d; break;
                    }
                }
                // The decoded text is laid out as: char 0 selects the lookup kind, char 1 is the
                // owner class name's length, then the name. With buf[1] = 5 the class name is
                // chars 2..6, char 7 holds the member name length n, the name is chars 8..7+n, and
                // the method descriptor fills the rest.
                Class<?> owner = Class.forName(new String(buf, 2, buf[1]));
                switch (buf[0]) {
                    case '\u00b8': result = lookup.findStatic(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), ChoiceRule.class.getClassLoader())); break;
                    default: result = lookup.findVirtual(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), ChoiceRule.class.getClassLoader()));
                }
                // asType adapts the found handle to the requested call-site type, such as
                // (Object)int, so link's exact type check passes.
                result = result.asType(type);
            } catch (Exception e) {
                except = e;
                continue;
            }
            return new ConstantCallSite(result);
        }
        throw new BootstrapMethodError();
    }

    private static final class CallSiteCache {
        /**
         * One slot per lazily linked value: 0 length, 1 bootstrap handle, 2 append, 3 field index.
         */
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(4);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so the first value stored, success or error,
            // is never replaced.
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return cells.get(idx);
        }
        Object get() {
            // A stored error is thrown on every read, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; a call site of any other type would break
                // the callers' invokeExact.
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as-is; otherwise the exception
            // type picks the error class, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            failure.initCause(e.getCause() == null? e : e.getCause());
            return failure;
        }
        /**
         * The unchecked cast to T lets a checked throwable escape without a throws clause; the
         * RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
