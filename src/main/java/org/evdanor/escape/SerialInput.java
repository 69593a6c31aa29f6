/*
 * Resolves classes for Java deserialization through a supplied class loader, falling back to a
 * second loader and then to a table of primitive types. Each helper that resolveClass uses is
 * backed by a method handle linked once, on first use. The helper asks the private bootstrap
 * method for a constant call site, caches the call site or the linkage error in a shared atomic
 * slot, and then invokes the site's target with invokeExact. The bootstrap decodes its info
 * argument with a key taken from its name argument to find which static or virtual method to bind.
 * The cache slots and the primitive table are static, so all instances share them.
 */
package org.evdanor.escape;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SerialInput extends ObjectInputStream {

    /**
     * Static and shared by every instance. Each constructor call puts nine entries, mapping to the
     * eight primitive types and void, and resolveClass reads the table only after both loaders
     * fail.
     */
    private static final Map<String, Class<?>> primitiveClasses = new HashMap<>();
    /**
     * Loader tried first for every class name; it is set once by the constructor.
     */
    private final ClassLoader loader;

    public SerialInput(final InputStream in, final ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
        primitiveClasses.put(StringDecryptor.decryptString(""), byte.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), short.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), int.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), long.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), float.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), double.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), boolean.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), char.class);
        primitiveClasses.put(StringDecryptor.decryptString(""), void.class);
    }

    @Override
    protected Class<?> resolveClass(final ObjectStreamClass desc) throws ClassNotFoundException {
        // The class name is read from desc through the handle linked in slot 0, which takes desc
        // as a plain Object.
        String name = readName(desc);
        try {
            // the linked call may throw ClassNotFoundException; this lets the catch below compile
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // First attempt passes the name, false and the stream's own loader to the handle
            // linked in slot 2. A ClassNotFoundException from it moves on to the second attempt.
            return findClass(name, false, loader);
        } catch (ClassNotFoundException e) {
            try {
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                // Second attempt uses the loader that classLoaderOf returns for the
                // currentThread() result, through the handle linked in slot 3.
                return loadClass(name, false, classLoaderOf(currentThread()));
            } catch (ClassNotFoundException e2) {
                // Last resort: names found in primitiveClasses resolve to their primitive or void
                // class. Any other name rethrows the second failure, so the first
                // ClassNotFoundException is dropped.
                Class cls = primitiveClasses.get(name);
                if (cls != null) {
                    return cls;
                }
                throw e2;
            }
        }
    }

    /**
     * Per-slot cache for lazily linked handles. In the shown callers a cell holds either a value
     * or the LinkageError from linking, never both.
     */
    private static final class CallSiteCell {

        /**
         * Six slots, indexes 0 to 5, used by readName, bootstrapHandle, findClass, loadClass,
         * classLoaderOf and currentThread respectively.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int i, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot. When two threads link at once, the first
            // stored cell wins and both threads return it; the other result is discarded.
            cells.compareAndSet(i, (CallSiteCell) null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                // A cached link failure is rethrown on every later call instead of retrying the
                // link.
                throw error;
            }
            return value;
        }

        /**
         * args are passed as the bootstrap's lookup, name, type and info. The result must be a
         * CallSite whose target type equals args[2], the requested MethodType. Otherwise
         * ClassCastException or WrongMethodTypeException is thrown and then wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                // Errors, including LinkageErrors, pass through unchanged; any other throwable
                // becomes a BootstrapMethodError with it as cause.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return value;
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A cause that already is a
         * LinkageError is returned as is. Otherwise the default IncompatibleClassChangeError is
         * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to e's
         * type. For example, a NoSuchMethodException with no cause yields a NoSuchMethodError
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes the target descriptor in info with a key built from the first eight chars of name,
    // then links the described static or virtual method as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        Exception cause = null;
        boolean done = false;
        while (!done) {
            MethodHandle ret;
            try {
                // done is set before any work, so the loop runs once: success returns the call
                // site, and an exception leads to the BootstrapMethodError below.
                done = true;
                int x = 0, y = 0, z = 0, w = 0;
                int[] key = new int[4];
                char[] chars = name.toCharArray();
                // Each key word packs two chars, the odd-indexed one in the high half; chars 0x41
                // and 0x42 give key[0] = 0x00420041. name needs at least eight chars, otherwise
                // the array access throws and linking fails.
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                chars = info.toCharArray();
                for (int i = 0, length = chars.length; i < length; i++) {
                    // A fresh 48-round mix of x, y, z and w runs before every block of eight
                    // chars. The state carries over between blocks, so each block gets different
                    // key bits.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            y += x + (x << 6 ^ x >> 8) + (key[round % key.length] + round);
                            x += y + (y << 6 ^ y >> 8) + (key[round % key.length] + round);
                            w += z + (z << 6 ^ z >> 8) + (key[round % key.length] + round);
                            z += w + (w << 6 ^ w >> 8) + (key[round % key.length] + round);
                        }
                    }
                    // The cast to char keeps the low 16 bits. Positions 0 and 4 use the high half
                    // of x, 1 and 5 the low half of y, 2 and 6 the high half of z, and 3 and 7 the
                    // low half of w. For example, i = 9 falls in case 1 and uses y from the rounds
                    // run at i = 8.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (x >> 16 ^ ((int) chars[i]));
                            break;
                        case 1:
                            chars[i] = (char) (y ^ ((int) chars[i]));
                            break;
                        case 2:
                            chars[i] = (char) (z >> 16 ^ ((int) chars[i]));
                            break;
                        case 3:
                            chars[i] = (char) (w ^ ((int) chars[i]));
                            break;
                        case 4:
                            chars[i] = (char) (x >> 16 ^ ((int) chars[i]));
                            break;
                        case 5:
                            chars[i] = (char) (y ^ ((int) chars[i]));
                            break;
                        case 6:
                            chars[i] = (char) (z >> 16 ^ ((int) chars[i]));
                            break;
                        case 7:
                            chars[i] = (char) (w ^ ((int) chars[i]));
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] selects the lookup kind and chars[1] is the owner name
                // length L. The owner name fills indexes 2 to L+1, chars[L+2] is the method name
                // length M, the name follows, and the rest is the descriptor. With L = 5 and M =
                // 3, the name spans indexes 8 to 10 and the descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0]) {
                    // 0xb8 is the JVM invokestatic opcode and selects findStatic. Any other value
                    // binds a virtual method, whose receiver becomes the handle's first parameter.
                    case 0xb8:
                        ret = lookup.findStatic(owner, new String(chars, 3 + chars[1], chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[chars[1] + 2], chars.length - (3 + chars[1] + chars[chars[1] + 2])), SerialInput.class.getClassLoader()));
                        break;
                    default:
                        ret = lookup.findVirtual(owner, new String(chars, 3 + chars[1], chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[chars[1] + 2], chars.length - (3 + chars[1] + chars[chars[1] + 2])), SerialInput.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call site's type, such as Object parameters, so
                // callers' invokeExact matches. An incompatible type throws and ends linking.
                ret = ret.asType(type);
            } catch (Exception e) {
                cause = e;
                continue;
            }
            return new ConstantCallSite(ret);
        }
        throw new BootstrapMethodError();
    }

    private static String readName(Object desc) {
        // Linked on first use and cached in slot 0. A LinkageError while linking is cached too, so
        // later calls rethrow it.
        CallSiteCell cache = CallSiteCell.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
            } catch (LinkageError e) {
                cache = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match nameType exactly, hence the Object
            // parameter and the cast of the result to String.
            return (java.lang.String) ((CallSite) cache.get()).getTarget().invokeExact(desc);
        } catch (Throwable t) {
            // Any throwable from the target, checked or not, reaches the caller unwrapped.
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to SerialInput's own static bootstrap method, found by
        // bootstrapType; every other slot links through it.
        CallSiteCell cache = CallSiteCell.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(SerialInput.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into LinkageErrors so they can be cached and
                // rethrown like link failures in the other slots.
                cache = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: lookup, name, call-site type and info, returning
        // Object.
        Class<?>[] args = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, java.lang.String.class};
        return MethodType.methodType(java.lang.Object.class, args);
    }

    private static MethodType nameType() {
        Class<?>[] args = {java.lang.Object.class};
        return MethodType.methodType(java.lang.String.class, args);
    }

    /**
     * Parameters are Object so that they match findClassType for invokeExact; the result comes
     * from the handle linked in slot 2.
     */
    private static Class findClass(Object name, boolean init, Object loader) {
        CallSiteCell cache = CallSiteCell.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", findClassType(), ""), null);
            } catch (LinkageError e) {
                cache = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (java.lang.Class) ((CallSite) cache.get()).getTarget().invokeExact(name, init, loader);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType findClassType() {
        Class<?>[] args = {java.lang.Object.class, boolean.class, java.lang.Object.class};
        return MethodType.methodType(java.lang.Class.class, args);
    }

    private static Class loadClass(Object name, boolean init, Object loader) {
        CallSiteCell cache = CallSiteCell.cells.get(3);
        if (cache == null) {
            try {
                // Same type as findClass but its own slot 3, so it links and caches independently
                // of slot 2.
                cache = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", findClassType(), ""), null);
            } catch (LinkageError e) {
                cache = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (java.lang.Class) ((CallSite) cache.get()).getTarget().invokeExact(name, init, loader);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 4 link; the handle maps one Object argument to a ClassLoader.
     */
    private static ClassLoader classLoaderOf(Object cls) {
        CallSiteCell cache = CallSiteCell.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", classLoaderType(), ""), null);
            } catch (LinkageError e) {
                cache = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (java.lang.ClassLoader) ((CallSite) cache.get()).getTarget().invokeExact(cls);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType classLoaderType() {
        Class<?>[] args = {java.lang.Object.class};
        return MethodType.methodType(java.lang.ClassLoader.class, args);
    }

    private static Thread currentThread() {
        // Slot 5 link; the handle takes no arguments and returns a Thread, which resolveClass
        // passes to classLoaderOf.
        CallSiteCell cache = CallSiteCell.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", currentThreadType(), ""), null);
            } catch (LinkageError e) {
                cache = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Thread) ((CallSite) cache.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType currentThreadType() {
        Class<?>[] args = {};
        return MethodType.methodType(java.lang.Thread.class, args);
    }
}
