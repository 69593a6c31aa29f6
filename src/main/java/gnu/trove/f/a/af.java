/*
 * Wraps an ac for the ag base, adding an iterator and two Object-keyed tests that each call
 * through a call site linked on first use rather than a direct call. The first call to either test
 * builds its CallSite by invoking the static bootstrap handle, and the result goes into a shared
 * three-slot atomic array that later calls reuse. The bootstrap derives a keystream from the first
 * eight characters of the call-site name and XORs it over the metadata string. It then reads a
 * selector, class name, method name and descriptor from the result to find the target handle. Link
 * failures are cached and rethrown on every later call.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class af extends ag {

    /**
     * Same object passed to super, kept here typed as ac so the call sites and the iterator
     * receive it directly.
     */
    final ac a;

    protected af(ac _wrap) {
        super(_wrap);
        this.a = _wrap;
    }

    @Override
    public Iterator iterator() { return new gnu.trove.d.a.a<>(a); }

    @Override
    public boolean a(Object ob) { return (a.t != callShortSite(a, ob)); }

    @Override
    public boolean b(Object ob) { return callBooleanSite(a, ob); }

    // Decodes the metadata with a key taken from the name, then resolves the class, method and descriptor it holds.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String meta) {
        MethodHandle handle;
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] seed = new int[4];
            char[] nameChars = name.toCharArray();
            // Each seed word packs two name characters with the higher-indexed one in the upper 16
            // bits; a name shorter than eight characters throws ArrayIndexOutOfBoundsException,
            // which the catch turns into BootstrapMethodError.
            seed[0] = nameChars[1] << 16 | nameChars[0];
            seed[1] = nameChars[3] << 16 | nameChars[2];
            seed[2] = nameChars[5] << 16 | nameChars[4];
            seed[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = meta.toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // The four states are remixed for 48 rounds before each block of eight characters
                // and are never reset, so each block's keystream depends on all earlier mixing.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[round % 4] + round);
                    }
                }
                // Positions 0-3 and 4-7 of a block reuse the same states: even positions take the
                // upper 16 bits of state0 or state2, odd positions the low bits of state1 or
                // state3, truncated by the char cast.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // After the XOR, chars[0] is the selector, chars[1] is the class-name length L, the
            // class name fills chars[2..L+1], chars[L+2] is the method-name length M, and the
            // descriptor runs from L+3+M to the end; with L=5 and M=3 the name is chars[8..10] and
            // the descriptor starts at 11.
            Class<?> cls = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            switch (chars[0]) {
                // Selector 184 uses findStatic; any other value uses findVirtual, whose handle
                // takes the receiver as its first argument.
                case 184:
                    target = lookup.findStatic(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + 3 + chars[chars[1] + 2], (chars.length - chars[1]) - (3 + chars[chars[1] + 2])), af.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + 3 + chars[chars[1] + 2], (chars.length - chars[1]) - (3 + chars[chars[1] + 2])), af.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the requested call-site type and throws
            // WrongMethodTypeException when no conversion exists.
            handle = target.asType(type);
        } catch (Exception e) {
            // Any exception, including a missing class, becomes a BootstrapMethodError with no
            // cause attached.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    private static short callShortSite(Object receiver, Object key) {
        // Slot 0 caches this site; if threads race, compareAndSet in keep stores only the first
        // cell and both callers get that stored cell.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0,
                        CallSiteCell.site(bootstrap(), MethodHandles.lookup(), "", shortSiteType(), ""),
                        null);
            } catch (LinkageError error) {
                // The error is stored so each later call rethrows it through cell.get() instead of
                // retrying the link.
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exactly (Object,Object)short, the type that site already
            // checked the target against.
            return (short) ((CallSite) cell.get()).getTarget().invokeExact(receiver, key);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchecked, so checked exceptions from the target escape
            // unwrapped; the throw keyword only satisfies the compiler.
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrap() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // Slot 1 holds the bootstrap handle shared by both sites; reflective failures are
                // mapped to the matching LinkageError by failure.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(af.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType shortSiteType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(short.class, parameters);
    }

    private static boolean callBooleanSite(Object receiver, Object key) {
        // Slot 2 caches the boolean site the same way slot 0 caches the short site.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2,
                        CallSiteCell.site(bootstrap(), MethodHandles.lookup(), "", booleanSiteType(), ""),
                        null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(receiver, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType booleanSiteType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static final class CallSiteCell {

        /**
         * Index 0 is the short site, 1 the bootstrap handle, 2 the boolean site; a null slot means
         * not yet linked.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError exception;

        CallSiteCell(Object value, LinkageError exception_) {
            this.value = value;
            this.exception = exception_;
        }

        static CallSiteCell keep(int i, Object obtained, LinkageError exceptionObtained) {
            cells.compareAndSet(i, null, new CallSiteCell(obtained, exceptionObtained));
            return cells.get(i);
        }

        /**
         * Returns the cached value, or throws the cached error so a failed link fails the same way
         * on each use.
         */
        Object get() {
            if (exception != null) throw exception;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType, and a site whose target type differs
                // from it is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error failed) {
                throw failed;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a Lookup first parameter and at least two parameters; identity's invoke
                // then casts or unboxes the bootstrap result to the class given in arguments[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failed) {
                throw failed;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static LinkageError failure(ReflectiveOperationException failed) {
            // A cause that is already a LinkageError is returned unchanged; otherwise the
            // exception kind picks the error, defaulting to IncompatibleClassChangeError, so
            // NoSuchMethodException becomes NoSuchMethodError.
            if (failed.getCause() instanceof LinkageError) return (LinkageError) failed.getCause();
            LinkageError error = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) error = new IllegalAccessError(failed.getMessage());
            if (failed instanceof NoSuchMethodException) error = new NoSuchMethodError(failed.getMessage());
            if (failed instanceof NoSuchFieldException) error = new NoSuchFieldError(failed.getMessage());
            error.initCause(failed.getCause() == null ? failed : failed.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable is thrown without
            // wrapping.
            throw (T) thrown;
        }
    }
}
