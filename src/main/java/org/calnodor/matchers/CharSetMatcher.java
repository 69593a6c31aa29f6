/*
 * Matches one character of the text against a fixed set of characters, answering a match length of
 * 1 or 0. The constructor keeps its own copy of the set and hands it once to prepare. match passes
 * that copy and the current character to matchChar, and any result of zero or more counts as a
 * hit. Each helper reaches its implementation through a call site that the bootstrap handle builds
 * on first use and that is cached in a Linkage cell, so later calls do no linking. A linking
 * failure is cached as well and rethrown on every later call.
 */
package org.calnodor.matchers;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A Matcher2 whose match result is the number of characters matched at pos.
 */
final class CharSetMatcher extends Matcher2 {
    
    /**
     * This private copy goes to prepare once and to matchChar on every match, so later changes to
     * the caller's array have no effect here.
     */
    private final char[] chars;
    
    CharSetMatcher(final char[] chars) {
        // The clone means the caller's own array is never passed to prepare.
        this.chars = chars.clone();

        // Runs once per instance, after the copy is taken; the first instance also links the call
        // site in cell 0.
        prepare(this.chars);
    }

    @Override
    public int match(final char[] text, int pos, final int start, final int end) {

        // pos < end is tested first, so text[pos] is never read at or past end; with pos 5 and end
        // 5 the result is 0 and text is not touched.
        return pos < end && matchChar(chars, text[pos]) >= 0 ? 1 : 0;
    }

    // Decodes the encoded call-site spec and links the referenced static or virtual method.
    private static Object linkCallSite(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle target;
            try {
                // state is set to 2 before anything can fail, so the loop body runs at most once
                // and a caught exception ends the loop.
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                // The first eight characters of key are packed in pairs into four ints, with the
                // odd-indexed char in the high half; for example chars 0x0041 and 0x0042 give
                // 0x00420041. A key shorter than eight characters throws here, and the catch
                // treats that as a failed link.
                int[] seeds = new int[4];
                char[] keyChars = key.toCharArray();
                seeds[0] = keyChars[1] << 16 | keyChars[0];
                seeds[1] = keyChars[3] << 16 | keyChars[2];
                seeds[2] = keyChars[5] << 16 | keyChars[4];
                seeds[3] = keyChars[7] << 16 | keyChars[6];
                // Decoding happens in place on a fresh array taken from encoded.
                char[] spec = encoded.toCharArray();
                int length = spec.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each block of eight characters, the four mix words are
                    // stirred for 48 more rounds. Each round adds to a word a shifted XOR of its
                    // partner, the seed at round % 4, and the round number. The words carry over
                    // from block to block, so each block's key stream depends on every earlier
                    // block.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (seeds[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (seeds[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (seeds[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (seeds[round % 4] + round);
                        }
                    }
                    // The offset in the block picks the word. Offsets 0 and 4 use the high 16 bits
                    // of mix0, 1 and 5 the low bits of mix1, 2 and 6 the high bits of mix2, and 3
                    // and 7 the low bits of mix3. The char cast keeps 16 bits, and XOR with the
                    // same stream reverses itself.
                    switch (index % 8) {
                        case 0:
                            spec[index] = (char) (mix0 >> 16 ^ spec[index]);
                            break;
                        case 1:
                            spec[index] = (char) (mix1 ^ spec[index]);
                            break;
                        case 2:
                            spec[index] = (char) (mix2 >> 16 ^ spec[index]);
                            break;
                        case 3:
                            spec[index] = (char) (mix3 ^ spec[index]);
                            break;
                        case 4:
                            spec[index] = (char) (mix0 >> 16 ^ spec[index]);
                            break;
                        case 5:
                            spec[index] = (char) (mix1 ^ spec[index]);
                            break;
                        case 6:
                            spec[index] = (char) (mix2 >> 16 ^ spec[index]);
                            break;
                        case 7:
                            spec[index] = (char) (mix3 ^ spec[index]);
                            break;
                        // Not reachable, since index % 8 is always between 0 and 7 for a
                        // non-negative index.
                        default:
                            break;
                    }
                }
                // Decoded layout: spec[0] is a kind tag and spec[1] is the owner name length n,
                // with the name at 2 to n+1. spec[n+2] is the method name length m, the name
                // follows from n+3, and the rest is a method descriptor. With n = 4 and m = 3, the
                // name is at 7 to 9 and the descriptor starts at 10.
                Class owner = Class.forName(new String(spec, 2, spec[1]));
                MethodHandle found;
                // One tag value selects a static lookup and every other value a virtual one; a
                // virtual handle takes the receiver as its first parameter.
                switch (spec[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(spec, spec[1] + 3, spec[spec[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(spec, spec[1] + spec[spec[1] + 2] + 3,
                                spec.length - (spec[1] + spec[spec[1] + 2] + 3)), CharSetMatcher.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(spec, spec[1] + 3, spec[spec[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(spec, spec[1] + spec[spec[1] + 2] + 3,
                                spec.length - (spec[1] + spec[spec[1] + 2] + 3)), CharSetMatcher.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the type the caller asked for; if the types cannot
                // be converted it throws, and the catch handles that.
                target = found.asType(type);
            } catch (Exception caught) {
                lastError = caught;
                continue;
            }
            // A ConstantCallSite fixes its target for good, so each site is linked only once.
            return new ConstantCallSite(target);
        }
        Exception failure = lastError;
        // Any failure above ends in a BootstrapMethodError here.
        throw new BootstrapMethodError();
    }
    
    /**
     * Reads cell 0 and, if it is empty, links a call site of type (char[])void through the
     * bootstrap handle before calling it.
     */
    private static void prepare(char[] chars) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads race, keep returns whichever Linkage filled the cell first, so
                // both threads use the same call site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", prepareType(), ""), null);
            } catch (LinkageError error) {
                // A linking error is stored rather than thrown, so later calls rethrow that same
                // error through get without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the call shape (char[])void to equal prepareType exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(chars);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unwrapped, so checked exceptions from the target escape
            // without being declared.
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 1 caches a handle to a static method of this class with bootstrapType's shape, the same
     * parameters that linkCallSite takes. prepare and matchChar share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CharSetMatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become matching LinkageErrors, because a cell holds only
                // that error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static MethodType prepareType() {
        final Class<?>[] parameters = new Class<?>[]{char[].class};
        return MethodType.methodType(void.class, parameters);
    }
    
    /**
     * Uses the same caching pattern as prepare, on cell 2 with type (char[], char)int; match
     * treats a negative result as no match.
     */
    private static int matchChar(char[] chars, char ch) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchCharType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The (int) cast sets the return type that invokeExact must see.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(chars, ch);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType matchCharType() {
        final Class<?>[] parameters = new Class<?>[]{char[].class, char.class};
        return MethodType.methodType(int.class, parameters);
    }
    
    /**
     * Holds either a linked value or the LinkageError raised while linking it. cells has one slot
     * for each item: 0 for prepare's site, 1 for the bootstrap handle, 2 for matchChar's site.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so the first writer wins and a set slot is
            // never replaced; the re-read returns the winner.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Calls the bootstrap, then checks that it returned a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through unchanged and anything else
         * is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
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
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to their matching errors, and anything else becomes an
         * IncompatibleClassChangeError.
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
            // The cause is the original cause when there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        /**
         * The generic cast is erased, so thrown goes out as it is; the RuntimeException return
         * type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
