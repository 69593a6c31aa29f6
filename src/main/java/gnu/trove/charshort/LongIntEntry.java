/*
 * Wraps one key/value pair handed out by a LongIntIterator as a Map.Entry with a boxed Long key
 * and Integer value. Value changes are written back through the owning iterator's map.decorator.
 * Hashing and the write-back go through private static helpers. Each helper links its target on
 * first use through the bootstrap method and caches the resulting CallSite, or the LinkageError,
 * in a shared atomic slot. Later calls invoke the cached target directly. An entry needs an owner
 * whose map.decorator is reachable, because updateValue dereferences it.
 */
package gnu.trove.charshort;

import java.util.Map;

class LongIntEntry implements Map.Entry {

    /**
     * Starts equal to originalValue and is replaced only by updateValue. Getters, equals and
     * hashCode all read this field, so after setValue the entry reports the new value.
     */
    private Integer currentValue;
    /**
     * Final, so it keeps the value the iterator produced even after setValue changes currentValue.
     */
    final Integer originalValue;
    final Long key;
    /**
     * Gives access to map.decorator, which is the receiver of the write-back in updateValue.
     */
    final LongIntIterator owner;

    LongIntEntry(LongIntIterator owner, Integer value, Long key) {
        this.owner = owner;
        this.originalValue = value;
        this.key = key;
        this.currentValue = this.originalValue;
    }

    @Override
    public boolean equals(Object o) {
        // Uses Objects.equals so that a null key or value, which the iterator produces for the
        // map's no-entry sentinels, matches another null. Any Map.Entry implementation with equal
        // key and current value counts as equal.
        return o instanceof java.util.Map.Entry && java.util.Objects.equals(((java.util.Map.Entry) o).getKey(), key) && java.util.Objects.equals(((java.util.Map.Entry) o).getValue(), currentValue);
    }

    public Long getLongKey() {
        return key;
    }

    public Integer getIntValue() {
        return currentValue;
    }

    @Override
    public int hashCode() {
        // Adds the two int hashes, which wraps silently on overflow. For example, 0x7FFFFFFF + 1
        // gives Integer.MIN_VALUE.
        return hashLongKey(key) + hashIntValue(currentValue);
    }

    public Integer updateValue(Integer value) {
        // The field is set before the write-back, so if updateSite throws, this entry already
        // shows the new value.
        this.currentValue = value;
        // Returns whatever Integer the linked target produces for (decorator, key, value).
        // setValue passes it back unchanged.
        return updateSite(owner.map.decorator, key, value);
    }

    @Override
    public java.lang.Object setValue(java.lang.Object value) {
        // A non-Integer argument fails the cast with ClassCastException before any state changes.
        // A null passes the cast.
        return updateValue((java.lang.Integer) value);
    }

    @Override
    public java.lang.Object getValue() {
        return getIntValue();
    }

    @Override
    public java.lang.Object getKey() {
        return getLongKey();
    }

