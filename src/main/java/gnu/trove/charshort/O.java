/*
 * Presents the entries of the object held in `a` as a read-mostly Set that stores no entries of
 * its own. Size comes straight from `a.b`, and iteration is handed to `P`. Emptiness, key lookup,
 * value lookup, key conversion for removal and clearing each go through a method handle that is
 * linked on first use and cached in a fixed slot of `CallSiteLinker.cells`. A link failure is
 * cached as well and rethrown on every later call. Adding entries, singly or in bulk, always
 * throws `UnsupportedOperationException`.
 */
package gnu.trove.charshort;

import gnu.trove.a.P;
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

public class O extends AbstractSet {
    /**
     * The backing object given at construction; it is final, so the view stays tied to one backing
     * object for its whole life.
     */
    public final N a;

    /**
     * Package-private, so only code in this package can create the view.
     */
    O(N map) {
        this.a = map;
    }

    @Override
    public int size() {
        // The size is read from `a.b` directly rather than through a linked site.
        return this.a.b.size();
    }

    @Override
    public boolean isEmpty() {
        // The emptiness answer comes from the target linked in cell 0 with `a` as its only
        // argument; it is not computed from `size()`.
        return (boolean) site$0(this.a);
    }

    @Override
    public boolean contains(Object o) {
        // Only entries can match. Any other object, including null, gives false.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // There are two steps: the site in cell 2 must report the key present, then the value
            // from cell 4 must equal the entry's value under `Objects.equals`. Because of
            // short-circuiting, the value lookup never runs for an absent key.
            return site$1(this.a, k) && java.util.Objects.equals(site$3(this.a, k), v);
        }
        return false;
    }

    @Override
    public Iterator<Map.Entry<Character, Character>> iterator() {
        // Each call builds a new `P` over this view.
        return new P(this);
    }

    /**
     * Every single-entry add ends here and throws, so the view cannot grow.
     */
    public boolean a(Map.Entry<Character, Character> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        // Removal happens only for an entry that `contains` accepts, so a matching key with a
        // different value leaves the backing data alone and returns false.
        if (contains(o)) {
            Character k = (Character) ((Map.Entry) o).getKey();
            // The key is turned into a primitive char by the site in cell 5, and that char is
            // handed to `e_` on `a.b`.
            this.a.b.e_(site$4(this.a, k));
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        site$5(this.a);
    }

    @Override
    public boolean add(Object obj) {
        // A non-entry argument fails the cast with `ClassCastException` before `a` is reached.
        return a((Map.Entry) obj);
    }

    // Decodes the encoded target descriptor and links the call site to the static or virtual method it names.
    private static Object gI(MethodHandles.Lookup caller, String name, MethodType type, String data) {
        MethodHandle handle;
        Exception exception = null;
        boolean decrypted = false;
        // Because `decrypted` is set true before any work, the loop runs once. Either the body
        // returns a call site, or the catch records the exception and `continue` re-tests the
        // now-false condition, which ends at the `BootstrapMethodError` below without the recorded
        // cause.
        while (!decrypted) {
            try {
                decrypted = true;
                // The four state words start at zero on every call, so the same name and data
                // always decode to the same chars.
                int a00 = 0, a01 = 0, a10 = 0, a11 = 0;
                int[] key = new int[4];
                char[] name_data = name.toCharArray();
                // The key packs the first eight chars of `name` two per int, with the
                // higher-indexed char in the upper 16 bits. A shorter name throws
                // `ArrayIndexOutOfBoundsException`, which is caught like any other failure.
                key[0] = (((int) name_data[1]) << 16) | (int) name_data[0];
                key[1] = (((int) name_data[3]) << 16) | (int) name_data[2];
                key[2] = (((int) name_data[5]) << 16) | (int) name_data[4];
                key[3] = (((int) name_data[7]) << 16) | (int) name_data[6];
                char[] bytes = data.toCharArray();
                for (int i = 0, l = bytes.length; i < l; i++) {
                    // At the start of each block of eight chars, the state is stirred for 48
                    // rounds that fold in the key. Chars 0 to 7 use the first stir, chars 8 to 15
                    // the second, and so on.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            a00 += a01 + ((a01 << 6) ^ (a01 >> 8)) + (key[j % 4] + j);
                            a01 += a00 + ((a00 << 6) ^ (a00 >> 8)) + (key[j % 4] + j);
                            a10 += a11 + ((a11 << 6) ^ (a11 >> 8)) + (key[j % 4] + j);
                            a11 += a10 + ((a10 << 6) ^ (a10 >> 8)) + (key[j % 4] + j);
                        }
                    }
                    // Each position XORs its char with either the upper 16 bits (`>> 16`) or the
                    // low bits of one state word. The cast back to char keeps only the low 16
                    // bits, and positions 4 to 7 repeat the pattern of 0 to 3.
                    switch (i % 8) {
                        case 0: bytes[i] = (char) (a01 >> 16 ^ (int) bytes[i]); break;
                        case 1: bytes[i] = (char) (a00 ^ (int) bytes[i]); break;
                        case 2: bytes[i] = (char) (a11 >> 16 ^ (int) bytes[i]); break;
                        case 3: bytes[i] = (char) (a10 ^ (int) bytes[i]); break;
                        case 4: bytes[i] = (char) (a01 >> 16 ^ (int) bytes[i]); break;
                        case 5: bytes[i] = (char) (a00 ^ (int) bytes[i]); break;
                        case 6: bytes[i] = (char) (a11 >> 16 ^ (int) bytes[i]); break;
                        case 7: bytes[i] = (char) (a10 ^ (int) bytes[i]); break;
                    }
                }
                // The decoded chars are laid out as: kind at 0, class-name length n at 1, class
                // name at 2 to n+1, method-name length m at n+2, method name at n+3 to n+m+2, and
                // the descriptor from there to the end. For example, with n=5 and m=3 the class
                // name spans 2 to 6, m sits at 7, the method name spans 8 to 10, and the
                // descriptor starts at 11.
                String s = new String(bytes, 2, (int) bytes[1]);
                Class target_class = Class.forName(s);
                String method_name;
                MethodType method_type;
                MethodHandle method_handle;
                // A kind char of 0xB8 selects a static lookup; any other value selects a virtual
                // one. Both branches parse the name and descriptor identically.
                switch(bytes[0]){
                    case 0xB8:
                        method_name = new String(bytes, (int) bytes[1] + 3, (int) bytes[(int) bytes[1] + 2]);
                        // The descriptor's types are resolved with this class's loader.
                        method_type = MethodType.fromMethodDescriptorString(new String(bytes, (int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3, bytes.length - ((int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3)),O.class.getClassLoader());
                        method_handle = caller.findStatic(target_class, method_name, method_type);
                        break;
                    default:
                        method_name = new String(bytes, (int) bytes[1] + 3, (int) bytes[(int) bytes[1] + 2]);
                        method_type = MethodType.fromMethodDescriptorString(new String(bytes, (int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3, bytes.length - ((int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3)),O.class.getClassLoader());
                        method_handle = caller.findVirtual(target_class, method_name, method_type);
                        break;
                }
                // `asType` adapts the found method to the requested call type and throws if the
                // two cannot be converted.
                handle = method_handle.asType(type);

            } catch (Exception e) {
                exception = e;
                continue;
            }
            // A `ConstantCallSite` fixes the target permanently, so the lookup is never redone for
            // this site.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object map) {
        // A null slot means this site has not been linked yet.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
                try {
                // If two threads race here, `keep` stores only the first result, and both end up
                // using that same record.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryBooleanType(), ""), null);
                } catch (LinkageError failure) {
                // A link error is stored too, so every later call rethrows it without trying to
                // link again.
                linker = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            // `invokeExact` needs the target type to be exactly `(Object)boolean`, which `site`
            // checked before caching.
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            // `pass` rethrows the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that all the sites share.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(O.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException failure) {
                // A reflective failure is turned into a `LinkageError` so it can be cached in the
                // same way as the other errors.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            }
            catch (LinkageError failure) {
                linker = CallSiteLinker.keep(1, null, failure);
            }
        }
        // `get` rethrows a cached error on every call.
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        // The shape `(Lookup, String, MethodType, String)Object` matches the parameters of `gI`.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType unaryBooleanType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean site$1(Object map, Object k) {
        // This site uses cell 2 and is called by `contains` to test whether the key is present.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
                try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(), ""), null);
                } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(2, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(map, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType binaryBooleanType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean site$2(Object first, Object second) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
                try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(), ""), null);
                } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(3, null, failure);
            }
        }
        try {
            return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * The result is boxed and may be null; `contains` compares it with `Objects.equals`, so a null
     * result matches only a null entry value.
     */
    private static Character site$3(Object map, Object k) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
                try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryCharacterType(), ""), null);
                } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(4, null, failure);
            }
        }
        try {
            return (Character) ((CallSite) linker.get()).getTarget().invokeExact(map, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType binaryCharacterType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(Character.class, parameters);
    }

    /**
     * The result is a primitive char, so the linked target must produce exactly `char`; a boxed
     * `Character` would fail the type check in `site`.
     */
    private static char site$4(Object map, Object k) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
                try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryCharType(), ""), null);
                } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(5, null, failure);
            }
        }
        try {
            return (char) ((CallSite) linker.get()).getTarget().invokeExact(map, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType binaryCharType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(char.class, parameters);
    }

    /**
     * The target returns void, so nothing is read back from `invokeExact`.
     */
    private static void site$5(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
                try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", unaryVoidType(), ""), null);
                } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(6, null, failure);
            }
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType unaryVoidType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    // Caches each linked call site (or the error raised while linking it) in a fixed cell.
    private static final class CallSiteLinker {
        /**
         * Seven slots, indexed 0 to 6; index 1 holds the bootstrap handle and each other index
         * holds one call site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // `compareAndSet` from null lets only the first writer win. Re-reading the slot gives
            // a losing thread the winner's record instead of its own.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // `arguments[2]` is the expected `MethodType`, which is checked against the
                // returned site's target below.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The types must be exactly equal. A compatible but different type is still
                // rejected with `WrongMethodTypeException`, which is then wrapped.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A `LinkageError` cause is returned as it is. Otherwise the error kind follows the
            // exception type: later checks override earlier ones, and
            // `IncompatibleClassChangeError` is the default.
            if (e.getCause() instanceof LinkageError){
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException){
                error = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException){
                error = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException){
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            error.initCause((e.getCause() != null) ? e.getCause() : e);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to `T` lets a checked exception escape without a `throws` clause.
            // No value is ever returned; the `RuntimeException` return type only lets callers
            // write `throw pass(t)`.
            throw (T) t;
        }
    }
}
