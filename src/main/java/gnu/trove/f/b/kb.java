/*
 * Walks the keys of a jW map as primitive shorts, serving both TShortIterator.next and a(). Each
 * read first calls the inherited b() and then returns map.b at the inherited position c. remove
 * checks the inherited counter b against a count from modCountOf, then calls beginRemove, removeAt
 * and endRemove. Each of these helpers runs through a call site linked lazily by bootstrap, and
 * the site or its LinkageError is cached in a static slot shared by every instance.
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

public class kb extends gnu.trove.c.a.J implements gnu.trove.d.ar, gnu.trove.iterator.TShortIterator {

	/**
	 * Map whose key array b is read at index c and which removeAt is given; it is separate from
	 * the source passed to the superclass.
	 */
	final jW map;

	public kb(jW map, gnu.trove.c.a.ab source) {
		super(source);
		this.map = map;
	}

	@Override
	public short next() {
		// Same result as a(), exposed under the TShortIterator name.
		return a();
	}

	public short a() {
		// The inherited b() runs before the array read, so the key comes from c as b() leaves it;
		// if b() throws, no key is read.
		super.b();
		return map.b[c];
	}

	public void remove() {
		// A mismatch between b and the count for a throws before anything is removed.
		if (b != modCountOf(a)) {
			throw new ConcurrentModificationException();
		}
		// The finally block closes with endRemove(a, false) whether or not removeAt succeeds.
		try {
			beginRemove(a);
			removeAt(map, c);
		} finally {
			endRemove(a, false);
		}
		// Skipped when removal throws, so b changes only after a removal that returned normally.
		b--;
	}

    // Decodes the target's owner, name and descriptor from constants, keyed by the first eight chars of name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String constants) {
        // attempted is set at the top of the only pass, so any caught exception exits through
        // continue to the BootstrapMethodError below.
        Exception exception = null;
        boolean attempted = false;
        while (!attempted) {
            MethodHandle target;
            try {
                attempted = true;
                int key1 = 0;
                int key2 = 0;
                int key3 = 0;
                int key4 = 0;
                int[] keys = new int[4];
                char[] buffer = name.toCharArray();
                // The first eight chars of name form four ints, the odd-indexed char in the high
                // half; fewer than eight chars makes indexing throw.
                keys[0] = buffer[1] << 16 | buffer[0];
                keys[1] = buffer[3] << 16 | buffer[2];
                keys[2] = buffer[5] << 16 | buffer[4];
                keys[3] = buffer[7] << 16 | buffer[6];
                buffer = constants.toCharArray();
                for (int i = 0, iCount = buffer.length; i < iCount; i++) {
                    if (i % 8 == 0) {
                        // These 48 rounds run once per eight-char block and carry the running
                        // values forward, so later blocks depend on all earlier ones.
                        for (int j = 0; j <= 47; j++) {
                            key2 += key1 + (key1 << 6 ^ key1 >> 8) + (keys[j % 4] + j);
                            key1 += key2 + (key2 << 6 ^ key2 >> 8) + (keys[j % 4] + j);
                            key4 += key3 + (key3 << 6 ^ key3 >> 8) + (keys[j % 4] + j);
                            key3 += key4 + (key4 << 6 ^ key4 >> 8) + (keys[j % 4] + j);
                        }
                    }
                    // Even slots in a block use the high 16 bits of key1 or key3, odd slots the
                    // low bits of key2 or key4, since the char XOR truncates to 16 bits.
                    switch (i % 8) {
                        case 0:
                            buffer[i] ^= key1 >> 16;
                            break;
                        case 1:
                            buffer[i] ^= key2;
                            break;
                        case 2:
                            buffer[i] ^= key3 >> 16;
                            break;
                        case 3:
                            buffer[i] ^= key4;
                            break;
                        case 4:
                            buffer[i] ^= key1 >> 16;
                            break;
                        case 5:
                            buffer[i] ^= key2;
                            break;
                        case 6:
                            buffer[i] ^= key3 >> 16;
                            break;
                        case 7:
                            buffer[i] ^= key4;
                            break;
                    }
                }
                // After decoding, char 1 gives the owner length L and char L+2 the name length N:
                // with L = 4 and N = 2, the owner is chars 2..5, the name chars 7..8 and the
                // descriptor chars 9 onward.
                Class<?> owner = Class.forName(new String(buffer, 2, buffer[1]));
                MethodHandle found;
                // Char 0 picks the lookup kind: one value goes to findStatic and any other to
                // findVirtual.
                switch (buffer[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(
                            owner, 
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), 
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), kb.class.getClassLoader())
                        );
                        break;
                    default:
                        found = lookup.findVirtual(
                            owner, 
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), 
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), kb.class.getClassLoader())
                        );
                        break;
                }
                // The handle is adapted to the caller's type before it is wrapped in a
                // ConstantCallSite whose target never changes.
                target = found.asType(type);
            } catch (Exception exception1) {
                exception = exception1;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0; the first caller links it through bootstrapHandle and keeps either the site or the
     * LinkageError for every later call.
     */
    private static int modCountOf(Object object) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(0, null, failure);
            }
        }
        try {
            // The int cast keeps the call shape at exactly (Object)int, which invokeExact
            // requires.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(object);
        } catch (Throwable problem) {
            // Passes the throwable on as it is, without wrapping.
            throw Linkage.<RuntimeException>pass(problem);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle used by the other four sites; reflective failures are
     * converted by Linkage.failure before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(kb.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cell = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: Lookup, String, MethodType and String in, Object out.
        return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType modCountType() {
        return MethodType.methodType(int.class, new Class<?>[]{ Object.class });
    }

    /**
     * Slot 2, with an (Object)void target linked on first use like modCountOf.
     */
    private static void beginRemove(Object object) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(2, null, failure);
            }
        }
        // Called as a statement so the void return matches beginRemoveType for invokeExact.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(object);
        } catch (Throwable problem) {
            throw Linkage.<RuntimeException>pass(problem);
        }
    }

    private static MethodType beginRemoveType() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class });
    }

    /**
     * Slot 3, passing the map and the int index; both static types must match removeAtType
     * exactly.
     */
    private static void removeAt(Object object, int arg1) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(3, null, failure);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(object, arg1);
        } catch (Throwable problem) {
            throw Linkage.<RuntimeException>pass(problem);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class, int.class });
    }

    /**
     * Slot 4, taking the object and a boolean, cached like the other sites.
     */
    private static void endRemove(Object object, boolean arg1) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", endRemoveType(), ""), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(4, null, failure);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(object, arg1);
        } catch (Throwable problem) {
            throw Linkage.<RuntimeException>pass(problem);
        }
    }

    private static MethodType endRemoveType() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class, boolean.class });
    }

  // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
  private static final class Linkage {

    /**
     * One slot per site: 0 modCountOf, 1 bootstrap handle, 2 beginRemove, 3 removeAt and 4
     * endRemove; null means not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final  Object value;

    /**
     * Non-null only for a failed link, in which case value is null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet keeps whichever cell reached the slot first, and the re-read returns that
      // cell to both racers.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Checks that the bootstrap returned a CallSite with the requested target type args[2]; Errors
     * are rethrown as they are, and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle strap, Object... args) {
      try {
        Object site = strap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error problem) {
        throw problem;
      } catch (Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    static Object constant(MethodHandle strap, Object... args) {
      try {
        // A bootstrap with fewer than two parameters, or without Lookup first, is refused; the
        // result is then cast to args[2] through an identity handle.
        if (strap.type().parameterCount() < 2 || strap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(strap.invokeWithArguments(args));
      } catch (Error problem) {
        throw problem;
      } catch (Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    static LinkageError failure(ReflectiveOperationException issue) {
      // Returns a LinkageError cause directly; otherwise it picks the LinkageError subtype
      // matching the exception, falling back to IncompatibleClassChangeError, and attaches the
      // inner cause or the exception itself.
      if (issue.getCause() instanceof LinkageError) {
        return (LinkageError) issue.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(issue.getMessage());
        if (issue instanceof IllegalAccessException) {
          error = new IllegalAccessError(issue.getMessage());
        }
        if (issue instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(issue.getMessage());
        }
        if (issue instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(issue.getMessage());
        }
        error.initCause(issue.getCause() == null ? issue : issue.getCause());
        return error;
      }
    }

    /**
     * The unchecked cast to T is erased, so checked throwables escape undeclared; the return type
     * exists only so callers can write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable issue) throws T {
      throw (T) issue;
    }

  }

}
