/*
 * Wraps an iterator whose entries pair a long with a byte so that it can be read but not changed.
 * The constructor passes the owner aW through a call site linked by the bootstrap method FM and
 * calls g() on the result to get the delegate. Reading and advancing forward to that delegate,
 * while a(byte) and remove throw UnsupportedOperationException. Linkage$ caches the call site and
 * the bootstrap handle in an atomic array, and it also stores any linking failure so that later
 * calls rethrow it.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aX
implements gnu.trove.d.V {
    /**
     * Delegate for every forwarding method; the constructor assigns it once and nothing else
     * writes it.
     */
    gnu.trove.d.V a;
    final aW b;

    aX(aW owner) {
        this.b = owner;
        // site$0 maps the owner to a gnu.trove.f.O and g() supplies the delegate; a link failure
        // propagates from here, so no instance is built with a null delegate.
        this.a = aX.site$0(this.b).g();
    }

    @Override
    public long a() {
        return this.a.a();
    }

    @Override
    public byte dd_() {
        return this.a.dd_();
    }

    @Override
    public void c() {
        this.a.c();
    }

    @Override
    public boolean hasNext() {
        return this.a.hasNext();
    }

    @Override
    public byte a(byte by) {
        // Setting a value is refused, so the underlying entries stay unchanged through this
        // iterator.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    // Bootstrap method: derives a keystream from the call-site name, decodes the
    // call-site data with it and binds the method it describes.
    private static Object FM(MethodHandles.Lookup lookup, String callSiteName, MethodType callSiteType, String callSiteData) {
        int ignored = 0;
        Object ignoredValue = null;
        // The try sets state to 2 at once, so the loop runs at most once: success returns, and any
        // Exception's continue re-tests state, leaves the loop and reaches the
        // BootstrapMethodError.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                state = 2;
                // The mixers are zeroed once and never reset, so each block's keystream depends on
                // all earlier blocks.
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = callSiteName.toCharArray();
                // Each key word packs two name characters, the odd-indexed one in the high 16
                // bits; a name under eight characters throws ArrayIndexOutOfBoundsException, which
                // ends as BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = callSiteData.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // A new keystream block is mixed before indices 0, 8, 16 and so on, in 48
                    // rounds that each add key[round % 4] plus round; data of length 20 mixes
                    // three times.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take mixA's high half, 1 and 5 mixB's low half, 2 and 6
                    // mixC's high half, and 3 and 7 mixD's low half; XOR is self-inverse, so one
                    // stream encodes and decodes.
                    switch (index % 8) {
                        case 0: {
                            data[index] = (char)(mixA >> 16 ^ data[index]);
                            break;
                        }
                        case 1: {
                            data[index] = (char)(mixB ^ data[index]);
                            break;
                        }
                        case 2: {
                            data[index] = (char)(mixC >> 16 ^ data[index]);
                            break;
                        }
                        case 3: {
                            data[index] = (char)(mixD ^ data[index]);
                            break;
                        }
                        case 4: {
                            data[index] = (char)(mixA >> 16 ^ data[index]);
                            break;
                        }
                        case 5: {
                            data[index] = (char)(mixB ^ data[index]);
                            break;
                        }
                        case 6: {
                            data[index] = (char)(mixC >> 16 ^ data[index]);
                            break;
                        }
                        case 7: {
                            data[index] = (char)(mixD ^ data[index]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // data[1] is the class-name length, and the name starts at index 2; with data[1] =
                // 5 the name fills indices 2 to 6 and index 7 holds the method-name length.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // A leading character value of 0xB8 binds a static method; any other value binds a
                // virtual one, whose handle takes the receiver first.
                switch (data[0]) {
                    case '\u00b8': {
                        // The method name follows its length, and the descriptor runs to the end;
                        // in the example above, a name length of 3 puts the descriptor at index
                        // 11. This class's loader resolves the descriptor.
                        target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aX.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), aX.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found method to the requested site type and throws if no
                // conversion exists.
                methodHandle = target.asType(callSiteType);
            }
            catch (Exception exception) {
                failure = exception;
                continue;
            }
            // The target is fixed, so decoding happens once per link, not once per call.
            return new ConstantCallSite(methodHandle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static gnu.trove.f.O site$0(Object o) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                // The first use links the site by calling the bootstrap handle with this class's
                // lookup, a name, the type (Object)f.O and the data, and then stores the site in
                // cell 0.
                linkage = Linkage$.keep(0, Linkage$.site(aX.handle$0(), MethodHandles.lookup(), "", aX.type$1(), ""), null);
            }
            catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the symbolic type to be exactly (Object)f.O, which is why the
            // parameter is declared Object and the result is cast straight to f.O.
            return (gnu.trove.f.O)((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle; a failed lookup is stored as a LinkageError and is
        // thrown again by get.
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(aX.class, "", aX.type$0()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(gnu.trove.f.O.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown.
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage$ keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first value stored in a cell; a racing caller's value
            // is dropped, and both callers return what the cell holds.
            cells.compareAndSet(cell, null, new Linkage$(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown on every access, so a failed link is never retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap result must be a CallSite whose target type equals arguments[2],
                // the requested type.
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                // Only handles with at least two parameters, the first a Lookup, are accepted; the
                // identity handle for the Class in arguments[2] casts the result to that class or
                // throws.
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object type = arguments[2];
                    return MethodHandles.identity((Class<?>)type).invoke(methodHandle.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is returned unchanged; otherwise access,
            // missing-method and missing-field exceptions get their matching errors, and anything
            // else becomes IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            Throwable cause = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
            linkageError.initCause(cause);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so checked throwables escape undeclared; the
            // RuntimeException return type lets callers write throw pass(t).
            throw (T)throwable;
        }
    }

}
