/*
 * Gives access to the byte array b and int array v of the K held in d, at the position in the
 * inherited field c, and lets the caller overwrite the int there or remove the entry. Removal goes
 * through four static helpers, and each reaches its target through a call site that is linked on
 * first use. bootstrap turns an encoded member reference into a method handle, CallSiteCache.site
 * checks the result, and CallSiteCache.keep stores it, or the linkage error, in one of five shared
 * slots. Slot 1 holds the bootstrap handle, which the other slots fetch before linking; slots 0,
 * 2, 3 and 4 hold the call sites that remove uses.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class M extends gnu.trove.c.a.J implements gnu.trove.d.f {

    /**
     * The K whose arrays are read and written at the inherited position c; set once by the
     * constructor and also passed to removeEntry.
     */
    final K d;

    // Decrypts the member reference in 'encoded' with a key taken from 'keyName' and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String keyName, MethodType type, String encoded) {
        // Set to 2 on entering the try, so the loop body runs once whether linking returns or
        // throws.
        short attempts = 0;
        Exception failure = null;

        while(attempts == 0) {
            try {
                attempts = 2;
                Object adapted = null;
                int index = 0;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int mix = 0;
                // Four 32-bit key words built from the first eight chars of keyName.
                int[] key = new int[4];

                for(char[] keyChars = keyName.toCharArray(); index < key.length; ++index) {
                    // Packs two chars per word with the odd-indexed char in the high half, for
                    // example key[1] = keyChars[3] << 16 | keyChars[2]; a keyName shorter than
                    // eight chars throws here and ends in BootstrapMethodError.
                    key[index] = keyChars[(index << 1) + 1] << 16 | keyChars[index << 1];
                }

                char[] chars = encoded.toCharArray();

                // Each char of encoded is XORed in place with 16 bits of one of the four state
                // words, in blocks of eight chars.
                for(int position = 0; position < chars.length; ++position) {
                    // At the start of each block the four states are stirred for 48 rounds, and
                    // they carry over between blocks, so each block's output depends on all
                    // earlier blocks.
                    if(position % 8 == 0) {
                        for(int round = 0; round <= 47; ++round) {
                            // The mix word is key[round % 4] + round, so round 5 gives key[1] + 5;
                            // the branch for round < 4 yields the same value. Each of the four
                            // updates feeds the next, so reordering them changes every output
                            // char.
                            mix = round < key.length?key[round] + round:key[round % key.length] + round;
                            state1 += state0 + ((state0 << 6 ^ state0 >> 8) + mix);
                            mix = round < key.length?key[round] + round:key[round % key.length] + round;
                            state0 += state1 + ((state1 << 6 ^ state1 >> 8) + mix);
                            mix = round < key.length?key[round] + round:key[round % key.length] + round;
                            state3 += state2 + ((state2 << 6 ^ state2 >> 8) + mix);
                            mix = round < key.length?key[round] + round:key[round % key.length] + round;
                            state2 += state3 + ((state3 << 6 ^ state3 >> 8) + mix);
                        }
                    }

                    // Positions 0 and 4 of a block use state0 shifted right by 16, 1 and 5 use
                    // state1, 2 and 6 use state2 shifted by 16, and 3 and 7 use state3; the (char)
                    // cast keeps the low 16 bits of each XOR.
                    switch(position % 8) {
                    case 0:
                        chars[position] = (char)(state0 >> 16 ^ chars[position]);
                        break;
                    case 1:
                        chars[position] = (char)(state1 ^ chars[position]);
                        break;
                    case 2:
                        chars[position] = (char)(state2 >> 16 ^ chars[position]);
                        break;
                    case 3:
                        chars[position] = (char)(state3 ^ chars[position]);
                        break;
                    case 4:
                        chars[position] = (char)(state0 >> 16 ^ chars[position]);
                        break;
                    case 5:
                        chars[position] = (char)(state1 ^ chars[position]);
                        break;
                    case 6:
                        chars[position] = (char)(state2 >> 16 ^ chars[position]);
                        break;
                    case 7:
                        chars[position] = (char)(state3 ^ chars[position]);
                    }
                }

                // Decoded layout: chars[0] selects the lookup kind and chars[1] is the owner class
                // name length L, with the name starting at index 2; chars[L + 2] is the member
                // name length N, with the name at L + 3; the rest from L + N + 3 is a method
                // descriptor. With L = 5 and N = 3, the class name is chars 2 to 6, N sits at 7,
                // the name is 8 to 10 and the descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target = null;
                char kind = chars[0];
                // One value of chars[0] selects a static method lookup; any other value looks up a
                // virtual method on owner.
                switch(kind) {
                case '\u00b8':
                    // The descriptor's types are resolved with this class's loader, so they must
                    // be visible to it.
                    target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), M.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), M.class.getClassLoader()));
                }

                // asType adapts the found handle to the type the caller requested; a type that
                // cannot be converted throws and ends in BootstrapMethodError.
                adapted = target.asType(type);
                // A ConstantCallSite fixes the target, so later invocations through the cached
                // site never relink.
                return new ConstantCallSite((MethodHandle)adapted);
            } catch (Exception e) {
                failure = e;
            }
        }

        // Reached only after an exception in the try; the error is thrown without a cause.
        throw new BootstrapMethodError();
    }

    /**
     * Returns the int that the slot 0 call site computes from local, linking the site on the first
     * call; remove compares the result with the inherited field b.
     */
    private static int currentModCount(Object local) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        // A null slot means nothing is linked yet. Racing threads may both link, but keep stores
        // only the first result, and every caller uses that one.
        if(linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intResultType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (Object)int, which holds because site already
            // checked the target type against intResultType.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(local);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap method of this class and caches it in slot 1; each other slot
     * invokes it while linking.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if(linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(M.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflective lookup exception into the matching LinkageError
                // before it is cached.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        // Throws the cached error instead when the lookup failed.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters (lookup, name, requested type, encoded data) and its
        // Object result, as site expects.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType intResultType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Invokes the slot 2 call site on local with no result; remove calls it before removeEntry.
     */
    private static void lockIterator(Object local) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if(linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidResultType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(local);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType voidResultType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Invokes the slot 3 call site with the target object and an int position; remove passes d and
     * c.
     */
    private static void removeEntry(Object local, int obj) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if(linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidIntArgumentType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(local, obj);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType voidIntArgumentType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Invokes the slot 4 call site with local and a boolean; remove runs it in a finally block
     * with false.
     */
    private static void releaseIterator(Object local, boolean obj) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if(linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", voidBooleanArgumentType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(local, obj);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodType voidBooleanArgumentType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Passes hash to the superclass constructor and keeps outer for the array accesses below.
     */
    M(K outer, K hash) {
        super(hash);
        d = outer;
    }

    @Override
    public void c() {
        this.b();
    }

    @Override
    public byte a() {
        return this.d.b[this.c];
    }

    @Override
    public int ak_() {
        return this.d.v[this.c];
    }

    @Override
    public int a(int value) {
        // The old value is read before the overwrite so that it can be returned.
        int previous = this.ak_();
        this.d.v[this.c] = value;
        return previous;
    }

    @Override
    public void remove() {
        // Removal proceeds only while b still equals the value currentModCount reports for a;
        // otherwise nothing is changed and the exception is thrown.
        if(this.b != currentModCount(this.a)) {
            throw new ConcurrentModificationException();
        } else {
            // The finally makes releaseIterator(a, false) follow lockIterator on every path,
            // including when removeEntry throws.
            try {
                lockIterator(this.a);
                removeEntry(this.d, this.c);
            } finally {
                releaseIterator(this.a, false);
            }

            // b is lowered by one only after removeEntry returns normally; if it throws, b keeps
            // its old value.
            --this.b;
        }
    }

    // Holds one linked call site (or its linkage error) per slot.
    private static final class CallSiteCache {

        /**
         * Five slots shared by all instances: 0, 2, 3 and 4 for call sites and 1 for the bootstrap
         * handle; an empty slot is null.
         */
        private static final AtomicReferenceArray<M.CallSiteCache> cells;
        /**
         * Each entry is built with one of value and error set to null.
         */
        private final Object value;
        private final LinkageError error;

        static {
            cells = new AtomicReferenceArray(5);
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static M.CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet leaves an existing entry in place, so the entry returned is the first
            // one stored, which may not be the one this caller built.
            cells.compareAndSet(cell, null, new M.CallSiteCache(value, error));
            return (M.CallSiteCache)cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type, data) and accepts the result only if it is
         * a CallSite whose target type equals arguments[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching error, and any other
         * exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the exception's own cause, or the exception itself when
                // it has none.
                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked throwables leave through
         * methods that do not declare them. The RuntimeException return type lets callers write
         * throw pass(...), yet the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
