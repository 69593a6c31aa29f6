/*
 * Iterates the char values of an fl backing table and supports removing the current entry. a()
 * calls the inherited b() and then returns the char in d.v at slot c. remove() compares the
 * inherited field b with the count read through getModCount(a), removes slot c between a lock call
 * and an unlock call, and then lowers b by one. Each helper that touches the owner links a call
 * site on first use through bootstrap and caches it in its own slot of CallSiteLinker.cells, so
 * later calls skip linking.
 */
package gnu.trove.f.b;

import java.util.ConcurrentModificationException;

public class fp extends gnu.trove.c.a.J implements gnu.trove.d.p {

    /**
     * Backing table: a() reads its v array and remove() passes it to removeAt.
     */
    final fl d;

    public fp(fl backing, gnu.trove.c.a.ab owner) {
        // The owner goes only to the superclass constructor; this class reads it back as the
        // inherited field a.
        super(owner);
        this.d = backing;
    }

    @Override
    public char a() {
        // b() runs before the array read, so any check it makes happens before slot c is used.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // If b differs from the count read through getModCount(a), the method throws here, before
        // any lock is taken or any entry is removed.
        if (b != getModCount(a)) {
            throw new ConcurrentModificationException();
        } 

        // lockRemoval runs before removeAt, and the finally block makes unlockRemoval(a, false)
        // run even when removeAt throws.
        try {
            lockRemoval(a);
            removeAt(d, c);
        }
        finally {
            unlockRemoval(a, false);
        }
            
        // b is lowered only after the removal and unlock finish; if removeAt throws, b stays
        // unchanged.
        b--;
    }

