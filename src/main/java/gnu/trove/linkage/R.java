package gnu.trove.linkage;

import gnu.trove.f.b.S;
import gnu.trove.f.b.O;
import gnu.trove.f.b.K;
import gnu.trove.g_2;
import gnu.trove.d.Q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class R
  implements g_2
{
  final K impl;

  public R(K paramK)
  {
    this.impl = paramK;
  }

  public Q b()
  {
    return new O(this.impl, this.impl);
  }

  public int a()
  {
    return noEntryValue(this.impl);
  }

  public int size()
  {
    return sizeOf(this.impl);
  }

  public boolean isEmpty()
  {
    return 0 == count(this.impl);
  }

  public boolean a(int paramInt)
  {
    return contains(this.impl, paramInt);
  }

  public int[] c()
  {
    return (int[])toArray(this.impl);
  }

  public int[] a(int[] paramArrayOfInt)
  {
    return (int[])toArrayInto(this.impl, paramArrayOfInt);
  }

  public boolean b(int paramInt)
  {
    throw new UnsupportedOperationException();
  }

  public boolean c(int paramInt)
  {
    int[] values = this.impl.v;
    byte[] states = this.impl.q_2;
    int i = values.length;
    while (i-- > 0)
      if ((states[i] != 0) && (states[i] != 2) && (paramInt == values[i]))
      {
        removeAt(this.impl, i);
        return true;
      }
    return false;
  }

  public boolean a(Collection<?> paramCollection)
  {
    Object localObject = paramCollection.iterator();
    while (((Iterator)localObject).hasNext())
    {
      Object obj = ((Iterator)localObject).next();
      if ((obj instanceof Integer))
      {
        int i = toInt((Integer)obj);
        if (!containsInt(this.impl, i))
          return false;
      }
      else
      {
        return false;
      }
    }
    return true;
  }

  public boolean a(g_2 paramIntCollection)
  {
    for (Q localObject = paramIntCollection.b(); localObject.hasNext(); )
    {
      int j = localObject.a();
      if (!hasValue(this.impl, j))
        return false;
    }
    return true;
  }

  public boolean b(int[] paramArrayOfInt)
  {
    for (int k : paramArrayOfInt)
      if (!hasElement(this.impl, k))
        return false;
    return true;
  }

  public boolean b(Collection<? extends Integer> paramCollection)
  {
    throw new UnsupportedOperationException();
  }

  public boolean b(g_2 paramIntCollection)
  {
    throw new UnsupportedOperationException();
  }

  public boolean c(int[] paramArrayOfInt)
  {
    throw new UnsupportedOperationException();
  }

  public boolean c(Collection<?> paramCollection)
  {
    boolean bool = false;
    for (Q localObject = b(); localObject.hasNext(); )
    {
      int i = localObject.a();
      if (!paramCollection.contains(box(i)))
      {
        localObject.remove();
        bool = true;
      }
    }
    return bool;
  }

  public boolean c(g_2 paramIntCollection)
  {
    if (this == paramIntCollection)
      return false;
    boolean bool = false;
    for (Q localObject = b(); localObject.hasNext(); )
    {
      int j = localObject.a();
      if (!paramIntCollection.a(j))
      {
        localObject.remove();
        bool = true;
      }
    }
    return bool;
  }

  public boolean d(int[] paramArrayOfInt)
  {
    boolean bool = false;
    sort(paramArrayOfInt);
    int[] values = this.impl.v;
    byte[] localObject = this.impl.q_2;
    for (int m = values.length; m-- > 0; )
      if (localObject[m] == 1)
        if (binarySearch(paramArrayOfInt, values[m]) < 0)
        {
          removeSlot(this.impl, m);
          bool = true;
        }
    return bool;
  }

  public boolean d(Collection<?> paramCollection)
  {
    boolean bool = false;
    for (Object localObject = paramCollection.iterator(); ((Iterator)localObject).hasNext(); )
    {
      Object obj = ((Iterator)localObject).next();
      if (((obj instanceof Integer)) && (c(unboxInt((Integer)obj))))
        bool = true;
    }
    return bool;
  }

  public boolean d(g_2 paramIntCollection)
  {
    if (this == paramIntCollection)
    {
      clear();
      return true;
    }
    boolean bool = false;
    for (Q localObject = paramIntCollection.b(); localObject.hasNext(); )
    {
      int j = localObject.a();
      if (c(j))
        bool = true;
    }
    return bool;
  }

  public boolean e(int[] paramArrayOfInt)
  {
    boolean bool = false;
    for (int m = paramArrayOfInt.length; m-- > 0; )
      if (c(paramArrayOfInt[m]))
        bool = true;
    return bool;
  }

  public void clear()
  {
    clearAll(this.impl);
  }

  public boolean a(gnu.trove.g.R paramR)
  {
    return equalsOther(this.impl, paramR);
  }

  public String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder(bX$dz.y(""));
    forEachEntry(this.impl, new S(this, localStringBuilder));
    appendTo(localStringBuilder, bX$dz.y(""));
    return toText(localStringBuilder);
  }

  // Decodes the encoded owner, name and descriptor and binds the target method.
  private static Object bootstrap(MethodHandles.Lookup paramLookup, String paramString1, MethodType paramMethodType, String paramString2)
  {
    int attempt = 0;
    Exception failure = null;
    while (attempt == 0)
    {
      MethodHandle localMethodHandle;
      try
      {
        attempt = 2;
        int i = 0;
        int j = 0;
        int k = 0;
        int m = 0;
        int[] key = new int[4];
        char[] keyChars = paramString1.toCharArray();
        key[0] = (keyChars[1] << '\020' | keyChars[0]);
        key[1] = (keyChars[3] << '\020' | keyChars[2]);
        key[2] = (keyChars[5] << '\020' | keyChars[4]);
        key[3] = (keyChars[7] << '\020' | keyChars[6]);
        char[] data = paramString2.toCharArray();
        int length = data.length;
        for (int pos = 0; pos < length; pos++)
        {
          if (pos % 8 == 0)
          {
            for (int round = 0; round <= 47; round++)
            {
              j += i + (i << 6 ^ i >> 8) + (key[(round % 4)] + round);
              i += j + (j << 6 ^ j >> 8) + (key[(round % 4)] + round);
              m += k + (k << 6 ^ k >> 8) + (key[(round % 4)] + round);
              k += m + (m << 6 ^ m >> 8) + (key[(round % 4)] + round);
            }
          }
          switch (pos % 8)
          {
          case 0:
            data[pos] = (char)(i >> 16 ^ data[pos]);
            break;
          case 1:
            data[pos] = (char)(j ^ data[pos]);
            break;
          case 2:
            data[pos] = (char)(k >> 16 ^ data[pos]);
            break;
          case 3:
            data[pos] = (char)(m ^ data[pos]);
            break;
          case 4:
            data[pos] = (char)(i >> 16 ^ data[pos]);
            break;
          case 5:
            data[pos] = (char)(j ^ data[pos]);
            break;
          case 6:
            data[pos] = (char)(k >> 16 ^ data[pos]);
            break;
          case 7:
            data[pos] = (char)(m ^ data[pos]);
            break;
          default:
            break;
          }
        }
        Class<?> localClass = Class.forName(new String(data, 2, data[1]));
        MethodHandle localMethodHandle2;
        switch (data[0])
        {
        case 184:
          localMethodHandle2 = paramLookup.findStatic(localClass, new String(data, data[1] + 3, data[(data[1] + 2)]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3)), R.class.getClassLoader()));
          break;
        default:
          localMethodHandle2 = paramLookup.findVirtual(localClass, new String(data, data[1] + 3, data[(data[1] + 2)]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3)), R.class.getClassLoader()));
          break;
        }
        localMethodHandle = localMethodHandle2.asType(paramMethodType);
      }
      catch (Exception localException)
      {
        failure = localException;
        continue;
      }
      return new ConstantCallSite(localMethodHandle);
    }
    throw new BootstrapMethodError();
  }

  private static int noEntryValue(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(0);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(0, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(0, null, localLinkageError);
      }
    }
    try
    {
      return (int)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle lookupBootstrap()
  {
    Linkage localLinkage = Linkage.cells.get(1);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(R.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(1, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(1, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType bootstrapType()
  {
    Class<?>[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  private static MethodType objectToInt()
  {
    Class<?>[] arrayOfClass = { Object.class };
    return MethodType.methodType(Integer.TYPE, arrayOfClass);
  }

  private static int sizeOf(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(2);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(2, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(2, null, localLinkageError);
      }
    }
    try
    {
      return (int)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static int count(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(3);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(3, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(3, null, localLinkageError);
      }
    }
    try
    {
      return (int)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static boolean contains(Object paramObject, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(4);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(4, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(4, null, localLinkageError);
      }
    }
    try
    {
      return (boolean)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectIntToBoolean()
  {
    Class<?>[] arrayOfClass = { Object.class, Integer.TYPE };
    return MethodType.methodType(Boolean.TYPE, arrayOfClass);
  }

  private static int[] toArray(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(5);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(5, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToIntArray(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(5, null, localLinkageError);
      }
    }
    try
    {
      return (int[])((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectToIntArray()
  {
    Class<?>[] arrayOfClass = { Object.class };
    return MethodType.methodType(int[].class, arrayOfClass);
  }

  private static int[] toArrayInto(Object paramObject, int[] paramArrayOfInt)
  {
    Linkage localLinkage = Linkage.cells.get(6);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(6, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntArrayToIntArray(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(6, null, localLinkageError);
      }
    }
    try
    {
      return (int[])((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramArrayOfInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectIntArrayToIntArray()
  {
    Class<?>[] arrayOfClass = { Object.class, int[].class };
    return MethodType.methodType(int[].class, arrayOfClass);
  }

  private static void removeAt(Object paramObject, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(7);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(7, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(7, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectIntToVoid()
  {
    Class<?>[] arrayOfClass = { Object.class, Integer.TYPE };
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static int toInt(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(8);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(8, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(8, null, localLinkageError);
      }
    }
    try
    {
      return (int)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static boolean containsInt(Object paramObject, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(9);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(9, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(9, null, localLinkageError);
      }
    }
    try
    {
      return (boolean)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static boolean hasValue(Object paramObject, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(10);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(10, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(10, null, localLinkageError);
      }
    }
    try
    {
      return (boolean)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static boolean hasElement(Object paramObject, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(11);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(11, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(11, null, localLinkageError);
      }
    }
    try
    {
      return (boolean)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static Integer box(int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(12);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(12, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", intToInteger(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(12, null, localLinkageError);
      }
    }
    try
    {
      return (Integer)((CallSite)localLinkage.get()).getTarget().invokeExact(paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType intToInteger()
  {
    Class<?>[] arrayOfClass = { Integer.TYPE };
    return MethodType.methodType(Integer.class, arrayOfClass);
  }

  private static void sort(int[] paramArrayOfInt)
  {
    Linkage localLinkage = Linkage.cells.get(13);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(13, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", intArrayToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(13, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(paramArrayOfInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType intArrayToVoid()
  {
    Class<?>[] arrayOfClass = { int[].class };
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static int binarySearch(int[] paramArrayOfInt, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(14);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(14, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", intArrayIntToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(14, null, localLinkageError);
      }
    }
    try
    {
      return (int)((CallSite)localLinkage.get()).getTarget().invokeExact(paramArrayOfInt, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType intArrayIntToInt()
  {
    Class<?>[] arrayOfClass = { int[].class, Integer.TYPE };
    return MethodType.methodType(Integer.TYPE, arrayOfClass);
  }

  private static void removeSlot(Object paramObject, int paramInt)
  {
    Linkage localLinkage = Linkage.cells.get(15);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(15, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(15, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject, paramInt);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static int unboxInt(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(16);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(16, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToInt(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(16, null, localLinkageError);
      }
    }
    try
    {
      return (int)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static void clearAll(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(17);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(17, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(17, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectToVoid()
  {
    Class<?>[] arrayOfClass = { Object.class };
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static boolean equalsOther(Object paramObject1, Object paramObject2)
  {
    Linkage localLinkage = Linkage.cells.get(18);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(18, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(18, null, localLinkageError);
      }
    }
    try
    {
      return (boolean)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject1, paramObject2);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectObjectToBoolean()
  {
    Class<?>[] arrayOfClass = { Object.class, Object.class };
    return MethodType.methodType(Boolean.TYPE, arrayOfClass);
  }

  private static boolean forEachEntry(Object paramObject1, Object paramObject2)
  {
    Linkage localLinkage = Linkage.cells.get(19);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(19, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(19, null, localLinkageError);
      }
    }
    try
    {
      return (boolean)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject1, paramObject2);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static StringBuilder appendTo(Object paramObject1, Object paramObject2)
  {
    Linkage localLinkage = Linkage.cells.get(20);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(20, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(20, null, localLinkageError);
      }
    }
    try
    {
      return (StringBuilder)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject1, paramObject2);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectObjectToStringBuilder()
  {
    Class<?>[] arrayOfClass = { Object.class, Object.class };
    return MethodType.methodType(StringBuilder.class, arrayOfClass);
  }

  private static String toText(Object paramObject)
  {
    Linkage localLinkage = Linkage.cells.get(21);
    if (localLinkage == null)
    {
      try
      {
        localLinkage = Linkage.keep(21, Linkage.site(lookupBootstrap(), MethodHandles.lookup(), "", objectToString(), ""), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(21, null, localLinkageError);
      }
    }
    try
    {
      return (String)((CallSite)localLinkage.get()).getTarget().invokeExact(paramObject);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType objectToString()
  {
    Class<?>[] arrayOfClass = { Object.class };
    return MethodType.methodType(String.class, arrayOfClass);
  }

  // Caches each lazily linked call site or handle, or the error from linking it.
  private static final class Linkage
  {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
    final Object value;
    final LinkageError error;

    Linkage(Object paramObject, LinkageError paramLinkageError)
    {
      this.value = paramObject;
      this.error = paramLinkageError;
    }

    static Linkage keep(int paramInt, Object paramObject, LinkageError paramLinkageError)
    {
      cells.compareAndSet(paramInt, null, new Linkage(paramObject, paramLinkageError));
      return cells.get(paramInt);
    }

    Object get()
    {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle paramMethodHandle, Object... paramArrayOfObject)
    {
      try
      {
        Object localObject = paramMethodHandle.invokeWithArguments(paramArrayOfObject);
        if (!(localObject instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)localObject).getTarget().type().equals(paramArrayOfObject[2]))
          throw new WrongMethodTypeException();
        return localObject;
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static Object constant(MethodHandle paramMethodHandle, Object... paramArrayOfObject)
    {
      try
      {
        if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)paramArrayOfObject[2]).invoke(paramMethodHandle.invokeWithArguments(paramArrayOfObject));
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException)
    {
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError))
        return (LinkageError)paramReflectiveOperationException.getCause();
      Object localObject = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof IllegalAccessException))
        localObject = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof NoSuchMethodException))
        localObject = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof NoSuchFieldException))
        localObject = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      ((LinkageError)localObject).initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      return (LinkageError)localObject;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable paramThrowable)
      throws T
    {
      throw (T)paramThrowable;
    }
  }
}
