package gnu.trove.c.a;

import gnu.trove.impl.HashFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An open addressed hashing implementation for char/long primitive entries.
 */
abstract public class o extends ab
{
    /** the set of chars */
    public transient char[] b;

    /** the key that represents null */
    protected char c;

    /** the value that represents null */
    protected long d;

    /** true if the last call to c(char) filled a free slot */
    protected boolean e;

    public o() {
    }

    public o(int initialCapacity) {
        super(initialCapacity);
    }

    public o(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public o(int initialCapacity, float loadFactor, char noEntryKey, long noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryKey;
        this.d = noEntryValue;
    }

    /**
     * @return the key that represents null
     */
    public char a() {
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
        b = new char[capacity];
        return capacity;
    }

    /**
     * Executes <tt>procedure</tt> for each key in the map.
     *
     * @param procedure a <code>gnu.trove.g.q</code> value
     * @return false if the loop over the keys terminated because
     *         the procedure returned false for some key.
     */
    public boolean a(gnu.trove.g.q procedure) {
        byte[] states = this.q_2;
        char[] keys = this.b;
        for (int i = keys.length; i-- > 0; ) {
            if (states[i] == 1 && !procedure.a(keys[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean a(char key) {
        return x_(key) >= 0;
    }

    /**
     * Locates the index of <tt>key</tt>.
     *
     * @param key a <code>char</code> value
     * @return the index of <tt>key</tt> or -1 if it isn't in the set.
     */
    protected int x_(char key) {
        byte[] states = this.q_2;
        char[] keys = this.b;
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
     * @param key a <code>char</code> value
     * @return an <code>int</code> value
     */
    protected int c(char key) {
        byte[] states = this.q_2;
        char[] keys = this.b;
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

    void a(int index, char key) {
        this.b[index] = key;
        this.q_2[index] = 1;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        super.writeExternal(out);
        out.writeChar(this.c);
        out.writeLong(this.d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        super.readExternal(in);
        this.c = in.readChar();
        this.d = in.readLong();
    }
}
