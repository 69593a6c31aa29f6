/*
 * Presents the entries of the backing map a as a java.util.Set: size, emptiness, membership,
 * removal and clearing read or change that map, iteration is handed to dq, and both add paths
 * throw UnsupportedOperationException. isEmpty, contains and clear reach the map through private
 * helpers that each link a dynamic call site on first use, through bootstrap, and cache it (or its
 * LinkageError) in one slot of CallSiteLinker.cells. Later calls reuse the cached call site, so
 * linking cost and any linking failure happen once per slot.
 */
package gnu.trove.a;

import gnu.trove.charshort.do_;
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
 * View class for implementing Map.entrySet().
 */

public class dp extends AbstractSet {

    /**
     * The map backing this view.
     */
    final do_ a;

    /**
     * Keeps a reference to the map, not a snapshot, so every method sees its current contents.
     */
    public dp(do_ map) {
        this.a = map;
    }

    public int size() {
        // Reads the count through the map's field b, the same object remove() and the iterator in
        // dq work on.
        return a.b.size();
    }

    public boolean isEmpty() {
        // Goes through the linked call site in slot 0 of CallSiteLinker.cells, with the map as its
        // only argument.
        return callIsEmpty(a);
    }

    /**
     * Checks for the presence of the given entry's key/value pair.
     * @param key_value entry to check for
     * @return true if the given pair exists
     */
    public boolean contains(Object key_value) {
        // Anything that is not a Map.Entry, including null, is not contained, so the casts below
        // cannot fail.
        if (key_value instanceof Map.Entry) {
            Object key = ((Map.Entry)key_value).getKey();
            Object value = ((Map.Entry)key_value).getValue();
            // Both tests must pass: the key must be present, and the value fetched for it must
            // equal the entry's value under Objects.equals, which treats two nulls as equal. For
            // example, an entry with value 1.5f matches only when the fetched Float is 1.5f. The
            // key test comes first, so no value is fetched for a missing key.
            return callContainsKey(a, key) && java.util.Objects.equals(callGet(a, key), value);
        }
        return false;
    }

    public Iterator iterator() {
        // Each call builds a fresh dq over this view, so separate iterators do not share state.
        return new dq(this);
    }

    /**
     * Adding entries is not supported.
     * @param key_value entry to add
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    public boolean a(Map.Entry key_value) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object key_value) {
        boolean modified = false;

        // contains() guards the removal, so only an exact key/value match removes anything; a
        // present key with a different value leaves the map unchanged and returns false.
        // contains() has already checked the type, so the cast below cannot fail.
        if (contains(key_value)) {
            Object key = ((Map.Entry)key_value).getKey();
            // Removal goes through the map's field b by key alone, the same object size() reads.
            a.b.g_(key);
            modified = true;
        }
        return modified;
    }

    /**
     * Adding entries is not supported.
     * @param collection collection of Map.Entries to add
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears the backing map.
     */
    public void clear() {
        // Delegates to the call site in slot 5, with the map as its sole argument.
        callClear(a);
    }

    public boolean add(Object arg0) {
        // The cast runs first, so a non-entry argument fails with ClassCastException before a()
        // can throw UnsupportedOperationException.
        return a((Map.Entry)arg0);
    }

