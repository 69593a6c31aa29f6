/*
 * A set view over a key-space object, where membership tests and removals go to two abstract
 * methods that subclasses supply. Size, emptiness, clearing and growing an array for toArray are
 * each forwarded through a lazily linked call site. The first use of such an operation runs this
 * class's bootstrap, which turns the call site name and an encoded string into a class, a method
 * name and a descriptor, then binds that method as a constant call site. The resulting call site,
 * or the linkage error from building it, is stored in one slot of a shared atomic array and reused
 * on every later call.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.s;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Adding is not supported; the view only reads, removes and clears through the key-space held in
 * hash.
 */
public abstract class KeySetView2<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {

  /**
   * The key-space associated with this view.
   */
  final s hash;

  /**
   * The key-space is stored as given; size, isEmpty and clear pass it unchanged to their linked
   * call sites.
   */
  public KeySetView2(final s hash) {
    this.hash = hash;
  }

  // Implementation Methods

  /**
   * Removes the key corresponding to this key from the key-space associated with this view.
   *
   * @param  key the key that should be removed from the key-space.
   *
   * @return the result reported by the key-space.
   */
  public abstract boolean removeKey(E key);

  /**
   * Tests whether the key-space associated with this view holds this key.
   *
   * @param  key the key to look up in the key-space.
   *
   * @return the result reported by the key-space.
   */
  public abstract boolean containsKey(E key);

  // Internal Keyset Methods

  /**
   * See {@link Set#contains(Object)}.
   */
  @Override()
  @SuppressWarnings("unchecked")
  public boolean contains(final Object val)
  {
    // Because generics are erased, the unchecked cast never fails here, so a value of any type
    // reaches containsKey.
    return containsKey((E)val);
  }

  /**
   * See {@link Set#remove(Object)}.
   */
  @Override()
  @SuppressWarnings("unchecked")
  public boolean remove(final Object val)
  {
    return removeKey((E)val);
  }

  /**
   * See {@link Set#clear()}.
   */
  @Override()
  public void clear()
  {
    // Clearing is whatever the clear call site resolves to, invoked with the key-space as its only
    // argument.
    clearSite(hash);
  }

  /**
   * See {@link Set#add(Object)}.
   */
  @Override()
  public boolean add(final E val)
  {
    // The view cannot insert keys, so every add is rejected.
    throw new UnsupportedOperationException();
  }

  /**
   * See {@link Set#size()}.
   */
  @Override()
  public int size()
  {
    // The count comes from the linked size call site, applied to the key-space.
    return sizeSite(hash);
  }

  /**
   * See {@link Set#toArray()}.
   */
  @Override()
  public Object[] toArray()
  {
    // The array is sized from size() before iterating, so the iterator is expected to yield
    // exactly that many keys.
    final Object[] out = new Object[size()];
    final Iterator<E> iter = iterator();
    for (int i=0; iter.hasNext(); ++i)
      out[i] = iter.next();
    return(out);
  }

