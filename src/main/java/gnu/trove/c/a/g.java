package gnu.trove.c.a;

import gnu.trove.impl.HashFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An open addressed hashing implementation for byte/long primitive entries.
 */
abstract public class g extends ab
{
    /** the set of bytes */
    public transient byte[] b;

    /** the key that represents null */
    protected byte c;

    /** the value that represents null */
    protected long d;

    /** true if the last call to c(byte) filled a free slot */
    protected boolean e;

    public g() {
    }

    public g(int initialCapacity) {
        super(initialCapacity);
    }

    public g(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public g(int initialCapacity, float loadFactor, byte noEntryKey, long noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryKey;
        this.d = noEntryValue;
    }

    /**
     * @return the key that represents null
     */
    public byte a() {
        return c;
    }

    /**
     * @return the value that represents null
     */
    public long b() {
        return d;
    }

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new byte[capacity];
        return capacity;
    }

    /**
     * Executes <tt>procedure</tt> for each key in the map.
     *
     * @param procedure a <code>gnu.trove.g.h</code> value
     * @return false if the loop over the keys terminated because
     *         the procedure returned false for some key.
     */
    public boolean a(gnu.trove.g.h procedure) {
        byte[] states = this.q_2;
        byte[] keys = this.b;
        for (int i = keys.length; i-- > 0; ) {
            if (states[i] == 1 && !procedure.a(keys[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean a(byte key) {
        return x_(key) >= 0;
    }

    /**
     * Locates the index of <tt>key</tt>.
     *
     * @param key a <code>byte</code> value
     * @return the index of <tt>key</tt> or -1 if it isn't in the set.
     */
    protected int x_(byte key) {
        byte[] states = this.q_2;
        byte[] keys = this.b;
        int length = states.length;
        int hash = HashFunctions.hash(key) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        if (state == 0) {
            return -1;
        }
        if (state == 1 && keys[index] == key) {
            return index;
        }
        int probe = 1 + (hash % (length - 2));
        int start = index;
        do {
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            if (state == 0) {
                return -1;
            }
            if (state != 2 && keys[index] == key) {
                return index;
            }
        } while (index != start);
        return -1;
    }

    /**
     * Locates the index at which <tt>key</tt> can be inserted.  If
     * there is already a value equal()ing <tt>key</tt> in the set,
     * returns that value as a negative integer.
     *
     * @param key a <code>byte</code> value
     * @return an <code>int</code> value
     */
    protected int c(byte key) {
        byte[] states = this.q_2;
        byte[] keys = this.b;
        int length = states.length;
        int hash = HashFunctions.hash(key) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        this.e = false;
        if (state == 0) {
            this.e = true;
            a(index, key);
            return index;
        }
        if (state == 1 && keys[index] == key) {
            return -index - 1;
        }
        int probe = 1 + (hash % (length - 2));
        int start = index;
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
                    a(firstRemoved, key);
                    return firstRemoved;
                }
                this.e = true;
                a(index, key);
                return index;
            }
            if (state == 1 && keys[index] == key) {
                return -index - 1;
            }
        } while (index != start);
        if (firstRemoved != -1) {
            a(firstRemoved, key);
            return firstRemoved;
        }
        throw new IllegalStateException();
    }

    void a(int index, byte key) {
        this.b[index] = key;
        this.q_2[index] = 1;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        super.writeExternal(out);
        out.writeByte(this.c);
        out.writeLong(this.d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        super.readExternal(in);
        this.c = in.readByte();
        this.d = in.readLong();
    }
}
