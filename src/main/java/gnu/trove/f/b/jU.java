/*
 * Presents the keys of the map held in the field map as a set of primitive ints. Scans read the
 * map's key array v and state array q_2 directly, and every other map operation goes through
 * private site$ helpers. Each helper links its target lazily on first call: it asks
 * bootstrapHandle for a CallSite, caches that result or the linkage error in a shared Linkage$
 * cell, then invokes the call site's target with exact types. Adding through the view is rejected,
 * while retaining and removing edit the backing map in place, so changes through the view are
 * changes to the map.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.jV;
import gnu.trove.linkage.jT;
import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no state besides the map reference, so every result reflects the map as it is at the time
 * of the call.
 */
public class jU implements g_2 {

    /**
     * Backing map whose arrays v and q_2 are read here with the same slot index, and which is
     * passed as the first argument to most site$ helpers.
     */
    final jN map;

    /**
     * Protected, so instances are made by code in this package or by subclasses; the map is kept
     * by reference.
     */
    protected jU(jN map) {
	this.map = map;
    }

    @Override
    public gnu.trove.d.Q b() {
	// Returns a new jT built with the map as both constructor arguments; c(Collection) and c(g_2)
	// call remove() on the object returned here while walking it.
	return new jT(this.map, map);
    }

    /**
     * Delegates to site$0, which returns an int from the map through a call site linked on first
     * use in cell 0.
     */
    @Override
    public int a() { return site$0(map); }

    /**
     * Also takes an int from the map, through site$1 in cell 2; no slots are counted here.
     */
    @Override
    public int size() { return site$1(map); }

    /**
     * Empty exactly when the int from site$2 (cell 3) is zero; any other value, negative included,
     * reports non-empty.
     */
    @Override
    public boolean isEmpty() { return 0 == site$2(map); }

    /**
     * Membership is answered by site$3 with the map and the primitive int, so no boxing takes
     * place here.
     */
    @Override
    public boolean a(int entry) { return site$3(map, entry); }

    /**
     * Returns the int[] that site$4 produces from the map, without touching it here.
     */
    @Override
    public int[] c() { return site$4(map); }

    /**
     * dest is handed to site$5 unchanged, so its length and null handling are decided by the
     * linked target.
     */
    @Override
    public int[] a(int[] dest) { return site$5(map, dest); }

    /**
     * Adding a key through this view is not allowed, so every call throws
     * UnsupportedOperationException whatever entry is.
     */
    @Override
    public boolean b(int entry) { throw new UnsupportedOperationException(); }

    /**
     * Removes the slot holding entry by a backward linear scan of the map's arrays rather than a
     * hashed lookup, so the cost grows with the table length, not with the number of keys.
     */
    @Override
    public boolean c(int entry) {
	int[] keys = this.map.v;
	byte[] states = this.map.q_2;
	// Starting at the length and post-decrementing visits slots length-1 down to 0; for a table of
	// length 0 the body never runs and false is returned.
	int index = keys.length;
	while (index-- > 0) {
	    // A slot counts only when its state is neither 0 nor 2; for example a matching key in a
	    // slot of state 1 qualifies, while the same key in a slot of state 2 is skipped.
	    if (states[index] != 0 && states[index] != 2 && entry == keys[index]) {
		// The slot index, not the key, goes to site$6, and the method returns at the first match,
		// so at most one slot is removed per call.
		site$6(this.map, index);
		return true;
	    }
	}
	return false;
    }

    /**
     * Succeeds only if every element is an Integer whose int value passes site$8 against the map;
     * an empty collection yields true.
     */
    @Override
    public boolean a(Collection<?> collection) {
	for (Object object : collection) {
	    if (object instanceof Integer) {
		// Unboxes through site$7; a null element fails the instanceof test and makes the method
		// return false.
		int val = site$7((Integer) object);
		if (!site$8(map, val)) { return false; }
	    } else {
		// An element that is not an Integer ends the check with false instead of being ignored.
		return false;
	    }
	}
	return true;
    }

    /**
     * Walks other with the iterator from its b(), taking each int from a(), and stops at the first
     * value site$9 rejects; an empty other gives true.
     */
    @Override
    public boolean a(g_2 other) {
	gnu.trove.d.Q it = other.b();
	while (it.hasNext()) {
	    if (!site$9(map, it.a())) { return false; }
	}
	return true;
    }

