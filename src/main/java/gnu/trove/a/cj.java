/*
 * Presents a primitive-int-keyed map, held in field b, as a java.util.Map with Integer keys, so
 * every Map call is forwarded to b after the key is converted. A null key is replaced by the int
 * that b.cR_() returns, and a key of any other non-Integer type makes get and remove return null
 * and containsKey return false. Converting between Integer and int goes through three private call
 * sites that are linked lazily at first use. Linkage$ keeps one linked result or linkage error per
 * cell, and BR builds each call site by decoding its last string argument into a class, method
 * name and descriptor.
 */
package gnu.trove.a;

import gnu.trove.charshort.EntrySet13;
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

public class cj<V>
    extends AbstractMap
    implements Externalizable, Cloneable, Map
{
    static final long a = 1L;

    /**
     * Every map operation delegates here; it stays null after the no-arg constructor until
     * readExternal assigns it, so calls made before then throw NullPointerException.
     */
    public gnu.trove.f.M<V> b;

    /** No-arg constructor used by <tt>Externalizable</tt>. */
    public cj() {}

    /**
     * Creates a wrapper that delegates map operation to the backing map.
     */
    public cj(gnu.trove.f.M<V> backingMap) {
        // Only the reference is stored, so this wrapper and any other holder of backingMap see
        // each other's changes.
        this.b = backingMap;
    }

    /**
     * @return the backing map that contains the actual data and that supports
     * all map operations.
     */
    public gnu.trove.f.M<V> a() {
        return b;
    }

    /**
     * Stores the value under the unboxed key; a null key maps to the backing
     * map's no-entry key.
     *
     * @return the existing value or null
     */
    public V a(Integer key, V value) {
        int k;
        // A null key and an Integer equal to b.cR_() both become the same int, so storing under
        // one overwrites the value stored under the other.
        if (key == null) {
            k = b.cR_();
        } else {
            // Unboxing goes through the overridable a(Integer), so subclasses can change how keys
            // are converted for put.
            k = a(key);
        }
        return b.a(k, value);
    }

    /** {@inheritDoc} */
    @Override
    public V get(Object key) {
        int k;
        if (key != null) {
            // Keys of other types, such as a Long of 5, are answered with null without consulting
            // b, even if b holds the int 5.
            if (!(key instanceof Integer)) {
                return null;
            }
            k = a((Integer)key);
        } else
            k = b.cR_();

        return b.b(k);
    }


    /** {@inheritDoc} */
    @Override
    public void clear() {
        b.clear();
    }

    /** {@inheritDoc} */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    @Override
    public V remove(Object key) {
        int k;
        // Non-Integer keys are rejected the same way as in get, so nothing is removed and null is
        // returned.
        if (key != null) {
            if (!(key instanceof Integer)) {
                return null;
            }
            k = a((Integer)key);
        } else {
            k = b.cR_();
        }

        return b.c(k);
    }

    @Override
    public Set<Map.Entry<Integer,V>> entrySet() {
        // The entry set is built over this wrapper rather than over b; the raw cast is needed
        // because the set type cannot be proven here.
        return (Set) new EntrySet13(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsValue(Object val) {
        // Values are not converted, so this is the one-argument b.a overload, not the put-like
        // b.a(int, V).
        return b.a(val);
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsKey(Object key) {
        if (key == null)
            return b.r_(b.cR_());

        // The && makes sure site$0 only runs for Integer keys. Because it calls site$0 directly
        // and not a(Integer), a subclass that overrides a(Integer) changes put, get and remove but
        // not containsKey.
        return (key instanceof Integer) && b.r_(site$0((Integer) key));
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return b.size();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // Going through size() means a subclass that overrides size also changes isEmpty.
        return size() == 0;
    }

    /** {@inheritDoc} */
    @Override
    public void putAll(Map map) {
        Iterator i = map.entrySet().iterator();
        // The loop counts down map.size() entries instead of asking hasNext, so the source map
        // must not change size while it is being copied.
        for (int n = map.size();n-- > 0;) {
            Map.Entry e = (Map.Entry) i.next();
            // Each entry goes through the same path as put, so a null key is stored under b.cR_(),
            // and a key that is not an Integer throws ClassCastException partway through the copy.
            a((Integer)e.getKey(), (V)e.getValue());
        }
    }

    /**
     * Boxing hook for subclasses; the int is turned into an Integer by the call site in cell 2.
     */
    protected Integer a(int key) {
        return site$1(key);
    }

    /**
     * Unboxing hook for subclasses; uses the call site in cell 3, which has its own cell and is
     * linked separately from the one containsKey uses.
     */
    protected int a(Integer key) {
        return site$2(key);
    }

    // Implements Externalizable

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // VERSION
        in.readByte();

        // BACKING MAP
        b = (gnu.trove.f.M)in.readObject();
    }

    /**
     * Writes a single zero byte and then the backing map. readExternal reads in the same order and
     * ignores the byte's value, so both methods must keep this order.
     */
    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // VERSION
        out.writeByte(0);

        // BACKING MAP
        out.writeObject(b);
    }

        @Override
        public Object put(Object key, Object value) {
                // Raw-typed entry point for Map.put; a key that is not an Integer throws
                // ClassCastException here, while a null key passes through to the null-key
                // handling.
                return a((Integer)key, (V)value);
        }
        /**
          * Bootstrap method to link the call sites.
          *
          * @param lookup  Represents a lookup context with the accessibility
          *                privileges of a Java language class.
          * @param name    Key material for decoding the bootstrap information.
          * @param type    The invoked method type.
          * @param encrypt Encrypted information to be passed in the invokedynamic
          *                instruction.
          * @return A CallSite linked to the target method.
          */
         private static Object BR(final MethodHandles.Lookup lookup,
                                                 final String name,
                                                 final MethodType type,
                                                 final String encrypt)
         {
                 // The four key words persist across the whole loop, so each 8-character block's
                 // keystream goes on from the previous block's state instead of starting over.
                 int ke1 = 0;
                 char ch = 0;
                 int ke2 = 0;
                 int ke3 = 0;
                 int ke4 = 0;
                 Object r = null;
                 Exception e = null;
                 int state = 0;

         // A small state machine: state 0 does the work, state 1 throws, and state 2 returns the
         // built call site.
         while (true)
         {
                 switch (state)
                        {
                        case 0:
                                try
                                {
                                        /*
                                 * Decoder configuration data.
                                 */
                                final int conf[] = new int[4];

                                /*
                                 * Prepare decoder configuration data.
                                 */
                                final char encry[] = name.toCharArray();
                                // Each conf word packs two chars of name, with the odd-indexed
                                // char in the high half, so name needs at least 8 chars. A shorter
                                // one throws ArrayIndexOutOfBoundsException, which the catch below
                                // turns into state 1.
                                conf[0] = (encry[1] << 16) | (encry[0]);
                                conf[1] = (encry[3] << 16) | (encry[2]);
                                conf[2] = (encry[5] << 16) | (encry[4]);
                                conf[3] = (encry[7] << 16) | (encry[6]);

                                /*
                                 * Decrypt encrypted bootstrap information.
                                 */
                                final char[] encInfo = encrypt.toCharArray();
                                for (int z = 0; z < encInfo.length; z++)
                                {
                                        // Fresh key material is mixed in at positions 0, 8, 16 and
                                        // so on, so each block of 8 chars is XORed with words
                                        // computed just for that block.
                                        if ( ( z % 8 ) == 0 )
                                        {
                                                /*
                                                 * Generate a new key (data block).
                                                 */
                                                for ( int re = 0; re <= 47; re++)
                                                {
                                                        // Forty-eight rounds cycle through the four conf
                                                        // words (re % 4), and each key word is updated from
                                                        // its partner's shifted value; int overflow simply
                                                        // wraps.
                                                        ke1 += (ke2+(ke2 <<6 ^  ke2 >> 8))+
                                                               (conf[re % 4]+re);
                                                        ke2 += (ke1+(ke1 <<6 ^  ke1 >> 8))+
                                                               (conf[re % 4]+re);
                                                        ke3 += (ke4+(ke4 <<6 ^  ke4 >> 8))+
                                                               (conf[re % 4]+re);
                                                        ke4 += (ke3+(ke3 <<6 ^  ke3 >> 8))+
                                                               (conf[re % 4]+re);
                                                }
                                        }
                                        // Positions 4 to 7 reuse the same sources as positions 0
                                        // to 3, so within one block the four key chars repeat
                                        // once.
                                        switch (z % 8)
                                        {
                                                case 0:
                                                        // Shifting right by 16 and casting to char takes the
                                                        // upper 16 bits of ke2, while the cases without a
                                                        // shift, such as (char) ke1, take the lower 16 bits.
                                                        ch = (char) (ke2 >> 16);
                                                        break;
                                                case 1:
                                                        ch = (char) ke1;
                                                        break;
                                                case 2:
                                                        ch = (char) (ke4 >> 16);
                                                        break;
                                                case 3:
                                                        ch = (char) ke3;
                                                        break;
                                                case 4:
                                                        ch = (char) (ke2 >> 16);
                                                        break;
                                                case 5:
                                                        ch = (char) ke1;
                                                        break;
                                                case 6:
                                                        ch = (char) (ke4 >> 16);
                                                        break;
                                                case 7:
                                                        ch = (char) ke3;
                                                        break;
                                        }
                                        // The XOR is done in place, so from here on encInfo holds
                                        // the decoded layout read below.
                                        encInfo[z] = (char) (ch ^ encInfo[z]);
                                }

                                /*
                            * Extract owner class name
                            */
                         final MethodHandle mh;
                         // Layout: char 0 selects the lookup kind, char 1 is the class-name length
                         // L, and the class name runs from index 2. For example, with L = 5 the
                         // name is at 2..6, char 7 gives the method-name length M = 3, the method
                         // name is at 8..10, and the descriptor runs from 11 (L + M + 3) to the
                         // end.
                         String callSiteType = new String(encInfo, 2, encInfo[1]);
                         /*
                            * Extract operation type
                            */
                         switch (encInfo[0])
                     {
                             // 184 is the JVM opcode value of invokestatic, so that value resolves
                             // a static method.
                             case 184:
                                     final Class<?> clazz = Class.forName(callSiteType);
                                     mh = lookup.findStatic(clazz,
                                             new String(encInfo, encInfo[1]+3, encInfo[encInfo[1]+2]),
                                             MethodType.fromMethodDescriptorString
                                                     (new String(
                                     encInfo,
                                     (encInfo[1] + encInfo[encInfo[1]+2] + 3),
                                     (encInfo.length)-
                                     (encInfo[1] + encInfo[encInfo[1]+2] + 3)),
                                     cj.class.getClassLoader()));
                             break;
                         // Any other value resolves an instance method, whose handle takes the
                         // receiver as its first parameter.
                         default:
                             final Class<?> clazz1 = Class.forName(callSiteType);
                             // Descriptor strings are resolved with cj's class loader, so the
                             // types they name must be visible to that loader.
                             mh = lookup.findVirtual(clazz1,
                                                 new String(encInfo, encInfo[1]+3, encInfo[encInfo[1]+2]),
                                                     MethodType.fromMethodDescriptorString
                                                         (new String(
                                       encInfo,
                                       (encInfo[1] + encInfo[encInfo[1]+2] + 3),
                                       (encInfo.length)-
                                       (encInfo[1] + encInfo[encInfo[1]+2] + 3)),
                                             cj.class.getClassLoader()));
                             break;
                     }

                                /*
                                 * Create a new call site to the target method.
                                 */
                                r = new ConstantCallSite(mh.asType(type));
                                // Reached only after asType has adapted the handle to the call
                                // site's type; a type that cannot be adapted throws
                                // WrongMethodTypeException first and lands in the catch.
                                state = 2;
                                }
                                catch(Exception e2)
                                {
                                        e = e2;
                                        // Any checked or runtime exception from decoding, class
                                        // loading or lookup ends up as state 1 on the next loop
                                        // pass.
                                        state = 1;
                                }
                                break;
                        case 1:

                                // The error is thrown without the caught exception attached as its
                                // cause.
                                throw new BootstrapMethodError();
                        case 2:
                             return r;
                        }
                }
         }

    /**
     * Links cell 0 on first use; later calls reuse whatever keep stored, whether a call site or an
     * error. Only LinkageError is caught, which covers the BootstrapMethodError that Linkage$.site
     * throws for other failures.
     */
    private static int site$0(Object value) {
      int v;
      Linkage$ linker = Linkage$.cells.get(0);
      SITE_OR_ERR:
      if (linker == null) {
         try {
            linker = Linkage$.keep(0, Linkage$.
            site(handle$0(), MethodHandles.lookup(),
                "" ,
                type$1(),""), null);
            break SITE_OR_ERR;
         } catch (LinkageError e) {
               linker = Linkage$.keep(0, null, e);
         }
      }
      try {
         // invokeExact needs the static types to match the site type exactly, (Object)int from
         // type$1, which is why the parameter is declared Object and the result is cast to int.
         v = (int)((java.lang.invoke.CallSite) linker.get())
            .getTarget()
            .invokeExact(value);
      } catch (Throwable throwable) {
         // Rethrows the target's exception as it is, checked or not, without wrapping it.
         throw Linkage$.pass(throwable);
      }
      return v;
   }

   /**
    * Caches in cell 1 a static method handle on cj with the bootstrap signature type$0, which
    * site$0, site$1 and site$2 all use to build their call sites.
    */
   private static MethodHandle handle$0() {
      MethodHandle handle;
      Linkage$ linker = Linkage$.cells.get(1);
      HANDLE_OR_ERR:
      if (linker == null) {
         try {
            handle = (MethodHandle)MethodHandles.lookup().
             findStatic(cj.class, "",
                     type$0());
            linker = Linkage$.keep(1, handle, null);
            break HANDLE_OR_ERR;
        } catch (ReflectiveOperationException e) {
            // Reflective failures become the matching LinkageError, so later calls rethrow a
            // cached error instead of repeating the lookup.
            linker = Linkage$.keep(1, null,
                    Linkage$.failure(e));
        } catch (LinkageError e) {
            linker = Linkage$.keep(1, null, e);
        }
      }
      return (MethodHandle) linker.get();
   }

   /**
    * Matches the shape of BR: lookup, name, call site type and the encoded string, returning
    * Object.
    */
   private static MethodType type$0() {
      final Class<?> parameterList[] = {
           MethodHandles.Lookup.class,
           String.class,
           MethodType.class,
           String.class,
           };
      return MethodType.methodType(Object.class, parameterList);
   }

   /**
    * Shape (Object)int, shared by the call sites in cells 0 and 3.
    */
   private static MethodType type$1() {
      final Class<?> parameterList[] = {Object.class};
      return MethodType.methodType(int.class, parameterList);
   }

   /**
    * Same lazy linking as site$0, but in cell 2 with shape (int)Integer from type$2.
    */
   private static Integer site$1(int value) {
      Integer v;
      Linkage$ linker = Linkage$.cells.get(2);
      SITE_OR_ERR:
      if (linker == null) {
         try {
            linker = Linkage$.keep(2, Linkage$.
            site(handle$0(), MethodHandles.lookup(),
                "" ,
                type$2(),""), null);
            break SITE_OR_ERR;
         } catch (LinkageError e) {
               linker = Linkage$.keep(2, null, e);
         }
      }
      try {
         v = (Integer)((java.lang.invoke.CallSite) linker.get())
            .getTarget()
            .invokeExact(value);
      } catch (Throwable throwable) {
         throw Linkage$.pass(throwable);
      }
      return v;
   }

   private static MethodType type$2() {
      final Class<?> parameterList[] = {int.class};
      return MethodType.methodType(Integer.class, parameterList);
   }

   /**
    * Same shape as site$0 but cached in cell 3, so the two are bootstrapped and may fail
    * independently.
    */
   private static int site$2(Object value) {
      int v;
      Linkage$ linker = Linkage$.cells.get(3);
      SITE_OR_ERR:
      if (linker == null) {
         try {
            linker = Linkage$.keep(3, Linkage$.
            site(handle$0(), MethodHandles.lookup(),
                "" ,
                type$1(),""), null);
            break SITE_OR_ERR;
         } catch (LinkageError e) {
               linker = Linkage$.keep(3, null, e);
         }
      }
      try {
         v = (int)((java.lang.invoke.CallSite) linker.get())
            .getTarget()
            .invokeExact(value);
      } catch (Throwable throwable) {
         throw Linkage$.pass(throwable);
      }
      return v;
   }

   /**
    * Holds, for each of four cells, either a linked value or the LinkageError raised while
    * linking, so a failure is remembered and not retried.
    */
   private static final class Linkage$ {
      /**
       * Indices 0 to 3 are the ones used above; any other index would throw
       * IndexOutOfBoundsException.
       */
      final static AtomicReferenceArray<Linkage$> cells =
         new AtomicReferenceArray<>( 4 );

      final Object value;
      final LinkageError error;
      Linkage$(Object v, LinkageError e) {
          value = v;
          error = e;
      }
      /**
       * compareAndSet lets only the first writer for a cell win. The cell is then re-read, so a
       * thread may get another thread's result, and a failure it recorded is dropped if a success
       * was stored first.
       */
      static Linkage$ keep(int cell,
                                 Object value, LinkageError e) {
          cells.compareAndSet( cell,null, new Linkage$( value, e) );
          return cells.get(cell);
      }
      /*package*/Object get() {
          // A stored error is thrown again on every call, so a cell that failed to link fails each
          // time it is used.
          if (error != null) throw error;
          return value;
      }
      /**
       * args[2] must be the expected MethodType. The factory result must be a CallSite whose
       * target has exactly that type; Errors pass through unchanged and other throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle factory, Object... args) {
          Object r;
          try {
              r = factory.invokeWithArguments(args);

              if (!(r instanceof java.lang.invoke.CallSite))
                  throw new ClassCastException();

              if (!(((java.lang.invoke.CallSite)r).getTarget().type()
                  .equals( args[2] ) ) )
                      throw new WrongMethodTypeException();
          }
          catch (Error e) { throw e; }
          catch (Throwable e) { throw new BootstrapMethodError(e); }
          return r;
      }
      static Object constant(MethodHandle constantBootstrap, Object... args) {
          // Accepts only bootstrap handles with at least two parameters whose first parameter is a
          // Lookup.
          if (constantBootstrap.type().parameterCount() < 2
               || constantBootstrap.type().parameterType(0)
               != MethodHandles.Lookup.class)
              throw new BootstrapMethodError();
       Object r;
       try {
          r = constantBootstrap.invokeWithArguments(args);
          // Here args[2] is read as a Class, and invoking identity on it casts the bootstrap
          // result to that type, throwing ClassCastException, wrapped below, if it does not fit.
          @SuppressWarnings("unchecked") Class<Object> type =
              (Class<Object>)args[2];
          r = MethodHandles.identity(type).invoke(r);
       }
       catch (Error e) { throw e; }
       catch (Throwable e) { throw new BootstrapMethodError(e); }
       return r;
      }
     static LinkageError failure(ReflectiveOperationException e) {
        // A LinkageError cause is returned as it is. Otherwise the later checks override the
        // default IncompatibleClassChangeError, so the most specific matching error wins.
        if (e.getCause() instanceof LinkageError)
            return (LinkageError)e.getCause();
        LinkageError er = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            er = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            er = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            er = new NoSuchFieldError(e.getMessage());
        }
        // The cause is set to the underlying cause when there is one, or else to the reflective
        // exception itself.
        er.initCause(e.getCause() == null? e: e.getCause());
        return er;
    }
      /**
       * At the call sites T is inferred as RuntimeException, so checked exceptions are thrown
       * without being declared. The method never returns; its return type only lets callers write
       * throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
          throw (T)th;
      }
   }
}
