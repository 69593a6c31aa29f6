/*
 * Renders a Throwable into a String by passing it, together with a PrintWriter over a
 * StringWriter, to an indirect call and then returning the text collected in the StringWriter. The
 * target is bound on first use. dispatch gets the bootstrap handle through bootstrapHandle, has
 * CallSiteCache.site run it and check the call site it returns, and stores the result in slot 0 of
 * a two-slot array whose slot 1 keeps the bootstrap handle. bootstrap derives a class, member name
 * and descriptor from its key and data strings and returns a constant call site bound to that
 * member. Slots are set once, so a failure in either lookup is rethrown on every later call.
 */
package com.galletec.nxt.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ErrorUtils {
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // Both arguments go in as Object to match the call-site type exactly. The returned string
        // holds whatever the target writes to pw.
        dispatch(throwable, pw);
        return sw.toString();
    }

    // Decodes the target class, name and descriptor from data with key and binds them to a constant call site.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String key, final MethodType type, final String data) {
        int unusedCount = 0;
        Object unusedValue = null;
        int attempted = 0;
        Exception failure = null;
        // attempted is set to 2 as soon as the body starts, so there is a single pass. An
        // exception leads through continue to the loop exit and the BootstrapMethodError after it.
        while (attempted == 0) {
            MethodHandle methodHandle;
            try {
                attempted = 2;
                int mixHigh = 0;
                int mixLow = 0;
                int altHigh = 0;
                int altLow = 0;
                // Key chars are combined two per int, with the higher index in the upper half. For
                // chars 0x31 and 0x32, keyWords[0] is 0x00320031. A key under eight chars fails
                // here and ends in BootstrapMethodError.
                final int[] keyWords = new int[4];
                final char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                final char[] chars = data.toCharArray();
                for (int i = 0, length = chars.length; i < length; ++i) {
                    // Every eighth index, starting at 0, advances the four running ints by 48
                    // rounds that mix in keyWords[j % 4] + j. Wrapping int arithmetic keeps this
                    // repeatable for a given key.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            mixLow += (mixHigh + ((mixHigh << 6 ^ mixHigh >> 8) + (keyWords[j % 4] + j)));
                            mixHigh += (mixLow + ((mixLow << 6 ^ mixLow >> 8) + (keyWords[j % 4] + j)));
                            altLow += (altHigh + ((altHigh << 6 ^ altHigh >> 8) + (keyWords[j % 4] + j)));
                            altHigh += (altLow + ((altLow << 6 ^ altLow >> 8) + (keyWords[j % 4] + j)));
                        }
                    }
                    // i % 8 picks which running value's low 16 bits are XORed into the char, and
                    // the pattern for 0 to 3 repeats for 4 to 7.
                    switch (i % 8) {
                        case 0:
                            chars[i] ^= (char) (mixHigh >> 16);
                            break;
                        case 1:
                            chars[i] ^= (char) mixLow;
                            break;
                        case 2:
                            chars[i] ^= (char) (altHigh >> 16);
                            break;
                        case 3:
                            chars[i] ^= (char) altLow;
                            break;
                        case 4:
                            chars[i] ^= (char) (mixHigh >> 16);
                            break;
                        case 5:
                            chars[i] ^= (char) mixLow;
                            break;
                        case 6:
                            chars[i] ^= (char) (altHigh >> 16);
                            break;
                        case 7:
                            chars[i] ^= (char) altLow;
                            break;
                        default:
                            break;
                    }
                }
                // Layout after decoding: chars[1] gives the class-name length n from index 2,
                // chars[n + 2] gives the member-name length m from index n + 3, and the descriptor
                // is the remainder. For n = 4 and m = 2, the member is at 7..8 and the descriptor
                // starts at 9.
                final Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
                // The value 184 in chars[0] chooses a static lookup, and anything else chooses a
                // virtual one, where the receiver becomes the first parameter. asType makes the
                // handle fit the call-site type or throws.
                methodHandle = ((chars[0] == 184) ? lookup.findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ErrorUtils.class.getClassLoader())) : lookup.findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ErrorUtils.class.getClassLoader()))).asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // The target of a ConstantCallSite cannot change, so this resolution happens once per
            // site.
            return new ConstantCallSite(methodHandle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    // Invokes the lazily linked call site.
    private static void dispatch(final Object o, final Object o2) {
        // Slot 0 caches the linked site or its LinkageError, and a filled slot means linking is
        // never attempted again.
        final CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        CallSiteCache keep;
        if (callSiteCache == null) {
            try {
                // site invokes the bootstrap with this class's lookup, an empty key, the call-site
                // type and empty data, and rejects a target whose type differs.
                keep = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType(), ""), null);
            }
            catch (final LinkageError error) {
                // Caching the error makes every later call fail the same way without repeating the
                // lookup.
                keep = CallSiteCache.keep(0, null, error);
            }
        }
        else {
            keep = callSiteCache;
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(o, o2);
        }
        catch (final Throwable t) {
            // Whatever the target throws, checked or not, reaches the caller unwrapped.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, or the error from looking it up, and is filled only
        // once.
        CallSiteCache cl = CallSiteCache.cells.get(1);
        if (cl == null) {
            try {
                cl = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ErrorUtils.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException bootstrap) {
                // failure maps the reflective exception to an unchecked LinkageError that get can
                // rethrow.
                cl = CallSiteCache.keep(1, null, CallSiteCache.failure(bootstrap));
            }
            catch (LinkageError e) {
                cl = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class,  String.class, MethodType.class, String.class); }
    private static MethodType callSiteType() { return MethodType.methodType(void.class, Object.class, Object.class); }

    private static final class CallSiteCache {
        /**
         * Two write-once slots: index 0 for the call site, index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * The slot is written only while null, so concurrent first calls all end up with the same
         * stored entry.
         */
        static CallSiteCache keep(int i, Object v, LinkageError e) { cells.compareAndSet(i, null, new CallSiteCache(v, e)); return cells.get(i); }

        /**
         * Returns the value unless an error was stored, which is then thrown on each read.
         */
        Object get() { if (error != null) throw error; return value; }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if ( !(site instanceof CallSite) ) throw new ClassCastException();
                // The target must have exactly the type passed as args[2], the type invokeExact
                // later relies on.
                if ( !((CallSite)site).getTarget().type().equals(args[2]) ) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, starting with Lookup. Its
                // result is cast to the class in args[2] by invoking an identity handle on it.
                if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // The error type mirrors the exception type (access, method or field), with
            // IncompatibleClassChangeError for anything else. The cause chain is kept, and a cause
            // that is already a LinkageError is returned directly.
            if ( e.getCause() instanceof LinkageError ) return (LinkageError) e.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if ( e instanceof IllegalAccessException ) linkageError = new IllegalAccessError(e.getMessage());
            if ( e instanceof NoSuchMethodException ) linkageError = new NoSuchMethodError(e.getMessage());
            if ( e instanceof NoSuchFieldException ) linkageError = new NoSuchFieldError(e.getMessage());
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Since T is erased, the throw needs no cast check and no throws clause at call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
