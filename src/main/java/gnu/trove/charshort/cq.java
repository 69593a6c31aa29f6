/*
 * Presents a map's entries as a read-and-remove java.util.Set of Integer-to-Short entries, backed
 * by the map object held in field a. Size comes straight from a.b. Emptiness, key lookup, value
 * lookup, key-to-index lookup and clearing go through private static site$ helpers. On first use
 * each helper links a method handle through the bootstrap xX, stores it in a Linkage$ cell, then
 * invokes it with the map and arguments. Adding entries is not supported, and removal is the only
 * mutation besides clear.
 */
package gnu.trove.charshort;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class cq extends AbstractSet<Map.Entry<Integer, Short>> {
    /**
     * The backing map; every query and removal in this set reads or changes it, so the view
     * reflects its current contents.
     */
    final cp a;
    cq(final cp _map) {
        super();
        this.a = _map;
    }

    @Override
    public int size() {
        // Size is read from the map's inner b container rather than through a call site.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return cq.site$0(a);
    }

    @Override
    public boolean contains(final Object obj) {
        if (obj instanceof Map.Entry<?,?>) {
            final Object key = ((Map.Entry<?,?>) obj).getKey();
            final Object value = ((Map.Entry<?,?>) obj).getValue();
            // Key presence is tested first, so the value lookup only runs for keys that exist.
            // Objects.equals also lets a null entry value match a null lookup result.
            return cq.site$1(a, key) && java.util.Objects.equals(cq.site$3(a, key),
                    value);
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Integer, Short>> iterator() { return new cr(this); }

    /**
     * Single-entry add path; always throws, so add and this method reject every entry.
     */
    public boolean a(final Map.Entry<Integer, Short> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final Object o) {
        boolean modified = false;
        // Going through contains means an entry whose value differs from the stored one is not
        // removed, and the method returns false.
        if (contains(o)) {
            final Integer key = ((Map.Entry<Integer, Short>) o).getKey();
            // The key is first turned into an int by the linked site$4 call on the map, then
            // passed to b.s_ to perform the removal.
            a.b.s_(cq.site$4(a, key));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(final java.util.Collection<? extends Map.Entry<Integer, Short>> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        cq.site$5(a);
    }

    @Override
    public boolean add(final Map.Entry<Integer, Short> entry) {
        // Delegates to a, which throws UnsupportedOperationException for any entry.
        return a(entry);
    }



    // Bootstrap for the call sites: decodes the target class, method name and descriptor
    // from the call-site data and binds the resolved handle to the requested type.
    private static Object xX(final java.lang.invoke.MethodHandles.Lookup lookup,
            final java.lang.String name, final java.lang.invoke.MethodType type, final java.lang.String info) {
        int vm = 0;
        // The loop body runs once: vm is set to 2 before any work, so an exception caught below
        // ends the loop and falls through to the BootstrapMethodError.
        while (vm == 0) {
            try {
                vm = 2;
                int i = 0;
                int j = 0;
                int k = 0;
                int l = 0;
                final char[] key = name.toCharArray();
                // Builds four seed ints from the first eight chars of name, two chars per int with
                // the odd-indexed char in the high half. A name shorter than eight chars throws
                // here and ends in BootstrapMethodError.
                final int[] seed = new int[] {
                    key[1] << 16 | key[0], key[3] << 16 | key[2],
                    key[5] << 16 | key[4], key[7] << 16 | key[6]
                };
                final char[] raw = info.toCharArray();
                for (int n = 0; n < raw.length; n++) {
                    // Every eighth char, the four state words i, j, k, l are advanced through 48
                    // rounds of shift-and-add mixing with the seeds. The following eight chars are
                    // then XORed with the high half of j or l or the low bits of i or k, chosen by
                    // position.
                    if (n % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            i += j + (j << 6 ^ j >> 8) + (seed[r%4] + r);
                            j += i + (i << 6 ^ i >> 8) + (seed[r%4] + r);
                            k += l + (l << 6 ^ l >> 8) + (seed[r%4] + r);
                            l += k + (k << 6 ^ k >> 8) + (seed[r%4] + r);
                        }
                    }
                    switch (n%8) {
                     case 0: raw[n] = (char)((j >> 16) ^ raw[n]); break;
                     case 1: raw[n] = (char)(i ^ raw[n]); break;
                     case 2: raw[n] = (char)((l >> 16) ^ raw[n]); break;
                     case 3: raw[n] = (char)(k ^ raw[n]); break;
                     case 4: raw[n] = (char)((j >> 16) ^ raw[n]); break;
                     case 5: raw[n] = (char)(i ^ raw[n]); break;
                     case 6: raw[n] = (char)((l >> 16) ^ raw[n]); break;
                     case 7: raw[n] = (char)(k ^ raw[n]); break;
                    }
                }
                // Decoded layout: raw[1] is the class-name length, and the name starts at index 2.
                // For example, with raw[1] = 5 the class name is raw[2..6], the method-name length
                // sits at raw[7], and the name starts at 8. If that length is 3, the descriptor
                // starts at 11 (3 + 5 + 3) and runs to the end.
                final Class<?> c = Class.forName(new String(raw, 2, raw[1]));
                java.lang.invoke.MethodHandle mh;
                // raw[0] selects the lookup kind: one tag value resolves a static method, and
                // every other value resolves a virtual one.
                switch (raw[0]) {
                 case 0xB8: mh = lookup.findStatic(c, new String(raw, 2 + 1 + raw[1],
                    raw[2 + raw[1]]), java.lang.invoke.MethodType.fromMethodDescriptorString
                    (new String(raw, 3 + raw[1] + raw[2 + raw[1]], raw.length -
                    (3 + raw[1] + raw[2 + raw[1]])), cq.class.getClassLoader())); break;
                 default: mh = lookup.findVirtual(c, new String(raw, 2 + 1 + raw[1],
                    raw[2 + raw[1]]), java.lang.invoke.MethodType.fromMethodDescriptorString
                    (new String(raw, 3 + raw[1] + raw[2 + raw[1]], raw.length -
                    (3 + raw[1] + raw[2 + raw[1]])), cq.class.getClassLoader()));
                }
                // asType adapts the found handle to the call site's requested type. The site is
                // constant, so it is never relinked.
                return new java.lang.invoke.ConstantCallSite(mh.asType(type));
            } catch (Exception cause) {}
        }
        throw new java.lang.BootstrapMethodError();
    }


    private static boolean site$0(
            final java.lang.Object arg1
    ) {
        java.lang.invoke.CallSite site;
        java.lang.invoke.MethodHandle target;
        // Cell 0 caches the linked site for the emptiness check. Once filled, later calls skip
        // linking and reuse the stored site or rethrow the stored error.
        Linkage$ binding = Linkage$.cells.get(0);

        if (binding == null)
            try {
                // Links through the shared bootstrap handle from cell 1, with type
                // boolean(Object). Linkage$.site checks that the resulting target has exactly this
                // type.
                binding = Linkage$.keep(0, Linkage$.site(cq.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", cq.type$1(), ""), null);
            } catch (LinkageError cause) {
                binding = Linkage$.keep(0, null, cause);
            }

        site = (java.lang.invoke.CallSite) binding.get();
        target = site.getTarget();

        try {
            // invokeExact requires the call's static types to match type$1 exactly, which is why
            // the argument is declared Object and the result is cast to boolean.
            return (boolean) target.invokeExact(arg1);
        } catch (java.lang.Throwable target$) {
            // pass rethrows the original throwable unchanged, checked or not, so callers see the
            // target's own exception.
            throw Linkage$.pass(target$);
        }
    }

    /**
     * Resolves and caches, in cell 1, the bootstrap handle that every site$ helper uses. A
     * reflective failure is converted to a LinkageError by failure and cached, so every later use
     * rethrows it.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ binding = Linkage$.cells.get(1);

        if (binding == null)
            try {
                binding = Linkage$.keep(1, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findStatic(cq.class, "", cq.type$0()), null);
            } catch (ReflectiveOperationException cause) {
                binding = Linkage$.keep(1, null, Linkage$.failure(cause));
            } catch (LinkageError cause) {
                binding = Linkage$.keep(1, null, cause);
            }

        return (java.lang.invoke.MethodHandle) binding.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        // Bootstrap shape: lookup, name, requested type and an info string, returning Object. This
        // matches xX's parameter list.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class);
    }

    private static java.lang.invoke.MethodType type$1() {
        // Type of the emptiness check: takes the map as Object, returns boolean.
        return java.lang.invoke.MethodType.methodType(boolean.class, java.lang.Object.class);
    }


    private static boolean site$1(
            final java.lang.Object arg1,
            final java.lang.Object arg2
    ) {
        java.lang.invoke.CallSite site;
        java.lang.invoke.MethodHandle target;
        // Same pattern as site$0, but in cell 2 with two Object arguments, used for the
        // key-presence test in contains.
        Linkage$ binding = Linkage$.cells.get(2);

        if (binding == null)
            try {
                binding = Linkage$.keep(2, Linkage$.site(cq.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", cq.type$2(), ""), null);
            } catch (LinkageError cause) {
                binding = Linkage$.keep(2, null, cause);
            }

        site = (java.lang.invoke.CallSite) binding.get();
        target = site.getTarget();

        try {
            return (boolean) target.invokeExact(arg1, arg2);
        } catch (java.lang.Throwable target$) {
            throw Linkage$.pass(target$);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        // Shared by site$1 and site$2: two Object arguments returning boolean.
        return java.lang.invoke.MethodType.methodType(boolean.class, java.lang.Object.class, java.lang.Object.class);
    }


    private static boolean site$2(
            final java.lang.Object arg1,
            final java.lang.Object arg2
    ) {
        java.lang.invoke.CallSite site;
        java.lang.invoke.MethodHandle target;
        // Same shape as site$1 but linked separately, in cell 3.
        Linkage$ binding = Linkage$.cells.get(3);

        if (binding == null)
            try {
                binding = Linkage$.keep(3, Linkage$.site(cq.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", cq.type$2(), ""), null);
            } catch (LinkageError cause) {
                binding = Linkage$.keep(3, null, cause);
            }

        site = (java.lang.invoke.CallSite) binding.get();
        target = site.getTarget();

        try {
            return (boolean) target.invokeExact(arg1, arg2);
        } catch (java.lang.Throwable target$) {
            throw Linkage$.pass(target$);
        }
    }


    private static java.lang.Short site$3(
            final java.lang.Object arg1,
            final java.lang.Object arg2
    ) {
        java.lang.invoke.CallSite site;
        java.lang.invoke.MethodHandle target;
        // Cell 4: looks up the Short value for a key. contains compares its result with the
        // entry's value.
        Linkage$ binding = Linkage$.cells.get(4);

        if (binding == null)
            try {
                binding = Linkage$.keep(4, Linkage$.site(cq.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", cq.type$3(), ""), null);
            } catch (LinkageError cause) {
                binding = Linkage$.keep(4, null, cause);
            }

        site = (java.lang.invoke.CallSite) binding.get();
        target = site.getTarget();

        try {
            return (java.lang.Short) target.invokeExact(arg1, arg2);
        } catch (java.lang.Throwable target$) {
            throw Linkage$.pass(target$);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        return java.lang.invoke.MethodType.methodType(java.lang.Short.class, java.lang.Object.class, java.lang.Object.class);
    }


    /**
     * Cell 5: maps a key to an int, which remove hands to b.s_.
     */
    private static int site$4(
            final java.lang.Object arg1,
            final java.lang.Object arg2
    ) {
        java.lang.invoke.CallSite site;
        java.lang.invoke.MethodHandle target;
        Linkage$ binding = Linkage$.cells.get(5);

        if (binding == null)
            try {
                binding = Linkage$.keep(5, Linkage$.site(cq.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", cq.type$4(), ""), null);
            } catch (LinkageError cause) {
                binding = Linkage$.keep(5, null, cause);
            }

        site = (java.lang.invoke.CallSite) binding.get();
        target = site.getTarget();

        try {
            return (int) target.invokeExact(arg1, arg2);
        } catch (java.lang.Throwable target$) {
            throw Linkage$.pass(target$);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(int.class, java.lang.Object.class, java.lang.Object.class);
    }


    /**
     * Cell 6: the void call that clear uses to empty the map.
     */
    private static void site$5(
            final java.lang.Object arg1
    ) {
        java.lang.invoke.CallSite site;
        java.lang.invoke.MethodHandle target;
        Linkage$ binding = Linkage$.cells.get(6);

        if (binding == null)
            try {
                binding = Linkage$.keep(6, Linkage$.site(cq.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", cq.type$5(), ""), null);
            } catch (LinkageError cause) {
                binding = Linkage$.keep(6, null, cause);
            }

        site = (java.lang.invoke.CallSite) binding.get();
        target = site.getTarget();

        try {
            target.invokeExact(arg1);
        } catch (java.lang.Throwable target$) {
            throw Linkage$.pass(target$);
        }
    }

    private static java.lang.invoke.MethodType type$5() {
        return java.lang.invoke.MethodType.methodType(void.class, java.lang.Object.class);
    }

    // Lazily linked call sites, one cell per site; a link failure is kept and rethrown on every use.
    private static final class Linkage$ {
        /**
         * Seven cells, indexed 0 to 6: cell 1 holds the bootstrap handle and the others hold one
         * call site each.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final java.lang.Object value;
        /**
         * Exactly one of value and error is meaningful; a non-null error takes precedence in get.
         */
        final LinkageError error;

        Linkage$(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(
                final int cell,
                final java.lang.Object value,
                final LinkageError error
        ) {
            // compareAndSet lets only the first result into an empty cell. Re-reading the cell
            // means racing threads all return the same stored binding, even if theirs lost.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        java.lang.Object get() {
            // A cached failure is rethrown on every call, so a site that failed to link keeps
            // failing in the same way.
            if (error != null)
                throw error;
            return value;
        }

        static java.lang.Object site(
                final java.lang.invoke.MethodHandle bootstrap,
                final java.lang.Object... args
        ) {
            try {
                final java.lang.Object made = bootstrap.invokeWithArguments(args);
                // Bootstrap results are checked: a non-CallSite result, or a target whose type
                // differs from the requested type in args[2], is rejected before caching.
                if (!(made instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (java.lang.Error cause) {
                throw cause;
            } catch (java.lang.Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        static java.lang.Object constant(
                final java.lang.invoke.MethodHandle bootstrap,
                final java.lang.Object... args
        ) {
            try {
                // Requires a bootstrap taking at least a Lookup plus one more parameter. The
                // result is then checked against the class in args[2] by invoking an identity
                // handle of that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return (java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error cause) {
                throw cause;
            } catch (java.lang.Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError already inside the reflective exception is returned directly.
            // Otherwise the exception kind picks IllegalAccessError, NoSuchMethodError,
            // NoSuchFieldError or, by default, IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException)
                error = new java.lang.IllegalAccessError(cause.getMessage());
            if (cause instanceof java.lang.NoSuchMethodException)
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            if (cause instanceof java.lang.NoSuchFieldException)
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Casting to the type parameter T lets any Throwable escape without a throws clause. The
         * RuntimeException return type only lets callers write throw pass(...); the method never
         * returns normally.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
                final java.lang.Throwable cause
        ) throws T {
            throw (T) cause;
        }
    }
}