  /**
   * See {@link Set#toArray(Object[])}.
   */
  @Override()
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] out)
  {
    int size;
    // The caller's array is reused when it is large enough; otherwise the array's class goes
    // through the class call site and then the copyOf call site with the needed size. For example,
    // a size of 3 with a length-5 array fills slots 0 to 2, while a length-2 array is replaced by
    // the call site's result.
    out = (size=size()) <= out.length ? out : (T[])copyOfSite(classSite(out.getClass()),size);
    int i = 0;
    final Iterator<E> iter = iterator();
    while (i<size)
      out[i++] = (T)iter.next();
    // As Set#toArray(Object[]) requires, the slot just past the last key is nulled when the array
    // has room, e.g. slot 3 for size 3 and length 5.
    if (out.length > size)
      out[size] = null;
    return(out);
  }

  /**
   * See {@link Set#isEmpty()}.
   */
  @Override()
  public boolean isEmpty()
  {
    // Emptiness is read from the linked isEmpty call site rather than derived from size().
    return isEmptySite(hash);
  }

  /**
   * See {@link Set#addAll(Collection)}.
   */
  @Override()
  public boolean addAll(final Collection<? extends E> coll)
  {
    // Bulk insertion is rejected for the same reason as add.
    throw new UnsupportedOperationException();
  }

  /**
   * See {@link Set#retainAll(Collection)}.
   */
  @Override()
  public boolean retainAll(final Collection<?> coll)
  {
    // Removal goes through the iterator, so this only works when iterator() supports remove.
    boolean changed = false;
    final Iterator<E> iter = iterator();
    while (iter.hasNext())
      if (!coll.contains(iter.next()))
      {
        iter.remove();
        changed = true;
      }

    return(changed);
  }


  // Inner Call Site Linkage Method
  // Decodes the target class, method name and descriptor from the encoded string,
  // keyed by the call site name, and binds the resolved method as a constant call site.
  private static Object bootstrap(final MethodHandles.Lookup lkp, final String nme, final MethodType typ, String func)
  {
    // The loop runs at most once: ph is set to 2 once decoding starts, and any exception sets it
    // to 1, which ends the loop and falls through to a BootstrapMethodError without a cause.
    MethodHandle mh = null; int ph = 0; final Exception pe = null; Call_Site: for (Exception xe = pe; ph == 0;) { try {
      int m1, m2, m3, m4;
      int[] v1 = new int[4]; String nm = nme;
      // The first eight chars of the call site name are packed two per int into four key words, so
      // a shorter name throws and the bootstrap fails.
      v1[0] = (nm.charAt(1) << 16) | nm.charAt(0);
      v1[1] = (nm.charAt(3) << 16) | nm.charAt(2);
      v1[2] = (nm.charAt(5) << 16) | nm.charAt(4);
      v1[3] = (nm.charAt(7) << 16) | nm.charAt(6);
      // The encoded string is decoded in place in this char array.
      char[] ft = func.toCharArray(); ph = 2;
       m1 = 0; m2 = 0; m3 = 0; m4 = 0;
       for (int ix = 0, sz = ft.length; ix < sz; ++ix)
       {
           // At the start of every block of eight chars, 48 mixing rounds advance the four
           // accumulators, so each block is XORed with fresh values derived from the key words.
           if (ix % 8 == 0) {
           for (int i = 0; i <= 47; i++){
             // Accumulators are plain ints, so sums overflow and wrap silently; that wrapping is
             // part of the mixing.
             m2 += m1 + ((m1 << 6) ^ (m1 >> 8)) + (v1[i % 4] + i);
             m1 += m2 + ((m2 << 6) ^ (m2 >> 8)) + (v1[i % 4] + i);
             m4 += m3 + ((m3 << 6) ^ (m3 >> 8)) + (v1[i % 4] + i);
             m3 += m4 + ((m4 << 6) ^ (m4 >> 8)) + (v1[i % 4] + i);
           }
          };
           // Each char is XORed with one accumulator, taking the upper half for m1 and m3 and the
           // lower 16 bits for m2 and m4, since a char keeps only 16 bits. After decoding, ft[0]
           // chooses findStatic or findVirtual, ft[1] gives the length of the class name starting
           // at index 2, the char after the name gives the method name length, and the rest is the
           // method descriptor.
           switch (ix % 8) {
             case 0: ft[ix] ^= m1 >> 16; break;
             case 1: ft[ix] ^= m2; break;
             case 2: ft[ix] ^= m3 >> 16; break;
             case 3: ft[ix] ^= m4; break;
             case 4: ft[ix] ^= m1 >> 16; break;
             case 5: ft[ix] ^= m2; break;
             case 6: ft[ix] ^= m3 >> 16; break;
             case 7: ft[ix] ^= m4; break;
           }
           }; Class<?> cls = Class.forName(new String(ft, 2, ft[1])); switch(ft[0]) { case '\270': mh = lkp.findStatic(cls, new String(ft, ft[1] + 3, ft[ft[1] + 2]), MethodType.fromMethodDescriptorString(new String(ft, ft[1] + ft[ft[1] + 2] + 3, ft.length - (ft[1] + ft[ft[1] + 2] + 3)), KeySetView2.class.getClassLoader())); break; default: mh = lkp.findVirtual(cls, new String(ft, ft[1] + 3, ft[ft[1] + 2]), MethodType.fromMethodDescriptorString(new String(ft, ft[1] + ft[ft[1] + 2] + 3, ft.length - (ft[1] + ft[ft[1] + 2] + 3)), KeySetView2.class.getClassLoader())); } mh = mh.asType(typ);
         }
         catch (Exception _xe) {
           // Any failure in decoding, class loading or lookup ends up here, including a descriptor
           // or name that does not decode to a valid one.
           xe = _xe; ph = 1; continue Call_Site;
         }
         // The resolved handle has already been adapted with asType to the requested call site
         // type, so invokeExact callers must use exactly that type.
         return new ConstantCallSite(mh);
      }; throw new BootstrapMethodError();
  }


  // Operational Call Site Dispatch Methods
  private static void clearSite( Object a1 ) {
    // Slot 0 of the shared array holds the clear call site, or the error from linking it.
    final CallSiteLinkage site;
    { CallSiteLinkage v0;
      if ((v0 = CallSiteLinkage.cells.get(0)) == null) {
        try {
          // The bootstrap handle, this class's lookup, a name, the call site type and an encoded
          // string become the bootstrap's four arguments.
          v0 = CallSiteLinkage.keep(0,
                                    CallSiteLinkage.site(bootstrapHandle(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         clearType(),
                                                         ""),
                                    null);
        } catch (LinkageError je) {
          // A linkage failure is stored, so every later clear rethrows the same error without
          // linking again.
          v0 = CallSiteLinkage.keep(0,
                                    null,
                                    je );
        }
      }
      site = v0;
    }

    // Any throwable, checked or not, is rethrown unwrapped through pass.
    try { ((CallSite)site.get()).getTarget().invokeExact(a1); } catch (Throwable $t) {throw CallSiteLinkage.pass($t);}
  }

  // Bootstrap Method Handle Lookup
  private static MethodHandle bootstrapHandle() {
    final CallSiteLinkage site;
    { CallSiteLinkage v0;
      // Slot 1 caches the handle to this class's bootstrap method, which is shared by all five
      // call sites.
      if ((v0 = CallSiteLinkage.cells.get(1)) == null) {
        try {
          v0 = CallSiteLinkage.keep(1,
                                    MethodHandles.lookup().findStatic(KeySetView2.class,
                                                                      "",
                                                                      bootstrapType()),
                                    null);
        } catch (ReflectiveOperationException re) {
          // A reflective lookup failure is turned into the matching LinkageError before it is
          // stored.
          v0 = CallSiteLinkage.keep(1,
                                    null,
                                    CallSiteLinkage.failure(re));
        } catch (LinkageError je) {
          v0 = CallSiteLinkage.keep(1,
                                    null,
                                    je );
        }
      }
      site = v0;
    }

    return (MethodHandle)site.get();
  }

  // Operational Call Site Type Description Methods
  private static MethodType bootstrapType() {
    // This type has to match bootstrap's parameters (Lookup, String, MethodType, String) and its
    // Object result for findStatic to succeed.
    return MethodType.methodType(Object.class,
                                 new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }

  // Operational Call Site Type Description Methods
  private static MethodType clearType() {
    // Void result with one Object argument, matching clearSite's invokeExact call.
    return MethodType.methodType(void.class,
                                 new Class<?>[] { Object.class });
  }

  // Operational Call Site Dispatch Methods
  private static int sizeSite( Object a1 ) {
    final CallSiteLinkage site;
    { CallSiteLinkage v0;
      // Slot 2 caches the size call site.
      if ((v0 = CallSiteLinkage.cells.get(2)) == null) {
        try {
          v0 = CallSiteLinkage.keep(2,
                                    CallSiteLinkage.site(bootstrapHandle(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         sizeType(),
                                                         ""),
                                    null);
        } catch (LinkageError je) {
          v0 = CallSiteLinkage.keep(2,
                                    null,
                                    je );
        }
      }
      site = v0;
    }

    // The (int) cast fixes the return type that invokeExact uses, and it must equal sizeType's int
    // result.
    try { return (int)((CallSite)site.get()).getTarget().invokeExact(a1); } catch (Throwable $t) {throw CallSiteLinkage.pass($t);}
  }

  // Operational Call Site Type Description Methods
  private static MethodType sizeType() {
    return MethodType.methodType(int.class,
                                 new Class<?>[] { Object.class });
  }

  // Operational Call Site Dispatch Methods
  private static Object copyOfSite( Object a1, int size ) {
    final CallSiteLinkage site;
    { CallSiteLinkage v0;
      // Slot 3 caches the copyOf call site used by toArray(T[]).
      if ((v0 = CallSiteLinkage.cells.get(3)) == null) {
        try {
          v0 = CallSiteLinkage.keep(3,
                                    CallSiteLinkage.site(bootstrapHandle(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         copyOfType(),
                                                         ""),
                                    null);
        } catch (LinkageError je) {
          v0 = CallSiteLinkage.keep(3,
                                    null,
                                    je );
        }
      }
      site = v0;
    }

    // The (Object) cast and the int argument must match copyOfType exactly.
    try { return (Object)((CallSite)site.get()).getTarget().invokeExact(a1, size); } catch (Throwable $t) {throw CallSiteLinkage.pass($t);}
  }

  // Operational Call Site Type Description Methods
  private static MethodType copyOfType() {
    return MethodType.methodType(Object.class,
                                 new Class<?>[] { Object.class, int.class });
  }

  // Operational Call Site Dispatch Methods
  private static Class<?> classSite( Object a1 ) {
    final CallSiteLinkage site;
    { CallSiteLinkage v0;
      // Slot 4 caches the class call site, which maps the caller's array class to the value passed
      // to copyOf.
      if ((v0 = CallSiteLinkage.cells.get(4)) == null) {
        try {
          v0 = CallSiteLinkage.keep(4,
                                    CallSiteLinkage.site(bootstrapHandle(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         classType(),
                                                         ""),
                                    null);
        } catch (LinkageError je) {
          v0 = CallSiteLinkage.keep(4,
                                    null,
                                    je );
        }
      }
      site = v0;
    }

    // The Class result type must match classType exactly for invokeExact.
    try { return (Class<?>)((CallSite)site.get()).getTarget().invokeExact(a1); } catch (Throwable $t) {throw CallSiteLinkage.pass($t);}
  }

  // Operational Call Site Type Description Methods
  private static MethodType classType() {
    return MethodType.methodType(Class.class,
                                 new Class<?>[] { Object.class });
  }

  // Operational Call Site Dispatch Methods
  private static boolean isEmptySite( Object a1 ) {
    final CallSiteLinkage site;
    { CallSiteLinkage v0;
      // Slot 5 caches the isEmpty call site.
      if ((v0 = CallSiteLinkage.cells.get(5)) == null) {
        try {
          v0 = CallSiteLinkage.keep(5,
                                    CallSiteLinkage.site(bootstrapHandle(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         isEmptyType(),
                                                         ""),
                                    null);
        } catch (LinkageError je) {
          v0 = CallSiteLinkage.keep(5,
                                    null,
                                    je );
        }
      }
      site = v0;
    }

    // The (boolean) cast matches isEmptyType's boolean result.
    try { return (boolean)((CallSite)site.get()).getTarget().invokeExact(a1); } catch (Throwable $t) {throw CallSiteLinkage.pass($t);}
  }

  // Operational Call Site Type Description Methods
  private static MethodType isEmptyType() {
    return MethodType.methodType(boolean.class,
                                 new Class<?>[] { Object.class });
  }

  // Inner Class Call Site Linkage Method
  private static final class CallSiteLinkage {

    // Inner Value Methods
    static Object constant(MethodHandle bsm, Object... args) {
      try {
          if (bsm.type().parameterCount() < 2
          ||  MethodHandles.Lookup.class != bsm.type().parameterType(0)) {
              throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (final Error e) {
          throw e;
      } catch (final Throwable t) {
          throw new BootstrapMethodError(t);
      }
    }

    /**
     * Runs the bootstrap with the arguments lookup, name, type and encoded string, so args[2] is
     * the requested MethodType.
     */
    static Object site(MethodHandle bsm, Object... args) {
        try {
            final Object res = bsm.invokeWithArguments(args);
            if (!(res instanceof CallSite)) {
                throw new ClassCastException();
            } else if (!((CallSite)res).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return res;
        } catch (final Error e) {
            throw e;
        } catch (final Throwable t) {
            // Checked failures are wrapped as BootstrapMethodError, a LinkageError, so the
            // callers' LinkageError handlers catch them.
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without wrapping; declaring a
     * RuntimeException return lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }


    // Inner Constants
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);

    /**
     * When this is non-null, get throws it instead of returning value.
     */
    final LinkageError error;

    /**
     * Either a CallSite or a MethodHandle, depending on the slot.
     */
    final Object value;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the matching error is
     * built, with IncompatibleClassChangeError as the fallback.
     */
    static LinkageError failure(ReflectiveOperationException re) {
      if (re.getCause() instanceof LinkageError) {
          return (LinkageError)re.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(re.getMessage());
      if (re instanceof IllegalAccessException)
          err = new IllegalAccessError(re.getMessage());
      if (re instanceof NoSuchMethodException)
          err = new NoSuchMethodError(re.getMessage());
      if (re instanceof NoSuchFieldException)
          err = new NoSuchFieldError(re.getMessage());
      // The new error keeps the root cause when there is one, and otherwise the reflective
      // exception itself.
      err.initCause(null != re.getCause()? re.getCause(): re);
      return err;
    }

    /**
     * Stored errors are thrown on every call, so a failed link keeps failing instead of retrying.
     */
    Object get() {
      if (null != error)
        throw error;
      return value;
    }

    static CallSiteLinkage keep(int idx, Object a, LinkageError b) {
      // compareAndSet lets only the first result stored in a slot win; a thread that loses a race
      // drops its own result and returns the stored one.
      cells.compareAndSet(idx,null,new CallSiteLinkage(a,b));
      return cells.get(idx);
    }
  }
}
