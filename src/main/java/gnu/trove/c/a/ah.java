package gnu.trove.c.a;

import gnu.trove.impl.HashFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An open addressed hash of short keys, the base of the maps of short keys to int values.
 */
public abstract class ah extends ab {
    static final long a = 1L;
    /** the keys of the hash */
    public transient short[] b;
    /** the value that stands for no key */
    protected short c = 0;
    /** the value that stands for no value */
    protected int d = 0;
    /** true when the last insert took a free slot */
    protected boolean e;

    public ah() {
    }

    public ah(int initialCapacity) {
        super(initialCapacity);
    }

    public ah(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public ah(int initialCapacity, float loadFactor, short noEntryKey, int noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryKey;
        this.d = noEntryValue;
    }

    /**
     * @return the value that stands for no key
     */
    public short a() {
        return this.c;
    }

    /**
     * @return the value that stands for no value
     */
    public int b() {
        return this.d;
    }

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        this.b = new short[capacity];
        return capacity;
    }

    /**
     * Runs the procedure on each key of the hash.
     *
     * @param procedure the procedure
     * @return false if the procedure stopped the run
     */
    public boolean a(gnu.trove.g.as procedure) {
        byte[] states = this.q_2;
        short[] keys = this.b;
        for (int i = keys.length; i-- > 0; ) {
            if (states[i] == 1 && !procedure.a(keys[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void e_(int index) {
        this.b[index] = this.c;
        super.e_(index);
    }

    public boolean a(short key) {
        return t_(key) >= 0;
    }

    /**
     * Finds the slot of a key.
     *
     * @param val the key
     * @return the slot holding the key, or -1 if it is not in the hash
     */
    protected int t_(short val) {
        byte[] states = this.q_2;
        short[] keys = this.b;
        int length = states.length;
        int hash = HashFunctions.hash(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        if (state == 0) {
            return -1;
        }
        if (state == 1 && keys[index] == val) {
            return index;
        }
        int probe = 1 + (hash % (length - 2));
        int loopIndex = index;
        do {
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            if (state == 0) {
                return -1;
            }
            if (state != 2 && keys[index] == val) {
                return index;
            }
        } while (index != loopIndex);
        return -1;
    }

    /**
     * Puts a key in the hash unless it is there already.
     *
     * @param val the key
     * @return the slot it was put in, or -slot-1 if the key was there already
     */
    protected int c(short val) {
        byte[] states = this.q_2;
        short[] keys = this.b;
        int length = states.length;
        int hash = HashFunctions.hash(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        this.e = false;
        if (state == 0) {
            this.e = true;
            keys[index] = val;
            states[index] = 1;
            return index;
        }
        if (state == 1 && keys[index] == val) {
            return -index - 1;
        }
        int probe = 1 + (hash % (length - 2));
        int loopIndex = index;
        int firstRemoved = -1;
        do {
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            if (state == 0) {
                if (firstRemoved != -1) {
                    index = firstRemoved;
                } else {
                    this.e = true;
                }
                keys[index] = val;
                states[index] = 1;
                return index;
            }
            if (state == 1 && keys[index] == val) {
                return -index - 1;
            }
        } while (index != loopIndex);
        if (firstRemoved != -1) {
            keys[firstRemoved] = val;
            states[firstRemoved] = 1;
            return firstRemoved;
        }
        throw new IllegalStateException();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        super.writeExternal(out);
        out.writeShort(this.c);
        out.writeInt(this.d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        super.readExternal(in);
        this.c = in.readShort();
        this.d = in.readInt();
    }
}
