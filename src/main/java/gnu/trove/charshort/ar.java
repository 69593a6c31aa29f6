package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ar implements Map.Entry {

    final aq c;
    final Character b;
    final Short a;
    private Short d;

    ar(final aq iterator, final Short vo, final Character ko) {
        this.c = iterator;
        this.a = vo;
        this.b = ko;
        this.d = this.a;
    }

    @Override
    public Object getKey() {
        return a();
    }

    @Override
    public Object getValue() {
        return b();
    }

    public Character a() {
        return this.b;
    }

    public Short b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        return site$0(this.b) + site$1(this.d);
    }

    @Override
    public boolean equals(final Object o) {
        return (o instanceof Map.Entry)
                && (java.util.Objects.equals(((Map.Entry) o).getKey(), this.b))
                && (java.util.Objects.equals(((Map.Entry) o).getValue(), this.d));
    }

    @Override
    public Object setValue(Object value) {
        return a((Short) value);
    }

    public Short a(Short value) {
        this.d = value;
        return site$2(c.a.a, this.b, value);
    }

private static Object rc(MethodHandles.Lookup caller, String name, MethodType type, String info) {
    int aux1;
    int aux2;
    int aux3;
    int aux4;

MethodHandle result;
int[] table;
int index;
  try {
    aux1 = 0;
    aux2 = 0;
    aux3 = 0;
    aux4 = 0;

  table = new int[4];
  char[] mangled = name.toCharArray();
  table[0] = (mangled[1] << 16) | mangled[0];
  table[1] = (mangled[3] << 16) | mangled[2];
  table[2] = (mangled[5] << 16) | mangled[4];
  table[3] = (mangled[7] << 16) | mangled[6];

  // Unmangle info
  char[] encoded = info.toCharArray();
  for (index = 0; index < encoded.length; index++) {
    if (index % 8 == 0) {
      int tableIndex;
      for (tableIndex = 0; tableIndex <= 47; tableIndex++) {
        aux2 = aux2 + (aux1 + ((aux1 << 6) ^ (aux1 >> 8))) + (table[tableIndex % 4] + tableIndex);
        aux1 = aux1 + (aux2 + ((aux2 << 6) ^ (aux2 >> 8))) + (table[tableIndex % 4] + tableIndex);
        aux4 = aux4 + (aux3 + ((aux3 << 6) ^ (aux3 >> 8))) + (table[tableIndex % 4] + tableIndex);
        aux3 = aux3 + (aux4 + ((aux4 << 6) ^ (aux4 >> 8))) + (table[tableIndex % 4] + tableIndex);
      }
    }
    switch (index % 8) {
      case 0: encoded[index] = (char)(encoded[index] ^ (aux1 >> 16)); break;
      case 1: encoded[index] = (char)(encoded[index] ^ aux2); break;
      case 2: encoded[index] = (char)(encoded[index] ^ (aux3 >> 16)); break;
      case 3: encoded[index] = (char)(encoded[index] ^ aux4); break;
      case 4: encoded[index] = (char)(encoded[index] ^ (aux1 >> 16)); break;
      case 5: encoded[index] = (char)(encoded[index] ^ aux2); break;
      case 6: encoded[index] = (char)(encoded[index] ^ (aux3 >> 16)); break;
      case 7: encoded[index] = (char)(encoded[index] ^ aux4); break;
    }
  }

  String cname = new String(encoded,2,encoded[1]);
    
    // Now the info string contains the method spec
    switch((int) encoded[0]) {
      case 184:
        result = caller.findStatic(Class.forName(cname),new String(encoded,encoded[1]+3,encoded[encoded[1]+2]),MethodType.fromMethodDescriptorString(new String(encoded,encoded[1]+encoded[encoded[1]+2]+3,encoded.length-(encoded[1]+encoded[encoded[1]+2]+3)),ar.class.getClassLoader()));
        break;
      default:
        result = caller.findVirtual(Class.forName(cname),new String(encoded,encoded[1]+3,encoded[encoded[1]+2]),MethodType.fromMethodDescriptorString(new String(encoded,encoded[1]+encoded[encoded[1]+2]+3,encoded.length-(encoded[1]+encoded[encoded[1]+2]+3)),ar.class.getClassLoader()));
        break;
    }
  result = result.asType(type);
  }
  catch (Exception e) {
    throw new BootstrapMethodError();
  }

    return new ConstantCallSite(result);
    
}

