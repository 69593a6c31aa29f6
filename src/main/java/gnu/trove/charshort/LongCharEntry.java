/*
 * Holds a Long key and a Character value as a Map.Entry, and computes its hash code and writes
 * value changes back through method handles that are resolved on first use and then cached. Each
 * helper (hashKey, hashValue, put) checks its slot in CallLinkage.cells. If the slot is empty, the
 * helper gets the bootstrap handle from slot 1, invokes it through CallLinkage.site and stores
 * either the resulting call site or the LinkageError. Later calls reuse the stored outcome, so a
 * linkage failure is rethrown on every later call rather than retried. bootstrap turns its data
 * string into a class name, a method name and a descriptor, and looks up the matching method.
 */
package gnu.trove.charshort;

import gnu.trove.a.cz;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Map entry whose hashing and write-through calls are linked lazily through call sites.
public class LongCharEntry implements Map.Entry<Long, Character> {
    /**
     * Owner object given to the constructor; setValue reads its nested a.a field and passes it as
     * the first argument to put.
     */
    final cz map;
    final Long key;
    /**
     * Set once at construction and never updated, so it keeps the first value after setValue
     * replaces value.
     */
    final Character initialValue;

    /**
     * Current value, starting equal to initialValue; equals and hashCode read this field, not
     * initialValue.
     */
    private Character value;

    public LongCharEntry(cz it, Character value, Long key) {
        this.map = it;
        this.initialValue = value;
        this.key = key;
        this.value = this.initialValue;
    }

    /**
     * Matches any Map.Entry implementation whose key and current value are equal under null-safe
     * Objects.equals.
     */
    public @Override boolean equals(Object o) {
        return o instanceof Map.Entry &&
            java.util.Objects.equals(((Map.Entry) o).getKey(), this.key) &&
            java.util.Objects.equals(((Map.Entry) o).getValue(), this.value);
    }

    public @Override Long getKey() { return this.key; }
    public @Override Character getValue() { return this.value; }
    /**
     * Adds the results of the handles linked in slots 0 and 2; int addition wraps on overflow.
     */
    public @Override int hashCode() { return hashKey(this.key) + hashValue(this.value); }
    
    /**
     * Updates the local value first, then forwards map.a.a, the key and the new value to the
     * handle in slot 3 and returns whatever that handle returns.
     */
    public @Override Character setValue(Character value) {
        this.value = value;
        return put(this.map.a.a, this.key, value);
    }

    // Decodes the target class, method name and descriptor from the data string,
    // using a keystream derived from the call site name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int index = 0;
        Object result = null;
        // Each attempt sets state to 2, so when an exception is caught, continue re-tests the loop
        // condition, the loop ends and the method throws.
        int state = 0;
        Exception error = null;

        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int b0 = 0, b1 = 0, b2 = 0, b3 = 0;

                // Each key word packs two characters of the call site name, the odd index in the
                // high half and the even index in the low half; names 'a','b' give key[0] =
                // 0x00620061. The name needs at least eight characters for this indexing.
                int[] key = new int[4];
                char[] n0 = name.toCharArray();

                key[0] = (n0[1] << 16) | (n0[0]);
                key[1] = (n0[3] << 16) | (n0[2]);
                key[2] = (n0[5] << 16) | (n0[4]);
                key[3] = (n0[7] << 16) | (n0[6]);

                char c[] = data.toCharArray();
                int l = c.length;