    /**
     * Bootstrap method for the dynamic call sites of this class.
     *
     * @param l The lookup used to find the target method.
     * @param v Key string; its first eight characters seed the decoder.
     * @param m The method type of the call site.
     * @param n Encoded string holding the invoke kind, the owner class name,
     *        the method name and the method descriptor.
     *
     * @return A call site bound to the decoded target method.
     */
    static private Object bootstrap(MethodHandles.Lookup l, java.lang.String v, java.lang.invoke.MethodType m, java.lang.String n) {
        int i = 0;
        Object o = null;
        boolean b = false;
        java.lang.Exception e = null;

        // The loop body runs once: b turns true before any work, so a failure anywhere is caught,
        // ends the loop, and surfaces as a BootstrapMethodError without a cause.
        while (! b) {
            try {
                b = true;
                int j0 = 0;
                int j1 = 0;
                int j2 = 0;
                int j3 = 0;
                int[] oo = new int[4];
                char[] cc = v.toCharArray();
                // The first eight characters of v become four 32-bit seeds. Each seed holds an
                // odd-indexed char in its high half and the preceding even-indexed char in its low
                // half; for example, chars 0x0041 and 0x0042 at indexes 0 and 1 give oo[0] =
                // 0x00420041. A v shorter than eight characters throws here and ends in
                // BootstrapMethodError.
                oo[0] = (cc[1] << 16) | cc[0];
                oo[1] = (cc[3] << 16) | cc[2];
                oo[2] = (cc[5] << 16) | cc[4];
                oo[3] = (cc[7] << 16) | cc[6];

                char[] c2 = n.toCharArray();
                int length = c2.length;
                for (int pos = 0 ; pos < length ; pos++) {
                    // the key stream is refreshed every eight characters
                    if (pos % 8 == 0) {
                        // Forty-eight mixing rounds update the four accumulators, which keep their
                        // state between blocks, so the key for each block of eight characters
                        // depends on every round before it.
                        for (int round = 0 ; round <= 47 ; round++) {
                            j1 += j0 + (j0 << 6 ^ j0 >> 8) + (oo[round % 4] + round);
                            j0 += j1 + (j1 << 6 ^ j1 >> 8) + (oo[round % 4] + round);
                            j3 += j2 + (j2 << 6 ^ j2 >> 8) + (oo[round % 4] + round);
                            j2 += j3 + (j3 << 6 ^ j3 >> 8) + (oo[round % 4] + round);
                        }
                    }
                    switch (pos % 8) {
                    case 0:
                        // The char cast keeps only the low 16 bits, so even positions XOR in bits
                        // 16 to 31 of j0 or j2, and odd positions the low half of j1 or j3. Within
                        // a block, positions 0 and 4 use the same key, as do 1 and 5, 2 and 6, and
                        // 3 and 7.
                        c2[pos] = (char)(j0 >> 16 ^ c2[pos]);
                        break;
                    case 1:
                        c2[pos] = (char)(j1 ^ c2[pos]);
                        break;
                    case 2:
                        c2[pos] = (char)(j2 >> 16 ^ c2[pos]);
                        break;
                    case 3:
                        c2[pos] = (char)(j3 ^ c2[pos]);
                        break;
                    case 4:
                        c2[pos] = (char)(j0 >> 16 ^ c2[pos]);
                        break;
                    case 5:
                        c2[pos] = (char)(j1 ^ c2[pos]);
                        break;
                    case 6:
                        c2[pos] = (char)(j2 >> 16 ^ c2[pos]);
                        break;
                    case 7:
                        c2[pos] = (char)(j3 ^ c2[pos]);
                        break;
                    default:
                        break;
                    }
                }
                // Decoded layout: c2[0] picks the lookup kind, c2[1] is the length L of the class
                // name stored from index 2, c2[L+2] is the length M of the method name stored from
                // L+3, and the descriptor runs from L+M+3 to the end. For example, L=5 and M=3 put
                // the class name at 2 to 6, M at 7, the name at 8 to 10 and the descriptor from
                // 11.
                Class cl = Class.forName(new String(c2, 2, c2[1]));
                MethodHandle handle = null;
                // The value 184 selects findStatic; every other value selects findVirtual, whose
                // handle takes the receiver as its first parameter.
                switch (c2[0]) {
                case 184:
                    handle = l
                        .findStatic
                        (cl,
                         new String(c2, c2[1] + 3, c2[c2[1] + 2]),
                         MethodType
                         .fromMethodDescriptorString
                         (new String
                          (c2,
                           c2[1] + c2[c2[1] + 2] + 3,
                           c2.length - (c2[1] + c2[c2[1] + 2] + 3)),
                            dp.class.getClassLoader()));
                    break;
                default:
                    handle = l
                        .findVirtual
                        (cl,
                         new String(c2, c2[1] + 3, c2[c2[1] + 2]),
                         MethodType
                         .fromMethodDescriptorString
                         (new String
                          (c2,
                           c2[1] + c2[c2[1] + 2] + 3,
                           c2.length - (c2[1] + c2[c2[1] + 2] + 3)),
                            dp.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to the caller's type m, and ConstantCallSite fixes that
                // target permanently; CallSiteLinker.site then requires this exact type.
                return (Object)new ConstantCallSite(handle.asType(m));
            } catch (java.lang.Exception oe) {
                e = oe;
            }
        }
        throw new BootstrapMethodError();
    }

  private static boolean callIsEmpty(Object map) {
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(0, null, error);
        }
    }
    try {
        return (boolean)(((CallSite)linker.get()).getTarget()).invokeExact(map);
    } catch (java.lang.Throwable t) {
        throw CallSiteLinker.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the handle to this class's own static bootstrap, shared by every call helper. A
    // lookup failure is turned into a LinkageError by failure() and cached, so each later helper
    // rethrows that same error.
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (1, MethodHandles.lookup().findStatic(dp.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException oe) {
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(oe));
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(1, null, error);
        }
    }
    return (MethodHandle)linker.get();
  }

  private static MethodType bootstrapType() {
    // Matches bootstrap's parameters in order (lookup, key string, call-site type, encoded string)
    // with an Object result.
    Class<?>[] types = (Class<?>[])(new Class<?>[4]);
    types[0] = MethodHandles.Lookup.class;
    types[1] = String.class;
    types[2] = (Class)MethodType.class;
    types[3] = String.class;
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType isEmptyType() {
    // Must stay equal to the static type at callIsEmpty's invokeExact, (Object)boolean, or site()
    // rejects the call site.
    Class<?>[] types = (Class<?>[])(new Class<?>[1]);
    types[0] = Object.class;
    return MethodType.methodType(boolean.class, types);
  }

  private static boolean callContainsKey(Object map, Object key) {
    // Same lazy pattern in slot 2, typed (Object,Object)boolean by pairBooleanType.
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(2, null, error);
        }
    }
    try {
        return (boolean)(((CallSite)linker.get()).getTarget()).invokeExact(map, key);
    } catch (java.lang.Throwable t) {
        throw CallSiteLinker.pass(t);
    }
  }

