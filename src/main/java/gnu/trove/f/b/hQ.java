/*
 * Exposes the short values held by an hJ owner as an i_2 collection backed directly by that owner,
 * so reads and removals act on the owner's storage rather than on a copy. Most members forward to
 * call sites that are linked lazily, each stored in its own slot of Linkage$.cells and invoked
 * with the owner as the first argument. The removal methods read the owner's value array v and
 * slot-state array q_2 directly and remove by slot index. Adding is refused, while removal and
 * retain go through c(short) or through the remove method of a fresh hP iterator. The static part
 * decodes a call-site description, builds the method handle, and caches either the linked site or
 * its failure so that later calls reuse it.
 */
package gnu.trove.f.b;

import gnu.trove.i_2;
import gnu.trove.d.ar;
import gnu.trove.g.as;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hQ implements i_2
{
    /**
     * Backing owner, shared with every iterator this view creates; it is fixed at construction and
     * all reads and removals go through it.
     */
    final hJ b;

    protected hQ(hJ owner) {
        this.b = owner;
    }

    /**
     * Each call builds a new hP over the owner, so every iteration starts fresh; the retain
     * methods below rely on that iterator's remove to delete from the owner.
     */
    public ar b() {
        return new hP( b, this.b );
    }

    /**
     * Returns whatever the call site in cell 0 yields for the owner; that site is linked with type
     * (Object)short.
     */
    public short a() {
        return site$0(b);
    }

    public int size() {
        return site$1(b);
    }

    /**
     * True exactly when the int from the cell-3 call site is zero; any non-zero value, negative
     * included, counts as non-empty.
     */
    public boolean isEmpty() {
         return 0 == site$2(b);
    }

    /**
     * Membership is answered by the cell-4 site, given the owner and the unboxed value.
     */
    public boolean a(short entry) {
        return site$3(b, entry);
    }

    /**
     * Both array forms forward to their call sites and cast the result back to short[]; the second
     * also passes the caller's dest array through unchanged.
     */
    public short[] c() {
        return (short[]) site$4(b);
    }

    public short[] a(final short[] dest)
    {
        return (short[]) site$5(b, dest);
    }

    /**
     * The view accepts no additions: this method and the bulk add overloads that take a
     * Collection, an i_2 or a short[] all throw UnsupportedOperationException.
     */
    public boolean b(short entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes at most one slot: the scan runs from the last index down to 0 and stops at the first
     * live slot holding entry, so the value found nearest the end is the one handed to site$6.
     */
    public boolean c(short entry)
    {
        short[] set = this.b.v;
        // Read in step with set, so used must be at least as long as set; used[i] is the state of
        // slot i.
        byte[] used = this.b.q_2;
        int i = set.length;
        while(i-- > 0)
            if ( used[ i ] != 0 && used[ i ] != 2 && entry == set[ i ])
	            {
		            site$6(this.b, i);
		            return true;
	            }
        return false;
    }

    /**
     * Checks containment element by element and stops at the first failure, so a non-Short element
     * or a missing value returns false at once; an empty collection returns true.
     */
    public boolean a(Collection<?> collection) {
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (o instanceof Short) {
                // Unboxes through the cell-8 site before testing membership, so a null element
                // gets no special handling here.
                short ko = site$7((Short) o);
                if (site$8(b, ko))
                    continue;
                return false;
            } else
                return false;
        }
        return true;
    }

    /**
     * Same all-or-nothing test as the Collection overload, but it walks the other collection's
     * primitive iterator and skips boxing.
     */
    public boolean a(i_2 collection) {
        ar iter = collection.b();
        while (iter.hasNext()) {
            if (site$9(b, iter.a()))
                continue;
            return false;
        }
        return true;
    }

    /**
     * Returns true only when every value in array passes the cell-11 membership test; an empty
     * array returns true and a null array fails on its length.
     */
    public boolean b(short[] array) {
        short[] values = array;
        int count = values.length;
        for (int index = 0; index < count; index++) {
            short key = values[index];
            if (site$10(b, key))
                continue;
            return false;
        }

        return true;
    }

    public boolean b(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    public boolean b(i_2 collection) {
        throw new UnsupportedOperationException();
    }

    public boolean c(short[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps only values found in collection: each of this view's values is boxed through site$11,
     * and if collection.contains rejects it, it is removed through the iterator; an empty
     * collection therefore removes every value, and the result reports whether anything was
     * removed.
     */
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        ar iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(site$11(iter.a())))
	            {
		            iter.remove();
		            modified = true;
	            }
        }
        return modified;
    }

    public boolean c(i_2 collection) {
        // Retaining against itself cannot drop anything, so it returns false without iterating,
        // which also avoids removing while reading from the same collection.
        if (this == collection)
            return false;
        boolean modified = false;
        ar iter = b();
        while (iter.hasNext()) {
            // Membership in the other collection is tested with its a(short).
            if (!collection.a(iter.a()))
	            {
		            iter.remove();
		            modified = true;
	            }
        }
        return modified;
    }

    /**
     * Retains only the values present in array, working on the owner's slots directly instead of
     * through an iterator.
     */
    public boolean d(short[] array) {
        boolean changed = false;
        // Receives the caller's array itself before any lookup on it is made.
        site$12(array);
        short[] set = b.v;
        byte[] states = b.q_2;

        for (int i = set.length; i-- > 0;)
	        {
		        // Only slots whose state is exactly 1 are examined, and a negative result from
		        // site$13 for the slot's value sends that slot index to site$14; for example, a
		        // slot holding 7 with site$13(array, 7) returning -3 is removed.
		        if (states[i] == 1 && site$13(array, set[i]) < 0)
			        {
				        site$14(b, i);
				        changed = true;
			        }
	        }

        return changed;
    }

    /**
     * Removes every Short in collection by calling c(short) once per element, silently skipping
     * elements of any other type; the result is true if at least one call removed something.
     */
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        Iterator iter = collection.iterator();
        do {
            if (!iter.hasNext())
                break;
            Object element = iter.next();
            // The instanceof test runs before the unboxing site, so a non-Short never reaches
            // site$15.
            if ((element instanceof Short) && c(site$15((Short) element)))
                changed = true;
        } while (true);
        return changed;
    }

    public boolean d(i_2 collection) {
        // Removing all of itself empties the owner through clear() and returns true, even when it
        // was already empty, without iterating while removing.
        if (this == collection)
	        {
		        clear();
		        return true;
	        } else
	        {
		        boolean changed = false;
		        ar iter = collection.b();
		        while (iter.hasNext())
		        {
			        // Each value from the other collection removes at most one matching slot, per
			        // c(short).
			        if (c(iter.a()))
				        changed = true;
		        }

		        return changed;
	        }
    }

    /**
     * Walks array from its last index to index 0, removing each value once through c(short); an
     * empty array leaves the owner alone and returns false.
     */
    public boolean e(short[] array) {
        boolean changed = false;
        int i = array.length;
        do {
            if (i-- <= 0)
                break;
            if (c(array[i]))
                changed = true;
        } while (true);
        return changed;
    }

    public void clear() {
        // Clearing affects the owner itself, so every other view of the same owner sees it empty.
        site$16( this.b );
    }

    /**
     * Hands the owner and the procedure to the cell-18 site and returns its boolean unchanged.
     */
    public boolean a(as    procedure) {
        return site$17(b, procedure);
    }

    public String toString() {
        // The buffer starts with text from bX$dz.y; site$18 then walks the owner with an hR that
        // holds this view and the buffer, site$19 appends more text from bX$dz.y, and site$20
        // turns the buffer into the result.
        final StringBuilder buf = new StringBuilder( bX$dz.y(""));
        site$18( b, new hR(this, buf));
        site$19(buf, bX$dz.y(""));
        return site$20(buf);
    }

      /**
       * Bootstrap routine: it decodes info with a key taken from name, resolves the named class
       * and method through caller, and returns a constant call site adapted to type; name needs at
       * least eight characters, and a shorter one throws inside the try and ends in
       * BootstrapMethodError.
       */
      private static Object Dc(MethodHandles.Lookup caller, String name, MethodType type, String info)
  {
    int index = 0;
    Object result = null;
    Exception ouch = null;
    
    // Index is set to 2 at the start of the first pass, so the body runs once; an exception leaves
    // the loop and reaches the BootstrapMethodError below.
    while (index == 0)
    {
      try
      {
        index = 2;
        int a0;
        int a1;
        int b0;
        int b1;
        int[] k;
        a0 = a1 = b0 = b1 = 0;
        k = new int[4];
        
        char cs[] = name.toCharArray();
        // Each key word packs two chars of name, the higher-index char in the upper 16 bits; for
        // example, chars 'A' (0x41) and 'B' (0x42) at indexes 0 and 1 give k[0] = 0x00420041.
        k[0] = cs[1] << 16 | cs[0];
        k[1] = cs[3] << 16 | cs[2];
        k[2] = cs[5] << 16 | cs[4];
        k[3] = cs[7] << 16 | cs[6];

        cs = info.toCharArray();
        for (int i = 0, l = cs.length; i < l; i++)
        {
          // Every eighth character, starting with index 0, the four running ints are stirred again
          // through 48 rounds that use the key and the round number, so each block of eight chars
          // uses fresh values.
          if (i % 8 == 0)
          {
            for (int n = 0; n <= 47; n++)
            {
              a1 += (a0 + k[n % 4] + n) + ((a0 << 6) ^ (a0 >> 8));
              a0 += (a1 + k[n % 4] + n) + ((a1 << 6) ^ (a1 >> 8));
              b1 += (b0 + k[n % 4] + n) + ((b0 << 6) ^ (b0 >> 8));
              b0 += (b1 + k[n % 4] + n) + ((b1 << 6) ^ (b1 >> 8));
            }
          }
          
          // Each char is XORed with the low 16 bits of one running int; positions i%8 equal to 0,
          // 2, 4 and 6 take the upper halves of a0 or b0 by shifting right 16, and the others use
          // a1 or b1 directly.
          switch(i % 8)
          {
            case 0: cs[i] ^= a0 >> 16; break;
            case 1: cs[i] ^= a1; break;
            case 2: cs[i] ^= b0 >> 16; break;
            case 3: cs[i] ^= b1; break;
            case 4: cs[i] ^= a0 >> 16; break;
            case 5: cs[i] ^= a1; break;
            case 6: cs[i] ^= b0 >> 16; break;
            case 7: cs[i] ^= b1; break;
          }
        }

        // decoded layout: [0] invoke kind, [1] owner length, owner, method name length, method name, descriptor
        Class<?> c = Class.forName(new String(cs, 2, cs[1]));
        
        MethodHandle m;
        // A decoded kind of 184 selects a static lookup and any other kind a virtual one; the
        // method name starts right after its length char, and the descriptor takes the rest of the
        // decoded chars.
        switch(cs[0])
        {
          case 184:
            m = caller.findStatic(
                c,
                new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                MethodType.fromMethodDescriptorString(
                    new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)),
                    hQ.class.getClassLoader()
                )
            );
            break;
          default: m = caller.findVirtual(
              c, 
              new String(cs, cs[1] + 3, cs[cs[1] + 2]),
              MethodType.fromMethodDescriptorString(
                  new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)),
                  hQ.class.getClassLoader()
              )
          );
        }
    
    
        // asType adapts the found handle to the exact type requested, which Linkage$.site later
        // checks against the type it passed in.
        return new ConstantCallSite(m.asType(type));
      }
      catch (Exception e)
      {
        ouch = e;
      }
    }

    // Reached only after a caught exception; the original exception is not attached as cause here.
    throw new BootstrapMethodError();
  }

  /**
   * Links lazily: the first caller builds the call site in cell 0, or records the LinkageError,
   * and every later call reads the cached cell; the target is invoked with invokeExact, so type$1,
   * (Object)short, must match this call's shape exactly.
   */
  @SuppressWarnings("unused")
  private static short site$0(Object object) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(0);
    
    // Several threads may get here at once; keep publishes only the first result, so all of them
    // end up with the same site.
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                0,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$1(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        // A link failure is cached too, so each later call rethrows the same error from
        // linkage.get() instead of linking again.
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(0, null, e);
      }
    }

    try
    {
      return (short) ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      // pass rethrows t unchanged, checked exceptions included, while the throw keyword lets the
      // compiler see the method end.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Finds the bootstrap handle once: a static method of hQ with the shape given by type$0, cached
   * in cell 1 and shared by every site in this class.
   */
  private static MethodHandle handle$0()
  {
    Linkage$ linkage;
    linkage = Linkage$.cells.get(1);
    
    if (null == linkage)
    {
      try
      {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(
            1,
            lookup.findStatic(hQ.class, "", type$0()),
            null
        );
      }
      catch (ReflectiveOperationException e)
      {
        // Reflective lookup failures are turned into the matching LinkageError by failure, so the
        // cell caches an error that get() can throw.
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(
            1, null, gnu.trove.f.b.hQ.Linkage$.failure(e));
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(1, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  /**
   * Shape of the bootstrap method: lookup, name, requested type and an info string, returning
   * Object.
   */
  private static MethodType type$0()
  {
    Class<?>[] pts;
    
    pts = 
        new Class<?>[] {
              MethodHandles.Lookup.class,
              String.class,
              MethodType.class,
              String.class
        };
        
    return MethodType.methodType(Object.class, pts);
  }

  /**
   * Shared by the sites in cells 0, 8 and 16, each taking one Object and returning a primitive
   * short.
   */
  private static MethodType type$1() {
    Class pts[] = {
	    Object.class
    };
    return MethodType.methodType(Short.TYPE, pts);
  }

  /**
   * Cell 2, type (Object)int; its result is returned by size() unchanged.
   */
  @SuppressWarnings("unused")
  private static int site$1(Object object) {
    Linkage$ linkage;
    linkage = Linkage$.cells.get( 2 );
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                2,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$2(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(2, null, e);
      }
    }

    try
    {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Also used by site$2 in cell 3, since both take the owner and return int.
   */
  private static MethodType type$2() {
    Class pts[] = {
	    Object.class
    };
    return MethodType.methodType(Integer.TYPE, pts);
  }

  /**
   * Cell 3 site; isEmpty compares its result with zero.
   */
  @SuppressWarnings("unused")
  private static int site$2(Object object) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(3);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                3,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$2(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(3, null, e);
      }
    }

    try
    {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 4, type (Object, short)boolean; the short is passed primitive, with no boxing.
   */
  @SuppressWarnings("unused")
  private static boolean site$3(Object object, short value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(4);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                4,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$3(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(4, null, e);
      }
    }

    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$3() {
    Class pts[] = {
	    Object.class, Short.TYPE
    };
    return MethodType.methodType(Boolean.TYPE, pts);
  }

  /**
   * Cell 5, returning short[] from the owner alone; the cast in c() matches the declared return
   * type of type$4.
   */
  @SuppressWarnings("unused")
  private static short[] site$4(Object object) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(5);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                5,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$4(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(5, null, e);
      }
    }

    try
    {
      return (short[]) ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$4() {
    Class pts[] = {
	    Object.class
    };
    return MethodType.methodType(short[].class, pts);
  }

  /**
   * Cell 6 passes the caller's dest array and returns whatever array the target gives back.
   */
  @SuppressWarnings("unused")
  private static short[] site$5(Object object, short[] value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(6);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                6,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$5(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(6, null, e);
      }
    }

    try
    {
      return (short[]) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$5() {
    Class pts[] = {
	    Object.class, short[].class
    };
    return MethodType.methodType(short[].class, pts);
  }

  /**
   * Cell 7, invoked for its effect only; it takes the owner and a slot index found by the scan in
   * c(short).
   */
  private static void site$6(Object object, int value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(7);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                7,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$6(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(7, null, e);
      }
    }

    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Void result with an int argument; cell 15 reuses this same shape.
   */
  private static MethodType type$6() {
    Class pts[] = {
	    Object.class, Integer.TYPE
    };
    return MethodType.methodType(Void.TYPE, pts);
  }

  /**
   * Cell 8 unboxes a Short for a(Collection); a null argument goes to the target unchecked.
   */
  @SuppressWarnings("unused")
  private static short site$7(Object object) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(8);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                8,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$1(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(8, null, e);
      }
    }

    try
    {
      return (short) ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cells 9, 10 and 11 share type$3 but are linked separately, each with its own cached site.
   */
  @SuppressWarnings("unused")
  private static boolean site$8(Object object, short value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(9);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                9,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$3(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(9, null, e);
      }
    }

    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  @SuppressWarnings("unused")
  private static boolean site$9(Object object, short value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(10);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                10,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$3(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(10, null, e);
      }
    }

    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  @SuppressWarnings("unused")
  private static boolean site$10(Object object, short value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(11);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                11,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$3(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(11, null, e);
      }
    }

    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 12 boxes a primitive short into a Short for the contains check in c(Collection).
   */
  private static Short site$11(short value) {
    Linkage$ linkage;
    linkage = Linkage$.cells.get( 12 );
    if (null == linkage) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linkage = Linkage$.keep(12, Linkage$.site(handle$0(), lookup, "", type$7(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(12, null, e);
        }
    }
    try {
        return (Short) ((CallSite) linkage.get()).getTarget().invokeExact(value);
    } catch (Throwable t) {
        throw Linkage$.pass(t);
    }
  }

  private static MethodType type$7() {
    Class pts[] = {
	    Short.TYPE
    };
    return MethodType.methodType(Short.class, pts);
  }

  /**
   * Cell 13 takes only the array and returns nothing; d(short[]) calls it once before its scan.
   */
  private static void site$12(short[] array) {
    Linkage$ linkage;
    linkage = Linkage$.cells.get(13);
    if (null == linkage) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linkage = Linkage$.keep(13, Linkage$.site(handle$0(), lookup, "", type$8(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(13, null, e);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(array);
    } catch (Throwable t) {
        throw Linkage$.pass(t);
    }
  }

  private static MethodType type$8() {
    Class pts[] = {
	    short[].class
    };
    return MethodType.methodType(Void.TYPE, pts);
  }

  /**
   * Cell 14 returns an int for an array and a value; d(short[]) reads only its sign.
   */
  private static int site$13(short[] array, short value) {
    Linkage$ linkage;
    linkage = Linkage$.cells.get(14);
    if (null == linkage) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linkage = Linkage$.keep(14, Linkage$.site(handle$0(), lookup, "", type$9(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(14, null, e);
        }
    }
    try {
        return (int) ((CallSite) linkage.get()).getTarget().invokeExact(array, value);
    } catch (Throwable t) {
        throw Linkage$.pass(t);
    }
  }

  private static MethodType type$9() {
    Class pts[] = {
	    short[].class, Short.TYPE
    };
    return MethodType.methodType(Integer.TYPE, pts);
  }

  /**
   * Cell 15 has the same shape as cell 7 and is called with slot indexes whose state is exactly 1.
   */
  private static void site$14(Object object, int value) {
    Linkage$ linkage;
    linkage = Linkage$.cells.get(15);
    if (null == linkage) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linkage = Linkage$.keep(15, Linkage$.site(handle$0(), lookup, "", type$6(), ""), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(15, null, e);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    } catch (Throwable t) {
        throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 16 unboxes each Short element for d(Collection).
   */
  @SuppressWarnings("unused")
  private static short site$15(Object object) {
    Linkage$ linkage;
    linkage = Linkage$.cells.get( 16 );
    if (null == linkage) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linkage = Linkage$.keep(16, Linkage$.site(handle$0(), lookup, "", type$1(), "" ), null);
        } catch (LinkageError e) {
            linkage = Linkage$.keep(16, null, e);
        }
    }
    try {
        return (short) ( (CallSite) linkage.get( )).getTarget( ).invokeExact( object );
    } catch (Throwable t) {
        throw Linkage$.pass( t );
    }
  }

  /**
   * Cell 17 performs clear() on the owner; its type$10 declares no result.
   */
  @SuppressWarnings("unused")
  private static void site$16(Object object) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(17);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                17,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$10(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(17, null, e);
      }
    }

    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$10() {
    Class pts[] = {
	    Object.class
    };
    return MethodType.methodType(Void.TYPE, pts);
  }

  /**
   * Cell 18 takes the owner and a procedure and returns a boolean; both are typed as Object at the
   * site.
   */
  @SuppressWarnings("unused")
  private static boolean site$17(Object object, Object value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(18);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                18,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$11(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(18, null, e);
      }
    }

    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$11() {
    Class pts[] = {
	    Object.class, Object.class
    };
    return MethodType.methodType(Boolean.TYPE, pts);
  }

  /**
   * Cell 19 shares type$11 with cell 18 and is called with the owner and an hR in toString.
   */
  @SuppressWarnings("unused")
  private static boolean site$18(Object object, Object value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(19);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                19,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$11(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(19, null, e);
      }
    }

    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 20 takes two Objects and returns a StringBuilder; toString discards that result.
   */
  @SuppressWarnings("unused")
  private static StringBuilder site$19(Object object, Object value) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(20);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                20,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$12(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(20, null, e);
      }
    }

    try
    {
      return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(object, value);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$12() {
    Class pts[] = {
	    Object.class, Object.class
    };
    return MethodType.methodType(StringBuilder.class, pts);
  }

  /**
   * Cell 21 turns the builder into the String returned by toString.
   */
  @SuppressWarnings("unused")
  private static String site$20(Object object) {
    Linkage$ linkage;
    
    linkage = Linkage$.cells.get(21);
    
    if (null == linkage)
    {
      try
      {
        linkage =
            gnu.trove.f.b.hQ.Linkage$.keep(
                21,
                gnu.trove.f.b.hQ.Linkage$.site(
                    handle$0(),
                    MethodHandles.lookup(),
                    "",
                        type$13(),
                    ""
                ),
                null
            );
      }
      catch (LinkageError e)
      {
        linkage = gnu.trove.f.b.hQ.Linkage$.keep(21, null, e);
      }
    }

    try
    {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(object);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$13() {
    Class pts[] = {
	    Object.class
    };
    return MethodType.methodType(String.class, pts);
  }

  /**
   * Holds either a linked value or the LinkageError from trying to link it; instances are
   * immutable once built and are shared through cells.
   */
  private static final class Linkage$ {
      /**
       * Twenty-two slots, one per cached item: cell 0 for site$0, cell 1 for the bootstrap handle,
       * and cell N+1 for each later site$N up to cell 21.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
      final Object value;
      final LinkageError error;
      Linkage$(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }
      /**
       * Publishes a result only if the cell is still empty and always returns what the cell holds,
       * so a losing thread's result is dropped in favour of the first one stored.
       */
      static Linkage$ keep(int cell, Object value, LinkageError ex){
          Linkage$ keep = new Linkage$(value, ex);
          cells.compareAndSet(cell, null, keep);
          return cells.get(cell);
      }

      Object get() {
          // A cached failure is thrown again on every access, so a cell that failed to link never
          // retries.
          if (error != null) throw error;
          return value;
      }
      /**
       * Runs the bootstrap with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals arguments[2], the requested type; Errors pass through
       * unchanged and anything else is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bsm, Object... arguments) {
          try {
              Object result = bsm.invokeWithArguments(arguments);
              if (!(result instanceof CallSite)) throw new ClassCastException();
              if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
              return result;
          } catch (Error ex) {
              throw ex;
          } catch (Throwable ex) {
              throw new BootstrapMethodError(ex);
          }
      }
      /**
       * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters, then passes its result through an identity handle typed by the Class in
       * arguments[2], which fails if the result does not fit that class.
       */
      static Object constant(MethodHandle bsm, Object... arguments) {
          try {
              if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
              Object result = bsm.invokeWithArguments(arguments);
              MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
              return (identity).invoke(result);
          } catch (Error ex) {
              throw ex;
          } catch (Throwable ex) {
              throw new BootstrapMethodError(ex);
          }
      }

      /**
       * An existing LinkageError cause is returned as is; otherwise the exception type picks the
       * error, with IncompatibleClassChangeError for any type not listed, and the new error's
       * cause is the original cause or, if none, the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
          if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
          LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
          if (ex instanceof IllegalAccessException) result = new IllegalAccessError(ex.getMessage());
          if (ex instanceof NoSuchMethodException) result = new NoSuchMethodError(ex.getMessage());
          if (ex instanceof NoSuchFieldException) result = new NoSuchFieldError(ex.getMessage());
          result.initCause(ex.getCause() == null ? ex : ex.getCause());
          return result;
      }

      /**
       * The unchecked cast to T is erased, so any Throwable is thrown unchanged without being
       * declared; the RuntimeException return type only lets callers write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
          throw (T)ex;
      }
  }
}
