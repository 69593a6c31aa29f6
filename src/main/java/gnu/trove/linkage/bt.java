/*
 * Exposes the keys held in a char-keyed table `bo` as a char collection: lookups, removals, bulk
 * keep-only and bulk remove operations, equality, hashing and text all act on that one table,
 * while b(char), b(Collection), b(b_2) and c(char[]) always throw UnsupportedOperationException.
 * Most table access goes through private static helpers. On first use, each helper links a call
 * site by invoking a cached bootstrap method handle and stores the result, or the LinkageError it
 * raised, in its own slot of a shared 24-cell array. uL has the bootstrap shape (Lookup, String,
 * MethodType, String) to Object and turns a payload into an owner class, a method name and a
 * descriptor. Bulk filtering, equals and hashCode also read the table's key and state arrays
 * directly.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.bu;
import gnu.trove.f.b.br;
import gnu.trove.f.b.bo;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bt implements gnu.trove.i.b_2 {

/**
 * The backing table, stored as given by the constructor, so every change made through this view is
 * a change to that table and is seen by anyone else holding it.
 */
final bo b;

public bt(bo table) {
    this.b = table;
}

@Override
public gnu.trove.d.p b() {
    // Each call builds a fresh iterator over the backing table; c(Collection) and c(b_2) rely on
    // its remove() to delete keys while they walk.
    return new br(b, b);
}

@Override
public char a() {
    return noEntryValueOf(b);
}

@Override
public int size() {
    return sizeOf(b);
}

@Override
public boolean isEmpty() {
    // Asks the table for a count through its own linked call site, separate from the one size()
    // uses, and reports empty only when that count is exactly zero.
    return 0 == countOf(b);
}

@Override
public boolean a(char entry) {
    return containsCharOf(b, entry);
}

@Override
public char[] c() {
    return keysOf(b);
}

@Override
public char[] a(char[] dest) {
    return toArrayOf(b, dest);
}

@Override
public boolean b(char entry) {
    throw new UnsupportedOperationException();
}

@Override
public boolean c(char entry) {
    // Reports a removal when the value returned for the key differs from the table's reference
    // value; when the two values match, the key is taken as absent and false is returned.
    return noEntryLongOf(b) != removeKeyOf(b, entry);
}

/**
 * Returns false at the first element that is not a Character, null included, because instanceof is
 * false for null; an empty collection yields true.
 */
@Override
public boolean a(Collection<?> collection) {
    for (Object element : collection) {
        if (element instanceof Character) {
            char ele = unboxChar((Character) element);
            if (!containsCharInOf(b, ele)) {
                return false;
            }
        } else {
            return false;
        }
    }
    return true;
}

@Override
public boolean a(gnu.trove.b_2 collection) {
    // Walks the other collection's own iterator and stops at the first char this table does not
    // hold.
    gnu.trove.d.p iter = collection.b();
    while (iter.hasNext()) {
        if (!containsCharFromOf(b, iter.a())) {
            return false;
        }
    }
    return true;
}

@Override
public boolean b(char[] array) {
    // An empty array yields true, since no element can fail the check.
    for (char element : array) {
        if (!containsEachOf(b, element)) {
            return false;
        }
    }
    return true;
}

@Override
public boolean b(Collection<? extends Character> collection) {
    throw new UnsupportedOperationException();
}

@Override
public boolean b(gnu.trove.b_2 collection) {
    throw new UnsupportedOperationException();
}

@Override
public boolean c(char[] array) {
    throw new UnsupportedOperationException();
}

@Override
public boolean c(Collection<?> collection) {
    // Keeps only keys whose boxed Character the given collection contains, removing the others
    // through this view's iterator so the table stays consistent during the walk.
    boolean modified = false;
    gnu.trove.d.p iter = b();
    while (iter.hasNext()) {
        if (!collection.contains(boxChar(iter.a()))) {
            iter.remove();
            modified = true;
        }
    }
    return modified;
}

@Override
public boolean c(gnu.trove.b_2 collection) {
    // Keeping every element of itself changes nothing, so the self case returns false without
    // iterating.
    if (this == collection) {
        return false;
    }
    boolean modified = false;
    gnu.trove.d.p iter = b();
    while (iter.hasNext()) {
        if (!collection.a(iter.a())) {
            iter.remove();
            modified = true;
        }
    }
    return modified;
}

