/*
 * Represents one entry produced by the iterator P: a boxed key, the value it was created with and
 * a current value. Reads come straight from fields. setValue records the new value locally, then
 * forwards the owner's c.a.a, the key and the new value to a lazily linked call site and returns
 * that site's result. equals and hashCode look only at the key and the current value, and hashCode
 * gets each part's hash from a separate linked site. As in P, call sites are bound once from a
 * static bootstrap method of this class and cached, along with any linkage failure, in a four-slot
 * table shared by every Q.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class Q implements Map.Entry {

    /**
     * The value parameter comes before the key; a and d both start as that value, and only d
     * changes afterwards.
     */
    Q(P owner, Character originalValue, Character key) {
        this.c = owner;
        this.a = originalValue;
        this.b = key;
        this.d = originalValue;
    }

    /**
     * Iterator that created this entry; setValue reaches c.a.a through it.
     */
    final P c;
    /**
     * Value at creation time, left untouched by setValue.
     */
    final Character a;
    final Character b;
    /**
     * Current value: starts equal to a, is replaced by each setValue, and is what getValue, equals
     * and hashCode use.
     */
    private Character d;

    @Override
    public boolean equals(Object o) {
        // Any Map.Entry with an equal key and current value matches, nulls included, since
        // Objects.equals treats two nulls as equal; the original value a plays no part.
        return (o instanceof Map.Entry) && java.util.Objects.equals(((Map.Entry) o).getKey(), b) &&
                java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    public Character a() {
        return b;
    }

    public Character b() {
        return d;
    }

    @Override
    public int hashCode() {
        // Adds the two linked hash results for the key and the current value, each passed as
        // Object even when null; int overflow wraps around.
        return site$0(this.b) + site$1(this.d);
    }

    private static int site$0(Object arg0) {
        // Lazily links the key-hash site in slot 0 with required type (Object)int; a linkage
        // failure is cached and rethrown on every later call.
        Linkage$ linked = (Linkage$) Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, (Object) null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            // The cast to int is needed so invokeExact sees the exact int return type that
            // Linkage$.site checked against type$1.
            return (int) target.invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Bootstrap handle in slot 1, looked up as a static method of Q with type$0's signature; a
        // reflective failure is mapped to a LinkageError by failure() and cached.
        Linkage$ linked = (Linkage$) Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(Q.class, "", type$0()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, (Object) null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class lookupClass = MethodHandles.Lookup.class;
        // Bootstrap signature: lookup, name, required type and an extra String, returning Object.
        return MethodType.methodType(Object.class, lookupClass, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
        Class objectClass = Object.class;
        // Required type of both hash sites: one Object argument, primitive int result.
        return MethodType.methodType(Integer.TYPE, objectClass);
    }

    private static int site$1(Object arg0) {
        // Slot 2 handles the value's hash, so a failure here does not affect the key-hash site in
        // slot 0.
        Linkage$ linked = (Linkage$) Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, (Object) null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (int) target.invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    public Character a(Character v) {
        // d is updated before the linked call runs, so if site$2 throws, this entry already
        // reports the new value.
        d = v;
        // setValue returns whatever site$2 returns, not the earlier d.
        return site$2(c.a.a, b, v);
    }

    private static Character site$2(Object arg0, Object arg1, Object arg2) {
        // Slot 3 links the setter site, which takes three Object arguments and returns Character.
        Linkage$ linked = (Linkage$) Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, (Object) null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (Character) target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class objectClass = Object.class;
        // Required type of the setter site: three Objects in, Character out.
        return MethodType.methodType(Character.class, objectClass, objectClass, objectClass);
    }

    @Override
    public Object setValue(Object o) {
        // An argument that is not a Character fails this cast with ClassCastException before d
        // changes; null passes through.
        return a((Character) o);
    }

    @Override
    public Object getValue() {
        // Reports the current value d, so a setValue call is visible here at once.
        return b();
    }

    @Override
    public Object getKey() {
        // Reports the boxed key, which is null when the iterator saw the key-side match.
        return a();
    }

    // Decodes the encoded target descriptor and binds a constant call site to it.
    private static Object si(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int counter = 0;
        Object target = null;
        int done = 0;
        Exception lastError = null;
        // done is set to 2 at the start of the try, so there is exactly one pass: it either
        // returns a call site or records the exception and leaves the loop.
        while (done == 0) {
            MethodHandle handle;
            try {
                done = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Four key words come from name's first eight chars, paired low index first; chars
                // 0x0003 and 0x0004 at indices 2 and 3 give key[1] = 0x00040003.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; ++index) {
                    // Each eight-char block gets fresh state from 48 rounds of shifts, XORs and
                    // additions of key[round % 4] + round.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Blocks reuse the pattern: even offsets take the top 16 bits of state0 or
                    // state2, odd offsets take the low bits of state1 or state3.
                    switch (index % 8) {
                    case 0:
                        data[index] = (char) (state0 >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (state1 ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (state2 >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (state3 ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (state0 >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (state1 ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (state2 >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (state3 ^ data[index]);
                        break;
                    }
                }

                // The class name length sits at data[1], with the name itself starting at index 2.
                Class owner = Class.forName(new String(data, 2, data[1]));
                // 184 selects a static lookup and any other tag a virtual one. The method name
                // length follows the class name, and the rest is a method descriptor. With data[1]
                // = 4 and data[6] = 2, the name is data[7] to data[8] and the descriptor starts at
                // index 9.
                switch (data[0]) {
                case 184:
                    handle = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), Q.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), Q.class.getClassLoader()));
                }

                // The handle is adapted to the requested type, and the resulting ConstantCallSite
                // never changes target.
                handle = handle.asType(type);
                return new ConstantCallSite(handle);
            } catch (Exception caught) {
                lastError = caught;
            }
        }

        Exception error = lastError;
        throw new BootstrapMethodError();
    }

    // Holds each linked call site, or the error its linkage failed with, by slot.
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        /**
         * Slots 0 and 2 hold the key and value hash sites, 1 the bootstrap handle and 3 the setter
         * site.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(4);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled; when threads race, all of them return whichever entry
            // landed first.
            cells.compareAndSet(cell, (Object) null, new Linkage$(value, error));
            return (Linkage$) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap's result must be a CallSite whose target type equals arguments[2]
                // exactly before it is cached.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap is accepted only if it has at least two parameters with a Lookup
                // first, and its result is cast via identity to the class in arguments[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // Maps a reflective exception to the matching LinkageError subclass, keeping an
            // existing LinkageError cause and otherwise falling back to
            // IncompatibleClassChangeError with the original exception or its cause attached.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast lets checked exceptions escape site methods that declare none.
            throw (T) thrown;
        }
    }
}
