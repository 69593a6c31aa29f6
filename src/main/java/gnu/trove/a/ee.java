/*
 * Presents a map with short keys (the ed in field a, whose backing store is ed.b) as a set of
 * Map.Entry objects that can be read and removed from, with iteration handed to ef. Size comes
 * straight from the backing store. isEmpty, contains, remove and clear go through private
 * call-site helpers that link on first use. Each helper reads its cell in Linkage$.cells and, if
 * the cell is empty, builds a call site through the bootstrap Au, then invokes the cached target.
 * Slot 1 holds the bootstrap handle; the other slots hold one call site each.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ee extends AbstractSet {
  final ed a;

  ee(ed map) {
    this.a = map;
  }

  public int size() {
    return this.a.b.size();
  }

  public boolean isEmpty() {
    return site$0(this.a);
  }

  public boolean contains(Object entry) {
    if (entry instanceof Map.Entry) {
      Object key = ((Map.Entry)entry).getKey();
      Object value = ((Map.Entry)entry).getValue();

      // Both checks must pass: the key is tested through one call site, and the stored value is
      // fetched through another and compared with Objects.equals, so a null entry value matches
      // only a null stored value.
      return site$1(this.a, key) && java.util.Objects.equals(site$2(this.a, key), value);
    }

    // Any object that is not a Map.Entry, null included, is never contained.
    return false;
  }

  public Iterator iterator() {
    return new ef(this);
  }

  public boolean a(Map.Entry entry) {
    throw new UnsupportedOperationException();
  }

  public boolean remove(Object entry) {
    boolean modified = false;

    // contains runs first, so the Map.Entry cast below only sees an entry that is present; a
    // missing entry leaves the map unchanged and returns false.
    if (contains(entry)) {
      Short key = (Short)((Map.Entry)entry).getKey();
      // The call site turns the boxed key into a short for the backing store's c method.
      this.a.b.c(site$3(this.a, key));
      modified = true;
    }

    return modified;
  }

  public boolean addAll(Collection collection) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    site$4(this.a);
  }

  public boolean add(Object obj) {
    // A non-entry argument fails the cast with ClassCastException before a(...) throws
    // UnsupportedOperationException.
    return a((Map.Entry)obj);
  }

  /**
   * Bootstrap shared by every call site here: it decodes info with a key built from name, resolves
   * a method handle in the decoded owner class, adapts it to the requested type and pins it in a
   * ConstantCallSite, so the target never changes.
   */
  private static Object Au(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
  Object $result = null;
  {
    boolean $done = false;
    Exception $failure = null;
    {
    while (! $done) {
      try {
        MethodHandle $target;
        // Set before the work, so the body runs once; any Exception is recorded and ends the loop
        // instead of retrying.
        $done = true;

        // Key words derived from the first eight characters of the name
        int $a = 0,$b =0,$c=0,$d= 0;
        int [] $k = new int[4];
        {
          char[] $t = name.toCharArray();
          // Each key word packs two characters, the odd-indexed one in the high 16 bits; a name
          // shorter than eight characters fails here and surfaces as BootstrapMethodError.
          $k[0] = ($t[1] << 16) | $t[0];
          $k[1] = ($t[3] << 16) | $t[2];
          $k[2] = ($t[5] << 16) | $t[4];
          $k[3] = ($t[7] << 16) | $t[6];
        }

        // Decodes owner class, method name and descriptor from the info string
        char []  $data = info.toCharArray();
        for (int $i=0,$d5=$data.length; $i<$d5; $i++) {
          // Every eighth character the four state words are remixed through 48 rounds, so one
          // block of state covers eight characters.
          if ($i%8 == 0)
          for (int $j=0;$j<=47;$j++) {
            $b += $a + ( $a<<6 ^ $a>>8 )  + ($k[$j%4] + $j);
            $a += $b + ( $b<<6 ^ $b>>8 )  + ($k[$j%4] + $j);
            $d += $c + ( $c<<6 ^ $c>>8 )  + ($k[$j%4] + $j);
            $c += $d + ( $d<<6 ^ $d>>8 )  + ($k[$j%4] + $j);
          }
          // Because data is char, only the low 16 bits of each XOR take effect.
          switch($i%8) {
            case 0: $data[$i]^= $a>> 16; break;
            case 1: $data[$i]^= $b; break;
            case 2: $data[$i]^= $c>> 16; break;
            case 3: $data[$i]^= $d; break;
            case 4: $data[$i]^= $a>> 16; break;
            case 5: $data[$i]^= $b; break;
            case 6: $data[$i]^= $c>> 16; break;
            case 7: $data[$i]^= $d; break;
          }
        }

        // Decoded layout: data[0] picks the lookup kind, data[1] is the owner class name length
        // with the name from index 2, the next char is the method name length, then that name, and
        // the descriptor fills the rest; with data[1]=5 and a name length of 3, the name is chars
        // 8 to 10 and the descriptor starts at 11.
        Class $component = Class.forName(new String($data,2,$data[1]));

        // One selector value resolves a static method; every other value resolves a virtual one.
        switch ($data[0]) {
          default:
            $target = lookup.findVirtual($component,new String($data,$data[1]+3,$data[$data[1]+2]),
              MethodType.fromMethodDescriptorString(new String($data, $data[1]+$data[$data[1]+2]+3,$data.length-($data[1]+$data[$data[1]+2]+3)), 
              ee.class.getClassLoader()));
          break;
          case 184:
            $target = lookup.findStatic($component,new String($data,$data[1]+3,$data[$data[1]+2]),
              MethodType.fromMethodDescriptorString(new String($data, $data[1]+$data[$data[1]+2]+3,$data.length-($data[1]+$data[$data[1]+2]+3)), 
              ee.class.getClassLoader()));
          break;
        }

        // asType converts arguments and return to the site's requested type, throwing if they
        // cannot be converted.
        $target = $target.asType(type);
        $result = new ConstantCallSite($target);
        break;
      } catch(Exception $exception) {
        $failure = $exception;
      }
    }
    // The recorded cause is dropped; callers see only a bare BootstrapMethodError.
    if ($failure != null) { throw new BootstrapMethodError(); }
    }
  }
  return $result;
  }

  private static boolean site$0(Object arg0) {
  // The first caller links slot 0; later callers reuse the stored call site or rethrow the stored
  // error.
  Linkage$ cell = Linkage$.cells.get(0);
  if (cell ==null) {
    try {
      // Linkage$.site checks that the result is a CallSite whose target type equals type$1 before
      // it is cached.
      cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    } catch (LinkageError error) {
      // A link failure is cached too, so every later call throws the same error without retrying.
      cell = Linkage$.keep(0, null, error);
    }
  }
  try {
    return (boolean)((CallSite)cell.get()).getTarget().invokeExact(arg0);
  } catch (Throwable error) {
    // pass rethrows any Throwable from the target unchanged, checked ones included.
    throw Linkage$.pass(error);
  }
  }

  private static MethodHandle handle$0() {
  Linkage$ cell = Linkage$.cells.get(1);
  if (cell ==null) {
    try {
      // The handle must match type$0, which mirrors Au's parameters; a lookup failure becomes a
      // LinkageError via failure and is cached.
      cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(ee.class, "", type$0()), null);
    } catch (ReflectiveOperationException error) {
      cell = Linkage$.keep(1, null, Linkage$.failure(error));
    } catch (LinkageError error) {
      cell = Linkage$.keep(1, null, error);
    }
  }
  return (MethodHandle)cell.get();
  }

  private static MethodType type$0() {
  Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
  return MethodType.methodType(Object.class, types);
  }

  private static MethodType type$1() {
  Class<?>[] types = new Class<?>[] { Object.class };
  return MethodType.methodType(boolean.class, types);
  }

  private static boolean site$1(Object arg0, Object arg1) {
  Linkage$ cell = Linkage$.cells.get(2);
  if (cell ==null) {
    try {
      cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
    } catch (LinkageError error) {
      cell = Linkage$.keep(2, null, error);
    }
  }
  try {
    return (boolean)((CallSite)cell.get()).getTarget().invokeExact(arg0,arg1);
  } catch (Throwable error) {
    throw Linkage$.pass(error);
  }
  }

  private static MethodType type$2() {
  Class<?>[] types = new Class<?>[] { Object.class, Object.class };
  return MethodType.methodType(boolean.class, types);
  }

  private static Object site$2(Object arg0, Object arg1) {
  Linkage$ cell = Linkage$.cells.get(3);
  if (cell ==null) {
    try {
      cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
    } catch (LinkageError error) {
      cell = Linkage$.keep(3, null, error);
    }
  }
  try {
    return (Object)((CallSite)cell.get()).getTarget().invokeExact(arg0,arg1);
  } catch (Throwable error) {
    throw Linkage$.pass(error);
  }
  }

  private static MethodType type$3() {
  Class<?>[] types = new Class<?>[] { Object.class, Object.class };
  return MethodType.methodType(Object.class, types);
  }

  private static short site$3(Object arg0, Object arg1) {
  // The short result is the primitive key that remove passes to the backing store.
  Linkage$ cell = Linkage$.cells.get(4);
  if (cell ==null) {
    try {
      cell = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
    } catch (LinkageError error) {
      cell = Linkage$.keep(4, null, error);
    }
  }
  try {
    return (short)((CallSite)cell.get()).getTarget().invokeExact(arg0,arg1);
  } catch (Throwable error) {
    throw Linkage$.pass(error);
  }
  }

  private static MethodType type$4() {
  Class<?>[] types = new Class<?>[] { Object.class, Object.class };
  return MethodType.methodType(short.class, types);
  }

  private static void site$4(Object arg0) {
  Linkage$ cell = Linkage$.cells.get(5);
  if (cell ==null) {
    try {
      cell = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
    } catch (LinkageError error) {
      cell = Linkage$.keep(5, null, error);
    }
  }
  try {
    ((CallSite)cell.get()).getTarget().invokeExact(arg0);
  } catch (Throwable error) {
    throw Linkage$.pass(error);
  }
  }

  private static MethodType type$5() {
  Class<?>[] types = new Class<?>[] { Object.class };
  return MethodType.methodType(void.class, types);
  }

