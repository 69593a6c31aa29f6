/*
 * Presents the map held in field a as a java.util.Set of Map.Entry objects. Size and iteration go
 * to the object in a.b; the other queries go through five call sites that are linked on first use.
 * Each siteN helper reads its slot in Linkage$.cells, links it once with the bootstrap handle
 * cached in slot 1, and then calls the target with invokeExact. hk builds each target by decoding
 * an owner, name and descriptor from an encoded string and binding a ConstantCallSite. Iteration
 * is done by bC, and add and addAll always throw UnsupportedOperationException.
 */
package gnu.trove.a;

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
 * Holds no entries of its own: each method queries or changes the owner in a at call time, so
 * changes made through either side show up in the other.
 */
class bB extends AbstractSet {
    final bA a;

    /**
     * Only stores the owner; building the view does no work on the map.
     */
    bB(bA floatKeyedMap) {
        super();
        this.a = floatKeyedMap;
    }

    @Override // java.util.AbstractCollection
    public int size() {
        // Reads the size from the backing object in a.b directly, instead of counting through the
        // iterator as AbstractCollection would.
        return this.a.b.size();
    }

    @Override // java.util.AbstractCollection
    public boolean isEmpty() {
        // Asks linked slot 0 with the owner as its only argument, rather than comparing size()
        // with zero.
        return site$0(this.a);
    }