    // Decodes the target's owner, name and descriptor from the spec, keyed by the call site name,
    // and binds a constant call site to the resolved method.
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String spec) {
        java.lang.invoke.MethodHandle handle;
        try {
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            // Packs the first eight characters of name into four ints, two characters each, with
            // the lower-index character in the low 16 bits: 'a' (0x61) then 'b' (0x62) give key[0]
            // = 0x00620061. A name shorter than eight characters throws an index exception, which
            // the catch turns into BootstrapMethodError.
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = spec.toCharArray();
            int length = chars.length;
            // At index 0, 8, 16 and so on, the four accumulators advance through 48 mixing rounds
            // that add key[round % 4] + round. State carries over between blocks, so each block of
            // eight characters is XORed with new values.
            for (int index = 0; index < length; index++) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                        first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                        fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                        third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the top 16 bits of first, 1 and 5 the low 16 bits of
                // second (the char cast drops the rest), 2 and 6 the top of third, and 3 and 7 the
                // low of fourth. The default branch is never reached, because index % 8 is always
                // 0 to 7.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (first >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (second ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (third >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (fourth ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (first >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (second ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (third >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (fourth ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // Layout of the result: chars[0] picks the lookup kind, chars[1] is the owner-name
            // length L with the name at 2..L+1, chars[L+2] is the method-name length N with the
            // name at L+3, and the descriptor fills the rest. With L=5 and N=3, the owner is at
            // 2..6, the method name at 8..10, and the descriptor starts at 11.
            java.lang.Class<?> owner = java.lang.Class.forName(new java.lang.String(chars, 2, chars[1]));
            java.lang.invoke.MethodHandle target;
            switch (chars[0]) {
                // 0xB8 is the invokestatic opcode
                case '\u00b8':
                    // The descriptor is parsed with this class's loader, so the types it names
                    // resolve as they do for fp.
                    target = lookup.findStatic(owner, new java.lang.String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), fp.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new java.lang.String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), fp.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the requested call-site type; an incompatible type
            // throws and is caught below.
            handle = target.asType(type);
        } catch (java.lang.Exception e) {
            // Any Exception from decoding, lookup or adaptation becomes a BootstrapMethodError
            // with no cause, while Errors pass through unwrapped.
            throw new java.lang.BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so the lookup happens once per call site.
        return new java.lang.invoke.ConstantCallSite(handle);
    }
    // Holds one lazily linked call site or bootstrap handle per slot, or the error raised while linking it.
    private static final class CallSiteLinker {

        /**
         * Five slots: 0 mod count, 1 bootstrap handle, 2 lockRemoval, 3 removeAt and 4
         * unlockRemoval.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(5);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores an entry only when the slot is still empty, and the slot is read
         * back afterwards, so racing threads all use the first stored entry, whether it holds a
         * success or a failure.
         */
        static CallSiteLinker keep(int tag, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(tag, null, new CallSiteLinker(value, error));
            return cells.get(tag);
        }

        /**
         * A stored error is thrown again on every later call, so a failed link is never retried.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Runs the bootstrap handle with args and accepts only a CallSite whose target type equals
         * args[2], the requested MethodType. A wrong type or non-CallSite result throws, and those
         * runtime exceptions are wrapped in BootstrapMethodError by the second catch, while Errors
         * pass unchanged.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
            try {
                Object cs = mh.invokeWithArguments(args);
                if ((cs instanceof java.lang.invoke.CallSite)) {
                    if (((java.lang.invoke.CallSite)cs).getTarget().type().equals(args[2])) {
                        return cs;
                    } else {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                } else {
                    throw new java.lang.ClassCastException();
                }
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(mh.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        /**
         * Returns the cause itself when it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
         * Error types, and any other exception to IncompatibleClassChangeError. The cause is set
         * to ex's cause, or to ex when it has none.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if ((ex.getCause() instanceof java.lang.LinkageError)) {
                return (java.lang.LinkageError)ex.getCause();
            } else {
                LinkageError err = new java.lang.IncompatibleClassChangeError(ex.getMessage());
                if ((ex instanceof java.lang.IllegalAccessException)) {
                    err = new java.lang.IllegalAccessError(ex.getMessage());

                }
                if ((ex instanceof java.lang.NoSuchMethodException)) {
                    err = new java.lang.NoSuchMethodError(ex.getMessage());

                }
                if ((ex instanceof java.lang.NoSuchFieldException)) {
                    err = new java.lang.NoSuchFieldError(ex.getMessage());

                }
                err.initCause((ex.getCause() == null) ? ex : ex.getCause());
                return err;
            }
        }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            // The cast to T is erased at run time, so checked exceptions escape unchanged; the
            // RuntimeException return type lets callers write throw pass(t).
            throw (T)t;
        }
    }
    /**
     * Slot 1 caches a handle to a static method of this class with bootstrapType. Lookup failures
     * are converted by failure and cached as well, so every later call throws the same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        gnu.trove.f.b.fp.CallSiteLinker r;
        r = gnu.trove.f.b.fp.CallSiteLinker.cells.get(1);
        if (r == null) {
            try {
                r = gnu.trove.f.b.fp.CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(gnu.trove.f.b.fp.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                r = gnu.trove.f.b.fp.CallSiteLinker.keep(1, null, gnu.trove.f.b.fp.CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError t) {
                r = gnu.trove.f.b.fp.CallSiteLinker.keep(1, null, t);
            }
        }

        return (java.lang.invoke.MethodHandle)r.get();
    }

    /**
     * Must match bootstrap's parameter list exactly (Lookup, String, MethodType, String returning
     * Object), or findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class);
    }

    /**
     * Links slot 0 on first call with type (Object)int and then invokes it. invokeExact needs the
     * call's static type to match exactly, which the Object parameter and the int cast provide;
     * changing either throws WrongMethodTypeException.
     */
    private static int getModCount(java.lang.Object o) {
        CallSiteLinker ss;
        ss = gnu.trove.f.b.fp.CallSiteLinker.cells.get(0);
        if (ss == null) {
            try {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(0, gnu.trove.f.b.fp.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", modCountType(), ""),  null);
            } catch (java.lang.LinkageError t) {
                // A linking failure is cached in slot 0, so later calls rethrow it from get().
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(0, null, t);
            }
        }
        try {
            return (int)((java.lang.invoke.CallSite)ss.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable t) {
            // Throwables from the target reach the caller unwrapped, including checked ones.
            throw gnu.trove.f.b.fp.CallSiteLinker.pass(t);
        }
    }

    private static java.lang.invoke.MethodType modCountType() {
        return java.lang.invoke.MethodType.methodType(int.class, java.lang.Object.class);
    }

    /**
     * Slot 2, with type (Object)void; the call passes o typed as Object so invokeExact matches.
     */
    private static void lockRemoval(java.lang.Object o) {
        gnu.trove.f.b.fp.CallSiteLinker ss;
        ss = gnu.trove.f.b.fp.CallSiteLinker.cells.get(2);
        if (ss == null) {
            try {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(2, gnu.trove.f.b.fp.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", lockType(), ""),  null);
            } catch (java.lang.LinkageError t) {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(2, null, t);
            }
        }

        try {
            ((java.lang.invoke.CallSite)ss.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.b.fp.CallSiteLinker.pass(t);
        }
    }

    private static java.lang.invoke.MethodType lockType() {
        return java.lang.invoke.MethodType.methodType(void.class, java.lang.Object.class);
    }

    /**
     * Slot 3, with type (Object,int)void; the index is passed as a primitive int to keep the exact
     * type.
     */
    private static void removeAt(java.lang.Object o, int i) {
        gnu.trove.f.b.fp.CallSiteLinker ss;
        ss = gnu.trove.f.b.fp.CallSiteLinker.cells.get(3);
        if (ss == null) {
            try {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(3, gnu.trove.f.b.fp.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", removeAtType(), ""),  null);
            } catch (java.lang.LinkageError t) {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(3, null, t);
            }
        }

        try {
            ((java.lang.invoke.CallSite)ss.get()).getTarget().invokeExact(o,i);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.b.fp.CallSiteLinker.pass(t);
        }
    }

    private static java.lang.invoke.MethodType removeAtType() {
        return java.lang.invoke.MethodType.methodType(void.class, java.lang.Object.class, int.class);
    }

    /**
     * Slot 4, with type (Object,boolean)void; remove() always passes false here.
     */
    private static void unlockRemoval(java.lang.Object o, boolean b) {
        gnu.trove.f.b.fp.CallSiteLinker ss;
        ss = gnu.trove.f.b.fp.CallSiteLinker.cells.get(4);
        if (ss == null) {
            try {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(4, gnu.trove.f.b.fp.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", unlockType(), ""),  null);
            } catch (java.lang.LinkageError t) {
                ss = gnu.trove.f.b.fp.CallSiteLinker.keep(4, null, t);
            }
        }

        try {
            ((java.lang.invoke.CallSite)ss.get()).getTarget().invokeExact(o,b);
        } catch (java.lang.Throwable t) {
            throw gnu.trove.f.b.fp.CallSiteLinker.pass(t);
        }
    }

    private static java.lang.invoke.MethodType unlockType() {
        return java.lang.invoke.MethodType.methodType(void.class, java.lang.Object.class, boolean.class);
    }
 }
