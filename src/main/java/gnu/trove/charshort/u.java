/*
 * Exposes an a_2 as a java.util.List of Byte, converting between byte and boxed values through
 * lazily linked call sites. get, set and remove call index methods of the wrapped a_2, and any
 * result equal to its a() value comes back as null. Serialization writes one byte and then the
 * wrapped object, and reads them back in the same order. A bootstrap method resolves the boxing
 * and unboxing targets by decoding a string into a class, a method name and a descriptor. Each
 * result or error is cached in a shared atomic array, so linking happens at most once per site.
 */
package gnu.trove.charshort;

import gnu.trove.e.a_2;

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
import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * List view backed by an {@link a_2}, with its byte values boxed.
 */
public class u extends AbstractList implements Externalizable, Cloneable, List {
    static final long a = 1L;

    /**
     * Backing object. It is null after the no-argument constructor until readExternal sets it, and
     * any list call made before then throws NullPointerException.
     */
    protected a_2 b;

    /**
     * Externalizable requires a public no-argument constructor so that deserialization can create
     * the object before calling readExternal.
     */
    public u() {
    }

    public u(a_2 map) {
        this.b = map;
    }

    /**
     * Returns the backing object itself, not a copy, so changes made through it show in this list.
     */
    public a_2 a() {
        return b;
    }

    @Override
    public int size() {
        // The size comes straight from the backing object.
        return b.size();
    }

    public Byte a(int index) {
        // Reads the element at index. If it equals b.a(), the result is null; otherwise it is
        // boxed through call site 0. For example, if b.a() returns 0 and the element is 0, get
        // returns null.
        byte v = b.a(index);
        return v == b.a() ? null : site$0(v);
    }

    public Byte a(int index, Byte newValue) {
        // newValue is unboxed through cell 2 before being stored. The byte returned by b.a(index,
        // v) is mapped by the same null rule and boxed through cell 3.
        byte v = this.b.a(index, site$1(newValue));
        return v == this.b.a() ? null : site$2(v);
    }

    public void b(int index, Byte newValue) {
        // Unboxes through cell 4 and passes the byte to c with the index; nothing is returned.
        this.b.c(index, site$3(newValue));
    }

    public Byte b(int index) {
        // The byte returned by b.b(index) is mapped to null or boxed through cell 5.
        byte v = this.b.b(index);
        return v == this.b.a() ? null : site$4(v);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads and discards the leading byte that writeExternal writes, so the two methods must
        // keep the same order.
        in.readByte();
        b = (a_2) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes a 0 byte ahead of the backing object; readExternal skips it.
        out.writeByte(0);
        out.writeObject(b);
    }

    @Override
    public Object remove(int index) {
        // Delegates to b(int), so an element equal to the sentinel comes back as null.
        return b(index);
    }

    @Override
    public void add(int index, Object value) {
        // A value that is not a Byte throws ClassCastException here, before the backing object is
        // touched.
        b(index, (Byte) value);
    }

    @Override
    public Object set(int index, Object value) {
        // The same cast rule applies; the previous element comes back boxed, or null.
        return a(index, (Byte) value);
    }

    @Override
    public Object get(int index) {
        return a(index);
    }

