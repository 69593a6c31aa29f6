/*
 * Adapts a held o<V> instance to the java.util.Map interface with Character keys, and hands every
 * get, put, remove, containment and size call to it after turning the boxed key into a char. A
 * null key becomes b.aW_() in each keyed method. Character-to-char and char-to-Character
 * conversions run through lazily linked invokedynamic-style call sites; the bootstrap kV builds
 * these from an encoded string. The nested Linkage$ class caches each linked site or its linkage
 * error in a shared four-slot array. Serialization writes a one-byte header before b, and
 * readExternal reads them back in that order.
 */
package gnu.trove.charshort;

import gnu.trove.f.o;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ai<V>
    extends AbstractMap
    implements Externalizable, Cloneable, Map {

    static final long a = 1L;

    /**
     * Every map operation goes through this field. The no-argument constructor leaves it null
     * until readExternal assigns it.
     */
    protected o<V> b;

    /**
     * Externalizable deserialization needs this public no-argument constructor before it calls
     * readExternal.
     */
    public ai() {
        super();
    }

    public ai(o<V> b) {
        super();
        this.b = b;
    }

    public o<V> a() {
        return b;
    }

    /**
     * The typed put path, used by both put(Object, Object) and putAll. A null key is passed to b
     * as b.aW_(), so a null key and that char share one slot.
     */
    public V a(Character key, V value) {
        char k;
        if (key == null) {
            k = b.aW_();
        } else {
            k = a(key);
        }
        return b.a(k, value);
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        char k;
        // Any key that is not a Character returns null straight away, without consulting b. This
        // is the same result as a missing key.
        if (key != null) {
            if (key instanceof Character) {} else {
                return null;
            }
            k = a((Character) key);
        } else {
            k = b.aW_();
        }
        return b.b(k);
    }

    public void clear() {
        b.clear();
    }

    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        char k;
        if (key != null) {
            // A key of the wrong type gives null and leaves b unchanged.
            if (key instanceof Character) {} else {
                return null;
            }
            k = a((Character) key);
        } else {
            k = b.aW_();
        }
        return b.c(k);
    }

    public Set<Map.Entry<Character, V>> entrySet() {
        // The entry-set view is given this map rather than b, so it reaches the data through this
        // wrapper.
        return new aj(this);
    }

    public boolean containsValue(Object val) {
        return b.a(val);
    }

    @SuppressWarnings("unchecked")
    public boolean containsKey(Object key) {
        if (key == null) {
            return b.y_(b.aW_());
        } else {
            // The instanceof test runs first, so a foreign key type returns false before the cast.
            // Unboxing goes through site$0 instead of a(Character), which uses its own cached call
            // site.
            return (key instanceof Character) &&
                   b.y_(site$0((Character) key));
        }
    }

    public int size() {
        return b.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Takes exactly map.size() entries from the iterator. Each key is cast to Character, so a map
     * with any other key type throws ClassCastException partway through, after the earlier entries
     * are already stored.
     */
    @SuppressWarnings("unchecked")
    public void putAll(Map map) {
        Iterator i;
        int size;
        int offset;
        Map.Entry entry;
        for (i = map.entrySet().iterator(),
             size = map.size(),
             offset = 0;
             offset++ < size;) {
            entry = (Map.Entry) i.next();
            a((Character) entry.getKey(), (V) entry.getValue());
        }
    }

    /**
     * Boxing goes through a cached call site and not a direct valueOf call; the first call links
     * it.
     */
    protected Character a(char key) {
        return site$1(key);
    }

    protected char a(Character obj) {
        return site$2(obj);
    }

    /**
     * The header byte is read and thrown away. Both it and b must be read in the same order
     * writeExternal wrote them.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        in.readByte();
        b = (o<V>) in.readObject();
    }

    public void writeExternal(ObjectOutput out)
        throws IOException {
        out.writeByte(0);
        out.writeObject(b);
    }

    /**
     * Casts the key to Character, so a key of any other type throws ClassCastException and is not
     * ignored.
     */
    public Object put(Object key, Object val) {
        return (Object) a((Character) key, (V) val);
    }

    //------------------------------------------------------------
    // start invoke dynamic support

    /**
     * invokedynamic bootstrap method.
     *
     * Decodes the target's owner, method name and descriptor from info,
     * using the first eight characters of name as the key.
     */
    private static Object kV(MethodHandles.Lookup caller,
                             String name,
                             MethodType type,
                             String info) {
        // Any exception during decoding or lookup ends up here. Because once is set first, the
        // loop runs a single time and then falls through to BootstrapMethodError.
        Exception error;
        error = null;
        boolean once = false;
        while (!once) {
            try {
                once = true;
                int mixA, mixB, mixC, mixD, index, length, round;
                mixA = mixB = mixC = mixD = 0;
                int[] seed = new int[4];
                // Packs characters 0–7 of name into four ints, two characters each, with the
                // odd-index character in the high half. For example, seed[0] holds name.charAt(1)
                // << 16 | name.charAt(0). Name must therefore be at least eight characters long.
                seed[0] = name.charAt(1) << 16 | name.charAt(0);
                seed[1] = name.charAt(3) << 16 | name.charAt(2);
                seed[2] = name.charAt(5) << 16 | name.charAt(4);
                seed[3] = name.charAt(7) << 16 | name.charAt(6);
                char[] chars = info.toCharArray();
                // At every eighth character the four mix words run 48 more rounds, each round
                // adding a seed word plus the round number. Each character is then XORed with a
                // 16-bit slice of one mix word, picked by its position modulo 8.
                for (index = 0, length = chars.length; index < length; index++) {
                    if ((index % 8) == 0) {
                        for (round = 0; round <= 47; round++) {
                            mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (seed[round % 4] + round);
                            mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (seed[round % 4] + round);
                            mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (seed[round % 4] + round);
                            mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (seed[round % 4] + round);
                        }
                    }
                    switch ((index % 8)) {
                        case 0:
                            chars[index] = (char) ((mixA >> 16) ^ (chars[index]));
                            break;
                        case 1:
                            chars[index] = (char) (mixB ^ (chars[index]));
                            break;
                        case 2:
                            chars[index] = (char) ((mixC >> 16) ^ (chars[index]));
                            break;
                        case 3:
                            chars[index] = (char) (mixD ^ (chars[index]));
                            break;
                        case 4:
                            chars[index] = (char) ((mixA >> 16) ^ (chars[index]));
                            break;
                        case 5:
                            chars[index] = (char) (mixB ^ (chars[index]));
                            break;
                        case 6:
                            chars[index] = (char) ((mixC >> 16) ^ (chars[index]));
                            break;
                        case 7:
                            chars[index] = (char) (mixD ^ (chars[index]));
                            break;
                    }
                }
                MethodHandle handle = null;
                // The decoded layout is as follows: chars[0] picks static or virtual lookup, and
                // chars[1] = L is the class-name length, with the name at 2..L+1. chars[L+2] = M
                // is the method-name length, with the name at L+3..L+M+2, and the descriptor fills
                // the rest. With L=5 and M=3, the class is chars 2–6, M sits at 7, the method is
                // 8–10, and the descriptor starts at 11.
                switch (chars[0]) {
                    case 184:
                        handle = caller.findStatic(Class.forName(new String(chars, 2, chars[1])),
                                                   new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                                   MethodType.fromMethodDescriptorString(new String(chars,
                                                                                                    chars[1] +
                                                                                                    chars[chars[1] + 2] +
                                                                                                    3,
                                                                                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                                                                         ai.class
                                                                                             .getClassLoader()));
                        break;
                    default:
                        handle = caller.findVirtual(Class.forName(new String(chars, 2, chars[1])),
                                                    new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                                    MethodType.fromMethodDescriptorString(new String(chars,
                                                                                                     chars[1] +
                                                                                                     chars[chars[1] + 2] +
                                                                                                     3,
                                                                                                     chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                                                                          ai.class
                                                                                              .getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's exact type, so invokeExact in
                // the site$ methods matches.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                error = e;
            }
        }
        throw new BootstrapMethodError();
    }

    private final static class Linkage$ {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2 and 3 hold the call sites used by
         * site$0, site$1 and site$2.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);

        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError error) {
            value = object;
            this.error = error;
        }

        static Linkage$ keep(int serial, Object object, LinkageError error) {
            // compareAndSet keeps only the first stored value, so racing threads all read back the
            // same link, even if a thread computed a different one.
            cells.compareAndSet(serial, null, new Linkage$(object, error));
            return cells.get(serial);
        }

        Object get() {
            // A cached linkage failure is thrown again on every later call, so failing sites do
            // not retry linking.
            if (error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType; a target of any other type is refused,
                // not adapted.
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles
                        .identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError result;
            // An existing LinkageError cause is reused as it is. Otherwise the later checks
            // override the earlier default, so a NoSuchMethodException becomes a NoSuchMethodError
            // whose cause is the exception itself, or its cause when it has one.
            if (exception.getCause() instanceof LinkageError) {
                result = (LinkageError) exception.getCause();
            } else {
                result = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    result = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(exception.getMessage());
                }
                result.initCause(exception.getCause() == null ? exception : exception.getCause());
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * unbox invoked by containsKey.
     */
    private static char site$0(Object key) {
        // Links on first use: the call site is built from the bootstrap handle and cached in slot
        // 0 together with any failure. Later calls reuse the cached target.
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) try {
            link = Linkage$
                .keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "")
                    , null);
        } catch (LinkageError error) {
            link = Linkage$.keep(0, null, error);
        }
        try {
            // invokeExact needs the static types here, (Object) returning char, to match type$1
            // exactly.
            return (char) ((CallSite) link.get()).getTarget().invokeExact(key);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 caches the bootstrap handle that all three call sites share, so the lookup
        // happens once.
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) try {
            linker = Linkage$.keep(1, MethodHandles
                .lookup()
                .findStatic(ai.class, "", type$0()), null);
        } catch (ReflectiveOperationException exception) {
            linker = Linkage$.keep(1, null, Linkage$.failure(exception));
        } catch (LinkageError error) {
            linker = Linkage$.keep(1, null, error);
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType type$0() {
        // Matches kV's signature: Lookup, String name, MethodType, and String info, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(char.class, parameters);
    }

    /**
     * box invoked by a(char).
     */
    private static Character site$1(char key) {
        // Same lazy linking as site$0 but uses slot 2 and the char→Character type from type$2.
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) try {
            link = Linkage$
                .keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), "")
                    , null);
        } catch (LinkageError error) {
            link = Linkage$.keep(2, null, error);
        }
        try {
            return (Character) ((CallSite) link.get()).getTarget().invokeExact(key);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {char.class};
        return MethodType.methodType(Character.class, parameters);
    }

    /**
     * unbox invoked by a(Character).
     */
    private static char site$2(Object key) {
        // Uses its own slot, 3, even though it has the same type as site$0, so a(Character) and
        // containsKey link separately.
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) try {
            link = Linkage$
                .keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "")
                    , null);
        } catch (LinkageError error) {
            link = Linkage$.keep(3, null, error);
        }
        try {
            return (char) ((CallSite) link.get()).getTarget().invokeExact(key);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    // end invoke dynamic support
    //------------------------------------------------------------
}
