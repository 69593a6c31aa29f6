/*
 * Provides a set view of the Long-to-Float entries held by the object in field a: size reads a.b
 * directly, and emptiness, membership, lookup, removal and clearing go through private static
 * helpers. Each helper resolves its target method once, using the bootstrap method ob, and caches
 * the result or the link error in a shared slot array. ob turns its descriptor argument into an
 * owner class, a method name and a method type, using a keystream seeded from the call name.
 * Iteration is handed to cH, and any attempt to add entries throws UnsupportedOperationException.
 */
package gnu.trove.a;

import gnu.trove.charshort.cH;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Raw AbstractSet; the inherited bulk operations such as removeAll and retainAll reach the map
 * through the overridden iterator, remove and contains below.
 */
public class cG extends AbstractSet {
    /**
     * The backing map, fixed at construction; the iterator created by iterator() reaches it
     * through this view.
     */
    public final cF a;

    cG(cF map) {
        this.a = map;
    }

    @Override
    public int size() {
        // Reads the count from a.b, the same object that remove deletes through via m_.
        return a.b.size();
    }

    @Override
    public boolean isEmpty() {
        return site$0(a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry, including null, is reported absent without touching
        // the map.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // The key must first be present according to site$1, and only then is the stored value
            // compared; for entry (5L, 1.0f), it matches only if site$3 yields a Float equal to
            // 1.0f under Float.equals, so 0.0f and -0.0f differ while NaN matches NaN.
            return site$1(a, k)
                    && java.util.Objects.equals(site$3(a, k), v);
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Long, Float>> iterator() {
        // The iterator receives this view, not the map, so it reaches the map through field a.
        return new cH(this);
    }

    public boolean a(Map.Entry<Long, Float> e) {
        // Single-entry insertion is unsupported, and add forwards here, so every add attempt
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Requiring a full key-and-value match means an entry whose value differs leaves the map
        // unchanged and returns false.
        if (contains(o)) {
            // The generic cast checks the key as Long, so an entry that passed contains with a key
            // of another type throws ClassCastException here.
            Long k = ((Map.Entry<Long, Float>) o).getKey();
            // site$4 turns the key into a long, which is passed to m_ on a.b.
            a.b.m_(site$4(a, k));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clearing is delegated in one call rather than removing entries through the iterator.
        site$5(a);
    }

    @Override
    public boolean add(Object o) {
        // Unchecked cast, then a(...) throws, so the argument's type never matters beyond a
        // non-entry failing the cast.
        return a((Map.Entry<Long, Float>) o);
    }

    /**
     * Bootstrap method for InvokeDynamic bytecode instructions
     */
    private static Object ob(MethodHandles.Lookup caller, String name, MethodType type, String descriptor) {
        // The loop runs once: schemeSeed is set to 2 at the start of the try, so a caught
        // exception's continue exits the loop and reaches the BootstrapMethodError at the end.
        int schemeSeed = 0;
        while (schemeSeed == 0) {
            MethodHandle target;
            try {
                schemeSeed = 2;
                int opSeed_tmp0 = 0;
                int opSeed_tmp1 = 0;
                int opSeed_tmp2 = 0;
                int opSeed_tmp3 = 0;
                int[] opSeed_seed = new int[4];
                // The name must have at least eight characters; a shorter one throws out of
                // bounds, which leads to the BootstrapMethodError.
                char[] name_int = name.toCharArray();
                // Each seed word packs two name characters, the odd one in the high half, so
                // characters 0 to 7 fill four ints.
                opSeed_seed[0] = ((name_int[1] << 16) | name_int[0]);
                opSeed_seed[1] = ((name_int[3] << 16) | name_int[2]);
                opSeed_seed[2] = ((name_int[5] << 16) | name_int[4]);
                opSeed_seed[3] = ((name_int[7] << 16) | name_int[6]);
                char[] descriptor_int = descriptor.toCharArray();
                int descriptor_int_length = descriptor_int.length;
                for (int i = 0; i < descriptor_int_length; ++i) {
                    // Every eight characters the four accumulators are advanced by 48 mixing
                    // rounds, so each block of eight is XORed with fresh values.
                    if (i % 8 == 0) {
                        for (int opSeed_counter = 0; opSeed_counter <= 47; opSeed_counter++) {
                            opSeed_tmp1 += opSeed_tmp0 + ((opSeed_tmp0 << 6) ^ (opSeed_tmp0 >> 8)) + (opSeed_seed[opSeed_counter % 4] + opSeed_counter);
                            opSeed_tmp0 += opSeed_tmp1 + ((opSeed_tmp1 << 6) ^ (opSeed_tmp1 >> 8)) + (opSeed_seed[opSeed_counter % 4] + opSeed_counter);
                            opSeed_tmp3 += opSeed_tmp2 + ((opSeed_tmp2 << 6) ^ (opSeed_tmp2 >> 8)) + (opSeed_seed[opSeed_counter % 4] + opSeed_counter);
                            opSeed_tmp2 += opSeed_tmp3 + ((opSeed_tmp3 << 6) ^ (opSeed_tmp3 >> 8)) + (opSeed_seed[opSeed_counter % 4] + opSeed_counter);
                        }
                    }
                    // Compound XOR on a char keeps only the low 16 bits: even slots take bits 16
                    // to 31 of tmp0 or tmp2, odd slots take bits 0 to 15 of tmp1 or tmp3.
                    switch (i % 8) {
                        case 0:
                            descriptor_int[i] ^= opSeed_tmp0 >> 16;
                            break;
                        case 1:
                            descriptor_int[i] ^= opSeed_tmp1;
                            break;
                        case 2:
                            descriptor_int[i] ^= opSeed_tmp2 >> 16;
                            break;
                        case 3:
                            descriptor_int[i] ^= opSeed_tmp3;
                            break;
                        case 4:
                            descriptor_int[i] ^= opSeed_tmp0 >> 16;
                            break;
                        case 5:
                            descriptor_int[i] ^= opSeed_tmp1;
                            break;
                        case 6:
                            descriptor_int[i] ^= opSeed_tmp2 >> 16;
                            break;
                        case 7:
                            descriptor_int[i] ^= opSeed_tmp3;
                            break;
                    }
                }
                // Transformed layout: char 0 selects the lookup kind, char 1 is the class-name
                // length L, the class name follows, then the method-name length M, the name, and
                // the descriptor; with L=3 and M=2 the class spans 2 to 4, M sits at 5, the name
                // at 6 to 7, and the descriptor starts at 8.
                Class<?> c = Class.forName(new String(descriptor_int, 2, descriptor_int[1]));
                switch (descriptor_int[0]) {
                    // Only 0xb8 selects a static lookup; every other value resolves a virtual
                    // method on class c.
                    case 0xb8:
                        // Parameter and return types in the descriptor are resolved with cG's own
                        // class loader.
                        target = caller.findStatic(c, new String(descriptor_int, descriptor_int[1] + 3, descriptor_int[descriptor_int[1] + 2]), MethodType.fromMethodDescriptorString(new String(descriptor_int, descriptor_int[1] + descriptor_int[descriptor_int[1] + 2] + 3, descriptor_int.length - (descriptor_int[1] + descriptor_int[descriptor_int[1] + 2] + 3)), cG.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(c, new String(descriptor_int, descriptor_int[1] + 3, descriptor_int[descriptor_int[1] + 2]), MethodType.fromMethodDescriptorString(new String(descriptor_int, descriptor_int[1] + descriptor_int[descriptor_int[1] + 2] + 3, descriptor_int.length - (descriptor_int[1] + descriptor_int[descriptor_int[1] + 2] + 3)), cG.class.getClassLoader()));
                        break;
                }
                // Adapts the found method to the exact call-site type; an impossible conversion
                // throws and leads to the BootstrapMethodError.
                target = target.asType(type);
            } catch (Exception e) {
                continue;
            }
            // A ConstantCallSite is never relinked, so each caching slot holds one fixed target.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object receiver) {
        int site = 0;
        // Slot 0 is read on every call; only the first call links, and later calls reuse the
        // stored call site or rethrow the stored error.
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                linked = Linkage$.keep(site, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (Object)boolean, which Linkage$.site
            // checks against type$1 when linking.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, so checked exceptions from the target escape
            // without being wrapped.
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        int site = 1;
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                // type$0 is the parameter and return shape of ob; a failed reflective lookup is
                // turned into a LinkageError and cached in slot 1 like a success.
                linked = Linkage$.keep(site, MethodHandles.lookup().findStatic(cG.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(site, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Parameter list of a bootstrap method: lookup, name, requested type and the extra String
        // argument.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static boolean site$1(Object receiver, Object key) {
        // Slot 2; the linking and caching steps match site$0, with type (Object,Object)boolean.
        int site = 2;
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                linked = Linkage$.keep(site, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static boolean site$2(Object receiver, Object value) {
        int site = 3;
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                linked = Linkage$.keep(site, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$2(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static Float site$3(Object receiver, Object key) {
        // Slot 4; the cast to Float matches type$3, whose return type is Float.
        int site = 4;
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                linked = Linkage$.keep(site, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$3(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Float.class, Object.class, Object.class);
    }

    private static long site$4(Object receiver, Object key) {
        // Slot 5 yields a primitive long, which remove passes to m_ on a.b.
        int site = 5;
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                linked = Linkage$.keep(site, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$4(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(long.class, Object.class, Object.class);
    }

    private static void site$5(Object receiver) {
        // Slot 6; void target, so nothing is returned after the invocation.
        int site = 6;
        Linkage$ linked = Linkage$.cells.get(site);
        if (linked == null) {
            try {
                linked = Linkage$.keep(site, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
                        type$5(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(site, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Holder for call site results
     */
    private static final class Linkage$ {
        /**
         * One slot per helper: indices 0 to 6 belong to site$0, handle$0, site$1, site$2, site$3,
         * site$4 and site$5, so the length must grow with any new helper.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int site, Object value, LinkageError error) {
            // Only the first stored result wins when threads race; reading the slot back gives
            // every thread that same outcome.
            cells.compareAndSet(site, null, new Linkage$(value, error));
            return cells.get(site);
        }

        Object get() {
            // A cached link failure is rethrown on every use instead of linking again.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object callsite = boot.invokeWithArguments(args);
                if (!(callsite instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType, so a bootstrap returning a call site of
                // another type is rejected here.
                if (!((CallSite) callsite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callsite;
            } catch (Error e) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; the identity handle for
                // the Class in args[2] casts the bootstrap result to that type.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it stands; otherwise the exception kind picks
            // the matching error, and the cause is kept for diagnosis.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast lets any throwable leave without a throws clause; the declared
            // return type only lets callers write throw pass(t), and it never returns normally.
            throw (T) t;
        }
    }
}
