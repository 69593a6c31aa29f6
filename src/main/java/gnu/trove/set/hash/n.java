/*
 * Provides the core of an open-addressed hash set of char values, with a parallel array of slot
 * values (b) beside the superclass's slot-state array (q_2). Lookups (t_) and the two insert
 * variants (c and d) hash the value through a lazily linked call site, try the home slot, then
 * step backwards by a value-dependent stride. The inserts share field e, which reports whether a
 * free slot was consumed rather than a removed one. Removal overwrites the slot with the no-entry
 * char. Serialization appends that char and d after the superclass's data.
 */
package gnu.trove.set.hash;

import gnu.trove.c.a.ab;

import gnu.trove.g.q;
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

public abstract class n extends ab {

  static final long a = 1L;

  /**
   * Slot values, indexed in step with q_2; a slot's char is meaningful only where q_2 holds 1.
   */
  public transient char[] b;

  /**
   * Char written into a slot when it is removed; returned by a() and serialized.
   */
  protected char c;
  protected int d;
  /**
   * Set by c and d: true only when the value landed in a free (state 0) slot, false when it reused
   * a removed slot or was already present.
   */
  protected boolean e;

  public n() {
    super();
    this.c = (char) 0;
    d = 0;
  }

  public n(int initialCapacity) {
    super(initialCapacity);
    this.c = (char) 0;
    d = 0;
  }

  public n(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
    this.c = (char) 0;
    d = 0;
  }

  public n(int initialCapacity, float loadFactor, char noEntryValue, int freeSlotUsed) {
    super(initialCapacity, loadFactor);
    this.c = noEntryValue;
    this.d = freeSlotUsed;
  }

  public char a() {
    return c;
  }

  public int b() {
    return d;
  }

  @Override
  protected int b_(int desiredCapacity) {
    // Allocates b at the exact capacity the superclass returns, because the probe code uses
    // b.length and q_2.length interchangeably.
    final int capacity = super.b_(desiredCapacity);
    b = new char[capacity];
    return capacity;
  }

  public boolean a(char val) {
    return t_(val) >= 0;
  }

