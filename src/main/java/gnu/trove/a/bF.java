/*
 * Iterates over the map given to the constructor by taking a second iterator from that map's b
 * field, and passes hasNext and remove straight to it. Each element it yields is a float from that
 * inner iterator, turned into a Float by a call site that is linked on first use and cached in a
 * shared cell table. Linking runs a static bootstrap that rebuilds a method reference from an
 * encoded string and binds it to a constant call site. A linking failure is cached and rethrown on
 * every later call.
 */
package gnu.trove.a;

import gnu.trove.d.H;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bF implements Iterator {
    /**
     * The inner iterator is taken once here, and every later hasNext, next and remove call goes to
     * that same instance.
     */
    bF(bE map) {
        this.a = map;
        this.b = map.b.b();
    }

    /**
     * Typed form of next(): pulls a float from the inner iterator and converts it through call
     * site 0.
     */
    public Float a() {
        return site$0(b.a());
    }

    public boolean hasNext() {
        return b.hasNext();
    }

    public void remove() {
        b.remove();
    }

    public Object next() {
        return a();
    }

    /**
     * Cell 0 caches the linked site. On first use the bootstrap handle from cell 1 is invoked with
     * this class's lookup, the float-to-Float type and an encoded string. A LinkageError is stored
     * instead of a site, so later calls rethrow it rather than relinking.
     */
    private static java.lang.Float site$0(float value) {
        Linkage$ cell;
        
        cell = Linkage$.cells.get(0);
        if (cell == null)
            try {
                cell = Linkage$.keep(0,
                                          Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                                                             ""),
                                          null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        try {
            // invokeExact needs float in and Float out exactly, which Linkage$.site has already
            // checked against type$1(). Any Throwable from the target is rethrown unchanged
            // through pass.
            return (Float) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException> pass(e);
        }
    }

    /**
     * Cell 1 caches a static method of this class found with the bootstrap type from type$0(). A
     * reflective failure is turned into the matching LinkageError, stored, and thrown from get on
     * this and every later call.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null)
            try {
                cell = Linkage$.keep(1,
                                          MethodHandles.lookup().findStatic(bF.class, "", type$0()),
                                          null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$0() {
        Class<?>[] types = new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class,
        };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType type$1() {
        Class<?>[] types = new Class[] {
            float.class,
        };
        return MethodType.methodType(Float.class, types);
    }

    private static final class Linkage$ {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle. A null slot means not
         * yet linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(2);
    
        final Object        value;
        final LinkageError  error;
    
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads link at once the first
            // stored cell wins and all of them return that one cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }
    
        Object get() {
            // A cached failure is thrown again on every call, so a site that failed to link keeps
            // failing the same way.
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * args are laid out as lookup, name, type, extra, and args[2] must be the MethodType the
         * caller invokes with. A result that is not a CallSite, or whose target type differs, is
         * rejected. Errors pass through as they are, and other Throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError a direct call would raise. A LinkageError
         * already present as the cause is returned as it is. Unmatched kinds become
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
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
        
        /**
         * Throws any Throwable without declaring it. T is inferred as RuntimeException, so the
         * cast is unchecked at run time and the original exception reaches the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    // Decodes the target's owner, name and descriptor and binds it to a constant call site.
    private static Object fJ(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // Any exception here, including a key shorter than eight chars, ends as a
        // BootstrapMethodError with no cause attached.
        try {
            int v0=0, v1=0, v2=0, v3=0;
            int[] k = new int[4];
            char[] digest = key.toCharArray();
            // The key's first eight chars are packed in pairs into four ints, with the odd-index
            // char in the high 16 bits. For example, k[0] = c1<<16 ^ c0.
            k[0] = digest[1]<<16 ^ digest[0];
            k[1] = digest[3]<<16 ^ digest[2];
            k[2] = digest[5]<<16 ^ digest[4];
            k[3] = digest[7]<<16 ^ digest[6];
            char[] data = encoded.toCharArray();
            for (int i = 0, j = data.length; i < j; i++) {
                // Every eight chars the four state words are stirred through 48 rounds, each
                // adding k[r%4]+r. The state carries over between blocks, so a block's mask
                // depends on every block before it.
                if (i%8 == 0) {
                    for (int r=0;r<=47;r++) {
                        v0 += v1 + ((v1 <<  6) ^ (v1 >> 8)) + (k[r%4]+r);
                        v1 += v0 + ((v0 <<  6) ^ (v0 >> 8)) + (k[r%4]+r);
                        v2 += v3 + ((v3 <<  6) ^ (v3 >> 8)) + (k[r%4]+r);
                        v3 += v2 + ((v2 <<  6) ^ (v2 >> 8)) + (k[r%4]+r);
                    }
                }
                // Positions 0 and 4 take the high half of v1, positions 1 and 5 the low half of
                // v0, positions 2 and 6 the high half of v3, and positions 3 and 7 the low half of
                // v2. The char cast keeps only the low 16 bits.
                switch (i % 8) {
                    case 0:
                        data[i] = (char)(data[i] ^ (v1 >> 16));
                        break;
                    case 1:
                        data[i] = (char)(data[i] ^ v0);
                        break;
                    case 2:
                        data[i] = (char)(data[i] ^ (v3 >> 16));
                        break;
                    case 3:
                        data[i] = (char)(data[i] ^ v2);
                        break;
                    case 4:
                        data[i] = (char)(data[i] ^ (v1 >> 16));
                        break;
                    case 5:
                        data[i] = (char)(data[i] ^ v0);
                        break;
                    case 6:
                        data[i] = (char)(data[i] ^ (v3 >> 16));
                        break;
                    case 7:
                        data[i] = (char)(data[i] ^ v2);
                        break;
                }
            }
            // In the decoded layout, data[1] is the owner name length and the owner name starts at
            // index 2; then come the member name length, the member name, and a descriptor that
            // fills the rest. For example, with data[1] = 5 the owner is at indices 2 to 6 and the
            // name length is at 7. A name length of 3 then puts the descriptor at 11.
            Class<?> owner = Class.forName(new String(data, 2, (int) data[1]));
            MethodHandle handle;
            // Only the value 184 selects findStatic, and every other value selects findVirtual.
            switch (data[0]) {
                case 184:
                    handle = lookup.findStatic(owner,
                                             new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]),
                                             MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), bF.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner,
                                              new String(data, (int) data[1] + 3, (int) data[(int) data[1] + 2]),
                                              MethodType.fromMethodDescriptorString(new String(data, (int) data[1] + (int) data[(int) data[1] + 2] + 3, data.length - ((int) data[1] + (int) data[(int) data[1] + 2] + 3)), bF.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the requested type so that the exact type check in
            // Linkage$.site passes.
            return new ConstantCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    final bE a;
    /**
     * Inner iterator that every call delegates to.
     */
    private final H b;
}