    @Override // java.util.AbstractCollection
    public boolean contains(Object obj) {
        // Anything that is not a Map.Entry is never a member, and that includes null.
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Object key = ((Map.Entry) obj).getKey();
        Object value = ((Map.Entry) obj).getValue();
        // The slot-2 check on owner and key must return true before the slot-3 call runs at all.
        // The slot-3 result is then compared with Objects.equals, so a null value matches only a
        // null value.
        return site$1(this.a, key) && java.util.Objects.equals(site$2(this.a, key), value);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set, java.lang.Iterable
    public Iterator iterator() {
        return new bC(this);
    }

    /**
     * Backs add: any entry, null included, is refused with UnsupportedOperationException, so the
     * view can shrink but never grow.
     */
    public boolean a(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.AbstractCollection
    public boolean remove(Object obj) {
        boolean removed = false;
        // contains runs first, so a non-entry, or an entry whose value differs, leaves the map
        // unchanged and makes the method return false.
        if (contains(obj)) {
            removed = true;
            // The key is cast to Float here, so a matching entry whose key has another type throws
            // ClassCastException. Slot 4 turns the owner and that Float into the float handed to c
            // on a.b.
            this.a.b.c(site$3(this.a, (Float) ((Map.Entry) obj).getKey()));
        }
        return removed;
    }

    @Override // java.util.AbstractCollection
    public boolean addAll(Collection collection) {
        // Refused even for an empty collection, where AbstractCollection.addAll would simply
        // return false.
        throw new UnsupportedOperationException();
    }

    @Override // java.util.AbstractCollection
    public void clear() {
        // Clears through linked slot 5 on the owner instead of removing entries one at a time
        // through the iterator.
        site$4(this.a);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public boolean add(Object obj) {
        // The cast runs before a is called, so a non-entry argument fails with ClassCastException
        // rather than UnsupportedOperationException.
        return a((Map.Entry) obj);
    }

    // Decodes the target owner, name and descriptor, then binds a constant call site to that method.
    private static Object hk(MethodHandles.Lookup lookup, String bootstrapDescriptor, MethodType bootstrapSiteType, String encodedTarget) {
        int unusedOffset = 0;
        Object unusedBootstrapResult = null;
        // state becomes 2 as soon as the try starts, so the body runs at most once. A failure
        // leaves through continue, which then fails the loop test.
        int state = 0;
        Exception saved = null;
        while (state == 0) {
            MethodHandle boundHandle;
            try {
                state = 2;
                int k = 0;
                int c1 = 0;
                int c2 = 0;
                int c3 = 0;
                // The first eight chars of the descriptor argument form the key, two per int, with
                // the higher-index char in the upper 16 bits. A shorter string throws inside the
                // try and ends in BootstrapMethodError.
                char[] descriptorChars = bootstrapDescriptor.toCharArray();
                int[] key = {descriptorChars[1] << 16 | descriptorChars[0], descriptorChars[3] << 16 | descriptorChars[2], descriptorChars[5] << 16 | descriptorChars[4], descriptorChars[7] << 16 | descriptorChars[6]};
                char[] cipher = encodedTarget.toCharArray();
                int msgLen = cipher.length;
                // Decodes in place, in blocks of eight chars. At the start of each block, four int
                // accumulators carried over from earlier blocks go through 48 mixing rounds using
                // key word r % 4 plus r. Each char is then XORed with the accumulator picked by
                // its position mod 8, and positions 0 and 4, 1 and 5, and so on share a source.
                // Because the char cast keeps only the low 16 bits, k and c2 give their upper
                // halves through the shift, while c1 and c3 give their lower halves.
                for (int i = 0; i < msgLen; i++) {
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            c1 += k + (k << 6 ^ k >> 8) + (key[r % 4] + r);
                            k += c1 + (c1 << 6 ^ c1 >> 8) + (key[r % 4] + r);
                            c3 += c2 + (c2 << 6 ^ c2 >> 8) + (key[r % 4] + r);
                            c2 += c3 + (c3 << 6 ^ c3 >> 8) + (key[r % 4] + r);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            cipher[i] = (char) (cipher[i] ^ (k >> 16));
                            break;
                        case 1:
                            cipher[i] = (char) (cipher[i] ^ c1);
                            break;
                        case 2:
                            cipher[i] = (char) (cipher[i] ^ (c2 >> 16));
                            break;
                        case 3:
                            cipher[i] = (char) (cipher[i] ^ c3);
                            break;
                        case 4:
                            cipher[i] = (char) (cipher[i] ^ (k >> 16));
                            break;
                        case 5:
                            cipher[i] = (char) (cipher[i] ^ c1);
                            break;
                        case 6:
                            cipher[i] = (char) (cipher[i] ^ (c2 >> 16));
                            break;
                        case 7:
                            cipher[i] = (char) (cipher[i] ^ c3);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded layout is: char 0 is a kind tag, char 1 is the owner name length,
                // the owner name starts at index 2, and then come a name-length char, the name,
                // and the descriptor filling the rest. For example, an owner length of 5 puts the
                // name length at index 7 and the name at index 8, and a name length of 3 starts
                // the descriptor at 11. Class.forName also initializes the class.
                Class<?> ownerClass = Class.forName(new String(cipher, 2, cipher[1]));
                MethodHandle targetHandle;
                switch (cipher[0]) {
                    case '\u00b8':
                        targetHandle = lookup.findStatic(ownerClass, new String(cipher, cipher[1] + 3, cipher[cipher[1] + 2]), MethodType.fromMethodDescriptorString(new String(cipher, cipher[1] + cipher[cipher[1] + 2] + 3, cipher.length - (cipher[1] + cipher[cipher[1] + 2] + 3)), bB.class.getClassLoader()));
                        break;
                    default:
                        targetHandle = lookup.findVirtual(ownerClass, new String(cipher, cipher[1] + 3, cipher[cipher[1] + 2]), MethodType.fromMethodDescriptorString(new String(cipher, cipher[1] + cipher[cipher[1] + 2] + 3, cipher.length - (cipher[1] + cipher[cipher[1] + 2] + 3)), bB.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the site type passed in, which Linkage$.site later
                // requires to be equal. A type that cannot be adapted throws
                // WrongMethodTypeException, which the catch below takes.
                boundHandle = targetHandle.asType(bootstrapSiteType);
            } catch (Exception e) {
                saved = e;
                continue;
            }
            return new ConstantCallSite(boundHandle);
        }
        Exception unusedSaved = saved;
        // The caught exception is not attached, so this error carries no cause.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use with the bootstrap from handle$0 and the site type from type$1
     * (Object in, boolean out), then calls it on the owner. The linked site, or the LinkageError
     * from linking it, is cached, so later calls never relink or retry.
     */
    private static boolean site$0(Object obj) {
        boolean result;
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError cause) {
                linkage = Linkage$.keep(0, null, cause);
            }
        }
        try {
            // invokeExact needs the static argument and return types written here to match the
            // site type exactly; Linkage$.site has already checked that type.
            result = (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked exceptions included, so callers see
            // the target's own exception rather than a wrapper.
            throw Linkage$.pass(thrown);
        }
        return result;
    }

    /**
     * Slot 1 caches the bootstrap handle, a static method of this class found by the type$0
     * signature, which every other slot shares. A reflective failure is turned into a LinkageError
     * by failure, so it is cached and rethrown like a linking error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(bB.class, "", type$0()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(cause));
            } catch (LinkageError cause2) {
                linkage = Linkage$.keep(1, null, cause2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$0() {
        // Has the same parameter list as hk: lookup, a string, the site type and the encoded
        // string, returning Object.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Boolean.TYPE, new Class<?>[]{Object.class});
    }

    /**
     * Slot 2 follows the same pattern with type (Object, Object) to boolean; contains calls it
     * with the owner and the entry key.
     */
    private static boolean site$1(Object obj, Object obj2) {
        boolean result;
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError cause) {
                linkage = Linkage$.keep(2, null, cause);
            }
        }
        try {
            result = (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
        return result;
    }

    private static MethodType type$2() {
        return MethodType.methodType(Boolean.TYPE, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 3 returns an Object for owner and key, and contains compares it with the entry value.
     */
    private static Object site$2(Object obj, Object obj2) {
        Object result;
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError cause) {
                linkage = Linkage$.keep(3, null, cause);
            }
        }
        try {
            result = (Object) ((CallSite) linkage.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
        return result;
    }

    private static MethodType type$3() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 4 takes owner and key and returns a primitive float, which remove passes to c on a.b.
     * The float cast on invokeExact must name that exact primitive return type.
     */
    private static float site$3(Object obj, Object obj2) {
        float result;
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError cause) {
                linkage = Linkage$.keep(4, null, cause);
            }
        }
        try {
            result = (float) ((CallSite) linkage.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
        return result;
    }

    private static MethodType type$4() {
        return MethodType.methodType(Float.TYPE, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Slot 5 returns void and backs clear; its invokeExact has no cast, which matches the void
     * site type from type$5.
     */
    private static void site$4(Object obj) {
        Linkage$ linkage = Linkage$.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError cause) {
                linkage = Linkage$.keep(5, null, cause);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Object.class});
    }

    // Holds each linked call site, or the error from linking it, once per slot.
    private static final class Linkage$ {
        /**
         * One slot per link: slots 0 and 2 to 5 serve the siteN helpers and slot 1 holds the
         * bootstrap handle, so a new site needs a longer array.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError cause) {
            this.value = value;
            this.error = cause;
        }

        static Linkage$ keep(int cell, Object value, LinkageError cause) {
            // compareAndSet against null keeps only the first result stored in a slot. A thread
            // that loses the race reads back the winner's entry, so all callers share one call
            // site or one error.
            cells.compareAndSet(cell, null, new Linkage$(value, cause));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every call instead of relinking, so a slot that
            // failed once stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... constants) {
            try {
                // The constants are the lookup, a name, the site type and an extra string, in that
                // order; index 2 is the site type checked below.
                Object attached = bootstrapMethod.invokeWithArguments(constants);
                if (!(attached instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) attached).getTarget().type().equals(constants[2])) {
                    return attached;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                // Errors pass through unchanged. Any other throwable, including the
                // ClassCastException or WrongMethodTypeException thrown above, is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... constants) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) constants[2]).invoke(bootstrapMethod.invokeWithArguments(constants));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException underlying) {
            // A cause that is already a LinkageError is returned as it is, with no new wrapper.
            if (underlying.getCause() instanceof LinkageError) {
                return (LinkageError) underlying.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // illegal access, a missing method or a missing field, keeping the message. For
            // example, NoSuchMethodException becomes NoSuchMethodError.
            LinkageError converted = new IncompatibleClassChangeError(underlying.getMessage());
            if (underlying instanceof IllegalAccessException) {
                converted = new IllegalAccessError(underlying.getMessage());
            }
            if (underlying instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(underlying.getMessage());
            }
            if (underlying instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(underlying.getMessage());
            }
            // The cause is the original cause when there is one; otherwise it is the reflective
            // exception itself.
            converted.initCause(underlying.getCause() != null ? underlying.getCause() : underlying);
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so any throwable leaves unchanged. The declared
            // RuntimeException return only lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
