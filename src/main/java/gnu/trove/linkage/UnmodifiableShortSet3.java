/*
 * Exposes a short collection over a delegate object and refuses every add operation with
 * UnsupportedOperationException. Queries and removals go to the delegate, either by reading its
 * arrays directly or through private static helpers. Each helper has its own slot in
 * CallSiteLinkage.cells, links a call site on first use through the bootstrap handle cached in
 * slot 1, and then invokes the cached target with exact types. The bootstrap method decodes an
 * owner class, method name and descriptor from the call site's name and string argument, and binds
 * them into a constant call site. The bulk remove methods all funnel through remove(short), which
 * changes the delegate.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.jb;
import gnu.trove.f.b.iU;
import gnu.trove.TShortCollection;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.procedure.TShortProcedure;
import gnu.trove.c.a.aa;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class UnmodifiableShortSet3
  implements TShortCollection
{
  /**
   * Every query and removal acts on this one object, so a change made through another holder of
   * the same reference is seen here too.
   */
  final iU delegate;
  
  /**
   * Stores the given reference rather than a copy, so the wrapper reflects the delegate's later
   * state.
   */
  UnmodifiableShortSet3(iU source)
  {
    this.delegate = source;
  }
  
  @Override
  public TShortIterator iterator()
  {
    // The retainAll variants that take a collection drop elements through this iterator's
    // remove().
    return new jc(this);
  }
  
  @Override
  public short getNoEntryValue()
  {
    // Reads the delegate's field r directly instead of going through a linked call.
    return this.delegate.r;
  }
  
  @Override
  public int size()
  {
    return callSize(this.delegate);
  }
  
  @Override
  public boolean isEmpty()
  {
    // The linked call returns an int, and the collection counts as empty only when that int is
    // zero.
    return 0 == callIsEmpty(this.delegate);
  }
  
  @Override
  public boolean contains(short value)
  {
    return callContains(this.delegate, value);
  }
  
  @Override
  public short[] toArray()
  {
    return (short[])callToArray(this.delegate);
  }
  
  @Override
  public short[] toArray(short[] values)
  {
    return (short[])callToArrayInto(this.delegate, values);
  }
  
  @Override
  public boolean add(short value)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean remove(short value)
  {
    // Read as parallel arrays: slot i holds its value in keys[i] and its marker in states[i].
    short[] keys = this.delegate.b;
    Object[] states = this.delegate.d;
    int i = keys.length;
    // Scans from the last slot to the first. For a length of 8, i takes the values 7 down to 0,
    // and the post-decrement test ends the loop after 0.
    while (i-- > 0) {
      // A slot whose marker is aa.p_2 or aa.e is skipped, so only a slot holding neither marker
      // can match.
      if ((states[i] != aa.p_2) && (states[i] != aa.e) && (value == keys[i]))
      {
        // Removes the first match found while scanning downward and returns at once, so one call
        // removes at most one slot.
        callRemoveAt(this.delegate, i);
        return true;
      }
    }
    // No slot matched, which includes the case of an empty keys array.
    return false;
  }
  
  @Override
  public boolean containsAll(Collection<?> collection)
  {
    // An empty collection never enters the loop and yields true.
    Iterator<?> iterator = collection.iterator();
    while (iterator.hasNext())
    {
      Object element = iterator.next();
      // Any element that is not a Short fails the whole test at once; this includes null, because
      // instanceof is false for null.
      if ((element instanceof Short))
      {
        short s = callUnbox((Short)element);
        if (!callContainsShort(this.delegate, s)) {
          return false;
        }
      }
      else
      {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean containsAll(TShortCollection collection)
  {
    // Stops at the first value the delegate lacks; an empty argument yields true.
    TShortIterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (!callContainsNext(this.delegate, iterator.next())) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean containsAll(short[] values)
  {
    // A null array throws NullPointerException from the enhanced for loop before any lookup is
    // made.
    for (short value : values) {
      if (!callContainsElement(this.delegate, value)) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean addAll(Collection<? extends Short> collection)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean addAll(TShortCollection collection)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean addAll(short[] values)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean retainAll(Collection<?> collection)
  {
    boolean modified = false;
    TShortIterator iterator = iterator();
    while (iterator.hasNext()) {
      // Each element is boxed through callBox so that the generic collection's contains can
      // compare it; an element that is absent there is dropped through the iterator.
      if (!collection.contains(callBox(iterator.next())))
      {
        iterator.remove();
        modified = true;
      }
    }
    return modified;
  }
  
  @Override
  public boolean retainAll(TShortCollection collection)
  {
    // Passing this wrapper to itself returns false at once, because every element is already
    // present in itself.
    if (this == collection) {
      return false;
    }
    boolean modified = false;
    TShortIterator iterator = iterator();
    while (iterator.hasNext()) {
      if (!collection.contains(iterator.next()))
      {
        iterator.remove();
        modified = true;
      }
    }
    return modified;
  }
  
  @Override
  public boolean retainAll(short[] values)
  {
    boolean modified = false;
    // The array goes to callSort before any lookup, because the test below treats a negative
    // callBinarySearch result as a missing value.
    callSort(values);
    short[] keys = this.delegate.b;
    Object[] states = this.delegate.d;
    // The bound comes from the states array while keys is indexed with the same i, so keys must be
    // at least as long as states.
    int i = states.length;
    while (i-- > 0) {
      // Example: a live slot holding 5, checked against values {1, 3}, gets a negative search
      // result and is removed; a slot holding 3 stays.
      if ((states[i] != aa.p_2) && (states[i] != aa.e) && (callBinarySearch(values, keys[i]) < 0))
      {
        callRemoveIndex(this.delegate, i);
        modified = true;
      }
    }
    return modified;
  }
  
  @Override
  public boolean removeAll(Collection<?> collection)
  {
    boolean modified = false;
    Iterator<?> iterator = collection.iterator();
    while (iterator.hasNext())
    {
      Object element = iterator.next();
      // Elements that are not Shorts are ignored. Each occurrence in the argument calls remove
      // once, so a value listed twice is tried twice.
      if ((element instanceof Short) && (remove(callUnboxShort((Short)element)))) {
        modified = true;
      }
    }
    return modified;
  }
  
  @Override
  public boolean removeAll(TShortCollection collection)
  {
    // Passing this wrapper to itself clears the delegate and reports true without checking whether
    // it held anything.
    if (this == collection)
    {
      clear();
      return true;
    }
    boolean modified = false;
    TShortIterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (remove(iterator.next())) {
        modified = true;
      }
    }
    return modified;
  }
  
  @Override
  public boolean removeAll(short[] values)
  {
    boolean modified = false;
    // Walks the array from its last element to its first; an empty array leaves modified false.
    int i = values.length;
    while (i-- > 0) {
      if (remove(values[i])) {
        modified = true;
      }
    }
    return modified;
  }
  
  @Override
  public void clear()
  {
    callClear(this.delegate);
  }
  
  @Override
  public boolean forEach(TShortProcedure procedure)
  {
    // Returns whatever boolean the linked call yields, unchanged.
    return callForEach(this.delegate, procedure);
  }
  
  @Override
  public String toString()
  {
    // The builder starts with text from bX$dz.y. The jb procedure receives both this wrapper and
    // the builder, and a second text is appended after the traversal.
    StringBuilder builder = new StringBuilder(bX$dz.y(""));
    callForEachBuild(this.delegate, new jb(this, builder));
    callAppend(builder, bX$dz.y(""));
    return callToString(builder);
  }
  
  // Decodes the owner class, method name and descriptor from the call site's arguments and links to that method.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded)
  {
    // The body runs once: attempt becomes 2 immediately, so a caught exception's continue fails
    // the loop test and falls through to the BootstrapMethodError below, with no retry.
    for (int attempt = 0; attempt == 0;)
    {
      MethodHandle handle;
      try
      {
        attempt = 2;
        int k = 0;
        int j = 0;
        int i = 0;
        int m = 0;
        char[] chars = name.toCharArray();
        // Packs the first eight chars of the call-site name into four ints, two chars each, with
        // the higher-indexed char in the upper 16 bits. A name shorter than eight chars throws an
        // index exception, which ends in BootstrapMethodError.
        int[] seed = new int[4];
        seed[0] = (chars[1] << '\020' | chars[0]);
        seed[1] = (chars[3] << '\020' | chars[2]);
        seed[2] = (chars[5] << '\020' | chars[4]);
        seed[3] = (chars[7] << '\020' | chars[6]);
        chars = encoded.toCharArray();
        // At every eighth char (n = 0, 8, 16, …), 48 mixing rounds update k, j, i and m using
        // seed[round % 4]. The state carries over from block to block, so each block's stream
        // depends on all earlier blocks.
        for (int n = 0; n < chars.length; n++)
        {
          if (n % 8 == 0) {
            for (int round = 0; round <= 47; round++)
            {
              j += k + (((k << 6 ^ k >> 8) + (seed[(round % 4)] + round)));
              k += j + (((j << 6 ^ j >> 8) + (seed[(round % 4)] + round)));
              m += i + (((i << 6 ^ i >> 8) + (seed[(round % 4)] + round)));
              i += m + (((m << 6 ^ m >> 8) + (seed[(round % 4)] + round)));
            }
          }
          // Each char is XORed with an accumulator chosen by its position. Positions 0 and 4 use
          // the upper half of k, and positions 2 and 6 the upper half of i. Positions 1, 5, 3 and
          // 7 use the low 16 bits of j and m, which the char cast keeps.
          switch (n % 8)
          {
          case 0: 
            chars[n] = ((char)(chars[n] ^ k >> 16));
            break;
          case 1: 
            chars[n] = ((char)(chars[n] ^ j));
            break;
          case 2: 
            chars[n] = ((char)(chars[n] ^ i >> 16));
            break;
          case 3: 
            chars[n] = ((char)(chars[n] ^ m));
            break;
          case 4: 
            chars[n] = ((char)(chars[n] ^ k >> 16));
            break;
          case 5: 
            chars[n] = ((char)(chars[n] ^ j));
            break;
          case 6: 
            chars[n] = ((char)(chars[n] ^ i >> 16));
            break;
          case 7: 
            chars[n] = ((char)(chars[n] ^ m));
          }
        }
        // Decoded layout: chars[0] is a tag, chars[1] is the owner-name length, and the owner name
        // starts at index 2. Example: if chars[1] is 5, the owner occupies chars 2 to 6 and
        // chars[7] holds the method-name length; if that length is 3, the name is chars 8 to 10
        // and the descriptor runs from 11 to the end.
        Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle target;
        switch (chars[0])
        {
        case '\u00b8': 
          // The descriptor string is resolved into a MethodType using this class's loader.
          target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), UnmodifiableShortSet3.class.getClassLoader()));
          break;
        default: 
          target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), UnmodifiableShortSet3.class.getClassLoader()));
        }
        // Adapts the found handle to the call site's type; if no adaptation exists, the exception
        // is caught and the method ends in BootstrapMethodError.
        handle = target.asType(type);
      }
      catch (Exception exception)
      {
        continue;
      }
      // A ConstantCallSite fixes the target, so each slot keeps its first linked method for good.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }
  
  /**
   * Slot 0. The helper reads its slot; if the slot is empty, it links a site through site() with
   * the shared bootstrap handle, a fresh lookup, the name "", the type int(Object) and "", and
   * caches either the site or the LinkageError.
   */
  private static int callSize(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try
      {
        // If threads race here, keep stores only the first result, and both threads continue with
        // that same entry.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
      }
      catch (LinkageError error)
      {
        // The failure is cached, so every later call rethrows this same error from get() without
        // trying to link again.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the (int) cast and the Object argument to match the target type exactly;
      // site() has already checked that the target's type equals intOfObjectType.
      return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      // pass always throws by itself; the throw keyword here only tells the compiler that this
      // path does not return.
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 1 holds the bootstrap handle that every call helper shares, so it is looked up at most
   * once.
   */
  private static MethodHandle bootstrapHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try
      {
        // Finds a static method of this class named "" whose type is bootstrapType.
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(UnmodifiableShortSet3.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        // A reflective failure is converted into a matching LinkageError through failure() and
        // cached like any other error.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Matches the parameter list of bootstrap: a lookup, a name, a call-site type and an extra
    // string, returning Object.
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }
  
  private static MethodType intOfObjectType()
  {
    // The type int(Object), shared by the size slot 0 and the isEmpty slot 2.
    return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
  }
  
  /**
   * Slot 2, linked the same way as slot 0 with the same type but as a separate site.
   */
  private static int callIsEmpty(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try
    {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 3; the value is passed as a primitive short to match objectShortToBooleanType exactly.
   */
  private static boolean callContains(Object receiver, short value)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectShortToBooleanType()
  {
    // Shared by the four contains slots 3, 8, 9 and 10; each slot still links and caches its own
    // site.
    return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Short.TYPE });
  }
  
  /**
   * Slot 4; the cast to short[] matches the target type's return for invokeExact.
   */
  private static short[] callToArray(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortArrayType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try
    {
      return (short[])((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectToShortArrayType()
  {
    return MethodType.methodType(short[].class, new Class[] { Object.class });
  }
  
  /**
   * Slot 5; the caller's array is passed through to the target unchanged.
   */
  private static short[] callToArrayInto(Object receiver, short[] values)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortArrayToShortArrayType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try
    {
      return (short[])((CallSite)linked.get()).getTarget().invokeExact(receiver, values);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectShortArrayToShortArrayType()
  {
    return MethodType.methodType(short[].class, new Class[] { Object.class, short[].class });
  }
  
  /**
   * Slot 6; the target returns void, so invokeExact is called as a statement and its result is not
   * used.
   */
  private static void callRemoveAt(Object receiver, int index)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, index);
      return;
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectIntToVoidType()
  {
    // The type void(Object, int), shared by the removal slots 6 and 14.
    return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
  }
  
  /**
   * Slot 7; containsAll(Collection) calls it with a Short that has already passed the instanceof
   * check.
   */
  private static short callUnbox(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try
    {
      return (short)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectToShortType()
  {
    return MethodType.methodType(Short.TYPE, new Class[] { Object.class });
  }
  
  /**
   * Slot 8, called once for each Short element in containsAll(Collection).
   */
  private static boolean callContainsShort(Object receiver, short value)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 9, called once for each value drawn from a TShortCollection's iterator.
   */
  private static boolean callContainsNext(Object receiver, short value)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(9, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 10, called once for each element of a short[] in containsAll(short[]).
   */
  private static boolean callContainsElement(Object receiver, short value)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectShortToBooleanType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(10, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 11; the only helper whose first argument is a primitive rather than a receiver object.
   */
  private static Short callBox(short value)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortToShortType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(11, null, error);
      }
    }
    try
    {
      return (Short)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType shortToShortType()
  {
    return MethodType.methodType(Short.class, new Class[] { Short.TYPE });
  }
  
  /**
   * Slot 12, called by retainAll(short[]) before any binary search.
   */
  private static void callSort(short[] array)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayToVoidType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(12, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(array);
      return;
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType shortArrayToVoidType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { short[].class });
  }
  
  /**
   * Slot 13; retainAll(short[]) reads a negative result as "not present".
   */
  private static int callBinarySearch(short[] array, short value)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayShortToIntType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(13, null, error);
      }
    }
    try
    {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(array, value);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType shortArrayShortToIntType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { short[].class, Short.TYPE });
  }
  
  /**
   * Slot 14; the index given is the slot number retainAll(short[]) found while scanning downward.
   */
  private static void callRemoveIndex(Object receiver, int index)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(14, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, index);
      return;
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 15, used by removeAll(Collection) after its Short check.
   */
  private static short callUnboxShort(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToShortType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(15, null, error);
      }
    }
    try
    {
      return (short)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 16; both clear() and removeAll on this wrapper itself reach the delegate through here.
   */
  private static void callClear(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(16, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      return;
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectToVoidType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
  }
  
  /**
   * Slot 17; the procedure is passed as a plain Object to match objectObjectToBooleanType exactly.
   */
  private static boolean callForEach(Object receiver, Object argument)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(17, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectObjectToBooleanType()
  {
    return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Object.class });
  }
  
  /**
   * Slot 18, used only by toString with the jb procedure; its boolean result is not read there.
   */
  private static boolean callForEachBuild(Object receiver, Object argument)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(18, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  /**
   * Slot 19; the returned builder is not used by toString, which keeps its own reference.
   */
  private static StringBuilder callAppend(Object receiver, Object argument)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilderType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(19, null, error);
      }
    }
    try
    {
      return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectObjectToStringBuilderType()
  {
    return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
  }
  
  /**
   * Slot 20, the last of the 21 slots.
   */
  private static String callToString(Object receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(20, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }
  
  private static MethodType objectToStringType()
  {
    return MethodType.methodType(String.class, new Class[] { Object.class });
  }
  
  // Caches each linked call site, or the linkage error it raised, in its own slot.
  private static final class CallSiteLinkage
  {
    /**
     * Slots 0 to 20 each belong to one helper. Once a slot is set it never changes, because keep
     * writes only into an empty slot.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(21);
    /**
     * Holds a CallSite or MethodHandle on success; it stays null when error is set.
     */
    final Object value;
    final LinkageError error;
    
    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet writes only into an empty slot, and the get that follows returns whichever
      // entry won, so all callers share one result.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A cached failure is rethrown on every use, not only the first.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Invokes the bootstrap with the arguments as given: the lookup, the name, the requested
        // MethodType and the extra string.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType; a call site whose target has any other type is
        // rejected before it can be cached.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors such as LinkageError pass through unchanged, while every other throwable is
        // wrapped in BootstrapMethodError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Rejects any bootstrap that takes fewer than two parameters or whose first parameter is
        // not a Lookup.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Runs the bootstrap's result through an identity handle for the class in arguments[2], so
        // the value is converted to that type.
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is returned as is.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      // Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
      // NoSuchMethodError and NoSuchFieldException to NoSuchFieldError, and anything else to
      // IncompatibleClassChangeError, copying the message each time.
      error = thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : thrown instanceof NoSuchMethodException ? new NoSuchMethodError(thrown.getMessage()) : thrown instanceof NoSuchFieldException ? new NoSuchFieldError(thrown.getMessage()) : error;
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      // The cause attached is the original's cause when it has one, and otherwise the original
      // itself.
      return (LinkageError)error;
    }
    
    // Rethrows any throwable without it being declared.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is erased and never checked, so the throwable leaves unchanged; the
      // RuntimeException return type lets callers write "throw pass(...)".
      throw (T)thrown;
    }
  }
}