@Override
public boolean d(char[] array) {
    boolean changed = false;
    // The helper is handed the caller's own array rather than a copy, so any reordering it does is
    // visible to the caller after this returns.
    sortChars(array);
    char[] keys = b.b;
    // Slot i is treated as holding a key only when states[i] is 1; other slots are skipped
    // whatever char keys[i] holds.
    byte[] states = b.q_2;
    // Drops every stored key that the sorted array does not contain.
    for (int i = keys.length; i-- > 0; ) {
        // A negative index from the lookup counts as not found, and the slot is then removed
        // directly by position instead of by key.
        if (states[i] == 1 && indexOfChar(array, keys[i] ) < 0) {
            removeAt(b, i );
            changed = true;
        }
    }
    return changed;
}

@Override
public boolean d(Collection<?> collection) {
    // Unlike a(Collection), elements that are not Characters are ignored here rather than ending
    // the loop, and each matching char is removed through c(char).
    boolean changed = false;
    for (Object element : collection) {
        if (element instanceof Character) {
            char c = unboxCharacter((Character) element);
            if (c(c)) {
                changed = true;
            }
        }
    }
    return changed;
}

@Override
public boolean d(gnu.trove.b_2 collection) {
    // Removing every element of itself empties the table, and true is returned even if the table
    // was already empty.
    if (this == collection) {
        clear();
        return true;
    }
    boolean changed = false;
    gnu.trove.d.p iter = collection.b();
    while (iter.hasNext()) {
        char element = iter.a();
        if (c(element)) {
            changed = true;
        }
    }
    return changed;
}

@Override
public boolean e(char[] array) {
    boolean changed = false;
    // Walks the array from the end; a char repeated in the array is removed once, and the later
    // attempts return false without resetting changed.
    for (int i = array.length; i-- > 0; ) {
        if (c(array[i])) {
            changed = true;
        }
    }
    return changed;
}

@Override
public void clear() {
    clearOf(b);
}

@Override
public boolean a(gnu.trove.g.q procedure) {
    // Hands the procedure to the table-side traversal and returns that traversal's boolean result
    // unchanged.
    return forEachOf(b, procedure);
}

@Override
public boolean equals(Object other) {
    // Any implementation of the same interface can be equal. Sizes must match, and then every
    // occupied key here must be contained in the other; equal sizes make that one-way check enough
    // for sets.
    if (!(other instanceof gnu.trove.i.b_2)) {
        return false;
    }
    gnu.trove.i.b_2 that = (gnu.trove.i.b_2) other;
    if (that.size() != this.size()) {
        return false;
    }
    // Scans the state array from the end and reads the key at the same index only for occupied
    // slots, so equal contents compare equal regardless of how each table lays out its slots.
    for (int i = b.q_2.length ; i-- > 0; ) {
        if (b.q_2[i] == 1) {
            if (!that.a(b.b[i])) {
                return false;
            }
        }
    }
    return true;
}

@Override
public int hashCode() {
    // Sums per-key hashes, so the result does not depend on slot order and matches for any two
    // equal views; an empty table hashes to 0, and int overflow wraps silently.
    int hash = 0;
    for (int i = b.q_2.length ; i-- > 0; ) {
        if (b.q_2[i] == 1) {
            // The char key widens to int here to match the helper's (int)int call type.
            hash += hashOf(b.b[i]);
        }
    }
    return hash;
}

@Override
public String toString() {
    // Text is built from a prefix, then a bu visitor that is given this view and the buffer and is
    // run over every key, then a suffix.
    final StringBuilder buffer = new StringBuilder(bX$dz.y(""));
    forEachCharOf(b, new bu(this, buffer));
    appendOf(buffer, bX$dz.y(""));
    return builderText(buffer);
}

