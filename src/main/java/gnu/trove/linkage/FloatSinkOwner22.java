/*
 * Exposes the values held by a dX object as a TFloatCollection on which every add variant throws
 * UnsupportedOperationException, while queries, retention and removal act on the backing object.
 * Most operations reach that object through private static helpers; each links a call site the
 * first time it is used, through the bootstrap method, keeps it in one of 22 shared atomic cells,
 * and then invokes its target with exact types. remove and retainAll(float[]) instead scan the
 * backing arrays v and q_2 directly and call a helper only to drop a slot. The methods with
 * single-letter names forward to the named collection methods. A LinkageError raised while linking
 * is cached in its cell as well, so every later call through that helper rethrows the same error.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.ef;
import gnu.trove.f.b.dX;
import gnu.trove.TFloatCollection;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.procedure.TFloatProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatSinkOwner22 implements TFloatCollection, gnu.trove.f_2 {

  /**
   * Backing object shared by every method: its arrays v and q_2 are read directly by remove and
   * retainAll(float[]), and it is the first argument of every static helper that touches it.
   */
  final dX set;

  /**
   * Keeps the reference as given, so changes made through this view are made to paramPairWriter
   * and changes to it show here.
   */
  public FloatSinkOwner22(dX paramPairWriter) {
    this.set = paramPairWriter;
  }

  @Override
  public TFloatIterator iterator() {
    // Hands the backing object to eb in both constructor positions; b() builds the same object.
    return new eb(this.set, this.set);
  }

  @Override
  public float getNoEntryValue() {
    return noEntryValue(this.set);
  }

  @Override
  public int size() {
    return sizeOf(this.set);
  }

  @Override
  public boolean isEmpty() {
    // Derived from sizeCount, which is linked through its own cell (3), not from size(), which
    // uses cell 2.
    return 0 == sizeCount(this.set);
  }

  @Override
  public boolean contains(float paramFloat) {
    return containsKey(this.set, paramFloat);
  }

  @Override
  public float[] toArray() {
    // The helper's declared return type is already float[], so this cast does not change the
    // value.
    return (float[])toArray(this.set);
  }

  @Override
  public float[] toArray(float[] paramArrayOfFloat) {
    return (float[])toArrayInto(this.set, paramArrayOfFloat);
  }

  @Override
  public boolean add(float paramFloat) {
    // Each add path, including b(float), b(Collection), c(float[]) and b(f_2), ends in this
    // exception or one like it.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(float paramFloat) {
    // Reads both arrays once; v and q_2 are indexed together, so the byte at q_2[i] gives the
    // state of the value at v[i].
    float[] arrayOfFloat1 = this.set.v;
    byte[] arrayOfByte = this.set.q_2;
    int i = arrayOfFloat1.length;
    // Scans from the last slot down to slot 0; on an empty backing array the loop body never runs
    // and the result is false.
    while (i-- > 0) {
      // Slots whose state byte is 0 or 2 are skipped even if v holds an equal value there. The
      // comparison uses ==, so NaN never matches and 0.0f matches -0.0f.
      if ((arrayOfByte[i] != 0) && (arrayOfByte[i] != 2) && (paramFloat == arrayOfFloat1[i])) {
        // Only the first match found from the top is removed, so at most one slot goes per call
        // even if the value appears more than once.
        removeAt(this.set, i);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> paramCollection) {
    // An empty collection yields true, because the loop never runs.
    Iterator localIterator = paramCollection.iterator();
    while (localIterator.hasNext()) {
      Object localObject = localIterator.next();
      // Any element that is not a Float, null included, makes the whole answer false at once
      // rather than being skipped.
      if ((localObject instanceof Float))
      {
        float f = unboxFloat((Float)localObject);
        if (!containsFromCollection(this.set, f))
          return false;
      }
      else {
        return false;
      }
    }return true;
  }

  @Override
  public boolean containsAll(TFloatCollection paramTFloatCollection) {
    // Stops at the first value of paramTFloatCollection that the backing object does not hold; an
    // empty argument yields true.
    TFloatIterator localFloatIterator = paramTFloatCollection.iterator();
    while (localFloatIterator.hasNext())
      if (!containsFromIterator(this.set, localFloatIterator.next()))
        return false;
    return true;
  }

  @Override
  public boolean containsAll(float[] paramArrayOfFloat) {
    // Each array entry is checked through cell 11, not through contains(); an empty array yields
    // true.
    for (float f : paramArrayOfFloat) {
      if (!containsFromArray(this.set, f))
        return false;
    }
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends Float> paramCollection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(TFloatCollection paramTFloatCollection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(float[] paramArrayOfFloat) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> paramCollection) {
    // Values are boxed with boxFloat before the Collection lookup, so paramCollection.contains
    // sees Float objects; any value it does not report is dropped through the iterator's own
    // remove.
    boolean bool = false;
    TFloatIterator localFloatIterator = iterator();
    while (localFloatIterator.hasNext())
      if (!paramCollection.contains(boxFloat(localFloatIterator.next()))) {
        localFloatIterator.remove();
        bool = true;
      }
    return bool;
  }

  @Override
  public boolean retainAll(TFloatCollection paramTFloatCollection) {
    // A collection always holds all of its own values, so retaining against itself changes nothing
    // and reports false without scanning.
    if (this == paramTFloatCollection)
      return false;
    boolean bool = false;
    TFloatIterator localFloatIterator = iterator();
    while (localFloatIterator.hasNext())
      if (!paramTFloatCollection.contains(localFloatIterator.next())) {
        localFloatIterator.remove();
        bool = true;
      }
    return bool;
  }

  @Override
  public boolean retainAll(float[] paramArrayOfFloat) {
    boolean bool = false;
    // Hands the caller's own array to sortArray before the binarySearch checks below. Any change
    // that call makes is made to the argument the caller passed in.
    sortArray(paramArrayOfFloat);
    float[] arrayOfFloat = this.set.v;
    byte[] arrayOfByte = this.set.q_2;
    // Walks the slots from the top down, like remove(float), so removing slot i does not disturb
    // the slots still to be visited.
    int i = arrayOfFloat.length;
    while (i-- > 0)
      if ((arrayOfByte[i] == 1) && (binarySearch(paramArrayOfFloat, arrayOfFloat[i]) < 0)) {
        removeIndex(this.set, i);
        bool = true;
      }
    return bool;
  }

  @Override
  public boolean removeAll(Collection<?> paramCollection) {
    // The flag turns true as soon as any single element is removed, so a partial removal still
    // reports true.
    boolean bool = false;
    Iterator localIterator = paramCollection.iterator();
    while (localIterator.hasNext()) {
      Object localObject = localIterator.next();
      // Elements that are not Float, null included, are skipped silently; here they do not abort
      // the call as they do in containsAll.
      if ((localObject instanceof Float))
        if (remove(unboxFloatItem((Float)localObject)))
          bool = true;
    }
    return bool;
  }

  @Override
  public boolean removeAll(TFloatCollection paramTFloatCollection)
  {
    // Removing a collection from itself empties it. This returns true even when the collection was
    // already empty.
    if (this == paramTFloatCollection) {
		clear();
      return true;
    }
    boolean bool = false;
    TFloatIterator localFloatIterator = paramTFloatCollection.iterator();
    while (localFloatIterator.hasNext())
      if (remove(localFloatIterator.next()))
        bool = true;
    return bool;
 }

  @Override
  public boolean removeAll(float[] paramArrayOfFloat) {
    boolean bool = false;
    // Each array entry calls remove(float) once. A value listed twice therefore removes up to two
    // matching slots, one per entry.
    int i = paramArrayOfFloat.length;
    while (i-- > 0)
      if (remove(paramArrayOfFloat[i]))
        bool = true;
    return bool;
  }

  @Override
  public void clear() {
    // Empties the backing object itself, so every other view on the same dX also sees it empty.
    clearSet(this.set);
  }

  @Override
  public boolean forEach(TFloatProcedure paramTFloatProcedure) {
    return forEachValue(this.set, paramTFloatProcedure);
  }

  @Override
  public gnu.trove.d.H b() {
    // Builds the same object as iterator(), typed as gnu.trove.d.H.
    return new eb(this.set, this.set);
  }

  @Override
  public float a() {
    return getNoEntryValue();
  }

  @Override
  public boolean a(float paramFloat) {
    return contains(paramFloat);
  }

  @Override
  public float[] c() {
    return toArray();
  }

  @Override
  public float[] a(float[] paramArrayOfFloat) {
    return toArray(paramArrayOfFloat);
  }

  @Override
  public boolean b(float paramFloat) {
    return add(paramFloat);
  }

  @Override
  public boolean c(float paramFloat) {
    return remove(paramFloat);
  }

  @Override
  public boolean a(Collection<?> paramCollection) {
    return containsAll(paramCollection);
  }

  @Override
  public boolean a(gnu.trove.f_2 paramCollection) {
    // Passes the array that paramCollection.c() returns to the float[] form of containsAll.
    return containsAll(paramCollection.c());
  }

  @Override
  public boolean b(float[] paramArrayOfFloat) {
    return containsAll(paramArrayOfFloat);
  }

  @Override
  public boolean b(Collection<? extends Float> paramCollection) {
    return addAll(paramCollection);
  }

  @Override
  public boolean b(gnu.trove.f_2 paramCollection) {
    // Throws directly rather than forwarding, unlike the other add variants, which go through add
    // or addAll.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(float[] paramArrayOfFloat) {
    return addAll(paramArrayOfFloat);
  }

  @Override
  public boolean c(Collection<?> paramCollection) {
    return retainAll(paramCollection);
  }

  @Override
  public boolean c(gnu.trove.f_2 paramCollection) {
    return retainAll(paramCollection.c());
  }

  @Override
  public boolean d(float[] paramArrayOfFloat) {
    return retainAll(paramArrayOfFloat);
  }

  @Override
  public boolean d(Collection<?> paramCollection) {
    return removeAll(paramCollection);
  }

  @Override
  public boolean d(gnu.trove.f_2 paramCollection) {
    // The self check comes before paramCollection.c() is called, so removing this collection from
    // itself clears it and returns true.
    if (this == paramCollection) {
      clear();
      return true;
    }
    return removeAll(paramCollection.c());
  }

  @Override
  public boolean e(float[] paramArrayOfFloat) {
    return removeAll(paramArrayOfFloat);
  }

  @Override
  public boolean a(gnu.trove.g.I paramProcedure) {
    return forEachValue(this.set, paramProcedure);
  }

  @Override
  public String toString() {
    // The builder is seeded with the string bX$dz.y returns, elements are appended by the ef
    // procedure, and a second bX$dz.y string is appended last.
    StringBuilder localStringBuilder = new StringBuilder(bX$dz.y(""));
    // ef receives both this view and the builder; the boolean result of forEachEntry is ignored.
    forEachEntry(this.set, new ef(this, localStringBuilder));
	append(localStringBuilder, bX$dz.y(""));
    return builderToString(localStringBuilder);
  }

  // Decodes owner class, member name and descriptor from the second string, keyed by the first,
  // and binds the resulting handle as a constant call site.
  private static Object bootstrap(MethodHandles.Lookup paramLookup, String paramString1, MethodType paramMethodType, String paramString2)
  {
    // The loop flag is set to 2 at the top of the try, so the body runs exactly once. If an
    // exception is caught, the loop still ends and control falls through to the final throw.
    int j = 0;
    Object localCallSite = null; int i = 0; Exception localException = null;
    while (j == 0) {
      try {
        j = 2;
        int i2 = 0;int i3 = 0;int i4 = 0; int i5 = 0;
        int[] arrayOfInt = new int[4];
        char[] arrayOfChar1 = paramString1.toCharArray();

        // Packs the first eight chars of paramString1 into four ints, two chars per int with the
        // odd-indexed char in the high 16 bits. A key shorter than eight chars throws inside the
        // try and ends in BootstrapMethodError.
        arrayOfInt[0] = (arrayOfChar1[1] << '\020' | arrayOfChar1[0]);
        arrayOfInt[1] = (arrayOfChar1[3] << '\020' | arrayOfChar1[2]);
        arrayOfInt[2] = (arrayOfChar1[5] << '\020' | arrayOfChar1[4]);
        arrayOfInt[3] = (arrayOfChar1[7] << '\020' | arrayOfChar1[6]);
        char[] arrayOfChar2 = paramString2.toCharArray();
        int n = arrayOfChar2.length;
        // Decodes paramString2 in place, one char at a time. Its length sets how many chars are
        // processed; the key length does not.
        for (int m = 0; m < n; m++) {
          // At the start of every block of eight chars the four state words are stirred for 48
          // rounds, each round mixing in one packed key int chosen by the round index. The state
          // is never reset, so each block depends on all the blocks before it.
          if (m % 8 == 0)
            for (i = 0; i <= 47; i++) {
              i3 += (i2 + ((i2 << 6 ^ i2 >> 8) + (arrayOfInt[(i % 4)] + i)));
              i2 += (i3 + ((i3 << 6 ^ i3 >> 8) + (arrayOfInt[(i % 4)] + i)));
              i5 += (i4 + ((i4 << 6 ^ i4 >> 8) + (arrayOfInt[(i % 4)] + i)));
              i4 += (i5 + ((i5 << 6 ^ i5 >> 8) + (arrayOfInt[(i % 4)] + i)));
            }
          // Each position in the block XORs its char with one state word: positions 0 and 4 use
          // the top half of i2, 2 and 6 the top half of i4, and the odd positions the low 16 bits
          // of i3 and i5, since the char cast keeps only 16 bits.
          switch (m % 8) {
          case 0:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i2 >> 16); break;
          case 1:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i3); break;
          case 2:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i4 >> 16); break;
          case 3:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i5); break;
          case 4:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i2 >> 16); break;
          case 5:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i3); break;
          case 6:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i4 >> 16); break;
          case 7:
            arrayOfChar2[m] = (char)(arrayOfChar2[m] ^ i5);
          }
        }

        // The decoded chars are laid out as a kind char, a class-name length, the class name, a
        // member-name length, the member name, and then the method descriptor to the end. For
        // example, with arrayOfChar2[1] = 5 and arrayOfChar2[7] = 3, the class name is chars 2 to
        // 6, the name is chars 8 to 10, and the descriptor starts at char 11.
        Class localClass = Class.forName(new String(arrayOfChar2, 2, arrayOfChar2[1]));
        MethodHandle localMethodHandle;
        switch (arrayOfChar2[0]) { case '\u00b8':
          localMethodHandle = paramLookup.findStatic(localClass, new String(arrayOfChar2, arrayOfChar2[1] + 3, arrayOfChar2[(arrayOfChar2[1] + 2)]), MethodType.fromMethodDescriptorString(new String(arrayOfChar2, arrayOfChar2[1] + arrayOfChar2[(arrayOfChar2[1] + 2)] + 3, arrayOfChar2.length - (arrayOfChar2[1] + arrayOfChar2[(arrayOfChar2[1] + 2)] + 3)), FloatSinkOwner22.class.getClassLoader()));
          break;
        default:
          // Both branches read the descriptor with this class's loader, so the types it names must
          // be visible to that loader.
          localMethodHandle = paramLookup.findVirtual(localClass, new String(arrayOfChar2, arrayOfChar2[1] + 3, arrayOfChar2[(arrayOfChar2[1] + 2)]), MethodType.fromMethodDescriptorString(new String(arrayOfChar2, arrayOfChar2[1] + arrayOfChar2[(arrayOfChar2[1] + 2)] + 3, arrayOfChar2.length - (arrayOfChar2[1] + arrayOfChar2[(arrayOfChar2[1] + 2)] + 3)), FloatSinkOwner22.class.getClassLoader()));
        }

        // asType adapts the handle to the requested call-site type, which CallSiteLink.link then
        // checks for an exact match. Wrapping it in a ConstantCallSite fixes the target for good.
        return new ConstantCallSite(localMethodHandle.asType(paramMethodType));
      } catch (Exception localException3) {
        localException = localException3;
      }
    }
    // Only a failure on the single pass reaches this line. The caught exception is not attached,
    // so the thrown BootstrapMethodError has no cause.
    Exception localException2 = localException; throw new BootstrapMethodError();
  }

  /**
   * The pattern shared by every helper: read the fixed cell, link on the first call and store the
   * result or the LinkageError, then call the target. Each helper owns a distinct index from 0 to
   * 21 (1 is used by bootstrapHandle), and the MethodType passed to link must match the exact
   * argument and result types used at invokeExact.
   */
  private static float noEntryValue(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(0);
    // Two threads may both see null and both link, but store keeps only the first value set, and
    // both threads then use that one.
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(0, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToFloat(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        // A linking failure is kept in the cell, so later calls rethrow the same error from get()
        // instead of linking again.
        localCallSiteLink = CallSiteLink.store(0, null, localLinkageError);
      }
    try
    {
      // invokeExact needs the static types here, (Object) to float, to equal the target's type
      // exactly; changing the cast or the argument type would raise WrongMethodTypeException.
      return (float)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      // Any throwable from the target, checked ones included, leaves unwrapped through pass.
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to the bootstrap method itself, so the reflective lookup runs once
    // for all helpers.
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(1);
    if (localCallSiteLink == null)
      try {
		// Looked up with bootstrapType, the four-argument shape (Lookup, String, MethodType,
		// String) returning Object that matches bootstrap's signature.
		MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(FloatSinkOwner22.class, "", bootstrapType());
        localCallSiteLink = CallSiteLink.store(1, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException) {
        // A failed lookup is turned into a LinkageError by failure, so the cell and its callers
        // deal only with LinkageError.
        localCallSiteLink = CallSiteLink.store(1, null, CallSiteLink.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError) {
        localCallSiteLink = CallSiteLink.store(1, null, localLinkageError);
      }
    // Throws the cached error if the lookup failed; the helpers then catch it as a LinkageError
    // and cache it in their own cells too.
    return (MethodHandle)localCallSiteLink.get();
  }

  private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }); }

  private static MethodType objectToFloat() {
    return MethodType.methodType(Float.TYPE, new Class[] { Object.class });
  }

  /**
   * Same shape as noEntryValue, using cell 2 and an (Object) to int target.
   */
  private static int sizeOf(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(2);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(2, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(2, null, localLinkageError);
      }
    try
    {
      return (int)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectToInt() {
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
  }

  /**
   * Kept separate from sizeOf with its own cell (3), although the target type is the same.
   */
  private static int sizeCount(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(3);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(3, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(3, null, localLinkageError);
      }
    try
    {
      return (int)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  /**
   * Cells 4, 9, 10 and 11 all link (Object, float) to boolean targets, but each caches its own
   * call site.
   */
  private static boolean containsKey(Object paramObject, float paramFloat) {
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(4);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(4, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectFloatToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(4, null, localLinkageError);
      }
    try
    {
      return (boolean)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectFloatToBoolean() {
    return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Float.TYPE });
  }

  /**
   * The array returned comes straight from the target; this helper makes no copy.
   */
  private static float[] toArray(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(5);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(5, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToFloatArray(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(5, null, localLinkageError);
      }
    try
    {
      return (float[])((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectToFloatArray() {
    return MethodType.methodType(float[].class, new Class[] { Object.class });
  }

  /**
   * Both the backing object and the caller's array are forwarded, and whatever array the target
   * returns is passed back unchanged.
   */
  private static float[] toArrayInto(Object paramObject, float[] paramArrayOfFloat) {
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(6);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(6, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectFloatArrayToFloatArray(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(6, null, localLinkageError);
      }
    try
    {
      return (float[])((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramArrayOfFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectFloatArrayToFloatArray() {
    return MethodType.methodType(float[].class, new Class[] { Object.class, float[].class });
  }

  /**
   * Cells 7 and 15 link the same (Object, int) to void shape; remove(float) uses this one and
   * retainAll(float[]) uses removeIndex.
   */
  private static void removeAt(Object paramObject, int paramInt) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(7);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(7, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(7, null, localLinkageError);
      }
    try {
      ((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramInt);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectIntToVoid() {
    return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
  }

  /**
   * Used only after an instanceof Float check, so the argument is never null or of another type
   * here.
   */
  private static float unboxFloat(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(8);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(8, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToFloat(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(8, null, localLinkageError);
      }
    try
    {
      return (float)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static boolean containsFromCollection(Object paramObject, float paramFloat) {
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(9);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(9, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectFloatToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(9, null, localLinkageError);
      }
    try
    {
      return (boolean)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static boolean containsFromIterator(Object paramObject, float paramFloat) {
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(10);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(10, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectFloatToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(10, null, localLinkageError);
      }
    try
    {
      return (boolean)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static boolean containsFromArray(Object paramObject, float paramFloat) {
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(11);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(11, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectFloatToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(11, null, localLinkageError);
      }
    try
    {
      return (boolean)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  /**
   * The only helper whose target takes a primitive float and returns a boxed Float.
   */
  private static Float boxFloat(float paramFloat) {
    CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(12);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(12, CallSiteLink.link(localObject, MethodHandles.lookup(), "", floatToFloatBox(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(12, null, localLinkageError);
      }
    try
    {
      return (Float)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType floatToFloatBox() {
    return MethodType.methodType(Float.class, new Class[] { Float.TYPE });
  }

  /**
   * Takes the caller's array directly, so any change the target makes is visible to whoever passed
   * it in.
   */
  private static void sortArray(float[] paramArrayOfFloat) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(13);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(13, CallSiteLink.link(localObject, MethodHandles.lookup(), "", floatArrayToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(13, null, localLinkageError);
      }
    try {
      ((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramArrayOfFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType floatArrayToVoid() {
    return MethodType.methodType(Void.TYPE, new Class[] { float[].class });
  }

  /**
   * Its result is read only by its sign: negative means the value counts as absent in
   * retainAll(float[]).
   */
  private static int binarySearch(float[] paramArrayOfFloat, float paramFloat) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(14);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(14, CallSiteLink.link(localObject, MethodHandles.lookup(), "", floatArrayFloatToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(14, null, localLinkageError);
      }
    try
    {
      return (int)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramArrayOfFloat, paramFloat);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType floatArrayFloatToInt() {
    return MethodType.methodType(Integer.TYPE, new Class[] { float[].class, Float.TYPE });
  }

  /**
   * Reached only for slots whose state byte is 1.
   */
  private static void removeIndex(Object paramObject, int paramInt) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(15);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(15, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(15, null, localLinkageError);
      }
    try {
      ((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject, paramInt);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  /**
   * Serves removeAll(Collection); its own cell (16) is separate from unboxFloat's (8).
   */
  private static float unboxFloatItem(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(16);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(16, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToFloat(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(16, null, localLinkageError);
      }
    try
    {
      return (float)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  /**
   * Shared by clear() and the self cases of removeAll and d(f_2).
   */
  private static void clearSet(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(17);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(17, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(17, null, localLinkageError);
      }
    try {
      ((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectToVoid() {
    return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
  }

  /**
   * forEach(TFloatProcedure) and a(gnu.trove.g.I) both route here, so both procedure types travel
   * as plain Object.
   */
  private static boolean forEachValue(Object paramObject1, Object paramObject2) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(18);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(18, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(18, null, localLinkageError);
      }
    try
    {
      return (boolean)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject1, paramObject2);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectObjectToBoolean() {
    return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Object.class });
  }

  /**
   * Used only by toString to feed each element to the ef procedure.
   */
  private static boolean forEachEntry(Object paramObject1, Object paramObject2) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(19);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(19, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(19, null, localLinkageError);
      }
    try
    {
      return (boolean)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject1, paramObject2);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  /**
   * The StringBuilder returned is not used by toString, which keeps its own reference.
   */
  private static StringBuilder append(Object paramObject1, Object paramObject2) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(20);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(20, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(20, null, localLinkageError);
      }
    try
    {
      return (StringBuilder)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject1, paramObject2);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectObjectToStringBuilder() {
    return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
  }

  /**
   * Produces the final String from the builder assembled in toString.
   */
  private static String builderToString(Object paramObject) { CallSiteLink localCallSiteLink = (CallSiteLink)CallSiteLink.cells.get(21);
    if (localCallSiteLink == null)
      try {
        MethodHandle localObject = bootstrapHandle();
        localCallSiteLink = CallSiteLink.store(21, CallSiteLink.link(localObject, MethodHandles.lookup(), "", objectToString(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLink = CallSiteLink.store(21, null, localLinkageError);
      }
    try
    {
      return (String)((CallSite)localCallSiteLink.get()).getTarget().invokeExact(paramObject);
    } catch (Throwable localThrowable) {
      throw CallSiteLink.pass(localThrowable);
    } }

  private static MethodType objectToString() {
    return MethodType.methodType(String.class, new Class[] { Object.class });
  }

  // Holds each linked call site, or the error from linking it, once per cell index.
  private static final class CallSiteLink
  {
    /**
     * One cell per helper index, 0 to 21; a null cell means that helper has not linked yet.
     */
    static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(22);
    /**
     * Either a CallSite or, in cell 1, the bootstrap MethodHandle; it is null when error is set.
     */
    final Object value;
    final LinkageError error;

    CallSiteLink(Object paramObject, LinkageError paramLinkageError) { this.value = paramObject;
      this.error = paramLinkageError; }

    static CallSiteLink store(int paramInt, Object paramObject, LinkageError paramLinkageError) {
      // compareAndSet from null makes the first stored record permanent; a later store for the
      // same index keeps the earlier record and returns it.
      cells.compareAndSet(paramInt, null, new CallSiteLink(paramObject, paramLinkageError));
      return (CallSiteLink)cells.get(paramInt);
    }

    /**
     * A stored error is thrown on every read, so a failed link never falls back to value.
     */
    Object get() { if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * Invokes the bootstrap handle with the lookup, name, call-site type and data string. The
     * result must be a CallSite whose target type equals paramArrayOfObject[2], the requested
     * MethodType.
     */
    static Object link(MethodHandle paramMethodHandle, Object... paramArrayOfObject) {
      try {
        Object localObject = paramMethodHandle.invokeWithArguments(paramArrayOfObject);
        // A bootstrap result of any other kind is rejected, and the ClassCastException is then
        // wrapped as BootstrapMethodError below.
        if (!(localObject instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)localObject).getTarget().type().equals(paramArrayOfObject[2]))
          throw new WrongMethodTypeException();
        return localObject;
      }
      catch (Error localError) {
        // Errors, LinkageError among them, pass through as they are so callers can cache them;
        // every other throwable is wrapped in BootstrapMethodError.
        throw localError;
      } catch (Throwable localThrowable) {
        throw new BootstrapMethodError(localThrowable);
      }
    }

    /**
     * Calls a bootstrap-shaped handle and passes its result through an identity handle for the
     * class held in paramArrayOfObject[2]. A result of a different type fails that conversion and
     * becomes BootstrapMethodError.
     */
    static Object constant(MethodHandle paramMethodHandle, Object... paramArrayOfObject)
    {
      try
      {
        // The handle must take at least two parameters, the first being MethodHandles.Lookup,
        // before it is invoked.
        if ((paramMethodHandle.type().parameterCount() < 2) || 
          (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)paramArrayOfObject[2]).invoke(paramMethodHandle.invokeWithArguments(paramArrayOfObject)); } catch (Error localError) {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException) {
      // A cause that is already a LinkageError is returned as it is.
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError))
        return (LinkageError)paramReflectiveOperationException.getCause();
      // IncompatibleClassChangeError is the default; IllegalAccessException, NoSuchMethodException
      // and NoSuchFieldException each replace it with the matching error, keeping the message.
      Object localObject = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof IllegalAccessException))
        localObject = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof NoSuchMethodException))
        localObject = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof NoSuchFieldException))
        localObject = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      ((LinkageError)localObject).initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      // The error's cause is the original cause when one exists, otherwise the exception itself.
      return (LinkageError)localObject;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable paramThrowable) throws T
    {
      // The unchecked cast lets checked throwables escape without being wrapped. Callers write
      // throw pass(t), so the compiler treats the path as ending here even though no value is ever
      // returned.
      throw (T) paramThrowable;
    }
  }
}
