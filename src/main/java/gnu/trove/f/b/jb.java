/*
 * Formats short values into a shared StringBuilder. Each call to a appends one value, and every
 * call after the first puts a separator before it; field c records whether any value has been
 * written yet. Both appends go through call sites that are linked on first use. site$0 and site$1
 * invoke the handle from handle$0 through Linkage$.site, and that handle has qn's signature: qn
 * decodes its string argument into a class, a method name and a descriptor and binds a
 * ConstantCallSite to that method. Each linked site, or the LinkageError raised while linking it,
 * is stored once in Linkage$.cells so that later calls reuse it.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableShortSet3;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import gnu.trove.g.as;

public class jb implements as {
    /**
     * Builder supplied by the caller; every value and separator is appended to it in place.
     */
    final StringBuilder a;
    final UnmodifiableShortSet3 b;
    /**
     * True until the first value arrives, so a separator goes between values and never before the
     * first one; for example, values 1, 2, 3 give the first value alone, then two separator-value
     * pairs.
     */
    private boolean c;

    public jb(UnmodifiableShortSet3 parent, StringBuilder out) {
        this.b = parent;
        this.a = out;
        this.c = true;
    }

    @Override
    public boolean a(short value) {
        if (c) {
            this.c = false;
        } else {

            site$0(this.a, bX$dz.y(""));
        }

        // The short is widened to int here, matching the int parameter in type$2, so invokeExact
        // sees the exact type.
        site$1(this.a, value);
        return true;
    }

    // Decodes the target class, method name and descriptor from the encoded string and links a call site to it.
    private static Object qn(MethodHandles.Lookup lookup, String name, MethodType type, String constantStrings) {
        // The loop body runs once, because done is set to true on entry; any exception thrown
        // while decoding or looking up falls through to the BootstrapMethodError below.
        boolean done = false;
        Exception ex = null;
        while (!done)
            try {
                done = true;
                int a = 0, b = 0, c = 0, d = 0;
                int[] key = new int[4];
                char[] keys;
                keys = name.toCharArray();
                // The key is built from the first eight chars of name, two per int, so a name
                // shorter than eight chars throws here and linking fails.
                key[0] = keys[1] << 16 | keys[0];
                key[1] = keys[3] << 16 | keys[2];
                key[2] = keys[5] << 16 | keys[4];
                key[3] = keys[7] << 16 | keys[6];
                char[] chars;
                chars = constantStrings.toCharArray();
                int len = chars.length;
                for (int i = 0; i < len; i += 1) {
                    // Every eight chars, the four state words are stirred through 48 rounds using
                    // the key, and each of the next eight chars is XORed with one of those words.
                    if (i % 8 == 0) {


                        for (int j = 0; j <= 47; j += 1) {
                            b += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
                            a += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
                            d += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
                            c += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            chars[i] ^= a >> 16;
                            break;
                        case 1:
                            chars[i] ^= b;
                            break;
                        case 2:
                            chars[i] ^= c >> 16;
                            break;
                        case 3:
                            chars[i] ^= d;
                            break;
                        case 4:
                            chars[i] ^= a >> 16;
                            break;
                        case 5:
                            chars[i] ^= b;
                            break;
                        case 6:
                            chars[i] ^= c >> 16;
                            break;
                        case 7:
                            chars[i] ^= d;
                            break;
                    }
                }
                // The decoded chars are laid out as follows: a selector in chars[0], the
                // class-name length in chars[1] with the class name starting at index 2, then a
                // length char followed by the method name, and the method descriptor filling the
                // rest.
                Class<?> hostClass = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle mh;
                // A selector of 184 binds a static method; any other value binds a virtual one,
                // whose handle takes the receiver as its first argument.
                switch (chars[0]) {
                    case 184:

                        mh = lookup.findStatic(hostClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jb.class.getClassLoader()));
                        break;
                    default:
                        mh = lookup.findVirtual(hostClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jb.class.getClassLoader()));
                        break;

                }
                // asType adapts the handle to the call site's type; if the types cannot be
                // converted it throws, and linking fails.
                mh = mh.asType(type);
                return new ConstantCallSite(mh);
            } catch (Exception e) {
                ex = e;
            }
        throw new BootstrapMethodError();
    }

    private static StringBuilder site$0(Object str, Object cs) {
        // Slot 0 holds this site; the first caller links it, and if linking fails a LinkageError
        // is stored instead, so every later call rethrows that same error rather than retrying.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {

            // invokeExact needs the argument and return types here to equal type$1 exactly, which
            // is why the arguments are typed Object and the result is cast.
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(str, cs);
        }
        catch (Throwable e0) {
            // pass rethrows any Throwable unchanged without it being declared.
            throw Linkage$.pass(e0);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 caches the bootstrap handle, a static method of jb with the type$0 signature,
        // which site$0 and site$1 share.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(jb.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException e) {
                // A reflective lookup failure is turned into the matching LinkageError before it
                // is cached.
                cell = Linkage$.keep(1, null, Linkage$.failure(e));

            }
            catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }

        return (MethodHandle) cell.get();

    }

    private static MethodType type$0() {

        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {

        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    private static StringBuilder site$1(Object str, int value) {
        // Slot 2 holds the site that appends the value; it is linked and cached the same way as
        // slot 0.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(2, null, e);
            }
        }
        try {

            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(str, value);
        }
        catch (Throwable e0) {
            throw Linkage$.pass(e0);
        }
    }

    private static MethodType type$2() {

        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Integer.TYPE});
    }

    // Caches each linked call site or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * One slot per cached item: indices 0 and 2 hold call sites and index 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a thread that loses the race
            // gets back the value already stored, so all callers share one result.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on every read.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; the site's target must have exactly that
                // type, or WrongMethodTypeException is raised.
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first; its result is
                // then passed through identity for the class in args[2], which casts it to that
                // type.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, falling back to IncompatibleClassChangeError. For example, a
            // NoSuchMethodException becomes a NoSuchMethodError carrying its message.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) e2 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) e2 = new NoSuchFieldError(e.getMessage());
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T lets a checked exception be thrown without a throws clause;
            // the RuntimeException return type lets callers write throw in front of the call.
            throw (T) t;
        }

    }
}
