/*
 * Iterates the entries of an aI view without allowing changes to them. The constructor turns the
 * view into a gnu.trove.f.I through site$0 and takes that map's g() iterator. a(), cE_(), c() and
 * hasNext() forward to that iterator, while a(double) and remove() throw
 * UnsupportedOperationException. site$0 is resolved the same way as in aI: a bootstrap handle and
 * one call site are linked once and kept, together with any LinkageError, in the two atomic cells
 * of Linkage$.
 */
package gnu.trove.c.c;

class aJ implements gnu.trove.d.N {
    /**
     * The underlying iterator that every read goes to; it is assigned once, in the constructor.
     */
    gnu.trove.d.N a;
    final aI b;

    aJ(aI m) {
        this.b = m;
        // Calling m.g() here would construct another aJ and recurse without end, so the iterator
        // is taken from the map that site$0 yields.
        a = site$0(m).g();
    }

    /**
     * Reads and moves go straight to a, so position and end-of-data behaviour are those of the
     * underlying iterator.
     */
    public int a() {
        return a.a();
    }

    public double cE_() {
        return a.cE_();
    }

    public void c() {
        a.c();
    }

    public boolean hasNext() {
        return a.hasNext();
    }

    /**
     * This method and remove() throw before reaching a, so neither the current entry nor the map
     * changes.
     */
    public double a(double val) {
        throw new UnsupportedOperationException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    // Decodes the packed owner, name and descriptor from span and binds the resolved method as a constant call site.
    private static Object tT(java.lang.invoke.MethodHandles.Lookup lookup, String type, java.lang.invoke.MethodType mt,
            String span) {
        Exception failure = null;

        // The counter is cleared at the start of the pass, so there is exactly one attempt: it
        // either returns a call site or ends in BootstrapMethodError.
        short configure = 2;

        for (; configure != 0;) {
            try {
                configure = 0;

                int secondHigh,
                        firstLow,
                        secondLow,
                        firstHigh = secondHigh = firstLow = secondLow = 0;

                // The key packs chars 0–7 of type into four ints, with the odd-position char in
                // the high 16 bits; fewer than eight chars makes this throw.
                int[] key = new int[4];

                char[] keyChars = type.toCharArray();

                key[0] = (int) keyChars[1] << 16 | keyChars[0];
                key[1] = (int) keyChars[3] << 16 | keyChars[2];
                key[2] = (int) keyChars[5] << 16 | keyChars[4];
                key[3] = (int) keyChars[7] << 16 | keyChars[6];

                char[] data = span.toCharArray();

                // A fresh keystream block is mixed every eight chars, and the four running ints
                // carry state forward, so each char depends on all the blocks before it.
                for (int index = 0, length = data.length, round; index < length; ++index) {
                    if ((index % 8) == 0) {
                        for (round = 0; round <= 47; ++round) {
                            firstLow += firstHigh + ((firstHigh << 6) ^ (firstHigh >> 8)) + (key[round % 4] + round);
                            firstHigh += firstLow + ((firstLow << 6) ^ (firstLow >> 8)) + (key[round % 4] + round);
                            secondLow += secondHigh + ((secondHigh << 6) ^ (secondHigh >> 8)) + (key[round % 4] + round);
                            secondHigh += secondLow + ((secondLow << 6) ^ (secondLow >> 8)) + (key[round % 4] + round);
                        }
                    }
                    // Each position in the block XORs with a fixed 16-bit slice of one running
                    // int, and the char cast keeps just the low 16 bits of the result.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (data[index] ^ (firstHigh >> 16));
                            break;
                        case 1:
                            data[index] = (char) (data[index] ^ firstLow);
                            break;
                        case 2:
                            data[index] = (char) (data[index] ^ (secondHigh >> 16));
                            break;
                        case 3:
                            data[index] = (char) (data[index] ^ secondLow);
                            break;
                        case 4:
                            data[index] = (char) (data[index] ^ (firstHigh >> 16));
                            break;
                        case 5:
                            data[index] = (char) (data[index] ^ firstLow);
                            break;
                        case 6:
                            data[index] = (char) (data[index] ^ (secondHigh >> 16));
                            break;
                        case 7:
                            data[index] = (char) (data[index] ^ secondLow);
                            break;
                        default:
                            break;
                    }
                }

                // data[1] gives the owner name length n. The method name length is at data[2+n],
                // followed by the name and then the descriptor, which runs to the end of data.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));

                java.lang.invoke.MethodHandle target = null;

                switch (data[0]) {
                    case '\u00b8': {
                        target = lookup.findStatic(owner, new String(data, 2 + 1 + data[1], data[2 + data[1]]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(data, 1 + data[1] + data[2 + data[1]] + 2, data.length
                                                - (1 + data[1] + data[2 + data[1]] + 2)),
                                        aJ.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = lookup.findVirtual(owner, new String(data, 2 + 1 + data[1], data[2 + data[1]]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(data, 1 + data[1] + data[2 + data[1]] + 2, data.length
                                                - (1 + data[1] + data[2 + data[1]] + 2)),
                                        aJ.class.getClassLoader()));
                        break;

                    }
                }

                // Adapting to mt lets the invokeExact in site$0 match its fixed (Object) shape.
                target = target.asType(mt);

                return new java.lang.invoke.ConstantCallSite(target);
            } catch (Exception exception) {
                failure = exception;
                continue;

            }
        }

        Exception lastFailure = failure;

        throw new BootstrapMethodError();

    }

    private static gnu.trove.f.I site$0(Object owner) {

        // Cell 0 links the call site once, and every later call reuses it, or rethrows the
        // LinkageError stored for it.
        Linkage$ linked = Linkage$.cells.get(0);

        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // The static types must match type$1 exactly, which is why the argument is an Object
            // and the result is cast to gnu.trove.f.I.
            return (gnu.trove.f.I) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static final java.lang.invoke.MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle. Reflective lookup failures are stored as the matching
        // LinkageError.
        Linkage$ linked = Linkage$.cells.get(1);

        if (linked == null) {
            try {
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(aJ.class, "",
                        type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class, String.class });
    }

    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(gnu.trove.f.I.class, new Class<?>[] { Object.class });
    }

    private final static class Linkage$ {
        /**
         * Two slots: 0 for the call site and 1 for the bootstrap handle.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(
                2);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first stored entry wins, and every caller gets that entry back, even if its own
            // attempt produced a different result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));

            return cells.get(cell);
        }

        final Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            Object made;

            try {
                // The result must be a CallSite typed exactly as arguments[2]. Errors pass
                // through, and other throwables become BootstrapMethodError.
                made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {

            Object made;

            try {

                // This requires a Lookup as the first of at least two bootstrap parameters, and
                // converts the result to class arguments[2] through an identity handle.
                if (!(bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();

                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]);

                made = identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;

        }

        static final LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is reused directly, and otherwise the exception type picks the
            // matching Error subclass.
            if ((exception.getCause()) instanceof LinkageError)
                return (LinkageError) exception.getCause();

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

            error.initCause(exception.getCause() != null ? exception.getCause() : exception);

            return error;
        }

        @SuppressWarnings("unchecked")
        static final <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;

        }
    }
}