private static int site$0(Object arg1) {
    Linkage$ tag0;
    
    tag0 = Linkage$.cells.get(0);
    if (tag0 == null) {
        try {
            tag0 = Linkage$.keep(0, Linkage$.site(handle$0(), 
            MethodHandles.lookup(), "", type$1(), 
            ""), null);
        } catch (LinkageError cause) {
            tag0 = Linkage$.keep(0, null, cause);
        }
    }
    try {
        return (int)((CallSite) tag0.get()).getTarget().invokeExact(arg1);
    } catch (Throwable thrown) {
        throw Linkage$.<RuntimeException>pass(thrown);
    }
}

private static MethodHandle handle$0() {
    Linkage$ tag1;
    
    tag1 = Linkage$.cells.get(1);
    if (tag1 == null) {
        try {
            tag1 = Linkage$.keep(1, MethodHandles.lookup().findStatic(ar.class, "", 
            type$0()), null);
        } catch (ReflectiveOperationException roe) {
            tag1 = Linkage$.keep(1, null, Linkage$.failure(roe));
        } catch (LinkageError cause) {
            tag1 = Linkage$.keep(1, null, cause);
        }
    }
    return (MethodHandle)tag1.get();
}

// Caches the linked call sites and the bootstrap handle, one slot each.
private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells;
    
    final LinkageError error;
    final Object value;
    
    Linkage$(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    static Linkage$ keep(final int i, final Object value, final LinkageError error) {
        Linkage$ tag = new Linkage$(value, error);
        Linkage$.cells.compareAndSet(i, null, tag);
        tag = Linkage$.cells.get(i);
        return tag;
    }
    
    Object get() {
        if (this.error != null) {
            throw error;
        }
        return this.value;
    }
    
    static Object site(final MethodHandle bootstrap, final Object... args) {
        try {
            final Object val = bootstrap.invokeWithArguments(args);
            if (!(val instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!(((CallSite) val).getTarget().type().equals(args[2]))) {
                throw new WrongMethodTypeException();
            }
            return val;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }
    
    static Object constant(final MethodHandle bootstrap, final Object... args) {
        try {
            if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }
    
    static LinkageError failure(final ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError tag = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            tag = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            tag = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            tag = new NoSuchFieldError(e.getMessage());
        }
        tag.initCause((e.getCause() == null) ? e: e.getCause());
        return tag;
    }
    
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
        throw (T) t;
    }

    static {
        cells = new AtomicReferenceArray<Linkage$>(4);
    }
}

private static MethodType type$0() {
    Class<?>[] internalArgs;
    internalArgs = new Class<?>[4];
    internalArgs[0] = MethodHandles.Lookup.class;
    internalArgs[1] = String.class;
    internalArgs[2] = MethodType.class;
    internalArgs[3] = String.class;
    return MethodType.methodType(Object.class, internalArgs);
}

private static MethodType type$1() {
    Class<?>[] internalArgs;
    
    internalArgs = new Class<?>[1];
    internalArgs[0] = Object.class;
    return MethodType.methodType(Integer.TYPE, internalArgs);
}

private static int site$1(Object arg2) {
    Linkage$ tag2;
    
    tag2 = Linkage$.cells.get(2);
    if (tag2 == null) {
        try {
            tag2 = Linkage$.keep(2, Linkage$.site(handle$0(), 
            MethodHandles.lookup(), "", type$1(), 
            ""), null);
        } catch (LinkageError cause) {
            tag2 = Linkage$.keep(2, null, cause);
        }
    }
    try {
        return (int)((CallSite) tag2.get()).getTarget().invokeExact(arg2);
    } catch (Throwable thrown) {
        throw Linkage$.<RuntimeException>pass(thrown);
    }
}

private static Short site$2(Object arg2, Object key, Object value) {
    Linkage$ tag3;
    
    tag3 = Linkage$.cells.get(3);
    if (tag3 == null) {
        try {
            tag3 = Linkage$.keep(3, Linkage$.site(handle$0(), 
            MethodHandles.lookup(), "", type$2(), 
            ""), null);
        } catch (LinkageError cause) {
            tag3 = Linkage$.keep(3, null, cause);
        }
    }
    try {
        return (Short)((CallSite) tag3.get()).getTarget().invokeExact(arg2, key, value);
    } catch (Throwable thrown) {
        throw Linkage$.<RuntimeException>pass(thrown);
    }
}

private static MethodType type$2() {
    Class<?>[] internalArgs;
    
    internalArgs = new Class<?>[3];
    internalArgs[0] = Object.class;
    internalArgs[1] = Object.class;
    internalArgs[2] = Object.class;
    return MethodType.methodType(Short.class, internalArgs);
}
}
