/*
 * An iterator over the entries of a k that refuses every change. The constructor gets a
 * TByteIntMap from the given k through wrapMap and takes its iterator once. key, value, advance
 * and hasNext then forward to that iterator, while setValue and remove throw
 * UnsupportedOperationException. wrapMap links its call site through bootstrapHandle and bootstrap
 * and caches the outcome, or the error, in static slots. Later constructions therefore skip
 * linking, and any cached error is rethrown.
 */
package gnu.trove.c.c;

import gnu.trove.iterator.TByteIntIterator;
import gnu.trove.map.TByteIntMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

/**
 * Instances come only from k.iterator(); the class is package-private.
 */
class l implements TByteIntIterator {

    /**
     * The wrapper this iterator was created for; it is passed to wrapMap once, at construction.
     */
    final k map;

    /**
     * The iterator everything forwards to, taken once in the constructor; it is not refreshed if
     * the map changes afterwards.
     */
    TByteIntIterator iterator;

    l(k map) {
        this.map = map;
        // On the first l ever built, wrapMap links and caches its call site; every later
        // construction reuses that cached site or rethrows the cached error.
        this.iterator = wrapMap(this.map).iterator();
    }

    @Override
    public byte key() {
        // Reports whatever the underlying iterator holds as its current entry, so advance must
        // have been called first, as that iterator requires.
        return iterator.key();
    }

    @Override
    public int value() {
        return iterator.value();
    }

