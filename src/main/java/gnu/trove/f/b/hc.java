/*
 * A cursor over the entries of a gY map, reading a long from d.b and a float from d.v at the same
 * inherited index c. a(float) overwrites the float at that index and returns the old one. remove
 * first compares the inherited counter b with site$0 applied to the inherited field a and throws
 * ConcurrentModificationException on a mismatch. It then runs site$1 and site$2, always runs
 * site$3, and lowers b by one after a successful removal. The call helpers link lazily through a
 * Linkage$ cache with five slots and a bootstrap of this class, as described at each helper.
 */
package gnu.trove.f.b;

import java.util.ConcurrentModificationException;

class hc
extends gnu.trove.c.a.J implements gnu.trove.d.Y {

    /**
     * The map whose b and v arrays are read and written at index c; the superclass receives the
     * hash argument instead, and the two can be different objects.
     */
    final gY d;


    hc(final gY map, final gY hash) {

        super(hash);
        this.d = map;
    }


    /**
     * Delegates to the inherited b().
     */
    @Override
    public void c() {

        b();
    }


    @Override
    public long a() {

        return this.d.b[this.c];
    }


    @Override
    public float dp_() {

        return this.d.v[this.c];
    }


    /**
     * Reads the old float through dp_ before overwriting it: for a slot holding 1.5f, a(2.0f)
     * stores 2.0f and returns 1.5f.
     */
    @Override
    public float a(final float v) {

        final float old = dp_();
        this.d.v[this.c] = v;
        return old;
    }


    @Override
    public void remove() {

        // A mismatch means b and what site$0 reports for a have drifted apart, so the method
        // throws before anything is changed.
        if (this.b != site$0(this.a)) {
            throw new ConcurrentModificationException();
        }
        // The finally block runs site$3 with false even when site$1 or site$2 throws, so that call
        // is never skipped.
        try {
            site$1(this.a);
            site$2(this.d, this.c);
        } finally {
            site$3(this.a, false);
        }
        // Reached only when site$1 and site$2 both complete, so b is not lowered after a failed
        // removal.
        -- this.b;
    }

    // Bootstrap for the call sites below: decodes the packed owner, name and descriptor and binds the resolved method.
    private static java.lang.Object
    sG(final java.lang.invoke.MethodHandles.Lookup lookup,
        final java.lang.String name,
        final java.lang.invoke.MethodType type,
        final java.lang.String encoded)
        {
        int reserved = 0;
        java.lang.Object lastError = null;
        int state = 0;
        java.lang.Exception failure = null;
        // Runs at most once: state is set to 2 inside the try, so a caught exception leaves the
        // loop and ends in BootstrapMethodError.
        while (state == 0) {
            java.lang.invoke.MethodHandle handle;
            try {
                
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                // Packs the name's first eight characters into four ints, each holding the
                // higher-index character in its upper 16 bits; the name therefore needs at least
                // eight characters.
                key[0] = (keyChars[1] << 16) | keyChars[0];
                key[1] = (keyChars[3] << 16) | keyChars[2];
                key[2] = (keyChars[5] << 16) | keyChars[4];
                key[3] = (keyChars[7] << 16) | keyChars[6];
                char[] chars = encoded.toCharArray();
                final int length = chars.length;
                // Every eight characters the accumulators get 48 more keyed rounds. Each character
                // is then XORed with one accumulator, alternating between the upper half of mix0
                // or mix2 and the low bits of mix1 or mix3. Since the accumulators carry over
                // between blocks, the result for a block depends on every block before it.
                for (int index = 0; index < length; ++ index) {
                    if ((index % 8) == 0) {
                        int round = 0;
                        while (round <= 47) {
                            mix1 += mix0 + ((mix0 << 6) ^ (mix0 >> 8)) + (key[round % 4] + round);
                            mix0 += mix1 + ((mix1 << 6) ^ (mix1 >> 8)) + (key[round % 4] + round);
                            mix3 += mix2 + ((mix2 << 6) ^ (mix2 >> 8)) + (key[round % 4] + round);
                            mix2 += mix3 + ((mix3 << 6) ^ (mix3 >> 8)) + (key[round % 4] + round);
                            ++ round;
                        }
                    }
                    switch (index % 8) {
                        case 0 : 
                            chars[index] = (char)(mix0 >> 16 ^ chars[index]);
                            break;
                        case 1 : 
                            chars[index] = (char)(mix1 ^ chars[index]);
                            break;
                        case 2 : 
                            chars[index] = (char)(mix2 >> 16 ^ chars[index]);
                            break;
                        case 3 : 
                            chars[index] = (char)(mix3 ^ chars[index]);
                            break;
                        case 4 : 
                            chars[index] = (char)(mix0 >> 16 ^ chars[index]);
                            break;
                        case 5 : 
                            chars[index] = (char)(mix1 ^ chars[index]);
                            break;
                        case 6 : 
                            chars[index] = (char)(mix2 >> 16 ^ chars[index]);
                            break;
                        case 7 : 
                            chars[index] = (char)(mix3 ^ chars[index]);
                            break;
                    }
                }
                // The class name is read from index 2 with length chars[1]. The method-name length
                // sits right after it, followed by the method name, and the remainder is the
                // descriptor, resolved with this class's loader.
                final java.lang.Class target = java.lang.Class.forName(new java.lang.String(chars, 2, chars[1]));
                // Only a kind of 184 uses findStatic; every other kind uses findVirtual, whose
                // handle expects the receiver first.
                switch (chars[0]) {
                    case 184 : 
                        handle = lookup.findStatic(target,
                            new java.lang.String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                new java.lang.String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                                     chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                hc.class.getClassLoader()));
                        break;
                    default : 
                        handle = lookup.findVirtual(target,
                            new java.lang.String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                new java.lang.String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                                     chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                hc.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the requested type before the ConstantCallSite is
                // built, so Linkage$.site's type check sees an exact match.
                handle = handle.asType(type);
            } catch (java.lang.Exception caught) {
                failure = caught;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(handle);
        }
        lastError = failure;
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Invokes the call site in slot 0 with one Object argument and returns its int result, linking
     * it on first use. A linkage failure is cached and rethrown on every later call.
     */
    private static int site$0(final java.lang.Object arg) {
        Linkage$ _linkage;
        _linkage = Linkage$.cells.get(0);
        if (_linkage == null) {
            try {
                _linkage = Linkage$.keep(0,
                    Linkage$.site(handle$0(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch (final java.lang.LinkageError error) {
                _linkage = Linkage$.keep(0, null, error);
            }
        }
        try {
        return (int) ((java.lang.invoke.CallSite) _linkage.get()).getTarget()
            .invokeExact(arg);
        } catch (java.lang.Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds a static method of this class with the bootstrap shape of type$0 and caches it in slot
     * 1; every site helper uses this handle to link its call site.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ _linkage;
        _linkage = Linkage$.cells.get(1);
        if (_linkage == null) {
            try {
                _linkage = Linkage$.keep(1,
                    java.lang.invoke.MethodHandles
                    .lookup().findStatic(hc.class, "",
                    type$0()), null);
            } catch (
                final java.lang.ReflectiveOperationException thrown) {
                _linkage = Linkage$.keep(1, null,
                    Linkage$.failure(thrown));
            } catch (final java.lang.LinkageError error) {
                _linkage = Linkage$.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) _linkage.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.String.class);
    }

    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(int.class,
            java.lang.Object.class);
    }

    /**
     * Slot 2 call site with one Object argument and no result, linked and cached the same way as
     * site$0.
     */
    private static void site$1(final java.lang.Object arg) {
        Linkage$ _linkage;
        _linkage = Linkage$.cells.get(2);
        if (_linkage == null) {
            try {
                _linkage = Linkage$.keep(2,
                    Linkage$.site(handle$0(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        type$2(), ""), null);
            } catch (final java.lang.LinkageError error) {
                _linkage = Linkage$.keep(2, null, error);
            }
        }
        try {
        ((java.lang.invoke.CallSite) _linkage.get()).getTarget().invokeExact(arg);
        } catch (java.lang.Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        return java.lang.invoke.MethodType.methodType(void.class,
            java.lang.Object.class);
    }

    /**
     * Slot 3 call site taking an Object and a primitive int, matching type$3 so invokeExact needs
     * no conversion.
     */
    private static void site$2(final java.lang.Object arg, final int value) {
        Linkage$ _linkage;
        _linkage = Linkage$.cells.get(3);
        if (_linkage == null) {
            try {
                _linkage = Linkage$.keep(3,
                    Linkage$.site(handle$0(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        type$3(), ""), null);
            } catch (final java.lang.LinkageError error) {
                _linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
        ((java.lang.invoke.CallSite) _linkage.get()).getTarget().invokeExact(arg,
            value);
        } catch (java.lang.Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        return java.lang.invoke.MethodType.methodType(void.class,
            java.lang.Object.class, int.class);
    }

    /**
     * Slot 4 call site taking an Object and a primitive boolean, matching type$4.
     */
    private static void site$3(final java.lang.Object arg, final boolean value) {
        Linkage$ _linkage;
        _linkage = Linkage$.cells.get(4);
        if (_linkage == null) {
            try {
                _linkage = Linkage$.keep(4,
                    Linkage$.site(handle$0(),
                        java.lang.invoke.MethodHandles.lookup(), "",
                        type$4(), ""), null);
            } catch (final java.lang.LinkageError error) {
                _linkage = Linkage$.keep(4, null, error);
            }
        }
        try {
        ((java.lang.invoke.CallSite) _linkage.get()).getTarget().invokeExact(arg,
            value);
        } catch (java.lang.Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(void.class,
            java.lang.Object.class, boolean.class);
    }

    // Caches each call site's resolved target or the linkage error it failed with.
    private static final class Linkage$ {

        /**
         * Five slots: 0 for site$0, 1 for the bootstrap handle, 2 for site$1, 3 for site$2 and 4
         * for site$3. Each slot is set at most once.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>
        cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);


        final Object value;

        final LinkageError error;


        Linkage$(final Object value, final LinkageError error) {

            this.value = value;
            this.error = error;
        }


        /**
         * Only the first entry stored in a slot survives; later callers get that entry back,
         * whether it holds a call site or an error.
         */
        static Linkage$ keep(final int cell, final Object value,
            final LinkageError error)
        {

            Linkage$ _linkage;
            cells.compareAndSet(cell, null,
                new Linkage$(value, error));
            _linkage = cells.get(cell);
            return _linkage;
        }


        /**
         * Throws the stored error if there is one, so a failed slot fails identically on every
         * use.
         */
        Object get() {

            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }


        /**
         * Runs the bootstrap with lookup, name, type and encoded, then rejects a result that isn't
         * a CallSite or whose target type differs from objects[2]. Non-Error throwables become
         * BootstrapMethodError, so callers only need to catch LinkageError.
         */
        static Object
        site(final java.lang.invoke.MethodHandle bootstrap,
             final Object... objects)
            {

            Object arg;
            try {
                arg = bootstrap.invokeWithArguments(objects);
                if (!(arg instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) arg).getTarget().type()
                    .equals(objects[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
            return arg;
        }


        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters. It then
         * converts the bootstrap's result to the Class in objects[2] through an identity handle;
         * errors are handled as in site.
         */
        static Object
        constant(final java.lang.invoke.MethodHandle bootstrap,
                 final Object... objects)
            {

            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles
                    .identity((java.lang.Class<?>) objects[2])
                    .invoke(bootstrap.invokeWithArguments(objects));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }


        /**
         * Maps a reflective failure to a LinkageError. An existing LinkageError cause wins;
         * otherwise access, method and field failures get their matching errors, and anything else
         * becomes IncompatibleClassChangeError, with the cause or the exception attached.
         */
        static java.lang.LinkageError
        failure(final java.lang.ReflectiveOperationException thrown) {

            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) thrown.getCause();
            }
            java.lang.LinkageError e =
                new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
                e = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchMethodException) {
                e = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchFieldException) {
                e = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return e;
        }


        /**
         * Erasure makes the cast to T unchecked, so the Throwable is rethrown unchanged whether it
         * is checked or not. The declared return only lets call sites write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown)
            throws T {

            throw (T) thrown;
        }

    }
}
