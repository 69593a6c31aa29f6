/*
 * Exposes the double values held in a ct table as an e_2 collection that answers membership, size
 * and array queries, iterates, and removes or retains values, but throws
 * UnsupportedOperationException on every add operation. Some removals scan the table's parallel
 * arrays v and q_2 directly. The other table operations go through private static helpers, each of
 * which links a call site on first use into its own cell of CallLinkage.cells and then invokes
 * that target with an exact method type. Linking runs through bootstrap, which decodes an owner,
 * name and descriptor and wraps the found method in a ConstantCallSite. A failed link is stored
 * and rethrown on every later call through that cell. The view keeps no copy of the values, so
 * every query and removal works on the table it was built with.
 */
package gnu.trove.f.b;

import gnu.trove.d.y;
import gnu.trove.e_2;
import gnu.trove.g.z;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Read-and-remove view over one ct table; all of its state is the table reference, so several
 * views over the same table see each other's removals.
 */
public class cA implements e_2 {

    /**
     * Shared with every cx iterator made by b(); c(double) and d(double[]) read table.v and
     * table.q_2 at the same index i, so the two arrays are treated as parallel.
     */
    final ct table;

    /**
     * Keeps the reference rather than copying, and each method reads the table's arrays afresh, so
     * changes made to the table directly show through this view.
     */
    protected cA(ct table) {
        this.table = table;
    }

    @Override
    public y b() {
        // A new cx over the same table on each call; the retain methods below remove through this
        // iterator.
        return new cx(table, table);
    }

    @Override
    public double a() {
        // Result of the call site linked in cell 0 with type (Object)double, given the table.
        return invokeNoEntryValue(table);
    }

    @Override
    public int size() {
        // Result of the call site in cell 2, type (Object)int, given the table.
        return invokeSize(table);
    }

    @Override
    public boolean isEmpty() {
        // True only when the int from cell 3 is exactly zero; any other value, negatives included,
        // reads as non-empty.
        return 0 == invokeIsEmpty(table);
    }

    @Override
    public boolean a(double entry) {
        // Membership is answered by the call site in cell 4, type (Object,double)boolean.
        return invokeContains(table, entry);
    }

    @Override
    public double[] c() {
        // The call site in cell 5 produces the array; the cast only restates the helper's declared
        // return type.
        return (double[]) invokeToArray(table);
    }

    @Override
    public double[] a(double[] dest) {
        // dest is passed unchanged to the call site in cell 6, and whatever array that call
        // returns is handed back.
        return (double[]) invokeToArrayInto(table, dest);
    }


    @Override
    public boolean b(double entry) {
        // Adding a value is refused; the view permits removal only.
        throw new UnsupportedOperationException();
    }


