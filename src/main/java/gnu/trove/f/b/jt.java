/*
 * A char-set view over a shared backing object b of type jm, whose value array v and per-slot
 * state array q_2 are scanned directly when removing by value. Lookups, removal by slot index,
 * clearing, iteration and visiting go to b through private static site$N helpers. On first use
 * each helper links its call target through the bootstrap method ko and caches either the result
 * or the link failure in its own Linkage$ cell. b(char), both b(...) collection overloads and
 * c(char[]) throw UnsupportedOperationException. The retain and remove methods change b itself.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ju;
import gnu.trove.linkage.js;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps no state except the reference to b, so every result reflects b at the moment of the call.
 */
public class jt implements gnu.trove.b_2 {

    /**
     * Passed as the receiver to the site$N calls that act on the set, and read directly for v and
     * q_2 by the scans in c(char) and d(char[]).
     */
    final jm b;

    /**
     * Stores s as given, so the view and whoever created it share one backing object.
     */
    protected jt( final jm s )
    {
        b = s;
    }

    @Override
    public gnu.trove.d.p b() {
        // Builds a fresh js iterator over b on every call; the retain methods depend on its
        // remove() to delete the current element from b.
        return new js( b, b );
    }

    @Override
    public char a() {
        return site$0(b);
    }

    @Override
    public int size() {
        return site$1(b);
    }

    @Override
    public boolean isEmpty() {
        // Uses its own cell 3, with the same int-returning signature as size(), and is true only
        // when the returned count is 0.
        return 0 == site$2(b);
    }

    @Override
    public boolean a(char entry) {
        return site$3(b, entry);
    }

    @Override
    public char[] c() {
        return site$4(b);
    }


    @Override
    public char[] a( char[] dest ) {
        return site$5(b, dest);
    }

