/*
 * Presents the char keys of a backing hash table as a char collection that reads and removes
 * through to that table; adding elements always throws UnsupportedOperationException. Single-key
 * and sorted-array removals scan the table's parallel key array b.b and marker array b.d directly,
 * while retain operations go through the iterator from b(). Most other work goes through private
 * static helpers that each link a method handle on first use via bootstrap, cache the resulting
 * CallSite or the linkage error in a numbered LinkCell slot, and invoke it with invokeExact. The
 * cells are static, so one link serves every instance of this view.
 */
package gnu.trove.f.b;

import gnu.trove.b_2;
import gnu.trove.c.a.aa;
import gnu.trove.d.p;
import gnu.trove.g.q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A live view over one table: it holds no elements of its own, so every query reflects the table's
 * state at the moment of the call.
 */
class ig implements b_2 {
    /**
     * Backing table shared with its owner; removals and clear() made here change the owner's
     * contents as well.
     */
    final ib b;

    ig(ib table) {
        this.b = table;
    }

    @Override
    public p b() {
        // Iterator over the backing table's keys; retain operations use its remove() to drop the
        // key it last returned.
        return new ii(this);
    }

    @Override
    public char a() {
        // Read from the table's field r on every call, so it follows any change made to that
        // field.
        return b.r;
    }

    @Override
    public int size() {
        // Delegates to the linked helper in cell 0; nothing is counted here.
        return sizeOf(b );
    }

    @Override
    public boolean isEmpty() {
        // Uses a separate cell (2) from size(), so the two operations link and cache independently
        // even though they share a method type.
        return 0 == sizeCheck(b );
    }

    @Override
    public boolean a(char entry ) {
        return contains(b , entry );
    }

    @Override
    public char[] c() {
        return (char[]) toCharArray(b );
    }

    @Override
    public char[] a(char [] dest ) {
        return (char[]) toArrayInto(b , dest );
    }

