/*
 * Walks a chain of d_2 links one byte at a time, starting at the owner's d_3 link, and can unlink
 * the link it last returned. Field a holds the link to read next and b holds the last one
 * returned. a() reads the value, records the link in b and advances a, while remove() passes the
 * owner and b to unlink and then clears b. Every link test, value read, advance and unlink goes
 * through a private static helper. Each helper builds a call site on first use, caches it (or its
 * linkage failure) in a shared atomic array cell, and then invokes its target exactly.
 */
package gnu.trove.set;

import gnu.trove.d.g;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class b_2 implements g {

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    // link whose value is returned next
    d_2 a;
    // link returned last, cleared once removed
    d_2 b;

    /**
     * Owner that supplies the starting link through d_3 and is handed to unlink on each removal;
     * being final, one iterator stays bound to one owner.
     */
    final a c;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    b_2(a owner) {
        // The owner is stored before its d_3 is read, so iteration begins at whatever link d_3
        // holds at construction; later changes to d_3 are not seen.
        this.c = owner;
        this.a = this.c.d_3;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Iteration
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public byte a() {
        // The end check runs before any field changes, so a call that throws leaves a and b
        // exactly as they were and a pending remove() still works.
        if (isAtEnd(a)) {
            throw new NoSuchElementException();
        }
        byte value = getValue(a);
        // b takes the link just read before a moves on, so remove() unlinks exactly the link whose
        // value this call returned.
        b = a;
        a = getNext(a);
        return value;
    }

    @Override
    public boolean hasNext() {
        // Delegates to a linked boolean check on the current link; it uses its own cached call
        // site, separate from the isAtEnd check used by a().
        return hasMore(a);
    }

    @Override
    public void remove() {
        // b is null before the first a() call and again right after a removal, so removing before
        // reading or twice in a row fails here.
        if (b == null) {
            throw new IllegalStateException();
        }
        unlink(c, b);
        // Clearing b makes a second remove() without an intervening a() throw instead of unlinking
        // the same link again; a already points past the removed link, so iteration continues from
        // there.
        b = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bootstrap
    ///////////////////////////////////////////////////////////////////////////

    // Decodes the packed method reference and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String data) {
        try {
            // The first eight key chars are packed in pairs, low char first, into four 32-bit
            // words; a key shorter than eight chars throws inside the try and surfaces as
            // BootstrapMethodError.
            int[] keyWords = new int[]{0, 0, 0, 0};
            char[] chars = key.toCharArray();
            keyWords[0] = (chars[1] << 16) | chars[0];
            keyWords[1] = (chars[3] << 16) | chars[2];
            keyWords[2] = (chars[5] << 16) | chars[4];
            keyWords[3] = (chars[7] << 16) | chars[6];
            int state0 = 0, state1 = 0, state2 = 0, state3 = 0, length, index;
            chars = data.toCharArray();
            // At every index divisible by 8, the four int states get 48 more mixing rounds keyed
            // by keyWords[round % 4] + round; the state carries over between blocks, so each
            // block's mask depends on all earlier rounds.
            for (length = chars.length, index = 0; index < length; ++index) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (keyWords[round % 4] + round);
                        state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (keyWords[round % 4] + round);
                        state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (keyWords[round % 4] + round);
                        state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (keyWords[round % 4] + round);
                    }
                }
                // Each char is XORed with 16 bits of a state: positions 0 and 4 take the high half
                // of state0, 2 and 6 the high half of state2, 1 and 5 the low half of state1, 3
                // and 7 the low half of state3.
                switch (index % 8) {
                    case 0: chars[index] ^= (char)(state0 >> 16); break;
                    case 1: chars[index] ^= (char)state1; break;
                    case 2: chars[index] ^= (char)(state2 >> 16); break;
                    case 3: chars[index] ^= (char)state3; break;
                    case 4: chars[index] ^= (char)(state0 >> 16); break;
                    case 5: chars[index] ^= (char)state1; break;
                    case 6: chars[index] ^= (char)(state2 >> 16); break;
                    case 7: chars[index] ^= (char)state3; break;
                }
            }
            // The unmasked chars form a record: chars[0] is a selector, chars[1] the class-name
            // length n, then the class name, chars[n+2] the method-name length m, then the name,
            // then the descriptor to the end. For n = 5 and m = 3 the name starts at index 8 and
            // the descriptor at index 11.
            Class<?> targetClass = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            // A selector of 184 resolves a static method; every other value resolves a virtual
            // one, whose handle takes the receiver as its first parameter.
            switch (chars[0]) {
                case 184:
                    handle = lookup.findStatic(targetClass,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    b_2.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(targetClass,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    b_2.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the type the caller requested, and ConstantCallSite
            // fixes that target permanently; any exception in lookup or adaptation becomes a
            // BootstrapMethodError with no cause attached.
            handle = handle.asType(type);
            return new ConstantCallSite(handle);
        }
        catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }
    
    /**
     * Holds one linked result per cell, either a value or the LinkageError raised while producing
     * it. Only the first result stored in a cell is kept, so later calls replay the same outcome.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        static {
            // Six cells: 0 isAtEnd, 1 the bootstrap handle, 2 getValue, 3 getNext, 4 hasMore, 5
            // unlink.
            cells = new AtomicReferenceArray<>(6);
        }
    
        final Object value;
        final LinkageError error;
    
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so when threads race the first stored result
            // wins and every caller returns that stored record rather than its own.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
    
        Object get() {
            // A cached failure is rethrown on each use, so a helper that failed to link keeps
            // failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * Runs the bootstrap with lookup, name, type and data, and accepts the result only if it
         * is a CallSite whose target type equals arguments[2]. Errors pass through unchanged and
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        /**
         * Requires a bootstrap of at least two parameters with Lookup first. It then passes the
         * bootstrap's result through an identity handle for the class in arguments[2], converting
         * the value to that class or failing with a wrapped error.
         */
        static Object constant(MethodHandle bootstrap,Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, with the cause (or the exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    
        /**
         * The cast to T is erased, so any throwable, checked or not, is rethrown unwrapped; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Type of the one-argument boolean call sites; site() rejects a linked target whose type
     * differs from it.
     */
    private static MethodType objectToBooleanType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {
                Object.class
        });
    }

    private static boolean isAtEnd(Object link) {
        // On first use, or when another thread has not yet stored a result, the call site is built
        // and offered to cell 0; a LinkageError is stored instead so that it is rethrown on every
        // later call.
        CallSiteLinker linker_ = CallSiteLinker.cells.get(0);
        if (linker_ == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        objectToBooleanType(),
                        ""
                );
                linker_ = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (Object)boolean, hence the
            // Object parameter and the boolean cast; any throwable from the target propagates
            // unwrapped through pass.
            return (boolean) ((CallSite)linker_.get()).getTarget().invokeExact(link);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Resolves this class's static bootstrap once and caches it in cell 1. A reflective failure is
     * converted by failure() before caching, so every helper needing the handle sees the same
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker_ = CallSiteLinker.cells.get(1);
        if (linker_ == null) {
            try {
                linker_ = CallSiteLinker.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                b_2.class,
                                "",
                                bootstrapType()
                        ),
                        null);
            } catch (ReflectiveOperationException e) {
                linker_ = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker_.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class
        });
    }

    private static MethodType objectToByteType() {
        return MethodType.methodType(byte.class, new Class<?>[] {
                Object.class
        });
    }

    private static byte getValue(Object link) {
        // Same lazy pattern as isAtEnd, cached in cell 2, with an exact (Object)byte call.
        CallSiteLinker linker_ = CallSiteLinker.cells.get(2);
        if (linker_ == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        objectToByteType(),
                        ""
                );
                linker_ = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (byte) ((CallSite)linker_.get()).getTarget().invokeExact(link);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType objectToLinkerType() {
        return MethodType.methodType(d_2.class, new Class<?>[] {
                Object.class
        });
    }

    private static d_2 getNext(Object link) {
        // Cell 3; the target's return type must be exactly d_2 for invokeExact to match the
        // (Object)d_2 call type.
        CallSiteLinker linker_ = CallSiteLinker.cells.get(3);
        if (linker_ == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        objectToLinkerType(),
                        ""
                );
                linker_ = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (d_2) ((CallSite)linker_.get()).getTarget().invokeExact(link);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean hasMore(Object link) {
        // Uses its own cell 4 even though it shares the (Object)boolean type with isAtEnd, so the
        // two checks link independently.
        CallSiteLinker linker_ = CallSiteLinker.cells.get(4);
        if (linker_ == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        objectToBooleanType(),
                        ""
                );
                linker_ = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite)linker_.get()).getTarget().invokeExact(link);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType objectsToVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                Object.class,
                Object.class
        });
    }

    private static void unlink(Object value, Object node) {
        // Cell 5; owner and link go in as two Object arguments with no result, matching the
        // (Object,Object)void type.
        CallSiteLinker linker_ = CallSiteLinker.cells.get(5);
        if (linker_ == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        objectsToVoidType(),
                        ""
                );
                linker_ = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            ((CallSite)linker_.get()).getTarget().invokeExact(value, node);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
}