    /**
     * Bootstrap method: decodes raw with a key built from name, looks up the method described, and
     * returns a ConstantCallSite adapted to type.
     */
    private static Object EC(MethodHandles.Lookup lookup, String name, MethodType type, String raw) {
        int L = 0;
        Object p = null;
        int attempted = 0;
        Exception failure = null;
        // attempted becomes 2 before any work, so the body runs once. Any exception leaves the
        // loop and ends in a BootstrapMethodError.
        while (attempted == 0) {
            MethodHandle handle;
            try {
                attempted = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;

                int[] s = new int[4];
                char[] k = name.toCharArray();
                // Two chars of name go into each int, with the higher-index char in the upper 16
                // bits, so name must be at least eight chars long.
                s[0] = k[1] << 16 | k[0];
                s[1] = k[3] << 16 | k[2];
                s[2] = k[5] << 16 | k[4];
                s[3] = k[7] << 16 | k[6];

                char[] c = raw.toCharArray();
                int t = c.length;

                for (int i = 0; i < t; ++i) {
                    // refresh the key stream every 8 characters
                    if (i % 8 == 0) {
                        // Runs 48 mixing rounds per 8-char block. The four states carry over
                        // between blocks, so the stream for later chars depends on all earlier
                        // blocks.
                        for (int j = 0; j <= 47; j++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (s[j % 4] + j);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (s[j % 4] + j);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (s[j % 4] + j);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (s[j % 4] + j);
                        }
                    }

                    // The compound ^= narrows to char, so only the low 16 bits of each expression
                    // are applied: the upper halves of s0 and s2 and the lower halves of s1 and
                    // s3.
                    switch (i % 8) {
                        case 0:
                        case 4:
                            c[i] ^= (s0 >> 16);
                            break;
                        case 1:
                        case 5:
                            c[i] ^= (s1);
                            break;
                        case 2:
                        case 6:
                            c[i] ^= (s2 >> 16);
                            break;
                        case 3:
                        case 7:
                            c[i] ^= (s3);
                            break;
                        default:
                            break;
                    }
                }

                // c[1] holds the class-name length, and the name starts at index 2. For example,
                // if c[1] = 4, the name is c[2..5], c[6] is the method-name length, the name
                // begins at c[7] and the descriptor takes the rest.
                Class r = Class.forName(new String(c, 2, c[1]));

                MethodHandle found;
                // the first character selects a static target; anything else is virtual
                switch (c[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(r, new String(c, 3 + c[1], c[c[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(c, 3 + c[1] + c[c[1] + 2],
                                        c.length - (3 + c[1] + c[c[1] + 2])), u.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(r, new String(c, 3 + c[1], c[c[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(c, 3 + c[1] + c[c[1] + 2],
                                        c.length - (3 + c[1] + c[c[1] + 2])), u.class.getClassLoader()));
                        break;
                }
                // Converts the handle to the requested call-site type; an impossible conversion
                // throws and is handled by the catch.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // The target of a ConstantCallSite is fixed, so later invocations skip every lookup.
            return new ConstantCallSite(handle);
        }
        Exception cause = failure;
        throw new BootstrapMethodError();
    }

    private static final class Linkage$ {
        /**
         * Cells 0, 2, 3, 4 and 5 hold one call site each, and cell 1 holds the bootstrap handle;
         * each is written at most once.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** saves the linked value (or error) for future use */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first compareAndSet on a null cell succeeds, and the re-read hands every
            // racing thread that same stored object.
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
            return Linkage$.cells.get(cell);
        }

        Object get() {
            // Caching the error means a failed link fails the same way on every later call.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /** runs the bootstrap method and checks the call site it returns */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // args[2] carries the requested MethodType; the target type must equal it exactly.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return site;
            } catch (Error err) {
                throw err; //rethrow fatal error
            } catch (Throwable firstCause) { //wrap all other exceptions
                throw new BootstrapMethodError(firstCause);
            }
        }

        /** runs a constant bootstrap method and checks the value it returns */
        static Object constant(
                MethodHandle bootstrap,
                Object... args) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer
                // than two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                // Routing the result through identity for the class in args[2] makes invoke
                // convert it to that type, and the call throws if it cannot.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err; //rethrow fatal error
            } catch (Throwable firstCause) { //wrap all other exceptions
                throw new BootstrapMethodError(firstCause);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned unchanged. Otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default, and the cause is
            // roe's own cause when it has one, else roe.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            } else {
                LinkageError ret = new IncompatibleClassChangeError(roe.getMessage());
                if (roe instanceof IllegalAccessException) ret = new IllegalAccessError(roe.getMessage());
                if (roe instanceof NoSuchMethodException) ret = new NoSuchMethodError(roe.getMessage());
                if (roe instanceof NoSuchFieldException) ret = new NoSuchFieldError(roe.getMessage());
                ret.initCause(roe.getCause() != null ? roe.getCause() : roe);
                return ret;
            }
        }

        /**
         * The cast to the unchecked T lets checked throwables pass without a throws clause. The
         * RuntimeException return type allows throw pass(t) at call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * linkage for the bootstrap method
     */
    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle used by all five call sites.
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(u.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException roe) {
                // Lookup failures are converted and cached, so each later call rethrows the same
                // LinkageError.
                linker = Linkage$.keep(1, null, Linkage$.failure(roe));
            } catch (LinkageError err) {
                linker = Linkage$.keep(1, null, err);
            }
        }

        return (MethodHandle) linker.get();
    }

    /**
     * MethodType of the bootstrap method
     */
    private static MethodType type$0() {
        // These parameters match EC's signature: lookup, name, type and raw.
        final Class<?>[] params = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
        };

        return MethodType.methodType(Object.class, params);
    }

    /**
     * MethodType of the byte -> Byte call sites
     */
    private static MethodType type$1() {
        // This byte-to-Byte type is used by cells 0, 3 and 5, which all box a byte.
        final Class<?>[] params = {
                Byte.TYPE,
        };

        return MethodType.methodType(Byte.class, params);
    }

    /**
     * Links call site 0 on first use and invokes it
     */
    private static Byte site$0(byte value) {
        // The first call links and caches the site. Racing first calls may each run the bootstrap,
        // but only one result is kept.
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) {
            try {
                linker = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError err) {
                linker = Linkage$.keep(0, null, err);
            }
        }

        try {
            // invokeExact requires exactly (byte)Byte, which the argument and the cast here
            // provide.
            return (Byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable fatal) {
            // Anything the target throws is rethrown unchanged by pass.
            throw Linkage$.pass(fatal);
        }
    }

    /**
     * MethodType of the Object -> byte call sites
     */
    private static MethodType type$2() {
        // This Object-to-byte type is used by cells 2 and 4, which unbox the value passed to set
        // and add.
        final Class<?>[] params = {
                Object.class,
        };

        return MethodType.methodType(Byte.TYPE, params);
    }

    /**
     * Links call site 2 on first use and invokes it
     */
    private static byte site$1(Object boxed) {
        // Unboxes for set; it is linked separately from cell 4 even though both share the same
        // type.
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError err) {
                linker = Linkage$.keep(2, null, err);
            }
        }

        try {
            // The (byte) cast fixes the exact return type that invokeExact needs.
            return (byte) ((CallSite) linker.get()).getTarget().invokeExact(boxed);
        } catch (Throwable fatal) {
            throw Linkage$.pass(fatal);
        }
    }

