/*
 * Presents a char-keyed view over the object in field b. Membership and bulk-containment checks,
 * array copies, removal and retain operations, equality, hashing and text form all read or change
 * that object. Four operations, b(char), b(Collection), b(b_2) and c(char[]), throw
 * UnsupportedOperationException instead. Work on b goes through private static helpers: each links
 * a call site on first use by running the bootstrap handle, stores the CallSite or the
 * LinkageError in its own slot of CallLinkage.cells, then calls the cached target with
 * invokeExact. The 24 slots are static and shared by all instances, and slot 1 holds the bootstrap
 * handle itself, so every other helper asks bootstrapHandle before its own site can be built.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.bN;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bM
        implements gnu.trove.i.b_2 {

    /**
     * Shared with the iterator from b() and with every helper. d(char[]), equals and hashCode also
     * read its arrays b.b and b.q_2 directly, and count slot i as occupied only when b.q_2[i] is
     * 1.
     */
    final bH b;


    /**
     * Keeps the given reference itself, so changes made through this view show up in table, and
     * changes to table show up here.
     */
    protected bM(bH table) {
        this.b = table;
    }


    @Override
    public gnu.trove.d.p b() {
        // Builds a fresh iterator for each call and passes the shared object as both constructor
        // arguments. The retain methods walk and remove through this iterator rather than touching
        // the arrays themselves.
        return new bK(b, b);
    }

    
    @Override
    public char a() {
        // The result comes straight from the call site in slot 0, which is linked as (Object)char.
        return noEntryKey(b);
    }


    @Override
    public int size() {
        // Linked in slot 2 as (Object)int.
        return size(b);
    }


    @Override
    public boolean isEmpty() {
        // Emptiness comes from count(b) in slot 3, which is a separate call site from the one
        // size() uses, compared with zero.
        return 0 == count(b);
    }


    @Override
    public boolean a(char entry) {
        // Linked in slot 4 as (Object,char)boolean.
        return contains(b, entry);
    }


    @Override
    public char[] c() {
        // Returns a new array from slot 5.
        return toArray(b);
    }


    @Override
    public char[] a(char[] dest) {
        // Goes through slot 6 with the caller's array as the second argument.
        return toArrayInto(b, dest);
    }


    @Override
    public boolean b(char entry) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(char entry) {
        // Counts as a removal whenever removeKey(b, entry) returns anything other than
        // noEntryValue(b). Both are short results, linked in slots 8 and 7.
        return noEntryValue(b) != removeKey(b, entry);
    }


    @Override
    public boolean a(Collection<?> collection) {
        // An empty collection yields true. The first element that is not a Character, including
        // null, returns false at once.
        for (Object obj : collection) {
            if (obj instanceof Character) {
                // unbox runs through slot 9 and containsChar through slot 10. Each is its own call
                // site, even though contains in slot 4 has the same type.
                char value = unbox((Character) obj);
                if (! containsChar(b, value)) {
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
        // Walks the other collection's own iterator, so its order decides which miss is found
        // first. An empty collection yields true.
        gnu.trove.d.p iter = collection.b();
        while (iter.hasNext()) {
            if (!containsNext(b, iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(char[] array) {
        // Stops at the first char not found via slot 12. An empty array yields true, and a null
        // array throws NullPointerException from the for-each.
        for (char element : array) {
            if (!containsEach(b, element)) {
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
        // modified is set only when at least one key is dropped, so a call that keeps every key
        // returns false.
        boolean modified = false;
        gnu.trove.d.p iter = b();
        while (iter.hasNext()) {
            // Each key is boxed through slot 13 so that collection.contains gets a Character. A
            // collection holding, say, the Integer 97 will not match the char 'a', so that key is
            // removed.
            if (!collection.contains(box(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(gnu.trove.b_2 collection) {
        // Retaining against itself would keep every key, so it returns false before any iteration.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.p iter = b();
        while (iter.hasNext()) {
            // Membership is asked of the other collection with the raw char, with no boxing.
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
        // The caller's array is handed to sort before the loop. That same array, not a copy, is
        // what binarySearch then searches, and a negative result counts as not found.
        sort(array);
        // Both arrays are read once into locals. Slot i of set holds a key only where states[i] is
        // 1.
        char[] set = b.b;
        byte[] states = b.q_2;

        // Walks slots from the last down to 0. Example: array {'c','a'} becomes {'a','c'} after
        // sorting. An occupied slot holding 'b' gets a negative search result and is passed to
        // removeAt, while slots holding 'a' or 'c' stay.
        for (int i = set.length; i-- > 0;) {
            if (states[i] == 1 && binarySearch(array, set[i]) < 0) {
                // removeAt receives the slot index, not the key, through the (Object,int)void site
                // in slot 16.
                removeAt(b, i);
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        // Elements that are not Character, null among them, are skipped rather than failing the
        // call.
        for (Object obj : collection) {
            if (obj instanceof Character) {
                char c = unboxKey((Character) obj);
                // Each removal goes through c(char). A key listed twice changes the view only
                // once, and the second call returns false without clearing modified.
                if (c(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }


    @Override
    public boolean d(gnu.trove.b_2 collection) {
        // Removing all of itself empties the view through clear() and returns true without
        // checking whether anything was there.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean modified = false;
            // Iterates the other collection, not this one, so each of its chars costs one c(char)
            // call.
            gnu.trove.d.p iter = collection.b();
            while (iter.hasNext()) {
                if (c(iter.a())) {
                    modified = true;
                }
            }
            return modified;
        }
    }


    @Override
    public boolean e(char[] array) {
        boolean changed = false;
        // Goes from the end of the array to the start. Order does not change the result, since
        // each char is removed on its own and changed records any hit.
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public void clear() {
        // The only call here goes to slot 18, which is linked as (Object)void.
        clearTable(b);
    }


    @Override
    public boolean a(gnu.trove.g.q procedure) {
        // The procedure is passed as Object through slot 19, and its boolean result is returned
        // unchanged.
        return forEach(b, procedure);
    }


    @Override
    public boolean equals(Object other) {
        // Any object implementing the same interface can be equal, not only another instance of
        // this class.
        if (!(other instanceof gnu.trove.i.b_2)) {
            return false;
        }
        gnu.trove.i.b_2 that = (gnu.trove.i.b_2) other;
        // The size check comes first. With equal sizes, finding every key here in that is taken as
        // equality.
        if (that.size() != this.size()) {
            return false;
        }
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                // Membership is asked of that with the raw char, through its a(char).
                if (! that.a(b.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

 
    @Override
    public int hashCode() {
        int hashcode = 0;
        // Summing makes the result independent of slot order, so two views holding the same keys
        // in different layouts agree. Overflow simply wraps.
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                // The char widens to int to match the (int)int type linked in slot 20.
                hashcode += hashOf(b.b[i]);
            }
        }
        return hashcode;
    }


    @Override
    public String toString() {
        // The builder starts from the result of bX$dz.y. Then visit (slot 21) receives b and a bN
        // built over this view and buf. Finally a second bX$dz.y result is appended through slot
        // 22.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        visit(b, new bN(this, buf));
        append(buf, bX$dz.y(""));
        // stringOf, in slot 23, turns the filled builder into the returned String.
        return stringOf(buf);
    }


    // Decodes arg with a key taken from name into a lookup kind, owner class, method name and descriptor, then binds that method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType bootstrapType, String arg) {
        // done is set true at the start of the only pass. A caught exception therefore ends the
        // loop and falls through to the BootstrapMethodError below, and the loop never retries.
        boolean done = false;
        Exception error = null;
        while (! done) {
            MethodHandle handle;
            try {
                done = true;
                MethodHandle mh = null;
                // v0 to v3 start at zero on every call, so the same name and arg always decode to
                // the same target.
                int v0 = 0;
                int v1 = 0;
                int v2 = 0;
                int v3 = 0;

                // Four 32-bit key words come from the first eight chars of name, two chars per
                // word, with the odd-position char in the high half. For example, chars 0x0041 and
                // 0x0042 at positions 0 and 1 give k[0] = 0x00420041. A name shorter than eight
                // chars throws here and ends in BootstrapMethodError.
                int[] k = new int[4];
                char[] name_chars = name.toCharArray();
                k[0] = name_chars[1] << 16 | name_chars[0];
                k[1] = name_chars[3] << 16 | name_chars[2];
                k[2] = name_chars[5] << 16 | name_chars[4];
                k[3] = name_chars[7] << 16 | name_chars[6];

                char[] arg_chars = arg.toCharArray();
                int n = arg_chars.length;
                for (int i = 0; i < n; i ++) {
                    // At positions 0, 8, 16 and so on, 48 more mixing rounds advance v0 to v3 from
                    // where the previous block left them. This gives four fresh words for each
                    // block of eight chars, and int arithmetic wraps on overflow.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j ++) {
                            v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (k[j % 4] + j);
                            v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (k[j % 4] + j);
                            v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (k[j % 4] + j);
                            v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (k[j % 4] + j);
                        }
                    }
                    // Positions 0 to 3 of a block XOR with v0's high half, v1's low half, v2's
                    // high half and v3's low half. Positions 4 to 7 reuse the same four values.
                    // The char cast keeps only the low 16 bits of each shifted word.
                    switch (i % 8) {
                        case 0:
                            arg_chars[i] = (char) ((v0 >> 16) ^ arg_chars[i]);
                            break;
                        case 1:
                            arg_chars[i] = (char) ((v1 >> 0) ^ arg_chars[i]);
                            break;
                        case 2:
                            arg_chars[i] = (char) ((v2 >> 16) ^ arg_chars[i]);
                            break;
                        case 3:
                            arg_chars[i] = (char) ((v3 >> 0) ^ arg_chars[i]);
                            break;
                        case 4:
                            arg_chars[i] = (char) ((v0 >> 16) ^ arg_chars[i]);
                            break;
                        case 5:
                            arg_chars[i] = (char) ((v1 >> 0) ^ arg_chars[i]);
                            break;
                        case 6:
                            arg_chars[i] = (char) ((v2 >> 16) ^ arg_chars[i]);
                            break;
                        case 7:
                            arg_chars[i] = (char) ((v3 >> 0) ^ arg_chars[i]);
                            break;
                    }
                }

                // Decoded layout: char 0 selects the lookup kind, char 1 is the class-name length
                // L, and the name starts at index 2. Char L+2 is the method-name length M, with
                // that name starting at L+3, and the descriptor runs from L+M+3 to the end. With L
                // = 3 and M = 4, the class name is chars 2 to 4, the method name is chars 6 to 9
                // and the descriptor starts at 10.
                Class<?> cls = Class.forName(new String(arg_chars, 2, arg_chars[1]));
                // A kind char of 0xb8 selects findStatic. Any other value selects findVirtual,
                // whose handle takes the receiver as its first argument.
                switch (arg_chars[0]) {
                    case 0xb8:
                        // The descriptor is parsed with bM's class loader, so every class it names
                        // must be visible there.
                        mh = lookup.findStatic(cls, new String(arg_chars, arg_chars[1] + 3, arg_chars[arg_chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(arg_chars, arg_chars[1] + arg_chars[arg_chars[1] + 2] + 3, arg_chars.length - (arg_chars[1] + arg_chars[arg_chars[1] + 2] + 3)), bM.class.getClassLoader()));
                        break;
                    default:
                        mh = lookup.findVirtual(cls, new String(arg_chars, arg_chars[1] + 3, arg_chars[arg_chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(arg_chars, arg_chars[1] + arg_chars[arg_chars[1] + 2] + 3, arg_chars.length - (arg_chars[1] + arg_chars[arg_chars[1] + 2] + 3)), bM.class.getClassLoader()));
                }
                // asType adapts the found handle to the type the caller requested, for example
                // turning a receiver parameter into Object. CallLinkage.site later rejects a site
                // whose target type differs from that request.
                handle = mh.asType(bootstrapType);
            } catch (Exception e) {
                error = e;
                continue;
            }
            // ConstantCallSite fixes the target, so the binding cannot change after linking.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses slot 0, typed (Object)char. The same pattern repeats in each call-site helper below:
     * read the slot, link on a miss, then invoke the cached target.
     */
    private static char noEntryKey(Object arg0) {
        int idx = 0;
        // A non-null cell is reused, even one holding an error, so linking runs once per slot
        // unless two threads pass this check together.
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                // site runs the bootstrap handle with (lookup, name, call type, arg), and the call
                // type here must exactly match the invokeExact cast and arguments below. A failure
                // from bootstrapHandle itself is already a LinkageError, so it is caught and
                // cached in this slot as well.
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectType(), ""), null);
            } catch (LinkageError error) {
                // The failure is cached, so every later call rethrows the same LinkageError
                // instead of relinking.
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            // invokeExact needs the static types at this call, Object in and char out, to equal
            // the site's type. Changing the cast or the parameter type would throw
            // WrongMethodTypeException.
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked or not, instead of wrapping it.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds a MethodHandle rather than a CallSite: a static method of bM with the type from
     * bootstrapType, found through bM's own lookup.
     */
    private static MethodHandle bootstrapHandle() {
        int idx = 1;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, MethodHandles.lookup().findStatic(bM.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure, so the
                // error fits the cell's LinkageError field.
                linkage = CallLinkage.keep(idx, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        // get rethrows a cached error here, and it reaches the calling helper's catch of
        // LinkageError.
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the parameter list of bootstrap exactly: Lookup, String, MethodType and String,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Shared by slots 0, 9 and 17.
     */
    private static MethodType charFromObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(char.class, parameterTypes);
    }

    /**
     * Uses slot 2, typed (Object)int, and backs size().
     */
    private static int size(Object arg0) {
        int idx = 2;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Shared by slots 2 and 3.
     */
    private static MethodType intFromObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Uses slot 3, also typed (Object)int but linked as its own site. isEmpty compares its result
     * with zero.
     */
    private static int count(Object arg0) {
        int idx = 3;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 4, typed (Object,char)boolean, and backs a(char).
     */
    private static boolean contains(Object arg0, char arg1) {
        int idx = 4;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Shared by slots 4, 10, 11 and 12, each linked separately.
     */
    private static MethodType booleanFromObjectCharType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class, char.class };
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    /**
     * Uses slot 5. The array the target returns is handed back as is.
     */
    private static char[] toArray(Object arg0) {
        int idx = 5;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType charArrayFromObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(char[].class, parameterTypes);
    }

    /**
     * Uses slot 6, typed (Object,char[])char[]. Whatever array the target returns, dest or
     * another, is passed back to the caller.
     */
    private static char[] toArrayInto(Object arg0, char[] arg1) {
        int idx = 6;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charArrayFromObjectCharArrayType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (char[]) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType charArrayFromObjectCharArrayType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class, char[].class };
        return MethodType.methodType(char[].class, parameterTypes);
    }

    /**
     * Uses slot 7, typed (Object)short. c(char) compares its removal result against this value.
     */
    private static short noEntryValue(Object arg0) {
        int idx = 7;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (short) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType shortFromObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(short.class, parameterTypes);
    }

    /**
     * Uses slot 8, typed (Object,char)short. Its short result is what c(char) weighs against the
     * slot-7 value.
     */
    private static short removeKey(Object arg0, char arg1) {
        int idx = 8;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObjectCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (short) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType shortFromObjectCharType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class, char.class };
        return MethodType.methodType(short.class, parameterTypes);
    }

    /**
     * Uses slot 9, typed (Object)char. The Character from a(Collection) is passed in as Object.
     */
    private static char unbox(Object arg0) {
        int idx = 9;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 10, called once per element by a(Collection).
     */
    private static boolean containsChar(Object arg0, char arg1) {
        int idx = 10;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 11, called once per element by a(b_2) with chars from the other collection's
     * iterator.
     */
    private static boolean containsNext(Object arg0, char arg1) {
        int idx = 11;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 12, called once per element by b(char[]).
     */
    private static boolean containsEach(Object arg0, char arg1) {
        int idx = 12;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 13, typed (char)Character. It boxes each iterated key for the Collection-based
     * retain.
     */
    private static Character box(char arg0) {
        int idx = 13;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", characterFromCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (Character) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType characterFromCharType() {
        Class<?>[] parameterTypes = new Class<?>[] { char.class };
        return MethodType.methodType(Character.class, parameterTypes);
    }

    /**
     * Uses slot 14, typed (char[])void. d(char[]) calls it once, with the caller's array.
     */
    private static void sort(char[] arg0) {
        int idx = 14;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromCharArrayType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType voidFromCharArrayType() {
        Class<?>[] parameterTypes = new Class<?>[] { char[].class };
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Uses slot 15, typed (char[],char)int. d(char[]) treats any negative result as absent.
     */
    private static int binarySearch(char[] arg0, char arg1) {
        int idx = 15;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromCharArrayCharType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType intFromCharArrayCharType() {
        Class<?>[] parameterTypes = new Class<?>[] { char[].class, char.class };
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Uses slot 16, typed (Object,int)void. It takes a slot index from d(char[]).
     */
    private static void removeAt(Object arg0, int arg1) {
        int idx = 16;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType voidFromObjectIntType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class, int.class };
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Uses slot 17, typed like slots 0 and 9 but linked on its own. d(Collection) calls it once
     * per Character.
     */
    private static char unboxKey(Object arg0) {
        int idx = 17;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 18, typed (Object)void. It is the only call clear() makes.
     */
    private static void clearTable(Object arg0) {
        int idx = 18;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType voidFromObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Uses slot 19, typed (Object,Object)boolean. The procedure travels as Object so the site type
     * stays fixed.
     */
    private static boolean forEach(Object arg0, Object arg1) {
        int idx = 19;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Shared by slots 19, 21 and no others.
     */
    private static MethodType booleanFromObjectObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    /**
     * Uses slot 20, typed (int)int. hashCode adds its result for each occupied key.
     */
    private static int hashOf(int arg0) {
        int idx = 20;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromIntType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType intFromIntType() {
        Class<?>[] parameterTypes = new Class<?>[] { int.class };
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Uses slot 21, the same type as slot 19 but its own site. toString hands it b and the bN.
     */
    private static boolean visit(Object arg0, Object arg1) {
        int idx = 21;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Uses slot 22, typed (Object,Object)StringBuilder. toString does not use the returned builder
     * and keeps working with buf.
     */
    private static StringBuilder append(Object arg0, Object arg1) {
        int idx = 22;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderFromObjectObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType stringBuilderFromObjectObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    /**
     * Uses slot 23, typed (Object)String, as the last step of toString.
     */
    private static String stringOf(Object arg0) {
        int idx = 23;
        CallLinkage linkage = CallLinkage.cells.get(idx);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(idx, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType stringFromObjectType() {
        Class<?>[] parameterTypes = new Class<?>[] { Object.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    // Caches each resolved call site, or the linkage error it failed with, by slot.
    private static final class CallLinkage {

        /**
         * Holds one cell per slot number, 0 to 23. Cells start null and are written at most once,
         * by keep.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(24);

        /**
         * Holds a CallSite for most slots and a MethodHandle for slot 1. It is null whenever error
         * is set.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first caller install its linkage, and the read
         * after it returns that winner. Threads racing on the same slot therefore share one
         * result, and the loser's work is dropped.
         */
        static CallLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A cached error is rethrown as the same object on every call. Otherwise the stored value
         * is returned.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args arrive as (lookup, name, call type, arg), so args[2] is the type the site must
         * have. A result that is not a CallSite, or whose target type differs, fails. Errors pass
         * through unchanged, and anything else is wrapped in BootstrapMethodError, which the
         * helpers then cache as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object...args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle that takes at least two arguments with a Lookup first. It then runs
         * the handle and passes its result through an identity handle of class args[2], which
         * converts the result to that type or fails. Failures are handled the same way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object...args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching Error, and anything else becomes IncompatibleClassChangeError. The
         * original cause is attached, or the exception itself if it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so t is thrown as it is even when it is a checked
         * exception. The RuntimeException return type lets callers write throw pass(t), so the
         * compiler sees the method end there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