// Resolves a call site: the payload, decoded with a key taken from the call name, holds
// the kind of call, the owner class, the method name and its descriptor.
private static Object uL(MethodHandles.Lookup lookup, String name, MethodType type, String payload) {
    MethodHandle handle;
    try {
        // Packs the first eight chars of the call name into four ints, two chars each with the
        // odd-indexed char in the high half. A name shorter than eight chars throws here, and the
        // catch below turns that into BootstrapMethodError.
        int[] key = new int[4];
        char[] k = name.toCharArray();
        key[0] = k[1] << 16 | k[0];
        key[1] = k[3] << 16 | k[2];
        key[2] = k[5] << 16 | k[4];
        key[3] = k[7] << 16 | k[6];
        // Four mixing registers carry over from block to block and are never reset, so every
        // char's mask depends on all the blocks before it.
        int x0 = 0, x1 = 0, y0 = 0, y1 = 0;
        char[] t = payload.toCharArray();
        int l = t.length;
        for (int i = 0; i < l; i++) {
            // Every eight chars, the registers are stirred again through 48 rounds that cycle
            // through the four key ints, offset by the round number.
            if (i % 8 == 0) {
                for (int j = 0; j <= 47; j++) {
                    x1 += x0 + ((x0 << 6) ^ (x0 >> 8)) + (key[j % 4] + j);
                    x0 += x1 + ((x1 << 6) ^ (x1 >> 8)) + (key[j % 4] + j);
                    y1 += y0 + ((y0 << 6) ^ (y0 >> 8)) + (key[j % 4] + j);
                    y0 += y1 + ((y1 << 6) ^ (y1 >> 8)) + (key[j % 4] + j);
                }
            }
            // Each char is XORed with 16 bits of one register, upper or lower half by position;
            // the compound assignment keeps only the low 16 bits of the result.
            switch (i % 8) {
                case 0: t[i] ^= (x0 >> 16); break;
                case 1: t[i] ^= x1; break;
                case 2: t[i] ^= (y0 >> 16); break;
                case 3: t[i] ^= y1; break;
                case 4: t[i] ^= (x0 >> 16); break;
                case 5: t[i] ^= x1; break;
                case 6: t[i] ^= (y0 >> 16); break;
                case 7: t[i] ^= y1; break;
                default: break;
            }
        }
        // Decoded layout: t[0] is the call kind, t[1] the owner name's length, and the owner name
        // starts at t[2]. For t[1] = 5, the owner is t[2..6], t[7] holds the method-name length n,
        // the name runs from t[8], and the descriptor runs from t[8+n] to the end.
        Class<?> owner = Class.forName(new String(t, 2, t[1]));
        MethodHandle target;
        switch (t[0]) {
            // 184: invokestatic
            case 184:
                target = lookup.findStatic(owner, new String(t, t[1] + 3, t[t[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(t, t[1] + t[t[1] + 2] + 3,
                        t.length - (t[1] + t[t[1] + 2] + 3)), bt.class.getClassLoader()));
                break;
            default:
                // Any kind other than 184 is resolved as a virtual method on the owner, with the
                // receiver as the first parameter of the handle.
                target = lookup.findVirtual(owner, new String(t, t[1] + 3, t[t[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(t, t[1] + t[t[1] + 2] + 3,
                        t.length - (t[1] + t[t[1] + 2] + 3)), bt.class.getClassLoader()));
                break;
        }
        // Adapts the found handle to the exact type the caller asked for; site() then checks that
        // the resulting target's type equals that requested type.
        handle = target.asType(type);
    } catch (Exception e) {
        throw new BootstrapMethodError();
    }
    // A ConstantCallSite fixes the target, so once linked, a call always goes to the same method.
    return new ConstantCallSite(handle);
}

/**
 * Holds one link result: either a value, such as a call site or a method handle, or the
 * LinkageError raised while making it, never both.
 */
private static final class CallSiteLinkage {

	/**
	 * One slot per helper; the 24 helpers below use indices 0 through 23, each exactly once.
	 */
	static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);

	final Object value;

	final LinkageError error;

	CallSiteLinkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
		// Only the first result stored in a slot is kept; a thread that loses the race returns the
		// winner's result, so all threads end up sharing one link per slot.
		cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
		return cells.get(cell);
	}

	Object get() {
		// A failed link is cached like a success, so every later call through that slot rethrows
		// the same LinkageError instance instead of retrying.
		if (error != null) {
			throw error;
		}
		return value;
	}

	static Object site(MethodHandle bootstrap, Object... args) {
		try {
			// args must be the lookup, a name, the requested MethodType and a payload; args[2] is
			// that MethodType and is checked against the returned site's target type.
			Object result = bootstrap.invokeWithArguments(args);
			if (!(result instanceof CallSite)) {
				throw new ClassCastException();
			}
			if (!((CallSite) result).getTarget().type().equals(args[2])) {
				throw new WrongMethodTypeException();
			}
			return result;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new BootstrapMethodError(e);
		}
	}

	static Object constant(MethodHandle bootstrap, Object... args) {
		try {
			if (bootstrap.type().parameterCount() < 2
				|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) args[2])
				.invoke(bootstrap.invokeWithArguments(args));
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new BootstrapMethodError(e);
		}
	}

	static LinkageError failure(ReflectiveOperationException e) {
		// A LinkageError found as the cause is returned as is. Otherwise the error type follows
		// the exception type: IncompatibleClassChangeError by default, replaced by
		// IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the exception matches.
		if (e.getCause() instanceof LinkageError) {
			return (LinkageError) e.getCause();
		}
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
		// The cause is the exception's own cause when there is one, otherwise the exception
		// itself, so the original trace is kept.
		error.initCause(e.getCause() == null ? e : e.getCause());
		return error;
	}

	/**
	 * T is inferred as RuntimeException at each call site, so checked throwables escape the
	 * helpers without wrapping or a throws clause; the return type lets callers write throw
	 * pass(e).
	 */
	static <T extends Throwable> RuntimeException pass(Throwable e)
		throws T {
		throw (T) e;
	}
}

private static char noEntryValueOf(Object table) {
 // Each helper follows this pattern. It reads its slot, links and caches the site on the first
 // call, then invokes the target. The casts on the arguments and on the result set the exact type
 // that invokeExact needs, and that type must match the MethodType given to site().
 CallSiteLinkage site = CallSiteLinkage.cells.get( 0);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToChar(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 0, null, e);
  }
 }
