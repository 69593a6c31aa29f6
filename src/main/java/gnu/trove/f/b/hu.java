/*
 * Walks the entries of an hq map that stores two parallel long arrays, b and v, indexed by the
 * inherited position c. a() and dx_() read those arrays at c, and a(long) overwrites the v slot in
 * place and returns the old value. remove() checks its own count b against the int that the sizeOf
 * call site returns for the inherited object a, then runs lock, deleteAt and setModifying through
 * call sites linked on first use. Each site's target is decoded by BZ and cached in CallSiteLink
 * cells, and a link failure is cached and rethrown on every later call.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.ab;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hu extends J implements ab {
    /**
     * Owns the b and v arrays that the accessors index with c.
     */
    final hq map;
    hu(final hq map, final hq hash) {
        super(hash);
        this.map = map;
    }

    @Override
    public void c() {
        this.b();
    }

    /**
     * Reads b at the current position; c must already point at a live entry.
     */
    @Override
    public long a() {
        return this.map.b[this.c];
    }

    @Override
    public long dx_() {
        return this.map.v[this.c];
    }

    /**
     * Writes only the v slot at c, so the entry's b value and its position stay the same.
     */
    @Override
    public long a(final long val) {
        final long old = this.dx_();
        this.map.v[this.c] = val;
        return old;
    }

    /**
     * Mismatched counts mean the map changed outside this iterator, so it fails with
     * ConcurrentModificationException before anything is deleted.
     */
    @Override
    public void remove() {
        if (this.b != sizeOf(this.a)) {
            throw new ConcurrentModificationException();
        }
        try {
            lock(this.a);
            deleteAt(this.map, this.c);
        }
        finally {
            // Runs in finally, so the flag is cleared even if deleteAt throws.
            setModifying(this.a, false);
        }
        final hu j = this;
        // Reached only after a successful delete, so a failed removal leaves the count unchanged.
        --j.b;
    }

    // Decodes the call target (owner, member name, descriptor) from the encoded argument and links it.
    private static Object BZ(MethodHandles.Lookup caller, String name, MethodType type, String encoded) {
        // attempt becomes 2 at the top of the try, so the body runs once: an exception's continue
        // ends the loop and falls through to BootstrapMethodError.
        int attempt = 0;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                final int[] key = new int[4];
                final char[] nameChars = name.toCharArray();
                // Packs the first eight chars of name into four key words, with the odd-indexed
                // char in the high half; shorter names throw and end in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                final char[] data = encoded.toCharArray();
                final int len = data.length;
                for (int i = 0; i < len; ++i) {
                    if (i % 8 == 0) {
                        // Every 8 chars, 48 rounds mix the state using key word round % 4; state
                        // carries across blocks, so decoding has to go in order.
                        for (int round = 0; round <= 47; ++round) {
                            int ix = round % 4;
                            k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[ix] + round);
                            k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[ix] + round);
                            k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[ix] + round);
                            k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[ix] + round);
                        }
                    }
                    // Char positions modulo 8 pick which state word, and which 16-bit half of it,
                    // is XORed in.
                    switch (i % 8) {
                        case 0:
                        case 4: {
                            data[i] = (char)(k0 >> 16 ^ data[i]);
                            break;
                        }
                        case 1:
                        case 5: {
                            data[i] = (char)(k1 ^ data[i]);
                            break;
                        }
                        case 2:
                        case 6: {
                            data[i] = (char)(k2 >> 16 ^ data[i]);
                            break;
                        }
                        case 3:
                        case 7: {
                            data[i] = (char)(k3 ^ data[i]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Owner name length is at data[1] and member name length at data[n+2]; for n=5 and
                // m=3 the descriptor starts at index 11.
                final Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    // 184 selects findStatic; any other kind selects findVirtual.
                    case 184: {
                        target = caller.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), hu.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = caller.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), hu.class.getClassLoader()));
                        break;
                    }
                }
                // A mismatch with the site type throws and ends in BootstrapMethodError.
                handle = target.asType(type);
            }
            catch (Exception x) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0; returns the int given by the linked target for the object passed in.
     */
    private static int sizeOf(final Object arg0) {
        CallSiteLink link;
        if ((link = CallSiteLink.cells.get(0)) == null) {
            try {
                // site() rejects a target whose type is not (Object)int before it is cached.
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeOfType(), ""), null);
            }
            catch (LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            return (int)((CallSite)link.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Cell 1; resolved once, and a failure is stored and rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(hu.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException x) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(x));
            }
            catch (LinkageError x2) {
                link = CallSiteLink.keep(1, null, x2);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType sizeOfType() {
        return MethodType.methodType(Integer.TYPE, Object.class);
    }

    /**
     * Cell 2; its result is void, and remove() calls it before deleteAt.
     */
    private static void lock(final Object arg0) {
        CallSiteLink link;
        if ((link = CallSiteLink.cells.get(2)) == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", lockType(), ""), null);
            }
            catch (LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            ((CallSite)link.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType lockType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Cell 3; the int is passed unboxed so invokeExact matches (Object,int)void.
     */
    private static void deleteAt(final Object arg0, final int arg1) {
        CallSiteLink link;
        if ((link = CallSiteLink.cells.get(3)) == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", deleteAtType(), ""), null);
            }
            catch (LinkageError error) {
                link = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType deleteAtType() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }

    /**
     * Cell 4; remove() calls it with false inside finally.
     */
    private static void setModifying(final Object arg0, final boolean arg1) {
        CallSiteLink link;
        if ((link = CallSiteLink.cells.get(4)) == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", setModifyingType(), ""), null);
            }
            catch (LinkageError error) {
                link = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            ((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodType setModifyingType() {
        return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on each use.
    private static final class CallSiteLink
    {
        /**
         * Five slots: 0 sizeOf, 1 bootstrap handle, 2 lock, 3 deleteAt, 4 setModifying.
         */
        final static AtomicReferenceArray<CallSiteLink> cells;
        final Object value;
        final LinkageError error;
        static {
            cells = new AtomicReferenceArray<CallSiteLink>(5);
        }

        CallSiteLink(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(final int i, final Object value, final LinkageError error) {
            // Only an empty slot is filled, so racing threads all end up with the first stored
            // link.
            CallSiteLink.cells.compareAndSet(i, null, new CallSiteLink(value, error));
            return CallSiteLink.cells.get(i);
        }

        /**
         * Returns the linked value, or throws the stored LinkageError on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle handle, final Object... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested MethodType in args[2], because callers
                // use invokeExact.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error x1) {
                throw x1;
            }
            catch (Throwable x2) {
                throw new BootstrapMethodError(x2);
            }
        }

        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                // Refuses handles that do not take a Lookup first with at least two parameters.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error x1) {
                throw x1;
            }
            catch (Throwable x2) {
                throw new BootstrapMethodError(x2);
            }
        }

        static LinkageError failure(final ReflectiveOperationException x) {
            // Keeps a LinkageError cause as is; otherwise picks the error subtype from the
            // exception kind.
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError)x.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                e = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(x.getMessage());
            }
            e.initCause((x.getCause() == null) ? x : x.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The unchecked cast to erased T rethrows any throwable unwrapped, checked ones
            // included.
            throw (T)t;
        }
    }
}
