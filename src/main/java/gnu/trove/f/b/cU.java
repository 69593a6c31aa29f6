/*
 * Stores double keys mapped to long values in open-addressed parallel arrays: keys in the
 * inherited b, values in v, and slot states in q_2, where state 1 marks an occupied slot. Inserts
 * go through the inherited c(key), which returns a free slot for a new key or -slot-1 for a key
 * already present; lookups use x_(key), which is negative when the key is absent. Bulk views,
 * iteration, equality, hashing and serialization scan the slots from the highest index down and
 * act only on occupied ones. Several static helpers call method targets that are linked on first
 * use through a bootstrap method and cached per index in CallSiteLinker.cells.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableDoubleSet;
import gnu.trove.h_2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cU extends gnu.trove.c.a.x
        implements gnu.trove.f.v, Externalizable {
    static final long u = 1L;
    /**
     * Values parallel to the key array b and the state array q_2: v[i] means something only while
     * q_2[i] is 1. It is transient because writeExternal writes the occupied pairs explicitly and
     * readExternal rebuilds it.
     */
    protected transient long[] v;

    public cU() {
    }
    public cU(int initialCapacity) {
        super(initialCapacity);
    }
    public cU(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public cU(int initialCapacity, float loadFactor,
            double noEntryKey, long noEntryValue4) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue4);
    }

    /**
     * Sizes the table from both array lengths through the initialCapacity helper, then inserts
     * pairCount(...) pairs in index order. A key that repeats is stored once and keeps the value
     * from its last occurrence, because a(key, value) replaces an existing mapping.
     */
    public cU(double[] keys, long[] values) {
        super(initialCapacity(keys.length, values.length));
        int size = pairCount(keys.length, values.length);
        for (int i = 0; i < size; i++) {
            this.a(keys[i], values[i]);
        }
    }

    /**
     * When the source is the same class, its k_2, no-entry key c and no-entry value d are copied
     * before sizing, so the new map reports the same no-entry values; for any other source only
     * the size is used. The entries themselves are copied afterwards by a(sourceMap) in either
     * case.
     */
    public cU(gnu.trove.f.v sourceMap) {
        super(sourceMap.size());
        if (sourceMap instanceof cU) {
            cU stm = (cU)sourceMap;
            this.k_2 = stm.k_2;
            this.c = stm.c;
            this.d = stm.d;
            if (this.c != (double)0) {
                fillKeys(b, this.c);
            }
            if (this.d != 0) {
                fillValues(this.v, this.d);
            }
            // Re-runs b_ with a capacity derived from the copied k_2, so the key, state and value
            // arrays are reallocated to match the copied settings before entries are added.
            b_((int)scaledCapacity(10.0F / this.k_2));
        }
        a(sourceMap);
    }

    @Override
    protected int b_(int initialCapacity) {
        int capacity;
        capacity = super.b_(initialCapacity);
        this.v = new long[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        int oldCapacity = this.b.length;
        double oldKeys[] = this.b;
        long oldVals[] = this.v;
        byte oldStates[] = this.q_2;

        this.b = new double[newCapacity];
        this.v = new long[newCapacity];
        this.q_2 = new byte[newCapacity];

        for (int i = oldCapacity; i-- > 0;) {
            if (oldStates[i] == 1) {
                double o = oldKeys[i];
                int index = this.c(o);
                this.v[index] = oldVals[i];
            }
        }
    }

    @Override
    public long a(double key, long value) {
        int index = c(key);
        return this.a(key, value, index);
    }

    @Override
    public long b(double key, long value) {
        int index = c(key);
        if (index < 0) return this.v[-index -1];
        return this.a(key, value, index);
    }

    /**
     * Shared tail of both puts. Example: if the key sits in slot 5, c returns -6, index becomes 5,
     * the old v[5] is returned and no growth step runs; if c returns a free slot 9, v[9] is
     * written, d is returned and b(this.e) runs because the number of entries grew.
     */
    private long a(double key, long value, int index) {
        long previous = this.d;
        boolean isNewMapping = true;
        if (index < 0) {
            index = -index -1;
            previous = this.v[index];
            isNewMapping = false;
        }
        this.v[index] = value;

        if (isNewMapping) {
            // Only new mappings reach this call, so replacing a value never changes the size
            // bookkeeping or triggers a rehash.
            this.b(this.e);
        }

        return previous;
    }

    @Override
    public void a(Map<? extends Double, ? extends Long> map) {
        int size = map.size();
        this.d(size);
        Iterator<? extends Map.Entry<? extends Double,? extends Long>> entryIter =
                map.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<? extends Double,? extends Long> entry = entryIter.next();
            this.a(toKey(entry.getKey()), toValue(entry.getValue()));
        }
    }

    @Override
    public void a(gnu.trove.f.v map) {
        int size = map.size();
        this.d(size);
        gnu.trove.d.z iter = map.g();
        while (iter.hasNext()) {
            iter.c();
            this.a(iter.a(), iter.bC_());
        }
    }

    @Override
    public long b(double key) {
        int index = x_(key);
        return index < 0 ? this.d : this.v[index];
    }

    @Override
    public void clear() {
        super.clear();
        fillKeyRange(b,0,b.length,c);
        fillValueRange(this.v,0,this.v.length,
                this.d);
        fillStateRange(q_2,0,q_2.length,(byte)0);
    }

    @Override
    public boolean isEmpty() {
        // The counter i holds the number of entries; writeExternal writes it as the pair count.
        return 0 == this.i;
    }

    @Override
    public long u_(double key) {
        long prev = this.d;
        int index = x_(key);
        if (index >= 0) {
            prev = this.v[index];
            e_(index);
        }
        return prev;
    }

    @Override
    protected void e_(int index) {
        this.v[index] = this.d;
        super.e_(index);
    }

    @Override
    public gnu.trove.i.c_2 c() {
        return new UnmodifiableDoubleSet(this);
    }

    @Override
    public double[] bz_() {
        double[] keys = new double[size()];
        double[] k = b;
        byte[] states = this.q_2;
        for (int i = k.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                keys[j++] = k[i];
            }
        }
        return keys;
    }

    @Override
    public double[] a(double[] dest) {
        int size = size();
        if (dest.length < size) dest = new double[size];

        double[] k = b;
        byte[] states = this.q_2;

        for (int i = k.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                dest[j++] = k[i];
            }
        }
        return dest;
    }

    @Override
    public h_2 bA_() {

        return new db(this);
    }

    @Override
    public long[] bB_() {
        long[] vals = new long[size()];
        long[] v = this.v;
        byte[] states = this.q_2;

        for (int i = v.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                vals[j++] = v[i];
            }
        }
        return vals;
    }

    @Override
    public long[] a(long[] dest) {
        int size = size();
        if (dest.length < size) dest = new long[size];

        long[] v = this.v;
        byte[] states = this.q_2;

        for (int i = v.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                dest[j++] = v[i];
            }
        }
        return dest;
    }

    @Override
    public boolean a(long val) {
        byte[] states = this.q_2;
        long[] vals = this.v;

        for (int i = vals.length; i-- > 0;) {
            if (states[i] == 1 && val == vals[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean v_(double key) {
        return a(key);
    }

    @Override
    public gnu.trove.d.z g() {
        return new cW(this, this);
    }

    @Override
    public boolean f_(gnu.trove.g.z procedure) {
        return a(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        byte[] states = this.q_2;
        long[] values = this.v;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.a(values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(gnu.trove.g.x procedure) {
        byte[] states = this.q_2;
        double[] keys = this.b;
        long[] values = this.v;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && ! procedure.a(keys[i], values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void a(gnu.trove.b.f function) {
        byte[] states = this.q_2;
        long[] values = this.v;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                values[i] = function.a(values[i]);
            }
        }
    }

    @Override
    public boolean b(gnu.trove.g.x procedure) {
        boolean modified = false;
        byte[] states = this.q_2;
        double[] keys = this.b;
        long[] values = this.v;

        // h() is called before the loop and a(true) in the finally block, so the closing call runs
        // even if the procedure throws partway through.
        this.h();
        try {
            for (int i = keys.length; i-- > 0;) {
                if (states[i] == 1 &&
                        !procedure.a(keys[i], values[i])) {
                    e_(i);
                    modified = true;
                }
            }
        } finally {
            this.a(true);
        }

        return modified;
    }

    @Override
    public boolean w_(double key) {
        return c(key, (long)1);
    }

    @Override
    public boolean c(double key, long amount) {
        int index = x_(key);
        if (index < 0) return false;
        this.v[index] += amount;
        return true;
    }

    @Override
    public long a(double key, long adjust_amount,
            long put_amount) {
        int index = c(key);
        final boolean isNewMapping;
        final long newValue;

        // A negative index from c means the key exists at slot -index-1, so that slot's value is
        // adjusted in place.
        if (index < 0) {
            index = -index -1;
            newValue = (this.v[index] += adjust_amount);
            isNewMapping = false;
        } else {
            newValue = (this.v[index] = put_amount);
            isNewMapping = true;
        }
        byte previousState = this.q_2[index];

        if (isNewMapping) {
            b(this.e);
        }

        return newValue;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another map of the same interface with the same size in which every key
        // here is present with the same value. Checking that.v_(key) keeps a value that happens to
        // equal the other map's no-entry value from matching a missing key.
        if (!(other instanceof gnu.trove.f.v)) {
            return false;
        }
        final gnu.trove.f.v that = (gnu.trove.f.v)other;
        if (that.size() != this.size()) {
            return false;
        }
        long[] values = this.v;
        byte[] states = this.q_2;
        long this_no_entry_value = b();
        long that_no_entry_value = that.b();
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                double key = this.b[i];
                long that_value = that.b(key);
                long this_value = values[i];
                if (this_value != that_value || !that.v_(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums hashKey(key) ^ hashValue(value) over occupied slots. Addition is order-independent,
        // so two maps with the same pairs in different slot layouts get the same hash, matching
        // equals.
        int hashcode = 0;
        byte[] states = this.q_2;
        for (int i = this.v.length; i-- > 0;) {
            if (states[i] == 1) {
                hashcode += hashKey(this.b[i]) ^ hashValue(this.v[i]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // The builder's prefix and suffix come from bX$dz.y; cV is handed this map and the
        // builder, and a(...) drives it over the entries before the suffix is appended and the
        // builder rendered.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        this.a(new cV(
                this, buf));
        appendTo(buf, bX$dz.y(""));
        return render(buf);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A leading byte written before the superclass state; readExternal reads and discards it,
        // so the two methods must keep the same field order.
        out.writeByte((int)0);
        super.writeExternal(out);
        // Writes the entry count, then one key-value pair per occupied slot, so the count matches
        // the number of pairs that follow.
        out.writeInt(this.i);
        for (int i = this.q_2.length; i-- > 0;) {
            if (this.q_2[i] == 1) {
                out.writeDouble(this.b[i]);
                out.writeLong(this.v[i]);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal wrote: the leading byte, the superclass state,
        // the count, then that many pairs.
        in.readByte();
        super.readExternal(in);
        int size = in.readInt();
        // Allocates the arrays for the expected count before inserting, then rebuilds each mapping
        // through a(key, val), so slot positions are recomputed rather than restored.
        b_(size);
        while (size-- > 0) {
            double key = in.readDouble();
            long val = in.readLong();
            this.a(key, val);
        }
    }

    /**
     * Calls the (int, int) -> int target linked in cell 0. On the first call the call site is
     * built through bootstrapHandle and cached; a LinkageError during linking is cached instead
     * and rethrown by get() on this and every later call.
     */
    private static int initialCapacity(int xe1, int xe2) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairCountType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(0, null, lerr);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target type exactly, so the
            // arguments stay int and the result is cast to int; the bootstrap adapts its target to
            // that type with asType.
            return (int)((CallSite) link.get()).getTarget().invokeExact(xe1, xe2);
        }
        catch(Throwable $t) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType pairCountType() {
        // Shared by both int-pair helpers, which link separate call sites in cells 0 and 2 with
        // the same type.
        final Class<?>[] init$ = {int.class, int.class};
        final MethodType mt = MethodType.methodType(int.class, init$);
        return mt;
    }

    /**
     * Same linking pattern as initialCapacity, but cached in cell 2 and used as the loop bound in
     * the array constructor.
     */
    private static int pairCount(int xe1, int xe2) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairCountType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(2, null, lerr);
            }
        }
        try {
            return (int)((CallSite) link.get()).getTarget().invokeExact(xe1, xe2);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    // Caches one linked call site (or its linkage failure) per cell.
    private static final class CallSiteLinker {
        /**
         * One cell per linked helper: index 1 holds the bootstrap handle and 0 and 2 to 14 hold
         * call sites, so the 15 slots are all in use.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(15);

        /**
         * compareAndSet from null means the first value stored in a cell wins when threads race;
         * the loser's object is dropped and every caller gets the cell's stored content back.
         */
        static CallSiteLinker keep(int x0, Object v, LinkageError lerr) {
            cells.compareAndSet(x0, null, new CallSiteLinker(v, lerr));
            return cells.get(x0);
        }

        final Object v;
        final LinkageError lerr;
        private CallSiteLinker(Object v, LinkageError lerr) {
            this.v = v;
            this.lerr = lerr;
        }

        /**
         * Returns the cached value, or throws the cached linkage failure, so a failed link fails
         * the same way on every call instead of being retried.
         */
        Object get(){
            if (lerr != null) throw lerr;
            return v;
        }
        /**
         * Invokes the bootstrap handle with the given arguments and checks that the result is a
         * CallSite whose target type equals the third argument, the MethodType passed by the
         * caller. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle xbsm, Object... xe1) {
            try {
                final Object cs = xbsm.invokeWithArguments(xe1);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)cs).getTarget().type().equals(xe1[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            }
            catch(Error ex) {
                throw ex;
             }
            catch(Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle xbsm, Object... xe1) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first; the
                // result is then passed through an identity handle of the class given as the third
                // argument.
                if (xbsm.type().parameterCount() < 2
                        || xbsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) xe1[2]).invoke(xbsm.invokeWithArguments(xe1));
            }
            catch(Error ex) {
                throw ex;
             }
            catch(Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
         * is returned as it is; otherwise the checks run in order and the last matching one wins,
         * with IncompatibleClassChangeError as the fallback. The cause is set to the original
         * cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e1) {
            if (e1.getCause() instanceof LinkageError) return (LinkageError)e1.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e1.getMessage());
            if (e1 instanceof IllegalAccessException) e2 = new IllegalAccessError(e1.getMessage());
            if (e1 instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e1.getMessage());
            if (e1 instanceof NoSuchFieldException) e2 = new NoSuchFieldError(e1.getMessage());
            e2.initCause(e1.getCause() == null ? e1 : e1.getCause());
            return e2;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable $l) throws T {
            throw (T)$l;
        }
    }
    /**
     * Cell 3: calls a (double[], double) -> void target on the given array and value, linked on
     * first use like the other helpers.
     */
    private static void fillKeys(double[] xe1, double xe2) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fillKeysType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(3, null, lerr);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(xe1, xe2);
       }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType fillKeysType() {
        final Class<?>[] init$ = {double[].class, double.class};
        final MethodType mt = MethodType.methodType(void.class, init$);
        return mt;
    }

    /**
     * Cell 4: the same pattern for a (long[], long) -> void target.
     */
    private static void fillValues(long[] xe1, long xe2) {
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fillValuesType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(4, null, lerr);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(xe1, xe2);
       }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType fillValuesType() {
        final Class<?>[] init$ = {long[].class, long.class};
        final MethodType mt = MethodType.methodType(void.class, init$);
        return mt;
    }

    /**
     * Cell 5: a (double) -> double target; the copy constructor casts its result to int and passes
     * it to b_.
     */
    private static double scaledCapacity(double xe1) {
        CallSiteLinker link = CallSiteLinker.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", scaleType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(5, null, lerr);
            }
        }
        try {
            return (double)((CallSite) link.get()).getTarget().invokeExact(xe1);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType scaleType() {
        final Class<?>[] init$ = {double.class};
        final MethodType mt = MethodType.methodType(double.class, init$);
        return mt;
    }

    /**
     * Cell 6: takes an Object and returns a double; a(Map) uses it on each entry's key before
     * inserting.
     */
    private static double toKey(Object xe1) {
        CallSiteLinker link = CallSiteLinker.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toKeyType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(6, null, lerr);
            }
        }
        try {
            return (double)((CallSite) link.get()).getTarget().invokeExact(xe1);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType toKeyType() {
        final Class<?>[] init$ = {Object.class};
        final MethodType mt = MethodType.methodType(double.class, init$);
        return mt;
    }

    /**
     * Cell 7: takes an Object and returns a long; a(Map) uses it on each entry's value.
     */
    private static long toValue(Object xe1) {
        CallSiteLinker link = CallSiteLinker.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(7,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toValueType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(7, null, lerr);
            }
        }
        try {
            return (long)((CallSite) link.get()).getTarget().invokeExact(xe1);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType toValueType() {
        final Class<?>[] init$ = {Object.class};
        final MethodType mt = MethodType.methodType(long.class, init$);
        return mt;
    }

    /**
     * Cell 8: a four-argument target taking an array, two ints and a fill value; clear passes 0
     * and the key array's length as the ints.
     */
    private static void fillKeyRange(double[] xe1, int xe2, int xe3, double xe4) {
        CallSiteLinker link = CallSiteLinker.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(8,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fillKeyRangeType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(8, null, lerr);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(xe1, xe2, xe3, xe4);
       }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType fillKeyRangeType() {
        final Class<?>[] init$ = {double[].class, int.class, int.class, double.class};
        final MethodType mt = MethodType.methodType(void.class, init$);
        return mt;
    }

    /**
     * Cell 9: the same shape for the long value array, also called from clear with the full array
     * length.
     */
    private static void fillValueRange(long[] xe1, int xe2, int xe3, long xe4) {
        CallSiteLinker link = CallSiteLinker.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(9,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fillValueRangeType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(9, null, lerr);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(xe1, xe2, xe3, xe4);
       }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType fillValueRangeType() {
        final Class<?>[] init$ = {long[].class, int.class, int.class, long.class};
        final MethodType mt = MethodType.methodType(void.class, init$);
        return mt;
    }

    /**
     * Cell 10: the same shape for the byte state array; clear passes 0 as the byte.
     */
    private static void fillStateRange(byte[] xe1, int xe2, int xe3, byte xe4) {
        CallSiteLinker link = CallSiteLinker.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(10,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", fillStateRangeType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(10, null, lerr);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(xe1, xe2, xe3, xe4);
       }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType fillStateRangeType() {
        final Class<?>[] init$ = {byte[].class, int.class, int.class, byte.class};
        final MethodType mt = MethodType.methodType(void.class, init$);
        return mt;
    }

    /**
     * Cell 11: a (double) -> int target whose result hashCode combines with the value's hash.
     */
    private static int hashKey(double xe1) {
        CallSiteLinker link = CallSiteLinker.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(11,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashKeyType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(11, null, lerr);
            }
        }
        try {
            return (int)((CallSite) link.get()).getTarget().invokeExact(xe1);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType hashKeyType() {
        final Class<?>[] init$ = {double.class};
        final MethodType mt = MethodType.methodType(int.class, init$);
        return mt;
    }

    /**
     * Cell 12: a (long) -> int target used for the value side of each hashCode term.
     */
    private static int hashValue(long xe1) {
        CallSiteLinker link = CallSiteLinker.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(12,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashValueType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(12, null, lerr);
            }
        }
        try {
            return (int)((CallSite) link.get()).getTarget().invokeExact(xe1);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType hashValueType() {
        final Class<?>[] init$ = {long.class};
        final MethodType mt = MethodType.methodType(int.class, init$);
        return mt;
    }

    /**
     * Looks up, once, a static method of cU with the bootstrapType signature and caches its handle
     * in cell 1. A reflective failure is converted by failure() and cached, so every later call to
     * a helper that needs linking gets the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cU.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException e1) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e1));
            }
            catch(LinkageError extfailure$) {
                link = CallSiteLinker.keep(1, null, extfailure$);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's parameters: a lookup, a name, the call site's MethodType
        // and an encoded string, returning Object.
        final Class<?>[] init$ = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        final MethodType mt = MethodType.methodType(Object.class, init$);
        return mt;
    }

    // Decodes the encoded owner, name and descriptor and binds them into a constant call site.
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType type, String $test) {
        // The first eight chars of n form four 32-bit seed words, two chars per word with the
        // higher index in the upper half. Every eight chars of $test, 48 mixing rounds update the
        // four accumulators from those seeds; each char is then XORed with one accumulator or its
        // upper half, and assigning to a char keeps only the low 16 bits.
        MethodHandle delegate;
        try {
            int sa=0, sb=0, sc=0, sd=0;
            int[] seed = new int[4];
            char[] kbuf = n.toCharArray();
            seed[0] = (int)kbuf[1] << 16 | kbuf[0];
            seed[1] = (int)kbuf[3] << 16 | kbuf[2];
            seed[2] = (int)kbuf[5] << 16 | kbuf[4];
            seed[3] = (int)kbuf[7] << 16 | kbuf[6];
            char[] cbuf = $test.toCharArray(), _cb=cbuf;
            for (int m=0, l3 = _cb.length ; m < l3; m++)
                {
                if (m%8==0) for (int r =0; r<=47; r++) {
                sb += sa + (sa<<6 ^ sa>>8) + (seed[r%4]+r);
                sa += sb + (sb<<6 ^ sb>>8) + (seed[r%4]+r);
                sd += sc + (sc<<6 ^ sc>>8) + (seed[r%4]+r);
                sc += sd + (sd<<6 ^ sd>>8) + (seed[r%4]+r);
                }
                switch(m%8){
                case 0: cbuf[m] ^= (sa >> 16); break;
                case 1: cbuf[m] ^= sb; break;
                case 2: cbuf[m] ^= (sc >> 16); break;
                case 3: cbuf[m] ^= sd; break;
                case 4: cbuf[m] ^= (sa >> 16); break;
                case 5: cbuf[m] ^= sb; break;
                case 6: cbuf[m] ^= (sc >> 16); break;
                case 7: cbuf[m] ^= sd; break;
                }
                }
            // The result is read as a layout: char 1 holds the class-name length and the name
            // starts at char 2; the char after the class name holds the member-name length, the
            // member name follows one char later, and the rest is a method descriptor resolved
            // with this class's loader.
            final Class<?> cls = Class.forName(new String(cbuf, 2, cbuf[1]));
            final MethodHandle t;
            // A first char equal to 0xb8 selects findStatic; any other value selects findVirtual,
            // which takes the receiver as the handle's first parameter.
            switch (cbuf[0]) {
            case 0xb8: t = l.findStatic(cls, new String(cbuf, cbuf[1]+3, cbuf[cbuf[1]+2]), MethodType.fromMethodDescriptorString(new String(cbuf, cbuf[1]+cbuf[cbuf[1]+2]+3, cbuf.length-(cbuf[1]+cbuf[cbuf[1]+2]+3)), cU.class.getClassLoader())); break;
            default: t = l.findVirtual(cls, new String(cbuf, cbuf[1]+3, cbuf[cbuf[1]+2]), MethodType.fromMethodDescriptorString(new String(cbuf, cbuf[1]+cbuf[cbuf[1]+2]+3, cbuf.length-(cbuf[1]+cbuf[cbuf[1]+2]+3)), cU.class.getClassLoader())); break;
            }
            // asType adapts the found handle to the call site's MethodType, which is the type
            // site() later checks and invokeExact relies on.
            delegate=t.asType(type);
        }
        catch(Exception $e0) {
            // Any exception from the steps above, whether a bad index, a missing class or member,
            // or an adaptation failure, becomes a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so each helper's cached site keeps calling the same
        // method for the life of the class.
        return new ConstantCallSite(delegate);
    }

    private static MethodType appendType() {
        // Type for the two-Object helper that returns a StringBuilder; toString calls it with the
        // builder and a suffix string.
        final Class<?>[] init$ = {java.lang.Object.class, java.lang.Object.class};
        final MethodType mt = MethodType.methodType(StringBuilder.class, init$);
        return mt;
    }

    /**
     * Cell 13: called by toString after the entries have been written into the builder.
     */
    private static StringBuilder appendTo(Object xe1, Object xe2) {
        CallSiteLinker link = CallSiteLinker.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(13,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(13, null, lerr);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(xe1, xe2);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }

    private static MethodType renderType() {
        // Type for the one-Object helper that returns the final String.
        final Class<?>[] init$ = {java.lang.Object.class};
        final MethodType mt = MethodType.methodType(String.class, init$);
        return mt;
    }

    /**
     * Cell 14: turns the finished builder into the String that toString returns.
     */
    private static String render(Object xe1) {
        CallSiteLinker link = CallSiteLinker.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(14,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", renderType(),
                        ""),
                        null);
            }
            catch(LinkageError lerr) {
                link = CallSiteLinker.keep(14, null, lerr);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(xe1);
        }
        catch(Throwable $t) {
            throw CallSiteLinker.pass($t);
        }
    }
}
