/*
 * Wraps an iterator-style cursor taken from an owner object so that it can be read but not
 * changed. The constructor passes the owner to a call site that is resolved on first use, calls
 * F_() on what that returns, and keeps the result as the delegate. Reading methods forward to the
 * delegate, while c_ and remove always throw UnsupportedOperationException. The call site is
 * resolved by a bootstrap method that rebuilds a class name, a member name and a method descriptor
 * from an encoded string. Linkage$ caches the resolved handle, or the linkage error, in a static
 * atomic array.
 */
package gnu.trove.unmodifiable;

import gnu.trove.c.c.by;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bz implements gnu.trove.d.ai {
    /**
     * Delegate set once in the constructor; every forwarding method reads it.
     */
    gnu.trove.d.ai a;
    final by b;

    public bz(by owner) {
        this.b = owner;
        // site$0 invokes the resolved call site on the owner and gets a gnu.trove.f.ab, whose F_()
        // yields the cursor. Any error from resolving or invoking the site leaves the constructor
        // unchanged, so no instance is built.
        this.a = site$0(this.b).F_();
    }

    @Override
    public Object a() {
        return this.a.a();
    }

    @Override
    public int G_() {
        return this.a.G_();
    }

    @Override
    public void c() {
        this.a.c();
    }

    @Override
    public boolean hasNext() {
        return this.a.hasNext();
    }

    @Override
    public int c_(int value) {
        // Refused for every argument, so nothing can be written through this cursor.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        // Removal is refused the same way, and the delegate is never touched.
        throw new UnsupportedOperationException();
    }

    // Decodes the encoded member descriptor and binds it as a constant call site.
    private static Object TH(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int pass = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // state becomes 2 on the first pass, so the body runs once, and any failure ends
                // the loop in the BootstrapMethodError below.
                state = 2;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // Each seed packs two chars of the call-site name, with the odd-index char in the
                // high 16 bits; for example, chars 'A' and 'B' give 0x00420041. A name shorter
                // than eight chars throws ArrayIndexOutOfBoundsException, which the catch handles.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // The key words are remixed at the start of each block of eight chars, so the
                    // keystream depends on position as well as on the seeds; the 48 rounds use
                    // each of the four seeds twelve times.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // The int additions wrap on overflow; k0/k1 and k2/k3 are mixed as two
                            // separate pairs.
                            k1 += k0 + (k0 << 6 ^ k0 >> 8) + (seed[round % 4] + round);
                            k0 += k1 + (k1 << 6 ^ k1 >> 8) + (seed[round % 4] + round);
                            k3 += k2 + (k2 << 6 ^ k2 >> 8) + (seed[round % 4] + round);
                            k2 += k3 + (k3 << 6 ^ k3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take bits 16–31 of k0, 1 and 5 the low half of k1, 2 and 6
                    // bits 16–31 of k2, and 3 and 7 the low half of k3; the char cast keeps 16
                    // bits, and the XOR overwrites data in place.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) ((k0 >> 16) ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (k1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) ((k2 >> 16) ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (k3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) ((k0 >> 16) ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (k1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) ((k2 >> 16) ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (k3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded text, data[0] is a kind code, data[1] is the class-name length,
                // and the class name starts at index 2.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // Code 184 selects findStatic and any other code selects findVirtual. The
                // member-name length sits at data[1]+2, followed by the name, and the rest is the
                // descriptor. For example, data[1]=5 puts the class at 2..6; if data[7]=3, the
                // name is 8..10 and the descriptor runs from 11 to the end.
                switch (data[0]) {
                    case 184:
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bz.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), bz.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested call-site type; an incompatible type
                // throws WrongMethodTypeException, which is caught below.
                handle = found.asType(type);
            } catch (Exception error) {
                lastError = error;
                continue;
            }
            // A ConstantCallSite never changes its target, so caching the site in Linkage$ stays
            // valid.
            return new ConstantCallSite(handle);
        }
        Exception cause = lastError;
        // This Error passes through Linkage$.site unchanged; site$0 then stores it in cell 0, so
        // every later construction rethrows the same error.
        throw new BootstrapMethodError();
    }

    private static gnu.trove.f.ab site$0(Object owner) {
        // Cell 0 holds the resolved call site or the error from resolving it; once filled,
        // resolution is skipped.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap from handle$0 gets a fresh lookup, the name, the site type type$1
                // (Object to gnu.trove.f.ab) and the encoded string; site() checks the result.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "mobrnpCP", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (Object)gnu.trove.f.ab, which the Object parameter and the
            // cast supply and which site() verified.
            return (gnu.trove.f.ab) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, is rethrown without wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle, a static method of this class with the four-argument
        // type from type$0.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(bz.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become a matching LinkageError, so both failure paths
                // cache the same kind of error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(gnu.trove.f.ab.class, parameters);
    }

    /**
     * Cache entry holding either a resolved value or the LinkageError that resolving it raised;
     * get() gives the error priority.
     */
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so in a race the first entry stays and every
            // caller receives that entry, even one whose own attempt differed.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type in
                // arguments[2], so a later invokeExact cannot fail on type. Errors pass through as
                // they are; other throwables are wrapped in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as it is. Otherwise a subclass is chosen
            // from the exception type, defaulting to IncompatibleClassChangeError; for example, a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError caused by it.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so any Throwable leaves unwrapped without a
            // throws clause; the RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
