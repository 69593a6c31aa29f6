/*
 * Iterates the owner's entries and hands each one out as a y entry with a boxed Byte key and Long
 * value. Every step goes through the cursor taken from the owner at construction: a() advances it,
 * reads the raw key and value, maps each raw value that equals the owner's marker to null, and
 * boxes the rest through a lazily linked call site. Each call site is resolved once by the HP
 * bootstrap and cached in a Linkage$ slot, so the first use pays the lookup cost and a linkage
 * failure is remembered and rethrown on every later use.
 */
package gnu.trove.a;

import gnu.trove.charshort.w;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class x implements Iterator{


    // Fields -------------------------------------------------------------

    private final gnu.trove.d.h b;
    /**
     * Owner; a.a is the first argument to both call sites, and a.a.b supplies the key and value
     * markers that become null.
     */
    final w a;


    // Constructors -------------------------------------------------------

    public x(w owner) {
        this.a = owner;
        b   = this.a.a.b.g();
    }


    public Map.Entry<Byte, Long> a() {
        // The cursor is moved before anything is read, so the key and value read next belong to
        // the same position.
        b.c();

        final byte 		     key   = b.a();
        // A raw key equal to the marker from a.a.b.a() becomes a null key; any other byte is boxed
        // by the slot 0 call site with a.a as its first argument.
        final Byte 	   translKey = ( key == a.a.b.a() ?
                null : site$0(a.a, key) );
        final long 		   value = b.ao_();
        // Same rule for the value: a match with a.a.b.b() gives null, otherwise the slot 2 call
        // site produces the Long.
        final Long translVal = ( value == a.a.b.b() ?
                null : site$1(a.a, value) );

        // The entry constructor takes the value before the key, so the order here must match y's
        // parameters.
        return new y(this, translVal, translKey);
    }


    // java.util.Iterator methods -----------------------------------------

    public boolean hasNext() {
        return b.hasNext();
    }

    public void remove() {
        // Removal is delegated entirely to the cursor; x itself keeps no state about the current
        // entry.
        b.remove();
    }

    public Object next() {
        // Returns the same y that a() builds; next() simply exposes it as Object through the raw
        // Iterator type.
        return a();
    }

    /**
     * Links slot 0 on first use with type$1, (Object, byte) returning Byte, and then invokes it on
     * every call.
     */
    private static Byte site$0(Object cluster, byte chain) {
        Linkage$ indy = Linkage$.cells.get(0);
        if (indy == null) {
            try {
                // keep only stores when the slot is still empty, so if two threads link at once,
                // both end up using whichever result was stored first.
                indy = Linkage$.keep(0, Linkage$.site(x.handle$0(), MethodHandles.lookup(),
                        "", x.type$1(), ""), null);
            }
            catch (LinkageError error) {
                // The linkage error is cached in the slot, so later calls rethrow it from get()
                // instead of linking again.
                indy = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here, Object and byte in and a Byte cast out, to
            // match type$1 exactly; changing either side throws WrongMethodTypeException.
            return (Byte) ((CallSite) indy.get()).getTarget().invokeExact(cluster, chain);
        }
        catch (Throwable node) {
            throw Linkage$.pass(node);
        }
    }

    // Decodes the owner class, member name and descriptor from the encrypted spec
    private static Object HP(MethodHandles.Lookup code, String node, MethodType area, String indy) {
        int unused = 0;
        Object unusedValue = null;
        int attempt = 0;
        Exception failure = null;
        // The body runs at most once: attempt is set to 2 before any work, so after an exception
        // the continue fails the loop test and the method falls through to the
        // BootstrapMethodError.
        while (attempt == 0) {
            MethodHandle control;
            try {
                attempt = 2;
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                int[] keys = new int[4];
                char[] nodeChars = node.toCharArray();
                // Four 32-bit keys are packed from the first eight chars of node, odd char in the
                // high half and even char in the low half; a shorter node throws inside the try
                // and ends in BootstrapMethodError.
                keys[0] = nodeChars[1] << 16 | nodeChars[0];
                keys[1] = nodeChars[3] << 16 | nodeChars[2];
                keys[2] = nodeChars[5] << 16 | nodeChars[4];
                keys[3] = nodeChars[7] << 16 | nodeChars[6];
                char[] cArray = indy.toCharArray();
                int length = cArray.length;
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        // Every eighth char, 48 mixing rounds advance the four accumulators, which
                        // are never reset, so each block's stream depends on all earlier blocks.
                        for (int round = 0; round <= 47; round++) {
                            hashB += hashA + (hashA << 6 ^ hashA >> 8) + (keys[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8) + (keys[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8) + (keys[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take the high 16 bits of hashA and 2 and 6 the high 16
                    // bits of hashC; positions 1, 5, 3 and 7 take the low 16 bits of hashB and
                    // hashD through the char cast.
                    switch (i % 8) {
                        case 0: {
                            cArray[i] = (char)(hashA >> 16 ^ cArray[i]);
                            break;
                        }
                        case 1: {
                            cArray[i] = (char)(hashB ^ cArray[i]);
                            break;
                        }
                        case 2: {
                            cArray[i] = (char)(hashC >> 16 ^ cArray[i]);
                            break;
                        }
                        case 3: {
                            cArray[i] = (char)(hashD ^ cArray[i]);
                            break;
                        }
                        case 4: {
                            cArray[i] = (char)(hashA >> 16 ^ cArray[i]);
                            break;
                        }
                        case 5: {
                            cArray[i] = (char)(hashB ^ cArray[i]);
                            break;
                        }
                        case 6: {
                            cArray[i] = (char)(hashC >> 16 ^ cArray[i]);
                            break;
                        }
                        case 7: {
                            cArray[i] = (char)(hashD ^ cArray[i]);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Decoded layout: cArray[1] is the class name length n, the name is at 2..n+1,
                // cArray[n+2] is the member name length m, and the name follows at n+3. For
                // example, n=3 and m=2 give the class at 2..4, the length at 5, the name at 6..7
                // and the descriptor from 8 to the end.
                Class<?> object = Class.forName(new String(cArray, 2, cArray[1]));
                MethodHandle found;
                // A leading value of 184 selects a static lookup; any other value selects a
                // virtual one, whose handle takes the receiver as its first parameter.
                switch (cArray[0]) {
                    case 184:
                        found = code.findStatic(object, new String(cArray, cArray[1] + 3, cArray[cArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray, cArray[1] + cArray[cArray[1] + 2] + 3,
                                cArray.length - (cArray[1] + cArray[cArray[1] + 2] + 3)), x.class.getClassLoader()));
                        break;
                    default:
                        found = code.findVirtual(object, new String(cArray, cArray[1] + 3, cArray[cArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray, cArray[1] + cArray[cArray[1] + 2] + 3,
                                cArray.length - (cArray[1] + cArray[cArray[1] + 2] + 3)), x.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call type, for instance by
                // boxing or widening, and fails if no adaptation exists.
                control = found.asType(area);
            }
            catch (Exception caught) {
                failure = caught;
                continue;
            }
            // The call site is constant, so its target is fixed once linked and is never
            // retargeted.
            return new ConstantCallSite(control);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Caches in slot 1 the static handle in x with the type$0 shape that site() uses as the
     * bootstrap for every call site in this class.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(x.class, "", x.type$0()), null);
            }
            catch (ReflectiveOperationException stem) {
                // A reflective failure is turned into a LinkageError so that it fits in the slot
                // and is rethrown on each later call.
                linker = Linkage$.keep(1, null, Linkage$.failure(stem));
            }
            catch (LinkageError error) {
                linker = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * Bootstrap shape: lookup, name, call type and spec string in, call site returned as Object.
     */
    private static MethodType type$0() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, (Class<?>[])classArray);
    }

    private static MethodType type$1() {
        Class[] classArray = new Class[]{Object.class, Byte.TYPE};
        return MethodType.methodType(Byte.class, (Class<?>[])classArray);
    }

    /**
     * Same linking pattern as site$0, but in slot 2 with type$2, (Object, long) returning Long.
     */
    private static Long site$1(Object straw, long loop) {
        Linkage$ indy = Linkage$.cells.get(2);
        if (indy == null) {
            try {
                indy = Linkage$.keep(2, Linkage$.site(x.handle$0(), MethodHandles.lookup(),
                        "", x.type$2(), ""), null);
            }
            catch (LinkageError other) {
                indy = Linkage$.keep(2, null, other);
            }
        }
        try {
            return (Long) ((CallSite) indy.get()).getTarget().invokeExact(straw, loop);
        }
        catch (Throwable brush) {
            throw Linkage$.pass(brush);
        }
    }

    private static MethodType type$2() {
        Class[] classArray = new Class[]{Object.class, Long.TYPE};
        return MethodType.methodType(Long.class, (Class<?>[])classArray);
    }

    /**
     * Per-class cache of linked values. Each slot holds either a value or the LinkageError that
     * linking raised.
     */
    private static final class Linkage$ {
        /**
         * Slot 0 holds the site$0 call site, slot 1 the bootstrap handle, and slot 2 the site$1
         * call site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError object) {
            this.value = value;
            error = object;
        }

        static Linkage$ keep(int value, Object key, LinkageError bush) {
            cells.compareAndSet(value, null, new Linkage$(key, bush));
            return cells.get(value);
        }

        /**
         * A cached failure is thrown again on every read, so a failed slot never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type, spec); seed[2] is the MethodType that the
         * returned site's target must equal exactly.
         */
        static Object site(MethodHandle fern, Object ... seed) {
            try {
                Object garden = fern.invokeWithArguments(seed);
                if (!(garden instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) garden).getTarget().type().equals(seed[2])) {
                    throw new WrongMethodTypeException();
                }
                return garden;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable indy) {
                throw new BootstrapMethodError((Throwable)indy);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of type grass[2], which casts the result to that
         * class.
         */
        static Object constant(MethodHandle lamp, Object ... grass) {
            try {
                if (lamp.type().parameterCount() < 2 || lamp.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)grass[2]).invoke(lamp.invokeWithArguments(grass));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable shade) {
                throw new BootstrapMethodError(shade);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception is mapped to the
         * matching linkage error, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException bush) {
            if (bush.getCause() instanceof LinkageError) {
                return (LinkageError)bush.getCause();
            }
            LinkageError tree = new IncompatibleClassChangeError(bush.getMessage());
            if (bush instanceof IllegalAccessException) {
                tree = new IllegalAccessError(bush.getMessage());
            }
            if (bush instanceof NoSuchMethodException) {
                tree = new NoSuchMethodError(bush.getMessage());
            }
            if (bush instanceof NoSuchFieldException) {
                tree = new NoSuchFieldError(bush.getMessage());
            }
            // The cause becomes the underlying cause when one exists, otherwise the reflective
            // exception itself.
            tree.initCause(bush.getCause() == null ? bush : bush.getCause());
            return tree;
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it; the
         * RuntimeException return type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable branch) throws T {
            throw (T) branch;
        }
    }

}