    @Override
    public void advance() {
        // Moves the underlying iterator; calling it when hasNext is false behaves as the
        // underlying iterator does.
        iterator.advance();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public int setValue(int value) {
        // Throwing here stops iteration from changing values, matching k's refusal of put.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        // Removal is refused for the same reason as setValue; the underlying iterator is never
        // asked.
        throw new UnsupportedOperationException();
    }

    // Resolves a call site from the encoded target description.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int i = 0;
        Object o = null;
        // As in k, state becomes 2 before anything can throw, so there is at most one pass:
        // success returns and any exception exits to the BootstrapMethodError below.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // Packs name's first eight chars into four ints, odd-index char high; a shorter
                // name throws inside the try and is recorded.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // Each block of eight chars starts with 48 fresh mixing rounds of the four
                    // state words, so index 8 uses different state than index 0.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions take the high half of s0 or s2, and odd positions take the
                    // low 16 bits of s1 or s3 via the char cast.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (s0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (s1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (s2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (s3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (s0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (s1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (s2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (s3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Same layout as in k: the length at data[1] gives the class name, the length at
                // data[n+2] gives the method name, and the rest is the descriptor.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // One specific kind char selects findStatic; any other value uses findVirtual.
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), l.class.getClassLoader()));
                        break;
                }
                // asType makes the handle match the requested call-site type or throws, and that
                // exception is recorded by the catch.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Returns the TByteIntMap produced by the linked target for argument. The call site is built
     * on first use through site() with mapType() as the required type, and stored in slot 0 with
     * compareAndSet, so concurrent first calls share one outcome.
     */
    @SuppressWarnings("unused")
    private static TByteIntMap wrapMap(final Object argument) {
        class CSL {
            /**
             * Two slots; wrapMap uses only slot 0.
             */
            static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);
            final Object value;
            final LinkageError error;
            CSL(Object v, LinkageError e) { value = v; error = e; }
            static CSL keep(int i, Object v, LinkageError e) {
                cells.compareAndSet(i, null, new CSL(v, e));
                return (CSL)cells.get(i);
            }
            /**
             * Rethrows a cached linkage error on every call instead of linking again.
             */
            Object get() {
                if (error != null)
                    throw error;
                return value;
            }
            /**
             * Rejects a result that is not a CallSite or whose target type differs from args[2];
             * non-Error throwables become BootstrapMethodError.
             */
            static Object site(MethodHandle target, Object... args) {
                try {
                    Object site = target.invokeWithArguments(args);
                    if (!(site instanceof CallSite))
                        throw new ClassCastException();
                    if (!((CallSite)site).getTarget().type().equals(args[2]))
                        throw new WrongMethodTypeException();
                    return site; // all good!
                }
                catch (Error e) {
                    throw e;
                }
                catch (Throwable t) {
                   throw new BootstrapMethodError(t);
                }
            }
            static Object constant(MethodHandle target, Object... args) { try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            } }
            /**
             * Maps IllegalAccess, NoSuchMethod and NoSuchField exceptions to their Error forms,
             * and anything else to IncompatibleClassChangeError, unless the cause is already a
             * LinkageError.
             */
            static LinkageError failure(ReflectiveOperationException e) {
                if (e.getCause() instanceof LinkageError)
                    return (LinkageError)e.getCause();
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException)
                    linkageError = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException)
                    linkageError = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException)
                    linkageError = new NoSuchFieldError(e.getMessage());
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
            /**
             * Rethrows any throwable without declaring it, by an unchecked generic cast.
             */
            static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; }
        }
        CSL c = (CSL)CSL.cells.get(0);
        if (c == null) try {
            c = CSL.keep(0, 
            CSL.site(bootstrapHandle()
                    , MethodHandles.lookup()
                    , ""
                    , mapType()
                    , "")
            , null);
        } catch (LinkageError e) {
            c = CSL.keep(0, null, e);
        }
        try {
            // The Object parameter and the TByteIntMap cast must together equal mapType() exactly,
            // or invokeExact throws WrongMethodTypeException.
            return (TByteIntMap) ((CallSite) c.get()).getTarget().invokeExact(argument);
        } catch (Throwable t) {
            // Whatever the target throws reaches the constructor unchanged.
            throw CSL.pass(t);
        }
    }

    /**
     * Looks up a static method of l with bootstrapType's signature once and caches the handle or
     * the converted error in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        class CSL {
            static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);
            final Object value;
            final LinkageError error;
            CSL(Object v, LinkageError e) { value = v; error = e; }
            static CSL keep(int i, Object v, LinkageError e) {
                cells.compareAndSet(i, null, new CSL(v, e));
                return (CSL)cells.get(i);
            }
            Object get() {
                if (error != null)
                    throw error;
                return value;
            }
            static Object site(MethodHandle target, Object... args) {
                try {
                    Object site = target.invokeWithArguments(args);
                    if (!(site instanceof CallSite))
                        throw new ClassCastException();
                    if (!((CallSite)site).getTarget().type().equals(args[2]))
                        throw new WrongMethodTypeException();
                    return site; // all good!
                }
                catch (Error e) {
                    throw e;
                }
                catch (Throwable t) {
                   throw new BootstrapMethodError(t);
                }
            }
            static Object constant(MethodHandle target, Object... args) { try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            } }
            static LinkageError failure(ReflectiveOperationException e) {
                if (e.getCause() instanceof LinkageError)
                    return (LinkageError)e.getCause();
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException)
                    linkageError = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException)
                    linkageError = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException)
                    linkageError = new NoSuchFieldError(e.getMessage());
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
            static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; }
        }
        // Slot 1 of this method's own two-slot array, separate from wrapMap's cache.
        CSL c = (CSL)CSL.cells.get(1);
        if (c == null) try {
            c = CSL.keep(1, 
            MethodHandles.lookup()
                    .findStatic(l.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            c = CSL.keep(1, null, CSL.failure(e));
        } catch (LinkageError e) {
            c = CSL.keep(1, null, e);
        }
        return (MethodHandle) (Object) ((Object) c.get());
    }
    private static MethodType bootstrapType() {
        // Same shape as bootstrap: Lookup, String, MethodType and String in, Object out.
        return MethodType.methodType(Object.class
                                    , MethodHandles.Lookup.class
                                    , String.class
                                    , MethodType.class
                                    , String.class);
    }
    private static MethodType mapType() {
        // One Object in and a TByteIntMap out; both site's check and wrapMap's invokeExact depend
        // on this exact type.
        return MethodType.methodType(TByteIntMap.class
                                    , Object.class
                                    );
    }
}
