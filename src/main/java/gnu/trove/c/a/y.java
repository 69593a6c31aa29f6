package gnu.trove.c.a;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The open addressed hash of double keys of a map of short values: keeps the keys and the
 * values that stand for no entry, and finds and inserts keys by double hashing.
 */
public abstract class y extends ab {

    /** the keys of the map */
    public transient double[] b;

    /** the key that stands for no entry */
    protected double c;

    /** the value that stands for no entry */
    protected short d;

    /** set when the last insertion took a free slot */
    protected boolean e;

    public y() {
    }

    public y(int initialCapacity) {
        super(initialCapacity);
    }

    public y(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public y(int initialCapacity, float loadFactor, double noEntryKey, short noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryKey;
        this.d = noEntryValue;
    }

    /** @return the key that stands for no entry */
    public double a() {
        return c;
    }

    /** @return the value that stands for no entry */
    public short b() {
        return d;
    }

    /**
     * Allocates the key table along with the slot states.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the capacity chosen
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new double[capacity];
        return capacity;
    }

    /**
     * @param key a <code>double</code> value
     * @return whether the hash holds <tt>key</tt>
     */
    public boolean a(double key) {
        return C_(key) >= 0;
    }

    /**
     * Hands each key to <tt>procedure</tt> until it returns false.
     *
     * @param procedure a <code>gnu.trove.g.z</code> value
     * @return false if the procedure stopped the walk
     */
    public boolean a(gnu.trove.g.z procedure) {
        byte[] states = q_2;
        double[] keys = b;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.a(keys[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param key a <code>double</code> value
     * @return the index of <tt>key</tt>, or -1 if the hash does not hold it
     */
    protected int C_(double key) {
        byte[] states = q_2;
        double[] keys = b;
        int length = states.length;
        int hash = gnu.trove.c.b_2.a(key) & 0x7fffffff;
        int index = hash % length;
        int probe = 1 + hash % (length - 2);
        int loopIndex = index;
        do {
            byte state = states[index];
            if (state == 0) {
                return -1;
            }
            if (state == 1 && keys[index] == key) {
                return index;
            }
            index -= probe;
            if (index < 0) {
                index += length;
            }
        } while (index != loopIndex);
        return -1;
    }

    /**
     * Finds the slot of <tt>key</tt>, storing it in a free or removed slot if it is not held.
     *
     * @param key a <code>double</code> value
     * @return the index stored at, or -index - 1 if <tt>key</tt> was held at index
     */
    protected int c(double key) {
        byte[] states = q_2;
        double[] keys = b;
        int length = states.length;
        int hash = gnu.trove.c.b_2.a(key) & 0x7fffffff;
        int index = hash % length;
        int probe = 1 + hash % (length - 2);
        int loopIndex = index;
        int firstRemoved = -1;
        e = false;
        do {
            byte state = states[index];
            if (state == 0) {
                if (firstRemoved == -1) {
                    e = true;
                    firstRemoved = index;
                }
                keys[firstRemoved] = key;
                states[firstRemoved] = 1;
                return firstRemoved;
            }
            if (state == 1 && keys[index] == key) {
                return -index - 1;
            }
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }
            index -= probe;
            if (index < 0) {
                index += length;
            }
        } while (index != loopIndex);
        if (firstRemoved == -1) {
            throw new IllegalStateException();
        }
        keys[firstRemoved] = key;
        states[firstRemoved] = 1;
        return firstRemoved;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        super.writeExternal(out);
        out.writeDouble(this.c);
        out.writeShort(this.d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        super.readExternal(in);
        this.c = in.readDouble();
        this.d = in.readShort();
    }
}