                for (int i = 0; i < l; i++) {
                    // Refresh the keystream every eight characters.
                    if (i % 8 == 0) {
                        // Runs 48 mixing rounds, cycling through the key words with r % 4 and
                        // adding r. The accumulators carry over between blocks, so each
                        // eight-character block gets a new keystream state.
                        for (int r = 0; r <= 47; r++) {
                            b1 += b0 + ((b0 << 6) ^ (b0 >> 8)) + (key[(r % 4)] + r);
                            b0 += b1 + ((b1 << 6) ^ (b1 >> 8)) + (key[(r % 4)] + r);
                            b3 += b2 + ((b2 << 6) ^ (b2 >> 8)) + (key[(r % 4)] + r);
                            b2 += b3 + ((b3 << 6) ^ (b3 >> 8)) + (key[(r % 4)] + r);
                        }
                    }
                    // Even positions are XORed with bits 16 to 31 of b0 or b2, and odd positions
                    // with the low 16 bits of b1 or b3, because the char cast drops the rest;
                    // positions 4 to 7 reuse the words of 0 to 3.
                    switch (i % 8) {
                        case 0: c[i] = (char) ((b0 >> 16) ^ c[i]); break;
                        case 1: c[i] = (char) ((b1) ^ c[i]); break;
                        case 2: c[i] = (char) ((b2 >> 16) ^ c[i]); break;
                        case 3: c[i] = (char) ((b3) ^ c[i]); break;
                        case 4: c[i] = (char) ((b0 >> 16) ^ c[i]); break;
                        case 5: c[i] = (char) ((b1) ^ c[i]); break;
                        case 6: c[i] = (char) ((b2 >> 16) ^ c[i]); break;
                        case 7: c[i] = (char) ((b3) ^ c[i]); break;
                        default: break;
                    }
                }

                // In the decoded layout, c[0] is the kind and c[1] the class-name length n, with
                // the class name from index 2. c[n+2] is the method-name length m, the method name
                // starts at n+3 and the descriptor fills the rest from n+m+3. For example, n=5 and
                // m=3 put the class name at 2 to 6, m at 7, the method name at 8 to 10 and the
                // descriptor from 11.
                Class<?> internal = Class.forName(new String(c, 2, c[1]));

                // The first character selects a static or a virtual target.
                MethodHandle mt;
                // 0xB8 selects findStatic; any other value selects findVirtual, whose handle takes
                // the receiver as its first argument.
                switch (c[0]) {
                    case 0xB8: mt = lookup.findStatic(internal, new String(c, c[1] + 3, c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), LongCharEntry.class.getClassLoader())); break;
                    default: mt = lookup.findVirtual(internal, new String(c, c[1] + 3, c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), LongCharEntry.class.getClassLoader())); break;
                }

                // asType adapts the handle to the requested type and throws
                // WrongMethodTypeException when it can't; that exception is caught like a lookup
                // failure.
                handle = mt.asType(type);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception exception = error;
        throw new BootstrapMethodError();
    }

    /**
     * Holds one resolved outcome per slot, either a value or a LinkageError: slot 0 for the key
     * hash, 1 for the bootstrap handle, 2 for the value hash and 3 for put.
     */
    private final static class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first stored outcome win when threads race; the others drop
            // theirs and return the winner's.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() throws LinkageError {
            // A stored failure is rethrown on every access.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap with the constants (lookup, name, type, data) and requires a
         * CallSite whose target type equals constants[2] exactly. Errors pass through unchanged,
         * and other throwables are wrapped in BootstrapMethodError.
         */
        static final Object site(MethodHandle bootstrapHandle, Object ... constants) {
            try {
                Object out = bootstrapHandle.invokeWithArguments(constants);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(constants[2]))
                    throw new WrongMethodTypeException();
                return out;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first of them a Lookup, and
         * casts its result to the class in constants[2] through an identity handle.
         */
        static final Object constant(MethodHandle bootstrapHandle, Object ... constants) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 ||
                    bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) constants[2]).invoke(bootstrapHandle.invokeWithArguments(constants));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * unchanged.
         */
        static final LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) return (LinkageError) exc.getCause();

            LinkageError e = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException) e = new IllegalAccessError(exc.getMessage());
            if (exc instanceof NoSuchMethodException) e = new NoSuchMethodError(exc.getMessage());
            if (exc instanceof NoSuchFieldException) e = new NoSuchFieldError(exc.getMessage());

            // Chains the underlying cause, or the exception itself when it has no cause.
            e.initCause(exc.getCause() == null ? exc : exc.getCause());
            return e;
        }

        /**
         * Rethrows any throwable unchecked through an erased generic cast; the declared
         * RuntimeException return type lets callers write throw pass(t) so the compiler sees that
         * path end.
         */
        static@SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

