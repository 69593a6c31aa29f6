/*
 * Records whether any byte offered to it passes a check against its owner. Each call to a(byte)
 * runs the check through a call site that is built on first use. That call site is cached, along
 * with the bootstrap handle, in a two-cell atomic array. A match sets the flag, and a() reports
 * it. The flag starts false and nothing here clears it, so one instance answers for all values
 * seen since it was made.
 */
package gnu.trove.set;

import gnu.trove.g.h;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class c_2 implements h {

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    // set once any checked value matched
    boolean a;

    /**
     * Owner passed along with each value to the check; fixed at construction.
     */
    final a b;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    c_2(a owner) {
        this.b = owner;
        // Starting false means an instance that sees no values, or no matching ones, reports
        // false.
        a = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Iteration
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean a(byte value) {
        // A miss leaves the flag as it was, so one match anywhere keeps a() true.
        if (contains(this.b, value)) {
            a = true;
        }
        // Returns true on every call, whatever the check gives, so the result never signals a
        // stop.
        return true;
    }

    /**
     * Meaningful only after the values have been offered through a(byte).
     */
    public boolean a() {
        return a;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bootstrap
    ///////////////////////////////////////////////////////////////////////////

    // Decodes the packed method reference and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String data) {
        try {
            // Four key words come from the first eight key chars, paired low char then high; a
            // shorter key fails inside the try and ends as BootstrapMethodError.
            int[] keyWords = new int[]{0, 0, 0, 0};
            char[] chars = key.toCharArray();
            keyWords[0] = (chars[1] << 16) | chars[0];
            keyWords[1] = (chars[3] << 16) | chars[2];
            keyWords[2] = (chars[5] << 16) | chars[4];
            keyWords[3] = (chars[7] << 16) | chars[6];
            int state0 = 0, state1 = 0, state2 = 0, state3 = 0, length, index;
            chars = data.toCharArray();
            // The 48-round mix reruns at each index divisible by 8, continuing from the previous
            // state, and each char is XORed with 16 bits chosen by its position mod 8.
            for (length = chars.length, index = 0; index < length; ++index) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (keyWords[round % 4] + round);
                        state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (keyWords[round % 4] + round);
                        state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (keyWords[round % 4] + round);
                        state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (keyWords[round % 4] + round);
                    }
                }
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
            // After unmasking, the record holds a selector, the class-name length n, the class
            // name, the method-name length m, the method name, and the descriptor to the end. For
            // example, n = 4 and m = 2 put the name at index 7 and the descriptor at index 9.
            Class<?> targetClass = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            // 184 selects findStatic; any other selector selects findVirtual.
            switch (chars[0]) {
                case 184:
                    handle = lookup.findStatic(targetClass,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    c_2.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(targetClass,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    c_2.class.getClassLoader()));
                    break;
            }
            // The handle is adapted to the requested type and frozen in a ConstantCallSite; any
            // Exception on the way becomes a BootstrapMethodError with no cause.
            handle = handle.asType(type);
            return new ConstantCallSite(handle);
        }
        catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }
    
    /**
     * Per-cell record of a linked value or its LinkageError, with the first stored result winning.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        static {
            // Cell 0 holds the contains call site, cell 1 the bootstrap handle.
            cells = new AtomicReferenceArray<>(2);
        }
    
        final Object value;
        final LinkageError error;
    
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Losing a race leaves the earlier record in place, and the caller gets that record
            // back.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
    
        Object get() {
            // A stored failure is thrown again on each call.
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * Rejects a result that is not a CallSite or whose target type differs from the requested
         * type; throwables other than Errors are wrapped.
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
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result to the class in arguments[2].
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
         * Maps a reflective exception to the corresponding LinkageError, reusing a LinkageError
         * cause when one is present and otherwise attaching the cause or the exception itself.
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
         * Rethrows any throwable without wrapping; the erased cast to T hides checked exceptions
         * from the compiler.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Matches the (Object, byte) call in contains; site() rejects a target of any other type.
     */
    private static MethodType objectByteToBooleanType() {
        return MethodType.methodType(boolean.class, new Class<?>[] {
                Object.class,
                byte.class
        });
    }

    private static boolean contains(Object owner, byte value) {
        // Built on first use and cached in cell 0, with a LinkageError cached in its place if
        // linking fails.
        CallSiteLinker linker_ = CallSiteLinker.cells.get(0);
        if (linker_ == null) {
            try {
                Object site = CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        objectByteToBooleanType(),
                        ""
                );
                linker_ = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError e) {
                linker_ = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // The byte stays primitive and the result is cast to boolean so that invokeExact sees
            // exactly (Object,byte)boolean.
            return (boolean) ((CallSite)linker_.get()).getTarget().invokeExact(owner, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Finds this class's static bootstrap with the four-parameter type once, caching either the
     * handle or the converted failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker_ = CallSiteLinker.cells.get(1);
        if (linker_ == null) {
            try {
                linker_ = CallSiteLinker.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                c_2.class,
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
}
