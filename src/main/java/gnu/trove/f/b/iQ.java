/*
 * Presents the long keys of an iL map as an h_2 collection view: lookups and removals act on the
 * map itself, while the add methods b(long), b(Collection), b(h_2) and c(long[]) throw
 * UnsupportedOperationException. Some methods scan the map's long array b and its parallel state
 * array d directly, skipping slots that hold either marker state. The rest reach the map or other
 * code through call sites that are linked on first use. A private bootstrap decodes an owner
 * class, a method name and a descriptor for each site, and CallSiteLinkage caches each linked
 * site, or its linking error, in a static table of 21 cells shared by all instances.
 */
package gnu.trove.f.b;

import gnu.trove.h_2;
import gnu.trove.d.aa;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

class iQ implements h_2 {

  /**
   * The backing map, held by reference, so every removal through this view changes the map and
   * later reads see its current contents.
   */
  final iL b;

  iQ(iL map) {
    this.b = map;
  }

  /**
   * Creates a fresh iS bound to this view on each call; c(Collection) and c(h_2) rely on its
   * remove() to delete the current element during iteration.
   */
  public aa b() {
    return new iS(this);
  }

  /**
   * Reads the map's r field directly instead of going through a call site.
   */
  public long a() {
    return b.r;
  }

  public int size() {
    return callCount(b);
  }

  /**
   * True exactly when the linked call returns 0; any nonzero value, negatives included, counts as
   * non-empty.
   */
  public boolean isEmpty() {
    return 0 == callIsEmpty(b);
  }

  public boolean a(long entry) {
    return callContains(b, entry);
  }

  public long[] c() {
    return (long[]) callToArray(b);
  }

  public long[] a(long [] dest) {
    return (long[]) callToArrayInto(b, dest);
  }

  /**
   * Adding through this key view is refused; only lookups and removals reach the map.
   */
  public boolean b(long entry) {
    throw new UnsupportedOperationException();
  }

  /**
   * Walks the slots from the last index down, removes the first live slot whose key equals entry
   * and returns at once; a slot is live when its state is neither marker object. Returns false
   * when no live slot matches, including when the arrays are empty.
   */
  public boolean c(long entry) {
    long [] set = b.b;
    Object [] states = b.d;
    
    for (int i = set.length; i-- > 0;) {
      // Testing the state before the key keeps values left in marked slots from counting as
      // matches.
      if (states[i] != gnu.trove.c.a.aa.p_2 && states[i] != gnu.trove.c.a.aa.e && 
	  entry == set[i]) {
	// The slot index found here, not the key, is handed to the linked call with the map as
	// receiver.
	callRemoveAt(b, i);
	return true;
      }
    }
    return false;
  }

  /**
   * Returns false as soon as an element is not a Long or its unboxed value is not reported
   * present, so a null element also gives false; an empty collection gives true.
   */
  public boolean a(Collection<?> collection) {
    for (Object element : collection) {
      if (element instanceof Long) {
	long c = callUnbox(((Long)element));
	if (!callHasMember(b, c))
	  return false;
      } else {
	return false;
      }
    }
    return true;
  }

  /**
   * Iterates the other set and checks each value against the map, stopping at the first absent
   * one; an empty s gives true.
   */
  public boolean a(h_2 s) {
    aa it = s.b();
    while (it.hasNext()) {
      long entry = it.a();
      if (!callHasKey(b, entry))
        return false;
    }
    return true;
  }

  /**
   * Same test over a primitive array: {4, 9} gives true only if both 4 and 9 are reported present,
   * and an empty array gives true.
   */
  public boolean b(long[] array) {
    for (long entry : array) {
      if (!callHasLong(b, entry))
        return false;
    }
    return true;
  }

  public boolean b(Collection<? extends Long> collection) {
    throw new UnsupportedOperationException();
  }