  /**
   * Executes <tt>procedure</tt> for each element in the set.
   *
   * @param procedure the procedure to execute
   * @return false if the loop over the set terminated because
   * the procedure returned false for some value.
   */
  public boolean a(q procedure) {
    final byte[] days = this.q_2;
    final char[] vals = this.b;
    // Walks slots from the highest index down, visiting only full slots, so call order follows
    // slot layout, not insertion order.
    for (int i = vals.length; i-- > 0;) {
      if (days[i]==1 && ! procedure.a(vals[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void e_(int index) {
    // Clears the value to the no-entry char before the superclass updates the slot's bookkeeping.
    b[index] = c;

    super.e_(index);
  }

  // slot states: 0 = free, 1 = full, 2 = removed
  protected int t_(char val) {
    final byte[] states = this.q_2;
    final char[] set = this.b;
    int length = states.length;
    // Masking with 0x7fffffff keeps the hash non-negative, so the modulo below yields a valid
    // index.
    int hash = site$0(val) & 0x7fffffff;
    int indx = hash % length;
    byte cur = states[indx];
    if (cur == 0) {
      return -1;
    }
    if (cur == 1 && set[indx] == val) {
      return indx;
    }
    // The home slot is full with another value or removed, so probing continues along the stride
    // sequence.
    return a(val, indx, hash, cur);
  }

  int a(final char val, int indx, final int hash, byte cur) {
    final char[] set = this.b;
    int length = set.length;
    // The stride is between 1 and length-2 and depends on the hash. For example, with length 11
    // and hash 25, the home slot is 3 and the stride is 1 + 25 % 9 = 8, so the next slot is 3 - 8
    // + 11 = 6.
    int key = 1 + hash % (length - 2);

    int last = indx;
    do {
      indx -= key;
      if (indx < 0) {
        indx += length;
      }
      cur = q_2[indx];

      if (cur == 0) {
        // A free slot ends the chain: the value cannot lie further along it.
        return -1;
      }
      // Removed slots keep stale chars, so a match counts only in a non-removed slot; by then
      // state 0 has already returned.
      if (val == set[indx] && cur != 2) {
        return indx;
      }
    } while (indx != last);
    return -1;
  }

  protected int c(char val) {
    // Returns the slot index when the value is inserted, or -index-1 when it is already present.
    // For example, a value found at slot 4 yields -5, so zero and positive results always mean a
    // new entry.
    int hash = site$1(val) & 0x7fffffff;
    int indx = hash % q_2.length;
    byte cur = q_2[indx];
    e = false; // not set if we have to loop

    if (cur == 0) {
      e = true;
      a(indx, val);
      return indx;       // empty, all done
    } else if (cur == 1 && b[indx] == val) {
      return -indx - 1;   // already stored
    }                        // already FULL or REMOVED, must probe
    return b(val, indx, hash, cur);
  }

  int b(final char val, int indx, final int hash, byte cur) {
    final char[] set = b;
    int length = set.length;
    int key = 1 + hash % (length - 2);
    int last = indx;
    // Remembers the first removed slot on the chain so it can be reused, but only after the scan
    // confirms the value is not stored further on.
    int firstRemoved = -1;
    do {
      // Identify first removed slot
      if (cur == 2 && firstRemoved == -1) {
        firstRemoved = indx;
      }
      indx -= key;
      if (indx < 0) {
        indx += length;
      }
      cur = q_2[indx];

      if (cur == 0) {
        if (firstRemoved != -1) {
          // A free slot proves the value is absent; reusing the earlier removed slot leaves e
          // false, since no free slot was taken.
          a(firstRemoved, val);
          return firstRemoved;
        } else {
          e = true;
          a(indx, val);
          return indx;
        }
      }
      if (cur == 1 && set[indx] == val) {
        return -indx - 1;
      }        } while (indx != last);
    // No FREE values, insert into the first removed
    if (firstRemoved != -1) {
      // The whole table was cycled without a free slot; a removed slot, if seen, still takes the
      // value.
      a(firstRemoved, val);
      return firstRemoved;
    }
    // Neither free nor removed slots exist, so the table cannot accept the value.
    throw new IllegalStateException(StringCipher.decryptString(""));
  }

  void a(int indx, char val) {
    b[indx] = val;
    q_2[indx] = 1;
  }

  /**
   * Has the same result contract as c(char): index on insert, -index-1 if present, with e true
   * only when a free slot is used. It probes in two phases, first skipping full slots, then
   * scanning past a removed slot for an existing copy.
   */
  protected int d(char val) {
    final byte[] states = this.q_2;
    final char[] set = this.b;
    int length = states.length;
    int hash = site$2(val) & 0x7fffffff;
    int indx = hash % length;
    byte cur = states[indx];
    e = false;

    if (cur == 0) {  // target not found
      e = true;
      set[indx] = val;
      states[indx] = 1;
      return indx;
    } else if (cur == 1 && set[indx] == val) {  // target found
      return -indx - 1;
    }

    int key = 1 + hash % (length - 2);

    // skip over full slots holding other values
    if (cur != 2) {
      // Exits on a free slot, a removed slot, or a full slot holding val.
      do {
        indx -= key;
        if (indx < 0) {
          indx += length;
        }
        cur = states[indx];
      } while (cur == 1 && set[indx] != val);
    }

    if (cur == 2) {
      // The value may still sit beyond this removed slot, so its index is kept for insertion while
      // the search continues to a free slot or a match.
      int firstRemoved = indx;

      // keep probing for an existing copy of the value
      while (cur != 0 &&
             (cur == 2 || set[indx] != val)) {
        indx -= key;
        if (indx < 0) {
          indx += length;
        }
        cur = states[indx];
      }

      if (cur == 1) {
        return -indx - 1;
      }

      // Insert value
      set[firstRemoved] = val;
      states[firstRemoved] = 1;
      return firstRemoved;
    }

    if (cur == 1) {
      return -indx - 1;
    }

    e = true;
    set[indx] = val;
    states[indx] = 1;
    return indx;
  }

  @Override
  public void writeExternal(ObjectOutput stream) throws IOException {
    // Leading byte written before the superclass's data; readExternal discards it and must read
    // the fields in this same order.
    stream.writeByte(0);

    super.writeExternal(stream);
    stream.writeChar(c);
    stream.writeInt(d);
  }

  @Override
  public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
    stream.readByte();

    super.readExternal(stream);
    this.c = stream.readChar();
    this.d = stream.readInt();
  }

  /**
   * Bootstrap that builds a constant call site. It forms four ints from the first eight chars of
   * name, and every eight data chars runs 48 mixing rounds over four accumulators. It XORs the
   * data chars in place with parts of those accumulators. It then parses the result: char 0 picks
   * a static lookup when 184 and a virtual one otherwise, and char 1 gives the class-name length.
   * Next comes the class name, then a length char and the method name, with the rest being a
   * method descriptor. The handle is adapted to type.
   */
  private static Object Vm(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
    Exception error = null;
    int state = 0;
    Object lastError;

    while (state == 0) {
      MethodHandle result;
      try {
        // Setting state to 2 before any work means an exception's continue leaves the loop, so
        // only one attempt is made before BootstrapMethodError.
        state = 2;
        int v0 = 0;
        int v1 = 0;
        int v2 = 0;
        int v3 = 0;
        int[] key = new int[4];
        int j;
        int i;
        int start;
        int end;

        final char[] nm = name.toCharArray();

        key[0] = nm[1] << 16 | nm[0];
        key[1] = nm[3] << 16 | nm[2];
        key[2] = nm[5] << 16 | nm[4];
        key[3] = nm[7] << 16 | nm[6];

        final char[] content = data.toCharArray();
        final int length = content.length;

        /* decrypt in place */
        for (i = 0; i < length; i++) {
          if (i % 8 == 0) {
            /* There are 48 rounds */
            for (j = 0; j <= 47; j++) {
              v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (key[j % 4] + j);
              v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[j % 4] + j);
              v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[j % 4] + j);
              v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[j % 4] + j);
            }
          }
          switch (i % 8) {
          case 0:
            content[i] ^= (char) (v0 >> 16);
            break;
          case 1:
            content[i] ^= (char) v1;
            break;
          case 2:
            content[i] ^= (char) (v2 >> 16);
            break;
          case 3:
            content[i] ^= (char) v3;
            break;
          case 4:
            content[i] ^= (char) (v0 >> 16);
            break;
          case 5:
            content[i] ^= (char) v1;
            break;
          case 6:
            content[i] ^= (char) (v2 >> 16);
            break;
          case 7:
            content[i] ^= (char) v3;
          }
        }

        /* extract class */
        start = 2;
        end = start + content[start - 1];
        final Class<?> clazz = Class.forName(new String(content, start, end - start));

        /* extract method name */
        start = end + 1;
        final int n = content[end];
        final String methodName = new String(content, start, n);

        /* extract method descriptor */
        start += n;
        final MethodType methodType = MethodType.fromMethodDescriptorString(
            new String(content, start, content.length - start), n.class.getClassLoader());

        MethodHandle target;
        switch (content[0]) {
        case 184:
          target = lookup.findStatic(clazz, methodName, methodType);
          break;
        default:
          target = lookup.findVirtual(clazz, methodName, methodType);
        }
        result = target.asType(type);
      } catch (final Exception ex) {
        error = ex;
        continue;
      }
      return new ConstantCallSite(result);
    }
    lastError = error;
    throw new BootstrapMethodError();
  }

  private static int site$0(final int arg) {
    // Links slot 0 of cells once and caches either the call site or the LinkageError. Later calls
    // reuse it, rethrowing a cached error each time.
    Linkage$ holder = Linkage$.cells.get(0);
    if (holder == null) {
      try {
        holder = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (final LinkageError t) {
        holder = Linkage$.keep(0, null, t);
      }
    }
    try {
      // Calls the linked target with exactly the (int)int type from type$1; the caught Throwable
      // is rethrown unchanged through pass.
      return (int)((CallSite) holder.get()).getTarget().invokeExact(arg);
    } catch (final Throwable t) {
      throw Linkage$.<RuntimeException> pass(t);
    }
  }

  private static MethodHandle handle$0() {
    // Caches the bootstrap handle in cells slot 1, converting reflective failures into
    // LinkageError so they can be stored and rethrown.
    Linkage$ holder = Linkage$.cells.get(1);
    if (holder == null) {
      try {
        holder = Linkage$.keep(1, MethodHandles.lookup().findStatic(n.class, "", type$0()), null);
      } catch (final ReflectiveOperationException ex) {
        holder = Linkage$.keep(1, null, Linkage$.failure(ex));
      } catch (final LinkageError t) {
        holder = Linkage$.keep(1, null, t);
      }
    }
    return (MethodHandle) holder.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      String.class,
    });
  }