    @Override
    public boolean b( char entry ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c( char entry ) {
        // Both array references are read once before the loop, so the whole scan works on the
        // arrays held at the start of the call.
        char[] set_ = this.b.v;
        byte[] states_ = this.b.q_2;
        int i = set_.length;
        // Slots are scanned from the highest index down; with 16 slots, i runs from 15 to 0. A
        // slot matches only if its state byte is neither 0 nor 2 and its value equals entry. The
        // first match is passed to site$6 by index and the method returns at once, so at most one
        // slot is removed per call. An empty array, or no match, gives false.
        while ( i-- > 0 ) {
            if ( states_[i] != 0 && states_[i] != 2 && entry == set_[i] ) {
                site$6(b, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a( Collection<?> collection ) {
        // Returns false at the first element that is not a Character, null included, or whose
        // unboxed char site$8 rejects. An empty collection gives true.
        final Iterator<?> it = collection.iterator();
        while ( it.hasNext() ) {
            final Object element = it.next();
            if (element instanceof Character) {
                final char c = site$7((Character) element);
                if ( ! site$8(b, c) ) return false;
            } else return false;
        }
        return true;
    }

    @Override
    public boolean a( gnu.trove.b_2 collection ) {
        // Stops at the first char from the other collection's iterator that site$9 rejects; an
        // empty collection gives true.
        final gnu.trove.d.p iterator = collection.b();
        while( iterator.hasNext() != false ) {
            if ( site$9(b, iterator.a()) == false ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b( char[] array ) {
        // An empty array gives true; a null array throws NullPointerException from the for-each
        // loop.
        for (char c : array) {
            if ( ! site$10(b, c) ) return false;
        }
        return true;
    }

    @Override
    public boolean b( Collection<? extends Character> collection ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b( gnu.trove.b_2 collection ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c( char[] array ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c( Collection<?> collection )
    {
        boolean modified = false;
        // Walks this view's own iterator and boxes each char through site$11, so contains is asked
        // about a Character. Elements missing from collection are deleted through iterator.remove,
        // and the result is true if at least one was deleted.
        final gnu.trove.d.p iterator = b();
        while ( iterator.hasNext() )
        {
            if ( ! collection.contains( site$11(iterator.a()) ) )
            {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c( gnu.trove.b_2 collection )
    {
        // Retaining against itself can delete nothing, so it returns false without iterating.
        if ( this == collection ) return false;
        boolean modified = false;
        final gnu.trove.d.p iterator = b();
        while ( iterator.hasNext() )
        {
            // Membership is tested with the other collection's a(char) for each element of this
            // view.
            if ( ! collection.a( iterator.a() ) )
            {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d( char[] array ) {
        boolean modified = false;
        // site$12 receives the caller's array itself, not a copy, before the scan begins, so any
        // effect it has on the array is visible to the caller.
        site$12(array);
        char[] set_ = b.v;
        byte[] states_ = b.q_2;
        int i = set_.length;
        while ( i-- > 0 ) {
            // Unlike c(char), only slots whose state byte equals 1 are examined. A negative result
            // from site$13 for the slot's value deletes that slot through site$14 by index, and
            // the loop keeps going, so many slots can go in one call.
            if ( states_[i] == 1 && site$13(array, set_[i]) < 0 ) {
                site$14(b, i);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d( Collection<?> collection ) {
        boolean modified = false;
        final Iterator<?> it = collection.iterator();
        while ( it.hasNext() ) {
            final Object element = it.next();
            // Elements that are not Characters, null included, are skipped. For a duplicate, the
            // second c(char) call finds nothing and returns false, but modified stays true from
            // the first removal.
            if ( element instanceof Character && c(site$15((Character) element)) ) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d( gnu.trove.b_2 collection ) {
        // Removing everything that is in itself empties the view through clear() and reports true
        // without checking whether anything was there, so an empty view also returns true.
        if ( this == collection ) {
            clear();
            return true;
        }
        boolean changed = false;
        // Each char from the other collection is removed through c(char); changed becomes true if
        // any removal succeeded.
        final gnu.trove.d.p iterator = collection.b();
        while ( iterator.hasNext() != false ) {
            if ( c(iterator.a()) != false ) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e( char[] array ) {
        boolean changed = false;
        // The array is walked from its end. For {'a','a'} with 'a' present, the first c call
        // returns true and the second false, so the result is true.
        int i = array.length;
        while ( i-- > 0 ) {
            if ( c(array[i]) != false ) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        site$16(b);
    }

    @Override
    public boolean a( gnu.trove.g.q visitor ) {
        // The visitor is handed to b through site$17, and its boolean result is returned
        // unchanged.
        return site$17(b, visitor);
    }

    @Override
    public String toString() {
        // buf starts with a string from bX$dz.y, and site$18 then visits b with a ju that holds
        // this view and buf. site$19 appends a second bX$dz.y string; its returned StringBuilder
        // is ignored and buf itself is passed to site$20 for the result.
        final StringBuilder buf = new StringBuilder( bX$dz.y("") );
        site$18(b, new ju(this, buf));
        site$19(buf, bX$dz.y(""));
        return site$20(buf);
    }

    // invokedynamic bootstrap resolving an encrypted call target//
    private static Object ko(final java.lang.invoke.MethodHandles.Lookup callerClass, final String dynMethodName, final MethodType dynMethodType, final String salt) {
    // The loop body runs once, because status is set to 2 at the top of the try. Whether the
    // lookup succeeds or throws, the loop does not repeat, and any Exception ends in a
    // BootstrapMethodError with no cause attached.
    java.lang.invoke.MethodType methodType = null;
    java.lang.invoke.MethodHandle methodHandle = null;
    Exception exception = null;
    int status = 0;
    while (status == 0) {
      try {
        status = 2;

        int KEY_word2;

        int KEY_word1;

        int KEY_word0;

        int KEY_word3;


        int[] KEY = new int[4];

        char[] char_arr1 = dynMethodName.toCharArray();

        // Packs the first eight chars of dynMethodName into four 32-bit words, with char 1 in the
        // high half and char 0 in the low half of KEY[0], and so on. A name shorter than eight
        // chars throws ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
        KEY[0]=(char_arr1[1]<<16 | char_arr1[0]);
        KEY[1]=(char_arr1[3]<<16 | char_arr1[2]);
        KEY[2]=(char_arr1[5]<<16 | char_arr1[4]);
        KEY[3]=(char_arr1[7]<<16 | char_arr1[6]);


        final char[] data = salt.toCharArray();
        final int data_size = data.length;

        // The four running words restart at 0 on every call, so the same name and salt give the
        // same output.
        KEY_word0=KEY_word1=KEY_word2=KEY_word3=0;

        for (int i=0; i<data_size; ++i) {
            // Before each block of eight chars (i = 0, 8, 16 and so on), the words are stirred
            // through 48 rounds that mix in KEY[j%4]+j. The arithmetic wraps as plain int
            // arithmetic, and words 0/1 and words 2/3 evolve as two separate pairs.
            if ((i%8)==0) {
                for (int j=0; j<=47; ++j) {
                    KEY_word1+=(KEY_word0+((KEY_word0<<6)^(KEY_word0>>8))+(KEY[j%4]+j));
                    KEY_word0+=(KEY_word1+((KEY_word1<<6)^(KEY_word1>>8))+(KEY[j%4]+j));
                    KEY_word3+=(KEY_word2+((KEY_word2<<6)^(KEY_word2>>8))+(KEY[j%4]+j));
                    KEY_word2+=(KEY_word3+((KEY_word3<<6)^(KEY_word3>>8))+(KEY[j%4]+j));
                }
            }
            // Each char is XORed with a word chosen by its position in the block, and the compound
            // assignment keeps only the low 16 bits. Positions 0, 2, 4 and 6 therefore use the
            // upper halves of words 0 and 2 through >>16, while positions 1, 3, 5 and 7 use the
            // lower halves of words 1 and 3.
            switch (i%8) {
                case 0: data[i]^=(KEY_word0>>16); break;
                case 1: data[i]^=KEY_word1; break;
                case 2: data[i]^=(KEY_word2>>16); break;
                case 3: data[i]^=KEY_word3; break;
                case 4: data[i]^=(KEY_word0>>16); break;
                case 5: data[i]^=KEY_word1; break;
                case 6: data[i]^=(KEY_word2>>16); break;
                case 7: data[i]^=KEY_word3; break;
            }
        }
        // The transformed chars are read as a record. data[0] selects the lookup kind, data[1] is
        // the class-name length, and the class name starts at index 2. The next char gives the
        // method-name length, the method name follows it, and the rest is a method descriptor.
        // With data[1]=5 and a length of 3 at data[7], the method name is data[8..10] and the
        // descriptor starts at 11.
        final Class<?> declClass = Class.forName(new String(data, 2, data[1]));
        final String name = new String(data, data[1]+3, data[data[1]+2]);
        final MethodType type = MethodType.fromMethodDescriptorString(
                new String(data, (data[1]+data[data[1]+2]+3), data.length-(data[1]+data[data[1]+2]+3)),
                jt.class.getClassLoader());
        // A first char of 184 resolves a static method and any other value a virtual one, both
        // through the caller's Lookup, so its access rights apply.
        switch (data[0]) {
            case 184: methodHandle = callerClass.findStatic(declClass, name, type); break;
            default: methodHandle = callerClass.findVirtual(declClass, name, type); break;
        }
        // asType adapts the handle to the exact call-site type and throws if the types cannot be
        // converted. The ConstantCallSite then fixes that target for good.
        methodHandle = methodHandle.asType(dynMethodType);
        return new ConstantCallSite(methodHandle);
      } catch (Exception ex) { exception = ex;}
    }
    throw new BootstrapMethodError();
  }
    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on each use
    private static final class Linkage$ {
    /**
     * The 22 cells match the indices 0 to 21 used by site$0 through site$20 and by handle$0.
     */
    static final AtomicReferenceArray<Linkage$> cells=new AtomicReferenceArray<>(22);
    final Object value;
    final LinkageError error;
    Linkage$(final Object value, final LinkageError error) { this.value = value; this.error = error;}
    /**
     * compareAndSet stores only into an empty cell. When two threads link the same site at once,
     * the first stored holder wins and both get that holder back from cells.get; a later failure
     * never overwrites a stored success.
     */
    static Linkage$ keep(final int id, final Object site, final LinkageError error) {
      cells.compareAndSet(id, null, new Linkage$(site, error));
      return cells.get(id);
    }
    /**
     * A holder created with an error rethrows that same LinkageError on every use, so a site that
     * failed to link keeps failing without retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * The components are a lookup, a name, a MethodType and a salt. The result must be a CallSite
     * whose target type equals components[2] exactly, or a ClassCastException or
     * WrongMethodTypeException is thrown. That exception, like any other non-Error throwable,
     * becomes the cause of a BootstrapMethodError, while Errors pass through unchanged.
     */
    static Object site(final MethodHandle linker, final Object... site_components) {
    try {
      Object site = linker.invokeWithArguments(site_components);
      if ( ! (site instanceof CallSite)) {
        throw new ClassCastException();
      }
      if ( ! ((CallSite)site).getTarget().type().equals(site_components[2])) {
        throw new WrongMethodTypeException();
      }
      return site;
    } catch (Error e) {
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
    }
    /**
     * Requires a linker with at least two parameters and Lookup first. The linker's result is
     * passed through MethodHandles.identity for the class in constant_components[2], so a value
     * not of that class fails the invoke and is wrapped in a BootstrapMethodError.
     */
    static Object constant(final MethodHandle linker, final Object... constant_components) {
    try {
      if (linker.type().parameterCount() < 2
          || linker.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return java.lang.invoke.MethodHandles.identity((Class<?>)constant_components[2]).invoke(linker.invokeWithArguments(constant_components));
    } catch (Error e) {
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
    }
    /**
     * Turns a reflective lookup failure into a LinkageError. A cause that is already a
     * LinkageError is returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
     * NoSuchFieldException map to the matching errors and anything else to
     * IncompatibleClassChangeError, with the underlying cause attached, or the exception itself
     * when it has none.
     */
    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        err = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(cause.getMessage());
      }
      err.initCause(cause.getCause() == null ? cause : cause.getCause());
      return err;
    }
    /**
     * Rethrows any Throwable, checked ones included, without wrapping, because the cast to T is
     * erased. It never returns; the RuntimeException return type only lets callers write throw
     * Linkage$.pass(cause).
     */
    static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
      throw (T) cause;
    }
  }
    /**
     * Takes the holder from cell 0, or links it on the first call; a LinkageError from linking is
     * stored too, so later calls rethrow it. invokeExact takes its symbolic type from the Object
     * argument and the (char) cast, which must match type$1 exactly. Changing either would make
     * every call throw WrongMethodTypeException.
     */
    private static char site$0(Object obj) {
    Linkage$ holder = Linkage$.cells.get(0);
    if (holder == null) {
        try { holder=
            Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(0, null, e);
        }
    }
    try {
        return (char)((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Resolves once the static method of jt with the type$0 signature that every site$N helper
     * uses as its linker. Reflective failures are converted by failure and cached in cell 1 like
     * other link errors.
     */
    private static MethodHandle handle$0() {
    Linkage$ holder = Linkage$.cells.get(1);
    if (holder == null) {
      try {
        holder=
            Linkage$.keep(1, MethodHandles.lookup().findStatic(jt.class, "", type$0()), null);
      } catch (ReflectiveOperationException cause) {
        holder =
            Linkage$.keep(1, null, Linkage$.failure(cause));
      } catch (LinkageError cause) {
        holder =
            Linkage$.keep(1, null, cause);
      }
    }
    return (MethodHandle)holder.get();
  }
    private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
  }
    private static MethodType type$1() {
    return MethodType.methodType(char.class, new Class<?>[]{Object.class});
  }

    /**
     * Same pattern as site$0 on cell 2; the (int) cast has to stay so the call matches type$2.
     */
    private static int site$1(Object obj) {
    Linkage$ holder = Linkage$.cells.get(2);
    if (holder == null) {
        try { holder=
            Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(2, null, e);
        }
    }
    try {
        return (int)((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$2() {
    return MethodType.methodType(int.class, new Class<?>[]{Object.class});
  }

    /**
     * Uses its own cell 3 even though its signature equals site$1's, so size() and isEmpty() link
     * separate call sites.
     */
    private static int site$2(Object obj) {
    Linkage$ holder = Linkage$.cells.get(3);
    if (holder == null) {
        try { holder=
            Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(3, null, e);
        }
    }
    try {
        return (int)((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 4. The arguments must keep their static types Object and char to match type$3 under
     * invokeExact.
     */
    private static boolean site$3(Object obj, char c) {
    Linkage$ holder = Linkage$.cells.get(4);
    if (holder == null) {
        try { holder=
            Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(4, null, e);
        }
    }
    try {
        return (boolean)((CallSite)holder.get()).getTarget().invokeExact(obj, c);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$3() {
    return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, char.class});
  }

    /**
     * Cell 5; the char[] cast matches type$4.
     */
    private static char[] site$4(Object obj) {
    Linkage$ holder = Linkage$.cells.get(5);
    if (holder == null) {
        try { holder=
            Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(5, null, e);
        }
    }
    try {
        return (char[])((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$4() {
    return MethodType.methodType(char[].class, new Class<?>[]{Object.class});
  }

    /**
     * Cell 6. The caller's array is passed as the second argument, and the returned array is
     * whatever the target produces.
     */
    private static char[] site$5(Object obj, char[] arg) {
    Linkage$ holder = Linkage$.cells.get(6);
    if (holder == null) {
        try { holder=
            Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(6, null, e);
        }
    }
    try {
        return (char[])((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$5() {
    return MethodType.methodType(char[].class, new Class<?>[]{Object.class, char[].class});
  }

    /**
     * Cell 7. The target type returns void, so the call is made as a statement with no cast.
     */
    private static void site$6(Object obj, int arg) {
    Linkage$ holder = Linkage$.cells.get(7);
    if (holder == null) {
        try { holder=
            Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(7, null, e);
        }
    }
    try {
        ((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$6() {
    return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
  }

    /**
     * Cell 8, with type$1 like site$0; a Character argument is accepted here as an Object.
     */
    private static char site$7(Object obj) {
    Linkage$ holder = Linkage$.cells.get(8);
    if (holder == null) {
        try { holder=
            Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(8, null, e);
        }
    }
    try {
        return (char)((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 9; shares type$3 with site$3 but links its own call site.
     */
    private static boolean site$8(Object obj, char c) {
    Linkage$ holder = Linkage$.cells.get(9);
    if (holder == null) {
        try { holder=
            Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(9, null, e);
        }
    }
    try {
        return (boolean)((CallSite)holder.get()).getTarget().invokeExact(obj, c);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 10, used by the b_2 overload of a.
     */
    private static boolean site$9(Object obj, char arg) {
    Linkage$ holder = Linkage$.cells.get(10);
    if (holder == null) {
        try { holder=
            Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(10, null, e);
        }
    }
    try {
        return (boolean)((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 11, used per element of the char[] passed to b(char[]).
     */
    private static boolean site$10(Object obj, char arg) {
    Linkage$ holder = Linkage$.cells.get(11);
    if (holder == null) {
        try { holder=
            Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(11, null, e);
        }
    }
    try {
        return (boolean)((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 12. It takes a primitive char and returns a Character, which retain uses for contains.
     */
    private static Character site$11(char c) {
    Linkage$ holder = Linkage$.cells.get(12);
    if (holder == null) {
        try { holder=
            Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(12, null, e);
        }
    }
    try {
        return (Character)((CallSite)holder.get()).getTarget().invokeExact(c);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$7() {
    return MethodType.methodType(Character.class, new Class<?>[]{char.class});
  }

    /**
     * Cell 13. It takes the char[] itself and returns nothing.
     */
    private static void site$12(char[] obj) {
    Linkage$ holder = Linkage$.cells.get(13);
    if (holder == null) {
        try { holder=
            Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(13, null, e);
        }
    }
    try {
        ((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$8() {
    return MethodType.methodType(void.class, new Class<?>[]{char[].class});
  }

    /**
     * Cell 14, with type (char[], char) to int; d(char[]) treats a negative result as absent.
     */
    private static int site$13(char[] obj, char c) {
    Linkage$ holder = Linkage$.cells.get(14);
    if (holder == null) {
        try { holder=
            Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(14, null, e);
        }
    }
    try {
        return (int)((CallSite)holder.get()).getTarget().invokeExact(obj, c);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$9() {
    return MethodType.methodType(int.class, new Class<?>[]{char[].class, char.class});
  }

    /**
     * Cell 15, with the same void (Object, int) type as site$6 but a separate call site.
     */
    private static void site$14(Object obj, int arg) {
    Linkage$ holder = Linkage$.cells.get(15);
    if (holder == null) {
        try { holder=
            Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(15, null, e);
        }
    }
    try {
        ((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 16, used by d(Collection) on each Character.
     */
    private static char site$15(Object obj) {
    Linkage$ holder = Linkage$.cells.get(16);
    if (holder == null) {
        try { holder=
            Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(16, null, e);
        }
    }
    try {
        return (char)((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 17, used by clear().
     */
    private static void site$16(Object obj) {
    Linkage$ holder = Linkage$.cells.get(17);
    if (holder == null) {
        try { holder=
            Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(17, null, e);
        }
    }
    try {
        ((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$10() {
    return MethodType.methodType(void.class, new Class<?>[]{Object.class});
  }

    /**
     * Cell 18. Both arguments are passed as Object to match type$11.
     */
    private static boolean site$17(Object obj, Object arg) {
    Linkage$ holder = Linkage$.cells.get(18);
    if (holder == null) {
        try { holder=
            Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(18, null, e);
        }
    }
    try {
        return (boolean)((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$11() {
    return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
  }

    /**
     * Cell 19. toString discards the boolean result.
     */
    private static boolean site$18(Object obj, Object arg) {
    Linkage$ holder = Linkage$.cells.get(19);
    if (holder == null) {
        try { holder=
            Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(19, null, e);
        }
    }
    try {
        return (boolean)((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    /**
     * Cell 20; the StringBuilder cast matches type$12.
     */
    private static StringBuilder site$19(Object obj, Object arg) {
    Linkage$ holder = Linkage$.cells.get(20);
    if (holder == null) {
        try { holder=
            Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(20, null, e);
        }
    }
    try {
        return (StringBuilder)((CallSite)holder.get()).getTarget().invokeExact(obj, arg);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$12() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
  }

    /**
     * Cell 21, the last of the 22 cells.
     */
    private static String site$20(Object obj) {
    Linkage$ holder = Linkage$.cells.get(21);
    if (holder == null) {
        try { holder=
            Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
        } catch (LinkageError e) {
          holder = Linkage$.keep(21, null, e);
        }
    }
    try {
        return (String)((CallSite)holder.get()).getTarget().invokeExact(obj);
    } catch (Throwable cause) {
        throw Linkage$.pass(cause);
    }
  }

    private static MethodType type$13() {
    return MethodType.methodType(String.class, new Class<?>[]{Object.class});
  }

}