    @Override
    public boolean b(char entry ) {
        // A key view cannot supply the value that a new entry would need, so single additions are
        // refused here.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char entry) {
        // Both arrays are read once up front; the method returns immediately after a removal, so
        // it never reads them after the table has changed.
        char[] keys = b.b;
        Object[] set = b.d;

        // The scan runs from the last slot down to slot 0; with a zero-length array the loop body
        // never runs and false is returned.
        int i = keys.length;

        while( i -- > 0 ) {
            // Slots holding either marker object are skipped, so whatever char is left in such a
            // slot can never match.
            if ( set[i] == aa.p_2 || set[i] == aa.e ) {
                continue;
            }
            // Keys are distinct in the table, so removing the first match found and stopping is
            // enough.
            if ( entry == (keys[i]) ) {
                removeAt(b , i );
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Returns false at the first element that is not a Character, including null (instanceof
        // is false for null), or whose char is absent; an empty collection yields true.
        for ( Object element : collection ) {
            if ( element instanceof Character ) {
                char c = (unboxChar(element));

                if ( ! containsElement(b , c ) ) {
                    return false;
                }
            } else {
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean a(b_2 that ) {
        // Walks the other char collection with its own iterator; true when that collection is
        // empty, false at the first char this table lacks.
        for ( p iter = that.b(); iter.hasNext(); ) {
            if ( ! containsOther(b , iter.a() ) ) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(char[] array) {
        // Checks each array element in order and stops at the first miss; duplicates in the array
        // are simply checked again.
        for ( char item : array ) {
            if ( ! containsAllOf(b , item ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Character> collection) {
        // Bulk additions are refused for every argument type, like single additions.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(b_2 collection ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // Membership is decided by the argument collection's own contains() on the boxed char, so
        // a collection of other types keeps nothing and every key is removed.
        boolean modified = false;
        p iter = b();
        for ( ; iter.hasNext(); ) {
            // Removal goes through iter.remove() rather than the table directly, which keeps the
            // iterator's position valid while the loop continues.
            if (! collection.contains(boxChar(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(b_2 that ) {
        // Retaining against itself keeps every key, so nothing is scanned and false is returned.
        if ( this == that ) {
            return false;
        }

        boolean modified = false;
        p iter = b();

        while ( iter.hasNext() ) {
            // Each key is tested against the other collection's a(char); a key it lacks is removed
            // through the iterator.
            if ( ! that.a(iter.a()) ) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(char[] array) {
        boolean changed = false;
        // The caller's own array, not a copy, is handed to the sort helper before any lookup, and
        // the search helper's results below rely on it having been sorted.
        sortChars(array);

        char[] keys = b.b;
        Object[] set = b.d;

        // Unlike c(char), this scan keeps going after a removal, so every live slot is checked; it
        // walks from the highest slot down.
        int i = set.length;

        while ( i -- > 0 ) {
            if ( set[i] == aa.p_2 || set[i] == aa.e ) {
                continue;
            }
            // A negative result from the search helper means the key is not in the array, so the
            // key is removed.
            if ( searchChar(array, (keys[i])) < 0 ) {
                removeSlot(b , i );
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection ) {
        boolean modified = false;
        // Elements that are not Characters, including null, are skipped instead of ending the
        // loop; each Character is removed through c(char).
        for ( Object object : collection ) {
            if ( object instanceof Character ) {
                char entry = (unboxElement(object));

                if ( c(entry) ) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean d(b_2 that ) {
        // Removing a collection from itself empties the table; this path returns true even when
        // the table was already empty.
        if ( this == that ) {
            clear();
            return true;
        }
        boolean modified = false;
        // Iterates the other collection and removes each char it yields; chars not present make
        // c(char) return false and leave modified unchanged.
        p iter = that.b();
        while ( iter.hasNext() ) {
            if ( c(iter.a()) ) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean e(char[] array) {
        boolean modified = false;
        // Walks the array from its end; a char that appears twice is removed once, and the second
        // call returns false.
        for ( int i = array.length; i-- > 0; ) {
            if ( c(array[i]) ) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        // Clears the whole backing table, so its owner loses every entry, not just the keys seen
        // through this view.
        clearTable(b );
    }

    @Override
    public boolean a(q visitor ) {
        // The visitor and its boolean result pass straight through the linked helper in cell 17.
        return acceptVisitor(b , visitor );
    }

    @Override
    public String toString() {
        // The opening text and the closing text come from calls to bX$dz.y; in between, an ih
        // bound to this view and the builder is handed to the table's per-entry helper, which
        // fills in the body.
        StringBuilder sb = new StringBuilder (bX$dz.y(""));
        forEachEntry(b , new ih(this, sb) );
        appendTo(sb, bX$dz.y(""));
        return builderString(sb);
    }



    // Decodes data with a key built from the first eight chars of name; the decoded text holds
    // the invoke kind, the owner class, the method name and the method descriptor.
    private static Object bootstrap(MethodHandles.Lookup L, String name, MethodType methodType, String data) {
        // A and B form one accumulator pair and A0 and B0 another; all four are reset at the top
        // of each attempt so that a retry would start from the same state.
        int A;
        int B;
        int A0;
        int B0;
        int   nLen;
        Object holder  = null;
        boolean done = false;
        Exception error = null;
        // done is set true at the start of an attempt, so an exception caught below ends the loop
        // after one pass and the method then throws a BootstrapMethodError.
        while (!done) {
            MethodHandle result;
            try {
        A = 0;
        B = 0;
        A0 = 0;
        B0 = 0;
        done = true;
        // Each key word packs two name chars, the odd-index char in the high 16 bits: chars 0x61
        // at index 0 and 0x62 at index 1 give key[0] = 0x00620061. A name shorter than eight chars
        // throws ArrayIndexOutOfBoundsException, which the catch below turns into a
        // BootstrapMethodError.
        int key[] = new int[4]; //the key is always 8 chars
        char[] keyBuffer = name.toCharArray();
        key[A]   = keyBuffer[1] << 16 | keyBuffer[0];
        key[A+1] = keyBuffer[3] << 16 | keyBuffer[2];
        key[A+2] = keyBuffer[5] << 16 | keyBuffer[4];
        key[A+3] = keyBuffer[7] << 16 | keyBuffer[6];
        int index;
        char[] dataBuffer = data.toCharArray();
        nLen = dataBuffer.length;
        int iter2;
        // The data array is transformed in place; its length nLen is reused below to size the last
        // field.
        for (index = 0; index < nLen; index++) {
            // At the start of each block of eight chars the four accumulators run 48 more mixing
            // rounds, cycling through the four key words; their state carries over from block to
            // block, so each block depends on every block before it.
            if ((index % 8) == 0) {
                for (iter2 = 0; iter2 <= 47; iter2++) {
                    B0 += (A0) + key[iter2%4] + ( iter2 + ( A0 << 6 ^ (A0 >> 8) ) );
                    A0 += (B0) + key[iter2%4] + ( iter2 + ( B0 << 6 ^ (B0 >> 8) ) );
                    B  += (A) + key[iter2%4] + ( iter2 + ( A << 6 ^ (A >> 8) ) );
                    A  += (B) + key[iter2%4] + ( iter2 + ( B << 6 ^ (B >> 8) ) );
                }
            }
            // Each char is XORed with the low 16 bits of one accumulator: even positions take the
            // upper half of A0 or A (shifted right by 16), odd positions take B0 or B directly,
            // and the cast to char drops the remaining high bits.
            switch (index % 8) {
                case 0: /* A0 */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ (A0 >> 16));
                    break;
                case 1: /* B0 */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ B0);
                    break;
                case 2: /* A */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ (A >> 16));
                    break;
                case 3: /* B */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ B);
                    break;
                case 4: /* A0 */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ (A0 >> 16));
                    break;
                case 5: /* B0 */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ B0);
                    break;
                case 6: /* A */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ (A >> 16));
                    break;
                case 7: /* B */
                    dataBuffer[index] = (char) (dataBuffer[index] ^ B);

            }
        }

        // The transformed text reads as follows: char 0 is the kind, char 1 is the owner-name
        // length n, chars 2 to n+1 are the owner name, char n+2 is the method-name length m, chars
        // n+3 to n+m+2 are the method name, and the rest is the descriptor. With n=5 and m=3 the
        // name sits at 8 to 10 and the descriptor runs from 11 to the end.
        Class<?> ownerClass = Class.forName(new String(dataBuffer, 2, dataBuffer[1]));
        switch (dataBuffer[0]) {
            // Kind 184 selects a static lookup; every other kind value selects a virtual lookup on
            // the owner class.
            case 184: {
                result = L.findStatic(ownerClass, new String(dataBuffer, dataBuffer[1] + 3, dataBuffer[dataBuffer[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(dataBuffer, dataBuffer[1] + dataBuffer[dataBuffer[1] + 2] + 3, nLen - (dataBuffer[1] + dataBuffer[dataBuffer[1] + 2] + 3)), ig.class.getClassLoader()));
                break;
            }
            default: {
                result = L.findVirtual(ownerClass, new String(dataBuffer, dataBuffer[1] + 3, dataBuffer[dataBuffer[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(dataBuffer, dataBuffer[1] + dataBuffer[dataBuffer[1] + 2] + 3, nLen - (dataBuffer[1] + dataBuffer[dataBuffer[1] + 2] + 3)), ig.class.getClassLoader()));
                break;
            }
        }
        // asType adapts the found handle to the call site's type; if they cannot be adapted it
        // throws WrongMethodTypeException, which is caught like any other failure.
        result = result.asType(methodType);
            } catch (Exception caught) {

                error = caught;
                continue;
            }
            // A constant call site fixes the target for good, so it is linked once and the cached
            // cell can be reused on every later call.
            return new ConstantCallSite(result);
        }
        throw new BootstrapMethodError();
    }


    /**
     * The parameter is typed Object so that the exact-invocation signature (Object)int matches
     * sizeType(); passing a more specific static type would make invokeExact throw
     * WrongMethodTypeException.
     */
    private static int sizeOf(Object table ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(0);
        // On first use the call site is linked and stored; a linkage failure is stored in place of
        // a value, so every later call rethrows the same error without relinking.
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }

        try {
            result = (int) ((CallSite)cell.get()).getTarget().invokeExact(table );
        } catch (Throwable error) {
            // pass rethrows whatever the target threw without wrapping; the throw keyword here
            // only tells the compiler that this path does not fall through.
            throw LinkCell.pass(error);
        }

        return (int) result;
    }
    /**
     * The bootstrap handle is itself cached in cell 1; a reflective lookup failure is converted to
     * the matching LinkageError and cached, so it is rethrown on every later link attempt.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkCell.keep(1, null, LinkCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }
    /**
     * Matches bootstrap's parameter list (Lookup, String, MethodType, String) with an Object
     * result, as findStatic requires an exact match.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    private static MethodType sizeType() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }
    private static int sizeCheck(Object table ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }

        try {
            result = (int) ((CallSite)cell.get()).getTarget().invokeExact(table );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (int) result;
    }
    /**
     * Cells 3, 8, 9 and 10 all use the (Object, char)boolean type but are separate slots, so each
     * caller links its own call site.
     */
    private static boolean contains(Object table , char entry ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(3, null, error);
            }
        }

        try {
            result = (boolean) ((CallSite)cell.get()).getTarget().invokeExact(table , entry );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (boolean) result;
    }
    private static MethodType containsType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, char.class});
    }
    private static char[] toCharArray(Object table ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", toCharArrayType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(4, null, error);
            }
        }

        try {
            result = (char[]) ((CallSite)cell.get()).getTarget().invokeExact(table );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (char[]) result;
    }
    private static MethodType toCharArrayType() {
        return MethodType.methodType(char[].class, new Class<?>[]{Object.class});
    }
    private static char[] toArrayInto(Object table , char[] dest ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", toArrayIntoType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(5, null, error);
            }
        }

        try {
            result = (char[]) ((CallSite)cell.get()).getTarget().invokeExact(table , dest );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (char[]) result;
    }
    private static MethodType toArrayIntoType() {
        return MethodType.methodType(char[].class, new Class<?>[]{Object.class, char[].class});
    }
    /**
     * Has no result, so the return value of the target is not read; cells 6 and 14 share this
     * (Object, int)void type.
     */
    private static void removeAt(Object table , int index ) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkCell.keep(6, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(6, null, error);
            }
        }

        try {
            ((CallSite)cell.get()).getTarget().invokeExact(table , index );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

    }
    private static MethodType removeType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
    }
    /**
     * Cells 7 and 15 both link an Object-to-char target, used by the two Collection-taking methods
     * after their instanceof Character check.
     */
    private static char unboxChar(Object wrapped) {
        Object result;
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkCell.keep(7, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(7, null, error);
            }
        }

        try {
            result = (char) ((CallSite)cell.get()).getTarget().invokeExact(wrapped);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (char) result;
    }
    private static MethodType unboxType() {
        return MethodType.methodType(char.class, new Class<?>[]{Object.class});
    }
    private static boolean containsElement(Object table , char c ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkCell.keep(8, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(8, null, error);
            }
        }

        try {
            result = (boolean) ((CallSite)cell.get()).getTarget().invokeExact(table , c );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (boolean) result;
    }
    private static boolean containsOther(Object table , char ov ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkCell.keep(9, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(9, null, error);
            }
        }

        try {
            result = (boolean) ((CallSite)cell.get()).getTarget().invokeExact(table , ov );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (boolean) result;
    }
    private static boolean containsAllOf(Object table , char entry ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkCell.keep(10, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(10, null, error);
            }
        }

        try {
            result = (boolean) ((CallSite)cell.get()).getTarget().invokeExact(table , entry );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (boolean) result;
    }
    /**
     * Links a char-to-Character target used by the Collection retain method to build the value
     * passed to contains().
     */
    private static Character boxChar(char entry ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkCell.keep(11, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(11, null, error);
            }
        }

        try {
            result = (Character) ((CallSite)cell.get()).getTarget().invokeExact(entry );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (Character) result;
    }
    private static MethodType boxType() {
        return MethodType.methodType(Character.class, new Class<?>[]{char.class});
    }
    /**
     * The array is passed as the exact char[] type so that the (char[])void signature matches for
     * invokeExact.
     */
    private static void sortChars(char[] array ) {
        LinkCell cell = LinkCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkCell.keep(12, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", sortType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(12, null, error);
            }
        }

        try {
            ((CallSite)cell.get()).getTarget().invokeExact(array );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

    }
    private static MethodType sortType() {
        return MethodType.methodType(void.class, new Class<?>[]{char[].class});
    }
    /**
     * The (char[], char)int result is read by d(char[]) only for its sign.
     */
    private static int searchChar(char[] array , char value ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkCell.keep(13, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", searchType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(13, null, error);
            }
        }

        try {
            result = (int) ((CallSite)cell.get()).getTarget().invokeExact(array , value );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (int) result;
    }
    private static MethodType searchType() {
        return MethodType.methodType(int.class, new Class<?>[]{char[].class, char.class});
    }
    private static void removeSlot(Object table , int index ) {
        LinkCell cell = LinkCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkCell.keep(14, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(14, null, error);
            }
        }

        try {
            ((CallSite)cell.get()).getTarget().invokeExact(table , index );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

    }
    private static char unboxElement(Object wrapped) {
        Object result;
        LinkCell cell = LinkCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkCell.keep(15, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(15, null, error);
            }
        }

        try {
            result = (char) ((CallSite)cell.get()).getTarget().invokeExact(wrapped);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (char) result;
    }
    /**
     * Takes the table as Object to fit the (Object)void type; the target empties the table in
     * place.
     */
    private static void clearTable(Object table ) {
        LinkCell cell = LinkCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkCell.keep(16, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(16, null, error);
            }
        }

        try {
            ((CallSite)cell.get()).getTarget().invokeExact(table );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

    }
    private static MethodType clearType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }
    /**
     * Cells 17 and 18 share the (Object, Object)boolean type; toString discards the boolean from
     * the per-entry helper.
     */
    private static boolean acceptVisitor(Object table, Object visitor ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkCell.keep(17, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", visitType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(17, null, error);
            }
        }

        try {
            result = (boolean) ((CallSite)cell.get()).getTarget().invokeExact(table, visitor );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (boolean) result;
    }
    private static MethodType visitType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }
    private static boolean forEachEntry(Object table, Object consumer ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkCell.keep(18, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", visitType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(18, null, error);
            }
        }

        try {
            result = (boolean) ((CallSite)cell.get()).getTarget().invokeExact(table, consumer );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (boolean) result;
    }
    /**
     * Used by toString to append the closing text; the builder returned by the target is not used
     * by the caller.
     */
    private static StringBuilder appendTo(Object sb, Object id ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkCell.keep(19, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(19, null, error);
            }
        }

        try {
            result = (StringBuilder) ((CallSite)cell.get()).getTarget().invokeExact(sb, id );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (StringBuilder) result;
    }
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }
    /**
     * Produces the final text from the builder through the linked (Object)String target in cell
     * 20.
     */
    private static String builderString(Object sb ) {
        Object result;
        LinkCell cell = LinkCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkCell.keep(20, LinkCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(20, null, error);
            }
        }

        try {
            result = (String) ((CallSite)cell.get()).getTarget().invokeExact(sb );
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }

        return (String) result;
    }
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }


    /**
     * A write-once cache of linked handles: each numbered slot, 0 to 20, is filled once with
     * either a value or the error from linking it.
     */
    private static final class LinkCell {
        /**
         * Sized to 21 to hold indexes 0 through 20, the highest index used in this class.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(21);
        final Object value ;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty slot, and the method returns whatever the slot
         * then holds, so threads racing on first use all end up with the same cell and any losing
         * result is dropped.
         */
        static LinkCell keep(int cell, Object value , LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }
        /**
         * A cached linkage error is thrown again on each access, so failed linking is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }


        /**
         * args[2] is the requested MethodType; a call site whose target type differs from it is
         * rejected before it can be cached.
         */
        static Object link(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            Object result;
            MethodType type;

            try {
                type = bootstrap.type();
                // The bootstrap handle must take at least two parameters with Lookup first; any
                // other shape is refused before it is invoked.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // The bootstrap result is passed through an identity handle for the class given in
                // args[2], which converts it to that type or fails if it cannot.
                result = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }

            return result;
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;

            // A LinkageError already present as the cause is returned as it is, without a new
            // wrapper.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            // IncompatibleClassChangeError is the fallback; the three checks below replace it for
            // the specific reflective exception kinds. A NoSuchMethodException with no cause
            // becomes a NoSuchMethodError whose cause is that exception.
            error = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() != null ? exception.getCause() : exception);

            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }     }


}
