/*
 * Represents one byte-keyed, char-valued pair handed out while iterating, holding a back reference
 * to the iterator that made it. Key and value reads come from its own fields, while hashing and
 * storing a new value go through call sites linked lazily on first use. A bootstrap routine
 * rebuilds a class, method name and descriptor from encoded text and looks up the method handle.
 * Each resolved site, or the linkage error raised while resolving it, is cached in a shared
 * four-slot array.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Entry used to iterate
 */
class h implements Map.Entry {

  /**
   * Current value; it starts as the constructor value and is replaced on every setValue, so
   * equals, hashCode and getValue report the latest value.
   */
  private Character d;

  /**
   * Constructor value, never updated, so after setValue it can differ from the current value.
   */
  final Character a;
  final Byte b;
  /**
   * Owning iterator; setValue reaches the backing map through its a.map field.
   */
  final g c;

  /**
   * Creates a new entry.
   *
   * @param owner an iterator concrete instance
   * @param value a char instance
   * @param key a byte instance
   */
  h(g owner, Character value, Byte key) {
    this.c = owner;
    this.a = value;
    this.b = key;
    this.d = this.a;
  }

  /**
   * Compares of the specified object is equal to this
   *
   * @param o Object instance
   * @return boolean true if specified object is equal to this
   */
  public boolean equals(Object o) {
    // Uses null-tolerant equality on the key and the current value, so a null value matches
    // another entry's null value.
    return (o instanceof Map.Entry)
      && java.util.Objects.equals( ((Map.Entry)o).getKey(), this.b )
      && java.util.Objects.equals(((Map.Entry)o).getValue(), this.d);
  }

  /**
   * Retrieves the key of this instance
   *
   * @return the byte key
   */
  public Byte a() {
    return this.b;
  }

  /**
   * Retrieves the char value of this instance
   *
   * @return the char value
   */
  public Character b() {
    return this.d;
  }

  /**
   * Returns a hash-code for this instance
   *
   * @return int a hash-code for this instance
   */
  public int hashCode() {
    // Adds an int computed from the key (slot 0) to one computed from the current value (slot 2).
    return h.site$0( this.b )
         + h.site$1( this.d );
  }

  /**
   * Sets the value of the entry and stores it in the map
   *
   * @param value a char instance
   * @return the result of storing the value in the map
   */
  public Character a(Character value) {
    // Assigned before the store call, so if that call throws, the entry still shows the new value.
    this.d = value;
    // Returns whatever the slot-3 target yields for the owner's map, the key and the new value.
    return h.site$2(this.c.a.map, this.b, value);
  }

  public Object setValue(Object value) {
    return this.a((Character) value);
  }

  public Object getValue() {
    return this.b();
  }

  public Object getKey() {
    return this.a();
  }

