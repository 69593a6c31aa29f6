/*
 * Presents the primitive-keyed store held in field b as a java.util.Map with Byte keys and Short
 * values. Each operation converts its arguments to primitives, calls b, and converts results back.
 * A null key is replaced by b.a() and a null value by b.b(), and a result from b equal to b.b() is
 * reported as null, so that value cannot be told apart from absence. Conversion goes through four
 * call sites linked lazily and cached in Linkage$ slots 0 and 2 to 4, with slot 1 holding the
 * shared bootstrap handle. Serialization writes a one-byte marker followed by b.
 */
package gnu.trove.a;

import gnu.trove.f.h;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings({"unchecked"})
    public class F extends AbstractMap implements Externalizable, Cloneable, Map {
        static final long a = 1L;

        // Every map operation reads or writes through this field; the no-argument constructor
        // leaves it null until readExternal sets it.
        public h b;

        // Externalizable needs a public no-argument constructor; any map call before readExternal
        // or an assignment to b would dereference null.
        public F() {
        }

        public F(h delegate) {
            this.b = delegate;
        }

        public h a() {
            return b;
        }

        // put(null, null) stores the primitives b.a() and b.b(). The old value returned by b is
        // boxed, except that one equal to b.b() becomes null, so a previous value equal to b.b()
        // is reported as no previous mapping.
        public Short a(Byte key, Short value) {
            byte k;
            short v;
            if (key == null) {
                k = b.a();
            } else {
                k = c(key);
            }

            if (value == null) {
                v = b.b();
            } else {
                v = d(value);
            }

            short retval = b.a(k, v);
            if (retval == b.b()) {
                return null;
            }

            return a(retval);
        }

        // A non-Byte key returns null without touching b; a null key is looked up as b.a().
        public Short a(Object o) {
            byte k;

            if (o != null) {
                if (!(o instanceof Byte)) return null;
                k = c(o);
            } else {
                k = b.a();
            }

            short val = b.b(k);
            if (val == b.b()) return null;

            return a(val);
        }

        @Override public void clear() {
            b.clear();
        }

        // Uses the same key rules as a(Object) but calls b.z_; the result is boxed, or null when
        // it equals b.b().
        public Short b(Object o) {
            byte k;
            if (o != null) {
                if (!(o instanceof Byte)) return null;
                k = c(o);
            } else {
                k = b.a();
            }

            short val = b.z_(k);
            if (val == b.b()) return null;

            return a(val);
        }

        // Builds a new G view around this adapter on every call.
        @Override public Set<Entry<Byte, Short>> entrySet() {
            return new G(this);
        }

        // Non-Short values, including null, return false before conversion, so d never receives
        // null here.
        @Override public boolean containsValue(Object o) {
            if (!(o instanceof Short)) return false;
            return b.a(d(o));
        }

        // null is checked as the key b.a(), and any other non-Byte object returns false.
        @Override public boolean containsKey(Object o) {
            if(o == null) return b.A_(b.a());
            if (!(o instanceof Byte)) return false;
            return b.A_(c(o));
        }

        public int size() {
            return b.size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        // Loops m.size() times instead of using hasNext, so the count is fixed before the loop
        // starts. Each key and value is cast, so a wrong type throws ClassCastException partway
        // through and leaves the earlier entries stored.
        @Override public void putAll(Map m) {
            Iterator it = m.entrySet().iterator();
            for (int i = m.size(); i-- > 0; ) {
                Entry e = (Entry)it.next();
                a((Byte)e.getKey(), (Short)e.getValue());
            }
        }

        // The four conversion hooks are protected so subclasses can override them; here each one
        // routes to its own call site.
        protected Byte a(byte k) {
            return site$0(k);
        }

        // The cast runs before the call, so a non-Byte argument throws ClassCastException here.
        protected byte c(Object o) {
            return site$1((Byte) o);
        }

        protected Short a(short v) {
            return site$2(v);
        }

        protected short d(Object o) {
            return site$3((Short) o);
        }

        // Reads and discards the marker byte, then reads b; the order must match writeExternal.
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            oi.readByte();

            b = (h) oi.readObject();
        }

        // Writes the marker byte 0, then b, in the order that readExternal reads them back.
        public void writeExternal(ObjectOutput oo)throws IOException {
            oo.writeByte(0);
            oo.writeObject(b);
        }

        // remove, put and get bridge the raw Map methods to the typed helpers; put casts its
        // arguments, so a non-Byte key or non-Short value throws ClassCastException.
        @SuppressWarnings({"RedundantCast"})
        @Override public Object remove(Object k) {
            return b(k);
        }
        @Override public Object put(Object k, Object v) {
            return a((Byte) k, (Short) v);
        }
        @Override public Object get(Object v) {
            return a(v);
        }

    // Decodes the encoded call-site descriptor and resolves its target method.
    private static Object Rr(MethodHandles.Lookup caller, String constantPoolSeed, MethodType type, String encodedSite) {
      // Starts at pc 0, jumps to the decoding block at pc 2, and turns any Exception there into a
      // BootstrapMethodError with no cause.
      CallSite theResult = null; Exception savedException = null;
      for (int pc = 0;;) {
        try {
          switch (pc) {
            case 2:
             {
              int state = 0, round = 0, v0 = 0, v1 = 0, v2 = 0, v3 = 0;
              int[] xx = new int[4];
              char[] constants = constantPoolSeed.toCharArray();
              // Packs the first eight seed chars into four ints, with the odd-index char in the
              // high 16 bits; for example, chars 0x0003 and 0x0001 give 0x00010003.
              xx[0] = (constants[1]<<16)|constants[0];
              xx[1] = (constants[3]<<16)|constants[2];
              xx[2] = (constants[5]<<16)|constants[4];
              xx[3] = (constants[7]<<16)|constants[6];
              char[] site = encodedSite.toCharArray();
              for (int i = 0, l = site.length; i < l; i++) {
                if (i % 8 == 0) {
                  // Runs 48 mixing rounds before each block of 8 chars; the state words carry over
                  // between blocks, so the chars must be processed in order from index 0.
                  for (round = 0, state = (round <= 47) ? 4 : 3; state != 2; ) {
                    switch (state) {
                     case 3:
                      state = (round <= 47) ? 4 : 2;
                      break;
                     case 4:
                      v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (xx[round % 4] + round);
                      v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (xx[round % 4] + round);
                      v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (xx[round % 4] + round);
                      v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (xx[round % 4] + round);
                      round++;
                      state = 3;
                      break;
                    }
                  }
                }
                // The char cast keeps the low 16 bits, so v1 and v3 supply their low halves and v0
                // and v2, shifted right by 16, supply their high halves.
                switch (i % 8) {
                 case 0:
                  site[i] = (char)(v0 >> 16 ^ site[i]);
                  break;
                 case 1:
                  site[i] = (char)(v1 ^ site[i]);
                  break;
                 case 2:
                  site[i] = (char)(v2 >> 16 ^ site[i]);
                  break;
                 case 3:
                  site[i] = (char)(v3 ^ site[i]);
                  break;
                 case 4:
                  site[i] = (char)(v0 >> 16 ^ site[i]);
                  break;
                 case 5:
                  site[i] = (char)(v1 ^ site[i]);
                  break;
                 case 6:
                  site[i] = (char)(v2 >> 16 ^ site[i]);
                  break;
                 case 7:
                  site[i] = (char)(v3 ^ site[i]);
                  break;
                }
              }
              // site[1] is the class-name length from index 2, the next char is the method-name
              // length, and whatever follows the method name is the descriptor.
              Class declaringClass = Class.forName(new String(site, 2, site[1]));
              MethodHandle mh;
              // The value 184 chooses findStatic; every other value chooses findVirtual.
              switch (site[0]) {
                case 184:
                  mh = caller.findStatic(declaringClass, new String(site, 3 + site[1], site[2 + site[1]]), MethodType.fromMethodDescriptorString(new String(site, 3 + site[1] + site[2 + site[1]], site.length - 3 - site[1] - site[2 + site[1]]), F.class.getClassLoader()));
                  break;
                default:
                  mh = caller.findVirtual(declaringClass, new String(site, 3 + site[1], site[2 + site[1]]), MethodType.fromMethodDescriptorString(new String(site, 3 + site[1] + site[2 + site[1]], site.length - 3 - site[1] - site[2 + site[1]]), F.class.getClassLoader()));
                }
              // The handle is converted to the call-site type, and a ConstantCallSite keeps that
              // target fixed.
              theResult = new ConstantCallSite(mh.asType(type));
              return theResult;
            }
            default:
              pc = 2;
              continue;
          }
        } catch (Exception e) {
          savedException = e;
          throw new BootstrapMethodError();
        }
      }
    }

    // Links cell 0 on first use; a LinkageError is cached and rethrown by cache.get() on every
    // later call.
    private static Byte site$0(byte val) {
      Linkage$ cache = Linkage$.cells.get(0);
      if (cache == null) {
        try {
          cache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
          cache = Linkage$.keep(0, null, e);
        }
      }
      // The exact invocation types must match type$1, which Linkage$.site already checked.
      MethodHandle target = ((CallSite)cache.get()).getTarget();
      try {
        return (Byte)target.invokeExact(val);
      } catch (Throwable t) {
        throw Linkage$.<RuntimeException>pass(t);
      }
    }

    // Cell 1 holds the bootstrap handle that all four site methods share, so it is looked up at
    // most once; lookup failures are cached as LinkageErrors.
    private static MethodHandle handle$0() {
      Linkage$ cache = Linkage$.cells.get(1);
      if (cache == null) {
        try {
          cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(F.class, "", type$0()), null);
        } catch (ReflectiveOperationException e) {
          cache = Linkage$.keep(1, null, Linkage$.failure(e));
        } catch (LinkageError e) {
          cache = Linkage$.keep(1, null, e);
        }
      }
      return (MethodHandle)cache.get();
    }

    // Four parameters that match Rr: a lookup, a name, the call-site type and one extra String.
    private static MethodType type$0() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
      return MethodType.methodType(Byte.class, byte.class);
    }

    // Cell 2 converts an Object to a byte; the parameter is Object, so the linked target does the
    // unboxing.
    private static byte site$1(Object val) {
      Linkage$ cache = Linkage$.cells.get(2);
      if (cache == null) {
        try {
          cache = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
          cache = Linkage$.keep(2, null, e);
        }
      }
      MethodHandle target = ((CallSite)cache.get()).getTarget();
      try {
        return (byte)target.invokeExact(val);
      } catch (Throwable t) {
        throw Linkage$.<RuntimeException>pass(t);
      }
    }

    private static MethodType type$2() {
      return MethodType.methodType(byte.class, Object.class);
    }

    // Cell 3 converts a short to Short and is linked and cached in the same way as cell 0.
    private static Short site$2(short val) {
      Linkage$ cache = Linkage$.cells.get(3);
      if (cache == null) {
        try {
          cache = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
          cache = Linkage$.keep(3, null, e);
        }
      }
      MethodHandle target = ((CallSite)cache.get()).getTarget();
      try {
        return (Short)target.invokeExact(val);
      } catch (Throwable t) {
        throw Linkage$.<RuntimeException>pass(t);
      }
    }

    private static MethodType type$3() {
      return MethodType.methodType(Short.class, short.class);
    }

    // Cell 4 converts an Object to a short, the reverse of cell 3.
    private static short site$3(Object val) {
      Linkage$ cache = Linkage$.cells.get(4);
      if (cache == null) {
        try {
          cache = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
        } catch (LinkageError e) {
          cache = Linkage$.keep(4, null, e);
        }
      }
      MethodHandle target = ((CallSite)cache.get()).getTarget();
      try {
        return (short)target.invokeExact(val);
      } catch (Throwable t) {
        throw Linkage$.<RuntimeException>pass(t);
      }
    }

    private static MethodType type$4() {
      return MethodType.methodType(short.class, Object.class);
    }

    // Caches each linked call site, or the error raised while linking it.
    private static final class Linkage$ {
      /**
       * Slots 0 and 2 to 4 hold the four call sites, and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      /**
       * The first stored value wins; later racing callers get the stored cell instead of their
       * own.
       */
      static Linkage$ keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage$(value, error));
        return cells.get(index);
      }

      /**
       * A cached error is thrown again on every call, so a failed link is never retried.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * The result must be a CallSite whose target type equals args[2]; non-Error throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrapMethod, Object... args) {
        try {
          Object result = bootstrapMethod.invokeWithArguments(args);
          if (!(result instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
          return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }

      /**
       * Rejects a bootstrap that has fewer than two parameters or does not take a Lookup first,
       * then casts the result through the identity handle of args[2].
       */
      static Object constant(MethodHandle bootstrapMethod, Object... args) {
        try {
          if (bootstrapMethod.type().parameterCount() < 2 ||
            bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }

      /**
       * Returns a LinkageError cause unchanged. Otherwise it picks the matching Error subclass,
       * falling back to IncompatibleClassChangeError, and chains the original cause or the
       * exception itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError)e.getCause();
        }
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());

        if (e instanceof IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }

        return (LinkageError)err.initCause(e.getCause() == null ? e : e.getCause());
      }

      /**
       * The erased cast lets any Throwable, including a checked exception, leave without being
       * declared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
      }
    }
  }