    /**
     * Removes at most one slot holding entry and reports whether it did.
     */
    @Override
    public boolean c(double entry) {
        double[] set = table.v;
        byte[] flags = table.q_2;

        // Walks from the last slot down and returns at the first match, so with the same value in
        // two slots only the higher-indexed one goes.
        for (int i = set.length; i-- > 0; ) {
            // Slots flagged 0 or 2 are skipped; any other flag value counts as holding a value.
            if (flags[i] != 0 && flags[i] != 2) {
                // Plain == on doubles: NaN never matches anything, and 0.0 matches -0.0.
                if (entry == set[i]) {
                    // Returns right after the removal, so the arrays are not scanned again once
                    // the table has changed.
                    invokeRemoveAt(table, i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if every element is a Double present in the table; an empty collection gives true.
     */
    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            if (element instanceof Double) {
                // Unboxed through the call site in cell 8, then tested through cell 9.
                double ele = invokeUnbox((Double) element);
                if (!invokeContainsValue(table, ele)) {
                    return false;
                }
            } else {
                // Any non-Double element, null included, makes the result false at once.
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean a(e_2 collection) {
        // Walks the other collection's own iterator and stops at the first value the table lacks;
        // an empty collection gives true.
        y iter = collection.b();
        while (iter.hasNext()) {
            if (!invokeContainsElement(table, iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(double[] array) {
        for (double element : array) {
            if (!invokeContainsItem(table, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Double> collection) {
        // Bulk add from a Collection is refused like the single add.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(e_2 collection) {
        // Bulk add from another e_2 is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double[] array) {
        // Bulk add from an array is refused.
        throw new UnsupportedOperationException();
    }

    /**
     * Removes every value whose boxed form the given collection does not contain; returns true if
     * at least one was removed.
     */
    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        y iter = b();
        while (iter.hasNext()) {
            // Each value is boxed through cell 12 so the collection is asked about a Double; with
            // the usual equals-based contains, a collection holding only other numeric types
            // matches nothing and every value is removed.
            if (!collection.contains(invokeBox(iter.a()))) {
                // Removal goes through the iterator rather than c(double), so the walk over the
                // table continues correctly after each removal.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(e_2 collection) {
        // Every value is in itself, so retaining against this same view removes nothing and the
        // walk is skipped.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        y iter = b();
        while (iter.hasNext()) {
            // a(double) on the other collection is its membership test, as it is in this class.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Keeps only the table values found in array; array is handed to invokeSort before any
     * lookups, and the caller's array object itself is passed, not a copy.
     */
    @Override
    public boolean d(double[] array) {
        boolean changed = false;
        invokeSort(array);
        double[] set = table.v;
        byte[] states = table.q_2;

        for (int i = set.length; i-- > 0; ) {
            // Only slots whose state is exactly 1 are checked here, a narrower test than the one
            // c(double) applies.
            if (states[i] == 1) {
                // A negative result from invokeBinarySearch marks the slot's value as absent from
                // array, so slot i is removed through the call site in cell 15.
                if (invokeBinarySearch(array, set[i]) < 0) {
                    invokeRemoveIndex(table, i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Removes each Double in the collection from the table; elements that are not Double, null
     * included, are skipped without error.
     */
    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            if (element instanceof Double) {
                double e = invokeUnboxElement((Double) element);
                // c(double) returns false for a value not present, so changed becomes true only
                // when at least one removal happened.
                if (c(e)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean d(e_2 collection) {
        // Removing this view's own values while iterating over it would disturb that iteration, so
        // the table is cleared at once and true is returned.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        y iter = collection.b();
        while (iter.hasNext()) {
            // Each value the other iterator yields is removed through c(double).
            if (c(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Tries every element of array from the last to the first and keeps going after a removal, so
     * each element gets its own c(double) call.
     */
    @Override
    public boolean e(double[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // Clearing is delegated to the call site in cell 17, given the table.
        invokeClear(table);
    }

    @Override
    public boolean a(z procedure) {
        // The procedure and the table go to the call site in cell 18, and its boolean comes back
        // unchanged.
        return invokeForEach(table, procedure);
    }


    @Override
    public String toString() {
        // The buffer starts with the text returned by one bX$dz.y call and, after the loop, gets
        // the text of another appended.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // A cB built from this view and the buffer is passed with the table to the call site in
        // cell 19; the boolean it returns is ignored.
        invokeForEachBuilder(table, new cB(this, buf));
        // The builder returned by cell 20 is ignored because buf is already held here.
        invokeAppend(buf, bX$dz.y(""));
        // Cell 21 turns the finished buffer into the returned string.
        return invokeToString(buf);
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on each use.
    private static final class CallLinkage {

        /**
         * One cell per call site, indices 0 to 21; index 1 holds the bootstrap handle and each
         * other index belongs to one helper. A null cell means the site has not been linked yet.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(22);

        /**
         * Set on success; error is null in that case.
         */
        final Object value;
        /**
         * Set when linking failed; value is then null.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first result stored
         * wins, and every caller gets that stored result back even if its own attempt lost.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every use, so a site that failed once never retries
         * linking.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Runs a bootstrap handle with args laid out as lookup, name, requested type, extra data;
         * args[2] must be the MethodType the helper will use with invokeExact.
         */
        static Object site(MethodHandle bsm, Object... args) {
            Object x;
            try {
                x = bsm.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // exactly; otherwise the invokeExact in the helpers could not match, so the call
                // fails here first.
                if (!(x instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!(((CallSite) x).getTarget()).type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Checked exceptions and runtime exceptions are wrapped, keeping the original as
                // the cause.
                throw new BootstrapMethodError(e);
            }
            return x;
        }

        /**
         * Runs a handle that must take at least two parameters, with Lookup first, and then
         * converts its result to the class in args[2].
         */
        static Object constant(MethodHandle ldc, Object... args) {
            Object x;
            try {
                if (ldc.type().parameterCount() < 2 || !ldc.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Object made = ldc.invokeWithArguments(args);
                // invoke on the identity handle for that class converts or casts the made value to
                // the class, and one that does not fit throws and is wrapped below.
                x = MethodHandles.identity((Class<?>) args[2]).invoke(made);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return x;
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError already
         * held as the cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError err_0 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err_0 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err_0 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err_0 = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original exception's cause when one exists, else the
            // exception itself.
            err_0.initCause(e.getCause() == null ? e : e.getCause());
            return err_0;
        }

        /**
         * The cast to the type variable X is unchecked and erased, so any Throwable is rethrown as
         * is without being declared; it never returns normally, and the RuntimeException return
         * type just lets callers write throw pass(x).
         */
        static <X extends Throwable> RuntimeException pass(Throwable x) throws X {
            throw (X) x;
        }

    }//end CallLinkage

    // Decodes the target owner, name and descriptor from fp, keyed by the first eight chars of encodedData.
    private static Object bootstrap(MethodHandles.Lookup lookup, String encodedData, MethodType mt, String fp) {
        // result and state never change; state stays 0, and the break below ends the loop after
        // one pass.
        Object result = null;
        int state = 0;
        Exception e = null;
        do {
            try {
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                // Four 32-bit key words, each packed from two chars with the odd-indexed char in
                // the high half; source[0]=0x0001 and source[1]=0x0002 give key[0]=0x00020001.
                // encodedData needs at least eight chars, or the indexing throws inside the try.
                int[] key = new int[4];
                char[] encoded;
                char[] source = encodedData.toCharArray();
                key[0] = ((int) (source[1])) << 16 | ((int) (source[0]));
                key[1] = ((int) (source[3])) << 16 | ((int) (source[2]));
                key[2] = ((int) (source[5])) << 16 | ((int) (source[4]));
                key[3] = ((int) (source[7])) << 16 | ((int) (source[6]));

                encoded = fp.toCharArray();
                // Decodes fp in place, one 8-char block at a time.
                for (int pos = 0, length = encoded.length; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        {
                            // Before each block, 48 mixing rounds advance a, b, c and d using key
                            // word i % 4 plus i. These four values are never reset, so each block
                            // depends on every earlier one and decoding must start at position 0.
                            for (int i = 0; i <= 47; i++) {
                                b += a + ((a << 6) ^ (a >> 8)) + (key[i % 4] + i);
                                a += b + ((b << 6) ^ (b >> 8)) + (key[i % 4] + i);
                                d += c + ((c << 6) ^ (c >> 8)) + (key[i % 4] + i);
                                c += d + ((d << 6) ^ (d >> 8)) + (key[i % 4] + i);
                            }
                        }
                    }
                    // Positions 0 and 4 of a block are XORed with the upper half of a, 1 and 5
                    // with b, 2 and 6 with the upper half of c, 3 and 7 with d; the char cast
                    // keeps only the low 16 bits.
                    switch (pos % 8) {
                        case 0: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) (a >> 16));
                            break;
                        }
                        case 1: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) b);
                            break;
                        }
                        case 2: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) (c >> 16));
                            break;
                        }
                        case 3: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) d);
                            break;
                        }
                        case 4: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) (a >> 16));
                            break;
                        }
                        case 5: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) b);
                            break;
                        }
                        case 6: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) (c >> 16));
                            break;
                        }
                        case 7: {
                            encoded[pos] = (char) (((int) encoded[pos]) ^ (int) d);
                            break;
                        }
                    }
                }
                // Layout after decoding: index 0 is the kind, index 1 the owner length, and the
                // owner name starts at index 2. With encoded[1] = 5 the owner is chars 2 to 6, and
                // index 7 holds the method name's length.
                final Class<?> owner = Class.forName(new String(encoded, 2, encoded[(int) 1]));
                // Continuing that example, the name starts at index 8; with a name length of 3 it
                // is chars 8 to 10.
                final String name = new String(encoded, (int) encoded[(int) 1] + 3, encoded[((int) encoded[(int) 1]) + 2]);
                // The descriptor is the rest, from index 11 to the end in that example, and its
                // types are resolved with cA's class loader.
                final MethodType type = MethodType.fromMethodDescriptorString(new String(encoded, (int) encoded[(int) 1] + ((int) encoded[((int) encoded[(int) 1]) + 2]) + 3, (int) (((int) encoded.length) - ((int) (encoded[(int) 1] + ((int) encoded[((int) encoded[(int) 1]) + 2]) + 3)))), cA.class.getClassLoader());
                // A kind char of 184 selects a static lookup, and any other value a virtual one.
                // asType(mt) adapts the found handle to the requested type so that the type check
                // in site and the invokeExact in the helpers both match.
                switch (encoded[(int) 0]) {
                    case 184: {
                        // A ConstantCallSite's target never changes, so each cell links exactly
                        // once.
                        return new ConstantCallSite(lookup.findStatic(owner, name, type).asType(mt));
                    }
                    default: {
                        return new ConstantCallSite(lookup.findVirtual(owner, name, type).asType(mt));
                    }
                }
            } catch (Exception ee) {
                // Any decoding, class-loading or lookup exception lands here and ends in the
                // BootstrapMethodError below.
                e = ee;
            }
            break;
        }
        while (state == 0);
        final Exception cause = e;
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by every helper: read its cell, link on first use via site with the cached
     * bootstrap handle and the helper's exact type, store a LinkageError instead when linking
     * fails, then invokeExact the target. Anything the target throws is rethrown by pass as it is.
     */
    private static double invokeNoEntryValue(Object self) {
        CallLinkage $arg = CallLinkage.cells.get(0);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(0, null, er);
            }
        }
        try {
            return ((double) ((CallSite) $arg.get()).getTarget().invokeExact(self));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of cA with bootstrapType's signature. A lookup
     * failure is converted by failure() and stored, so every helper linked later rethrows that
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage $arg = CallLinkage.cells.get(1);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(1, MethodHandles.lookup().findStatic(cA.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                $arg = CallLinkage.keep(1, null, CallLinkage.failure(re));
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(1, null, er);
            }
        }
        return (MethodHandle) $arg.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameter list and Object return exactly, or findStatic raises
        // NoSuchMethodException, stored as NoSuchMethodError.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, java.lang.String.class});
    }

    private static MethodType objToDoubleType() {
        // Type for single-object calls returning a double, used by cells 0, 8 and 16.
        return MethodType.methodType(double.class, new Class<?>[]{Object.class});
    }

    private static MethodType objToIntType() {
        // Type for single-object calls returning an int, used by cells 2 and 3.
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    /**
     * Cell 2; size() returns this int directly.
     */
    private static int invokeSize(Object self) {
        CallLinkage $arg = CallLinkage.cells.get(2);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(2, null, er);
            }
        }
        try {
            return ((int) ((CallSite) $arg.get()).getTarget().invokeExact(self));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; isEmpty() compares this int with zero.
     */
    private static int invokeIsEmpty(Object self) {
        CallLinkage $arg = CallLinkage.cells.get(3);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToIntType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(3, null, er);
            }
        }
        try {
            return ((int) ((CallSite) $arg.get()).getTarget().invokeExact(self));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objDoubleToBoolType() {
        // Type for object-plus-double tests, used by cells 4, 9, 10 and 11.
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, double.class});
    }

    /**
     * Cell 4; backs a(double).
     */
    private static boolean invokeContains(Object self, double arg) {
        CallLinkage $arg = CallLinkage.cells.get(4);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(4, null, er);
            }
        }
        try {
            return ((boolean) ((CallSite) $arg.get()).getTarget().invokeExact(self, arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objToDoubleArrayType() {
        // Type for cell 5, which takes the table and returns a double array.
        return MethodType.methodType(double[].class, new Class<?>[]{Object.class});
    }

    /**
     * Cell 5; backs c().
     */
    private static double[] invokeToArray(Object self) {
        CallLinkage $arg = CallLinkage.cells.get(5);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleArrayType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(5, null, er);
            }
        }
        try {
            return ((double[]) ((CallSite) $arg.get()).getTarget().invokeExact(self));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objDoubleArrayToDoubleArrayType() {
        // Type for cell 6, which also receives the destination array.
        return MethodType.methodType(double[].class, new Class<?>[]{Object.class, double[].class});
    }

    /**
     * Cell 6; dest goes to the target untouched.
     */
    private static double[] invokeToArrayInto(Object self, double[] arg) {
        CallLinkage $arg = CallLinkage.cells.get(6);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleArrayToDoubleArrayType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(6, null, er);
            }
        }
        try {
            return ((double[]) ((CallSite) $arg.get()).getTarget().invokeExact(self, arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objIntToVoidType() {
        // Type for object-plus-int calls with no result, shared by cells 7 and 15.
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
    }

    /**
     * Cell 7; receives the slot index found by the scan in c(double).
     */
    private static void invokeRemoveAt(Object self, int arg) {
        CallLinkage $arg = CallLinkage.cells.get(7);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objIntToVoidType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(7, null, er);
            }
        }
        try {
            ((CallSite) $arg.get()).getTarget().invokeExact(self, arg);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; takes the Double as an Object, matching objToDoubleType.
     */
    private static double invokeUnbox(Object arg) {
        CallLinkage $arg = CallLinkage.cells.get(8);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(8, null, er);
            }
        }
        try {
            return ((double) ((CallSite) $arg.get()).getTarget().invokeExact(arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; membership test used by a(Collection).
     */
    private static boolean invokeContainsValue(Object self, double source) {
        CallLinkage $arg = CallLinkage.cells.get(9);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(9, null, er);
            }
        }
        try {
            return ((boolean) ((CallSite) $arg.get()).getTarget().invokeExact(self, source));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; membership test used by a(e_2).
     */
    private static boolean invokeContainsElement(Object self, double entry) {
        CallLinkage $arg = CallLinkage.cells.get(10);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(10, null, er);
            }
        }
        try {
            return ((boolean) ((CallSite) $arg.get()).getTarget().invokeExact(self, entry));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; membership test used by b(double[]).
     */
    private static boolean invokeContainsItem(Object self, double arg) {
        CallLinkage $arg = CallLinkage.cells.get(11);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objDoubleToBoolType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(11, null, er);
            }
        }
        try {
            return ((boolean) ((CallSite) $arg.get()).getTarget().invokeExact(self, arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType doubleToBoxedType() {
        // Type for cell 12, which boxes a double into a Double.
        return MethodType.methodType(Double.class, new Class<?>[]{double.class});
    }

    /**
     * Cell 12; retainAll over a Collection calls this once per table value.
     */
    private static Double invokeBox(double arg) {
        CallLinkage $arg = CallLinkage.cells.get(12);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToBoxedType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(12, null, er);
            }
        }
        try {
            return ((Double) ((CallSite) $arg.get()).getTarget().invokeExact(arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType doubleArrayToVoidType() {
        // Type for cell 13, which takes only the array.
        return MethodType.methodType(void.class, new Class<?>[]{double[].class});
    }

    /**
     * Cell 13; d(double[]) calls this before any invokeBinarySearch on the same array.
     */
    private static void invokeSort(double[] arg) {
        CallLinkage $arg = CallLinkage.cells.get(13);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayToVoidType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(13, null, er);
            }
        }
        try {
            ((CallSite) $arg.get()).getTarget().invokeExact(arg);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType doubleArrayDoubleToIntType() {
        // Type for cell 14: array and key in, int out.
        return MethodType.methodType(int.class, new Class<?>[]{double[].class, double.class});
    }

    /**
     * Cell 14; d(double[]) treats a negative result as "absent".
     */
    private static int invokeBinarySearch(double[] array, double key) {
        CallLinkage $arg = CallLinkage.cells.get(14);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleArrayDoubleToIntType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(14, null, er);
            }
        }
        try {
            return ((int) ((CallSite) $arg.get()).getTarget().invokeExact(array, key));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; receives slot index i from the state-1 scan in d(double[]).
     */
    private static void invokeRemoveIndex(Object self, int element) {
        CallLinkage $arg = CallLinkage.cells.get(15);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objIntToVoidType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(15, null, er);
            }
        }
        try {
            ((CallSite) $arg.get()).getTarget().invokeExact(self, element);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; used by d(Collection) and separate from cell 8, so the two link independently.
     */
    private static double invokeUnboxElement(Object arg) {
        CallLinkage $arg = CallLinkage.cells.get(16);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToDoubleType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(16, null, er);
            }
        }
        try {
            return ((double) ((CallSite) $arg.get()).getTarget().invokeExact(arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objToVoidType() {
        // Type for cell 17, which takes only the table.
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    /**
     * Cell 17; backs clear().
     */
    private static void invokeClear(Object self) {
        CallLinkage $arg = CallLinkage.cells.get(17);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToVoidType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(17, null, er);
            }
        }
        try {
            ((CallSite) $arg.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objObjToBoolType() {
        // Type for two-object calls returning a boolean, used by cells 18 and 19.
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Cell 18; backs a(z).
     */
    private static boolean invokeForEach(Object self, Object arg) {
        CallLinkage $arg = CallLinkage.cells.get(18);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(18, null, er);
            }
        }
        try {
            return ((boolean) ((CallSite) $arg.get()).getTarget().invokeExact(self, arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; toString passes the cB procedure through here.
     */
    private static boolean invokeForEachBuilder(Object self, Object arg) {
        CallLinkage $arg = CallLinkage.cells.get(19);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBoolType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(19, null, er);
            }
        }
        try {
            return ((boolean) ((CallSite) $arg.get()).getTarget().invokeExact(self, arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objObjToBuilderType() {
        // Type for cell 20, two objects in and a StringBuilder out.
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Cell 20; toString ignores the builder this returns.
     */
    private static StringBuilder invokeAppend(Object self, Object arg) {
        CallLinkage $arg = CallLinkage.cells.get(20);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objObjToBuilderType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(20, null, er);
            }
        }
        try {
            return ((StringBuilder) ((CallSite) $arg.get()).getTarget().invokeExact(self, arg));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType objToStringType() {
        // Type for cell 21, one object in and a String out.
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    /**
     * Cell 21, the last cell; turns the buffer into toString's result.
     */
    private static String invokeToString(Object self) {
        CallLinkage $arg = CallLinkage.cells.get(21);
        if ($arg == null) {
            try {
                $arg = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objToStringType(), ""), null);
            } catch (LinkageError er) {
                $arg = CallLinkage.keep(21, null, er);
            }
        }
        try {
            return ((String) ((CallSite) $arg.get()).getTarget().invokeExact(self));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

}