    // bootstrap for the obfuscated call sites: decodes owner, name and descriptor, then binds the method
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String siteName, java.lang.invoke.MethodType siteType, java.lang.String encoded) {
        // t becomes 2 on entering the try, so the body runs once. Any exception inside the try
        // ends the loop through continue and surfaces as a BootstrapMethodError with no cause
        // attached.
        int h0 = 0, h1 = 0, h2 = 0, h3 = 0, t = 0;
        java.lang.Exception sneaky = null;
        for (; t == 0; ) {
            java.lang.invoke.MethodHandle mh;
            try {
                t = 2;
                // The key uses the first eight chars of siteName, two per int, with the odd-index
                // char in the high 16 bits. For example, kc[0]=0x0041 and kc[1]=0x0042 give
                // key[0]=0x00420041. A name shorter than eight chars fails the indexing and ends
                // in the BootstrapMethodError.
                final int[] key = new int[4];
                final char[] kc = siteName.toCharArray();

                // generate key
                key[0] = kc[1] << 16 | kc[0];
                key[1] = kc[3] << 16 | kc[2];
                key[2] = kc[5] << 16 | kc[4];
                key[3] = kc[7] << 16 | kc[6];


                // unscramble data
                char[] data = encoded.toCharArray();
                // At the start of every block of eight chars, 48 mixing rounds advance the
                // accumulators h0..h3. The accumulators persist across blocks, so each block is
                // XORed with fresh state. Applying the same stream twice restores the input.
                for (int i = 0, n = data.length; i < n; i++) {
                    if (i % 8 == 0) {
                        // round % 4 cycles through the key words, so each word feeds 12 rounds per
                        // block, offset by the round number.
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);

                        }
                    }
                    // Positions 0 and 4 take h0 >> 16, positions 2 and 6 take h2 >> 16, and
                    // positions 1, 3, 5 and 7 take h1 or h3 directly. The compound assignment to
                    // char keeps only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            data[i] ^= h0 >> 16;
                            break;
                        case 1:
                            data[i] ^= h1;
                            break;
                        case 2:
                            data[i] ^= h2 >> 16;
                            break;
                        case 3:
                            data[i] ^= h3;
                            break;
                        case 4:
                            data[i] ^= h0 >> 16;
                            break;
                        case 5:
                            data[i] ^= h1;
                            break;
                        case 6:
                            data[i] ^= h2 >> 16;
                            break;
                        case 7:
                            data[i] ^= h3;
                            break;
                    }
                }

                // decode data
                Class<?> owner = Class.forName(new String(data, 2, data[1]));

                // Layout: data[0] is a selector and data[1] is the length L of the class name
                // stored at 2..L+1. data[L+2] is the length M of the method name stored from L+3,
                // and the remainder is the descriptor. For example, L=5 and M=3 put the class at
                // 2..6, the name length at 7, the name at 8..10, and the descriptor from 11 on.
                int i = data[1];
                String name = new String(data, i + 3, data[i + 2]);

                // Moves i past the method name to the first descriptor char.
                i = i + data[i + 2] + 3;
                // The descriptor is resolved against this class's loader, so its types must be
                // visible there.
                java.lang.invoke.MethodType mt =
                        java.lang.invoke.MethodType.fromMethodDescriptorString(
                                new String(data, i, data.length - i), LongIntEntry.class.getClassLoader());

                // find method
                switch (data[0]) {
                    // A selector equal to 184 selects a static lookup; any other value selects a
                    // virtual lookup, in which the receiver becomes the leading parameter.
                    case 184:
                        mh = lookup.findStatic(owner, name, mt);
                        break;
                    default:
                        mh = lookup.findVirtual(owner, name, mt);
                }

                // Adapts the handle to the call site's declared type so that callers' invokeExact
                // matches. A type that cannot be converted throws and ends in the
                // BootstrapMethodError.
                mh = mh.asType(siteType);
            } catch (java.lang.Exception e) {
                sneaky = e;
                continue;
            }
            // A ConstantCallSite fixes the target once, so each cached slot keeps a single
            // binding.
            return new java.lang.invoke.ConstantCallSite(mh);
        }
        throw new java.lang.BootstrapMethodError();

    }

    /**
     * Uses slot 0. The first caller links it; under a race, the cell stored first wins and every
     * thread uses that one. A linkage failure is cached as well, so later calls rethrow it without
     * retrying.
     */
    private static int hashLongKey(java.lang.Object target) {
        LinkageCell<java.lang.invoke.CallSite> linked = (LinkageCell<java.lang.invoke.CallSite>) LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.<java.lang.invoke.CallSite>reuse(0, LinkageCell.site(findBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", longKeyHashType(), ""), null);
            } catch (java.lang.LinkageError e) {
                linked = LinkageCell.<java.lang.invoke.CallSite>reuse(0, null, e);
            }
        }

        try {
            // invokeExact requires the exact (Object)int shape, hence the Object parameter and the
            // int cast.
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (java.lang.Throwable e) {
            // pass rethrows any Throwable unchanged, checked ones included, because T is erased.
            // The returned value is never produced.
            throw LinkageCell.<java.lang.RuntimeException>pass(e);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class whose type is bootstrapType. A
     * ReflectiveOperationException is converted into a LinkageError by failure before being
     * cached.
     */
    private static java.lang.invoke.MethodHandle findBootstrapHandle() {
        LinkageCell<java.lang.invoke.MethodHandle> linked = (LinkageCell<java.lang.invoke.MethodHandle>) LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.<java.lang.invoke.MethodHandle>reuse(1, java.lang.invoke.MethodHandles.lookup().findStatic(LongIntEntry.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = LinkageCell.<java.lang.invoke.MethodHandle>reuse(1, null, LinkageCell.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = LinkageCell.<java.lang.invoke.MethodHandle>reuse(1, null, e);
            }
        }

        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The shape is (Lookup, String, MethodType, String)Object, matching the bootstrap method's
        // parameters.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType longKeyHashType() {
        return java.lang.invoke.MethodType.methodType(int.class, new java.lang.Class<?>[]{java.lang.Object.class});
    }

    /**
     * Uses slot 2 with the same (Object)int call shape as hashLongKey, but the target is linked
     * and cached independently.
     */
    private static int hashIntValue(java.lang.Object target) {
        LinkageCell<java.lang.invoke.CallSite> linked = (LinkageCell<java.lang.invoke.CallSite>) LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.<java.lang.invoke.CallSite>reuse(2, LinkageCell.site(findBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", longKeyHashType(), ""), null);
            } catch (java.lang.LinkageError e) {
                linked = LinkageCell.<java.lang.invoke.CallSite>reuse(2, null, e);
            }
        }

        try {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (java.lang.Throwable e) {
            throw LinkageCell.<java.lang.RuntimeException>pass(e);
        }
    }

    /**
     * Uses slot 3 with shape (Object, Object, Object)Integer: receiver, key, then value.
     */
    private static java.lang.Integer updateSite(java.lang.Object receiver, java.lang.Object key, java.lang.Object value) {
        LinkageCell<java.lang.invoke.CallSite> linked = (LinkageCell<java.lang.invoke.CallSite>) LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.<java.lang.invoke.CallSite>reuse(3, LinkageCell.site(findBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", updateType(), ""), null);
            } catch (java.lang.LinkageError e) {
                linked = LinkageCell.<java.lang.invoke.CallSite>reuse(3, null, e);
            }
        }

        try {
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, key, value);
        } catch (java.lang.Throwable e) {
            throw LinkageCell.<java.lang.RuntimeException>pass(e);
        }
    }

    private static java.lang.invoke.MethodType updateType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Integer.class, new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Object.class, java.lang.Object.class});
    }

    /**
     * Immutable holder of either a linked value or the error from linking it. The static array is
     * shared by every entry: slots 0, 2 and 3 hold call sites and slot 1 holds the bootstrap
     * handle.
     */
    private static final class LinkageCell<T> {

        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell<?>> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final T value;
        final java.lang.LinkageError error;

        LinkageCell(java.lang.Object value, java.lang.LinkageError error) {
            this.value = (T) value;
            this.error = error;
        }

        static <T> LinkageCell<T> reuse(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet installs the new cell only into an empty slot. The re-read returns the
            // winner, and a cell built by a losing thread is dropped.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell<T>) cells.get(cell);
        }

        T get() {
            // The cached error is rethrown on every call, so a failed slot stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle method, java.lang.Object... args) {
            try {
                // Calls the bootstrap handle with (lookup, name, type, data). The result must be a
                // CallSite whose target type equals args[2]. Any other result raises
                // ClassCastException or WrongMethodTypeException, wrapped in BootstrapMethodError;
                // Errors pass through unwrapped.
                java.lang.Object site = method.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle method, java.lang.Object... args) {
            try {
                // Requires a handle with at least two parameters whose first is Lookup. The result
                // is then passed through identity for the class in args[2], which checks its type.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the error type follows the
            // exception type, defaulting to IncompatibleClassChangeError, with the cause set to
            // e's cause or to e itself.
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            // The unchecked cast lets a checked Throwable escape without being declared.
            throw (T) t;
        }
    }

}