    /**
     * Links call site 3 on first use and invokes it
     */
    private static Byte site$2(byte value) {
        // Boxes the previous value returned to set, using its own cell 3.
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null) {
            try {
                linker = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError err) {
                linker = Linkage$.keep(3, null, err);
            }
        }

        try {
            return (Byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable fatal) {
            throw Linkage$.pass(fatal);
        }
    }

    /**
     * Links call site 4 on first use and invokes it
     */
    private static byte site$3(Object boxed) {
        // Unboxes the value passed to add through cell 4.
        Linkage$ linker = Linkage$.cells.get(4);
        if (linker == null) {
            try {
                linker = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError err) {
                linker = Linkage$.keep(4, null, err);
            }
        }

        try {
            return (byte) ((CallSite) linker.get()).getTarget().invokeExact(boxed);
        } catch (Throwable fatal) {
            throw Linkage$.pass(fatal);
        }
    }

    /**
     * Links call site 5 on first use and invokes it
     */
    private static Byte site$4(byte value) {
        // Boxes the value returned by remove through cell 5.
        Linkage$ linker = Linkage$.cells.get(5);
        if (linker == null) {
            try {
                linker = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError err) {
                linker = Linkage$.keep(5, null, err);
            }
        }

        try {
            return (Byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable fatal) {
            throw Linkage$.pass(fatal);
        }
    }
}