  /**
   * Bootstrap routine: turns en into a method lookup using the first eight chars of s as the key,
   * and returns a constant call site of type t.
   */
  private static Object oo(MethodHandles.Lookup l, String s, MethodType t, String en) {
    int unused = 0;
    Object statement = null;
    boolean flag = false;
    Exception exception = null;
    // The body runs once, because flag is set true on entry, so any exception ends the loop and a
    // BootstrapMethodError is thrown.
    for(;!flag;) {
      try {
        flag = true;
        MethodHandle methodhandle = null;
        int h1 = 0, h3 = 0, h0 = 0, h2 = 0; int key[] = null;
        key = new int[4];
        char[] ec = s.toCharArray();
        // Packs two chars per int with the second char high; for example chars 0x0041 then 0x0042
        // give 0x00420041. s needs at least eight chars.
        key[0] = ec[1] << 16 | ec[0];
        key[1] = ec[3] << 16 | ec[2];
        key[2] = ec[5] << 16 | ec[4];
        key[3] = ec[7] << 16 | ec[6];
        char[] c = en.toCharArray();
        int ds = c.length;
        for (int ct = 0; ct < ds; ct++) {
          // At positions 0, 8, 16 and so on, the four state words get 48 more mixing rounds keyed
          // by key[ig % 4] + ig.
          if (ct % 8 == 0)
            for (int ig = 0; ig <= 47; ig++) {
              h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[ig % 4] + ig);
              h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[ig % 4] + ig);
              h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[ig % 4] + ig);
              h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[ig % 4] + ig);
            }
          // Within each block of eight, positions 0 and 4 XOR with the high half of h0, positions
          // 1 and 5 with h1, 2 and 6 with the high half of h2, and 3 and 7 with h3. The char cast
          // keeps only the low 16 bits.
          switch (ct % 8) {
            case 0:
              c[ct] = (char)((h0 >> 16) ^ c[ct]);
              break;
            case 1:
              c[ct] = (char)(h1 ^ c[ct]);
              break;
            case 2:
              c[ct] = (char)((h2 >> 16) ^ c[ct]);
              break;
            case 3:
              c[ct] = (char)(h3 ^ c[ct]);
              break;
            case 4:
              c[ct] = (char)((h0 >> 16) ^ c[ct]);
              break;
            case 5:
              c[ct] = (char)(h1 ^ c[ct]);
              break;
            case 6:
              c[ct] = (char)((h2 >> 16) ^ c[ct]);
              break;
            case 7:
              c[ct] = (char)(h3 ^ c[ct]);
              break;
          }
        }
        // The decoded layout is: c[0] is the lookup kind, c[1] is the class-name length, and the
        // name starts at index 2. The next char holds the method-name length, and the remaining
        // chars are the descriptor.
        Class cls = Class.forName(new String(c, 2, c[1])); 
        switch (c[0]) {
          case 184:
            methodhandle = l.findStatic(cls, new String(c, c[1] + 3, c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), h.class.getClassLoader()));
            break;
          default:
            methodhandle = l.findVirtual(cls, new String(c, c[1] + 3, c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), h.class.getClassLoader()));
            break;
        }
        // asType adapts the handle to the requested type, and ConstantCallSite keeps that target
        // fixed.
        return new ConstantCallSite(methodhandle.asType(t));
      } catch(Exception e) {
        exception = e;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Links slot 0 on first use, then calls its target, which invokeExact requires to be exactly
   * (Object)int.
   */
  private static int site$0(Object obj) {
    Linkage$ callsitecache = (Linkage$)Linkage$.cells.get(0);
    if (callsitecache == null) try {
      callsitecache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", h.type$1(), ""), null);
    } catch (LinkageError linkageerror) {
      // A failure is cached too, so later calls rethrow the same error instead of retrying.
      callsitecache = Linkage$.keep(0, null, linkageerror);
    }
    try {
      return (int) ((CallSite)callsitecache.get()).getTarget().invokeExact(obj);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * The bootstrap handle, cached in slot 1. Reflective failures become LinkageError subtypes
   * before caching.
   */
  private static MethodHandle handle$0() {
    Linkage$ callsitecache = (Linkage$)Linkage$.cells.get(1);
    if (callsitecache == null) try {
      callsitecache = Linkage$.keep(1, MethodHandles.lookup().findStatic(h.class, "", h.type$0()), null);
    } catch (ReflectiveOperationException reflectiveoperationexception) {
      callsitecache = Linkage$.keep(1, null, Linkage$.failure(reflectiveoperationexception));
    } catch (LinkageError linkageerror) {
      callsitecache = Linkage$.keep(1, null, linkageerror);
    }
    return (MethodHandle)callsitecache.get();
  }

  private static MethodType type$0() {
    Class<?> parameters[] = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType type$1() {
    Class<?> parameters[] = { Object.class };
    return MethodType.methodType(Integer.TYPE, parameters);
  }

  private static int site$1(Object obj) {
    Linkage$ callsitecache = (Linkage$)Linkage$.cells.get(2);
    if (callsitecache == null) try {
      callsitecache = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", h.type$1(), ""), null);
    } catch (LinkageError linkageerror) {
      callsitecache = Linkage$.keep(2, null, linkageerror);
    }
    try {
      return (int) ((CallSite)callsitecache.get()).getTarget().invokeExact(obj);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static Character site$2(Object target, Object key, Object value) {
    Linkage$ callsitecache = (Linkage$)Linkage$.cells.get(3);
    if (callsitecache == null) try {
      callsitecache = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", h.type$2(), ""), null);
    } catch (LinkageError linkageerror) {
      callsitecache = Linkage$.keep(3, null, linkageerror);
    }
    try {
      return (Character) ((CallSite)callsitecache.get()).getTarget().invokeExact(target, key, value);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType type$2() {
    Class<?> parameters[] = { Object.class, Object.class, Object.class };
    return MethodType.methodType(Character.class, parameters);
  }

  private static final class Linkage$ {
    /**
     * Slots 0 and 2 hold the hashCode sites, slot 1 holds the bootstrap handle, and slot 3 holds
     * the setter site.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int p, Object value, LinkageError error) {
      // compareAndSet only fills an empty slot, so under a race the first stored result wins and
      // every caller gets it.
      cells.compareAndSet(p, null, new Linkage$(value, error));
      return (Linkage$)cells.get(p);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value; 
    }

    /**
     * Requires the bootstrap result to be a CallSite whose target type equals args[2]. Errors pass
     * through unchanged, and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle mh, Object... args) {
      try {
        Object result = mh.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Needs a handle whose first of at least two parameters is a Lookup. It passes the handle's
     * result through an identity handle of the type in args[2].
     */
    static Object constant(MethodHandle mh, Object... args) {
      try {
        if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned unchanged. Otherwise the exception class selects
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
     * IncompatibleClassChangeError, with the cause attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        le = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(e.getMessage());
      }
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * Throws t through an unchecked generic cast, so checked exceptions escape undeclared. The
     * return type lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