  public boolean b(h_2 s) {
    throw new UnsupportedOperationException();
  }
  public boolean c(long[] array) {
    throw new UnsupportedOperationException();
  }
  /**
   * Keeps only keys whose boxed form the collection contains, removing the others through this
   * view's own iterator so the map shrinks in place; returns true if at least one key was removed.
   */
  public boolean c(Collection<?> collection) {
    boolean modified = false;
    aa iter = b();
    while (iter.hasNext()) {
      if (!collection.contains(callBox(iter.a()))) {
	iter.remove();
	modified = true;
      }
    }
    return modified;
  }

  public boolean c(h_2 s) {
    // Retaining a set against itself drops nothing, so the identity case returns false before any
    // iteration.
    if (this == s) {
      return false;
    }
    boolean modified = false;
    aa iter = b();
    while (iter.hasNext()) {
      if (!s.a(iter.a())) {
        iter.remove();
        modified = true;
      }
    }
    return modified;
  }
  /**
   * The caller's array is passed to callSort before any lookups, so any reordering that call makes
   * is visible to the caller afterwards. Each live slot's key is then looked up in that array
   * through callBinarySearch, and a negative result removes the slot; for example, a result of -1
   * for key 5 removes that slot, while 0 or more keeps it.
   */
  public boolean d(long[] array) {
    boolean changed = false;
    callSort(array);
    long[] set = b.b;
    Object[] states = b.d;

    // The loop bound comes from the state array while keys are read at the same index, so the key
    // array must be at least as long as the state array.
    for (int i = states.length;i-- > 0;) {
      if (states[i] != gnu.trove.c.a.aa.p_2 && states[i] != gnu.trove.c.a.aa.e && callBinarySearch(array, set[i]) < 0) {
        callRemoveSlot(b, i);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Removes each Long element's value through c(long); non-Long and null elements are skipped
   * rather than rejected, and the result is true if any call removed a slot.
   */
  public boolean d(Collection<?> collection) {
    boolean modified = false;
    for (Object element : collection) {
      if (element instanceof Long) {
        long c = callUnboxKey(((Long)element));
        if (c(c)) {
          modified = true;
        }
      }
    }
    return modified;
  }

  public boolean d(h_2 s) {
    // Removing a set from itself empties it, so the identity case clears the map in one call
    // instead of removing element by element, and returns true.
    if (this == s) {
      clear();
      return true;
    }
    boolean modified = false;
    // Each value of s is removed through c(long); modified turns true on the first removal and
    // stays true.
    aa iter = s.b();
    while (iter.hasNext()) {
      if (c(iter.a())) {
        modified = true;
      }
    }
    return modified;
  }

  /**
   * Removes each array value through c(long), last index first; changed stays true once any
   * removal succeeds, even if later values are absent.
   */
  public boolean e(long[] array) {
    boolean changed = false;
    for (int i = array.length; i-- > 0;) {
      if (c(array[i])) {
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Empties the backing map through the linked call, which every view over that map then reflects.
   */
  public void clear() {
    callClear(b);
  }

  /**
   * Hands procedure to the linked call with the map as receiver and returns its boolean unchanged.
   */
  public boolean a(gnu.trove.g.aa procedure) {
    return callForEach(b, procedure);
  }

  /**
   * Seeds a StringBuilder with the string bX$dz.y returns, lets an iR bound to this view and that
   * buffer append during the linked traversal, then appends a second bX$dz.y result before
   * converting.
   */
  public String toString() {
    final StringBuilder buf = new StringBuilder(bX$dz.y(""));
    callForEachWith(b, new iR(this, buf));
    callAppend(buf, bX$dz.y(""));
    return callToString(buf);
  }


    /**
     * Links one call site: derives a key from the caller name, decodes encoded with it into an
     * owner class, a method name and a descriptor, looks the method up through lookup, and wraps
     * it in a ConstantCallSite adapted to callerType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callerName, MethodType callerType, String encoded) {
        int dec = 0;
        Object obj = null;
        boolean pass = false;
        Throwable error = null;
        // pass is set true at the top of each try, so a caught exception ends the loop after a
        // single attempt and falls through to the BootstrapMethodError below.
        while (!pass) {
            try {
                pass = true;
                int temp0 = 0, temp1 = 0, temp2 = 0, temp3 = 0;
                int[] temp = new int[4];
                char[] tmp;
                // The caller name must be at least eight chars long; chars 0 to 7 are packed two
                // per int into the four key words, the odd-index char in the high 16 bits.
                tmp=callerName.toCharArray();
                temp[0] = tmp[1]<<16 | tmp[0];
                temp[1] = tmp[3]<<16 | tmp[2];
                temp[2] = tmp[5]<<16 | tmp[4];
                temp[3] = tmp[7]<<16 | tmp[6];
                int i, len;
                char[] buf = encoded.toCharArray();
                // Every eighth char the four running words get 48 more mixing rounds, each round
                // folding in one key word (cycling 0 to 3) plus the round number; the words are
                // never reset, so each block of eight chars gets values derived from all earlier
                // blocks.
                for (i = 0, len = buf.length; i < len; i++) {
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= 47; j++) {
                            temp1 += temp0 + ((temp0 << 6) ^ (temp0 >> 8)) + (temp[(j%4)] + j);
                            temp0 += temp1 + ((temp1 << 6) ^ (temp1 >> 8)) + (temp[(j%4)] + j);
                            temp3 += temp2 + ((temp2 << 6) ^ (temp2 >> 8)) + (temp[(j%4)] + j);
                            temp2 += temp3 + ((temp3 << 6) ^ (temp3 >> 8)) + (temp[(j%4)] + j);
                        }
                    }
                    // Each char is XORed with one word: positions 0, 2, 4 and 6 take the high half
                    // of temp0 or temp2, shifted down 16 bits, while odd positions take temp1 or
                    // temp3, whose upper bits are dropped when the compound XOR narrows the result
                    // back to char.
                    switch (i % 8)
                    {
                        case 0:
                            buf[i] ^= temp0 >> 16;
                            break;
                        case 1:
                            buf[i] ^= temp1;
                            break;
                        case 2:
                            buf[i] ^= temp2 >> 16;
                            break;
                        case 3:
                            buf[i] ^= temp3;
                            break;
                        case 4:
                            buf[i] ^= temp0 >> 16;
                            break;
                        case 5:
                            buf[i] ^= temp1;
                            break;
                        case 6:
                            buf[i] ^= temp2 >> 16;
                            break;
                        case 7:
                            buf[i] ^= temp3;
                            break;
                    }
                }
                // Decoded layout: buf[1] is the class name's length and the name starts at index
                // 2; the method name's length sits at buf[1] + 2 with the name right after it; the
                // rest is the descriptor. With buf[1] = 5 the class name is chars 2 to 6 and the
                // method name length is at 7; if that length is 3, the name is chars 8 to 10 and
                // the descriptor starts at 11.
                Class owner = Class.forName(String.valueOf(buf, 2, buf[1]));
                MethodHandle mh = null;
                // The first decoded char picks the lookup kind: 184 finds a static method, any
                // other value a virtual one, whose handle takes the receiver as its first
                // argument.
                switch (buf[0]) {
                    case 184:
                        mh = lookup.findStatic(owner, String.valueOf(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(String.valueOf(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), iQ.class.getClassLoader()));
                        break;
                    default:
                        mh = lookup.findVirtual(owner, String.valueOf(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(String.valueOf(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), iQ.class.getClassLoader()));
                }
                // asType adapts the found handle to callerType, the exact type the helpers later
                // use with invokeExact; a conversion asType cannot make throws and ends as a
                // bootstrap failure.
                mh = mh.asType(callerType);
                return new ConstantCallSite(mh);
            } catch(Exception e) {
                error = e;
            }
        }
        Throwable tmp = error;
        throw new BootstrapMethodError();
    }
    /**
     * Each call helper follows one pattern: on first use it links a site into its own cell,
     * caching either the site or the LinkageError, then invokes the site's target with
     * invokeExact. This one uses cell 0 and the shape (Object)int, with the map as receiver from
     * size().
     */
    private static int callCount(Object receiver) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 0);
        if (linkage == null) {
            try {
                // Only LinkageError is caught here: site() rethrows any Error unchanged and wraps
                // every other throwable in BootstrapMethodError, itself a LinkageError.
                linkage = CallSiteLinkage.keep( 0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCount(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 0, null, ex);
            }
        }
        try {
            // The cast and the argument types must match the site's type exactly, which site() has
            // already checked against typeCount().
            return (int)((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked or not, so no throws clause is needed; the throw
            // keyword lets the method end without a return value.
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Resolves the handle to the private bootstrap method, kept in cell 1 and shared by every
     * helper; a reflective failure is turned into a matching LinkageError through failure() and
     * cached, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic(iQ.class, "", typeBootstrap()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
               linkage = CallSiteLinkage.keep( 1, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Describes bootstrap's own signature, (Lookup, String, MethodType, String) returning Object;
     * findStatic needs an exact match.
     */
    private static MethodType typeBootstrap() {final Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class}; return MethodType.methodType(Object.class, parameterTypes);}
    private static MethodType typeCount() {final Class<?>[] parameterTypes = {Object.class}; return MethodType.methodType(int.class, parameterTypes);}
    /**
     * Cell 2 has the same (Object)int shape as cell 0 but a site of its own, so the two may link
     * to different targets.
     */
    private static int callIsEmpty(Object receiver) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeCount(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 2, null, ex);
            }
        }
        try {
            return (int)((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 3, shape (Object, long)boolean; typeContains() is reused by cells 8, 9 and 10, each of
     * which links a separate site.
     */
    private static boolean callContains(Object receiver, long arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 3, null, ex);
            }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeContains() {final Class<?>[] parameterTypes = {Object.class, long.class}; return MethodType.methodType(boolean.class, parameterTypes);}
    /**
     * Cell 4, shape (Object)long[]; the result is cast back to long[] by c().
     */
    private static long[] callToArray(Object receiver) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToArray(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 4, null, ex);
            }
        }
        try {
            return (long[])((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeToArray() {final Class<?>[] parameterTypes = {Object.class}; return MethodType.methodType(long[].class, parameterTypes);}
    /**
     * Cell 5, shape (Object, long[])long[]; the caller's dest array is passed through as the
     * second argument.
     */
    private static long[] callToArrayInto(Object receiver, long[] arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToArrayInto(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 5, null, ex);
            }
        }
        try {
            return (long[])((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeToArrayInto() {final Class<?>[] parameterTypes = {Object.class, long[].class}; return MethodType.methodType(long[].class, parameterTypes);}
    /**
     * Cell 6, shape (Object, int)void; no result is read, and invokeExact as a bare statement
     * matches the void return type.
     */
    private static void callRemoveAt(Object receiver, int arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRemoveAt(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 6, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeRemoveAt() {final Class<?>[] parameterTypes = {Object.class, int.class}; return MethodType.methodType(void.class, parameterTypes);}
    /**
     * Cell 7, shape (Object)long; the Long is the only argument, not a receiver, so this site
     * needs no map.
     */
    private static long callUnbox(Object arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeUnbox(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 7, null, ex);
            }
        }
        try {
            return (long)((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeUnbox() {final Class<?>[] parameterTypes = {Object.class}; return MethodType.methodType(long.class, parameterTypes);}
    /**
     * Cells 8, 9 and 10 share typeContains() but are linked separately, giving each of the three
     * containment checks its own site.
     */
    private static boolean callHasMember(Object receiver, long arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 8, null, ex);
            }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static boolean callHasKey(Object receiver, long arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 9, null, ex);
            }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static boolean callHasLong(Object receiver, long arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 10, null, ex);
            }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 11, shape (long)Long; used to box each key before asking the collection in
     * c(Collection).
     */
    private static Long callBox(long arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBox(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 11, null, ex);
            }
        }
        try {
            return (Long)((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeBox() {final Class<?>[] parameterTypes = {long.class}; return MethodType.methodType(Long.class, parameterTypes);}
    /**
     * Cell 12, shape (long[])void; d(long[]) passes the caller's array straight through.
     */
    private static void callSort(long[] arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeSort(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 12, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeSort() {final Class<?>[] parameterTypes = {long[].class}; return MethodType.methodType(void.class, parameterTypes);}
    /**
     * Cell 13, shape (long[], long)int; d(long[]) treats only a negative result as a key to
     * remove.
     */
    private static int callBinarySearch(long[] arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBinarySearch(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 13, null, ex);
            }
        }
        try {
            return (int)((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeBinarySearch() {final Class<?>[] parameterTypes = {long[].class, long.class}; return MethodType.methodType(int.class, parameterTypes);}
    /**
     * Cell 14 has the same shape as cell 6 but is linked separately for d(long[]).
     */
    private static void callRemoveSlot(Object receiver, int arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeRemoveAt(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 14, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 15, shape (Object)long, the unboxing step in d(Collection).
     */
    private static long callUnboxKey(Object arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeUnbox(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 15, null, ex);
            }
        }
        try {
            return (long)((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 16, shape (Object)void, with the map as the only argument.
     */
    private static void callClear(Object arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeClear(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 16, null, ex);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeClear() {final Class<?>[] parameterTypes = {Object.class}; return MethodType.methodType(void.class, parameterTypes);}
    /**
     * Cell 17, shape (Object, Object)boolean, used by a(procedure); its result is returned as is.
     */
    private static boolean callForEach(Object arg0, Object arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPair(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 17, null, ex);
            }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeObjectPair() {final Class<?>[] parameterTypes = {Object.class, Object.class}; return MethodType.methodType(boolean.class, parameterTypes);}
    /**
     * Cell 18 has the same shape as cell 17 but is linked separately for toString; its boolean
     * result is ignored there.
     */
    private static boolean callForEachWith(Object arg0, Object arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPair(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 18, null, ex);
            }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 19, shape (Object, Object)StringBuilder; toString ignores the returned builder and
     * keeps using buf.
     */
    private static StringBuilder callAppend(Object arg0, Object arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 19, null, ex);
            }
        }
        try {
            return (StringBuilder)((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeAppend() {final Class<?>[] parameterTypes = {Object.class, Object.class}; return MethodType.methodType(StringBuilder.class, parameterTypes);}
    /**
     * Cell 20, the last of the 21 cells, shape (Object)String.
     */
    private static String callToString(Object arg0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get( 20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep( 20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToString(), ""), null);
            } catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep( 20, null, ex);
            }
        }
        try {
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType typeToString() {final Class<?>[] parameterTypes = {Object.class}; return MethodType.methodType(String.class, parameterTypes);}
    /**
     * Pairs a linked value with the LinkageError from linking it; exactly one of the two is set in
     * every cell the helpers fill.
     */
    private static final class CallSiteLinkage {
        /**
         * Sized for cells 0 to 20; a new helper needs its own index inside this range.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(21);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet writes only into an empty cell, so when threads race the first stored
         * entry wins and each caller returns that same entry, even if its own attempt produced a
         * different one.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the cached error on every call, so a site that failed to link fails the same
         * way each time instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals callerType
         * exactly; Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, MethodHandles.Lookup lookup, String callerName, MethodType callerType, String encoded) {
            try {
                Object object = bootstrap.invokeWithArguments(lookup, callerName, callerType, encoded);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(callerType)) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Like site() but for a single value: rejects a bootstrap with fewer than two parameters
         * or without Lookup first, then passes the result through an identity handle of
         * callerType, which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, MethodHandles.Lookup lookup, String callerName, Class<?> callerType, String encoded) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity(callerType);
                Object object = bootstrap.invokeWithArguments(lookup, callerName, callerType, encoded);
                return identity.invoke(object);
            } catch (Error e) {
                throw e;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IncompatibleClassChangeError is the default and each later matching check
         * replaces it.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException)
          error = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException)
          error = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException)
          error = new NoSuchFieldError(ex.getMessage());

        // The cause is the exception's own cause when present, else the exception itself, so the
        // root failure stays attached.
        error.initCause(ex.getCause() == null ? ex : ex.getCause());

        return error;
      }

        /**
         * Throws ex unchanged through an unchecked cast to T; with T given as RuntimeException at
         * each call, checked throwables escape without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T)ex;
        }
    }

}
