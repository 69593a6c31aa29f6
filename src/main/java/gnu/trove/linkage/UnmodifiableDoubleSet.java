/*
 * Presents the double keys of a cU storage object as a TDoubleSet that rejects every add but
 * passes removals, retains and clear through to that storage. Reads reach storage in two ways:
 * through call sites resolved at run time by the private invoke helpers, or directly through its b
 * key array and q_2 state bytes, where the code treats a slot whose state is 1 as holding a live
 * key. Each invoke helper links its call site at most once by running bootstrap. Bootstrap derives
 * a class, member name and descriptor from an encoded string and looks up the member, and the
 * helper keeps the resulting site, or the LinkageError raised, in its own CallSiteCache cell for
 * all later calls. Most of the short-named methods at the end forward to the TDoubleSet methods
 * above them.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.cX;
import gnu.trove.f.b.cU;
import gnu.trove.TDoubleCollection;

import java.util.Collection;

/** 
 * Set view of the double keys held by a {@link DoubleLongSource}.
 *
 * Adding values is not supported and results in an
 * UnsupportedOperationException; removing values changes the
 * underlying storage.
 */

public 
class UnmodifiableDoubleSet implements gnu.trove.set.TDoubleSet, gnu.trove.i.c_2 {
    
    /** the backing storage */
    final cU storage;

    /**
     * Keeps the reference it is given, so this view and any other holder of the same storage see
     * each other's removals.
     */
    public UnmodifiableDoubleSet(cU set) {
        storage = set;
    }

    /**
     * Returns an iterator over the keys of the backing storage.
     *
     * @return an <code>TDoubleIterator</code> value
     */
    @Override
    public gnu.trove.iterator.TDoubleIterator iterator() {
        // The iterator is built over the live storage, which is passed twice. The
        // retainAll(Collection) and retainAll(TDoubleCollection) overloads rely on its remove() to
        // delete keys in place.
        return new cX(storage, storage);
    }

    /** {@inheritDoc} */
    @Override
    public double getNoEntryValue() {
        // Resolved through call-site cell 0 with type (Object)double.
        return invokeNoEntryValue(storage);
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return invokeSize(storage);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // Empty exactly when the int from the cell-3 call site is zero. That call is separate from
        // the one size() uses.
        return 0 == invokeEmptyCount(storage);
    }

    /** {@inheritDoc} */
    @Override
    public boolean contains(double entry) {
        // A single call through cell 4 with type (Object, double)boolean, so the lookup runs in
        // storage and never walks the slots here.
        return invokeContains(storage, entry);
    }

    /** {@inheritDoc} */
    @Override
    public double[] toArray() {
        return invokeKeys(storage);
    }
    
