/*
 * Holds one map entry produced by EntryIterator20: a boxed key, the value seen at creation, and a
 * current value that setValue can change. Setting a value first updates the current value, then
 * stores it in the owning iterator's map through a linked call site and returns that call's
 * result. Equality compares the key and current value against any Map.Entry, while the hash adds
 * the results of two separately linked hash call sites. All three call sites and the bootstrap
 * handle are linked lazily by the private bootstrap method and cached in a four-slot static array,
 * where only the first stored link for each slot is kept.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

class IteratorEntry implements Map.Entry {

    /**
     * Current value; starts equal to originalValue and is changed by replaceValue.
     */
    private Byte value;
    /**
     * Value at creation time, kept unchanged after setValue replaces value.
     */
    final Byte originalValue;
    final Short key;
    /**
     * Gives replaceValue the map it writes through, reached as owner.map.map.
     */
    final EntryIterator20 owner;

    IteratorEntry(EntryIterator20 owner, Byte originalValue, Short key) {
        this.owner = owner;
        this.originalValue = originalValue;
        this.key = key;
        value = this.originalValue;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets null keys and values match null; the current value is compared, not
        // originalValue.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), key) && java.util.Objects.equals(((Map.Entry) o).getValue(), value);
    }

    public Short typedKey() {
        return key;
    }

    public Byte typedValue() {
        return value;
    }

    @Override
    public int hashCode() {

        // Each part comes from its own call site, and the int sum wraps around on overflow instead
        // of failing.
        return hashKey(key) + hashValue(value);

    } // hashCode()

    public Byte replaceValue(Byte v) {
        // The field changes before the write, so if putValue throws, the entry already shows the
        // new value.
        this.value = v;
        // Returns whatever the put call site gives back for this key, not the earlier field value.
        return putValue(owner.map.map, key, v);
    } // replaceValue


    @Override
    public Object setValue(Object o) {
        // A non-Byte argument fails the cast with ClassCastException before anything changes.
        return replaceValue((Byte) o);
    }

    @Override
    public Object getValue() {
        // Reports the current value, which can differ from originalValue after setValue.
        return typedValue();
    }

    @Override
    public Object getKey() {
        return typedKey();
    }

    /**
     * Decodes arg2 with arg0 as key material into a class, method name and descriptor, looks that
     * method up, and adapts it to arg1. Any exception along the way is swallowed, and the method
     * then throws a plain BootstrapMethodError.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String arg0, final MethodType arg1, final String arg2) {

        MethodHandle handle = null;
        Exception exception = null;
        int state = 0;
        while(state == 0)
        try {
            state = 1; { 
          // decode the target class, method name and descriptor from arg2, keyed by arg0
          int a = 0;
          int b = 0;
          int c = 0;
          int d = 0;
          int[] keys = new int[4];
          char[] kk = arg0.toCharArray();
          // Needs at least eight chars in arg0; each int packs two chars, the later one in the
          // high 16 bits.
          keys[0] = (kk[1] << 16) | kk[0];
          keys[1] = (kk[3] << 16) | kk[2];
          keys[2] = (kk[5] << 16) | kk[4];
          keys[3] = (kk[7] << 16) | kk[6];
          char[] targetData = arg2.toCharArray();
          int data_length = targetData.length;
          for(int i = 0; i < data_length; i++ ) {
              // A fresh 48-round mix runs before chars 0, 8, 16 and so on, so every block of eight
              // chars gets its own mixing state.
              if(i%8 == 0) {
                for(int ii = 0; ii <= 47; ii++) {
                  b += (a + ((a << 6) ^ (a >> 8)) + (keys[ii%4] + ii));
                  a += (b + ((b << 6) ^ (b >> 8)) + (keys[ii%4] + ii));
                  d += (c + ((c << 6) ^ (c >> 8)) + (keys[ii%4] + ii));
                  c += (d + ((d << 6) ^ (d >> 8)) + (keys[ii%4] + ii));
                }
              }
              // Positions 0, 2, 4 and 6 use the high halves of a and c, and positions 1, 3, 5 and
              // 7 use the low halves of b and d.
              switch(i%8) {
                case 0: targetData[i] ^= (char) (a >> 16);
                        break;
                case 1: targetData[i] ^= (char) b;
                        break;
                case 2: targetData[i] ^= (char) (c >> 16);
                        break;
                case 3: targetData[i] ^= (char) d;
                        break;
                case 4: targetData[i] ^= (char) (a >> 16);
                        break;
                case 5: targetData[i] ^= (char) b;
                        break;
                case 6: targetData[i] ^= (char) (c >> 16);
                        break;
                case 7: targetData[i] ^= (char) d;
                        break;
              }
          }
          // The decoded layout is: selector at 0, class name length at 1, class name from 2, then
          // method name length, method name and descriptor. With a class name length of 10 and a
          // method name length of 4, the method name length sits at 12, the name starts at 13 and
          // the descriptor starts at 17.
          Class type = Class.forName( new String( targetData, 2, (int) targetData[1] ) );
          MethodHandle methHandle= null;
          //lookup the specified method.  
          switch(targetData[0]) {
            case (char) 184:
              // Types in the descriptor are resolved through this class's loader.
              methHandle = lookup.findStatic(type, new String(targetData, targetData[1] + 2 + 1, (int) targetData[targetData[1] + 2]), MethodType.fromMethodDescriptorString(new String(targetData, targetData[1] + targetData[targetData[1] + 2] + 2 + 1, targetData.length  - (targetData[1] + targetData[targetData[1] + 2]+2+1)), IteratorEntry.class.getClassLoader()) );
              break;
            default:
              methHandle = lookup.findVirtual( type, new String(targetData, targetData[1] + 2 + 1, (int) targetData[targetData[1] + 2]), MethodType.fromMethodDescriptorString(new String(targetData, targetData[1] + targetData[targetData[1] + 2] + 2 + 1, targetData.length  - (targetData[1] + targetData[targetData[1] + 2]+2+1)), IteratorEntry.class.getClassLoader()) );
              break;
          } 
          // Fails if the handle cannot be converted to the call site type, which then ends in
          // BootstrapMethodError.
          handle = methHandle.asType( arg1 );
        }
      }
      catch(Exception e) {
        exception = e;
      } 
      // The target stays fixed once linked because the site is constant.
      if (handle != null) { return  new ConstantCallSite(handle); }
      else {
       throw new BootstrapMethodError();
      }

    }


    private static int hashKey(Object o1) {
      int value;

      // Cell 0 caches the key hash call site; a racing thread reads back whichever site was stored
      // first.
      IteratorEntry.CallSiteLinker linker = IteratorEntry.CallSiteLinker.cells.get(0);
      if (linker == null) {
        try {
          linker = IteratorEntry.CallSiteLinker.keep(0, IteratorEntry.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", hashType(), ""), null);
        } catch (LinkageError e) {
          // Caching the error makes every later hash call rethrow it instead of relinking.
          linker = IteratorEntry.CallSiteLinker.keep(0, null, e);
        }
      }try {
      // The exact type (Object) returning int must match hashType, which site verified before
      // caching.
      value = (int) ((CallSite) linker.get()).getTarget().invokeExact(o1);
      } catch (Throwable e) { throw  IteratorEntry.CallSiteLinker.pass(e); }
      return value;
    }

    /**
    * Caches linked call sites so that they can be initialized concurrently.  
    */
    private static final class CallSiteLinker {

        /**
         * Cell 0 is the key hash site, cell 1 the bootstrap handle, cell 2 the value hash site and
         * cell 3 the put site.
         */
        static final  java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray(4);

        final Object  value;

        /**
         * Set only for a failed link; get rethrows it.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int loc, Object value, LinkageError e) {
            // Only the first linker stored in a cell is kept, and every caller returns that stored
            // one.
            cells.compareAndSet(loc, null, new CallSiteLinker(value, e));
            return cells.get(loc);
        }

        Object get() { if (error != null) { throw error; } else return value; }

         /**
          * Errors propagate unchanged, and other throwables become BootstrapMethodError.
          */
         static Object site(MethodHandle boot, Object ... args) {
          try {
            Object result = boot.invokeWithArguments(args);
            if(!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
            // args[2] carries the expected site type; a mismatched target is rejected here.
            if(!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
            return (java.lang.invoke.CallSite) result;
          }
          catch(Error e)  { throw e; }
          catch(Throwable e) {  throw new BootstrapMethodError(e); }
         }

        static Object constant(MethodHandle boot, Object ... args) {
          try {
            if((boot.type().parameterCount()<2) || !boot.type().parameterType(0).equals(java.lang.invoke.MethodHandles.Lookup.class)) throw new BootstrapMethodError();
            return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
          } catch(Error e) {  throw e; } catch(Throwable e) {  throw new BootstrapMethodError(e); }

        }

        static LinkageError failure( ReflectiveOperationException e) {
          // Prefers a LinkageError cause; otherwise picks IllegalAccessError, NoSuchMethodError or
          // NoSuchFieldError by exception type, or IncompatibleClassChangeError, and chains the
          // cause.
          if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
          LinkageError ee = new IncompatibleClassChangeError(e.getMessage());
          ee = (e instanceof IllegalAccessException) ? new IllegalAccessError(e.getMessage()) : ee;
          ee = (e instanceof NoSuchMethodException) ? new NoSuchMethodError(e.getMessage()) : ee;
          ee = (e instanceof NoSuchFieldException) ? new NoSuchFieldError(e.getMessage()): ee;
          ee.initCause(e.getCause()==null ? e : e.getCause() );
          return ee;
        }

        /**
         * Throws the given throwable without wrapping; the cast is erased, so checked exceptions
         * escape undeclared.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
        throw (T) error;
        }

    }

        /**
    * Handle to the bootstrap method that creates the dynamic CallSite.
    */

    private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static bootstrap handle found with bootstrapType; reflective failures are
    // cached as the matching LinkageError.
    IteratorEntry.CallSiteLinker linker = IteratorEntry.CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        linker = IteratorEntry.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(
                IteratorEntry.class, 
                "", 
                bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linker = IteratorEntry.CallSiteLinker.keep(1, null, IteratorEntry.CallSiteLinker.failure(e));
      } catch (LinkageError e) {
        linker = IteratorEntry.CallSiteLinker.keep(1, null, e);
      }
    }
            return (MethodHandle) linker.get();
    }



     /**
     * Dynamic type of the bootstrap method
     */
    private static MethodType bootstrapType() {
            // Has to match bootstrap's signature exactly for findStatic to succeed.
            return MethodType.methodType(
                    Object.class,
                    java.lang.invoke.MethodHandles.Lookup.class,
                    String.class,
                    java.lang.invoke.MethodType.class,
                    String.class);
    }

    /**
     * Dynamic type of the call site method
     */
    private static java.lang.invoke.MethodType hashType() {
            // Shared by both hash sites, but each site keeps its own cell and is linked
            // separately.
            return java.lang.invoke.MethodType.methodType(
                    int.class,
                    Object.class
                    );
    }



    private static int hashValue(Object o1) {
      int value;

      // Cell 2 caches the value hash site, kept apart from the key hash site in cell 0.
      IteratorEntry.CallSiteLinker linker = IteratorEntry.CallSiteLinker.cells.get(2);
      if (linker == null) {
        try {
          linker = IteratorEntry.CallSiteLinker.keep(2, IteratorEntry.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", hashType(), ""), null);
        } catch (LinkageError e) {
          linker = IteratorEntry.CallSiteLinker.keep(2, null, e);
        }
      }try {
      value = (int) ((CallSite) linker.get()).getTarget().invokeExact(o1);
      } catch (Throwable e) { throw  IteratorEntry.CallSiteLinker.pass(e); }
      return value;
    }


    private static MethodType putType() {
        // All three parameters are Object, so the map, key and value are passed boxed and may be
        // null.
        return MethodType.methodType(
                        java.lang.Byte.class,
                        java.lang.Object.class,
                        Object.class,
                        Object.class
                        );

    }


    private static Byte putValue(Object o1, Object o2, Object o3) {
      Byte value;

      // Cell 3 caches the put call site, used by replaceValue.
      IteratorEntry.CallSiteLinker linker = IteratorEntry.CallSiteLinker.cells.get(3);
      if (linker == null) {
        try {
          linker = IteratorEntry.CallSiteLinker.keep(3, IteratorEntry.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", putType(), ""), null);
        } catch (LinkageError e) {
          linker = IteratorEntry.CallSiteLinker.keep(3, null, e);
        }
      }try {
      // Passes the map, the key and the new value in that order and returns the site's Byte
      // result.
      value = (Byte) ((CallSite) linker.get()).getTarget().invokeExact(o1, o2, o3);
      } catch (Throwable e) { throw  IteratorEntry.CallSiteLinker.pass(e); }
      return value;
    }

}