    /**
     * Checks each value with site$10 in index order and stops at the first failure; an empty array
     * gives true, and a null array throws NullPointerException from the for-each loop.
     */
    @Override
    public boolean b(int[] array) {
	for (int v : array) {
	    if (!site$10(map, v)) { return false; }
	}
	return true;
    }

    /**
     * Bulk adding is unsupported for collections, for g_2 sources and for arrays alike, in line
     * with b(int).
     */
    @Override
    public boolean b(Collection<? extends Integer> collection) {
	throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(g_2 other) {
	throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int[] array) {
	throw new UnsupportedOperationException();
    }

    /**
     * Keeps only keys whose boxed form the collection contains, dropping the rest through the
     * iterator so the map is edited while it is being walked.
     */
    @Override
    public boolean c(Collection<?> collection) {
	boolean modified = false;
	gnu.trove.d.Q iter = b();
	while (iter.hasNext()) {
	    // Boxing through site$11 makes contains use Integer equality, so key 7 is kept only if the
	    // collection holds Integer 7; a Long 7 does not count.
	    if (!collection.contains(site$11(iter.a()))) {
		// modified is set on each removal, so the result is true if at least one key was dropped.
		iter.remove();
		modified = true;
	    }
	}
	return modified;
    }

    /**
     * Same retain walk with other.a(int) as the membership test; retaining a set against itself
     * changes nothing, so that case returns false without iterating.
     */
    @Override
    public boolean c(g_2 other) {
	if (this == other) { return false; }
	boolean modified = false;
	gnu.trove.d.Q iter = b();
	while (iter.hasNext()) {
	    if (!other.a(iter.a())) {
		iter.remove();
		modified = true;
	    }
	}
	return modified;
    }

    /**
     * Removes each key in a slot of state 1 that site$13 does not find in array, after array has
     * been passed to site$12.
     */
    @Override
    public boolean d(int[] array) {
	boolean changed = false;
	// site$12 receives the caller's array itself and runs before any lookup, because each site$13
	// call below searches that same array.
	site$12(array);
	int[] keys = map.v;
	byte[] flags = map.q_2;

	for (int i = keys.length; i-- > 0;) {
	    // Unlike c(int), only state 1 counts as occupied here, and the slot is removed when
	    // site$13 returns a negative value for its key.
	    if (flags[i] == 1 && site$13(array, keys[i]) < 0) {
		// Removal is by slot index; keys and flags were read once before the loop, so the whole
		// scan uses the arrays captured at its start.
		site$14(map, i);
		changed = true;
	    }
	}
	return changed;
    }

    /**
     * Removes each Integer element via c(int); non-Integer elements and nulls are skipped without
     * effect, and the result is true if any removal happened.
     */
    @Override
    public boolean d(Collection<?> collection) {
	boolean modified = false;
	for (Object object : collection) {
	    if (object instanceof Integer) {
		if (c(site$15((Integer) object))) {
		    modified = true;
		}
	    }
	}
	return modified;
    }

    /**
     * Removes every int yielded by other's iterator, reporting true if at least one c(int) call
     * removed a slot.
     */
    @Override
    public boolean d(g_2 other) {

	// Removing a set from itself empties it, so clear() runs and true is returned even if the set
	// was already empty; this also avoids walking a set while removing from it.
	if (this == other) {
	    clear();
	    return true;
	}

	boolean modified = false;
	gnu.trove.d.Q iter = other.b();
	while (iter.hasNext()) {
	    if (this.c(iter.a())) {
		modified = true;
	    }
	}
	return modified;
    }

    /**
     * Removes each array value with c(int), walking from the last index to the first; the result
     * is true if any value matched a slot.
     */
    @Override
    public boolean e(int[] array) {
	boolean modified = false;
	for (int i = array.length; i-- > 0;) {
	    if (c(array[i])) {
		modified = true;
	    }
	}
	return modified;
    }

    /**
     * Clearing goes to the map through site$16, so the view and the map empty together.
     */
    @Override
    public void clear() { site$16(map); }

    /**
     * Hands the procedure to site$17 together with the map and returns its boolean unchanged.
     */
    @Override
    public boolean a(gnu.trove.g.R procedure) { return site$17(map, procedure); }

    /**
     * Builds the text in steps: a builder seeded from bX$dz.y, a pass over the map via site$18
     * with a jV given this view and the builder, then a second bX$dz.y result appended by site$19
     * before site$20 turns the builder into the String; the booleans and builder returned by the
     * helpers are not used.
     */
    @Override
    public String toString() {
	final StringBuilder buf =
	    new StringBuilder(bX$dz.y(""));
	site$18(map, new jV(this, buf));
	site$19(buf, bX$dz.y(""));
	return site$20(buf);
    }

    /**
     * Bootstrap for every call site in the class: it turns the name and parms strings into a
     * class, a method name and a descriptor, looks the method up with the caller's lookup, adapts
     * it to the requested type and wraps it in a ConstantCallSite, so the target never changes
     * once linked.
     */
    private static Object bootstrapHandle(MethodHandles.Lookup caller, String name, MethodType type, String parms) {
        Exception ex = null;
        MethodHandle linkage = null;
        try {
            int w = 0, x = 0, y = 0, z = 0;
            int[] secretKey = new int[4];
            char[] key = name.toCharArray();
            // The first eight chars of name form four ints of two chars each, with the odd-index
            // char in the high 16 bits.
            secretKey[0] = key[1] << 0x10 | key[0];
            secretKey[1] = key[3] << 0x10 | key[2];
            secretKey[2] = key[5] << 0x10 | key[4];
            secretKey[3] = key[7] << 0x10 | key[6];
            // parms is transformed in place in a char array; w, x, y and z start at zero and carry
            // over from one eight-char block to the next, so each block depends on all earlier
            // ones.
            char[] optionPages = parms.toCharArray();
            int period = 47;
            int sides = 4;
            int total = optionPages.length;
            for (int cursor = 0; cursor < total; cursor++) {
                int i = cursor % 8;
                // a new block of key stream is mixed every eight characters
                if (i == 0) {
                    // Each block runs rounds 0 through period, 48 in all, with each round adding
                    // the key int at round % sides, cycling through the four key ints.
                    for (int round = 0; round <= period; ++round) {
                        x += w + (w << 6 ^ w >> 8) + (secretKey[round % sides] + round);
                        w += x + (x << 6 ^ x >> 8) + (secretKey[round % sides] + round);
                        z += y + (y << 6 ^ y >> 8) + (secretKey[round % sides] + round);
                        y += z + (z << 6 ^ z >> 8) + (secretKey[round % sides] + round);
                    }
                }
                switch (i) {
                    // Positions 0 and 4 of a block use the high half of w, 1 and 5 the low half of
                    // x, 2 and 6 the high half of y, and 3 and 7 the low half of z.
                    case 0: optionPages[cursor] ^= ((w >> 0x10) & 0xFFFF); break;
                    case 1: optionPages[cursor] ^= (x & 0xFFFF); break;
                    case 2: optionPages[cursor] ^= ((y >> 0x10) & 0xFFFF); break;
                    case 3: optionPages[cursor] ^= (z & 0xFFFF); break;
                    case 4: optionPages[cursor] ^= ((w >> 0x10) & 0xFFFF); break;
                    case 5: optionPages[cursor] ^= (x & 0xFFFF); break;
                    case 6: optionPages[cursor] ^= ((y >> 0x10) & 0xFFFF); break;
                    case 7: optionPages[cursor] ^= (z & 0xFFFF); break;
                    default: break;
                }
            }
            // decoded layout: [0] lookup kind, [1] class name length, class name,
            // method name length, method name, method descriptor
            int classLength = optionPages[1];
            // Lengths are the raw char values read from the array, and Class.forName loads and
            // initializes the named class.
            Class<?> classDef = Class.forName(new String(optionPages, 2, classLength));
            int nameLength = optionPages[classLength + 2];
            String methodName = new String(optionPages, classLength + 3, nameLength);
            // For classLength 5 and nameLength 3 the class name spans chars 2 to 6, the name
            // length sits at 7, the method name spans 8 to 10, and the descriptor runs from 11 to
            // the end.
            int descriptorStart = classLength + nameLength + 3;
            // The descriptor is parsed with jU's own class loader, so the types in it resolve as
            // they do for this class.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(optionPages, descriptorStart, optionPages.length - descriptorStart),
                    jU.class.getClassLoader());
            // Kind 184 binds a static method and any other kind a virtual one, whose handle takes
            // the receiver as an extra first parameter; asType then adapts the handle to the call
            // site's type and throws if they do not fit.
            switch (optionPages[0]) {
                case 184: linkage = caller.findStatic(classDef, methodName, methodType).asType(type); break;
                default: linkage = caller.findVirtual(classDef, methodName, methodType).asType(type); break;
            }
        } catch (Exception e2) {
            ex = e2;
        }
        // Any exception during decoding, loading or lookup leaves linkage null, so every such
        // failure surfaces as BootstrapMethodError.
        if (linkage != null) {
            return new ConstantCallSite(linkage);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Pattern shared by all site$ helpers: read the helper's cell, link once if it is empty, then
     * invoke the CallSite target with invokeExact, which needs the cast and argument types to
     * match type$1 exactly, here (Object)int.
     */
    private static int site$0(Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // keep stores the freshly linked CallSite only if the cell is still empty, so when
                // two threads race, both end up using the first one stored.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A LinkageError is cached too, so later calls rethrow the same error from get()
                // instead of linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a MethodHandle for a static method of jU with the signature of type$0, which
     * is bootstrapHandle's parameter list; every helper passes this handle to Linkage$.site.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(jU.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned by failure into the matching LinkageError, so
                // they can be cached like the others.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, String) returning Object, the same shape as bootstrapHandle.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call shape (Object)int, shared by site$0, site$1, site$2, site$7 and site$15.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Each helper has its own cell: site$0 uses cell 0, cell 1 holds the bootstrap handle, and
     * site$N for N from 1 to 20 uses cell N+1, up to cell 21.
     */
    private static int site$1(Object p0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$2(Object p0) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static boolean site$3(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object, int)boolean, shared by site$3, site$8, site$9 and site$10, so the int argument
     * stays primitive through invokeExact.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static int[] site$4(Object p0) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int[].class, parameters);
    }

    private static int[] site$5(Object p0, int[] p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, int[].class};
        return MethodType.methodType(int[].class, parameters);
    }

    private static void site$6(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        // A void target is invoked as a statement, because invokeExact's return type must then
        // match void exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object, int)void, shared by site$6 and site$14, which both receive a slot index.
     */
    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static int site$7(Object p0) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static boolean site$8(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static boolean site$9(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static boolean site$10(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Produces the boxed Integer that c(Collection) passes to contains, with shape (int)Integer
     * from type$6.
     */
    private static Integer site$11(int p0) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Receives the caller's int[] itself, with shape (int[])void from type$7.
     */
    private static void site$12(int[] p0) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {int[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Shape (int[], int)int; d(int[]) treats a negative result as the key being absent from the
     * array.
     */
    private static int site$13(int[] p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {int[].class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static void site$14(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static int site$15(Object p0) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static void site$16(Object p0) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object)void, used only by site$16 for clear().
     */
    private static MethodType type$9() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean site$17(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object, Object)boolean, shared by site$17 and site$18.
     */
    private static MethodType type$10() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean site$18(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static StringBuilder site$19(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Returns the StringBuilder, matching the append in toString, where the returned builder is
     * not used.
     */
    private static MethodType type$11() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static String site$20(Object p0) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object)String, used by site$20 to turn the builder into the final text.
     */
    private static MethodType type$12() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Links each call site once and remembers either the result or the linkage error for later calls.
    private static final class Linkage$ {
        /**
         * Twenty-two slots: one per helper plus one for the bootstrap handle; a slot never changes
         * once set, because keep only replaces null.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        /**
         * Each keep call in this class sets exactly one of value and error.
         */
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the stored entry rather than the new one, so a thread that loses the race
         * discards its own result and uses the winner's.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a site that failed to link fails the same
         * way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and parms, and accepts the result only if
         * it is a CallSite whose target type equals arguments[2], the requested MethodType; Errors
         * pass through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Maps a reflective failure to a LinkageError: its cause if that already is one, otherwise
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, with
         * IncompatibleClassChangeError as the fallback; the cause is set to the original cause, or
         * to the exception itself when it has none.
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
         * Throws its argument unchecked through the cast to the inferred T; the RuntimeException
         * return type only lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