private static final class Linkage$ {
    /**
     * Six slots, indexed by the constants in the helpers; each slot is written at most once.
     */
    static final AtomicReferenceArray<Linkage$> cells;
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage$ keep(int index, Object value, LinkageError error) {
        // compareAndSet keeps the first stored cell; a thread that lost the race drops its own
        // result and reads back the winner, so all threads share one outcome.
        cells.compareAndSet(index, null, new Linkage$(value, error));

        return cells.get(index);
    }

    Object get() {
        if (error != null) {
            throw error;
        }

        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            Object result = bootstrap.invokeWithArguments(arguments);

            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }

            // arguments[2] is the requested MethodType, so a site whose target type differs is
            // rejected before caching.
            if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }

            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    static LinkageError failure(ReflectiveOperationException error) {
        // A LinkageError already present as the cause is returned as is.
        if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
        }

        // IncompatibleClassChangeError is the fallback; the later checks replace it with the
        // matching error, so a NoSuchMethodException becomes NoSuchMethodError.
        LinkageError transformed = new IncompatibleClassChangeError(error.getMessage());

        if (error instanceof IllegalAccessException) {
            transformed = new IllegalAccessError(error.getMessage());
        }

        if (error instanceof NoSuchMethodException) {
            transformed = new NoSuchMethodError(error.getMessage());
        }

        if (error instanceof NoSuchFieldException) {
            transformed = new NoSuchFieldError(error.getMessage());
        }

        // The cause is the original cause when present, otherwise the reflective exception itself.
        transformed.initCause(error.getCause() == null ? error : error.getCause());

        return transformed;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The unchecked cast to T lets a checked Throwable escape without being declared, and the
        // RuntimeException return type lets callers write throw pass(...).
        throw (T)t;
    }

    static {
        cells = new AtomicReferenceArray<>(6);
    }
}
}
