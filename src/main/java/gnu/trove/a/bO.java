/*
 * Adapts a primitive int-keyed, char-valued map held in field b to the boxed
 * java.util.Map<Integer, Character> interface. Every operation unboxes its arguments, delegates to
 * b, and boxes the result. Null keys and values are replaced by the values b.a() and b.b(), and
 * any result equal to b.b() is returned as null. Boxing and unboxing go through four lazily linked
 * call sites that share a cache of link results. Serialization writes one byte and then the
 * wrapped map.
 */
package gnu.trove.a;

import gnu.trove.f.H;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bO extends java.util.AbstractMap implements Externalizable, Cloneable, Map {
    static final long a = 1L;
    /**
     * The map that every operation delegates to. The constructor stores the reference it is given,
     * and a() returns that same reference, so changes made through either side are seen by both.
     */
    public H b;

    public bO() {
    }

    public bO(H map) {
        this.b = map;
    }

    public H a() {
        return this.b;
    }

    /**
     * Backs put. A null key becomes b.a() and a null value becomes b.b(). The previous value is
     * returned boxed, or null when it equals b.b(), so storing a value equal to b.b() later reads
     * back as null.
     */
    public Character a(Integer key, Character value) {
        char le;
        return (le = this.b.a(key == null ? this.b.a() : c(key), value == null ? this.b.b() : d(value))) == this.b.b() ? null : a(le);
    }

    /**
     * Backs get. A non-null key that is not an Integer returns null without touching the map.
     */
    public Character a(Object key) {
        if (key != null && !(key instanceof Integer)) {
            return null;
        }
        char v;
        return (v = this.b.b(key == null ? this.b.a() : c(key))) == this.b.b() ? null : a(v);
    }

    public void clear() {
        this.b.clear();
    }

    /**
     * Backs remove, following the same rules as a(Object): a wrong key type gives null, a null key
     * is replaced by b.a(), and a removed value equal to b.b() is reported as null.
     */
    public Character b(Object key) {
        if (key != null && !(key instanceof Integer)) {
            return null;
        }
        char le;
        return (le = this.b.g_(key == null ? this.b.a() : c(key))) == this.b.b() ? null : a(le);
    }

    public Set<Entry<Integer, Character>> entrySet() {
        return new bP(this);
    }

    public boolean containsValue(Object value) {
        // Any argument that is not a Character, null included, is rejected before the map is
        // consulted.
        return (value instanceof Character) && this.b.a(d(value));
    }

    public boolean containsKey(Object key) {
        // A null key is checked as b.a(), matching how a(Integer, Character) stores null keys; any
        // other non-Integer key is false.
        return key == null ? this.b.a(this.b.a()) : key instanceof Integer && this.b.a(c(key));
    }

    public int size() {
        return this.b.size();
    }

    public boolean isEmpty() {
        return 0 == size();
    }

    /**
     * Reads exactly m.size() entries by counting down rather than calling hasNext. Each entry is
     * cast to Integer and Character, so a map with other types fails with ClassCastException
     * partway through, and earlier entries stay stored.
     */
    public void putAll(Map m) {
        Iterator<?> it = m.entrySet().iterator();
        int i = m.size();
        while (true) {
            int i2 = i;
            i = i2 - 1;
            if (i2 <= 0) {
                return;
            }
            Entry<Integer, Character> entry = (Entry) it.next();
            a(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Boxing and unboxing helpers are protected so subclasses can change conversion. Each one
     * forwards to its own lazily linked call site.
     */
    protected Integer a(int k) {
        return site$0(k);
    }

    protected int c(Object o) {
        return site$1((Integer) o);
    }

    protected Character a(char v) {
        return site$2(v);
    }

    protected char d(Object o) {
        return site$3((Character) o);
    }

    /**
     * Mirrors writeExternal: the leading byte is read and ignored, then the wrapped map replaces
     * b.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        in.readByte();

        this.b = (H) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {

        out.writeByte(0);

        out.writeObject(this.b);
    }

    @Override // java.util.AbstractMap, java.util.Map
    public Object remove(Object obj) {
        return b(obj);
    }

    @Override // java.util.AbstractMap, java.util.Map
    public Object put(Object obj, Object obj2) {
        return a((Integer) obj, (Character) obj2);
    }

    @Override // java.util.AbstractMap, java.util.Map
    public Object get(Object obj) {
        return a(obj);
    }

    // Decodes the call site spec with a key taken from the name, then links to the method it describes.
    private static Object CQ(MethodHandles.Lookup lookup, String name, MethodType type, String spec) {
        MethodHandle handle;
        try {
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = spec.toCharArray();
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                    }
                }
                switch (i % 8) {
                    case 0:
                    case 4:
                        chars[i] = (char) (s0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                    case 5:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 2:
                    case 6:
                        chars[i] = (char) (s2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
            // Layout: kind, owner length, owner, name length, name, descriptor
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            // With chars[1] = 5, the owner is chars 2..6, the name length sits at chars[7], and
            // the name starts at 8. The descriptor starts at 5 + name length + 3 and runs to the
            // end.
            int nameStart = chars[1] + 3;
            int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            String methodName = new String(chars, nameStart, chars[chars[1] + 2]);
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart), bO.class.getClassLoader());
            MethodHandle target;
            // 0xB8 (invokestatic) selects a static method, anything else a virtual one
            if (chars[0] == '\u00b8') {
                target = lookup.findStatic(owner, methodName, methodType);
            } else {
                target = lookup.findVirtual(owner, methodName, methodType);
            }
            // asType adapts the found handle to the call site's requested type. Any failure during
            // decoding or lookup becomes a BootstrapMethodError.
            handle = target.asType(type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    /**
     * Caches link results in five shared slots. Slot 1 holds the bootstrap handle, and slots 0, 2,
     * 3 and 4 hold the call sites for site$0 to site$3.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final LinkageError error;
        final Object value;

        Linkage$(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * compareAndSet lets only the first result for a slot be stored. A thread that loses a
         * race gets the stored winner back, so every caller sees one call site per slot.
         */
        static Linkage$ keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new Linkage$(obj, linkageError));
            return cells.get(i);
        }

        /**
         * A stored error is rethrown on every use, so a slot that failed to link fails the same
         * way each time instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the requested MethodType. The bootstrap's result must be a CallSite
         * whose target has exactly that type. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. The result is passed through an identity handle for the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as is; otherwise the default IncompatibleClassChangeError is replaced when
         * the exception is an access, method or field failure. The cause is the original cause
         * when present, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Rethrows any throwable unchecked through the generic cast. The RuntimeException return
         * type lets callers write throw pass(th) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    /**
     * Resolves the static bootstrap handle once and stores it, or the LinkageError from resolving
     * it, in slot 1. Its type from type$0 matches CQ's parameter list.
     */
    private static MethodHandle handle$0() {
        Linkage$ of;
        Linkage$ callSiteCell = Linkage$.cells.get(1);
        if (callSiteCell == null) {
            try {
                of = Linkage$.keep(1, MethodHandles.lookup().findStatic(bO.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                of = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e2) {
                of = Linkage$.keep(1, null, e2);
            }
            callSiteCell = of;
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType((Class<?>) Object.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    /**
     * Links slot 0 on first use by running the bootstrap with type$1 (int to Integer), then
     * invokes the cached target. invokeExact needs the cast and argument types to match type$1
     * exactly.
     */
    private static Integer site$0(int i) {
        Linkage$ of;
        Linkage$ callSiteCell = Linkage$.cells.get(0);
        if (callSiteCell == null) {
            try {
                of = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                of = Linkage$.keep(0, null, e);
            }
            callSiteCell = of;
        }
        try {
            return (Integer) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$1() {
        return MethodType.methodType((Class<?>) Integer.class, (Class<?>[]) new Class[]{Integer.TYPE});
    }

    /**
     * Same scheme as site$0 for slot 2, with type Object to int.
     */
    private static int site$1(Object obj) {
        Linkage$ of;
        Linkage$ callSiteCell = Linkage$.cells.get(2);
        if (callSiteCell == null) {
            try {
                of = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                of = Linkage$.keep(2, null, e);
            }
            callSiteCell = of;
        }
        try {
            return (int) ((CallSite) callSiteCell.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType((Class<?>) Integer.TYPE, (Class<?>[]) new Class[]{Object.class});
    }

    /**
     * Same scheme for slot 3, with type char to Character.
     */
    private static Character site$2(char c) {
        Linkage$ of;
        Linkage$ callSiteCell = Linkage$.cells.get(3);
        if (callSiteCell == null) {
            try {
                of = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                of = Linkage$.keep(3, null, e);
            }
            callSiteCell = of;
        }
        try {
            return (Character) ((CallSite) callSiteCell.get()).getTarget().invokeExact(c);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType((Class<?>) Character.class, (Class<?>[]) new Class[]{Character.TYPE});
    }

    /**
     * Same scheme for slot 4, with type Object to char. A link error stored in the slot is
     * rethrown by get before any invocation.
     */
    private static char site$3(Object obj) {
        Linkage$ of;
        Linkage$ callSiteCell = Linkage$.cells.get(4);
        if (callSiteCell == null) {
            try {
                of = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                of = Linkage$.keep(4, null, e);
            }
            callSiteCell = of;
        }
        try {
            return (char) ((CallSite) callSiteCell.get()).getTarget().invokeExact(obj);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType((Class<?>) Character.TYPE, (Class<?>[]) new Class[]{Object.class});
    }
}
