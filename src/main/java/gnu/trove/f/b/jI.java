/*
 * Iterates over a jE whose entries sit in two parallel arrays, short keys in b and float values in
 * v, reading and replacing the pair at the index c inherited from J. Removal compares a count
 * returned by readCount with the iterator's stored count b, then calls unlock, removeAt and
 * setFlag in that order. None of these four helpers calls its target directly. Each links a call
 * site once through the private bootstrap method, caches either the site or the linkage failure in
 * a shared CallSiteCell slot, and on every call invokes the cached target with invokeExact.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.ap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jI
        extends J
        implements ap {
    /**
     * Outer jE whose arrays b and v are indexed by c; it is also the receiver handed to removeAt
     * when an entry is removed.
     */
    final jE d;

    jI(jE outer,
       jE source) {
        // The source goes to J's constructor, while outer is kept here because every accessor
        // below reads its arrays.
        super(source);
        this.d = outer;
    }

    @Override
    public void c() {
        b();
    }

    @Override
    public short a() {
        // Key at the current position; c must be a valid slot of d.b, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return this.d.b[this.c];
    }

    @Override
    public float dW_() {
        return this.d.v[this.c];
    }

    @Override
    public float a(float newValue) {
        // The old value is read before the slot is overwritten, so the caller gets what was there:
        // a slot holding 2.5f set to 4.0f returns 2.5f and leaves 4.0f in d.v[c].
        float f = dW_();
        this.d.v[this.c] = newValue;
        return f;
    }

    @Override
    public void remove() {
        // If the stored count b differs from what readCount reports for this.a,
        // ConcurrentModificationException is thrown before any helper that could change state
        // runs.
        if (this.b != readCount(this.a)) {
            throw new ConcurrentModificationException();
        }
        // unlock runs before removeAt; if either throws, the finally still calls setFlag(this.a,
        // false), and the decrement below is skipped because the exception leaves the method.
        try {
            unlock(this.a);
            removeAt(this.d, this.c);
        } finally {
            setFlag(this.a, false);
        }
        // Lowers the stored count by one for the single entry removed, so the next remove compares
        // readCount against the reduced figure.
        this.b -= 1;
    }

    // Decodes the owner class, method name and descriptor from the encoded argument, keyed by the call-site name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded)
            throws BootstrapMethodError {
        int i = 0;
        Object o = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // state becomes 2 before any work, so after a caught exception the continue
                // re-tests state == 0, finds it false and falls through to the
                // BootstrapMethodError; the body runs at most once.
                state = 2;
                int j = 0;
                int k = 0;
                int m = 0;
                int n = 0;
                // Packs the first eight chars of the call-site name into four ints, two chars
                // each, the odd-index char in the high half: chars 0x61 and 0x62 at positions 0
                // and 1 give seed[0] = 0x00620061.
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                seed[0] = (nameChars[1] << 16 | nameChars[0]);
                seed[1] = (nameChars[3] << 16 | nameChars[2]);
                seed[2] = (nameChars[5] << 16 | nameChars[4]);
                seed[3] = (nameChars[7] << 16 | nameChars[6]);
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // At the start of every block of eight chars, 48 mixing rounds advance the
                        // four running words j, k, m and n, each round folding in one seed word
                        // (cycling 0 to 3) plus the round number.
                        for (int round = 0; round <= 47; round++) {
                            k += j + (j << 6 ^ j >> 8) + (seed[(round % 4)] + round);
                            j += k + (k << 6 ^ k >> 8) + (seed[(round % 4)] + round);
                            n += m + (m << 6 ^ m >> 8) + (seed[(round % 4)] + round);
                            m += n + (n << 6 ^ n >> 8) + (seed[(round % 4)] + round);
                        }
                    }
                    // Each char is XORed with a key picked by its position in the block: positions
                    // 0 and 4 use j >> 16, 1 and 5 use k, 2 and 6 use m >> 16, and 3 and 7 use n;
                    // the char cast keeps only the low 16 bits.
                    switch (index % 8) {
                        case 0:
                            data[index] = ((char) (data[index] ^ j >> 16));
                            break;
                        case 1:
                            data[index] = ((char) (data[index] ^ k));
                            break;
                        case 2:
                            data[index] = ((char) (data[index] ^ m >> 16));
                            break;
                        case 3:
                            data[index] = ((char) (data[index] ^ n));
                            break;
                        case 4:
                            data[index] = ((char) (data[index] ^ j >> 16));
                            break;
                        case 5:
                            data[index] = ((char) (data[index] ^ k));
                            break;
                        case 6:
                            data[index] = ((char) (data[index] ^ m >> 16));
                            break;
                        case 7:
                            data[index] = ((char) (data[index] ^ n));
                    }
                }
                // Decoded layout: data[0] selects the lookup kind, data[1] is the owner-name
                // length L, and the owner name fills 2 to L+1. data[L+2] is the method-name length
                // N, the name fills L+3 onward, and the descriptor is the rest. With L = 5 and N =
                // 3, the name spans 8 to 10 and the descriptor starts at 11.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner,
                                new String(data, data[1] + 3, data[(data[1] + 2)]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3)), jI.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner,
                                new String(data, data[1] + 3, data[(data[1] + 2)]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3)), jI.class.getClassLoader()));
                }
                // Adapts the found handle to the call site's requested type; a mismatch throws and
                // is caught like any lookup failure.
                handle = found.asType(type);
            } catch (Exception exception) {
                failure = exception;
                continue;
            }
            // A ConstantCallSite keeps this target permanently, so linking happens once per slot.
            return new ConstantCallSite(handle);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    private static int readCount(Object target)
            throws BootstrapMethodError {
        CallSite callSite = null;
        // Slot 0 holds this helper's linked site or the LinkageError from linking it; only the
        // first cell stored is kept, so a failure is rethrown by every later call instead of being
        // retried.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", readCountType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            callSite = (CallSite) cell.get();
            // invokeExact requires exactly (Object)int, which is why the int cast sits on the call
            // itself; site has already checked the target has that type.
            return (int) callSite.getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // Rethrows whatever cell.get or the target threw, checked or not, without wrapping it.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to this class's bootstrap method, found through findStatic with
        // bootstrapType; a reflective failure is first converted by failure so it can be cached as
        // a LinkageError.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(jI.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameters (Lookup, String, MethodType, String) and Object
        // result, or findStatic cannot resolve it.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType readCountType() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    private static void unlock(Object target)
            throws BootstrapMethodError {
        CallSite callSite = null;
        // Slot 2, linked with the (Object)void type from unlockType.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unlockType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            callSite = (CallSite) cell.get();
            callSite.getTarget().invokeExact(target);
            return;
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType unlockType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    private static void removeAt(Object target, int index)
            throws BootstrapMethodError {
        CallSite callSite = null;
        // Slot 3; the index is passed as a primitive int so the call matches (Object, int)void
        // exactly.
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            callSite = (CallSite) cell.get();
            callSite.getTarget().invokeExact(target, index);
            return;
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Integer.TYPE});
    }

    private static void setFlag(Object target, boolean flag)
            throws BootstrapMethodError {
        CallSite callSite = null;
        // Slot 4; the flag stays a primitive boolean to match (Object, boolean)void.
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", setFlagType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            callSite = (CallSite) cell.get();
            callSite.getTarget().invokeExact(target, flag);
            return;
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType setFlagType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Boolean.TYPE});
    }

    /**
     * Holds one lazily linked value or the error from linking it; every keep call shown passes
     * either a value with a null error, or null with an error.
     */
    private static final class CallSiteCell {
        /**
         * Five static slots shared by all instances: 0 readCount, 1 bootstrap handle, 2 unlock, 3
         * removeAt, 4 setFlag.
         */
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when two threads link at once both build
            // a cell but both get back whichever was stored first, and they use the same call
            // site.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get()
                throws LinkageError {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, call-site name, requested MethodType and encoded
                // string, in the order bootstrap declares them.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested type; a site whose target differs would break the
                // invokeExact calls that rely on it.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class) arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is
            // the default, replaced by the specific error for the exception's type: a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            // The cast to T is erased, so a checked throwable escapes without being declared; the
            // RuntimeException return type only lets callers write throw pass(...), since the
            // method never returns.
            throw (T) thrown;
        }
    }
}