/**
 * The (Object)int type shared by both hash sites.
 */
private static MethodType hashType() {
    Class<?>[] args = new Class<?>[1];

    args[0] = Object.class;

    return MethodType.methodType(int.class, args);
}

private static int hashKey(Object x) {
    int result;

    // Racing threads may both link, but keep stores only the first result.
    CallLinkage cs = CallLinkage.cells.get(0);
    if (cs == null) {
        try {
            cs = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
        } catch (LinkageError e) {
            cs = CallLinkage.keep(0, null, e);
        }
    }

    try {
        MethodHandle mh = ((CallSite) cs.get()).getTarget();
        // invokeExact needs the static types here, Object in and int out, to match the target type
        // exactly, which site has already checked.
        result = (int) mh.invokeExact(x);
    }
    catch (Throwable thrown) {
        // Rethrows the original throwable, checked or not, without wrapping.
        throw CallLinkage.<RuntimeException>pass(thrown);
    }
    return  result;

}

private static int hashValue(Object x) {
    int result;

    // Works like hashKey but caches in slot 2, so key and value hashing link separately.
    CallLinkage cs = CallLinkage.cells.get(2);
    if (cs == null) {
        try {
            cs = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
        } catch (LinkageError e) {
            cs = CallLinkage.keep(2, null, e);
        }
    }

    try {
        MethodHandle mh = ((CallSite) cs.get()).getTarget();
        result = (int) mh.invokeExact(x);
    }
    catch (Throwable thrown) {
        throw CallLinkage.<RuntimeException>pass(thrown);
    }
    return  result;

}

private static MethodType putType() {
    Class<?>[] args = new Class<?>[3];

    args[0] = Object.class;
    args[1] = Object.class;
    args[2] = Object.class;

    // The (Object, Object, Object)Character type; put casts its result to Character so that
    // invokeExact matches it.
    return MethodType.methodType(Character.class, args);
}

private static Character put(Object x, Object x1, Object x2) {
    Character result;

    // Cached in slot 3, which only setValue reaches.
    CallLinkage cs = CallLinkage.cells.get(3);
    if (cs == null) {
        try {
            cs = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", putType(), ""), null);
        } catch (LinkageError e) {
            cs = CallLinkage.keep(3, null, e);
        }
    }

    try {
        MethodHandle mh = ((CallSite) cs.get()).getTarget();
        result = (Character) mh.invokeExact(x, x1, x2);
    }
    catch (Throwable thrown) {
        throw CallLinkage.<RuntimeException>pass(thrown);
    }
    return  result;

}

/**
 * Resolves the static bootstrap handle and caches it in slot 1; failure converts reflective
 * exceptions so that callers always see a LinkageError.
 */
private static MethodHandle bootstrapHandle() {
    CallLinkage cs = CallLinkage.cells.get(1);
    if (cs == null) {
        try {
            cs = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LongCharEntry.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            cs = CallLinkage.keep(1, null, CallLinkage.failure(e));
        } catch (LinkageError e) {
            cs = CallLinkage.keep(1, null, e);
        }
    }
    return (MethodHandle) cs.get();
}

/**
 * The (Lookup, String, MethodType, String)Object type, matching bootstrap's signature and the four
 * constants passed to site.
 */
private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[4];

    args[0] = MethodHandles.Lookup.class;
    args[1] = String.class;
    args[2] = MethodType.class;
    args[3] = String.class;

    return MethodType.methodType(Object.class, args);
}

}
