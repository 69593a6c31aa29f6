/*
 * Holds one boxed entry produced by cH: a Long key, the Float value seen when the entry was made,
 * and a current value that setValue changes. setValue stores the new value locally, then writes
 * key and value back through the owning iterator's supplier and returns what that write returns.
 * equals compares key and current value with another entry's, and hashCode adds the hashes of key
 * and current value. Both hashes and the write run through method handles linked on first use by
 * the bootstrap ub and cached in a four-slot atomic array.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * equals and hashCode use the current value d, so both change after setValue; the initial value a
 * plays no part in either.
 */
class cI implements Map.Entry {

    /** Current value of the mapping */
    private Float d;
    /** Value of the mapping at the time this entry was created */
    final Float a;
    /** The key underlying the entry, always as an Object */
    final Long b;
    /** Iterator that created this entry. */
    final cH c;

    /**
     * Both value fields start from initialValue, which cH passes as null when it reads the map's
     * no-entry value; the key may likewise be null.
     */
    cI(final cH owner, final Float initialValue, final Long key) {
        this.c = owner;
        this.a = initialValue;
        this.b = key;
        this.d = this.a;
    }

    @Override
    public boolean equals(final Object o) {
        // Objects.equals lets a null key or value match only null, and any Map.Entry can match,
        // not only a cI.
        return o instanceof Map.Entry<?, ?> && java.util.Objects.equals(((Map.Entry<?, ?>) o).getKey(), this.b)
                && java.util.Objects.equals(((Map.Entry<?, ?>) o).getValue(), this.d);
    }

