/*
 * Holds a value that is computed at most once per successful claim and then read by any number of
 * threads. get() loops reading the value field. A thread that wins the claim runs compute() and
 * stores the result, while the other threads keep reading until it appears. The read, claim and
 * store steps each go through a call site linked on first use by the bootstrap method. The
 * resolved sites, and the handle to the bootstrap itself, are cached in four Linkage cells, so
 * each one is linked at most once and a failed link keeps failing the same way.
 */
package org.a.a.c.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class LazyValue<T> implements CheckedSupplier<T> {

    /**
     * Passed to claimSlot together with null and this; a failed compute() sets it back to null.
     */
    private final AtomicReference<LazyValue<T>> claim = new AtomicReference<>();
    /**
     * Stays null until storeValue publishes the computed result; get() reads null as "not yet
     * published".
     */
    private final AtomicReference<T> value = new AtomicReference<>();

    @Override
    @SuppressWarnings("unchecked")
    public final T get() {
        Object v;
        // Spin until a value is published; only the thread that wins the claim computes it
        while ((v = readValue(value)) == null) {
            // get() treats a true result as this thread now owning the computation; a thread that
            // gets false does nothing and loops back to read again.
            if (claimSlot(claim, null, this)) {
                try {
                    // Only the claiming thread reaches compute(); once the stored result reads as
                    // non-null, every spinning thread leaves the loop.
                    storeValue(value, compute());
                } catch (Throwable failure) {
                    // a failed compute gives up the claim, so that a later get() computes again
                    claim.set(null);
                    throw failure;
                }
            }
        }
        // The only value get() itself stores comes from compute(), which returns T.
        return (T) v;
    }

    /**
     * Called from get() by the thread holding the claim; anything it throws reaches that get()
     * caller after the claim is released.
     */
    protected abstract T compute();

    /*
     * Support methods for the linked call sites.
     */

    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        // Turns the encoded info string into a method handle. A key is taken from the first eight
        // characters of name, each int packing two characters; for example 0x0041 and 0x0042 give
        // 0x00420041. Before every run of eight info characters, four running sums are remixed
        // from the key. Each character is then XORed with part of one sum, and the result is split
        // into class, method name and descriptor.
        Object result = null;
        boolean done = false;
        Exception exception = null;
        while (!done) {
            try {
                done = true;
                int hash_0 = 0x00000000;
                int hash_1 = 0x00000000;
                int hash_2 = 0x00000000;
                int hash_3 = 0x00000000;
                int[] hash = new int[4];
                char[] names = name.toCharArray();
                // The name must have at least eight characters; a shorter one throws inside the
                // try.
                hash[0] = (names[1] << 16) | names[0];
                hash[1] = (names[3] << 16) | names[2];
                hash[2] = (names[5] << 16) | names[4];
                hash[3] = (names[7] << 16) | names[6];
                char[] bytes = info.toCharArray();
                for (int octet = 0, octets = bytes.length; octet < octets; octet += 1) {
                    if ((octet % 8) == 0) {
                        // Before each group of eight characters, 48 rounds add key word prepare %
                        // 4 plus the round index into the sums; int overflow simply wraps.
                        for (int prepare = 0; prepare <= 47; prepare += 1) {
                            hash_1 += hash_0 + (((hash_0 << 6) ^ (hash_0 >> 8)) + (hash[prepare % 4] + prepare));
                            hash_0 += hash_1 + (((hash_1 << 6) ^ (hash_1 >> 8)) + (hash[prepare % 4] + prepare));
                            hash_3 += hash_2 + (((hash_2 << 6) ^ (hash_2 >> 8)) + (hash[prepare % 4] + prepare));
                            hash_2 += hash_3 + (((hash_3 << 6) ^ (hash_3 >> 8)) + (hash[prepare % 4] + prepare));
                        }
                    }
                    // The compound XOR narrows to char, so only 16 bits apply: even positions take
                    // the high half of sums 0 and 2, and odd positions take the low half of sums 1
                    // and 3.
                    switch (octet % 8) {
                    case 0: bytes[octet] ^= hash_0 >> 16; break;
                    case 1: bytes[octet] ^= hash_1; break;
                    case 2: bytes[octet] ^= hash_2 >> 16; break;
                    case 3: bytes[octet] ^= hash_3; break;
                    case 4: bytes[octet] ^= hash_0 >> 16; break;
                    case 5: bytes[octet] ^= hash_1; break;
                    case 6: bytes[octet] ^= hash_2 >> 16; break;
                    case 7: bytes[octet] ^= hash_3; break;
                    }
                }

                // In the decoded text, char 0 is the kind, char 1 is the class-name length n (name
                // at 2..n+1), char n+2 is the method-name length m (name from n+3), and the rest
                // is the descriptor. For example, n=5 and m=3 put the descriptor at index 11.
                Class<?> declarer = Class.forName(new String(bytes, 2, bytes[1]));
                MethodHandle handle;
                // Kind 0xB8 resolves a static method; every other kind resolves a virtual method
                // on declarer.
                switch (bytes[0]) {
                case 0xB8: {
                    handle = lookup.findStatic(declarer,
                            new String(bytes, 3 + bytes[1],
                                    bytes[2 + bytes[1]]),
                    MethodType.fromMethodDescriptorString(new String(bytes,
                            3 + bytes[1] + bytes[2 + bytes[1]],
                            bytes.length - (3 + bytes[1] + bytes[2 + bytes[1]]))
                    , LazyValue.class.getClassLoader()));
                    break;
                }
                default: {
                    handle = lookup.findVirtual(declarer,
                            new String(bytes, 3 + bytes[1],
                                    bytes[2 + bytes[1]]),
                    MethodType.fromMethodDescriptorString(new String(bytes,
                            3 + bytes[1] + bytes[2 + bytes[1]],
                            bytes.length - (3 + bytes[1] + bytes[2 + bytes[1]]))
                    , LazyValue.class.getClassLoader()));
                    break;
                }
                }
                // asType adapts the handle to the type the caller asked for, and the constant site
                // fixes that target for good.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                // done is already true, so one caught exception ends the loop and leads to the
                // error below.
                exception = e;
            }
        }
        throw new BootstrapMethodError();
    }

    private static Object readValue(Object param_0) {
        int property;
        {
            Linkage linkage;
            // Cell 0 holds the read site. If threads race to link it, keep() makes them all use
            // the first Linkage stored.
            if ((linkage = Linkage.cells.get(property = 0)) == null) {
                try {
                    // site() calls the bootstrap with lookup, name, type and info, and accepts
                    // only a CallSite whose target type equals readType().
                    linkage = Linkage.keep(property, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "", readType(), ""), null);
                } catch (LinkageError error) {
                    // The error is cached, so every later read rethrows it without trying to link
                    // again.
                    linkage = Linkage.keep(property, null, error);
                }
            }
            try {
                // invokeExact needs the call shape to match (Object)Object exactly, which is why
                // the result is cast to Object.
                return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(param_0);
            } catch (Throwable t) {
                // Rethrows whatever the target threw, checked or not, without wrapping it.
                throw Linkage.pass(t);
            }
        }
    }

    private static MethodHandle bootstrapHandle() {
        int property;
        {
            Linkage linkage;
            // Cell 1 caches the handle to bootstrap, which all three sites share.
            if ((linkage = Linkage.cells.get(property = 1)) == null) {
                try {
                    linkage = Linkage.keep(property, MethodHandles.lookup().findStatic(LazyValue.class,
                    "", bootstrapType()), null);
                } catch (ReflectiveOperationException exception) {
                    // Reflective exceptions become the matching LinkageError so they can be cached
                    // like any other link failure.
                    linkage = Linkage.keep(property, null, Linkage.failure(exception));
                } catch (LinkageError error) {
                    linkage = Linkage.keep(property, null, error);
                }
            }
            return (MethodHandle) linkage.get();
        }
    }

    /**
     * Matches the bootstrap signature; site() passes its pack array in this same order.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType readType() {
        return MethodType.methodType(Object.class, Object.class);
    }

    private static boolean claimSlot(Object param_0, Object param_1, Object param_2) {
        int property;
        {
            Linkage linkage;
            // Cell 2 holds the claim site, with the (Object,Object,Object)boolean shape from
            // claimType().
            if ((linkage = Linkage.cells.get(property = 2)) == null) {
                try {
                    linkage = Linkage.keep(property, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "", claimType(), ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(property, null, error);
                }
            }
            try {
                // The boolean cast keeps the primitive return so invokeExact matches the site
                // type.
                return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(param_0, param_1, param_2);
            } catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
    }

    private static MethodType claimType() {
        return MethodType.methodType(Boolean.TYPE, Object.class, Object.class, Object.class);
    }

    private static void storeValue(Object param_0, Object param_1) {
        int property;
        {
            Linkage linkage;
            // Cell 3 holds the store site; its void return is why the invocation below has no
            // cast.
            if ((linkage = Linkage.cells.get(property = 3)) == null) {
                try {
                    linkage = Linkage.keep(property, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "", storeType(), ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(property, null, error);
                }
            }
            try {
                ((CallSite) linkage.get()).getTarget().invokeExact(param_0, param_1);
            } catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
    }

    private static MethodType storeType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    /**
     * A fixed pair that holds either a linked value or the error to rethrow, never changed once
     * built.
     */
    private static final class Linkage {

        /*
         * Linked call sites and method handles, one cell per site, stored by keep(int, Object, LinkageError)
         * on first use. Should the linkage fail, the error is stored and thrown on every later use.
         */

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

        /// The linkage, can be either a MethodHandle or a CallSite. If null, the error field needs to be tested.
        final Object value;

        /// If non null, the exception to throw whenever get is invoked.
        final LinkageError error;

        /// Create a new linkage value for this store.
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /// Create a new linkage value for this store, and store it in the given constant index.
        static Linkage keep(int index, Object value, LinkageError error) {
            // The compareAndSet stores only the first Linkage for an index, so the return value
            // can be another thread's Linkage rather than the one built here.
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /// Get the value of this linkage, or throw an error if this linkage was in failure.
        Object get() {
            // A stored error takes precedence over the value, so a failed cell never hands out
            // null.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /// Get the value for site linkage, using the callsite bootstrap method handle.
        /// throw an error if the linkage fails or the readied callsite is not valid.
        static Object site(MethodHandle bootstrap, Object ...pack) {
            try {
                Object site = bootstrap.invokeWithArguments(pack);
                // pack[2] is the requested MethodType, so the site must be a CallSite whose target
                // already has exactly that type.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(pack[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /// Get the value for constant linkage, using the constant bootstrap method handle.
        /// Throw an error if the linkage fails.
        static Object constant(MethodHandle bootstrap, Object ...pack) {
            try {
                // The bootstrap must take at least two parameters, with Lookup first. Its result
                // then goes through identity on the class in pack[2], which converts or casts it
                // to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) pack[2]).invoke(bootstrap.invokeWithArguments(pack));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /// Convert a reflective exception to some LinkageError.
        static LinkageError failure(ReflectiveOperationException throwable) {
            // A cause that is already a LinkageError is reused as it is.
            if (throwable.getCause() instanceof LinkageError) {
                return (LinkageError) throwable.getCause();
            } else {
                // IncompatibleClassChangeError is the default, replaced by the more specific error
                // for access, method or field failures.
                LinkageError error = new IncompatibleClassChangeError(throwable.getMessage());
                if (throwable instanceof IllegalAccessException) {
                    error = new IllegalAccessError(throwable.getMessage());
                }
                if (throwable instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(throwable.getMessage());
                }
                if (throwable instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(throwable.getMessage());
                }
                // The cause becomes the wrapped cause if there is one, otherwise the reflective
                // exception itself.
                error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
                return error;
            }
        }

        /// Sneakily rethrow a Throwable, circumventing compiler checks.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so the throwable leaves unchanged; the RuntimeException
            // return type only lets callers write throw pass(t).
            throw (T) throwable;
        }
    }
}
