/*
 * Keeps a map from short keys to short values in parallel slot arrays: keys in b, values in v and
 * slot states in q_2, where state 1 marks a filled slot. The base class finds slots through B_ and
 * C_; here a negative index from C_ is decoded as -index - 1 and treated as a key that is already
 * present. Bulk reads, scans, equality, hashing and serialization all walk every slot from the
 * highest index down and act only on slots whose state is 1. Several helper calls go through call
 * sites that are linked on first use, bootstrapped by fY and cached per slot in Linkage$.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.kr;
import gnu.trove.linkage.UnmodifiableShortSet4;
import gnu.trove.b.h;
import gnu.trove.c.a.aj;
import gnu.trove.d.au;
import gnu.trove.f.al;
import gnu.trove.g.as;
import gnu.trove.g.at;
import gnu.trove.i.g;
import gnu.trove.i_2;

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
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class kp extends aj implements al, Externalizable {
    static final long u = 1L;
    /**
     * Value for each slot, indexed like the key array b and the state array q_2. It is transient
     * because writeExternal writes the filled pairs itself.
     */
    public transient short[] v;

    public kp() {
    }

    public kp(int initialCapacity) {
        super(initialCapacity);
    }

    public kp(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public kp(int initialCapacity, float loadFactor, short noEntryKey, short noEntryValue) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
    }

    /**
     * Only pairs from index 0 up to the limit computed by the second call site are inserted, and
     * each goes through the public put a(key, value).
     */
    public kp(short[] keys, short[] values) {
        super(site$0(keys.length, values.length));
        int limit = site$1(keys.length, values.length);
        for (int i = 0; i < limit; i++) {
            a(keys[i], values[i]);
        }
    }

    /**
     * When the source is another kp, k_2, c and d are copied first and the table is sized from 10
     * / k_2, so that the later a(source) inserts into a table configured like the source's.
     */
    public kp(al source) {
        super(source.size());
        if (source instanceof kp) {
            kp sourceMap = (kp) source;
            this.k_2 = sourceMap.k_2;
            this.c = sourceMap.c;
            this.d = sourceMap.d;
            if (this.c != 0) {
                site$2(this.b, this.c);
            }
            if (this.d != 0) {
                site$3(this.v, this.d);
            }
            b_((int) site$4(10.0f / this.k_2));
        }
        // Runs for every source, and copies each entry through the iterator.
        a(source);
    }

    @Override
    protected int b_(int newCapacity) {
        // v is reallocated to the capacity the base class returns, keeping it the same length as
        // the key array. Any values held before the call are dropped.
        int capacity = super.b_(newCapacity);
        this.v = new short[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        // The old arrays are held in locals before new ones of newCapacity replace b, v and q_2.
        // Each old filled slot's key is then placed with C_, and its value is stored at the index
        // C_ returns.
        int oldCapacity = this.b.length;
        short[] oldKeys = this.b;
        short[] oldValues = this.v;
        byte[] oldStates = this.q_2;
        this.b = new short[newCapacity];
        this.v = new short[newCapacity];
        this.q_2 = new byte[newCapacity];
        int i = oldCapacity;
        while (i-- > 0) {
            if (oldStates[i] == 1) {
                int index = C_(oldKeys[i]);
                this.v[index] = oldValues[i];
            }
        }
    }

    @Override
    public short a(short key, short value) {
        return a(key, value, C_(key));
    }

    @Override
    public short b(short key, short value) {
        // Behaves as put-if-absent: when C_ reports that the key exists (negative index), the
        // current value is returned and nothing is written.
        int index = C_(key);
        if (index < 0) {
            return this.v[-index - 1];
        }
        return a(key, value, index);
    }

    /**
     * Shared put step. For a new slot, previous stays d, the value returned when a key is missing.
     * For an existing slot, index is decoded from -index - 1 and the old value is returned.
     * b(this.e) is called only for a new slot and never on an overwrite.
     */
    private short a(short key, short put_value, int index) {
        boolean isNewMapping = true;
        short previous = this.d;
        if (index < 0) {
            index = -index - 1;
            previous = this.v[index];
            isNewMapping = false;
        }
        this.v[index] = put_value;
        if (isNewMapping) {
            b(this.e);
        }
        return previous;
    }

    @Override
    public void a(Map<? extends Short, ? extends Short> map) {
        // d is called with the incoming size before any insert. Each boxed key and value is then
        // turned into a short through a linked call site before it is put.
        d(map.size());
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Entry<? extends Short, ? extends Short> e = (Entry) it.next();
            a(site$5((Short) e.getKey()), site$6((Short) e.getValue()));
        }
    }

    @Override
    public void a(al map) {
        // The iterator is moved forward with c before each read of its key a() and value en_(), so
        // each entry is read once in the source's iteration order.
        d(map.size());
        au iter = map.g();
        while (iter.hasNext()) {
            iter.c();
            a(iter.a(), iter.en_());
        }
    }

    @Override
    public short c(short key) {
        // A negative result from B_ means no slot holds the key, and then d is returned rather
        // than a stored value.
        int index = B_(key);
        return index < 0 ? this.d : this.v[index];
    }

    @Override
    public void clear() {
        super.clear();
        // After the base clear, every slot of all three arrays is reset over its full length: keys
        // to c, values to d and states to 0, so no filled slot survives.
        site$7(this.b, 0, this.b.length, this.c);
        site$8(this.v, 0, this.v.length, this.d);
        site$9(this.q_2, 0, this.q_2.length, (byte) 0);
    }

    @Override
    public boolean isEmpty() {
        return 0 == this.i;
    }

    @Override
    public short z_(short key) {
        // Returns d when the key is missing. Otherwise it returns the stored value and then frees
        // the slot through e_.
        short prev = this.d;
        int index = B_(key);
        if (index >= 0) {
            prev = this.v[index];
            e_(index);
        }
        return prev;
    }

    @Override
    protected void e_(int index) {
        // The value is set back to d before the base class frees the slot, so a freed slot never
        // keeps its old value.
        this.v[index] = this.d;
        super.e_(index);
    }

    @Override
    public g c() {
        return new kr(this);
    }

    @Override
    public short[] ek_() {
        // The result is sized from size(), and keys are written in falling slot order, so this is
        // correct only while the count of state-1 slots equals size().
        short[] keys = new short[size()];
        short[] k = this.b;
        byte[] states = this.q_2;
        int i = k.length;
        int j = 0;
        while (i-- > 0) {
            if (states[i] == 1) {
                keys[j++] = k[i];
            }
        }
        return keys;
    }

    @Override
    public short[] a(short[] dest) {
        // dest is reused when it holds at least size() elements. Elements after the first size()
        // are left as they were, and a new array is made only when dest is too short.
        if (dest.length < size()) {
            dest = new short[size()];
        }
        short[] k = this.b;
        byte[] states = this.q_2;
        int i = k.length;
        int j = 0;
        while (i-- > 0) {
            if (states[i] == 1) {
                dest[j++] = k[i];
            }
        }
        return dest;
    }

    @Override
    public i_2 el_() {
        return new UnmodifiableShortSet4(this);
    }

    @Override
    public short[] em_() {
        // Values come out in the same falling slot order as ek_, so index j of both arrays belongs
        // to the same entry.
        short[] vals = new short[size()];
        short[] v = this.v;
        byte[] states = this.q_2;
        int i = v.length;
        int j = 0;
        while (i-- > 0) {
            if (states[i] == 1) {
                vals[j++] = v[i];
            }
        }
        return vals;
    }

    @Override
    public short[] b(short[] dest) {
        if (dest.length < size()) {
            dest = new short[size()];
        }
        short[] v = this.v;
        byte[] states = this.q_2;
        int i = v.length;
        int j = 0;
        while (i-- > 0) {
            if (states[i] == 1) {
                dest[j++] = v[i];
            }
        }
        return dest;
    }

    @Override
    public boolean b(short val) {
        // Linear scan over every slot. Free slots are skipped by state, so a free slot that holds
        // d is never reported as a match.
        byte[] states = this.q_2;
        short[] vals = this.v;
        int i = vals.length;
        while (i-- > 0) {
            if (states[i] == 1 && val == vals[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean A_(short key) {
        return a(key);
    }

    @Override
    public au g() {
        return new kt(this, this);
    }

    @Override
    public boolean h_(as pro) {
        return a(pro);
    }

    @Override
    public boolean b(as pro) {
        // Stops at the first value for which the procedure returns false and reports false. An
        // empty map returns true.
        byte[] states = this.q_2;
        short[] vals = this.v;
        int i = vals.length;
        while (i-- > 0) {
            if (states[i] == 1 && !pro.a(vals[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(at procedure) {
        byte[] states = this.q_2;
        short[] keys = this.b;
        short[] values = this.v;
        int i = keys.length;
        while (i-- > 0) {
            // The key and value of the same slot are passed together. A false from the procedure
            // ends the walk at once, and the remaining slots are never visited.
            if (states[i] == 1 && !procedure.a(keys[i], values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void a(h function) {
        byte[] states = this.q_2;
        short[] values = this.v;
        int i = values.length;
        while (i-- > 0) {
            if (states[i] == 1) {
                // Each filled value is replaced in place with the function's result. Keys and slot
                // states are left unchanged.
                values[i] = function.a(values[i]);
            }
        }
    }

    @Override
    public boolean b(at procedure) {
        boolean modified = false;
        byte[] states = this.q_2;
        short[] keys = this.b;
        short[] values = this.v;
        // h() is paired with a(true) in the finally block, so that pairing holds even when the
        // procedure throws partway through. Each entry the procedure rejects is removed through e_
        // during the scan.
        h();
        try {
            int i = keys.length;
            while (i-- > 0) {
                if (states[i] == 1 && !procedure.a(keys[i], values[i])) {
                    e_(i);
                    modified = true;
                }
            }
        } finally {
            a(true);
        }
        return modified;
    }

    @Override
    public boolean e(short key) {
        // Increment by one. It is false and changes nothing when the key is missing.
        return c(key, (short) 1);
    }

    @Override
    public boolean c(short key, short amount) {
        int index = B_(key);
        if (index < 0) {
            return false;
        }
        short[] vals = this.v;
        // Wraps on overflow through the short cast. For example, a stored 32767 with an amount of
        // 1 becomes -32768.
        vals[index] = (short) (vals[index] + amount);
        return true;
    }

    @Override
    public short a(short key, short amount, short default_value) {
        // Adjust or put. For an existing key, amount is added with short wrap-around. For a new
        // key, default_value is stored as it is, without adding amount. For example, with the key
        // absent, amount 5 and default 3, the stored and returned value is 3.
        int index = C_(key);
        short newValue;
        boolean isInsert;
        if (index < 0) {
            index = -index - 1;
            short[] vals = this.v;
            vals[index] = (short) (vals[index] + amount);
            newValue = this.v[index];
            isInsert = false;
        } else {
            newValue = default_value;
            this.v[index] = newValue;
            isInsert = true;
        }
        byte previousState = this.q_2[index];
        // b(this.e) runs only on insert, matching the put path in the private a.
        if (isInsert) {
            b(this.e);
        }
        return newValue;
    }

    @Override
    public boolean equals(Object other) {
        // Any al of equal size can match. Each of this map's entries needs that.c to return the
        // same value, and that.A_ must also confirm the key, because c alone cannot tell a missing
        // key from one that holds the default value.
        if (!(other instanceof al)) {
            return false;
        }
        al that = (al) other;
        if (that.size() != size()) {
            return false;
        }
        short[] values = this.v;
        byte[] states = this.q_2;
        short d = b();
        short e = that.b();
        int i = values.length;
        while (i-- > 0) {
            if (states[i] == 1) {
                short v = that.c(this.b[i]);
                short value = values[i];
                if (value != v || !that.A_(this.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sum of key hash XOR value hash over filled slots. Addition is order-independent, so two
        // maps with the same entries in different slot layouts get the same result.
        int hashCode = 0;
        byte[] states = this.q_2;
        int i = this.v.length;
        while (i-- > 0) {
            if (states[i] == 1) {
                hashCode += (site$10(this.b[i])) ^ (site$11(this.v[i]));
            }
        }
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // Entries are appended by a kq procedure over all pairs, between the opening text and the
        // closing text.
        a(new kq(this, buf));
        site$12(buf, bX$dz.y(""));
        return site$13(buf);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes a leading byte 0, then the base class data, then the entry count i, then each
        // filled key and value as two shorts. readExternal must read in this same order.
        out.writeByte(0);
        super.writeExternal(out);
        out.writeInt(this.i);
        int i = this.q_2.length;
        while (i-- > 0) {
            if (this.q_2[i] == 1) {
                out.writeShort(this.b[i]);
                out.writeShort(this.v[i]);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal: the leading byte is read and dropped, the base data is read, and
        // the table is sized from the count before that many key/value pairs are put back.
        in.readByte();
        super.readExternal(in);
        int size = in.readInt();
        b_(size);
        while (size-- > 0) {
            a(in.readShort(), in.readShort());
        }
    }

    // Bootstrap for the invokedynamic call sites: decodes owner, name and descriptor from the encoded argument.
    private static Object fY(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // attempt is set to 2 as the body begins, so the loop runs once. An exception ends it
        // through continue, and the method then throws BootstrapMethodError.
        int attempt = 0;
        Exception failure = null;
        while (attempt == 0) {
            MethodHandle methodHandle;
            try {
                attempt = 2;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                int[] key = new int[4];
                // The 4-int key packs the first eight chars of the call-site name two per int, so
                // a name shorter than eight chars fails here and ends in BootstrapMethodError.
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // Every eight chars the four state ints are stirred through 48 rounds using
                    // the key. Each char is then XORed with one state, taken from the high half
                    // for even positions and the low half for odd ones.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (stateA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (stateB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (stateC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (stateD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (stateA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (stateB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (stateC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (stateD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Layout of the transformed chars: chars[1] is the owner class name's length, and
                // that name starts at index 2. The method name's length is at chars[1] + 2, and
                // the name follows it. The rest is the method descriptor.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // A leading value of 184 links through findStatic, and any other value through
                // findVirtual. The handle is then adapted to the call site's type with asType.
                switch (chars[0]) {
                    case 184:
                        target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), kp.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), kp.class.getClassLoader()));
                        break;
                }
                methodHandle = target.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * The cell in slot 0 is linked once, and a LinkageError raised while linking is cached in the
     * same cell. Each call then invokes the cached site's target with invokeExact, so the argument
     * and return types must match type$1 exactly.
     */
    private static int site$0(int size, int value_size) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(0);
        if (cached == null) {
            try {
                linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(0, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(size, value_size);
        } catch (Throwable th) {
            // pass rethrows the target's throwable unchanged, checked or not. The throw statement
            // only satisfies the compiler, since pass never returns.
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 1 holds a handle to the static bootstrap in kp whose type is type$0, the same shape as
     * fY. A ReflectiveOperationException is turned into a LinkageError through failure before it
     * is cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(1);
        if (cached == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(kp.class, "", type$0()), null);
            } catch (ReflectiveOperationException cause) {
                linker = Linkage$.keep(1, null, Linkage$.failure(cause));
            } catch (LinkageError error) {
                linker = Linkage$.keep(1, null, error);
            }
        } else {
            linker = cached;
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType((Class<?>) Object.class, MethodHandles.Lookup.class, (Class<?>[]) new Class[]{String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, Integer.TYPE, Integer.TYPE);
    }

    /**
     * Uses cell 2 with the same (int, int) to int shape as site$0. It has its own cell, so its
     * call site is linked separately.
     */
    private static int site$1(int mapLength, int valuesLength) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(2);
        if (cached == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(2, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(mapLength, valuesLength);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cells 3 and 4 share the (short[], short) to void shape of type$2, but each is linked into
     * its own site.
     */
    private static void site$2(short[] keys, short value) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(3);
        if (cached == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(3, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(keys, value);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Void.TYPE, new Class[]{short[].class, Short.TYPE});
    }

    private static void site$3(short[] vals, short value) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(4);
        if (cached == null) {
            try {
                linker = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(4, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(vals, value);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 5 takes and returns a double. The copy constructor casts its result to int to get a
     * capacity.
     */
    private static double site$4(double load) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(5);
        if (cached == null) {
            try {
                linker = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(5, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (double) ((CallSite) linker.get()).getTarget().invokeExact(load);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Double.TYPE, new Class[]{Double.TYPE});
    }

    /**
     * Cells 6 and 7 take an Object and return a short with invokeExact. putAll passes a boxed key
     * or value cast to Short.
     */
    private static short site$5(Object keyO) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(6);
        if (cached == null) {
            try {
                linker = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(6, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (short) ((CallSite) linker.get()).getTarget().invokeExact(keyO);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(Short.TYPE, Object.class);
    }

    private static short site$6(Object val) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(7);
        if (cached == null) {
            try {
                linker = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(7, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (short) ((CallSite) linker.get()).getTarget().invokeExact(val);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cells 8, 9 and 10 are the range calls clear uses for keys, values and states, with a short
     * or byte fill value over from to to.
     */
    private static void site$7(short[] keys, int from, int to, short value) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(8);
        if (cached == null) {
            try {
                linker = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(8, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(keys, from, to, value);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(Void.TYPE, new Class[]{short[].class, Integer.TYPE, Integer.TYPE, Short.TYPE});
    }

    private static void site$8(short[] values, int from, int to, short value) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(9);
        if (cached == null) {
            try {
                linker = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(9, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(values, from, to, value);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static void site$9(byte[] states, int from, int to, byte value) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(10);
        if (cached == null) {
            try {
                linker = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(10, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(states, from, to, value);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType(Void.TYPE, new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, Byte.TYPE});
    }

    /**
     * Cells 11 and 12 map an int to an int, and hashCode uses them for the key and value parts of
     * each term.
     */
    private static int site$10(int key) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(11);
        if (cached == null) {
            try {
                linker = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(11, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(key);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType((Class<?>) Integer.TYPE, Integer.TYPE);
    }

    private static int site$11(int val) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(12);
        if (cached == null) {
            try {
                linker = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(12, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(val);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cells 13 and 14 finish toString: one takes the builder and a closing piece as Objects, and
     * the other produces the final String.
     */
    private static StringBuilder site$12(Object buf, Object o) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(13);
        if (cached == null) {
            try {
                linker = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(13, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(buf, o);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    private static String site$13(Object buf) {
        Linkage$ linker;
        Linkage$ cached = Linkage$.cells.get(14);
        if (cached == null) {
            try {
                linker = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError cause) {
                linker = Linkage$.keep(14, null, cause);
            }
        } else {
            linker = cached;
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(buf);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    // Caches the linked call site (or the linkage failure) for each slot.
    private static final class Linkage$ {
        /**
         * One cell per call-site slot, 15 in all, numbered 0 to 14 by the site$ and handle$
         * methods. A cell holds either a linked value or the LinkageError to rethrow.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(15);
        final Object value;

        Linkage$(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        final LinkageError error;

        static Linkage$ keep(int index, Object v, LinkageError error2) {
            // compareAndSet lets only the first result per slot be stored. A thread that loses a
            // race reads back and uses the winner's cell, so every caller of a slot shares one
            // linkage outcome.
            cells.compareAndSet(index, (Linkage$) null, new Linkage$(v, error2));
            Linkage$ linker = cells.get(index);
            return linker;
        }

        Object get() {
            // A cached failure is thrown again on every use, so a slot that failed to link once
            // keeps failing the same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type, encoded). The result must be a
         * CallSite whose target type equals the requested MethodType in args[2]. Errors pass
         * through as they are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // Requires a handle taking at least two parameters with a Lookup first. Its result
                // is passed through an identity handle of the class in args[2], so it must fit
                // that type.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned directly. Otherwise the matching LinkageError
            // subtype is built, falling back to IncompatibleClassChangeError, with the original
            // cause, or the exception itself, attached.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
