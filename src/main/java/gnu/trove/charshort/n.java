package gnu.trove.charshort;

import gnu.trove.a.m;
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

/**
 * Set view of the entries of a byte to float map. Adding entries is not supported.
 */
public class n extends AbstractSet {
	final m a;
	public n(m map) {
		super();
		this.a = map;
	}
	public int size() {
		return a.b.size();
	}
	public boolean isEmpty() {
		return site$0(a);
	}
	public boolean contains(Object o) {
        if (o instanceof Map.Entry) {
            Object key = ((Map.Entry)o).getKey();
            Object v = ((Map.Entry)o).getValue();
            return site$1(a, key) && java.util.Objects.equals(site$3(a, key), v);
        }
        return false;
    }

	public Iterator<Map.Entry<Byte, Float>> iterator() {
		return new o(this);
	}

	public boolean a(Map.Entry<Byte, Float> o) {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object o) {
        boolean modified = false;
        if (contains(o)) {
            Byte key = ((Map.Entry<Byte, Float>)o).getKey();
            a.b.m_(site$4(a, key));
            modified = true;
        }
        return modified;
	}

	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		site$5(a);
	}

	public boolean add(Object o) {
		return a((Map.Entry)o);
	}

    // Decodes the owner class, member name and descriptor from the encoded argument, keyed by the name.
    private static Object Is(MethodHandles.Lookup lookup, String
        name, MethodType description, String encoded) {
      boolean attempted = false;
      Exception lastError = null;

      while (!attempted) {
       MethodHandle handle;
       try {
        attempted = true;
        int w0 = 0;
        int w1 = 0;
        int w2 = 0;
        int w3 = 0;
        int[] key = new int[4];
        char[] chars = name.toCharArray();
        key[0] = chars[1] << 16 | chars[0];
        key[1] = chars[3] << 16 | chars[2];
        key[2] = chars[5] << 16 | chars[4];
        key[3] = chars[7] << 16 | chars[6];
        char[] data = encoded.toCharArray();
        for (int index = 0, length = data.length;index < length;index++) {
         if (index % 8 == 0) {
          for (int round = 0;round <= 47;round += 1) {
           w1 += w0 + (w0 << 6 ^ w0 >> 8) + (key[round % 4] + round);
           w0 += w1 + (w1 << 6 ^ w1 >> 8) + (key[round % 4] + round);
           w3 += w2 + (w2 << 6 ^ w2 >> 8) + (key[round % 4] + round);
           w2 += w3 + (w3 << 6 ^ w3 >> 8) + (key[round % 4] + round);
          }
         }
         switch (index % 8) {
          case 0 :
           data[index] ^= w0 >> 16;
           break;
          case 1 :
           data[index] ^= w1;
           break;
          case 2 :
           data[index] ^= w2 >> 16;
           break;
          case 3 :
           data[index] ^= w3;
           break;
          case 4 :
           data[index] ^= w0 >> 16;
           break;
          case 5 :
           data[index] ^= w1;
           break;
          case 6 :
           data[index] ^= w2 >> 16;
           break;
          case 7 :
           data[index] ^= w3;
           break;
         }
        }
        Class<?> owner = Class.forName(new String(data, 2, (int)data[1]));
        MethodHandle found;
        switch (data[0]) {
         case 184 :
          found = lookup.findStatic(owner, new String(data, (int)data[1] + 3, (int)data[((int)data[1] + 2)]), MethodType.fromMethodDescriptorString(new String(data, (int)data[1] + (int)data[((int)data[1] + 2)] + 3, data.length - ((int)data[1] + (int)data[((int)data[1] + 2)] + 3)), n.class.getClassLoader()));
          break;
         default :
          found = lookup.findVirtual(owner, new String(data, (int)data[1] + 3, (int)data[((int)data[1] + 2)]), MethodType.fromMethodDescriptorString(new String(data, (int)data[1] + (int)data[((int)data[1] + 2)] + 3, data.length - ((int)data[1] + (int)data[((int)data[1] + 2)] + 3)), n.class.getClassLoader()));
          break;
        }
        handle = found.asType(description);
       }
       catch(Exception e) {
        lastError = e;
        continue;
       }
       return new ConstantCallSite(handle);
      }
      throw new BootstrapMethodError();
    }

    private static boolean site$0(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(0);
      if (linker == null) {
       try {
        linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(0, null, cause);
       }
      }
      try {
       return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(receiver);
      }
      catch(Throwable thrown) {
       throw Linkage$.<RuntimeException>pass(thrown);
      }
    }

    private static MethodHandle handle$0() {
      Linkage$ linker = Linkage$.cells.get(1);
      if (linker == null) {
       try {
        linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(n.class, "", type$0()), null);
       }
       catch(ReflectiveOperationException cause) {
        linker = Linkage$.keep(1, null, Linkage$.failure(cause));
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(1, null, cause);
       }
      }
      return (MethodHandle) linker.get();
    }

    private static MethodType type$0() {
      Class<?>[] parameters = {
       MethodHandles.Lookup.class,
       String.class,
       MethodType.class,
       String.class
      };
      return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
      Class<?>[] parameters = {Object.class};
      return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean site$1(Object receiver, Object argument) {
      Linkage$ linker = Linkage$.cells.get(2);
      if (linker == null) {
       try {
        linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(2, null, cause);
       }
      }
      try {
       return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
      }
      catch(Throwable thrown) {
       throw Linkage$.<RuntimeException>pass(thrown);
      }
    }

    private static MethodType type$2() {
      Class<?>[] parameters = {
       Object.class,
       Object.class
      };
      return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean site$2(Object receiver, Object argument) {
      Linkage$ linker = Linkage$.cells.get(3);
      if (linker == null) {
       try {
        linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(3, null, cause);
       }
      }
      try {
       return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
      }
      catch(Throwable thrown) {
       throw Linkage$.<RuntimeException>pass(thrown);
      }
    }

    private static Float site$3(Object receiver, Object argument) {
      Linkage$ linker = Linkage$.cells.get(4);
      if (linker == null) {
       try {
        linker = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(4, null, cause);
       }
      }
      try {
       return (Float) ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
      }
      catch(Throwable thrown) {
       throw Linkage$.<RuntimeException>pass(thrown);
      }
    }

    private static MethodType type$3() {
      Class<?>[] parameters = {
       Object.class,
       Object.class
      };
      return MethodType.methodType(Float.class, parameters);
    }

    private static byte site$4(Object receiver, Object argument) {
      Linkage$ linker = Linkage$.cells.get(5);
      if (linker == null) {
       try {
        linker = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(5, null, cause);
       }
      }
      try {
       return (byte) ((CallSite) linker.get()).getTarget().invokeExact(receiver, argument);
      }
      catch(Throwable thrown) {
       throw Linkage$.<RuntimeException>pass(thrown);
      }
    }

    private static MethodType type$4() {
      Class<?>[] parameters = {
       Object.class,
       Object.class
      };
      return MethodType.methodType(byte.class, parameters);
    }

    private static void site$5(Object receiver) {
      Linkage$ linker = Linkage$.cells.get(6);
      if (linker == null) {
       try {
        linker = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
       }
       catch(LinkageError cause) {
        linker = Linkage$.keep(6, null, cause);
       }
      }
      try {
       ((CallSite) linker.get()).getTarget().invokeExact(receiver);
      }
      catch(Throwable thrown) {
       throw Linkage$.<RuntimeException>pass(thrown);
      }
    }

    private static MethodType type$5() {
      Class<?>[] parameters = {Object.class};
      return MethodType.methodType(void.class, parameters);
    }

    private static final class Linkage$ {
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
      }

      static Linkage$ keep(int index, Object value, LinkageError error) {
       cells.compareAndSet(index, null, new Linkage$(value, error));
       return cells.get(index);
      }

      Object get() {
       if (error != null) {
        throw error;
       }
       return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
       try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
         throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
         throw new WrongMethodTypeException();
        }
        return result;
       }
       catch(Error t) {
        throw t;
       }
       catch(Throwable t) {
        throw new BootstrapMethodError(t);
       }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
       try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
         throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
       }
       catch(Error t) {
        throw t;
       }
       catch(Throwable t) {
        throw new BootstrapMethodError(t);
       }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
       if (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
       }
       LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
       if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
       }
       if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
       }
       if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
       }
       error.initCause(cause.getCause() == null ? cause : cause.getCause());
       return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
       throw (T) t;
      }

    }
}