try {return (char) ((CallSite) site.get()).getTarget().invokeExact((Object)table);} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodHandle bootstrapHandle() {
 // Caches the bootstrap handle in slot 1 the same way. A reflective failure is turned into a
 // matching LinkageError first, so the handle's absence is reported the same way on every call.
 CallSiteLinkage site = CallSiteLinkage.cells.get( 1);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic(bt.class, "", bootstrapType()) , null);
  } catch (ReflectiveOperationException e) {
   site = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure(e));
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 1, null, e);
  }
 }
 return (MethodHandle) site.get();
}

private static MethodType bootstrapType() {
 // Matches the parameter and return types of uL: lookup, name, requested type and payload,
 // returning Object.
 Class<?>[] parameters = new Class<?>[4];
 parameters[0] = MethodHandles.Lookup.class;
 parameters[1] = String.class;
 parameters[2] = MethodType.class;
 parameters[3] = String.class;
 return MethodType.methodType(Object.class, parameters);
}

private static MethodType objectToChar() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = Object.class;
 return MethodType.methodType(char.class, parameters);
}

private static int sizeOf(Object table) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 2);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 2, null, e);
  }
 }
// Table sizes come back from this call site as int with no range check on this side.
try {return (int) ((CallSite) site.get()).getTarget().invokeExact((Object)table);} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectToInt() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = Object.class;
 return MethodType.methodType(int.class, parameters);
}

private static int countOf(Object table) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 3);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 3, null, e);
  }
 }
try {return (int) ((CallSite) site.get()).getTarget().invokeExact((Object)table);} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static boolean containsCharOf(Object table, char entry) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 4);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBoolean(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 4, null, e);
  }
 }
// Slots 4, 10, 11 and 12 share this (Object, char) to boolean shape but are linked separately,
// each with its own cached site.
try {return (boolean) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(char)(entry));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectCharToBoolean() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = Object.class;
 parameters[1] = char.class;
 return MethodType.methodType(boolean.class, parameters);
}

private static char[] keysOf(Object table) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 5);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToCharArray(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 5, null, e);
  }
 }
try {return (char[]) ((CallSite) site.get()).getTarget().invokeExact((Object)table);} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectToCharArray() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = Object.class;
 return MethodType.methodType(char[].class, parameters);
}

private static char[] toArrayOf(Object table, char[] dest) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 6);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharArrayToCharArray(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 6, null, e);
  }
 }
// The caller's array goes straight to the linked target, and whatever array that target returns is
// handed back unchanged.
try {return (char[]) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(char[])(dest));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectCharArrayToCharArray() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = Object.class;
 parameters[1] = char[].class;
 return MethodType.methodType(char[].class, parameters);
}

private static long noEntryLongOf(Object table) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 7);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 7, null, e);
  }
 }
try {return (long) ((CallSite) site.get()).getTarget().invokeExact((Object)table);} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectToLong() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = Object.class;
 return MethodType.methodType(long.class, parameters);
}

private static long removeKeyOf(Object table, char key) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 8);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToLong(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 8, null, e);
  }
 }
// Returns long even though the keys are char, which is why c(char) compares it against a long
// value from the table.
try {return (long) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(char)(key));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectCharToLong() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = Object.class;
 parameters[1] = char.class;
 return MethodType.methodType(long.class, parameters);
}

private static char unboxChar(Object boxedValue) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 9);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToChar(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 9, null, e);
  }
 }
// Slots 9 and 17 both take an Object and return a char, yet each is linked on its own.
try {return (char) ((CallSite) site.get()).getTarget().invokeExact((Object)(boxedValue));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static boolean containsCharInOf(Object table, char entry) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 10);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBoolean(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 10, null, e);
  }
 }
