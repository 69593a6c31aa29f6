/*
 * Presents the float values held in an eI as a d_2 collection view. Queries and removals act on
 * that map, and every add-style method throws UnsupportedOperationException. Most operations go to
 * private static helpers; each links a ConstantCallSite on first use through the bootstrap method
 * and then invokes its target with the map or the given values. Each helper caches its linked call
 * site, or the LinkageError from a failed link, in its own slot of CallSiteLinker.cells.
 * d(float[]), equals and hashCode read the map's b value array and q_2 state array directly and
 * count only slots whose state byte is 1.
 */
package gnu.trove.f.b;

import gnu.trove.f_2;
import gnu.trove.i.d_2;
import gnu.trove.g.I;
import gnu.trove.d.H;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The only state is the map reference, so any number of these views over one eI see and change the
 * same entries.
 */
public class eN implements d_2 {

	/**
	 * Stores the given map as is; no check or copy is made.
	 */
	protected eN(eI map) {
		this.map = map;
	}

	/**
	 * Builds an eL with the map passed for both arguments. c(Collection) and c(f_2) delete entries
	 * by calling remove on this iterator.
	 */
	public H b() {
		return new eL(map, map);
	}

	/**
	 * Forwards to the call site cached in slot 0, passing the map.
	 */
	public float a() {
		return noEntryValue(map);
	}

	/**
	 * Uses slot 2. isEmpty below uses a separate site in slot 3, so the two are linked
	 * independently.
	 */
	public int size() {
		return sizeOf(map);
	}

	public boolean isEmpty() {
		return 0==count(map);
	}

	/**
	 * Forwards the value to the call site in slot 4 together with the map.
	 */
	public boolean a(float entry) {
		return contains(map, entry);
	}

	/**
	 * Slot 5 produces the array; the helper already returns float[].
	 */
	public float[] c() {
		return (float[])toArray(map);
	}

	/**
	 * Slot 6 receives both the map and the caller's array.
	 */
	public float[] a(float[]entry) {
		return (float[])toArrayInto(map, entry);
	}

	/**
	 * Single values cannot be added through this view.
	 */
	public boolean b(float entry) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true when the short from indexOf (slot 8) for this value differs from the short from
	 * capacity (slot 7); capacity is evaluated first. This method writes nothing itself, and
	 * d(Collection), d(f_2) and e(float[]) count a removal only when it returns true.
	 */
	public boolean c(float entry) {
		return capacity(map)!= indexOf(map, entry);
	}