  private static MethodType pairBooleanType() {
    Class<?>[] types = (Class<?>[])(new Class<?>[2]);
    types[0] = Object.class;
    types[1] = Object.class;
    return MethodType.methodType(boolean.class, types);
  }

  private static boolean callEquals(Object first, Object second) {
    // Slot 3 uses the same (Object,Object)boolean type as slot 2 but links its own call site.
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(3, null, error);
        }
    }
    try {
        return (boolean)(((CallSite)linker.get()).getTarget()).invokeExact(first, second);
    } catch (java.lang.Throwable t) {
        throw CallSiteLinker.pass(t);
    }
  }

  private static Float callGet(Object map, Object key) {
    // Slot 4; the Float from getType() must match the cast on invokeExact, which fixes the call's
    // return type.
    CallSiteLinker linker = CallSiteLinker.cells.get(4);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), ""), null);
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(4, null, error);
        }
    }
    try {
        return (Float)(((CallSite)linker.get()).getTarget()).invokeExact(map, key);
    } catch (java.lang.Throwable t) {
        throw CallSiteLinker.pass(t);
    }
  }

  private static MethodType getType() {
    Class<?>[] types = (Class<?>[])(new Class<?>[2]);
    types[0] = Object.class;
    types[1] = Object.class;
    return MethodType.methodType(Float.class, types);
  }

  private static void callClear(Object map) {
    // Slot 5; the target returns void, so invokeExact is used as a statement, giving the
    // (Object)void type that clearType() builds.
    CallSiteLinker linker = CallSiteLinker.cells.get(5);
    if (linker == null) {
        try {
            linker = CallSiteLinker.keep
                (5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
        } catch (LinkageError error) {
            linker = CallSiteLinker.keep(5, null, error);
        }
    }
    try {
        (((CallSite)linker.get()).getTarget()).invokeExact(map);
    } catch (java.lang.Throwable t) {
        throw CallSiteLinker.pass(t);
    }
  }

  private static MethodType clearType() {
    Class<?>[] types = (Class<?>[])(new Class<?>[1]);
    types[0] = Object.class;
    return MethodType.methodType(void.class, types);
  }

  /**
   * Holds either a linked value or the LinkageError that linking raised, one per slot of cells.
   * cells has six slots, 0 to 5, one for each helper above. keep() installs an entry only into an
   * empty slot, so concurrent first calls agree on one result.
   */
  private static final class CallSiteLinker
  {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;
      CallSiteLinker(Object o, LinkageError e) {
          value = o;
          error = e;
      }

      static CallSiteLinker keep(int n, Object o, LinkageError e) {
          // compareAndSet from null means the first thread to store wins. A losing thread discards
          // its own entry and returns the winner's, so every caller of a slot sees the same call
          // site or error.
          cells.compareAndSet(n, (CallSiteLinker)null, new CallSiteLinker(o, e));
          return cells.get(n);
      }

      Object get() {
          // A cached failure is rethrown on every use, not retried.
          if (error != null) {
              throw error;
          }
          return value;
      }

    static Object site(MethodHandle h, Object... o) {
        try {
            // o is (lookup, name, type, extra), so o[2] is the requested MethodType; the result
            // must be a CallSite whose target has exactly that type.
            Object result = (Object)(h.invokeWithArguments(o));
            if (! (result instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (! ((CallSite)result).getTarget().type().equals(o[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error e) {
            throw e;
        } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle x, Object... o) {
        try {
            // Accepts only a handle with at least two parameters whose first is a Lookup, invokes
            // it with o, and passes the result through identity for class o[2], which checks it
            // against that type.
            if (x.type().parameterCount() < 2 || x.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return (Object)(MethodHandles.identity((Class<?>)o[2]).invoke(x.invokeWithArguments(o)));
        } catch (Error e) {
            throw e;
        } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException oe) {
        // A LinkageError cause is returned as is. Otherwise the exception kind picks the error:
        // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
        // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
        // IncompatibleClassChangeError.
        if (oe.getCause() instanceof LinkageError) {
            return (LinkageError)oe.getCause();
        } else {
            LinkageError e = new IncompatibleClassChangeError(oe.getMessage());
            if (oe instanceof IllegalAccessException) {
                e = new IllegalAccessError(oe.getMessage());
            }
            if (oe instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(oe.getMessage());
            }
            if (oe instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(oe.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself, so the reflective detail is kept.
            e.initCause(oe.getCause() == null ? oe : oe.getCause());
            return e;
        }
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The cast to T is erased, so t is rethrown as it is, checked or not, without wrapping.
        // The RuntimeException return type only lets callers write throw pass(t).
        throw (T)t;
    }
}

}
