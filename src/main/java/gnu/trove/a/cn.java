/*
 * A java.util.Set of Integer is layered over the gnu.trove.i.e held in b. Each element operation
 * first turns the Integer into an int through its own call site, then forwards to b: add uses b.b,
 * contains and equals use b.a, and remove uses b.c. size, clear and isEmpty go straight to b, and
 * iteration is handed to a co built over this wrapper. Externalization writes a zero byte followed
 * by b, and reads them back in that order. Five Linkage$ cells cache the four call sites and the
 * bootstrap handle, whose shape MK matches.
 */
package gnu.trove.a;

import gnu.trove.charshort.co;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cn extends AbstractSet implements Externalizable, Set {
    static final long a = 1L;
    /**
     * Backing set that holds all the elements; readExternal replaces it.
     */
    public gnu.trove.i.e b;

    /**
     * No-argument constructor required by Externalizable; it leaves b null until readExternal
     * runs.
     */
    public cn() {
    }

    public cn(gnu.trove.i.e set) {
        this.b = set;
    }

    public gnu.trove.i.e a() {
        return this.b;
    }

    /**
     * Returns false for null without touching b; otherwise it returns b.b applied to the int from
     * call site slot 0.
     */
    public boolean a(Integer element) {
        return element != null && this.b.b(site$0(element));
    }

    /**
     * First accepts whatever b.equals accepts, then falls back to comparing with any Set. The
     * sizes must match, and every element of the other set must be a non-null Integer that b
     * contains. For example, {1, 2} matches b holding 1 and 2, while {1, "x"} fails on the String.
     */
    public boolean equals(Object other) {
        if (this.b.equals(other)) {
            return true;
        }
        if (!(other instanceof Set)) {
            return false;
        }
        Set that = (Set) other;
        if (that.size() != this.b.size()) {
            return false;
        }
        Iterator it = that.iterator();
        // Counts down from the other set's size instead of calling hasNext, so exactly size()
        // elements are taken from its iterator.
        int i = that.size();
        while (true) {
            int i2 = i;
            i = i2 - 1;
            if (i2 <= 0) {
                return true;
            }
            Object element = it.next();
            // instanceof is false for null, so a null element makes the sets unequal.
            if (!(element instanceof Integer)) {
                return false;
            }
            if (!this.b.a(site$1((Integer) element))) {
                return false;
            }
        }
    }

    public void clear() {
        this.b.clear();
    }

    /**
     * Null and non-Integer arguments return false; an Integer goes through call site slot 3 to
     * b.c.
     */
    public boolean remove(Object entry) {
        return (entry instanceof Integer) && this.b.c(site$2((Integer) entry));
    }

    public Iterator<Integer> iterator() {
        return new co(this);
    }

    public int size() {
        return this.b.size();
    }

    public boolean isEmpty() {
        return this.b.size() == 0;
    }

    public boolean contains(Object element) {
        return (element instanceof Integer) && this.b.a(site$3((Integer) element));
    }

    /**
     * Reads and discards the leading byte, then the backing set; this order must match
     * writeExternal.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        this.b = (gnu.trove.i.e) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Leading zero byte, which readExternal skips without checking its value.
        out.writeByte(0);
        out.writeObject(this.b);
    }

    /**
     * Casts to Integer, so a non-Integer argument throws ClassCastException, while null reaches
     * a(Integer) and returns false.
     */
    public boolean add(Object obj) {
        return a((Integer) obj);
    }

    /**
     * Cell 0, used by add; all four call sites are typed (Object)int.
     */
    private static int site$0(Object p0) {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(0);
        if (linker == null) {
            try {
                // Links on first use and caches a LinkageError in place of the site, so later
                // calls rethrow it.
                linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(0, (Object) null, e);
            }
        }
        try {
            // invokeExact relies on the target type matching type$1, which Linkage$.site checks at
            // link time.
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
        } catch (Throwable e2) {
            throw Linkage$.pass(e2);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that all four call sites share.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(cn.class, "", type$0()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                // A failed reflective lookup becomes the matching LinkageError so that it can be
                // cached and rethrown.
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
     * Cell 2, used by equals for each element of the other set.
     */
    private static int site$1(Object p0) {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(2, (Object) null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
        } catch (Throwable e2) {
            throw Linkage$.pass(e2);
        }
    }

    /**
     * Cell 3, used by remove.
     */
    private static int site$2(Object p0) {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(3);
        if (linker == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(3, (Object) null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
        } catch (Throwable e2) {
            throw Linkage$.pass(e2);
        }
    }

    /**
     * Cell 4, used by contains.
     */
    private static int site$3(Object p0) {
        Linkage$ linker = (Linkage$) Linkage$.cells.get(4);
        if (linker == null) {
            try {
                linker = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(4, (Object) null, e);
            }
        }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(p0);
        } catch (Throwable e2) {
            throw Linkage$.pass(e2);
        }
    }

    // Decodes the target class, name and descriptor from the constant and binds them to a constant call site.
    private static Object MK(MethodHandles.Lookup caller, String name, MethodType descriptor, String constant) {
        int p = 0;
        Object q = null;
        int state = 0;
        Exception ex = null;
        // The body sets state to 2 before doing anything else, so there is a single pass. An
        // exception leaves through continue, and the method then throws BootstrapMethodError
        // without a cause.
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                char[] charArray;
                int v3 = 0;
                int v4 = 0;
                int v5 = 0;
                int v6 = 0;
                // name's first eight chars are packed in pairs into four int key words, the
                // odd-indexed char in the high 16 bits. For example, 0x41 then 0x42 give
                // 0x00420041. A shorter name throws and fails the link.
                int[] k = new int[4];
                char[] charArray2 = name.toCharArray();
                k[0] = (charArray2[1] << 16) | charArray2[0];
                k[1] = (charArray2[3] << 16) | charArray2[2];
                k[2] = (charArray2[5] << 16) | charArray2[4];
                k[3] = (charArray2[7] << 16) | charArray2[6];
                char[] las = constant.toCharArray();
                int length2 = las.length;
                // Each char of constant is XORed in place with one of four int registers that keep
                // running across the whole string.
                for (int i = 0; i < length2; i++) {
                    if (i % 8 == 0) {
                        // Every eighth char, the registers get 48 more mixing rounds with the key
                        // words before that block of eight is processed.
                        for (int section = 0; section <= 47; section++) {
                            v4 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (k[section % 4] + section);
                            v3 += v4 + ((v4 << 6) ^ (v4 >> 8)) + (k[section % 4] + section);
                            v6 += v5 + ((v5 << 6) ^ (v5 >> 8)) + (k[section % 4] + section);
                            v5 += v6 + ((v6 << 6) ^ (v6 >> 8)) + (k[section % 4] + section);
                        }
                    }
                    // Offsets 0 and 4 use v3's high 16 bits, 1 and 5 use v4, 2 and 6 use v5's high
                    // bits, and 3 and 7 use v6. The char cast keeps the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            charArray = las;
                            charArray[i] = (char) (charArray[i] ^ (v3 >> 16));
                            break;
                        case 1:
                            charArray = las;
                            charArray[i] = (char) (charArray[i] ^ v4);
                            break;
                        case 2:
                            charArray = las;
                            charArray[i] = (char) (charArray[i] ^ (v5 >> 16));
                            break;
                        case 3:
                            charArray = las;
                            charArray[i] = (char) (charArray[i] ^ v6);
                            break;
                        case 4:
                            charArray2 = las;
                            charArray2[i] = (char) (charArray2[i] ^ (v3 >> 16));
                            break;
                        case 5:
                            charArray2 = las;
                            charArray2[i] = (char) (charArray2[i] ^ v4);
                            break;
                        case 6:
                            charArray2 = las;
                            charArray2[i] = (char) (charArray2[i] ^ (v5 >> 16));
                            break;
                        case 7:
                            charArray2 = las;
                            charArray2[i] = (char) (charArray2[i] ^ v6);
                            break;
                        default:
                            break;
                    }
                }
                // las[1] is the class-name length, and the class name starts at index 2.
                // las[las[1] + 2] is the method-name length, and the name starts one char later.
                // Everything after the name is the method descriptor. For example, with las[1] = 4
                // and a name length of 2, the name is at 7 and 8 and the descriptor starts at 9.
                Class<?> clz = Class.forName(new String(las, 2, las[1]));
                // One specific value in las[0] chooses findStatic; every other value chooses
                // findVirtual.
                switch (las[0]) {
                    case '\u00b8':
                        target = caller.findStatic(clz, new String(las, las[1] + 3, las[las[1] + 2]), MethodType.fromMethodDescriptorString(new String(las, (las[1] + las[las[1] + 2]) + 3, las.length - ((las[1] + las[las[1] + 2]) + 3)), cn.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(clz, new String(las, las[1] + 3, las[las[1] + 2]), MethodType.fromMethodDescriptorString(new String(las, (las[1] + las[las[1] + 2]) + 3, las.length - ((las[1] + las[las[1] + 2]) + 3)), cn.class.getClassLoader()));
                        break;
                }
                // Converts the resolved handle to the type the call site asked for; failure here
                // is caught and ends in BootstrapMethodError.
                target = target.asType(descriptor);
            } catch (Exception e) {
                ex = e;
                continue;
            }
            // The target is fixed for good, so each slot is linked to a single method.
            return new ConstantCallSite(target);
        }
        Exception failure = ex;
        throw new BootstrapMethodError();
    }

    // Caches the linked call site or link error of each call site slot.
    private static final class Linkage$ {
        /**
         * Cells 0, 2, 3 and 4 hold call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first outcome stored in a cell survives; racing threads all receive that stored
         * entry.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each use instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals the requested
         * type in arguments[2]. Errors propagate as they are, and other throwables become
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
         * Needs a bootstrap whose first of at least two parameters is a Lookup; its result is cast
         * to the class in arguments[2] through an identity handle.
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
         * A cause that is already a LinkageError is returned as is. Otherwise the error type
         * follows the exception type: access, missing method or missing field, and
         * IncompatibleClassChangeError for anything else.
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
            // Keeps the deeper cause when there is one, or else the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the given Throwable unchanged, even if checked; callers write throw pass(e) to
         * satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
