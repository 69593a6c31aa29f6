package gnu.trove.f.b;

import gnu.trove.linkage.bn;
import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bm implements g_2 {

    final bf b;

    protected bm(bf set) {
        this.b = set;
    }

    @Override
    public gnu.trove.d.Q b() {
        return new bj(b, b);
    }

    @Override
    public int a() {
        return site$0(b);
    }

    @Override
    public int size() {
        return site$1(b);
    }

    @Override
    public boolean isEmpty() {
        return 0 == site$2(b);
    }

    @Override
    public boolean a(int entry) {
        return site$3(b, entry);
    }

    @Override
    public int[] c() {
        return (int[])site$4(b);
    }

    @Override
    public int[] a(int[] dest) {
        return (int[])site$5(b, dest);
    }

    @Override
    public boolean b(int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int entry) {
        int[]  v = this.b.v;
        char[] states = this.b.b;

        for (int i = v.length; i-->0;) {
            if (states[i] != '\0' && states[i] != '\u0002' && entry == v[i]) {
                site$6(this.b, i);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        for(Object element : collection) {
            if (element instanceof Integer) {
                int c = site$7((Integer)element);

                if (!site$8(b, c)) {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean a(g_2 collection) {
        gnu.trove.d.Q iter = collection.b();

        while (iter.hasNext()) {
            int element = iter.a();

            if (!site$9(b, element)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(int[] array) {
        for (int c : array) {
            if (!site$10(b, c)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;

        gnu.trove.d.Q iter = b();

        while (iter.hasNext()) {
            if (!collection.contains(site$11(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean c(g_2 collection) {
        if (this == collection) {
            return false;
        }

        boolean modified = false;
        gnu.trove.d.Q iter = b();

        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean d(int[] array) {
        boolean modified = false;

        site$12(array);

        int[] v  = b.v;
        byte[] states = b.q_2;

        for (int i = v.length; i-->0;) {
            if (states[i] == 1 && site$13(array, v[i]) < 0) {
                site$14(b, i);
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;

        for(Object element : collection) {
            if (element instanceof Integer) {
                int c = site$15((Integer)element);

                if (c(c)) {
                    modified = true;
                }
            }
        }

        return modified;
    }

    @Override
    public boolean d(g_2 collection) {
        if (this == collection) {
            clear();
            return true;
        }

        boolean modified = false;
        gnu.trove.d.Q iter = collection.b();

        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified =  true;
            }
        }

        return modified;
    }

    @Override
    public boolean e(int[] array) {
        boolean modified = false;

        for (int i = array.length; i-->0;) {
            if (c(array[i])) {
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public void clear() {
        site$16(b);
    }

    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return site$17(b, procedure);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(bX$dz.y(""));

        site$18(b, new bn(this, buffer));

        site$19(buffer, bX$dz.y(""));

        return site$20(buffer);
    }

    /*
     * Bootstrap method: decodes the target class, method name and descriptor
     * from the description and binds them to a constant call site.
     */
    private static Object LC(final java.lang.invoke.MethodHandles.Lookup lookup, final String name, final java.lang.invoke.MethodType type, final String description) {
        boolean loop = false;
        Object result = null;
        java.lang.invoke.MethodHandle target = null;
        Exception cause = null;

        do {
            try {
                loop = false;

                int i0 = 0x0, i1 = 0x0, i2 = 0x0, i3 = 0x0;

                final int[] key = { 
                    (int)name.charAt(1) << 16 | name.charAt(0), 
                    (int)name.charAt(3) << 16 | name.charAt(2),
                    (int)name.charAt(5) << 16 | name.charAt(4),
                    (int)name.charAt(7) << 16 | name.charAt(6)
                };

                final char[] chars = description.toCharArray();
                final int len = chars.length;
                for (int c=0; c<len; c++) {
                    if ((c % 8) == 0) {
                        for (int n=0; n<=0x2f; ++n) {
                            i1 += (i0 + ((i0 << 6) ^ (i0 >> 8)) + (key[n % 4] + n));
                            i0 += (i1 + ((i1 << 6) ^ (i1 >> 8)) + (key[n % 4] + n));

                            i3 += (i2 + ((i2 << 6) ^ (i2 >> 8)) + (key[n % 4] + n));
                            i2 += (i3 + ((i3 << 6) ^ (i3 >> 8)) + (key[n % 4] + n));
                        }
                    }

                    switch (c % 8) {
                        case 0: chars[c] ^= (char)(i0 >> 16); break;
                        case 1: chars[c] ^= (char)i1; break;
                        case 2: chars[c] ^= (char)(i2 >> 16); break;
                        case 3: chars[c] ^= (char)i3; break;
                        case 4: chars[c] ^= (char)(i0 >> 16); break;
                        case 5: chars[c] ^= (char)i1; break;
                        case 6: chars[c] ^= (char)(i2 >> 16); break;
                        case 7: chars[c] ^= (char)i3; break;
                   }
                }

                final Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));

                switch (chars[0]) {
                    case 0xB8:
                        target = lookup.findStatic(
                                clazz,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]), 
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    bm.class.getClassLoader()
                                )
                            );
                        break;
                    default:
                        target = lookup.findVirtual(
                                clazz,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]), 
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    bm.class.getClassLoader()
                                )
                            );
                        break;
                }

                target = target.asType(type);
            }
            catch (final Exception e) {
                cause = e;
            }
        } while (loop);

        if (cause != null) {
            throw new BootstrapMethodError();
        } else {
            return new java.lang.invoke.ConstantCallSite(target);
        }
    }

    private static int site$0(Object set) {
        final Linkage$ linkage = Linkage$.cells.get(0);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    0,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(0, null, error);
            }
        }

        try {
            return (int)((CallSite)Linkage$.cells.get(0).get()).getTarget().invokeExact(set);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodHandle handle$0() {
        final Linkage$ linkage = Linkage$.cells.get(1);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    1,
                    MethodHandles.lookup().findStatic(bm.class, "", type$0()),
                    null
                );
            }
            catch (final ReflectiveOperationException cause) {
                Linkage$.keep(1, null, Linkage$.failure(cause));
            }
            catch (final LinkageError error) {
                Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle)Linkage$.cells.get(1).get();
    }

    private static MethodType type$0() {
        final Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };

        return MethodType.methodType(Object.class, args);
    }

    private static MethodType type$1() {
        final Class<?>[] args = new Class<?>[] { Object.class };

        return MethodType.methodType(int.class, args);
    }

    private static int site$1(Object set) {
        final Linkage$ linkage = Linkage$.cells.get(2);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    2,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(2, null, error);
            }
        }

        try {
            return (int)((CallSite)Linkage$.cells.get(2).get()).getTarget().invokeExact(set);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static int site$2(Object set) {
        final Linkage$ linkage = Linkage$.cells.get(3);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    3,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(3, null, error);
            }
        }

        try {
            return (int)((CallSite)Linkage$.cells.get(3).get()).getTarget().invokeExact(set);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static boolean site$3(Object set, int value) {
        final Linkage$ linkage = Linkage$.cells.get(4);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    4,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(4, null, error);
            }
        }

        try {
            return (boolean)((CallSite)Linkage$.cells.get(4).get()).getTarget().invokeExact(set, value);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$2() {
        final Class<?>[] args = new Class<?>[] { Object.class, int.class };

        return MethodType.methodType(boolean.class, args);
    }

    private static int[] site$4(Object set) {
        final Linkage$ linkage = Linkage$.cells.get(5);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    5,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(5, null, error);
            }
        }

        try {
            return (int[])((CallSite)Linkage$.cells.get(5).get()).getTarget().invokeExact(set);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$3() {
        final Class<?>[] args = new Class<?>[] { Object.class };

        return MethodType.methodType(int[].class, args);
    }

    private static int[] site$5(Object set, int[] entries) {
        final Linkage$ linkage = Linkage$.cells.get(6);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    6,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(6, null, error);
            }
        }

        try {
            return (int[])((CallSite)Linkage$.cells.get(6).get()).getTarget().invokeExact(set, entries);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$4() {
        final Class<?>[] args = new Class<?>[] { Object.class, int[].class };

        return MethodType.methodType(int[].class, args);
    }

    private static void site$6(Object set, int index) {
        final Linkage$ linkage = Linkage$.cells.get(7);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    7,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(7, null, error);
            }
        }

        try {
            ((CallSite)Linkage$.cells.get(7).get()).getTarget().invokeExact(set, index);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$5() {
        final Class<?>[] args = new Class<?>[] { Object.class, int.class };

        return MethodType.methodType(void.class, args);
    }

    private static int site$7(Object wrapped) {
        final Linkage$ linkage = Linkage$.cells.get(8);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    8,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(8, null, error);
            }
        }

        try {
            return (int)((CallSite)Linkage$.cells.get(8).get()).getTarget().invokeExact(wrapped);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static boolean site$8(Object set, int value) {
        final Linkage$ linkage = Linkage$.cells.get(9);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    9,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(9, null, error);
            }
        }

        try {
            return (boolean)((CallSite)Linkage$.cells.get(9).get()).getTarget().invokeExact(set, value);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static boolean site$9(Object set, int value) {
        final Linkage$ linkage = Linkage$.cells.get(10);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    10,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(10, null, error);
            }
        }

        try {
            return (boolean)((CallSite)Linkage$.cells.get(10).get()).getTarget().invokeExact(set, value);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static boolean site$10(Object set, int value) {
        final Linkage$ linkage = Linkage$.cells.get(11);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    11,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(11, null, error);
            }
        }

        try {
            return (boolean)((CallSite)Linkage$.cells.get(11).get()).getTarget().invokeExact(set, value);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static Integer site$11(int value) {
        final Linkage$ linkage = Linkage$.cells.get(12);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    12,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(12, null, error);
            }
        }

        try {
            return (Integer)((CallSite)Linkage$.cells.get(12).get()).getTarget().invokeExact(value);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$6() {
        final Class<?>[] args = new Class<?>[] { int.class };

        return MethodType.methodType(Integer.class, args);
    }

    private static void site$12(int[] keys) {
        final Linkage$ linkage = Linkage$.cells.get(13);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    13,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(13, null, error);
            }
        }

        try {
            ((CallSite)Linkage$.cells.get(13).get()).getTarget().invokeExact(keys);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$7() {
        final Class<?>[] args = new Class<?>[] { int[].class };

        return MethodType.methodType(void.class, args);
    }

    private static int site$13(int[] entries, int entry) {
        final Linkage$ linkage = Linkage$.cells.get(14);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    14,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(14, null, error);
            }
        }

        try {
            return (int)((CallSite)Linkage$.cells.get(14).get()).getTarget().invokeExact(entries, entry);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$8() {
        final Class<?>[] args = new Class<?>[] { int[].class, int.class };

        return MethodType.methodType(int.class, args);
    }

    private static void site$14(Object set, int index) {
        final Linkage$ linkage = Linkage$.cells.get(15);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    15,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(15, null, error);
            }
        }

        try {
            ((CallSite)Linkage$.cells.get(15).get()).getTarget().invokeExact(set, index);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static int site$15(Object boxed) {
        final Linkage$ linkage = Linkage$.cells.get(16);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    16,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(16, null, error);
            }
        }

        try {
            return (int)((CallSite)Linkage$.cells.get(16).get()).getTarget().invokeExact(boxed);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static void site$16(Object set) {
        final Linkage$ linkage = Linkage$.cells.get(17);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    17,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(17, null, error);
            }
        }

        try {
            ((CallSite)Linkage$.cells.get(17).get()).getTarget().invokeExact(set);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$9() {
        final Class<?>[] args = new Class<?>[] { Object.class };

        return MethodType.methodType(void.class, args);
    }

    private static boolean site$17(Object set, Object procedure) {
        final Linkage$ linkage = Linkage$.cells.get(18);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    18,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(18, null, error);
            }
        }

        try {
            return (boolean)((CallSite)Linkage$.cells.get(18).get()).getTarget().invokeExact(set, procedure);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$10() {
        final Class<?>[] args = new Class<?>[] { Object.class, Object.class };

        return MethodType.methodType(boolean.class, args);
    }

    private static boolean site$18(Object set, Object appender) {
        final Linkage$ linkage = Linkage$.cells.get(19);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    19,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(19, null, error);
            }
        }

        try {
            return (boolean)((CallSite)Linkage$.cells.get(19).get()).getTarget().invokeExact(set, appender);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static StringBuilder site$19(Object buffer, Object text) {
        final Linkage$ linkage = Linkage$.cells.get(20);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    20,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(20, null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)Linkage$.cells.get(20).get()).getTarget().invokeExact(buffer, text);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$11() {
        final Class<?>[] args = new Class<?>[] { Object.class, Object.class };

        return MethodType.methodType(StringBuilder.class, args);
    }

    private static String site$20(Object buffer) {
        final Linkage$ linkage = Linkage$.cells.get(21);

        if (linkage == null) {
            try {
                Linkage$.keep(
                    21,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""),
                    null
                );
            }
            catch (final LinkageError error) {
                Linkage$.keep(21, null, error);
            }
        }

        try {
            return (String)((CallSite)Linkage$.cells.get(21).get()).getTarget().invokeExact(buffer);
        }
        catch (final Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$12() {
        final Class<?>[] args = new Class<?>[] { Object.class };

        return MethodType.methodType(String.class, args);
    }

    // One lazily resolved cell per call site, holding either the linked value or its linkage error.
    private static final class Linkage$ {

        static final AtomicReferenceArray<bm.Linkage$> cells = new AtomicReferenceArray<bm.Linkage$>(22);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static bm.Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));

            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                else if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                final java.lang.invoke.MethodType type = bootstrap.type();

                if (type.parameterCount() < 2 || type.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                final Object result = bootstrap.invokeWithArguments(args);
                final Class<?> resultType = (Class<?>)args[2];

                return java.lang.invoke.MethodHandles.identity(resultType).invoke(result);
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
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
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable; 
        }

    }
}
