/*
 * Exposes the object in field b through the java.util.Map interface, converting Character keys and
 * values to char before each delegated call and boxing char results back. Null keys and values are
 * replaced by the chars returned from b.a() and b.b(), and a returned char equal to b.b() is
 * reported as null. Boxing and unboxing go through four lazily linked call sites, each cached in a
 * CallSiteLinker slot together with any linkage failure. Serialization writes a version byte
 * followed by b.
 */
package gnu.trove.charshort;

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
import java.util.Set;

public class N extends java.util.AbstractMap implements java.io.Externalizable, java.lang.Cloneable, java.util.Map
{
  final static long a = 1L;
  /**
   * All map operations delegate here; it stays null after the no-argument constructor until
   * readExternal assigns it, so any other call made before that throws NullPointerException.
   */
  public gnu.trove.f.j b;

  public N()
  {
    super();
  }

  public N( gnu.trove.f.j map )
  {
    super();
    this.b = map;
  }


  public gnu.trove.f.j a()
  {
    return b;
  }

  /**
   * Typed put: a null key becomes b.a() and a null value becomes b.b(). If a value equal to b.b()
   * was previously stored, it is reported as null, the same as an absent key.
   */
  public Character a( Character t_key, Character t_value )
  {
    char key = t_key == null ? b.a() : c( t_key );
    char value = t_value == null ? b.b() : d( t_value );
    char result = b.a( key, value );
    // b.b() serves as the "no previous value" marker, so this comparison turns it into a Map-style
    // null.
    if ( result == b.b() ) return null;

    return b( result );
  }

  /**
   * Typed get: a non-Character key returns null without consulting b, and a null key is looked up
   * as b.a().
   */
  public Character a( Object t_key )
  {
    char key;
    if ( t_key != null ) {
      if ( !( t_key instanceof Character ) ) return null;
      key = c( t_key );
    } else {
      key = b.a();
    }

    char result = b.c( key );
    if ( result == b.b() ) return null;
    return b( result );
  }

  public void clear()
  {
    b.clear();
  }

  /**
   * Typed remove, with the same key handling as get. The result is null when the char returned
   * from b equals b.b().
   */
  public Character b( Object t_key )
  {
      char key;
      if ( t_key != null ) {
        if ( !( t_key instanceof Character ) ) return null;
        key = c( t_key );
      } else {
        key = b.a();
      }

      char result = b.e_( key );
      if ( result == b.b() ) return null;
      return b( result );
  }

  public Set<Map.Entry<Character, Character>> entrySet()
  {
    return new O( this );
  }

  public boolean containsValue( Object val )
  {
    // A null or non-Character value returns false without calling b, so a null value is never
    // reported as present.
    return (val instanceof Character) ? b.b( d( val ) ) : false;
  }

  public boolean containsKey( Object val )
  {
    // A null key is checked as b.a(), matching how put stores null keys.
    return val == null ? b.f_( b.a() ) :
      (val instanceof Character) ?  b.f_( c( val ) ) : false;
  }

  public int size()
  {
    return b.size();
  }

  public boolean isEmpty()
  {
    return size() == 0;
  }

  /**
   * Each entry is cast to Character, so an entry of any other type throws ClassCastException
   * partway through, leaving the earlier entries already stored.
   */
  public void putAll( Map map )
  {
    Iterator ei = map.entrySet().iterator();
    // The loop runs map.size() times rather than checking hasNext(), so the map must not change
    // size during the copy.
    for ( int sz = map.size() ; sz-- > 0; ) {
      Map.Entry e = (Map.Entry) ei.next();
      a( (Character) e.getKey(), (Character) e.getValue() );
    }
  }

  /**
   * Returns a Character version of the key.
   *
   * @param key a <code>char</code> value
   * @return a Character value
   */
  protected Character a( char key ) { return linkBoxKey( key ); }

  /**
   * Returns a primitive key from a Character object.
   *
   * @param object a Character value
   * @return a <code>char</code> value
   */
  protected char c( Object object ) { return linkToPrimitiveKey( (Character) object ); }

  /**
   * Returns a Character version of the map value stored at key.
   *
   * @param value a <code>char</code> value
   * @return a Character value
   */
  public Character b( char value ) { return linkBoxValue( value ); }

  /**
   * Unwrap a map value from a Character instance.
   *
   * @param value a Character value
   * @return a <code>char</code> value
   */
  protected char d( Object value ) { return linkUnwrapValue( (Character) value ); }