    public Long a() {
        return this.b;
    }
    public Float b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        // The two hashes are added in int arithmetic, so a sum past Integer.MAX_VALUE wraps to a
        // negative number.
        return hashKey(this.b) + hashValue(this.d);
    }

    /** Sets the value of this entry and hands it, together with the key, to the owning map. */
    public Float a(final Float d) {
        // d is set before the write, so if putBoxed throws, this entry already reports the new
        // value.
        this.d = d;
        // The receiver is reached through the owning iterator's supplier; the Float returned is
        // whatever the write returns.
        return putBoxed(this.c.a.a, this.b, d);
    }

    /** {@inheritDoc} */
    public Object setValue(final Object value) {
        // An argument that is not a Float fails with ClassCastException here, before d or the map
        // is touched.
        return this.a((Float) value);
    }

    /** {@inheritDoc} */
    public Object getValue() {
        return this.b();
    }

    /** {@inheritDoc} */
    public Object getKey() {
        return this.a();
    }

    /*
     * Bootstrap for the call sites below: decodes the owning class, member name and descriptor from the last argument,
     * using a key taken from the name argument.
     */
    private static Object ub(final MethodHandles.Lookup lookup, final String name, final MethodType kind, final String magic) {
        int value = 0;
        boolean acquired = false;
        Exception outstandingX = null;
        // acquired becomes true at the top of the body, so there is a single pass: an exception
        // leads to continue, the condition is false, and BootstrapMethodError is thrown without
        // the caught exception as cause.
        while (!acquired) {
            final MethodHandle handle;
            try {
                acquired = true;
                final int[] state = new int[4];
                final int[] key = new int[4];
                final char[] keyChars = name.toCharArray();
                // Four key words come from the first eight chars of name, each pairing an odd char
                // in the high half with an even char in the low half; fewer than eight chars
                // throws and ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                final char[] nih = magic.toCharArray();
                final int length = nih.length;
                for (int u = 0; u < length; u++) {
                    if (u % 8 == 0) {
                        // At the start of each block of eight chars, 48 mixing rounds update the
                        // state, which starts at zero and is never reset, so later blocks depend
                        // on every earlier round.
                        for (int l = 0; l <= 47; l++) {
                            state[1] += state[0] + ((state[0] << 6) ^ (state[0] >> 8)) + (key[l % 4] + l);
                            state[0] += state[1] + ((state[1] << 6) ^ (state[1] >> 8)) + (key[l % 4] + l);
                            state[3] += state[2] + ((state[2] << 6) ^ (state[2] >> 8)) + (key[l % 4] + l);
                            state[2] += state[3] + ((state[3] << 6) ^ (state[3] >> 8)) + (key[l % 4] + l);
                        }
                    }
                    // Even positions in a block use the high 16 bits of a state word and odd
                    // positions its low 16 bits, cut to a char by the cast.
                    switch (u % 8) {
                        case 0:
                            nih[u] = (char) (nih[u] ^ (state[0] >> 16));
                            break;
                        case 1:
                            nih[u] = (char) (nih[u] ^ state[1]);
                            break;
                        case 2:
                            nih[u] = (char) (nih[u] ^ (state[2] >> 16));
                            break;
                        case 3:
                            nih[u] = (char) (nih[u] ^ state[3]);
                            break;
                        case 4:
                            nih[u] = (char) (nih[u] ^ (state[0] >> 16));
                            break;
                        case 5:
                            nih[u] = (char) (nih[u] ^ state[1]);
                            break;
                        case 6:
                            nih[u] = (char) (nih[u] ^ (state[2] >> 16));
                            break;
                        case 7:
                            nih[u] = (char) (nih[u] ^ state[3]);
                            break;
                        default:
                            break;
                    }
                }
                // Char 1 gives the class-name length; the class name begins at char 2. With nih[1]
                // = 4, the class name is chars 2 to 5, nih[6] gives the name length, the name
                // starts at char 7, and the descriptor starts at 7 plus that length and runs to
                // the end.
                final Class klass = Class.forName(new String(nih, 2, nih[1]));
                final MethodHandle found;
                // A first char of 0xB8 asks for a static method; anything else asks for a virtual
                // one, which takes its receiver as the first argument.
                switch (nih[0]) {
                    case (char) 0xB8:
                        found = lookup.findStatic(klass, new String(nih, nih[1] + 3, nih[nih[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(nih, nih[1] + nih[nih[1] + 2] + 3,
                                nih.length - (nih[1] + nih[nih[1] + 2] + 3)), cI.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(klass, new String(nih, nih[1] + 3, nih[nih[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(nih, nih[1] + nih[nih[1] + 2] + 3,
                                nih.length - (nih[1] + nih[nih[1] + 2] + 3)), cI.class.getClassLoader()));
                        break;
                }
                // The handle is fitted to the requested type so it can back a ConstantCallSite
                // used by invokeExact; a failed fit ends in BootstrapMethodError.
                handle = found.asType(kind);
            } catch (final Exception e) {
                outstandingX = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Hashes a key by calling, through the site in cell 0, a method taking the key as an Object;
     * the site is linked on first call and reused after that.
     */
    private static int hashKey(final Object key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // When threads race to link, keep keeps the first holder stored and every caller
                // uses that one.
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(),
                        ""),
                        null);
            } catch (final LinkageError error) {
                // Storing the error means later calls fail with the same LinkageError without
                // linking again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // The int cast and the single Object argument must match hashType exactly for
            // invokeExact to succeed.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key);
        } catch (final Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves ub as a static handle once and caches it in cell 1 for all three sites of this
     * class; a lookup failure becomes a LinkageError that get() rethrows each time.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cI.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    /**
     * hashKey and hashValue share this type but sit in separate cells, so each is linked to its
     * own target.
     */
    private static MethodType hashType() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Same scheme as hashKey, using cell 2 for the current value.
     */
    private static int hashValue(final Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(),
                        ""),
                        null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Writes key and value through a method on receiver, linked in cell 3, and returns the Float
     * that method returns.
     */
    private static java.lang.Float putBoxed(final Object receiver, final Object key, final Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", putType(),
                        ""),
                        null);
            } catch (final LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            // All three arguments are passed as Object and the result cast to Float so the call
            // matches putType exactly.
            return (java.lang.Float) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key, value);
        } catch (final Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Return type Float, three Object parameters: receiver, key and value.
     */
    private static MethodType putType() {
        return MethodType.methodType(java.lang.Float.class, Object.class, Object.class, Object.class);
    }

    private final static class CallSiteLinker {
        /**
         * Slot 0 is the key hash, 1 the bootstrap handle, 2 the value hash and 3 the write; a slot
         * is filled at most once.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);
        final Object value;
        final java.lang.LinkageError error;
        private CallSiteLinker(final Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int cell, final Object value, final java.lang.LinkageError error) {
            // The new holder is stored only if the slot is still empty; the caller then gets
            // whichever holder is there.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Each call rethrows a stored error, so a link that failed once keeps failing the same
            // way.
            if (error != null) throw error;
            return value;
        }
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; a target of another type is rejected here
                // and, like any non-Error, wrapped in BootstrapMethodError below.
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (final Error e) { throw e; }
            catch (final Throwable e) { throw new BootstrapMethodError(e); }
        }
        /**
         * Runs a bootstrap whose first parameter must be a Lookup, with at least two parameters,
         * and converts its result through an identity handle for the class in args[2].
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                final MethodHandle id = MethodHandles.identity((Class<?>) args[2]);
                return id.invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) { throw e; }
            catch (final Throwable e) { throw new BootstrapMethodError(e); }
        }
        /**
         * A LinkageError cause is returned directly; otherwise IncompatibleClassChangeError is the
         * default and the later tests override it for access, method and field failures.
         */
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            } else {
                java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) error = new java.lang.IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) error = new java.lang.NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) error = new java.lang.NoSuchFieldError(e.getMessage());
                // The new error's cause is the reflective exception's own cause when present, or
                // that exception itself.
                error.initCause((e.getCause() == null) ? e : e.getCause());
                return error;
            }
        }
        /**
         * The unchecked cast lets t, even a checked exception, escape without a throws clause;
         * callers write throw pass(t) because it never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
