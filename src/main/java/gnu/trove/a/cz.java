/*
 * Walks the entries of a primitive long-to-char map and hands each one out as a boxed map entry.
 * The constructor takes one iterator over the wrapped map, and that iterator holds the position:
 * next advances it, then reads the current key and value. A key or value equal to the wrapped
 * map's a() or b() result comes out as null. Boxing runs through two call sites that are linked on
 * first use and cached in a shared atomic array, together with any linking error.
 */
package gnu.trove.a;

import gnu.trove.charshort.LongCharEntry;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Iterates over the entries of the wrapped long-char map, boxing keys and
 * values; the map's no-entry key and value come out as null.
 */
public class cz implements Iterator {
	public final cy a;
	private final gnu.trove.d.W b;

	/**
	 * The iterator is taken from the wrapped map here, so remove acts on the same position that
	 * a() last read.
	 */
	cz( cy set ) {
		this.a = set;
		this.b = set.a.b.g();
	}

	public Map.Entry<Long,Character> a() {
		// The iterator must advance before the key and value are read, because both reads use its
		// current slot.
		b.c();
		long key = b.a();
		Long objKey = ( key == this.a.a.b.a() ) ? null : site$0(this.a.a,key);
		char value = b.dh_();
		Character objValue = ( value == this.a.a.b.b() ) ? null : site$1(this.a.a,value);
		// The entry gets this iterator, then the boxed value, then the boxed key.
		return new LongCharEntry(this, objValue, objKey);
	}

	public boolean hasNext() {
		return b.hasNext();
	}

	public void remove() {
		b.remove();
	}

public Object next() {
	return a();
}

/** Resolves an encoded method reference into a call site for an invokedynamic instruction. */
private static Object eG(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type, String info) {
  try {
  int i, x = 0, y = 0, z = 0, w = 0, r = 48, j;
  int[] k = new int[4];
  char[] s = name.toCharArray();
  // Four 32-bit key words are packed from the first eight chars of name, the odd-index char in the
  // high half. A name shorter than eight chars throws, and that ends as BootstrapMethodError.
  k[0] = s[1]<<16 | s[0]; k[1] = s[3]<<16 | s[2]; k[2] = s[5]<<16 | s[4]; k[3] = s[7]<<16 | s[6];
  char[] b = info.toCharArray();
  int l = b.length;
  // At the start of every eight-char block, 48 add-shift-xor rounds advance x, y, z and w. Each
  // later block therefore depends on all earlier ones, and i % 8 picks which word masks each char.
  for (i = 0; i < l; i++) {
   if (i % 8 == 0) {
    for (j = 0; j <= r - 1; j++) {
      x += y + (y << 6 ^ y >> 8) + (k[j % 4] + j);
      y += x + (x << 6 ^ x >> 8) + (k[j % 4] + j);
      z += w + (w << 6 ^ w >> 8) + (k[j % 4] + j);
      w += z + (z << 6 ^ z >> 8) + (k[j % 4] + j);
    }
   }
    switch (i % 8) {
      case 0: b[i] ^= (y >> 16);  break;
      case 1: b[i] ^= x;  break;
      case 2: b[i] ^= w >> 16;  break;
      case 3: b[i] ^= z;  break;
      case 4: b[i] ^= (y >> 16);  break;
      case 5: b[i] ^= x;  break;
      case 6: b[i] ^= w >> 16;  break;
      case 7: b[i] ^= z;  break;
    }
  }
    // After unmasking, b[1] is the class-name length and the name starts at index 2. The next char
    // gives the method-name length, and the rest is the descriptor. For example, with b[1] = 5 the
    // class is chars 2 to 6, b[7] is the method-name length and that name starts at 8.
    final Class<?> ownCls = Class.forName(new String(b, 2, b[1]));
    // A leading 184 looks up a static method and any other value a virtual one. Either handle is
    // adapted to the requested type and fixed in a ConstantCallSite.
    switch (b[0]) {
      case 184: return new ConstantCallSite(caller.findStatic(ownCls, new String(b, b[1] + 3, b[b[1] + 2]),
        java.lang.invoke.MethodType.fromMethodDescriptorString(new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), cz.class.getClassLoader())
      ).asType(type));
      default: return new ConstantCallSite(caller.findVirtual(ownCls, new String(b, b[1] + 3, b[b[1] + 2]),
        java.lang.invoke.MethodType.fromMethodDescriptorString(new String(b, b[1] + b[b[1] + 2] + 3, b.length - (b[1] + b[b[1] + 2] + 3)), cz.class.getClassLoader())
      ).asType(type));
    }
  } catch (final Exception e) {
    throw new BootstrapMethodError();
  }
}

