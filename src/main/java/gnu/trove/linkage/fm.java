/*
 * Writes each key and char pair given to a(int, char) into a shared StringBuilder: a bX$dz.y
 * result before every pair but the first, then the key, another bX$dz.y result and the char. Each
 * of the four writes goes through its own call site, site$0 to site$3, linked on first use with
 * the bootstrap handle from handle$0 and cached, with any linking error, in Linkage$.cells. yZ has
 * the shape of type$0. It rebuilds a class, method name and descriptor from its string argument,
 * using a key taken from the call site name, and then binds a ConstantCallSite to that method.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.fl;
import gnu.trove.g.L;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fm implements L {
    final fl b;
    /**
     * Set by the constructor and cleared by the first pair, so every later pair starts with a
     * leading part.
     */
    private boolean c;
    /**
     * The caller's builder, so text written here is visible to whoever passed it in.
     */
    final StringBuilder a;

    public fm(fl owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(int key, char value) {
        // For pairs (1, 'x') then (2, 'y') the builder gets 1, a bX$dz.y result and x, then a
        // bX$dz.y result before 2, another result, and y.
        if (this.c) {
            this.c = false;
        } else {
            fm.site$0(this.a, bX$dz.y(""));
        }
        // site$1 takes the int key and site$3 the char, so neither value is widened or boxed.
        fm.site$1(this.a, key);
        fm.site$2(this.a, bX$dz.y(""));
        fm.site$3(this.a, value);
        return true;
    }

    // Bootstrap: decodes the target class, method name and descriptor from the
    // encoded argument, keyed by the call site name, and binds a constant call site.
    private static Object yZ(MethodHandles.Lookup caller, String bootstrapName, MethodType callSiteType, String created) {
        int counter = 0;
        Object target = null;
        int state = 0;
        Exception thrown = null;
        // The loop makes at most one pass: state turns 2 at the start, so only success returns a
        // call site, and a caught exception falls out to BootstrapMethodError.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] key = new int[4];
                char[] nameChars = bootstrapName.toCharArray();
                // The key needs eight name chars, each word holding two; for example, chars 0x41
                // then 0x42 give 0x00420041.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = created.toCharArray();
                int length = data.length;
                // The four state words carry over between blocks and wrap on int overflow, so
                // decoding char k needs every block before it.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds key[round % 4] + round, so over 48 rounds every key
                            // word is used twelve times.
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block use the upper half of h0, 1 and 5 the lower
                    // half of h1, 2 and 6 the upper half of h2, and 3 and 7 the lower half of h3.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The class name is data[1] chars long starting at index 2; Class.forName resolves
                // it with this class's loader and initializes it.
                Class targetClass = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // data[0] chooses findStatic for the tested constant and findVirtual for any other
                // value.
                switch (data[0]) {
                    case '\u00b8':
                        // The method name begins right after its length char at data[1] + 2; the
                        // descriptor follows the name and is resolved with this class's loader.
                        found = caller.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), fm.class.getClassLoader()));
                        break;
                    default:
                        found = caller.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), fm.class.getClassLoader()));
                        break;
                }
                // Adapting to callSiteType lets the equality check in Linkage$.site pass; a type
                // that cannot be adapted throws and is caught below.
                handle = found.asType(callSiteType);
            } catch (Exception ex) {
                thrown = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = thrown;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 is linked once, and every later call reuses the stored call site.
     */
    private static StringBuilder site$0(Object part1, Object part2) {
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                link = Linkage$.keep(0, Linkage$.site(fm.handle$0(), MethodHandles.lookup(), "", fm.type$1(), ""), null);
            }
            catch (LinkageError e) {
                link = Linkage$.keep(0, null, e);
            }
        }
        try {
            // The static types must match type$1 exactly for invokeExact, which is why the
            // arguments are Object and the result is cast.
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(part1, part2);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that all four call sites run.
     */
    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                link = Linkage$.keep(1, MethodHandles.lookup().findStatic(fm.class, "", fm.type$0()), null);
            }
            catch (ReflectiveOperationException e) {
                // failure turns lookup exceptions into a LinkageError so the slot can hold it.
                link = Linkage$.keep(1, null, Linkage$.failure(e));
            }
            catch (LinkageError e) {
                link = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType type$0() {
        Class<?>[] clsArray = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType type$1() {
        Class<?>[] clsArray = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    private static StringBuilder site$1(Object builder, int value) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                link = Linkage$.keep(2, Linkage$.site(fm.handle$0(), MethodHandles.lookup(), "", fm.type$2(), ""), null);
            }
            catch (LinkageError e) {
                link = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] clsArray = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    /**
     * Slot 3 shares type$1 with site$0 but keeps its own link, so the two call points resolve
     * independently.
     */
    private static StringBuilder site$2(Object builder, Object value) {
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) {
            try {
                link = Linkage$.keep(3, Linkage$.site(fm.handle$0(), MethodHandles.lookup(), "", fm.type$1(), ""), null);
            }
            catch (LinkageError e) {
                link = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Slot 4 is typed by type$3, with a char parameter.
     */
    private static StringBuilder site$3(Object builder, char value) {
        Linkage$ link = Linkage$.cells.get(4);
        if (link == null) {
            try {
                link = Linkage$.keep(4, Linkage$.site(fm.handle$0(), MethodHandles.lookup(), "", fm.type$3(), ""), null);
            }
            catch (LinkageError e) {
                link = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] clsArray = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    // Caches each linked call site, or the error met while linking it, per slot.
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        /**
         * Five slots: 0 is site$0, 1 the bootstrap handle, 2 site$1, 3 site$2 and 4 site$3.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first entry, and racing threads all read back that same one.
            cells.compareAndSet(slot, null, new Linkage$(value, error));
            return cells.get(slot);
        }

        /**
         * An entry holding an error rethrows it on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object ... parameters) {
            try {
                // The result must be a CallSite whose target type equals parameters[2]; Errors
                // propagate, and other throwables are wrapped in BootstrapMethodError.
                Object result = bsm.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object ... parameters) {
            try {
                // Rejects bootstraps with fewer than two parameters or without a leading Lookup.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)parameters[2]).invoke(bsm.invokeWithArguments(parameters));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error forms and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                x = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(cause.getMessage());
            }
            // The cause becomes the underlying cause when there is one, else the reflective
            // exception itself.
            x.initCause(cause.getCause() == null ? cause : cause.getCause());
            return x;
        }

        /**
         * Because T is erased, the throw passes any throwable through unchanged and undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
