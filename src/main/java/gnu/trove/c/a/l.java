/*
 * Stores char keys in an open-addressed hash table with double hashing. It keeps a key array
 * parallel to the inherited per-slot state array, in which 0 marks FREE, 1 FULL and 2 REMOVED.
 * Lookups go through p_ and inserts through c or d; each takes a bucket from a hash produced by a
 * lazily linked call site, then probes backwards by a step derived from the same hash. Inserts
 * return the slot index for a new key and -index-1 for a key already present, and set e only when
 * a FREE slot is used.
 */
package gnu.trove.c.a;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class l extends ab
{
    static final long a = 1;
    
    /**
     * Keys indexed in step with the state array q_2, so a key at slot i is live only while q_2[i]
     * is 1.
     */
    public transient char b[];
    
    /**
     * No-entry key: returned by a() and written into a key slot when that slot is cleared.
     */
    protected char c;
    
    /**
     * No-entry value, returned by b(); subclasses decide how it is used.
     */
    protected float d;
    
    /**
     * Set by the insert methods: true only when the key landed in a FREE slot, false when it
     * reused a REMOVED slot or was already present.
     */
    protected boolean e;

    /**
     * The no-entry key and value default to 0 unless the four-argument constructor supplies them.
     */
    public l() {
        super();
        this.c = 0;
        this.d = 0;
    }

    public l(final int initialCapacity) {
        super(initialCapacity);
        this.c = 0;
        this.d = 0;
    }

    public l(final int initialCapacity, final float loadFactor) {
        super(initialCapacity, loadFactor);
        this.c = 0;
        this.d = 0;
    }

    public l(final int initialCapacity, final float loadFactor, final char noEntryKey, final float noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryKey;
        this.d = noEntryValue;
    }

    public char a() {
        return this.c;
    }

    public float b() {
        return this.d;
    }

    @Override
    protected int b_(int initialCapacity) {
        // The key array takes the capacity the superclass chose, so key and state slots share
        // indices.
        final int capacity = super.b_(initialCapacity);
        this.b = new char[capacity];
        return capacity;
    }

    public boolean a(char key) {
        return this.p_(key) >= 0;
    }

    /**
     * Walks slots from the highest index down, passing only FULL keys. It returns false as soon as
     * the visitor does, and returns true if every key was accepted, including an empty table.
     */
    public boolean a(final gnu.trove.g.q visitor) {
        final byte states[] = this.q_2;
        final char keys[] = this.b;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1) {
                if (!visitor.a(keys[i]))
                    return false;
            }
        }
        return true;
    }

    @Override
    protected void e_(int index) {
        // The key slot is reset to the no-entry key before the superclass handles the rest of the
        // slot's removal.
        b[index] = this.c;
        super.e_(index);
    }

    protected int p_(char key) {
        final byte states[] = this.q_2;
        final char keys[] = this.b;
        final int length = states.length;
        // Masking the sign bit keeps the modulo non-negative. For example, length 11 and hash 25
        // give index 3.
        final int hash = site$0(key) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];

        if (state == 0)  // FREE
            return -1;

        // A REMOVED first slot does not end the search, because the key may sit further along its
        // probe chain.
        if (state == 1 && keys[index] == key )  // FULL 
            return index;

        return a(key, index, hash, state);
    }

    /**
     * Continues a lookup from the first slot. With length 11 and hash 25, probe = 1 + 25 % 9 = 8,
     * so index 3 moves to 3-8+11 = 6, then 6-8+11 = 9. It stops with -1 at the first FREE slot or
     * when it returns to the start. A match counts only in a non-REMOVED slot, because removed
     * slots may still hold a stale key.
     */
    int a(char key, int index, int hash, byte state) {
        final char keys[] = this.b;
        final int length = keys.length;
        // The step is at least 1, so the index always moves. Since hash % (length - 2) is at most
        // length - 3, the step never reaches the table length.
        final int probe = 1 + hash % (length - 2);
        final int loopIndex = index;

        do {
            index -= probe;
            if (index < 0) index += length;
            state = q_2[index];
            if (state == 0)  // FREE
                return -1;

            if (key == keys[index] && state != 2)
                return index;
        } while (index != loopIndex);

        return -1;
    }

    /**
     * Returns the slot index when the key is newly stored, or -index-1 when it is already present.
     * For example, a key found at slot 4 gives -5, and the caller recovers 4 as -(-5)-1.
     */
    protected int c(char key) {
        int hash = 0;
        int index;
          hash = site$1(key) & 0x7fffffff;
        index = hash % q_2.length;
        byte state = q_2[index];
        // Cleared first so a stale true from an earlier insert is never reported.
        e = false;
        if ( state == 0) // FREE
        {
            e = true;
            a(index, key);
            return index;
        } else {
            if (state == 1 && this.b[index] == key) // FULL
                return -index - 1; // already stored
            return b(key, index, hash, state);
        }
    }

    /**
     * Insert probe that remembers the first REMOVED slot. The passed-in state is checked on the
     * first pass, so a REMOVED starting slot can become firstRemoved. Reaching FREE proves the key
     * is absent, and a remembered REMOVED slot is preferred over the FREE one. Only the FREE case
     * sets e.
     */
    int b(char key, int index, int hash, byte state) {
        final int length = this.b.length;
        final int probe = 1 + (hash % (length - 2));
        final int loopIndex = index;
        int firstRemoved = -1;

        do {
            // Identify first removed slot
            if (state == 2) { // REMOVED
                if (firstRemoved == -1)
                    firstRemoved = index;
            }

            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = q_2[index];

            if (state == 0) { // FREE
                // if there was a removed slot, use it
                if (firstRemoved != -1) {
                    a(firstRemoved, key);
                    return firstRemoved;
                } else {
                    e = true;
                    a(index, key);
                    return index;
                }
            }

            // A match is accepted only in a FULL slot; a REMOVED slot with an equal stale key is
            // skipped.
            if (state == 1 && this.b[index] == key) {
                return -index - 1;
            }

            // already FULL or REMOVED, keep looking
        } while (index != loopIndex);

        // After a full cycle with no FREE slot, a remembered REMOVED slot is still usable; only a
        // table with neither FREE nor REMOVED slots reaches the exception.
        if (firstRemoved != -1) {
            a(firstRemoved, key);
            return firstRemoved;
        }

        // no more chances
        throw new IllegalStateException(g$N.e(""));
    }

    /**
     * Writes the key and marks the slot FULL, but leaves e to the caller.
     */
    void a(int index, char key) {
        this.b[index] = key;
        this.q_2[index] = 1;
    }

    /**
     * Insert variant with the same return convention as c. It first skips past FULL slots that
     * hold other keys. If it lands on a REMOVED slot, it keeps scanning to a FREE slot to rule out
     * a later copy of the key before reusing that REMOVED slot.
     */
    protected int d(char key) {
        final byte states[] = this.q_2;
        final char keys[] = this.b;
        final int length = states.length;
        int hash = site$2(key) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        e = false;

        if (state == 0) { // FREE slot
            e = true;
            keys[index] = key;
            states[index] = 1;
            return index; // empty, all done
        }
        
        if (state == 1 && keys[index] == key) // FULL
            return -index - 1; // already stored
        
        // already FULL or REMOVED, must probe
        int probe = 1 + hash % (length - 2);
        // A REMOVED starting slot skips this loop and goes straight to the removed-slot scan.
        if (state != 2) {
            do {
                index -= probe;
                if (index < 0) {
                    index += length;
                }
                state = states[index];

            } while (state == 1 && keys[index] != key);
        }

        if (state == 2) { // REMOVED
            // starting at the removed location, search for a FREE slot
            // to see if key exists in the table
            final int firstRemoved = index;
            // Steps over REMOVED slots and over FULL slots holding other keys. It stops at FREE or
            // at a FULL slot holding this key.
            while (state != 0 && (state == 2 || keys[index] != key)) {
                index -= probe;
                if (index < 0) index += length;
                state = states[index];
            }
            
            if (state == 1) // FULL
                return -index - 1;
            
            // key not found in table
            // we can store at the first removed location
            keys[firstRemoved] = key;
            states[firstRemoved] = 1;
            return firstRemoved;
        }

        // Reached only after the first loop stopped on a FULL slot, which must hold this key.
        if (state == 1) {
            return -index - 1;
        }
        
        e = true;
        keys[index] = key;
        states[index] = 1;
        return index; // empty, all done
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A leading format byte is written before the superclass data; readExternal must read the
        // same fields in the same order.
        out.writeByte(0);
        super.writeExternal(out);
        out.writeChar(this.c);
        out.writeFloat(this.d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The format byte is read and discarded.
        in.readByte();
        super.readExternal(in);
        this.c = in.readChar();
        this.d = in.readFloat();
    }


    // Decodes the target class, method name and descriptor from invokedType with a key taken from name
    private static Object TY(MethodHandles.Lookup lookup, String name, MethodType type, String invokedType) {
        // The loop acts as a small state machine. State 0 builds the handle, state 1 raises a
        // BootstrapMethodError after a decoding failure, and state 2 wraps the result in a
        // constant call site.
        Object result=null;
        for(int state=0, acc1=0, acc2=0, acc3=0, acc4=0; true;) {
            try { switch(state) {
              case 0: {
                int[] k=new int[4];
                char[] nameChars=name.toCharArray();
                // The key uses the first eight chars of name, two per int, so a shorter name makes
                // this throw and drives the method into state 1.
                k[0]=((int)nameChars[1]<<16)|(int)nameChars[0];
                k[1]=((int)nameChars[3]<<16)|(int)nameChars[2];
                k[2]=((int)nameChars[5]<<16)|(int)nameChars[4];
                k[3]=((int)nameChars[7]<<16)|(int)nameChars[6];
                char[] chars = invokedType.toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    if(i%8==0) {
                        // Before every block of eight chars, 48 mixing rounds advance the four
                        // accumulators, which supply the values XORed into that block.
                        for(int round=0; round<=47; round++) {
                            acc2+=((acc1+((acc1<<6)^(acc1>>8)))+(k[round%4]+round));
                            acc1+=((acc2+((acc2<<6)^(acc2>>8)))+(k[round%4]+round));
                            acc4+=((acc3+((acc3<<6)^(acc3>>8)))+(k[round%4]+round));
                            acc3+=((acc4+((acc4<<6)^(acc4>>8)))+(k[round%4]+round));
                        }
                    }
                    switch(i%8) {
                      case 0:
                        chars[i]=(char)(acc1>>16^chars[i]);
                        break;
                      case 1:
                        chars[i]=(char)(acc2^chars[i]);
                        break;
                      case 2:
                        chars[i]=(char)(acc3>>16^chars[i]);
                        break;
                      case 3:
                        chars[i]=(char)(acc4^chars[i]);
                        break;
                      case 4:
                        chars[i]=(char)(acc1>>16^chars[i]);
                        break;
                      case 5:
                        chars[i]=(char)(acc2^chars[i]);
                        break;
                      case 6:
                        chars[i]=(char)(acc3>>16^chars[i]);
                        break;
                      case 7:
                        chars[i]=(char)(acc4^chars[i]);
                        break;
                    }
                }
                // The state is set before the class and member lookups, so a failure from here on
                // takes the catch's else branch and throws directly.
                state=2;
                // In the decoded chars, chars[0] selects the kind of lookup and chars[1] gives the
                // class-name length. The char after the class name gives the method-name length,
                // and the remainder is the method descriptor.
                Class<?> clz = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle invoke;
                switch (chars[0]) {
                    case 184: {
                        invoke = lookup.findStatic(clz, new String(chars, 3 + chars[1], chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[2 + chars[1]], chars.length - (3 + chars[1] + chars[2 + chars[1]])), l.class.getClassLoader()));
                        break;
                    }
                    default: {
                        invoke = lookup.findVirtual(clz, new String(chars, 3 + chars[1], chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[2 + chars[1]], chars.length - (3 + chars[1] + chars[2 + chars[1]])), l.class.getClassLoader()));
                    }
                }
                // The handle is adapted to the requested call-site type; a mismatch throws and
                // ends in BootstrapMethodError.
                result = invoke.asType(type);
                break;
              }
              case 2:
                return new ConstantCallSite((MethodHandle)result);
              case 1:
                throw new BootstrapMethodError();
            } } catch (Exception e) {
                if(state<2) { state = 1; result = e; }
                else throw new BootstrapMethodError();
            }
        }
    }
    
    private final static class Linkage$
    {
        /**
         * Slots 0, 2 and 3 cache the call sites used by site$0, site$1 and site$2; slot 1 caches
         * the bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);
        
        final Object value;
        
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // Only the first stored cell is kept. Threads that race all read back the same cell,
            // so linking is resolved once.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
        
        Object get() {
            // A cached linkage failure is rethrown on every use, so a failed site keeps failing
            // the same way.
            if(error != null) throw error;
            return this.value;
        }

        static Object site(MethodHandle invoke, Object... args) {
            try {
                Object r = invoke.invokeWithArguments(args);
                if(!(r instanceof CallSite)) throw new ClassCastException();
                // args[2] is the expected MethodType; the returned site's target must match it
                // exactly.
                if(!((CallSite)r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            }
            catch(Error e) {
                throw e;
            }
            catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup. The result is
         * converted to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if(bootstrapMethod.type().parameterCount()<2 ||
                   bootstrapMethod.type().parameterType(0)!=MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object r = bootstrapMethod.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(r);
            }
            catch(Error e) {
                throw e;
            }
            catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Turns a reflective exception into the matching LinkageError subclass, or
         * IncompatibleClassChangeError otherwise. It keeps an existing LinkageError cause as is.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if(t.getCause() instanceof LinkageError) return (LinkageError)t.getCause();
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if(t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
            if(t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
            if(t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());
            e.initCause(t.getCause()==null? t: t.getCause());
            return e;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
    /**
     * Links its call site on first use and caches it in cell 0. It then calls the target with the
     * char key widened to int and returns the int hash.
     */
    private static int site$0(int key) {
        Linkage$ cell = Linkage$.cells.get(0);
        if(cell==null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""), null);
            } catch(LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try { 
            // invokeExact requires the exact (int)int type, which the cast and the int argument
            // provide and site() has already checked.
            return (int)((CallSite)cell.get()).getTarget().invokeExact(key);
        }
        catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Looks up the bootstrap method once and caches it in cell 1. Reflective failures are stored
     * as LinkageErrors so later calls rethrow them.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if(cell==null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup()
                                   .findStatic(l.class, "", type$0()), null);
            }
            catch(ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch(LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType type$0() {
        // Matches the (Lookup, String, MethodType, String) signature of TY.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        // The call-site type every hash site must have: one int in, one int out.
        return MethodType.methodType(int.class, int.class);
    }

    /**
     * Same as site$0 but cached in cell 2 and used by insert c.
     */
    private static int site$1(int key) {
        Linkage$ cell = Linkage$.cells.get(2);
        if(cell==null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""), null);
            } catch(LinkageError e) {
                cell = Linkage$.keep(2, null, e);
            }
        }
        try { 
            return (int)((CallSite)cell.get()).getTarget().invokeExact(key);
        }
        catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Same as site$0 but cached in cell 3 and used by insert d.
     */
    private static int site$2(int key) {
        Linkage$ cell = Linkage$.cells.get(3);
        if(cell==null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""), null);
            } catch(LinkageError e) {
                cell = Linkage$.keep(3, null, e);
            }
        }
        try { 
            return (int)((CallSite)cell.get()).getTarget().invokeExact(key);
        }
        catch(Throwable t) {
            throw Linkage$.pass(t);
        }
    }
}
