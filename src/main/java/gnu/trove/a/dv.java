/*
 * Map entry that holds a key, the value it was created with, and a current value, and is tied to
 * an owner du. Reads return the current value. setValue stores the new value locally, then passes
 * the owner's map, the key and the value to a call site linked on first use, and returns that
 * call's result. hashCode passes the current value through a second linked site. Both sites share
 * the three-cell table in Linkage$, and both link through the bootstrap Jf, whose handle sits in
 * cell 1, so the first use of either site also fills that cell.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dv
implements Map.Entry {

    /**
     * Owner; setValue reaches the map it forwards to through c.owner.map.
     */
    final du c;
    final Object b;
    /**
     * Current value: starts equal to a and is replaced by each setValue, while a keeps the value
     * given to the constructor.
     */
    private Integer d;
    final Integer a;

    dv(du owner, Integer value, Object key) {
        this.c = owner;
        this.a = value;
        this.b = key;
        this.d = value;
    }

    /**
     * Matches any Map.Entry whose key and value equal this entry's key and current value, using
     * null-tolerant Objects.equals; the field a plays no part.
     */
    public boolean equals(Object entry){
        return entry instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) entry).getKey(), b) &&
            java.util.Objects.equals(((Map.Entry) entry).getValue(), d);
    }

    public Object getKey() {
        return b;
    }

    public Integer a() {
        return d;
    }

    public int hashCode(){
        // Adds the key's hash to the int that the site$0 target returns for the current value; a
        // null key throws here because hashCode is called on b directly.
        return b.hashCode() + site$0(d);
    }

    public Integer a(Integer v){
        // The local value is updated before the linked call, so getValue already reports v even if
        // that call throws.
        d = v;
        return site$1(c.owner.map, b, v);
    }

    public Object setValue(Object value){
        return a((Integer)value);
    }

    public Object getValue() {
        return a();
    }

    // Decodes the encoded owner, name and descriptor and links them as a constant call site.
    private static final Object Jf(MethodHandles.Lookup lookup, String name, MethodType t, String desc) {
        // Stays null unless a lookup below completes, and null ends in BootstrapMethodError after
        // the loop.
        MethodHandle target = null;
        for (int trap = 0; trap < 1; ++trap) {
            try {
                int length;
                // The first eight chars of name form four 32-bit key words, two chars each, with
                // the higher-index char in the upper half; a name shorter than eight chars throws,
                // and the catch turns that into BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                char[] desc2 = desc.toCharArray();
                length = desc2.length;
                for (int i = 0; i < length; ++i) {
                    // At the start of every block of eight chars, the four accumulators run 48
                    // more mixing rounds, cycling through the key words, so each block gets fresh
                    // values.
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; ++r) {
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[r % 4] + r);
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[r % 4] + r);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[r % 4] + r);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[r % 4] + r);
                        }
                    }
                    // Shift binds tighter than ^, and the char cast keeps 16 bits. Positions 0 and
                    // 4 take the upper half of h1, 1 and 5 the low half of h0, 2 and 6 the upper
                    // half of h3, and 3 and 7 the low half of h2.
                    switch (i % 8) {
                        case 0: {
                            desc2[i] = (char)(desc2[i] ^ h1 >> 16);
                            break;
                        }
                        case 1: {
                            desc2[i] = (char)(desc2[i] ^ h0);
                            break;
                        }
                        case 2: {
                            desc2[i] = (char)(desc2[i] ^ h3 >> 16);
                            break;
                        }
                        case 3: {
                            desc2[i] = (char)(desc2[i] ^ h2);
                            break;
                        }
                        case 4: {
                            desc2[i] = (char)(desc2[i] ^ h1 >> 16);
                            break;
                        }
                        case 5: {
                            desc2[i] = (char)(desc2[i] ^ h0);
                            break;
                        }
                        case 6: {
                            desc2[i] = (char)(desc2[i] ^ h3 >> 16);
                            break;
                        }
                        case 7: {
                            desc2[i] = (char)(desc2[i] ^ h2);
                        }
                    }
                }
                // Decoded layout: char 0 selects the lookup kind, and char 1 is the class-name
                // length, with the name starting at index 2. The next char is the member-name
                // length, followed by the member name and then the method descriptor. Example: if
                // desc2[1] is 5, the class name is chars 2 to 6 and index 7 holds the member-name
                // length; if that is 3, the name is chars 8 to 10 and the descriptor runs from 11
                // to the end.
                Class<?> cls = Class.forName(new String(desc2, 2, desc2[1]));
                // One selector value resolves a static method; any other value resolves a virtual
                // one, whose handle takes the receiver as its first argument.
                switch (desc2[0]) {
                    case '\u00b8': {
                        final MethodType t0 = MethodType.fromMethodDescriptorString(
                                new String(desc2, 3 + desc2[1] + desc2[2 + desc2[1]], desc2.length - (3 + desc2[1] + desc2[2 + desc2[1]])),
                                dv.class.getClassLoader());
                        // asType adapts the found handle to the call-site type t; if no conversion
                        // exists it throws, and the catch absorbs that.
                        target = lookup.findStatic(cls, new String(desc2, 3 + desc2[1], desc2[2 + desc2[1]]), t0).asType(t);
                        break;
                    }
                    default: {
                        final MethodType t0 = MethodType.fromMethodDescriptorString(
                                new String(desc2, 3 + desc2[1] + desc2[2 + desc2[1]], desc2.length - (3 + desc2[1] + desc2[2 + desc2[1]])),
                                dv.class.getClassLoader());
                        target = lookup.findVirtual(cls, new String(desc2, 3 + desc2[1], desc2[2 + desc2[1]]), t0).asType(t);
                    }
                }
            }
            catch (Exception e) {
                // a failed lookup is reported below
            }
        }
        // Only Exception is caught above, so Errors such as those from class loading propagate
        // unchanged; every other failure ends here as a bare BootstrapMethodError.
        if (target == null) {
            throw new BootstrapMethodError();
        }
        // A constant site keeps its target fixed once linked, so later calls skip all decoding.
        return new ConstantCallSite(target);
    }

    /**
     * On first call, links cell 0 through the shared bootstrap handle and records either the site
     * or the LinkageError; each later call reads that cell, so a failed link rethrows the same
     * error every time.
     */
    private static int site$0(Object arg) {
        Linkage$ o;
        if ((o = Linkage$.cells.get(0)) == null) {
            try {
                o = Linkage$.keep(0, Linkage$.site(dv.handle$0(), MethodHandles.lookup(), "", dv.type$1(), ""), null);
            }
            catch (LinkageError le) {
                o = Linkage$.keep(0, null, le);
            }
        }
        try {
            // invokeExact requires the exact type (Object)int; the Object parameter and the (int)
            // cast match type$1, which Linkage$.site already checked against the linked target.
            return (int)((CallSite)o.get()).getTarget().invokeExact(arg);
        }
        catch (Throwable e) {
            // pass rethrows any throwable unchanged, checked ones included; the throw keyword only
            // satisfies the compiler.
            throw Linkage$.pass(e);
        }
    }

    /**
     * Resolves this class's static bootstrap of type$0's shape into cell 1, which both sites use;
     * reflective failures are stored as matching LinkageErrors, so every later call rethrows that
     * error.
     */
    private static MethodHandle handle$0() {
        Linkage$ o;
        if ((o = Linkage$.cells.get(1)) == null) {
            try {
                o = Linkage$.keep(1, MethodHandles.lookup().findStatic(dv.class, "", dv.type$0()), null);
            }
            catch (LinkageError le) {
                o = Linkage$.keep(1, null, le);
            }
            catch (ReflectiveOperationException e) {
                o = Linkage$.keep(1, null, Linkage$.failure(e));
            }
        }
        return (MethodHandle)o.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    /**
     * Same pattern as site$0 but on cell 2, for three Object arguments returning Integer as type$2
     * declares.
     */
    private static Integer site$1(Object target, Object key, Object value) {
        Linkage$ o;
        if ((o = Linkage$.cells.get(2)) == null) {
            try {
                o = Linkage$.keep(2, Linkage$.site(dv.handle$0(), MethodHandles.lookup(), "", dv.type$2(), ""), null);
            }
            catch (LinkageError le) {
                o = Linkage$.keep(2, null, le);
            }
        }
        try {
            return (Integer)((CallSite)o.get()).getTarget().invokeExact(target, key, value);
        }
        catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Integer.class, new Class[]{Object.class, Object.class, Object.class});
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage$ {
        /**
         * Cell 0 holds the hashCode site, cell 1 the bootstrap handle, and cell 2 the setValue
         * site.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int id, Object value, LinkageError error) {
            // The first stored cell wins; a thread that loses the race gets the winner's cell
            // back, so all callers see a single outcome, success or error.
            cells.compareAndSet(id, null, new Linkage$(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cell that recorded a failure throws the same error object on every read.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site;
                // The bootstrap must return a CallSite whose target type equals the requested type
                // in args[2]. Otherwise the ClassCastException or WrongMethodTypeException is
                // wrapped in BootstrapMethodError, which the callers then store as a LinkageError.
                if (!((site = bootstrap.invokeWithArguments(args)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)site).getTarget().type().equals(args[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Needs a bootstrap with at least two parameters and a Lookup first; the identity
                // handle for the class in args[2] converts the result to that type, and a result
                // of the wrong type fails and is wrapped.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError le;
            LinkageError le2;
            // A LinkageError cause is reused as is. Otherwise the exception kind picks the
            // subclass, starting from IncompatibleClassChangeError, and the cause is set to the
            // original cause or, if there is none, to the exception itself.
            if (e.getCause() instanceof LinkageError) {
                le2 = (LinkageError)e.getCause();
            } else {
                le2 = le = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    le2 = le = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    le2 = le = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    le2 = le = new NoSuchFieldError(e.getMessage());
                }
                le.initCause(e.getCause() == null ? e : e.getCause());
            }
            return le2;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

        static {
            // Three cells, one for each lazily linked item.
            cells = new AtomicReferenceArray(3);
        }
    }

}