    /** {@inheritDoc} */
    @Override
    public double[] toArray(double[] dest) {
        // Goes through cell 6. What happens when dest is too small or too large is decided by the
        // resolved target, not here.
        return invokeKeysInto(storage, dest);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean add(double entry) {
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean remove(double entry) {
        // No slot is touched here. The long from invokeNoEntryMarker(storage) is evaluated first,
        // then the long from invokeKeyMarker(storage, entry), and the method returns true only
        // when the two differ. removeAll in all its forms counts a change from this boolean.
        return invokeNoEntryMarker(storage) != invokeKeyMarker(storage, entry);
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection skips the loop and yields true.
        for (Object element : collection) {
            // Any element that is not a Double, null included, makes the answer false at once,
            // even if the set holds the same value in another form.
            if (element instanceof Double) {
                double e = invokeUnbox((Double) element);
                if (! contains(e)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean containsAll(TDoubleCollection collection) {
        // Walks the argument's own iterator and stops at the first value not found. An empty
        // argument returns true.
        gnu.trove.iterator.TDoubleIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (! contains(iter.next())) {
                return false;
            }
        }
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean containsAll(double[] array) {
        // Duplicates in the array are simply checked twice. An empty array returns true.
        for (double element : array) {
            if (! contains(element)) {
                return false;
            }
        }
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean addAll(Collection<? extends Double> collection) {
        // All three addAll overloads throw before reading their argument, so even an empty
        // argument raises UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean addAll(TDoubleCollection collection) {
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean addAll(double[] array) {
        throw new UnsupportedOperationException();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.iterator.TDoubleIterator iter = iterator();
        while (iter.hasNext()) {
            // Each key is boxed through the cell-13 call site because Collection.contains takes an
            // object. Keys missing from the argument are removed through the iterator, which keeps
            // the walk in step with the storage. For example, with keys {1.0, 2.0} and a
            // collection holding only 1.0, 2.0 is removed and true is returned.
            if (! collection.contains(invokeBox(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;

    }
    
    /** {@inheritDoc} */
    @Override
    public boolean retainAll(TDoubleCollection collection) {
        // Every key is in itself, so retaining against the same set changes nothing and the loop
        // is skipped.
        if (this == collection) {
            return false;
        }

        boolean modified = false;
        gnu.trove.iterator.TDoubleIterator iter = iterator();
        while (iter.hasNext()) {
            if (! collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean retainAll(double[] array) {
        boolean changed = false;
        // The array goes through the cell-14 call site before any search, and invokeSearch below
        // then runs against that same array object.
        invokePrepareRetain(array);
        // Reads storage's key and state arrays directly. Slot i of q_2 describes slot i of b, so
        // both are indexed together.
        double[] keys = storage.b;
        byte[] states = storage.q_2;
        // Visits slots from the last index down to 0.
        for (int i = keys.length; i-- > 0;) {
            // Only slots in state 1 are considered, and a negative search result counts as
            // absence. For example, with live keys 1.0 and 4.0 and an array {4.0}, the slot
            // holding 1.0 is handed to invokeRemoveAt by its index and changed becomes true, while
            // 4.0 stays.
            if (states[i] == 1 && invokeSearch(array, keys[i]) < 0) {
                invokeRemoveAt(storage, i);
                changed = true;
            }
        }
        return changed;
    }
    
    /** 
     * Removes any values in the collection which match values in the Set.
     *
     * @param collection a <code>Collection</code> value
     * @return true if the Set was modified
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            // Unlike containsAll, non-Double elements are skipped silently instead of ending the
            // loop. Each Double is unboxed through the cell-17 call site before being removed.
            if (element instanceof Double) {
                double c = invokeUnboxKey((Double) element);
                if (remove(c)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeAll(TDoubleCollection set) {
        // Removing a set from itself empties it. true is returned without checking whether there
        // was anything to remove, so an already empty set also reports true.
        if (this == set) {
            clear();
            return true;
        } else {
            boolean changed = false;
            gnu.trove.iterator.TDoubleIterator iter = set.iterator();
            while (iter.hasNext()) {
                if (remove(iter.next())) {
                    changed = true;
                }
            }
            return changed;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean removeAll(double[] array) {
        boolean modified = false;
        // Walks the array from its last element to its first. A value that appears twice is passed
        // to remove twice, and modified stays true once any call has reported a change.
        for (int i = array.length; i-- > 0;) {
            if (remove(array[i])) {
                modified = true;
            }
        }
        return modified;
    }
    
    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Delegated through the cell-18 call site with type (Object)void.
        invokeClear(storage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean forEach(gnu.trove.procedure.TDoubleProcedure procedure) {
        // The procedure is handed over as a plain Object through cell 19. The boolean comes
        // straight from the resolved target.
        return invokeForEach(storage, procedure);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        // Any object that is not a TDoubleSet is unequal, null included.
        if (! (other instanceof gnu.trove.set.TDoubleSet)) {
            return false;
        }
        final gnu.trove.set.TDoubleSet that = (gnu.trove.set.TDoubleSet)other;
        // With equal sizes, finding every live key of this set in the other one is enough for set
        // equality. For example, {1.0, 2.0} and {1.0, 3.0} both have size 2, but 2.0 is missing
        // from the other, so the result is false.
        if (that.size() != size()) {
            return false;
        }
        // Reads the state and key arrays directly rather than through the iterator, checking only
        // slots in state 1.
        for (int i = storage.q_2.length; i-- > 0;) {
            if (storage.q_2[i] == 1) {
                if (! that.contains(storage.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Sums the cell-20 hash of every live key. Addition does not depend on order, so two sets
        // with the same keys in different slots give the same value. For example, key hashes 3 and
        // 5 give 8 either way. The int sum wraps on overflow.
        int hashcode = 0;
        int loopTarget = storage.q_2.length;
        for (int i = loopTarget ; i-- > 0;) {
            if (storage.q_2[i] == 1) {
                hashcode += invokeHash(storage.b[i]);
            }
        }
        return hashcode;
    }

    /**
     * Hands out a fresh iterator over the same storage, built the same way as iterator().
     */
    @Override
    public gnu.trove.d.y b() {
        return new cX(storage, storage);
    }

    @Override
    public double a() {
        return getNoEntryValue();
    }

    @Override
    public boolean a(double entry) {
        return contains(entry);
    }

    @Override
    public double[] c() {
        return toArray();
    }

    @Override
    public double[] a(double[] dest) {
        return toArray(dest);
    }

    @Override
    public boolean b(double entry) {
        return add(entry);
    }

    @Override
    public boolean c(double entry) {
        return remove(entry);
    }

    @Override
    public boolean a(Collection<?> collection) {
        return containsAll(collection);
    }

    /**
     * The argument is converted with its c() method and then checked by the containsAll overload
     * matching that result.
     */
    @Override
    public boolean a(gnu.trove.e_2 collection) {
        return containsAll(collection.c());
    }

    @Override
    public boolean b(double[] array) {
        return containsAll(array);
    }

    @Override
    public boolean b(Collection<? extends Double> collection) {
        return addAll(collection);
    }

    /**
     * Rejects without delegating, matching the addAll overloads above.
     */
    @Override
    public boolean b(gnu.trove.e_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double[] array) {
        return addAll(array);
    }

    @Override
    public boolean c(Collection<?> collection) {
        return retainAll(collection);
    }

    @Override
    public boolean c(gnu.trove.e_2 collection) {
        return retainAll(collection.c());
    }

    @Override
    public boolean d(double[] array) {
        return retainAll(array);
    }

    @Override
    public boolean d(Collection<?> collection) {
        return removeAll(collection);
    }

    /**
     * Repeats the self check from removeAll(TDoubleCollection), so passing this set empties it and
     * returns true. Any other argument is converted with c() first.
     */
    @Override
    public boolean d(gnu.trove.e_2 collection) {
        if (this == collection) {
            clear();
            return true;
        }
        return removeAll(collection.c());
    }

    @Override
    public boolean e(double[] array) {
        return removeAll(array);
    }

    /**
     * Calls the cell-19 call site directly with the procedure, the same path forEach uses.
     */
    @Override
    public boolean a(gnu.trove.g.z procedure) {
        return invokeForEach(storage, procedure);
    }

    /**
     * Builds a string representation of the Set.
     *
     * @return a <code>String</code> value
     */
    @Override
    public String toString() {
        // The builder starts with the text returned by bX$dz.y.
        final StringBuilder buffy =
            new StringBuilder(bX$dz.y(""));
        // Appends the keys by running storage's cell-21 call site with a da object built from this
        // set and the builder. The closing text is then appended through cell 22 before cell 23
        // turns the builder into the result.
        invokeForEachInto(storage, new da(this, buffy));
        invokeAppend(buffy, bX$dz.y(""));
        return invokeToText(buffy);
    }


    // Resolves the target of a dynamic call site from an encoded class, name and descriptor.
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String key, java.lang.invoke.MethodType type, java.lang.String encoded) { int flow = 0; java.lang.invoke.MethodHandle handle = null; java.lang.Exception failure = null; while (flow == 0) { try {
                // flow is set to 2 before anything can throw, so the loop body runs exactly once.
                // On success the method returns from inside the try. On any Exception, failure
                // keeps it, the loop ends, and a BootstrapMethodError without a cause is thrown.
                flow = 2;
int state0 = 0, state1 = 0, state2 = 0, state3 = 0;
// Packs the first eight chars of key into four seed ints, two chars per int, with the odd-indexed
// char in the high half. A key shorter than eight chars raises ArrayIndexOutOfBoundsException,
// which ends in the BootstrapMethodError.
int[] seed = new int[4];
char[] keyChars = key.toCharArray();
seed[0] = (int) ((int)keyChars[1] << 16) | ((int)keyChars[0]);
seed[1] = (int) ((int)keyChars[3] << 16) | ((int)keyChars[2]);
seed[2] = (int) ((int)keyChars[5] << 16) | ((int)keyChars[4]);
seed[3] = (int) ((int)keyChars[7] << 16) | ((int)keyChars[6]);
// Decoding works in place on a copy of encoded's chars, one char per step.
char[] chars = encoded.toCharArray();
int index = 0, length = chars.length;
while (index < length) {
// At each index that is a multiple of eight, 48 mixing rounds advance the four state words, each
// round adding a seed word plus the round number. The state carries over between groups, so each
// block of eight chars gets different mask values.
if (index % 8 == 0) {
for (int round = 0; round <= 47; round += 1) {
state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (seed[round % 4] + round);
state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (seed[round % 4] + round);
state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (seed[round % 4] + round);
state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (seed[round % 4] + round);
}
}
// Indexes 0 and 4 of a block are masked with bits 16 to 31 of state0, and indexes 2 and 6 with
// bits 16 to 31 of state2. Indexes 1 and 5 use the low 16 bits of state1, and 3 and 7 the low 16
// bits of state3, because the char cast keeps only the low half. The masks never depend on the
// chars, so XOR with them a second time restores the input.
switch (index % 8) {
case 0:
chars[index] = (char)((int)chars[index] ^ (int)(state0 >> 16));
break;
case 1:
chars[index] = (char) ((int)chars[index] ^ (int) state1);
break;
case 2:
chars[index] = (char) ((int)chars[index] ^ (int)(state2 >> 16));
break;
case 3:
chars[index] = (char) ((int)chars[index] ^ (int) state3);
break;
case 4:
chars[index] = (char) ((int)chars[index] ^ (int)(state0 >> 16));
break;
case 5:
chars[index] = (char) ((int)chars[index] ^ (int) state1);
break;
case 6:
chars[index] = (char) ((int)chars[index] ^ (int)(state2 >> 16));
break;
case 7:
chars[index] = (char) ((int)chars[index] ^ (int) state3);
break;
}
index++;
}
// Decoded layout: chars[0] is compared with a fixed value, and a match chooses findStatic while
// anything else chooses findVirtual. chars[1] holds the class name length n, with the name at
// index 2. chars[n+2] holds the member name length m, with the name at index n+3. The rest is the
// method descriptor. asType adapts the handle to the requested call type, and ConstantCallSite
// fixes that target for good.
handle = chars[0] != 184 ? lookup.findVirtual(Class.forName(new String(chars, 2, (int)chars[1])), new String(chars, (int)chars[1] + 3, (int)chars[(int)chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, (int)chars[1] + (int)chars[(int)chars[1] + 2] + 3, chars.length - ((int)chars[1] + (int)chars[(int)chars[1] + 2] + 3)), UnmodifiableDoubleSet.class.getClassLoader())) : lookup.findStatic(Class.forName(new String(chars, 2, (int)chars[1])), new String(chars, (int)chars[1] + 3, (int)chars[(int)chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, (int)chars[1] + (int)chars[(int)chars[1] + 2] + 3, chars.length - ((int)chars[1] + (int)chars[(int)chars[1] + 2] + 3)), UnmodifiableDoubleSet.class.getClassLoader())); handle = handle.asType(type); return new java.lang.invoke.ConstantCallSite(handle); } catch (java.lang.Exception ex) { failure = ex; }
} throw new java.lang.BootstrapMethodError(); }
/**
 * Every invoke helper follows this shape. If its cell is empty, it builds a site from the
 * bootstrap handle, this class's lookup and its own method type, and stores the site or a
 * LinkageError. If another thread filled the cell first, keep returns that thread's entry instead.
 */
private static double invokeNoEntryValue(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
try {
// CallSiteCache.site wraps any non-Error failure in BootstrapMethodError, which is a LinkageError,
// so such failures are cached here and rethrown by get() on every later call. Other Errors are not
// caught, and leave the cell empty so the next call tries again.
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", doubleOfObjectType(), "") ;
linked = CallSiteCache.keep(0, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(0, null, error); }
        }
        // invokeExact needs the cast and the argument types to match the site type exactly, here
        // (Object)double. site checks the target against that same type, so the two must stay in
        // step. Any throwable from the target is rethrown unchanged through pass.
        try { return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 1 caches the handle used by every helper to link its site, so the reflective lookup runs at
 * most once after a success.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
        java.lang.invoke.MethodHandle handle;
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
try {
// Finds a static method of this class whose type equals the one bootstrapType builds, matching the
// signature of bootstrap.
handle = java.lang.invoke.MethodHandles.lookup().findStatic(UnmodifiableDoubleSet.class, "", bootstrapType());
linked = CallSiteCache.keep(1, handle, null);
} catch (ReflectiveOperationException failure) { linked = CallSiteCache.keep(1, null, CallSiteCache.failure(failure)); }
 catch (LinkageError error) { linked = CallSiteCache.keep(1, null, error); }
        }
        // If linking failed, get() rethrows the cached LinkageError here, and so does every later
        // call.
        return (java.lang.invoke.MethodHandle) linked.get();
        }
/**
 * (Lookup, String, MethodType, String)Object, the parameter order bootstrap declares. site passes
 * its arguments to the handle in this order.
 */
private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] classes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
        }
/**
 * Shared by invokeNoEntryValue, invokeUnbox and invokeUnboxKey. Each has its own cell and site, so
 * they can resolve to different targets.
 */
private static java.lang.invoke.MethodType doubleOfObjectType() {
        Class<?>[] classes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(double.class, classes);
        }
/**
 * Cell 2 with type (Object)int, used only by size().
 */
private static int invokeSize(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", intOfObjectType(), "") ;
linked = CallSiteCache.keep(2, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(2, null, error); }
        }
        try { return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Also used by invokeEmptyCount in its own cell 3.
 */
private static java.lang.invoke.MethodType intOfObjectType() {
        Class<?>[] classes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(int.class, classes);
        }
private static int invokeEmptyCount(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", intOfObjectType(), "") ;
linked = CallSiteCache.keep(3, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(3, null, error); }
        }
        try { return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 4 with the double argument passed unboxed. The exact match with booleanOfObjectDoubleType
 * avoids any boxing in the call.
 */
private static boolean invokeContains(java.lang.Object receiver, double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", booleanOfObjectDoubleType(), "") ;
linked = CallSiteCache.keep(4, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(4, null, error); }
        }
        try { return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Shared by the contains helper and the three add helpers in cells 10 to 12.
 */
private static java.lang.invoke.MethodType booleanOfObjectDoubleType() {
        Class<?>[] classes = {java.lang.Object.class, double.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, classes);
        }
/**
 * Cell 5 returns a double[] straight from the target, used by toArray().
 */
private static double[] invokeKeys(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", doubleArrayOfObjectType(), "") ;
linked = CallSiteCache.keep(5, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(5, null, error); }
        }
        try { return (double[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType doubleArrayOfObjectType() {
        Class<?>[] classes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(double[].class, classes);
        }
/**
 * Cell 6 passes dest through and returns whatever array the target gives back.
 */
private static double[] invokeKeysInto(java.lang.Object receiver, double[] dest) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", doubleArrayOfObjectArrayType(), "") ;
linked = CallSiteCache.keep(6, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(6, null, error); }
        }
        try { return (double[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, dest); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType doubleArrayOfObjectArrayType() {
        Class<?>[] classes = {java.lang.Object.class, double[].class};
        return java.lang.invoke.MethodType.methodType(double[].class, classes);
        }
/**
 * Cell 7 with type (Object)long. Its result is the left side of the comparison in remove.
 */
private static long invokeNoEntryMarker(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", longOfObjectType(), "") ;
linked = CallSiteCache.keep(7, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(7, null, error); }
        }
        try { return (long) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType longOfObjectType() {
        Class<?>[] classes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(long.class, classes);
        }
/**
 * Cell 8 with type (Object, double)long. Its result is compared with the cell-7 long in remove.
 */
private static long invokeKeyMarker(java.lang.Object receiver, double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", longOfObjectDoubleType(), "") ;
linked = CallSiteCache.keep(8, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(8, null, error); }
        }
        try { return (long) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType longOfObjectDoubleType() {
        Class<?>[] classes = {java.lang.Object.class, double.class};
        return java.lang.invoke.MethodType.methodType(long.class, classes);
        }
/**
 * Cell 9 takes the Double as a plain Object, matching doubleOfObjectType, and is used by
 * containsAll(Collection).
 */
private static double invokeUnbox(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", doubleOfObjectType(), "") ;
linked = CallSiteCache.keep(9, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(9, null, error); }
        }
        try { return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 10 with type (Object, double)boolean.
 */
private static boolean invokeAdd(java.lang.Object receiver, double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", booleanOfObjectDoubleType(), "") ;
linked = CallSiteCache.keep(10, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(10, null, error); }
        }
        try { return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 11 with the same type as cell 10 but linked separately.
 */
private static boolean invokeAddFromSet(java.lang.Object receiver, double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", booleanOfObjectDoubleType(), "") ;
linked = CallSiteCache.keep(11, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(11, null, error); }
        }
        try { return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 12 with the same type again, under its own cell.
 */
private static boolean invokeAddFromArray(java.lang.Object receiver, double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", booleanOfObjectDoubleType(), "") ;
linked = CallSiteCache.keep(12, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(12, null, error); }
        }
        try { return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 13 turns a double into a Double for retainAll(Collection). The call type is (double)Double,
 * with no receiver argument.
 */
private static java.lang.Double invokeBox(double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", boxType(), "") ;
linked = CallSiteCache.keep(13, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(13, null, error); }
        }
        try { return (java.lang.Double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType boxType() {
        Class<?>[] classes = {double.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Double.class, classes);
        }
/**
 * Cell 14 takes only the array and returns nothing. retainAll(double[]) calls it before reading
 * any slot.
 */
private static void invokePrepareRetain(double[] array) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", voidOfDoubleArrayType(), "") ;
linked = CallSiteCache.keep(14, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(14, null, error); }
        }
        try { ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(array); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType voidOfDoubleArrayType() {
        Class<?>[] classes = {double[].class};
        return java.lang.invoke.MethodType.methodType(void.class, classes);
        }
/**
 * Cell 15 with type (double[], double)int. A negative result marks a key for removal in
 * retainAll(double[]).
 */
private static int invokeSearch(double[] array, double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", intOfDoubleArrayDoubleType(), "") ;
linked = CallSiteCache.keep(15, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(15, null, error); }
        }
        try { return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(array, value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType intOfDoubleArrayDoubleType() {
        Class<?>[] classes = {double[].class, double.class};
        return java.lang.invoke.MethodType.methodType(int.class, classes);
        }
/**
 * Cell 16 passes a slot index of storage's arrays rather than a key.
 */
private static void invokeRemoveAt(java.lang.Object receiver, int index) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", voidOfObjectIntType(), "") ;
linked = CallSiteCache.keep(16, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(16, null, error); }
        }
        try { ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, index); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType voidOfObjectIntType() {
        Class<?>[] classes = {java.lang.Object.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, classes);
        }
/**
 * Cell 17 has the same type as cells 0 and 9, and serves removeAll(Collection).
 */
private static double invokeUnboxKey(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", doubleOfObjectType(), "") ;
linked = CallSiteCache.keep(17, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(17, null, error); }
        }
        try { return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 18 with type (Object)void, used by clear and by both self-removal paths.
 */
private static void invokeClear(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", voidOfObjectType(), "") ;
linked = CallSiteCache.keep(18, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(18, null, error); }
        }
        try { ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType voidOfObjectType() {
        Class<?>[] classes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(void.class, classes);
        }
/**
 * Cell 19 accepts the procedure as an Object, so one helper serves both forEach and a(z).
 */
private static boolean invokeForEach(java.lang.Object receiver, java.lang.Object argument) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", booleanOfObjectsType(), "") ;
linked = CallSiteCache.keep(19, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(19, null, error); }
        }
        try { return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, argument); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType booleanOfObjectsType() {
        Class<?>[] classes = {java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, classes);
        }
/**
 * Cell 20 computes a per-key int for hashCode with type (double)int.
 */
private static int invokeHash(double value) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", intOfDoubleType(), "") ;
linked = CallSiteCache.keep(20, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(20, null, error); }
        }
        try { return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(value); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType intOfDoubleType() {
        Class<?>[] classes = {double.class};
        return java.lang.invoke.MethodType.methodType(int.class, classes);
        }
/**
 * Cell 21 has the same type as cell 19 but is a separate site, used only by toString.
 */
private static boolean invokeForEachInto(java.lang.Object receiver, java.lang.Object argument) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", booleanOfObjectsType(), "") ;
linked = CallSiteCache.keep(21, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(21, null, error); }
        }
        try { return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, argument); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
/**
 * Cell 22 appends to the builder and returns a StringBuilder. toString ignores that return value.
 */
private static java.lang.StringBuilder invokeAppend(java.lang.Object receiver, java.lang.Object argument) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(22);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", stringBuilderOfObjectsType(), "") ;
linked = CallSiteCache.keep(22, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(22, null, error); }
        }
        try { return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, argument); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType stringBuilderOfObjectsType() {
        Class<?>[] classes = {java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, classes);
        }
/**
 * Cell 23 produces the final String from the builder.
 */
private static java.lang.String invokeToText(java.lang.Object receiver) {
        java.lang.Object callSite;
        CallSiteCache linked = CallSiteCache.cells.get(23);
        if (linked == null) {
try {
callSite = CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.<java.lang.invoke.MethodHandles.Lookup>lookup(), "", stringOfObjectType(), "") ;
linked = CallSiteCache.keep(23, callSite, null);
} catch (LinkageError error) { linked = CallSiteCache.keep(23, null, error); }
        }
        try { return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver); } catch (java.lang.Throwable thrown) { throw CallSiteCache.<RuntimeException>pass(thrown); }
        }
private static java.lang.invoke.MethodType stringOfObjectType() {
        Class<?>[] classes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, classes);
        }
// Holds, per cell, the linked call site or handle, or the error raised while linking it.
private static final class CallSiteCache {
        /**
         * Holds 24 cells, indexes 0 to 23, one per helper, each filled at most once by keep.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(24);
        /**
         * Holds either a CallSite or, for cell 1, a MethodHandle. Callers cast it to the kind they
         * expect.
         */
        final java.lang.Object value ;
        final java.lang.LinkageError error;
        CallSiteCache(java.lang.Object value, java.lang.LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet only replaces an empty cell, so the first result stored wins. Re-reading
         * the cell makes racing callers use that same result, even if their own attempt differed.
         */
        static CallSiteCache keep(int cell, java.lang.Object value, java.lang.LinkageError error) { cells.compareAndSet(cell, null, new CallSiteCache(value, error)); return cells.get(cell); }
        /**
         * A cached failure is thrown again on every access instead of retrying the link.
         */
        java.lang.Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes the bootstrap with the lookup, name, type and extra string. It rejects a result
         * that is not a CallSite, or whose target type differs from arguments[2], the requested
         * type. Errors pass through unchanged, and anything else becomes a BootstrapMethodError
         * carrying the cause.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) { java.lang.Object made; try { made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException(); if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException(); return made; } catch (java.lang.Error error) { throw error; } catch (java.lang.Throwable thrown) { throw new java.lang.BootstrapMethodError(thrown); } }
/**
 * Needs a bootstrap with at least two parameters and a Lookup first. Its result is then passed
 * through an identity handle of the class in arguments[2], which casts or converts it to that
 * type.
 */
static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError(); return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (java.lang.Error error) { throw error; } catch (java.lang.Throwable thrown) { throw new java.lang.BootstrapMethodError(thrown); } }
/**
 * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is returned
 * as is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
 * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
 * becomes IncompatibleClassChangeError, with the original cause, or the exception itself,
 * attached.
 */
static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (java.lang.LinkageError) thrown.getCause() ; java.lang.LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()) ; if (thrown instanceof IllegalAccessException) error = new java.lang.IllegalAccessError(thrown.getMessage()) ; if (thrown instanceof NoSuchMethodException) error = new java.lang.NoSuchMethodError(thrown.getMessage()) ; if (thrown instanceof NoSuchFieldException) error = new java.lang.NoSuchFieldError(thrown.getMessage()) ; error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()) ; return error; }
/**
 * Always throws its argument. The cast to T is unchecked, so checked exceptions leave callers
 * without being declared, and the throw in front of each call only satisfies the compiler.
 */
@SuppressWarnings("unchecked")
        static<T extends Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T { throw (T) thrown; }
    }
 }
