/*
 * Walks entries of the object d and exposes, for position c, a char from d.b after first calling
 * the inherited b(). Removal goes through private static helpers that each reach their target
 * through a call site. Each call site is linked once by the private bootstrap method and cached in
 * a CallSiteLinker cell. remove reads a count through modCount(a), compares it with b, then calls
 * markBusy(a) and removeAt(d, c), and always calls setBusy(a, false).
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class br extends gnu.trove.c.a.J implements gnu.trove.d.p {

	/**
	 * Fixed at construction; a() reads d.b and remove passes d to removeAt.
	 */
	final bo d;

	/**
	 * Unlike the sibling class, this public constructor takes the superclass argument as a
	 * gnu.trove.c.a.ab, separate from d.
	 */
	public br( bo map, gnu.trove.c.a.ab hash ) {
		super( hash );
		this.d = map;
	}

	@Override
	public char a() {
		// b() is called before the read, so the read uses whatever c holds once b() has returned.
		b();
		return d.b[c];
	}

	@Override
	public void remove() {
		// Throws ConcurrentModificationException before markBusy runs, so nothing is marked or
		// removed on a mismatch.
		if ( b != modCount(a) )
			throw new ConcurrentModificationException();
		// setBusy(a, false) in the finally block runs whether or not removeAt succeeds.
		try {
			markBusy(a);
			removeAt(d, c);
		}
		finally {
			setBusy(a, false);
		}
		// This step is skipped when the try block throws.
		b--;
	}


	
 // Decodes the packed owner, method name and descriptor of the call target and binds it.
 private static Object bootstrap( MethodHandles.Lookup lookup, String name, MethodType type, String descriptor ) {
  int state = 0;
  Exception error = null;
  while ( state == 0 ) {
   MethodHandle handle;
   try {
    // Setting state to 2 up front means the while loop never repeats. A caught exception leaves
    // the loop via continue and ends in BootstrapMethodError.
    state = 2;
    int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
    int[] k = new int[4];
    char[] key = name.toCharArray();
    // Chars 0 to 7 of name form four ints, with each odd-index char in the high half. A name with
    // fewer than eight chars fails inside the try.
    k[0] = key[1] << 16 | key[0];
    k[1] = key[3] << 16 | key[2];
    k[2] = key[5] << 16 | key[4];
    k[3] = key[7] << 16 | key[6];
    char[] data = descriptor.toCharArray();
    // Every eighth char, starting at 0, triggers 48 rounds that remix h0 to h3 with the key. Chars
    // at i % 8 of 0 and 4 are XORed with h0 >> 16, 1 and 5 with h1, 2 and 6 with h2 >> 16, and 3
    // and 7 with h3. For example, i = 14 uses h2 >> 16 from the round run at i = 8.
    for ( int i = 0, limit = data.length; i < limit; i++ ) {
     if ( i % 8 == 0 ) {
      for ( int r = 0; r <= 47; r++ ) {
       h1 += h0 + (h0 << 6 ^ h0 >> 8) + (k[r % 4] + r);
       h0 += h1 + (h1 << 6 ^ h1 >> 8) + (k[r % 4] + r);
       h3 += h2 + (h2 << 6 ^ h2 >> 8) + (k[r % 4] + r);
       h2 += h3 + (h3 << 6 ^ h3 >> 8) + (k[r % 4] + r);
      }
     }
     switch ( i % 8 ) {
     case 0:
      data[i] = (char) (h0 >> 16 ^ data[i]);
      break;

     case 1:
      data[i] = (char) (h1 ^ data[i]);
      break;

     case 2:
      data[i] = (char) (h2 >> 16 ^ data[i]);
      break;

     case 3:
      data[i] = (char) (h3 ^ data[i]);
      break;

     case 4:
      data[i] = (char) (h0 >> 16 ^ data[i]);
      break;

     case 5:
      data[i] = (char) (h1 ^ data[i]);
      break;

     case 6:
      data[i] = (char) (h2 >> 16 ^ data[i]);
      break;

     case 7:
      data[i] = (char) (h3 ^ data[i]);
      break;

     default:
      break;
     }
    }
    // The class-name length is data[1], and the name starts at index 2. The method-name length
    // follows the class name, and the descriptor takes every char after the method name.
    Class<?> t = Class.forName(new String(data, 2, data[1]));
    MethodHandle found;
    // data[0] equal to 0xb8 means findStatic; every other value means findVirtual.
    switch ( data[0] ) {
    case 0xb8:
     found = lookup.findStatic(t, new String(data, 3 + data[1], data[2 + data[1]]), MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), br.class.getClassLoader()));
     break;
    default:
     found = lookup.findVirtual(t, new String(data, 3 + data[1], data[2 + data[1]]), MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), br.class.getClassLoader()));
     break;
    }
    // If the found handle cannot be adapted to the requested type, the exception is caught below.
    handle = found.asType(type);
   }
   catch ( Exception ex ) {
    error = ex;
    continue;
   }
   return new ConstantCallSite(handle);
  }
  throw new BootstrapMethodError();
 }

 private static int modCount( Object keep ) {
  // On first use this links cell 0, or caches the LinkageError that linking throws; later calls
  // reuse whichever was stored.
  CallSiteLinker cs = CallSiteLinker.cells.get(0);
  if ( cs == null ) {
   try {
    cs = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
   }
   catch ( LinkageError ex ) {
    cs = CallSiteLinker.keep(0, null, ex);
   }
  }
  try {
   // The (int) cast keeps the exact (Object)int call shape; pass rethrows failures unchanged.
   return (int) ((CallSite) cs.get()).getTarget().invokeExact(keep);
  }
  catch ( Throwable t ) {
   throw CallSiteLinker.<RuntimeException>pass(t);
  }
 }

 private static MethodHandle bootstrapHandle() {
  CallSiteLinker cs = CallSiteLinker.cells.get(1);
  if ( cs == null ) {
   try {
    // Cell 1 is shared by every helper; reflective failures are converted by failure so they can
    // be cached as LinkageErrors.
    cs = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(br.class, "", bootstrapType()), null);
   }
   catch ( ReflectiveOperationException ex ) {
    cs = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
   }
   catch ( LinkageError ex ) {
    cs = CallSiteLinker.keep(1, null, ex);
   }
  }
  return (MethodHandle) cs.get();
 }

 private static MethodType bootstrapType() {
  return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
 }

 private static MethodType modCountType() {
  return MethodType.methodType(int.class, new Class<?>[] { Object.class });
 }

 private static void markBusy( Object keep ) {
  // Cell 2 follows the same link-once pattern, for a void target taking one Object.
  CallSiteLinker cs = CallSiteLinker.cells.get(2);
  if ( cs == null ) {
   try {
    cs = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", markBusyType(), ""), null);
   }
   catch ( LinkageError ex ) {
    cs = CallSiteLinker.keep(2, null, ex);
   }
  }
  try {
   ((CallSite) cs.get()).getTarget().invokeExact(keep);
  }
  catch ( Throwable t ) {
   throw CallSiteLinker.<RuntimeException>pass(t);
  }
 }

 private static MethodType markBusyType() {
  return MethodType.methodType(void.class, new Class<?>[] { Object.class });
 }

 private static void removeAt( Object keep, int index ) {
  // Cell 3 holds the (Object, int) target that remove calls with d and c.
  CallSiteLinker cs = CallSiteLinker.cells.get(3);
  if ( cs == null ) {
   try {
    cs = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
   }
   catch ( LinkageError ex ) {
    cs = CallSiteLinker.keep(3, null, ex);
   }
  }
  try {
   ((CallSite) cs.get()).getTarget().invokeExact(keep, index);
  }
  catch ( Throwable t ) {
   throw CallSiteLinker.<RuntimeException>pass(t);
  }
 }

 private static MethodType removeAtType() {
  return MethodType.methodType(void.class, new Class<?>[] { Object.class, int.class });
 }

 private static void setBusy( Object keep, boolean busy ) {
  // Cell 4 holds the (Object, boolean) target used to clear the mark in remove's finally block.
  CallSiteLinker cs = CallSiteLinker.cells.get(4);
  if ( cs == null ) {
   try {
    cs = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setBusyType(), ""), null);
   }
   catch ( LinkageError ex ) {
    cs = CallSiteLinker.keep(4, null, ex);
   }
  }
  try {
   ((CallSite) cs.get()).getTarget().invokeExact(keep, busy);
  }
  catch ( Throwable t ) {
   throw CallSiteLinker.<RuntimeException>pass(t);
  }
 }

 private static MethodType setBusyType() {
  return MethodType.methodType(void.class, new Class<?>[] { Object.class, boolean.class });
 }

 // Caches each linked call site, or the linkage error it failed with, in its own cell.
 private static final class CallSiteLinker {

  static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(5);
  final Object value;
  final LinkageError error;

  CallSiteLinker( Object value, LinkageError error ) {
   this.value = value;
   this.error = error;
  }

  static CallSiteLinker keep(int i, Object value, LinkageError error) {
   // compareAndSet keeps the first stored entry; reading the cell back gives a thread that lost
   // the race the winning entry.
   cells.compareAndSet(i, null, new CallSiteLinker(value, error));
   return cells.get(i);
  }

  Object get() {
   if ( error != null ) {
    throw error;
   }
   return value;
  }

  static Object site( MethodHandle mh, Object... args ) {
   try {
    // Linking succeeds only if the bootstrap returns a CallSite whose target type equals the
    // requested type in args[2]. Non-Error throwables become BootstrapMethodError.
    Object result = mh.invokeWithArguments(args);
    if ( !(result instanceof CallSite) ) {
     throw new ClassCastException();
    }
    if ( !((CallSite) result).getTarget().type().equals(args[2]) ) {
     throw new WrongMethodTypeException();
    }
    return result;
   }
   catch ( Error ex ) {
    throw ex;
   }
   catch ( Throwable t ) {
    throw new BootstrapMethodError(t);
   }
  }

  static Object constant( MethodHandle mh, Object... args ) {
   try {
    if ( mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class )
     throw new BootstrapMethodError();
    return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
   }
   catch ( Error ex ) {
    throw ex;
   }
   catch ( Throwable t ) {
    throw new BootstrapMethodError(t);
   }
  }

  static LinkageError failure( ReflectiveOperationException ex ) {
   // The specific error types are checked in order, each overriding the
   // IncompatibleClassChangeError default. The cause is kept as the original cause, or the
   // exception itself when it has none.
   if ( ex.getCause() instanceof LinkageError )
    return (LinkageError) ex.getCause();
   LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
   if ( ex instanceof IllegalAccessException )
    error = new IllegalAccessError(ex.getMessage());
   if ( ex instanceof NoSuchMethodException )
    error = new NoSuchMethodError(ex.getMessage());
   if ( ex instanceof NoSuchFieldException )
    error = new NoSuchFieldError(ex.getMessage());
   error.initCause(ex.getCause() == null ? ex : ex.getCause());
   return error;
  }

  @SuppressWarnings( "unchecked" )
  static <T extends Throwable> RuntimeException pass( Throwable t ) throws T {
   throw (T) t;
  }

 }
}
