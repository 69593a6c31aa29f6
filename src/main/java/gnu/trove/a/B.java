/*
 * Iterates over the entries of A's backing byte-keyed map by wrapping the map's own iterator,
 * taken once from as_(). Each next advances that iterator and reads the byte key and value. It
 * turns the key into a Byte, or into null when the key equals the map's ap_() value, and wraps
 * both in a C tied to this iterator. Boxing goes through a method handle linked on first use and
 * cached in a LinkCell slot, the same scheme A uses. hasNext and remove delegate to the underlying
 * iterator.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class B implements Iterator {

    /**
     * The map's own iterator; this class keeps no position of its own.
     */
    private final gnu.trove.d.i b;

    final A a;

    B(A entrySet) {
        this.a = entrySet;
        // Obtained once here; every later call works on this single underlying iterator.
        b = this.a.a.map.as_();
    }

    @Override
    public boolean hasNext() {
        return b.hasNext();
    }

    public Map.Entry a() {
        // c() advances first, so the following a() and at_() read the key and value of the entry
        // just reached; reading them before advancing would return the previous one.
        b.c();
        final byte otherKey = b.a();
        // For example, if ap_() yields 0, a key of 0 gives a null key, while a key of 5 is boxed
        // through callBoxKey with the wrapper a.a.
        final Byte key = (otherKey == a.a.map.ap_()) ? null : callBoxKey(a.a, otherKey);
        final Object value = b.at_();
        // Each C receives this iterator along with the value and the key.
        return new C(this, value, key);
    }

    @Override
    public void remove() {
        // Delegates directly, with no check here that next was called first.
        b.remove();
    }

    @Override
    public Object next() {
        // Returns the same entry that a() builds.
        return a();
    }

    // Decodes the call-site data with a key taken from the site name, then links the described method.
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type, String bsmData) {
        MethodHandle target;
        try {
            // Key words come from the first eight name characters, in pairs with the odd character
            // as the high half; for example, k[1] = (c3 << 16) | c2.
            final int[] k = new int[4];
            final char[] k_ = name.toCharArray();
            for (int i = 0; i < 4; i++) {
                k[i] = (k_[i * 2 + 1] << 16) | k_[i * 2];
            }
            final char[] data = bsmData.toCharArray();
            int sum0 = 0;
            int sum1 = 0;
            int sum2 = 0;
            int sum3 = 0;
            // Every eight characters the sums are stirred 48 more rounds; each character is then
            // XORed with a sum chosen by its position, and the sums carry across groups.
            for (int i2 = 0, length = data.length; i2 < length; i2++) {
                if (i2 % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        sum0 += sum1 + ((sum1 << 6) ^ (sum1 >> 8)) + (k[j % 4] + j);
                        sum1 += sum0 + ((sum0 << 6) ^ (sum0 >> 8)) + (k[j % 4] + j);
                        sum2 += sum3 + ((sum3 << 6) ^ (sum3 >> 8)) + (k[j % 4] + j);
                        sum3 += sum2 + ((sum2 << 6) ^ (sum2 >> 8)) + (k[j % 4] + j);
                    }
                }
                switch (i2 % 8) {
                    case 0:
                        data[i2] = (char) (data[i2] ^ (sum1 >> 16));
                        continue;
                    case 1:
                        data[i2] = (char) (data[i2] ^ sum0);
                        continue;
                    case 2:
                        data[i2] = (char) (data[i2] ^ (sum3 >> 16));
                        continue;
                    case 3:
                        data[i2] = (char) (data[i2] ^ sum2);
                        continue;
                    case 4:
                        data[i2] = (char) (data[i2] ^ (sum1 >> 16));
                        continue;
                    case 5:
                        data[i2] = (char) (data[i2] ^ sum0);
                        continue;
                    case 6:
                        data[i2] = (char) (data[i2] ^ (sum3 >> 16));
                        continue;
                    case 7:
                        data[i2] = (char) (data[i2] ^ sum2);
                        continue;
                }
            }
            bsmData = new String(data);
            int pos = 0;
            final char[] chain_ = bsmData.toCharArray();
            // The decoded text holds the lookup kind, the length-prefixed owner class name, the
            // length-prefixed method name, and then the descriptor as the remainder.
            final Class ownerClass = Class.forName(new String(chain_, pos + 2, chain_[pos + 1]));
            pos += 2;
            pos += chain_[pos - 1];
            // The value 184 selects findStatic; anything else selects findVirtual.
            switch (chain_[0]) {
                case 184:
                    target = caller.findStatic(ownerClass, new String(chain_, pos + 1, chain_[pos]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chain_, pos + chain_[pos] + 1, chain_.length - (pos + chain_[pos] + 1)),
                                    B.class.getClassLoader()));
                    break;
                default:
                    target = caller.findVirtual(ownerClass, new String(chain_, pos + 1, chain_[pos]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chain_, pos + chain_[pos] + 1, chain_.length - (pos + chain_[pos] + 1)),
                                    B.class.getClassLoader()));
            }
            // Adapts the handle to the requested type; failures below become a
            // BootstrapMethodError without a cause.
            target = target.asType(type);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }

    private static Byte callBoxKey(Object map, byte otherKey) {
        LinkCell cell;
        // Slot 0 caches the key-boxing site, typed (Object,byte)Byte; a link failure is cached as
        // well and rethrown on each call.
        if ((cell = LinkCell.cells.get(0)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object cs = LinkCell.site(bootstrap, MethodHandles.lookup(), "", boxKeyType(), "");
                cell = LinkCell.keep(0, cs, null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (Byte) ((CallSite) cell.get()).getTarget().invokeExact(map, otherKey);
        } catch (Throwable err) {
            throw LinkCell.pass(err);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell;
        // Slot 1 caches this class's bootstrap handle; reflective failures are converted to
        // LinkageErrors before caching.
        if ((cell = LinkCell.cells.get(1)) == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(B.class, "", bootstrapType());
                cell = LinkCell.keep(1, mh, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkCell.keep(1, null, LinkCell.failure(ex));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType boxKeyType() {
        return MethodType.methodType(Byte.class, Object.class, byte.class);
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class LinkCell {

        /**
         * Holds two slots, 0 for key boxing and 1 for the bootstrap handle; this array is separate
         * from A's, so the two classes never share slots.
         */
        static final AtomicReferenceArray<B.LinkCell> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static B.LinkCell keep(int slot, Object target, LinkageError error) {
            // The first cell stored wins under races, and every caller uses that stored cell.
            cells.compareAndSet(slot, null, new LinkCell(target, error));
            return cells.get(slot);
        }

        Object get() {
            // A recorded failure is thrown on every use.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // The result must be a CallSite whose target type equals args[2]; non-Error
                // throwables are wrapped in BootstrapMethodError.
                Object r = handle.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Rejects handles that do not take a Lookup first with at least two parameters,
                // then converts the result to the class in args[2].
                final MethodType type = handle.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object r = handle.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(r);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final java.lang.ReflectiveOperationException cause) {
            // Reuses a LinkageError cause directly; otherwise it maps the exception kind to the
            // matching error and attaches the cause.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException)
                e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof java.lang.NoSuchMethodException)
                e = new java.lang.NoSuchMethodError(cause.getMessage());
            if (cause instanceof java.lang.NoSuchFieldException)
                e = new java.lang.NoSuchFieldError(cause.getMessage());
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast rethrows checked and unchecked throwables alike without wrapping
            // them.
            throw (T) t;
        }
    }
}
