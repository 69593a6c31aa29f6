/*
 * Exposes the float values held by a cC map as a TFloatCollection view, so that reads and removals
 * act on that map and every add method throws UnsupportedOperationException. Most operations
 * delegate to private static helpers that each resolve a call site lazily on first use and then
 * invoke its target with exact argument and return types. Resolution goes from a helper through
 * Linkage.site to bootstrap, which turns an encoded descriptor into a constant call site. The
 * result, or the LinkageError that resolution threw, is stored once per slot in Linkage.cells,
 * which every instance shares. remove and retainAll(float[]) skip the helpers for their scan and
 * read the map's value and state arrays directly.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.cK;
import gnu.trove.f.b.FloatMapIterator;
import gnu.trove.f.b.cC;
import gnu.trove.TFloatCollection;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.procedure.TFloatProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatSeqOwner implements TFloatCollection {
    /**
     * Backing map shared with its owner, not a copy, so changes made through this view show up in
     * the map and the reverse. Its v and _states arrays are indexed by the same slot number.
     */
    final cC _map;

    public FloatSeqOwner(cC _map) {
        this._map = _map;
    }

    @Override
    public TFloatIterator iterator() {
        // Passes the same map as both constructor arguments. retainAll relies on this iterator's
        // remove to delete entries while walking.
        return new FloatMapIterator(_map, _map);
    }

    @Override
    public float getNoEntryValue() {
        // Delegates through call-site slot 0.
        return mapNoEntryValue(_map);
    }

    @Override
    public int size() {
        // Delegates through call-site slot 2.
        return mapSize(_map);
    }

    @Override
    public boolean isEmpty() {
        // The helper yields an int, and this method reports empty exactly when that int is 0.
        return 0 == mapIsEmpty(_map);
    }

    @Override
    public boolean contains(float entry) {
        return mapContains(_map, entry);
    }

    @Override
    public float[] toArray() {
        return mapValues(_map);
    }

    @Override
    public float[] toArray(float[] dest) {
        return mapValuesInto(_map, dest);
    }

    @Override
    public boolean add(float entry) {
        // Values can only enter through the backing map, so adding through the view is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(float entry) {
        // Both arrays are read once into locals, so the scan walks the arrays that were current
        // when it started.
        final float[] values = _map.v;
        final byte[] states = _map._states;
        // Walks slots from the highest index down to 0 and stops at the first match, so only one
        // occurrence is removed even if several slots hold the value.
        for (int index = values.length; index-- > 0;) {
            // Slots with state 0 or 2 are skipped. The float == test means NaN never matches and
            // 0.0f matches -0.0f.
            if (states[index] != 0 && states[index] != 2
                    && entry == values[index]) {
                // Removes by slot index through call-site slot 7 instead of looking the value up
                // again.
                mapRemoveAt(_map, index);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection runs no iterations and yields true.
        for (Object element : collection) {
            if (element instanceof Float) {
                float ele = unboxFloat((Float) element);
                if (!mapContainsBoxed(_map, ele)) {
                    return false;
                }
            } else {
                // Any element that is not a Float, including null, makes the whole answer false at
                // once.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TFloatCollection collection) {
        // Stops at the first value that is missing, so the rest of the argument is never iterated.
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!mapContainsNext(_map, iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(float[] array) {
        // Each item is checked through call-site slot 11. An empty array yields true.
        for (float item : array) {
            if (!mapContainsItem(_map, item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TFloatCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(float[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // Each surviving value is boxed before the lookup, because the argument is a plain
        // Collection and tests membership on objects.
        boolean modified = false;
        TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(boxFloat(iter.next()))) {
                // Removal goes through the iterator so the walk stays valid while entries
                // disappear.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TFloatCollection collection) {
        // Retaining everything in itself changes nothing, so the scan is skipped.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(float[] array) {
        boolean changed = false;
        // The caller's own array is handed to sortFloats before binary searching, and the search
        // below depends on the array being sorted.
        sortFloats(array);
        float[] values = _map.v;
        byte[] states = _map._states;
        for (int i = values.length; i-- > 0;) {
            // Only slots whose state is exactly 1 are tested. A negative search result counts as
            // absent, so that value's slot is removed.
            if (states[i] == 1
                    && binarySearchFloat(
                    array, values[i]) < 0) {
                // Removes through call-site slot 15, which is separate from the slot 7 that remove
                // uses.
                mapRemoveSlot(_map, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            if (element instanceof Float) {
                // Non-Float elements are ignored here, unlike containsAll, which returns false for
                // them.
                float e = unboxFloatItem((Float) element);
                // Each matching element removes at most one occurrence. For example, an argument
                // holding 3.0f twice removes two slots that hold 3.0f.
                if (remove(e)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(TFloatCollection collection) {
        // Removing itself empties the map and reports true, even when the map was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            float element = iter.next();
            if (remove(element)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(float[] array) {
        boolean changed = false;
        // Walks the array from the end. Each entry, duplicates included, triggers its own remove
        // call.
        for (int i = array.length; i-- > 0;) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // Delegates through call-site slot 17.
        mapClear(_map);
    }

    @Override
    public boolean forEach(TFloatProcedure procedure) {
        // Returns whatever the helper returns, through call-site slot 18.
        return mapForEach(_map, procedure);
    }

    @Override
    public String toString() {
        // The builder is seeded with the result of bX$dz.y, and a second bX$dz.y result is
        // appended after the entries.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // Hands a cK built from this view and buf to mapForEachEntry, through call-site slot 19.
        mapForEachEntry(_map, new cK(this, buf));
        appendTo(buf, bX$dz.y(""));
        return builderToString(buf);
    }

    /**
     * Resolves an encoded call site descriptor, keyed by the call site name,
     * into a constant call site.
     */
    private static Object bootstrap(Lookup caller, String name,
        MethodType type, String desc) {
      int unused = 0;
      Object linkset = null;
      int state = 0;
      Exception exception = null;
      // state becomes 2 at the start of the first pass, so the loop body runs at most once. A
      // caught exception leaves the loop and ends in BootstrapMethodError.
      while (state == 0) {
        MethodHandle actual;
        try {
          state = 2;
          int a = 0, b = 0, c = 0, d = 0;
          int[] ix = new int[4];
          char[] nx = name.toCharArray();
          // Packs the call-site name's first eight chars into four key ints, with the odd-indexed
          // char in the high 16 bits of each.
          ix[0] = nx[1] << 16 | nx[0];
          ix[1] = nx[3] << 16 | nx[2];
          ix[2] = nx[5] << 16 | nx[4];
          ix[3] = nx[7] << 16 | nx[6];
          char[] cx = desc.toCharArray();
          int length = cx.length;
          for (int i = 0; i < length; i++) {
            // the key stream is remixed before every block of eight characters
            if (i % 8 == 0) {
              // Runs 48 mixing rounds, and round % 4 picks the key int fed into each round, so all
              // four key ints take part.
              for (int round = 0; round <= 47; round++) {
                b += a + (a << 6 ^ a >> 8) + (ix[round % 4] + round);
                a += b + (b << 6 ^ b >> 8) + (ix[round % 4] + round);
                d += c + (c << 6 ^ c >> 8) + (ix[round % 4] + round);
                c += d + (d << 6 ^ d >> 8) + (ix[round % 4] + round);
              }
            }
            // The position within the block picks the key-stream word. For example, i = 9 gives 9
            // % 8 = 1, so it uses b, which i = 8 has just remixed. Positions 0, 4, 2 and 6 use the
            // high halves of a and c. Positions 1, 5, 3 and 7 use the low 16 bits that survive the
            // char cast.
            switch (i % 8) {
              case 0:
              case 4:
                cx[i] = (char) (a >> 16 ^ cx[i]);
                break;
              case 1:
              case 5:
                cx[i] = (char) (b ^ cx[i]);
                break;
              case 2:
              case 6:
                cx[i] = (char) (c >> 16 ^ cx[i]);
                break;
              case 3:
              case 7:
                cx[i] = (char) (d ^ cx[i]);
                break;
              default:
                break;
            }
          }
          // After decoding, cx[1] holds the class-name length L, and the class name occupies
          // indexes 2 to L+1. The one-argument Class.forName loads it through this class's own
          // loader.
          Class<?> callerclass = Class.forName(new String(cx, 2, cx[1]));
          // cx[L+2] holds the method-name length M, and the name starts at L+3. For example, L = 5
          // and M = 3 put the class at 2 to 6, the length at 7 and the name at 8 to 10.
          String mname = new String(cx, cx[1] + 3, cx[cx[1] + 2]);
          // The method descriptor is everything from index L+M+3 to the end, which is 11 onward in
          // the same example.
          String mdesc = new String(cx, cx[1] + cx[cx[1] + 2] + 3,
              cx.length - (cx[1] + cx[cx[1] + 2] + 3));
          MethodHandle m;
          // The first decoded char chooses the lookup: one specific char value selects findStatic,
          // and any other value selects findVirtual.
          switch (cx[0]) {
            case '\u00b8':
              m = caller.findStatic(callerclass, mname,
                  MethodType.fromMethodDescriptorString(mdesc, FloatSeqOwner.class.getClassLoader()));
              break;
            default:
              m = caller.findVirtual(callerclass, mname,
                  MethodType.fromMethodDescriptorString(mdesc, FloatSeqOwner.class.getClassLoader()));
              break;
          }
          // Adapts the found handle to the exact type the call site asked for. An incompatible
          // type throws here and is caught like any other failure.
          actual = m.asType(type);
        } catch (Exception e) {
          exception = e;
          continue;
        }
        // A constant call site never changes its target, so the cached slot can be reused for
        // every later call.
        return new ConstantCallSite(actual);
      }
      Exception cause = exception;
      throw new BootstrapMethodError();
    }

    /**
     * Holds one resolution outcome per call-site slot: either a value or the LinkageError that
     * resolving it threw.
     */
    private static final class Linkage {
      /**
       * Has 22 slots, indexes 0 to 21. Slot 1 caches the bootstrap handle, and each other slot
       * belongs to exactly one helper.
       */
      static final AtomicReferenceArray<Linkage> cells =
          new AtomicReferenceArray<>(22);
    
      final Object value;
      final LinkageError error;
    
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
    
      /**
       * Only the first compareAndSet on a null slot wins. Every racing thread then reads and
       * returns that winner, so all callers share one outcome.
       */
      static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }
    
      /**
       * A cached failure is thrown again on every call, and resolution is never retried.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
    
      /**
       * args carries the lookup, the name, the MethodType and the descriptor, in bootstrap's
       * parameter order.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object site = bootstrap.invokeWithArguments(args);
          if (!(site instanceof CallSite)) {
            throw new ClassCastException();
          }
          // Rejects a site whose target type differs from the requested MethodType in args[2],
          // because invokeExact would otherwise fail later at each call.
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return site;
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }
    
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          // Requires at least two parameters with Lookup first before invoking the bootstrap.
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != Lookup.class) {
            throw new BootstrapMethodError();
          }
          // Passing the result through an identity handle for the class in args[2] converts it to
          // that type, throwing if it is incompatible.
          return MethodHandles.identity((Class<?>) args[2])
              .invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }
    
      static LinkageError failure(ReflectiveOperationException e) {
        // If the reflective exception already wraps a LinkageError, that error is reused as is.
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        // Later checks override earlier ones, so an IllegalAccessException becomes
        // IllegalAccessError, a NoSuchMethodException becomes NoSuchMethodError and anything else
        // stays IncompatibleClassChangeError.
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        // The cause is the wrapped cause when one exists, otherwise the reflective exception
        // itself.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    
      /**
       * The unchecked generic cast lets a checked throwable escape without being declared. The
       * RuntimeException return type only lets callers write throw in front of the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
      }
    }
    
    /**
     * Each helper below repeats one pattern: read its slot, resolve and keep the call site on
     * first use, then invoke the target exactly. If threads race, both may bootstrap, but keep
     * stores only one result.
     */
    private static float mapNoEntryValue(Object map) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(0,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              floatFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(0, null, e);
        }
      }
      try {
        // invokeExact needs the static argument and return types to match the call-site type
        // float(Object) exactly, and the cast to float supplies that return type.
        return (float) ((CallSite) linkage.get()).getTarget().invokeExact(map);
      } catch (Throwable e) {
        // Exceptions thrown by the target reach the caller unwrapped.
        throw Linkage.pass(e);
      }
    }
    
    /**
     * Resolves the bootstrap method once through this class's own lookup. A reflective failure is
     * converted and cached, so each later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(FloatSeqOwner.class, "",
                bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(1, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }
    
    /**
     * Matches bootstrap's signature: Lookup, String, MethodType and String, returning Object.
     */
    private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class,
          new Class<?>[] {Lookup.class, String.class, MethodType.class, String.class});
    }
    
    private static MethodType floatFromObjectType() {
      return MethodType.methodType(float.class, new Class<?>[] {Object.class});
    }
    
    /**
     * Call-site slot 2 with type int(Object).
     */
    private static int mapSize(Object map) {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(2,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              intFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(2, null, e);
        }
      }
      try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(map);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType intFromObjectType() {
      return MethodType.methodType(int.class, new Class<?>[] {Object.class});
    }
    
    /**
     * Call-site slot 3 has the same int(Object) type as slot 2 but resolves independently.
     */
    private static int mapIsEmpty(Object map) {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(3,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              intFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(3, null, e);
        }
      }
      try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(map);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    /**
     * Call-site slot 4 with type boolean(Object, float). Slots 9, 10 and 11 share this type but
     * each keeps its own site.
     */
    private static boolean mapContains(Object map, float val) {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(4,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              boolFromObjectFloatType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(4, null, e);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, val);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType boolFromObjectFloatType() {
      return MethodType.methodType(boolean.class,
          new Class<?>[] {Object.class, float.class});
    }
    
    /**
     * Call-site slot 5 with type float[](Object).
     */
    private static float[] mapValues(Object map) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(5,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              floatArrayFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(5, null, e);
        }
      }
      try {
        return (float[]) ((CallSite) linkage.get()).getTarget().invokeExact(map);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType floatArrayFromObjectType() {
      return MethodType.methodType(float[].class, new Class<?>[] {Object.class});
    }
    
    /**
     * Call-site slot 6 passes dest through along with the map.
     */
    private static float[] mapValuesInto(Object map, float[] dest) {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(6,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              floatArrayFromObjectArrayType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(6, null, e);
        }
      }
      try {
        return (float[]) ((CallSite) linkage.get()).getTarget().invokeExact(map, dest);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType floatArrayFromObjectArrayType() {
      return MethodType.methodType(float[].class,
          new Class<?>[] {Object.class, float[].class});
    }
    
    /**
     * Call-site slot 7 with type void(Object, int).
     */
    private static void mapRemoveAt(Object map, int index) {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(7,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              voidFromObjectIntType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(7, null, e);
        }
      }
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(map, index);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType voidFromObjectIntType() {
      return MethodType.methodType(void.class,
          new Class<?>[] {Object.class, int.class});
    }
    
    /**
     * Call-site slot 8 has the float(Object) type, the same as slots 0 and 16.
     */
    private static float unboxFloat(Object ref) {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(8,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              floatFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(8, null, e);
        }
      }
      try {
        return (float) ((CallSite) linkage.get()).getTarget().invokeExact(ref);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static boolean mapContainsBoxed(Object map, float val) {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(9,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              boolFromObjectFloatType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(9, null, e);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, val);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static boolean mapContainsNext(Object map, float val) {
      Linkage linkage = Linkage.cells.get(10);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(10,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              boolFromObjectFloatType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(10, null, e);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, val);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static boolean mapContainsItem(Object map, float val) {
      Linkage linkage = Linkage.cells.get(11);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(11,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              boolFromObjectFloatType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(11, null, e);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, val);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    /**
     * Call-site slot 12 is the only site whose single parameter is a primitive float.
     */
    private static Float boxFloat(float value) {
      Linkage linkage = Linkage.cells.get(12);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(12,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              boxFloatType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(12, null, e);
        }
      }
      try {
        return (Float) ((CallSite) linkage.get()).getTarget().invokeExact(value);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType boxFloatType() {
      return MethodType.methodType(Float.class, new Class<?>[] {float.class});
    }
    
    /**
     * Call-site slot 13 with type void(float[]).
     */
    private static void sortFloats(float[] arr) {
      Linkage linkage = Linkage.cells.get(13);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(13,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              voidFromFloatArrayType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(13, null, e);
        }
      }
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(arr);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType voidFromFloatArrayType() {
      return MethodType.methodType(void.class, new Class<?>[] {float[].class});
    }
    
    /**
     * Call-site slot 14 with type int(float[], float).
     */
    private static int binarySearchFloat(float[] arr, float key) {
      Linkage linkage = Linkage.cells.get(14);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(14,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              intFromFloatArrayFloatType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(14, null, e);
        }
      }
      try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arr, key);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType intFromFloatArrayFloatType() {
      return MethodType.methodType(int.class,
          new Class<?>[] {float[].class, float.class});
    }
    
    /**
     * Call-site slot 15 has the same void(Object, int) type as slot 7.
     */
    private static void mapRemoveSlot(Object map, int index) {
      Linkage linkage = Linkage.cells.get(15);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(15,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              voidFromObjectIntType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(15, null, e);
        }
      }
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(map, index);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    /**
     * Call-site slot 16 serves removeAll(Collection).
     */
    private static float unboxFloatItem(Object ref) {
      Linkage linkage = Linkage.cells.get(16);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(16,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              floatFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(16, null, e);
        }
      }
      try {
        return (float) ((CallSite) linkage.get()).getTarget().invokeExact(ref);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    /**
     * Call-site slot 17 with type void(Object).
     */
    private static void mapClear(Object map) {
      Linkage linkage = Linkage.cells.get(17);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(17,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              voidFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(17, null, e);
        }
      }
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(map);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType voidFromObjectType() {
      return MethodType.methodType(void.class, new Class<?>[] {Object.class});
    }
    
    /**
     * Call-site slot 18 takes the procedure as Object so both argument types are Object.
     */
    private static boolean mapForEach(Object map, Object proc) {
      Linkage linkage = Linkage.cells.get(18);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(18,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              booleanFromObjectsType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(18, null, e);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, proc);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType booleanFromObjectsType() {
      return MethodType.methodType(boolean.class,
          new Class<?>[] {Object.class, Object.class});
    }
    
    /**
     * Call-site slot 19 has the same boolean(Object, Object) type as slot 18.
     */
    private static boolean mapForEachEntry(Object map, Object proc) {
      Linkage linkage = Linkage.cells.get(19);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(19,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              booleanFromObjectsType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(19, null, e);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(map, proc);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    /**
     * Call-site slot 20 with type StringBuilder(Object, Object). toString ignores the returned
     * builder.
     */
    private static StringBuilder appendTo(Object buf, Object str) {
      Linkage linkage = Linkage.cells.get(20);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(20,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              stringBuilderFromObjectsType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(20, null, e);
        }
      }
      try {
        return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(buf, str);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType stringBuilderFromObjectsType() {
      return MethodType.methodType(StringBuilder.class,
          new Class<?>[] {Object.class, Object.class});
    }
    
    /**
     * Call-site slot 21, the last one, produces toString's final result.
     */
    private static String builderToString(Object buf) {
      Linkage linkage = Linkage.cells.get(21);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(21,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              stringFromObjectType(), ""), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(21, null, e);
        }
      }
      try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(buf);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    }
    
    private static MethodType stringFromObjectType() {
      return MethodType.methodType(String.class, new Class<?>[] {Object.class});
    }

}