/**
 * The first call links the site and stores it in cell 0. A LinkageError is stored instead on
 * failure, so every later call rethrows it and does not retry.
 */
private static Long site$0(Object p0, long p1) {
Linkage$ linked = Linkage$.cells.get(0);
if (linked == null) {
try {
linked = Linkage$.keep(0,
Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
""),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(0, null, error);
}
}
try {
return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
} catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

/**
 * The bootstrap handle is looked up once and kept in cell 1. A reflective failure is converted to
 * a LinkageError before it is stored.
 */
private static MethodHandle handle$0() {
Linkage$ linked = Linkage$.cells.get(1);
if (linked == null) {
try {
linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cz.class, "", type$0()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage$.keep(1, null, Linkage$.failure(error));
} catch (LinkageError error) {
linked = Linkage$.keep(1, null, error);
}
}
return (MethodHandle) linked.get();
}

private static MethodType type$0() {
Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
return MethodType.methodType(Object.class, parameters);
}

private static MethodType type$1() {
Class<?>[] parameters = {Object.class, long.class};
return MethodType.methodType(Long.class, parameters);
}

/**
 * This follows the site$0 scheme for chars, using cell 2 and the (Object, char)Character type.
 */
private static Character site$1(Object p0, char p1) {
Linkage$ linked = Linkage$.cells.get(2);
if (linked == null) {
try {
linked = Linkage$.keep(2,
Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
""),
null);
} catch (LinkageError error) {
linked = Linkage$.keep(2, null, error);
}
}
try {
return (Character) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
} catch (Throwable thrown) {
throw Linkage$.pass(thrown);
}
}

private static MethodType type$2() {
Class<?>[] parameters = {Object.class, char.class};
return MethodType.methodType(Character.class, parameters);
}

/** Caches the bootstrap handle and the linked call sites, or the error that linking raised. */
private static final class Linkage$ {
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
final Object value;
final LinkageError error;

Linkage$(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage$ keep(int cell, Object value, LinkageError error) {
// compareAndSet lets only the first stored result win a race, and reading the cell back makes
// every caller use that winner.
cells.compareAndSet(cell, null, new Linkage$(value, error));
return cells.get(cell);
}

Object get() {
if (error != null) {
throw error;
}
return value;
}

static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object made = bootstrap.invokeWithArguments(arguments);
if (!(made instanceof CallSite)) {
throw new ClassCastException();
}
// The target type must equal the requested type at argument index 2, so that invokeExact in the
// callers matches.
if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return made;
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() < 2
|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

/**
 * A LinkageError cause is returned as is. Otherwise the matching error is built, defaulting to
 * IncompatibleClassChangeError, with the original kept as cause.
 */
static LinkageError failure(ReflectiveOperationException thrown) {
if (thrown.getCause() instanceof LinkageError) {
return (LinkageError) thrown.getCause();
}
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if (thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}
if (thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}
if (thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}
error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return error;
}

/**
 * This rethrows any Throwable without declaring it. The RuntimeException return type only lets
 * callers write throw pass(...); it never returns.
 */
@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
throw (T) thrown;
}
}
}