try {return (boolean) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(char)(entry));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static boolean containsCharFromOf(Object table, char entry) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 11);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBoolean(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 11, null, e);
  }
 }
try {return (boolean) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(char)(entry));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static boolean containsEachOf(Object table, char element) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 12);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBoolean(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 12, null, e);
  }
 }
try {return (boolean) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(char)(element));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static Character boxChar(char primitive) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 13);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charToCharacter(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 13, null, e);
  }
 }
// Boxing is done by a linked call as well, and c(Collection) uses the result for contains() checks
// on the caller's collection.
try {return (Character) ((CallSite) site.get()).getTarget().invokeExact((char)(primitive));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType charToCharacter() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = char.class;
 return MethodType.methodType(Character.class, parameters);
}

private static void sortChars(char[] items) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 14);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayToVoid(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 14, null, e);
  }
 }
// Returns nothing; any effect is on the array passed in, which d(char[]) then searches.
try {((CallSite) site.get()).getTarget().invokeExact((char[])(items));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType charArrayToVoid() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = char[].class;
 return MethodType.methodType(void.class, parameters);
}

private static int indexOfChar(char[] items, char key) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 15);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayCharToInt(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 15, null, e);
  }
 }
// d(char[]) reads any negative result as "not found".
try {return (int) ((CallSite) site.get()).getTarget().invokeExact((char[])(items),(char)(key));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType charArrayCharToInt() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = char[].class;
 parameters[1] = char.class;
 return MethodType.methodType(int.class, parameters);
}

private static void removeAt(Object table, int offset) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 16);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 16, null, e);
  }
 }
// Removes by slot position, not by key, so the offset must be a slot index that currently holds a
// key, as d(char[]) ensures by checking the state byte first.
try {((CallSite) site.get()).getTarget().invokeExact((Object)table,(int)(offset));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectIntToVoid() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = Object.class;
 parameters[1] = int.class;
 return MethodType.methodType(void.class, parameters);
}

private static char unboxCharacter(Object element) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 17);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToChar(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 17, null, e);
  }
 }
try {return (char) ((CallSite) site.get()).getTarget().invokeExact((Object)(element));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static void clearOf(Object table) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 18);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 18, null, e);
  }
 }
try {((CallSite) site.get()).getTarget().invokeExact((Object)table);} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectToVoid() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = Object.class;
 return MethodType.methodType(void.class, parameters);
}

private static boolean forEachOf(Object table, Object procedure) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 19);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 19, null, e);
  }
 }
// Slots 19 and 21 share the (Object, Object) to boolean shape; the procedure's type is erased to
// Object so it matches that shape exactly.
try {return (boolean) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(Object)(procedure));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectPairToBoolean() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = Object.class;
 parameters[1] = Object.class;
 return MethodType.methodType(boolean.class, parameters);
}

private static int hashOf(int key) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 20);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInt(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 20, null, e);
  }
 }
// Takes int rather than char, so hashCode widens each key before the call.
try {return (int) ((CallSite) site.get()).getTarget().invokeExact((int)(key));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType intToInt() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = int.class;
 return MethodType.methodType(int.class, parameters);
}

private static boolean forEachCharOf(Object table, Object procedure) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 21);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBoolean(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 21, null, e);
  }
 }
try {return (boolean) ((CallSite) site.get()).getTarget().invokeExact((Object)table,(Object)(procedure));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static StringBuilder appendOf(Object left, Object right) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 22);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairToBuilder(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 22, null, e);
  }
 }
// The result is typed as StringBuilder only to satisfy invokeExact; toString discards it and keeps
// using its own buffer.
try {return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact((Object)(left),(Object)(right));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectPairToBuilder() {
 Class<?>[] parameters = new Class<?>[2];
 parameters[0] = Object.class;
 parameters[1] = Object.class;
 return MethodType.methodType(StringBuilder.class, parameters);
}

private static String builderText(Object buffer) {
 CallSiteLinkage site = CallSiteLinkage.cells.get( 23);
 if (site == null) {
  try {
   site = CallSiteLinkage.keep( 23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
  } catch (LinkageError e) {
   site = CallSiteLinkage.keep( 23, null, e);
  }
 }
// Produces the final text that toString returns, read from the buffer after the suffix has been
// appended.
try {return (String) ((CallSite) site.get()).getTarget().invokeExact((Object)(buffer));} catch (Throwable e) {throw CallSiteLinkage.pass(e);}
}

private static MethodType objectToString() {
 Class<?>[] parameters = new Class<?>[1];
 parameters[0] = Object.class;
 return MethodType.methodType(String.class, parameters);
}

}