  private static MethodType type$1() {
    return MethodType.methodType(int.class, new Class<?>[] {
      int.class,
    });
  }

  private static int site$1(final int arg) {
    // Same lazy linking as site$0, cached in cells slot 2.
    Linkage$ holder = Linkage$.cells.get(2);
    if (holder == null) {
      try {
        holder = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (final LinkageError t) {
        holder = Linkage$.keep(2, null, t);
      }
    }
    try {
      return (int)((CallSite) holder.get()).getTarget().invokeExact(arg);
    } catch (final Throwable t) {
      throw Linkage$.<RuntimeException> pass(t);
    }
  }

  private static int site$2(final int arg) {
    // Same lazy linking as site$0, cached in cells slot 3.
    Linkage$ holder = Linkage$.cells.get(3);
    if (holder == null) {
      try {
        holder = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (final LinkageError t) {
        holder = Linkage$.keep(3, null, t);
      }
    }
    try {
      return (int)((CallSite) holder.get()).getTarget().invokeExact(arg);
    } catch (final Throwable t) {
      throw Linkage$.<RuntimeException> pass(t);
    }
  }

  /* Abstracts the linkage of the actual intention: to either link a call site or a constant. */
  private static final class Linkage$ {
    final Object value;
    final LinkageError error;

    Linkage$(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(final int i, final Object bootstrap, final LinkageError error) {
      // compareAndSet keeps the first stored holder when threads race, and every caller returns
      // that winner, so all threads see one linkage result per slot.
      cells.compareAndSet(i, null, new Linkage$(bootstrap, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        // A cached failure is rethrown on every use rather than retried.
        throw error;
      } else {
        return value;
      }
    }

    /**
     * Holds four slots: 0, 2 and 3 for the call sites, 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);

    @SuppressWarnings("unused")
    static Object site(final MethodHandle fallback, final Object... info) {
      try {
        final Object result = fallback.invokeWithArguments(info);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // info[2] is the requested MethodType; the site's target must match it exactly, or
        // invokeExact in the callers would fail.
        if (!((CallSite)result).getTarget().type().equals(info[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (final Error ex) {
        throw ex;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    @SuppressWarnings("unused")
    static Object constant(final MethodHandle fallback, final Object... info) {
      try {
        // Rejects handles whose first parameter is not a Lookup or that take fewer than two
        // arguments.
        if (fallback.type().parameterCount() < 2 || fallback.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)info[2]).invoke(fallback.invokeWithArguments(info));
      } catch (final Error ex) {
        throw ex;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final ReflectiveOperationException e) {
      // A LinkageError already present as the cause is returned as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      // Checks run in order and each overrides the default IncompatibleClassChangeError, so the
      // most specific matching subtype wins.
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }

      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /* Rethrows any throwable without declaring it as checked. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      // The unchecked cast lets a checked Throwable escape without a throws clause; the declared
      // RuntimeException return exists only so callers can write throw.
      throw (T)t;
    }
  }
}
