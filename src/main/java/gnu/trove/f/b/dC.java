/*
 * Builds text from float elements by appending each one to the StringBuilder a, with a separator
 * before every element except the first, tracked by the flag c. Both appends go through site$0 and
 * site$1, which link call sites on first use via handle$0 and the bootstrap Ck. Each site$ method
 * caches the site or the linking error in a slot of Linkage$.cells and then invokes the cached
 * target with the exact types from type$1 and type$2.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dC implements gnu.trove.g.I {
    /**
     * The StringBuilder holding the result.
     */
    final StringBuilder a;

    final dB b;

    /**
     * Flag indicating the first element is being appended.
     */
    private boolean c;

    /**
     * c starts true so the first call to a() adds no separator.
     */
    dC(dB ownerArg, StringBuilder builderArg) {
        b = ownerArg;
        a = builderArg;
        c = true;
    }

    @Override
    public boolean a(float element) {
        // Every element after the first is preceded by the string from bX$dz.
        if (c) {
            // Clearing c here sends every later call to the separator branch.
            c = false;
        } else {
            // The separator goes through site$0, whose target has type (Object,
            // Object)StringBuilder.
            site$0(a, bX$dz.y(""));
        }
        // The element is passed to site$1 as a primitive float, matching type$2 exactly.
        site$1(a, element);
        // Returns true for every element; nothing on this path signals a stop.
        return true;
    }

    // Decodes the extra argument with a key taken from the name, then resolves the
    // owner class, member name and descriptor it holds.
    private static Object Ck(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // attempt is set to 2 inside the try, so the loop runs its body once: a call site is
        // returned on success, and any exception leads to BootstrapMethodError.
        int attempt = 0;
        Exception failure = null;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int stateA = 0, stateB = 0, stateC = 0, stateD = 0;
                int[] key = new int[4];
                char[] seed = name.toCharArray();
                // The four key ints each combine two chars of name, the higher-index char shifted
                // into the upper 16 bits; fewer than eight chars makes this throw.
                key[0] = seed[1] << 16 | seed[0];
                key[1] = seed[3] << 16 | seed[2];
                key[2] = seed[5] << 16 | seed[4];
                key[3] = seed[7] << 16 | seed[6];

                char[] data = encoded.toCharArray();
                int length = data.length;
                // The state words are remixed over 48 rounds at the start of each eight-char
                // block; each char is XORed with the upper or lower 16 bits of one state word
                // according to its index modulo 8.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0: data[index] = (char) (stateA >> 16 ^ data[index]); break;
                        case 1: data[index] = (char) (stateB ^ data[index]); break;
                        case 2: data[index] = (char) (stateC >> 16 ^ data[index]); break;
                        case 3: data[index] = (char) (stateD ^ data[index]); break;
                        case 4: data[index] = (char) (stateA >> 16 ^ data[index]); break;
                        case 5: data[index] = (char) (stateB ^ data[index]); break;
                        case 6: data[index] = (char) (stateC >> 16 ^ data[index]); break;
                        case 7: data[index] = (char) (stateD ^ data[index]); break;
                        default: break;
                    }
                }

                // Layout after decoding: data[1] gives the class-name length (name from index 2),
                // the char at data[1]+2 gives the member-name length (name from data[1]+3), and
                // the remaining chars form the descriptor.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;

                // 0xB8 in data[0] chooses a static lookup; every other value chooses a virtual
                // one.
                switch (data[0]) {
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
                                dC.class.getClassLoader()));
                    break;
                    case 0xB8:
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
                                dC.class.getClassLoader()));
                    break;
                }

                // asType adapts the handle to the requested type so the returned site passes the
                // type check in Linkage$.site.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 caches the site used for the separator append.
     */
    private static StringBuilder site$0(Object receiver, Object value) {
        Linkage$ call_cell = Linkage$.cells.get(0);

        if (call_cell == null) {
            try {
                // Linking failures are stored in the slot and rethrown by get, now and on every
                // later call.
                call_cell = Linkage$.keep(0,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError err) {
                call_cell = Linkage$.keep(0, null, err);
            }
        }

        try {
            // The arguments and the cast must match type$1 exactly for invokeExact to accept the
            // call.
            return (StringBuilder) ((CallSite) call_cell.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 caches the bootstrap handle shared by both call sites; reflective failures become
        // a LinkageError through failure.
        Linkage$ call_cell = Linkage$.cells.get(1);

        if (call_cell == null) {
            try {
                call_cell = Linkage$.keep(1,
                    MethodHandles.lookup().findStatic(dC.class, "", type$0()), null);
            } catch (ReflectiveOperationException rflErr) {
                call_cell = Linkage$.keep(1, null, Linkage$.failure(rflErr));
            } catch (LinkageError linkage_err) {
                call_cell = Linkage$.keep(1, null, linkage_err);
            }
        }

        return (MethodHandle) call_cell.get();
    }

    private static MethodType type$0() {
        // Bootstrap signature matching Ck.
        return MethodType.methodType(
            Object.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType type$1() {
        return MethodType.methodType(
            StringBuilder.class,
            new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 2 caches the site that appends the float element.
     */
    private static StringBuilder site$1(Object receiver, float value) {
        Linkage$ call_cell = Linkage$.cells.get(2);

        if (call_cell == null) {
            try {
                call_cell = Linkage$.keep(2,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError err) {
                call_cell = Linkage$.keep(2, null, err);
            }
        }

        try {
            return (StringBuilder) ((CallSite) call_cell.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(
            StringBuilder.class,
            new Class<?>[] { Object.class, float.class });
    }

    private static final class Linkage$ {
        /**
         * Three slots: 0 and 2 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int _cell, Object _value, LinkageError _error) {
            // Only an empty slot is filled, so when threads race the first outcome stored is the
            // one every caller sees.
            cells.compareAndSet(_cell, null, new Linkage$(_value, _error));
            return cells.get(_cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle linkage, Object... args) {
            try {
                // Checks that the bootstrap returned a CallSite whose target type equals the
                // requested type in args[2]; non-Error throwables are wrapped in
                // BootstrapMethodError.
                Object result = linkage.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle linkage, Object... args) {
            try {
                // Accepts only bootstraps whose first of at least two parameters is a Lookup, and
                // casts the result to the class in args[2] through identity.
                if (linkage.type().parameterCount() < 2 || linkage.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(linkage.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException rflErr) {
            LinkageError linkage_err;

            // Turns a reflective exception into the matching LinkageError subclass, keeping a
            // LinkageError cause as is and attaching the cause, or the exception itself,
            // otherwise.
            if (rflErr.getCause() instanceof LinkageError) return (LinkageError)rflErr.getCause();

            linkage_err = new IncompatibleClassChangeError(rflErr.getMessage());

            if (rflErr instanceof IllegalAccessException)   linkage_err = new IllegalAccessError(rflErr.getMessage());
            if (rflErr instanceof NoSuchMethodException)    linkage_err = new NoSuchMethodError(rflErr.getMessage());
            if (rflErr instanceof NoSuchFieldException)     linkage_err = new NoSuchFieldError(rflErr.getMessage());

            linkage_err.initCause(rflErr.getCause() == null ? rflErr : rflErr.getCause());

            return linkage_err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
