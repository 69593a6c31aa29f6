package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ef implements Iterator {
    private final gnu.trove.d.at b;
    final ee a;

    ef(ee owner) {
        this.a = owner;
        this.b = this.a.a.b.ei_();
    }

    public Map.Entry a() {
        this.b.c();

        short key = this.b.a();

        Short objkey = key == this.a.a.b.ef_() ? null : site$0(this.a.a, key);
        Object v = this.b.ej_();

        return new eg(this, v, objkey);
    }

    public boolean hasNext() {
        return this.b.hasNext();
    }

    public void remove() {
        this.b.remove();
    }

    public Object next() {
        return a();
    }

    private static Object xR(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
  Object $result = null;
  {
    boolean $done = false;
    Exception $failure = null;
    {
    while (! $done) {
      try {
        MethodHandle $target;
        $done = true;

        // Key words derived from the first eight characters of the name
        int $a = 0,$b =0,$c=0,$d= 0;
        int [] $k = new int[4];
        {
          char[] $t = name.toCharArray();
          $k[0] = ($t[1] << 16) | $t[0];
          $k[1] = ($t[3] << 16) | $t[2];
          $k[2] = ($t[5] << 16) | $t[4];
          $k[3] = ($t[7] << 16) | $t[6];
        }

        // Decodes owner class, method name and descriptor from the info string
        char []  $data = info.toCharArray();
        for (int $i=0,$d5=$data.length; $i<$d5; $i++) {
          if ($i%8 == 0)
          for (int $j=0;$j<=47;$j++) {
            $b += $a + ( $a<<6 ^ $a>>8 )  + ($k[$j%4] + $j);
            $a += $b + ( $b<<6 ^ $b>>8 )  + ($k[$j%4] + $j);
            $d += $c + ( $c<<6 ^ $c>>8 )  + ($k[$j%4] + $j);
            $c += $d + ( $d<<6 ^ $d>>8 )  + ($k[$j%4] + $j);
          }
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

        Class $component = Class.forName(new String($data,2,$data[1]));

        switch ($data[0]) {
          default:
            $target = lookup.findVirtual($component,new String($data,$data[1]+3,$data[$data[1]+2]),
              MethodType.fromMethodDescriptorString(new String($data, $data[1]+$data[$data[1]+2]+3,$data.length-($data[1]+$data[$data[1]+2]+3)), 
              ef.class.getClassLoader()));
          break;
          case 184:
            $target = lookup.findStatic($component,new String($data,$data[1]+3,$data[$data[1]+2]),
              MethodType.fromMethodDescriptorString(new String($data, $data[1]+$data[$data[1]+2]+3,$data.length-($data[1]+$data[$data[1]+2]+3)), 
              ef.class.getClassLoader()));
          break;
        }

        $target = $target.asType(type);
        $result = new ConstantCallSite($target);
        break;
      } catch(Exception $exception) {
        $failure = $exception;
      }
    }
    if ($failure != null) { throw new BootstrapMethodError(); }
    }
  }
  return $result;
  }

  private static Short site$0(Object arg0, short arg1) {
  Linkage$ cell = Linkage$.cells.get(0);
  if (cell ==null) {
    try {
      cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
    } catch (LinkageError error) {
      cell = Linkage$.keep(0, null, error);
    }
  }
  try {
    return (Short)((CallSite)cell.get()).getTarget().invokeExact(arg0,arg1);
  } catch (Throwable error) {
    throw Linkage$.pass(error);
  }
  }

  private static MethodHandle handle$0() {
  Linkage$ cell = Linkage$.cells.get(1);
  if (cell ==null) {
    try {
      cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(ef.class, "", type$0()), null);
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
  Class<?>[] types = new Class<?>[] { Object.class, short.class };
  return MethodType.methodType(Short.class, types);
  }

/**
       * Lazily links and caches the dynamic call sites of this class.
       */
  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells;
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

            /**
             * Stores a linkage result into a cell unless the cell is already set.
             *
             * @param index Cell index.
             * @param value Value to keep.
             * @param error Linkage error to keep, if any.
             *
             * @return The cell's current content.
             */

    static Linkage$ keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage$(value, error));

        return cells.get(index);
    }

            /**
             * Gets either the result of linkage, or throws a linkage error.
             *
             * @return Result of linkage.
             */

    Object get() {
        if (error != null) {
            throw error;
        }

        return value;
    }

            /**
             * Creates a dynamic call site by invoking a bootstrap handle upon arguments.
             *
             * @param bootstrap Bootstrap method handle.
             * @param arguments Dynamic call site bootstrap arguments.
             *
             * @return Dynamic call site.
             */

    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            Object result = bootstrap.invokeWithArguments(arguments);

            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }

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

            /**
             * Invokes a bootstrap handle to create a dynamic constant upon a name with a type.
             *
             * @param bootstrap Bootstrap method handle.
             * @param arguments Dynamic constant bootstrap arguments.
             *
             * @return Dynamic constant.
             */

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

            /**
             * Analyzes the exception thrown during linkage and creates an appropriate error.
             *
             * @param error Reflective operation exception.
             *
             * @return Equivalent linkage error.
             */

    static LinkageError failure(ReflectiveOperationException error) {
        if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
        }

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

        transformed.initCause(error.getCause() == null ? error : error.getCause());

        return transformed;
    }

            /**
             * Rethrows an arbitrary throwable without declaring it.
             *
             * @param throwable Throwable to rethrow.
             *
             * @return Never returns normally.
             *
             * @throws T Rethrows any passed-in throwable.
             */

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T)throwable;
    }

    static {
        cells = new AtomicReferenceArray<>(2);
    }
}
}
