/*
 * Presents the entries of the byte-keyed map reached through the field `a` as a java.util.Set
 * view, so size, membership, removal and clearing all read or change that map instead of a copy.
 * Iteration is handed to B, which walks the map's own iterator. Emptiness, key lookup, value
 * lookup, key removal and clearing go through private static helpers. Each helper links a method
 * handle on first use, keeps it in a LinkCell slot and invokes it on later calls. Adding entries
 * is not supported.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class A extends AbstractSet {

    /**
     * The wrapper whose `map` field backs this set; every operation reaches the map through it, so
     * the set holds no entries of its own.
     */
    final z a;

    A(z map) {
        this.a = map;
    }

    @Override
    public Iterator iterator() {
        // Each call gives a fresh B bound to this set, which it needs to reach the same map for
        // key boxing.
        return new B(this);
    }

    @Override
    public int size() {
        // The count comes straight from the backing map; nothing is counted here.
        return a.map.size();
    }

    @Override
    public boolean isEmpty() {
        // Goes through the handle linked in slot 0 instead of calling the map directly.
        return callIsEmpty(a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry can never be a member, so false is returned without
        // touching the map.
        if (o instanceof Map.Entry) {
            final Object key = ((Map.Entry) o).getKey();
            final Object value = ((Map.Entry) o).getValue();
            // Key presence is checked first, so an absent key cannot match an entry just because
            // its value equals whatever the lookup yields for a missing key; Objects.equals then
            // compares values with nulls allowed.
            return containsKey(a, key) && java.util.Objects.equals(getValue(a, key), value);
        }
        return false;
    }

    @Override
    public boolean add(Object o) {
        // The cast throws ClassCastException for a non-entry before a(...) is reached; a(...)
        // itself always throws UnsupportedOperationException.
        return a((Map.Entry) o);
    }

    public boolean a(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Membership is checked with contains first, so an entry whose key exists but whose value
        // differs is left in place and false is returned.
        if (contains(o)) {
            // The key must be a Byte at this point, or the cast throws ClassCastException.
            final Byte key = (Byte) ((Map.Entry) o).getKey();
            // The byte returned by the removal handle is passed on to the map's c method; the
            // return value of remove depends only on the earlier contains check.
            a.map.c(removeKey(a, key));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection) {
        // Bulk adding is rejected in the same way as add.
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clearing uses the slot 5 handle and empties the backing map itself.
        clearMap(a);
    }

    // Decodes the call-site data with a key taken from the site name, then links the described method.
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type, String bsmData) {
        MethodHandle target;
        try {
            // Four key words are built from the first eight characters of the site name, each odd
            // character as the high half and the even one before it as the low half; for example,
            // characters 0 and 1 give k[0] = (c1 << 16) | c0.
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
            // At the start of every group of eight characters, the four running sums are stirred
            // 48 more rounds with the key words. Each character is then XORed with the low 16 bits
            // of the sum picked by its position in the group. The sums carry over between groups,
            // so each mask depends on all earlier groups.
            for (int i2 = 0, length = data.length; i2 < length; i2++) {
                if (i2 % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        sum0 += sum1 + ((sum1 << 6) ^ (sum1 >> 8)) + (k[j % 4] + j);
                        sum1 += sum0 + ((sum0 << 6) ^ (sum0 >> 8)) + (k[j % 4] + j);
                        sum2 += sum3 + ((sum3 << 6) ^ (sum3 >> 8)) + (k[j % 4] + j);
                        sum3 += sum2 + ((sum2 << 6) ^ (sum2 >> 8)) + (k[j % 4] + j);
                    }
                }
                // Positions 0 and 4 use the upper half of sum1, positions 1 and 5 use sum0,
                // positions 2 and 6 use the upper half of sum3, and positions 3 and 7 use sum2.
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
            // In the decoded text, character 0 picks the lookup kind and character 1 gives the
            // length of the owner class name, which starts at character 2. For example, if
            // character 1 is 5, the name spans characters 2 to 6 and pos ends at 7. There a length
            // character precedes the method name, and the remainder is the method descriptor.
            int pos = 0;
            final char[] chain_ = bsmData.toCharArray();
            final Class ownerClass = Class.forName(new String(chain_, pos + 2, chain_[pos + 1]));
            pos += 2;
            pos += chain_[pos - 1];
            // The value 184 selects a static lookup; any other value selects a virtual lookup on
            // the owner class.
            switch (chain_[0]) {
                case 184:
                    target = caller.findStatic(ownerClass, new String(chain_, pos + 1, chain_[pos]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chain_, pos + chain_[pos] + 1, chain_.length - (pos + chain_[pos] + 1)),
                                    A.class.getClassLoader()));
                    break;
                default:
                    target = caller.findVirtual(ownerClass, new String(chain_, pos + 1, chain_[pos]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chain_, pos + chain_[pos] + 1, chain_.length - (pos + chain_[pos] + 1)),
                                    A.class.getClassLoader()));
            }
            // asType adapts the found handle to the requested call-site type, failing if the types
            // cannot be converted.
            target = target.asType(type);
        } catch (Exception ex) {
            // Any exception from decoding, class loading or lookup becomes a BootstrapMethodError
            // with no cause attached.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }

    private static boolean callIsEmpty(Object map) {
        LinkCell cell;
        // If slot 0 is still empty, the call site is built now. A LinkageError is cached in the
        // slot as well, so later calls rethrow it instead of relinking.
        if ((cell = LinkCell.cells.get(0)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object cs = LinkCell.site(bootstrap, MethodHandles.lookup(), "", isEmptyType(), "");
                cell = LinkCell.keep(0, cs, null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact type (Object)boolean, which LinkCell.site has already
            // checked against the target.
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable err) {
            // pass rethrows the original throwable unchanged, including checked ones, without
            // wrapping it.
            throw LinkCell.pass(err);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell;
        // Slot 1 holds the bootstrap handle shared by every helper in this class. Reflective
        // failures are turned into matching LinkageErrors so they can be cached and rethrown like
        // any other link error.
        if ((cell = LinkCell.cells.get(1)) == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(A.class, "", bootstrapType());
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
        // Mirrors the bootstrap signature: lookup, name, type and data string in, Object out.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Links in the same way as callIsEmpty, using slot 2 and the type (Object,Object)boolean.
     */
    private static boolean containsKey(Object map, Object key) {
        LinkCell cell;
        if ((cell = LinkCell.cells.get(2)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object cs = LinkCell.site(bootstrap, MethodHandles.lookup(), "", containsKeyType(), "");
                cell = LinkCell.keep(2, cs, null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, key);
        } catch (Throwable err) {
            throw LinkCell.pass(err);
        }
    }

    private static MethodType containsKeyType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Links through slot 3; the result is returned as a plain Object.
     */
    private static Object getValue(Object map, Object key) {
        LinkCell cell;
        if ((cell = LinkCell.cells.get(3)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object cs = LinkCell.site(bootstrap, MethodHandles.lookup(), "", getValueType(), "");
                cell = LinkCell.keep(3, cs, null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(map, key);
        } catch (Throwable err) {
            throw LinkCell.pass(err);
        }
    }

    private static MethodType getValueType() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    /**
     * Links through slot 4; the target must return a primitive byte.
     */
    private static byte removeKey(Object map, Object key) {
        LinkCell cell;
        if ((cell = LinkCell.cells.get(4)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object cs = LinkCell.site(bootstrap, MethodHandles.lookup(), "", removeKeyType(), "");
                cell = LinkCell.keep(4, cs, null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(4, null, error);
            }
        }
        try {
            return (byte) ((CallSite) cell.get()).getTarget().invokeExact(map, key);
        } catch (Throwable err) {
            throw LinkCell.pass(err);
        }
    }

    private static MethodType removeKeyType() {
        return MethodType.methodType(byte.class, Object.class, Object.class);
    }

    /**
     * Links through slot 5; the target has a void result, so nothing is returned.
     */
    private static void clearMap(Object map) {
        LinkCell cell;
        if ((cell = LinkCell.cells.get(5)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object cs = LinkCell.site(bootstrap, MethodHandles.lookup(), "", clearMapType(), "");
                cell = LinkCell.keep(5, cs, null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(5, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable err) {
            throw LinkCell.pass(err);
        }
    }

    private static MethodType clearMapType() {
        return MethodType.methodType(void.class, Object.class);
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class LinkCell {

        /**
         * Holds six slots, indices 0 to 5, one for each helper above; a slot stays null until its
         * first link attempt.
         */
        static final AtomicReferenceArray<A.LinkCell> cells = new AtomicReferenceArray<>(6);

        final Object value;

        /**
         * Non-null only when the link failed, in which case value is never returned.
         */
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static A.LinkCell keep(int slot, Object target, LinkageError error) {
            // compareAndSet lets only the first cell into a slot when several threads link it at
            // once; every caller reads back that cell, so all of them share one site or one error.
            cells.compareAndSet(slot, null, new LinkCell(target, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every use, never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // The arguments are the lookup, name, type and data; args[2] is the requested
                // type. The result must be a CallSite whose target type equals it. Errors pass
                // through as they are, and other throwables are wrapped in BootstrapMethodError.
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
                final MethodType type = handle.type();
                // The handle must take at least two parameters, the first a Lookup. The result is
                // then converted to the class in args[2] through an identity handle.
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
            // A LinkageError cause is returned as it is. Otherwise the exception maps to the
            // matching error, with IncompatibleClassChangeError for other kinds. The inner cause,
            // or the exception itself, is attached.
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
            // The unchecked cast lets any throwable leave undeclared and unwrapped; the
            // RuntimeException return type only lets callers write throw pass(...).
            throw (T) t;
        }
    }
}
