/*
 * Represents one key/value pair of an aT map as a Map.Entry with a Double key, keeping the current
 * value in a mutable field and sending writes through a dynamically linked call. hashCode and
 * setValue go through private call-site methods. These build a CallSite on first use from the
 * class's own bootstrap method and cache it, or the LinkageError from building it, in a shared
 * atomic array before invoking its target. The bootstrap rebuilds a class name, method name and
 * descriptor from an encoded string keyed by another string, then binds a static or virtual
 * handle.
 */
package gnu.trove.a;

import gnu.trove.charshort.aT;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aU implements Map.Entry {

    /**
     * The current value d starts out equal to the construction-time value a, and only d changes
     * afterwards.
     */
    public aU(aT map, Object initialValue, Double key) {
        this.c = map;
        this.a = initialValue;
        this.b = key;
        this.d = this.a;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the key and the current value d, not a, so an entry stays equal to another
        // after setValue only if both now hold the same value.
        return (o instanceof Map.Entry)
               && java.util.Objects.equals(((Map.Entry) o).getKey(), b)
               && java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    public Double a() {
        return b;
    }

    @Override
    public Object getValue() {
        return d;
    }

    @Override
    public int hashCode() {
        // Calls d.hashCode(), so a null current value throws NullPointerException.
        return site$0(b) + d.hashCode();
    }

    @Override
    public Object setValue(Object value) {
        // d is assigned before the forwarded call, so if that call throws, getValue and equals
        // already see the new value.
        this.d = value;
        // Returns whatever the linked target returns for the map's nested field, the key and the
        // new value, not the field d held before.
        return site$1(c.a.a, b, value);
    }

    final aT c;
    final Double b;
    private Object d;
    /**
     * Fixed at construction, while getValue and equals read d instead.
     */
    final Object a;
    @Override
    public Object getKey() { return a(); }

    /**
     * Bootstrap for the call sites below: derives a key from {@code bsmId}, decodes the
     * declaring class, method name and descriptor from {@code encoded} and binds them
     * as a constant call site.
     */
    private static Object kA(MethodHandles.Lookup lookup, String bsmId, MethodType callerMethodType, String encoded)
    {
        // Setting state to 2 at the top of the loop makes it run once; on any exception, continue
        // re-tests the state and falls through to the BootstrapMethodError.
        int index = 0;
        Object res = null;
        int state = 0;
        Exception ex = null;
        while (state == 0) {
            MethodHandle mh;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] keyBuffer = bsmId.toCharArray();
                // Each key word packs two chars, high char from the odd index, so bsmId needs at
                // least 8 chars or the index exception ends in BootstrapMethodError.
                key[0] = keyBuffer[1] << 16 | keyBuffer[0];
                key[1] = keyBuffer[3] << 16 | keyBuffer[2];
                key[2] = keyBuffer[5] << 16 | keyBuffer[4];
                key[3] = keyBuffer[7] << 16 | keyBuffer[6];
                char[] src = encoded.toCharArray();
                // Decode
                int length = src.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        // Every 8 chars the four mix words advance by 48 more rounds, continuing
                        // from their previous values rather than restarting, so each block of 8
                        // chars is XORed with fresh values.
                        for (int dk = 0; dk <= 47; dk++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[dk % 4] + dk);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[dk % 4] + dk);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[dk % 4] + dk);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[dk % 4] + dk);
                        }
                    }
                    switch (i % 8) {
                        case 0: src[i] = (char) (mix0 >> 16 ^ src[i]); break;
                        case 1: src[i] = (char) (mix1 ^ src[i]); break;
                        case 2: src[i] = (char) (mix2 >> 16 ^ src[i]); break;
                        case 3: src[i] = (char) (mix3 ^ src[i]); break;
                        case 4: src[i] = (char) (mix0 >> 16 ^ src[i]); break;
                        case 5: src[i] = (char) (mix1 ^ src[i]); break;
                        case 6: src[i] = (char) (mix2 >> 16 ^ src[i]); break;
                        case 7: src[i] = (char) (mix3 ^ src[i]); break;
                        default: break;
                    }
                }
                // Decoded layout: src[1] is the class-name length, with the name starting at index
                // 2, then a method-name length char, the name, and the descriptor in the rest. For
                // example, with src[1] = 5, the class name is chars 2 to 6, src[7] = n gives the
                // method name at 8 to 7+n, and the descriptor starts at 8+n.
                Class<?> ref = Class.forName(new String(src, 2, src[1]));
                MethodHandle target;
                // One specific value of the first decoded char selects findStatic, and any other
                // value selects findVirtual.
                switch (src[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(
                            ref,                // class where method is declared
                            new String(src, src[1] + 3, src[src[1] + 2]),      // method name
                            MethodType.fromMethodDescriptorString(new String(src, src[1] + src[src[1] + 2] + 3, src.length - (src[1] + src[src[1] + 2] + 3)),
                                                                  aU.class.getClassLoader())
                                                 // method type
                        );
                        break;
                    default:
                        target = lookup.findVirtual(
                            ref,                // class where method is declared
                            new String(src, src[1] + 3, src[src[1] + 2]),      // method name
                            MethodType.fromMethodDescriptorString(new String(src, src[1] + src[src[1] + 2] + 3, src.length - (src[1] + src[src[1] + 2] + 3)),
                                                                  aU.class.getClassLoader())
                                                 // method type
                        );
                        break;
                }
                // Adapts the found handle to the caller's type; if the types cannot be converted,
                // the exception is caught like any lookup failure.
                mh = target.asType(callerMethodType);
            } catch (Exception caught) {
                ex = caught;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        Exception last = ex;
        throw new BootstrapMethodError();
    }

    private static int site$0(Object arg0) {
        // Cell 0 holds this site, cell 1 the bootstrap handle and cell 2 the setValue site.
        Linkage$ cachedValue = Linkage$.cells.get(0);
        // if none, create and cache it
        if (cachedValue == null) {
            try {
                cachedValue = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError e) {
                // The error is cached, so every later call rethrows the same LinkageError instead
                // of retrying the link.
                cachedValue = Linkage$.keep(0, null, e);
            }
        }
        // invokeExact needs the call to match type$1, (Object)int, exactly, and Linkage$.site has
        // already checked that the target has that type.
        try {
            // invoke dynamic
            return (int) ((CallSite) cachedValue.get()).getTarget().invokeExact(arg0);
        } catch (Throwable _th) {
            // Throwables, checked ones included, leave the method unwrapped.
            throw Linkage$.pass(_th);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ cachedValue = Linkage$.cells.get(1);
        if (cachedValue == null) {
            try {
                // Looks up a static method of aU whose shape, given by type$0, is that of a
                // bootstrap: Lookup, String, MethodType, String.
                cachedValue = Linkage$.keep(1, MethodHandles.lookup().findStatic(aU.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cachedValue = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                cachedValue = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) cachedValue.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
               String.class, MethodType.class, String.class);
    }
    private static MethodType type$1() {
        return MethodType.methodType(int.class, Object.class);
    }

    private static Object site$1(Object arg0, Object arg1, Object arg2) {
        Linkage$ cachedValue = Linkage$.cells.get(2);
        // if none, create and cache it
        if (cachedValue == null) {
            try {
                cachedValue = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError e) {
                cachedValue = Linkage$.keep(2, null, e);
            }
        }
        try {
            // invoke dynamic
            return (Object) ((CallSite) cachedValue.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable _th) {
            throw Linkage$.pass(_th);
        }
    }
    private static MethodType type$2() {
        return MethodType.methodType(Object.class, Object.class, Object.class,
               Object.class);
    }
    private static final class Linkage$ {
        /**
         * One slot per lazily linked item, filled at most once each.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(
                int cell,
                Object value,
                LinkageError error) {
            Linkage$ created = new Linkage$(value, error);
            // Only the first outcome stored in a cell is kept; a thread that loses the race
            // discards its own result and returns the winner's, so all callers share one CallSite
            // or one error.
            cells.compareAndSet(cell, null, created);
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle m, Object... o) {
            try {
                Object ret = m.invokeWithArguments(o);
                boolean success = false;
                if (ret instanceof CallSite) {
                    CallSite callsite = (CallSite) ret;
                    // o[2] is the requested MethodType, so the bootstrap must return a CallSite
                    // whose target type is exactly that one. Any other result type becomes
                    // ClassCastException and a type mismatch becomes WrongMethodTypeException, and
                    // both are then wrapped as BootstrapMethodError.
                    if (callsite.getTarget().type().equals(o[2])) {
                        success = true;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                if (!success) {
                    throw new ClassCastException();
                }
                return ret;
            } catch (java.lang.Error e) {
                // Errors, including LinkageErrors from the bootstrap, propagate as they are.
                throw e;
            } catch (java.lang.Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle m, Object... o) {
            try {
                boolean success = false;
                // Accepts only handles with at least two parameters whose first is a Lookup.
                if (m.type().parameterCount() >= 2) {
                    Class<?> paramclass = m.type().parameterType(0);
                    if (paramclass == MethodHandles.Lookup.class) {
                        success = true;
                    }
                }
                if (!success) {
                    throw new BootstrapMethodError();
                }
                Object ret = m.invokeWithArguments(o);
                // Passes the bootstrap's result through an identity handle of the class in o[2],
                // which converts it to that type or fails.
                MethodHandle mh = MethodHandles.identity((Class<?>) o[2]);
                return mh.invoke(ret);
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError ret = null;
            // Reuses a LinkageError cause directly. Otherwise the later instanceof checks override
            // the IncompatibleClassChangeError default, so an access, method or field failure maps
            // to its matching Error subclass.
            if (e.getCause() instanceof LinkageError) {
                ret = (LinkageError) e.getCause();
            } else {
                ret = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof java.lang.IllegalAccessException) {
                    ret = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchMethodException) {
                    ret = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchFieldException) {
                    ret = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the original cause if present, or else the reflective
                // exception itself.
                ret.initCause(e.getCause() == null ? e : e.getCause());
            }
            return ret;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            // The unchecked cast lets any Throwable leave without a throws clause. The
            // RuntimeException return type exists only so callers can write "throw pass(x)", and
            // the method never returns normally.
            throw (T) x;
        }
    }
}