	/**
	 * Returns false at the first element that is not a Float, including null, or whose unboxed
	 * value containsElement rejects. An empty collection never enters the loop and gives true.
	 */
	public boolean a(Collection<?> entry) {
		for (Object element: entry) {
			if (element instanceof Float) {
            	float c = unbox((Float)element);
	            if (!containsElement(map, c)) {
	    			return false;
	            }
			}
			else {
				return false;
			}
		}
		return true;
	}
/**
 * Adding a collection is not supported either.
 */
public boolean b(Collection<? extends Float> entry) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stops at the first value from the other collection's iterator that containsFloat rejects; an
	 * empty argument gives true.
	 */
	public boolean a(f_2 entry) {
		H iterator = entry.b();
		while (iterator.hasNext()) {
			if (!containsFloat(map, iterator.a())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Not supported, like the other add methods.
	 */
	public boolean b(f_2 entry) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same check over a primitive array through containsEach; for {1f, 2f} with only 1f present
	 * the second value makes it return false.
	 */
	public boolean b(float[] entry) {
    	for (float v: entry) {
            if (!containsEach(map, v)) {
    			return false;
            }
    	}
    	return true;
    }

	/**
	 * Adding an array is not supported.
	 */
	public boolean c(float[] entry) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Keeps only values that the collection contains in boxed form, deleting the others through
	 * this view's own iterator. modified turns true at the first removal and stays true.
	 */
	public boolean c(Collection<?> entry) {
		boolean modified = false;
		H iterator = b();
		while (iterator.hasNext()) {
	        if (!entry.contains(box(iterator.a()))) {
	            iterator.remove();
	            modified = true;
	        }
	    }
        return modified;
	}

	public boolean c(f_2 entry) {
    	// Retaining against itself removes nothing, so false is returned before any iteration over
    	// the same set that would be pruned.
    	if (this== entry) {
            return false;
        }
        boolean modified = false;
        H iterator = b();
        while (iterator.hasNext()) {
            if (!entry.a(iterator.a())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
	}

	/**
	 * Removes each occupied slot whose value is not in the argument. The caller's own array, not a
	 * copy, is handed to sort before binarySearch is used on it, and a negative search result
	 * means absent. The walk runs from the last slot down to 0. For example, with b = {3f, 7f,
	 * 5f}, all states 1, and argument {5f}: slot 2 is kept, slots 1 and 0 go to removeAt, and the
	 * result is true.
	 */
	public boolean d(float[] entry) {
    	boolean modified = false;
    	sort(entry);
        float[] arr = map.b;
    	byte[] states = map.q_2;
        int i = arr.length;
        while (i-->0) {
        	if (states[i]==1 && binarySearch(entry, arr[i])<0) {
        		removeAt(map, i);
        		modified = true;
        	}
        }
        return modified;
    }

	/**
	 * Elements that are not Float, including null, are skipped rather than stopping the loop. Each
	 * Float is unboxed through unboxElement and passed to c(float), so one true result is enough
	 * to make the method return true.
	 */
	public boolean d(Collection<?> entry) {
    	boolean modified = false;
        for (Object element : entry) {
            if (element instanceof Float) {
                if (c(unboxElement((Float)element))) {
                    modified = true;
                }
            }
        }
        return modified;
	}

	public boolean d(f_2 entry) {
    	// Removing a view's own contents empties it, so clear runs and true is returned at once,
    	// even when the view was already empty.
    	if (this == entry) {
            clear();
            return true;
        }
    	boolean modified = false;
        H iterator = entry.b();
        while (iterator.hasNext()) {
            if (c(iterator.a())) {
                modified = true;
            }
        }
        return modified;
	}

	/**
	 * Walks the array from its last index to the first. A value listed twice is passed to c(float)
	 * twice, and only calls that return true set the result.
	 */
	public boolean e(float[] entry) {
    	boolean modified = false;
        int i = entry.length;
        while (i-->0) {
            if (c(entry[i])) {
                modified = true;
            }
        }
        return modified;
	}

	/**
	 * Forwards the map to the call site in slot 18.
	 */
	public void clear() {
		clearAll(map);
	}

	public boolean a(I entry) {
		return forEach(map, entry);
	}

	/**
	 * Anything that is not a d_2, null included, is unequal. Sizes are compared first; then every
	 * slot whose state is 1 must have its value accepted by that.a.
	 */
	public boolean equals(Object o) {
    	if (!(o instanceof d_2)) {
            return false;
        }
        d_2 that = (d_2)o;
        if (that.size()!= this.size()) {
            return false;
        }
        int i = map.q_2.length;
        while (i-->0) {
            if (map.q_2[i]==1 && !that.a(map.b[i])) {
                return false;
            }
        }
        return true;
	}

	/**
	 * Sums hashOf over occupied slots. Addition ignores order, so views holding the same values in
	 * different slots hash alike, and int overflow simply wraps.
	 */
	public int hashCode() {
		int hash = 0;
        int i = map.q_2.length;
        while (i-->0) {
            if (map.q_2[i]==1) {
                hash += hashOf(map.b[i]);
            }
        }
		return hash;
	}

	/**
	 * The buffer starts from a string returned by bX$dz.y. An eO built with this view and the
	 * buffer is handed to forEachWith with the map, then a second bX$dz.y string is appended, and
	 * toText produces the result.
	 */
	public String toString() {
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEachWith(map, new eO(this, buf));
        appendTo(buf, bX$dz.y(""));
        return toText(buf);
    }


    /**
     * Backing map read or changed by every operation. equals and hashCode index map.b by the
     * length of map.q_2, so q_2[i] must describe b[i] for each index.
     */
    final eI map;


    // Decodes the owner class, method name and descriptor of a call target from the encoded description.
    static private Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String description) {
        int unusedCount = 0;
        Object unusedTarget = null;
        // state starts at 0 to enter the loop and is set to 2 before any work. An exception is
        // caught, the loop condition then fails, and the method ends in BootstrapMethodError after
        // a single attempt.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Packs the first eight characters of name in pairs, the lower index in the low
                // half: key[k] = nameChars[2k+1] << 16 | nameChars[2k]. A name shorter than eight
                // characters throws here, which also ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = description.toCharArray();
                int length = chars.length;
                // Each character of description is XORed with 16 bits drawn from four running
                // sums, h0 to h3. The sums are stirred again at every eighth position, so
                // characters 0 to 7 use the first stirred state, 8 to 15 the next, and so on.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        // Rounds 0 to 47 add a shifted mix of one sum, plus key[round % 4] +
                        // round, into its partner. Each key word is used twelve times per
                        // stirring.
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take the high half of h0, 1 and 5 the low half of h1, 2
                    // and 6 the high half of h2, and 3 and 7 the low half of h3. The cast to char
                    // keeps the low 16 bits.
                    switch (i % 8) {
                    case 0:
                        chars[i] = (char) (h0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (h1 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (h2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (h3 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (h0 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (h1 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (h2 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (h3 ^ chars[i]);
                        break;
                    default:
                        break;
                    }
                }
                // After the XOR, chars[0] picks the lookup kind and chars[1] is the owner name
                // length L, with the owner name starting at index 2. chars[L+2] is the method name
                // length M, the name starts at L+3, and the method descriptor fills the rest. For
                // L = 5 and M = 4, the owner is chars[2..6], M sits at chars[7], the name is
                // chars[8..11], and the descriptor starts at 12.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                switch (chars[0]) {
                case '\u00b8':
                    target = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), eN.class.getClassLoader()));
                    break;
                default:
                    target = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)), eN.class.getClassLoader()));
                    break;
                }
                // asType adapts the found handle to the call site's type, adding casts and boxing
                // where allowed. An incompatible pair throws and leads to BootstrapMethodError.
                handle = target.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite keeps the target fixed once linked.
            return new ConstantCallSite(handle);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }


    /**
     * Each helper below follows one pattern. It reads its own slot in cells; if the slot is empty,
     * it builds a call site through bootstrapHandle and site, then stores either the site or the
     * LinkageError with keep. It then calls the target with invokeExact, rethrowing any Throwable
     * unchanged through pass. invokeExact needs exact static types, so the result cast and
     * argument types must match the type passed at link time, here floatGetterType.
     */
    private static float noEntryValue(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatGetterType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(0, null, LinkageError);
            }
        }
        try {
            // get throws a cached LinkageError again on every call, so a failed link is not
            // retried.
            return (float) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the bootstrap signature. A
     * ReflectiveOperationException is converted by failure into a LinkageError so it can be cached
     * like the other failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(eN.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(cause));
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(1, null, LinkageError);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches bootstrap's parameters (caller lookup, name, call site type and encoded description)
     * and its Object result.
     */
    private static MethodType bootstrapType() {
        Class parameterTypes[] = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Type (Object)float, shared by the helpers in slots 0, 9 and 17.
     */
    private static MethodType floatGetterType() {
        Class parameterTypes[] = {Object.class};
        return MethodType.methodType(Float.TYPE, parameterTypes);
    }

    /**
     * Slot 2, type (Object)int.
     */
    static private int sizeOf(Object arg1)  {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intGetterType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(2, null, LinkageError);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Type (Object)int, shared by slots 2 and 3.
     */
    private static MethodType intGetterType() {
        Class parameterTypes[] = {Object.class};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }

    /**
     * Same type as slot 2 but its own call site, so the two may reach different targets.
     */
    static private int count(Object arg1)  {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intGetterType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(3, null, LinkageError);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 4 with type (Object, float)boolean.
     */
    static private boolean contains(Object arg1, float arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(4, null, LinkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Type (Object, float)boolean, used by slots 4, 10, 11 and 12.
     */
    private static MethodType containsType() {
        Class parameterTypes[] = {Object.class, Float.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameterTypes);
    }

    /**
     * Slot 5 returns the float[] produced by its target.
     */
    static private float[] toArray(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toArrayType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(5, null, LinkageError);
            }
        }
        try {
            return (float[]) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType toArrayType() {
        Class parameterTypes[] = {Object.class};
        return MethodType.methodType(float[].class, parameterTypes);
    }

    /**
     * Slot 6 takes the map and a caller-supplied float[].
     */
    static private float[] toArrayInto(Object arg1, float[] arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toArrayIntoType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(6, null, LinkageError);
            }
        }
        try {
            return (float[]) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType toArrayIntoType() {
        Class parameterTypes[] = {Object.class, float[].class};
        return MethodType.methodType(float[].class, parameterTypes);
    }

    /**
     * Slot 7 returns a short, which c(float) compares with the short from slot 8.
     */
    static private short capacity(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortGetterType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(7, null, LinkageError);
            }
        }
        try {
            return (short) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType shortGetterType() {
        Class parameterTypes[] = {Object.class};
        return MethodType.methodType(Short.TYPE, parameterTypes);
    }

    /**
     * Slot 8 takes the map and a float and returns a short.
     */
    static private short indexOf(Object arg1, float arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", indexOfType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(8, null, LinkageError);
            }
        }
        try {
            return (short) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType indexOfType() {
        Class parameterTypes[] = {Object.class, Float.TYPE};
        return MethodType.methodType(Short.TYPE, parameterTypes);
    }

    /**
     * Slot 9 receives the Float from a(Collection) typed as Object.
     */
    static private float unbox(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatGetterType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(9, null, LinkageError);
            }
        }
        try {
            return (float) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 10 is used only by a(Collection).
     */
    static private boolean containsElement(Object arg1, float arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(10, null, LinkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 11 is used only by a(f_2).
     */
    static private boolean containsFloat(Object arg1, float arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(11, null, LinkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 12 is used only by b(float[]).
     */
    static private boolean containsEach(Object arg1, float arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(12, null, LinkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 13 has type (float)Float; its result is what c(Collection) passes to contains.
     */
    private static Float box(float arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(13, null, LinkageError);
            }
        }
        try {
            return (Float) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType boxType() {
        Class parameterTypes[] = {Float.TYPE};
        return MethodType.methodType(Float.class, parameterTypes);
    }

    /**
     * Slot 14 returns void, so the exact invocation is written as a statement without a cast.
     */
    private static void sort(float[] arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sortType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(14, null, LinkageError);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType sortType() {
        Class parameterTypes[] = {float[].class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 15, used by d(float[]), where a negative result is treated as absent.
     */
    private static int binarySearch(float[] arg1, float arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binarySearchType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(15, null, LinkageError);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType binarySearchType() {
        Class parameterTypes[] = {float[].class, Float.TYPE};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }

    /**
     * Slot 16; the int is a slot index into the map's b and q_2 arrays.
     */
    static private void removeAt(Object arg1, int arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(16, null, LinkageError);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType removeAtType() {
        Class parameterTypes[] = {Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 17 is used by d(Collection).
     */
    private static float unboxElement(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatGetterType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(17, null, LinkageError);
            }
        }
        try {
            return (float) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 18, with a void result.
     */
    private static void clearAll(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(18, null, LinkageError);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType clearType() {
        Class parameterTypes[] = {Object.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 19; objectPairBooleanType is shared with slot 21.
     */
    static private boolean forEach(Object arg1, Object arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBooleanType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(19, null, LinkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType objectPairBooleanType() {
        Class parameterTypes[] = {Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameterTypes);
    }

    /**
     * Slot 20 has type (float)int, and hashCode sums its results.
     */
    private static int hashOf(float arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(20, null, LinkageError);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType hashType() {
        Class parameterTypes[] = {Float.TYPE};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }

    /**
     * Slot 21; toString ignores the boolean it returns.
     */
    static private boolean forEachWith(Object arg1, Object arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(21);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairBooleanType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(21, null, LinkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Slot 22; toString ignores the returned StringBuilder.
     */
    private static StringBuilder appendTo(Object arg1, Object arg2) {
        CallSiteLinker linker = CallSiteLinker.cells.get(22);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(22, null, LinkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    private static MethodType appendType() {
        Class parameterTypes[] = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    /**
     * Slot 23, the last of the 24 slots.
     */
    private static String toText(Object arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(23);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
            } catch (LinkageError LinkageError) {
                linker = CallSiteLinker.keep(23, null, LinkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(arg1);
        } catch (Throwable Throwable) {
            throw CallSiteLinker.pass(Throwable);
        }
    }

    /**
     * Type (Object)String, used only by slot 23.
     */
    private static MethodType toTextType() {
        Class parameterTypes[] = {Object.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Cache entry for one slot, holding either a linked value or the LinkageError from linking.
     * cells has 24 slots, indexes 0 to 23, and each is used by exactly one helper.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(24);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When two threads link at once, the first
         * stored entry wins and both callers get it.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so callers never see a null value in place of a
         * failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, description), where arg[2] is the
         * expected MethodType. ClassCastException and WrongMethodTypeException are not Errors, so
         * they reach the last catch and come out wrapped in BootstrapMethodError, while Errors
         * pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arg)  {
            try {
                Object made = bootstrap.invokeWithArguments(arg);
                if (! ((made instanceof CallSite))) {
                    throw new ClassCastException();
                }
                if (! ((CallSite)made).getTarget().type().equals(arg[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error javaLangError) {
                throw javaLangError;
            } catch (Throwable Throwable) {
                throw new BootstrapMethodError(Throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result goes
         * through an identity handle for the class in arg[2], which converts it to that type.
         * Failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                if  ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>)arg[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arg));
            } catch (Error javaLangError) {
                throw javaLangError;
            } catch (Throwable Throwable) {
                throw new BootstrapMethodError(Throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, and the three instanceof checks replace it for access, missing method or
         * missing field, keeping the message. The new error's cause is the original cause if there
         * is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOp) {
            if (reflectiveOp.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOp.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOp.getMessage());
            if (reflectiveOp instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOp.getMessage());
            }
            if (reflectiveOp instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOp.getMessage());
            }
            if (reflectiveOp instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOp.getMessage());
            }
            error.initCause(reflectiveOp.getCause() == null ? reflectiveOp : reflectiveOp.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping; the cast to T is erased, so no
         * throws clause is needed. The RuntimeException return type lets callers write throw
         * pass(e), and the method never returns normally.
         */
        @SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
