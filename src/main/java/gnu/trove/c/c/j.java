/*
 * Iterates over the entries of a read-only TByteFloatMap view without allowing writes. The
 * constructor gets a TByteFloatMap for its owner i through a linked call site and keeps that map's
 * own iterator. key, value, advance and hasNext forward to that iterator, while setValue and
 * remove throw UnsupportedOperationException. Linkage$, Af and the handle and type helpers repeat
 * i's linking scheme with two cells.
 */
package gnu.trove.c.c;

import gnu.trove.iterator.TByteFloatIterator;
import gnu.trove.map.TByteFloatMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class j implements TByteFloatIterator {

    /**
     * Iterator of the map returned by site$0. Every read goes to it, so its position is this
     * iterator's position.
     */
    TByteFloatIterator a;
    /**
     * The view this iterator was created for, passed as the call-site receiver.
     */
    final i b;

    j(i owner) {
        this.b = owner;
        // site$0 is given the owner rather than a map, so the map iterated is whatever the linked
        // target yields for that owner.
        a = j.site$0(this.b)
            .iterator();
    }

    @Override
    public byte key() {
        // As with the underlying iterator, key and value refer to the entry that the last advance
        // moved onto.
        return a.key();
    }

    @Override
    public float value() {
        return a.value();
    }

    @Override
    public void advance() {
        a.advance();
    }

    @Override
    public boolean hasNext() {
        return a.hasNext();
    }

    @Override
    public float setValue(float value) {
        // Writes through the iterator are refused, just as the owning view refuses them.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }


    private static final class Linkage$ {
        /**
         * Two cells: 0 holds the site that reads the owner's map, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage$> cells =
            new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int c, Object o,
            LinkageError e) {
            // The first outcome wins and losers get the stored entry, so every caller sees the
            // same handle or error.
            Linkage$.cells.compareAndSet(c, null, new Linkage$(
                o, e));
            return Linkage$.cells.get(c);
        }

        Object get() {
            // A failed link stays failed: the stored error is thrown on each access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap produced a CallSite whose target type equals args[2].
         * Throwables that are not Errors are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object o = bsm.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) o).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a Lookup-first bootstrap with two or more parameters, and passes its result
         * through identity on the class in args[2].
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if ((bsm.type().parameterCount() < 2)
                    || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * LinkageError causes are unwrapped. Other reflective failures map to IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError, with the original
         * exception or its cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(
                e.getMessage());

            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }

            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        /**
         * Rethrows any Throwable unchecked through the erased generic cast. The declared return
         * type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e)
            throws T {
            throw (T) e;
        }
    }

    // Resolves an encoded method reference into a constant call site.
    private static Object Af(MethodHandles.Lookup caller,
        String name, MethodType type,
        String encoded) {
        // Same scheme as Nu in i. The key comes from the first eight name characters and the state
        // is mixed again every eight characters. Class, method name and descriptor are then read
        // from the length-prefixed layout.
        int count = 0;
        Object maybeSite = null;
        int state = 0;

        Exception lastError = null;
        // state becomes 2 on entry, so the loop runs once. A caught exception ends it and leads to
        // BootstrapMethodError.
        while (state == 0) {
            MethodHandle mh;
            try {
                state = 2;
                int high0 = 0, low0 = 0, high1 = 0, low1 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // The 48 rounds run before positions 0, 8, 16 and so on, and each block of eight
                // characters uses the state they leave.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            low0 += high0 + (high0 << 6 ^ high0 >> 8) + (key[round % 4] + round);
                            high0 += low0 + (low0 << 6 ^ low0 >> 8) + (key[round % 4] + round);
                            low1 += high1 + (high1 << 6 ^ high1 >> 8) + (key[round % 4] + round);
                            high1 += low1 + (low1 << 6 ^ low1 >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (pos % 8) {
                    case 0:
                        chars[pos] = (char) (high0 >> 16 ^ chars[pos]);
                        break;
                    case 1:
                        chars[pos] = (char) (low0 ^ chars[pos]);
                        break;
                    case 2:
                        chars[pos] = (char) (high1 >> 16 ^ chars[pos]);
                        break;
                    case 3:
                        chars[pos] = (char) (low1 ^ chars[pos]);
                        break;
                    case 4:
                        chars[pos] = (char) (high0 >> 16 ^ chars[pos]);
                        break;
                    case 5:
                        chars[pos] = (char) (low0 ^ chars[pos]);
                        break;
                    case 6:
                        chars[pos] = (char) (high1 >> 16 ^ chars[pos]);
                        break;
                    case 7:
                        chars[pos] = (char) (low1 ^ chars[pos]);
                        break;
                    default:
                        break;
                    }
                }
                Class<?> declClass = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // Only this tag looks up a static method. Any other tag uses findVirtual, whose
                // handle takes the receiver first. Descriptor types resolve through j's class
                // loader.
                switch (chars[0]) {
                case '\u00b8': // static method
                    found = caller.findStatic(declClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars,
                            chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    j.class.getClassLoader()));
                    break;
                default:
                    found = caller.findVirtual(declClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars,
                            chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    j.class.getClassLoader()));
                    break;
                }
                // Adapting to the requested type is what lets the type check in Linkage$.site
                // pass.
                mh = found.asType(type);
            } catch (Exception e) {
                lastError = e;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        Exception cause = lastError;
        throw new BootstrapMethodError();
    }


    /**
     * Links cell 0 once and invokes its target exactly as (Object)TByteFloatMap, matching type$1;
     * the receiver is cast to Object for that reason.
     */
    private static TByteFloatMap site$0(Object receiver) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$
                    .site(handle$0(),
                        MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (TByteFloatMap) ((CallSite) cell.get())
                .getTarget().invokeExact((Object) receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Finds the bootstrap once and keeps it in cell 1. Reflective failures are stored as
     * LinkageErrors and rethrown on every call.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup()
                    .findStatic(j.class, "", type$0()),
                    null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$
                    .failure(e));
            } catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }


    /**
     * Bootstrap shape: a Lookup, a name, a MethodType and one String, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class,
            MethodType.class, String.class };
        return MethodType.methodType(Object.class, ptypes);
    }


    /**
     * Type of the map lookup site: one Object in, TByteFloatMap out.
     */
    private static MethodType type$1() {
        Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(TByteFloatMap.class, ptypes);
    }
}
