/*
 * A Map.Entry pairs an Integer key with a mutable value, and routes hashing and value writes
 * through lazily linked call sites. Each site$N helper reads its slot in Linkage$.cells. On first
 * use it has Linkage$.site run the bootstrap handle from handle$0 with that slot's MethodType,
 * caches the call site or the LinkageError, and then calls the cached target with invokeExact. rH
 * has the (Lookup, String, MethodType, String) shape that handle$0 looks up; it rebuilds a class
 * name, method name and descriptor from its constant argument. The slots are static, so all
 * instances share one link per slot.
 */
package gnu.trove.a;

import gnu.trove.charshort.EntryIterator18;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cm implements Map.Entry {
    /**
     * Owning iterator; setValue reaches through c.owner.owner to find the object the write is
     * forwarded to.
     */
    final EntryIterator18 c;
    /**
     * Current value, starting equal to a; setValue replaces it, and equals, hashCode and getValue
     * read it.
     */
    private Object d;
    /**
     * Value given at construction; setValue never changes it.
     */
    final Object a;
    /**
     * Integer key returned by a() and getKey().
     */
    final Integer b;

    public cm(EntryIterator18 owner, Object obj, Integer num) {
        this.c = owner;
        this.a = obj;
        this.b = num;
        this.d = obj;
    }

    /**
     * Matches any Map.Entry whose key equals b and whose value equals the current d;
     * Objects.equals makes nulls match nulls, and the other entry's class is not checked.
     */
    public boolean equals(Object other) {
        return (other instanceof Map.Entry) && java.util.Objects.equals(((Map.Entry) other).getKey(), this.b) && java.util.Objects.equals(((Map.Entry) other).getValue(), this.d);
    }

    public Integer a() {
        return this.b;
    }

    public Object getValue() {
        return this.d;
    }

    /**
     * Adds the int that call site slot 0 produces from the key to the value's own hash; a null
     * current value makes this throw NullPointerException.
     */
    public int hashCode() {
        return site$0(this.b) + this.d.hashCode();
    }

    /**
     * The local value is updated before forwarding, so getValue shows the new value even if the
     * forwarded call throws.
     */
    public Object setValue(Object value) {
        this.d = value;
        // Passes c.owner.owner, the key and the new value to call site slot 2, and returns that
        // target's result rather than the previous d.
        return site$1(this.c.owner.owner, this.b, value);
    }

    /**
     * Call site slot 0, typed (Object)int by type$1.
     */
    private static int site$0(Object p0) {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(0);
        if (linker == null) {
            try {
                // Links the slot on first use; a LinkageError is stored in its place, so every
                // later call rethrows that same error.
                linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(0, (Object) null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
        } catch (Throwable e2) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
            throw Linkage$.pass(e2);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by both call sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(cm.class, "", type$0()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted into the matching LinkageError so they can be
                // cached like link errors.
                linker = Linkage$.keep(1, (Object) null, Linkage$.failure(e));
            } catch (LinkageError e2) {
                linker = Linkage$.keep(1, (Object) null, e2);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    /**
     * Call site slot 2, typed (Object,Object,Object)Object by type$2.
     */
    private static Object site$1(Object p0, Object p1, Object p2) {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(2, (Object) null, e);
            }
        }
        try {
            return (Object) ((CallSite) linker.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable e2) {
            throw Linkage$.pass(e2);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class});
    }

    /**
     * Delegates to a(), so the key is b and never the field a.
     */
    public Object getKey() {
        return a();
    }

    // Decodes the target class, name and descriptor from the constant and binds them to a constant call site.
    private static Object rH(MethodHandles.Lookup caller, String name, MethodType descriptor, String constant) {
        int p = 0;
        Object q = null;
        int state = 0;
        Exception ex = null;
        // state is set to 2 at the top of the body, so the loop runs once. On an exception,
        // continue leaves the loop and the method throws BootstrapMethodError.
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                char[] charArray;
                int v1 = 0;
                int v2 = 0;
                int v3 = 0;
                int v4 = 0;
                // Four 32-bit key words are built from the first eight chars of name, two chars
                // per word with the odd-indexed char in the high half. For example, chars 0x61 and
                // then 0x62 give k[0] = 0x00620061. A name shorter than eight chars throws here.
                int[] k = new int[4];
                char[] charArray2 = name.toCharArray();
                k[0] = (charArray2[1] << 16) | charArray2[0];
                k[1] = (charArray2[3] << 16) | charArray2[2];
                k[2] = (charArray2[5] << 16) | charArray2[4];
                k[3] = (charArray2[7] << 16) | charArray2[6];
                char[] las = constant.toCharArray();
                int length2 = las.length;
                for (int v0 = 0; v0 < length2; v0++) {
                    if (v0 % 8 == 0) {
                        // At the start of each block of eight chars, all four registers go through
                        // 48 more mixing rounds with the key words. The registers carry over
                        // between blocks.
                        for (int section = 0; section <= 47; section++) {
                            v2 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (k[section % 4] + section);
                            v1 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (k[section % 4] + section);
                            v4 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (k[section % 4] + section);
                            v3 += v4 + ((v4 << 6) ^ (v4 >> 8)) + (k[section % 4] + section);
                        }
                    }
                    // Positions 0 and 4 XOR with v1's high bits, 1 and 5 with v2, 2 and 6 with
                    // v3's high bits, and 3 and 7 with v4. The char cast keeps 16 bits.
                    switch (v0 % 8) {
                        case 0:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ (v1 >> 16));
                            break;
                        case 1:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ v2);
                            break;
                        case 2:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ (v3 >> 16));
                            break;
                        case 3:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ v4);
                            break;
                        case 4:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ (v1 >> 16));
                            break;
                        case 5:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ v2);
                            break;
                        case 6:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ (v3 >> 16));
                            break;
                        case 7:
                            charArray = las;
                            charArray[v0] = (char) (charArray[v0] ^ v4);
                            break;
                        default:
                            break;
                    }
                }
                // In the rewritten chars, char 0 picks the lookup kind, char 1 is the class-name
                // length, and the class name starts at index 2. The next char gives the
                // method-name length, the name follows, and the rest is the descriptor. For
                // example, with las[1] = 5 and a name length of 3, the name spans 8 to 10 and the
                // descriptor starts at 11.
                Class<?> clz = Class.forName(new String(las, 2, las[1]));
                // Only the one listed char value selects findStatic; any other value resolves a
                // virtual method on clz.
                switch (las[0]) {
                    case '\u00b8':
                        target = caller.findStatic(clz, new String(las, las[1] + 3, las[las[1] + 2]), MethodType.fromMethodDescriptorString(new String(las, (las[1] + las[las[1] + 2]) + 3, las.length - ((las[1] + las[las[1] + 2]) + 3)), cm.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(clz, new String(las, las[1] + 3, las[las[1] + 2]), MethodType.fromMethodDescriptorString(new String(las, (las[1] + las[las[1] + 2]) + 3, las.length - ((las[1] + las[las[1] + 2]) + 3)), cm.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the requested call site type; a type it cannot adapt to
                // throws, which ends in BootstrapMethodError.
                target = target.asType(descriptor);
            } catch (Exception e) {
                ex = e;
                continue;
            }
            // A ConstantCallSite never changes its target, so a linked slot stays bound.
            return new ConstantCallSite(target);
        }
        Exception failure = ex;
        throw new BootstrapMethodError();
    }

    // Caches the linked call site or link error of each call site slot.
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first outcome; a thread that loses the race gets the
         * stored entry back, so all callers see the same link.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached error on every call, so a failed slot is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from
         * arguments[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then casts its
         * result to the class in arguments[2] through an identity handle.
         */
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
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, and falls
         * back to IncompatibleClassChangeError.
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
            // Chains the underlying cause if there is one, or else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked Throwable escape undeclared; the RuntimeException
         * return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