  /**
   * Must read in the same order that writeExternal writes. The version byte is read and discarded,
   * and only b is restored.
   */
  public void readExternal(
    ObjectInput in )
    throws IOException, ClassNotFoundException
  {
    // VERSION
    in.readByte();

    // Map
    b = (gnu.trove.f.j) in.readObject();
  }

  public void writeExternal(
    ObjectOutput out )
    throws IOException
  {
    // VERSION
    out.writeByte( 0 );

    // Map
    out.writeObject( b );
  }

  /**
   * The untyped Map overrides put, get and remove forward to the typed overloads above.
   */
  public Object remove( Object key )
  {
    return b( key );
  }

  public Object put( Object key, Object value )
  {
    return a( (Character)key, (Character)value );
  }

  public Object get( Object key )
  {
    return a( key );
  }

  // Decodes the owner, name and descriptor of the target method from text, keyed by name.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType declType, String text) {
    // state is set to 2 at the start of the body, so the loop runs once. Any exception is stored,
    // and the method falls through to throw BootstrapMethodError without a cause.
    Exception error = null;
    int state = 0;
    while (state == 0) {
      try {
        state = 2;
        int first = 0;
        int a = 0;
        int b = 0;
        int val = 0;
        int[] k = new int[4];
        char[] buf = name.toCharArray();
        // Each key word packs two chars of the call name, with the higher index in the upper 16
        // bits. The name must have at least eight chars, or indexing throws and linking fails.
        k[0] = buf[1] << 16 | buf[0];
        k[1] = buf[3] << 16 | buf[2];
        k[2] = buf[5] << 16 | buf[4];
        k[3] = buf[7] << 16 | buf[6];
        buf = text.toCharArray();
        for (int i = 0, sz = buf.length; i < sz; i++) {
          // A fresh keystream is mixed every eight chars by running 48 rounds over the four key
          // words. The running state carries over from block to block.
          if (i % 8 == 0) {
            for (int j = 0; j <= 47; j++) {
              a += val + (val << 6 ^ val >> 8) + (k[j % 4] + j);
              val += a + (a << 6 ^ a >> 8) + (k[j % 4] + j);
              b += first + (first << 6 ^ first >> 8) + (k[j % 4] + j);
              first += b + (b << 6 ^ b >> 8) + (k[j % 4] + j);
            }
          }
          // Positions 0 and 4 take the upper half of val, 1 and 5 take a, 2 and 6 take the upper
          // half of first, and 3 and 7 take b. Each XOR truncates to a char.
          switch (i % 8) {
            case 0:
              buf[i] ^= val >> 16;
              break;
            case 4:
              buf[i] ^= val >> 16;
              break;
            case 1:
              buf[i] ^= a;
              break;
            case 5:
              buf[i] ^= a;
              break;
            case 2:
              buf[i] ^= first >> 16;
              break;
            case 6:
              buf[i] ^= first >> 16;
              break;
            case 3:
              buf[i] ^= b;
              break;
            case 7:
              buf[i] ^= b;
              break;
          }
        }
        // Layout of the decoded chars: buf[0] is the kind, buf[1] is the owner name length, and
        // the owner name starts at index 2. The method name length is at index buf[1]+2, the name
        // follows, and the descriptor fills the rest. For example, with buf[1]=3 and a name length
        // of 4, the name spans indices 6 to 9 and the descriptor starts at 10.
        Class owner = Class.forName(new String(buf, 2, buf[1]));
        MethodHandle mh = null;
        // A kind of 184 resolves a static method; any other value resolves a virtual one, whose
        // receiver becomes the first parameter.
        switch (buf[0]) {
          case 184:
            mh = lookup.findStatic(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf,
              buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), N.class.getClassLoader()));
            break;
          default:
            mh = lookup.findVirtual(owner, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf,
              buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), N.class.getClassLoader()));
            break;
        }
        // asType adapts the resolved handle to the declared call type, which CallSiteLinker.site
        // later checks for exact equality.
        return new ConstantCallSite(mh.asType(declType));
      } catch (Exception ex) {
        error = ex;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Boxes a key char through the call site cached in slot 0. The first caller links it, and later
   * calls reuse the stored site or rethrow the stored LinkageError.
   */
  private static Character linkBoxKey(char p0)
  {
    CallSiteLinker link = CallSiteLinker.cells.get(0);
    if (link == null) {
      try {
        link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charToCharacterType(), ""), null);
      } catch (LinkageError err) {
        link = CallSiteLinker.keep(0, null, err);
      }
    };;
    try {
      // invokeExact requires the argument and return casts to match charToCharacterType exactly;
      // without them the call throws WrongMethodTypeException.
      return (Character) ((CallSite) link.get()).getTarget().invokeExact((char) p0);
    } catch (Throwable err) {
      throw CallSiteLinker.<RuntimeException>pass(err);
    }
  }

  /**
   * Caches the handle to the bootstrap method in slot 1. A reflective failure is turned into the
   * matching LinkageError and cached as well.
   */
  private static MethodHandle bootstrapHandle()
  {
    CallSiteLinker link = CallSiteLinker.cells.get(1);
    if (link == null) {
      try {
        link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(N.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
      } catch (LinkageError err) {
        link = CallSiteLinker.keep(1, null, err);
      }
    };;
      return (MethodHandle)link.get();
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }

  private static MethodType charToCharacterType()
  {
    return MethodType.methodType(Character.class, char.class);
  }

  /**
   * Unboxes a key through slot 2 with an Object-to-char call type. The same link-once pattern is
   * used in slots 3 and 4 for values.
   */
  private static char linkToPrimitiveKey(Object p0)
  {
    CallSiteLinker link = CallSiteLinker.cells.get(2);
    if (link == null) {
      try {
        link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharType(), ""), null);
      } catch (LinkageError err) {
        link = CallSiteLinker.keep(2, null, err);
      }
    };;
    try {
      return (char) ((CallSite) link.get()).getTarget().invokeExact((Object) p0);
    } catch (Throwable err) {
      throw CallSiteLinker.<RuntimeException>pass(err);
    }
  }

  private static MethodType objectToCharType()
  {
    return MethodType.methodType(char.class, Object.class);
  }

  private static Character linkBoxValue(char p0)
  {
    CallSiteLinker link = CallSiteLinker.cells.get(3);
    if (link == null) {
      try {
        link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charToCharacterType(), ""), null);
      } catch (LinkageError err) {
        link = CallSiteLinker.keep(3, null, err);
      }
    };;
    try {
      return (Character) ((CallSite) link.get()).getTarget().invokeExact((char) p0);
    } catch (Throwable err) {
      throw CallSiteLinker.<RuntimeException>pass(err);
    }
  }

  private static char linkUnwrapValue(Object p0)
  {
    CallSiteLinker link = CallSiteLinker.cells.get(4);
    if (link == null) {
      try {
        link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharType(), ""), null);
      } catch (LinkageError err) {
        link = CallSiteLinker.keep(4, null, err);
      }
    };;
    try {
      return (char) ((CallSite) link.get()).getTarget().invokeExact((Object) p0);
    } catch (Throwable err) {
      throw CallSiteLinker.<RuntimeException>pass(err);
    }
  }

  /**
   * Holds either a linked value or the LinkageError from linking it, so a failure is reported
   * again on every later use instead of being retried.
   */
  private static final class CallSiteLinker
  {
    /**
     * There is one slot per link site: 0 for key boxing, 1 for the bootstrap handle, 2 for key
     * unboxing, 3 for value boxing and 4 for value unboxing.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cellNumber, Object value, LinkageError error)
    {
      // compareAndSet keeps only the first result stored in a slot. Threads that lose the race get
      // back the winner's entry from cells.get, so all callers share one outcome.
      cells.compareAndSet(cellNumber, null, new CallSiteLinker(value, error));
      return cells.get(cellNumber);
    }

    Object get()
    {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType, so a call site whose target type differs by
        // even one parameter is rejected.
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error thrown) {
        throw thrown;
      }
      catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Invokes a bootstrap whose first parameter is a Lookup and then passes the result through an
     * identity handle for the class in arguments[2], converting it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
                MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      }
      catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Converts a reflective exception into the matching LinkageError subtype, returning an
     * existing LinkageError cause unchanged. Later instanceof checks override earlier ones, and
     * IncompatibleClassChangeError is the fallback.
     */
    static LinkageError failure(ReflectiveOperationException e)
    {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      };
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      };
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      };
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      };
      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }

    /**
     * The unchecked cast to T lets any throwable, including a checked one, escape callers that do
     * not declare it. The declared return type lets call sites write "throw pass(err)".
     */
    static <T extends Throwable>RuntimeException pass(Throwable e) throws T
    {
      throw (T) e;
    }
  }

}
