/*
 * Appends byte values to a shared builder with a separator between them, and sends both appends
 * through call sites that this class links itself on first use. Method a tracks whether a value is
 * the first, so no separator comes before it. appendSeparator and appendValue each fetch a cached
 * call site from a slot of BootstrapLinker.cells, or build one by invoking the bootstrap method
 * through bootstrapHandle. bootstrap turns the call-site name into a key, transforms its encoded
 * argument into a class name, method name and descriptor, and binds that method. A resolution
 * failure is cached in its slot and thrown again on each later call.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class i implements gnu.trove.g.h {

    final StringBuilder builder;
    /**
     * Starts true so the first value gets no separator; the first call clears it and nothing sets
     * it back. Every call returns true.
     */
    private boolean             first;
    final h owner;

    i(h s, StringBuilder builder) {
        this.owner = s; this.builder = builder; first = true; }

    @Override
    public boolean a(byte value) {
        if (first) {
            first = false;
        }
        else {
            appendSeparator(builder, bX$dz
                    .y(""));
        }
        // The byte widens to int to fit the (Object, int) site type that appendValue invokes.
        appendValue(builder, value);
        return true;
    }

    /*
     * Resolves a call site: the name supplies the key, the encoded string
     * holds the kind, owner class, method name and descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup,
            String name, MethodType type, String encoded) {
        int counter = 0;
        Object holder = null;
        // state is set to 2 before any work, so the loop body runs only once: success returns a
        // call site, and a caught exception leaves the loop and reaches the BootstrapMethodError
        // below.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int hashA = 0;
                int hashB = 0;
                int hashC = 0;
                int hashD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight characters of the name form the key, two per int, with the
                // higher index in the upper 16 bits; for 'a' then 'b', key[0] is 0x00620061. A
                // name shorter than eight characters throws an index exception, which ends in the
                // error below.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each block of eight characters the four accumulators are
                    // stirred for 48 more rounds, carrying on from their earlier values, so each
                    // block gets fresh masks.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            hashB += hashA + (hashA << 6 ^ hashA >> 8)
                                    + (key[round % 4] + round);
                            hashA += hashB + (hashB << 6 ^ hashB >> 8)
                                    + (key[round % 4] + round);
                            hashD += hashC + (hashC << 6 ^ hashC >> 8)
                                    + (key[round % 4] + round);
                            hashC += hashD + (hashD << 6 ^ hashD >> 8)
                                    + (key[round % 4] + round);
                        }
                    }
                    // Positions cycle through A, B, C, D twice per block: A and C supply their
                    // upper 16 bits, B and D their lower 16 through the char cast, and the XOR
                    // rewrites the character in place.
                    switch (index % 8) {
                      case 0:
                          chars[index] = (char) (hashA >> 16 ^ chars[index]);
                          break;
                      case 1:
                          chars[index] = (char) (hashB ^ chars[index]);
                          break;
                      case 2:
                          chars[index] = (char) (hashC >> 16 ^ chars[index]);
                          break;
                      case 3:
                          chars[index] = (char) (hashD ^ chars[index]);
                          break;
                      case 4:
                          chars[index] = (char) (hashA >> 16 ^ chars[index]);
                          break;
                      case 5:
                          chars[index] = (char) (hashB ^ chars[index]);
                          break;
                      case 6:
                          chars[index] = (char) (hashC >> 16 ^ chars[index]);
                          break;
                      case 7:
                          chars[index] = (char) (hashD ^ chars[index]);
                          break;
                      default:
                          break;
                    }
                }
                // The transformed text holds the kind at 0, the class-name length at 1 and the
                // class name from 2, then the method-name length, the method name, and the
                // descriptor filling the rest. With a class-name length of 5, the name spans 2 to
                // 6, the method-name length is at 7 and the method name starts at 8.
                Class<?> ownerClass = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // Kind 184 binds a static method. Every other kind binds a virtual one, whose
                // handle takes the receiver as an extra first parameter. The descriptor is
                // resolved with this class's loader.
                switch (chars[0]) {
                  case 184:
                      found = lookup.findStatic(ownerClass, new String(chars,
                              chars[1] + 3, chars[chars[1] + 2]), MethodType
                              .fromMethodDescriptorString(new String(chars,
                                      chars[1] + chars[chars[1] + 2] + 3, chars.length
                                      - (chars[1] + chars[chars[1] + 2] + 3)),
                                      i.class.getClassLoader()));
                      break;
                  default:
                      found = lookup.findVirtual(ownerClass, new String(chars,
                              chars[1] + 3, chars[chars[1] + 2]),
                              MethodType
                                      .fromMethodDescriptorString(new String(chars,
                                              chars[1] + chars[chars[1] + 2] + 3,
                                              chars.length
                                                      - (chars[1] + chars[chars[1] + 2]
                                                      + 3)), i.class
                                              .getClassLoader()));
                      break;
                }
                // asType adapts the found handle to the call site's type and fails if the two
                // cannot be converted.
                target = found.asType(type);
            }
            catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite fixes its target, so the lookup is done once per site.
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static StringBuilder appendSeparator(
            Object s, Object value) {
        // Slot 0 holds the separator site. On the first call it is built by running the bootstrap
        // method with this class's lookup, and a LinkageError from that build is cached so later
        // calls throw it again instead of retrying.
        BootstrapLinker m = BootstrapLinker.cells.get(0);
        if (m == null) {
            try {
                m = BootstrapLinker.keep(0, BootstrapLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        separatorSiteType(), ""), null);
            }
            catch (LinkageError e) {
                m = BootstrapLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly: two Objects in
            // and a StringBuilder out, with the cast supplying the return type.
            return (StringBuilder) ((CallSite) m.get())
                    .getTarget().invokeExact(s, value);
        }
        catch (Throwable e) {
            // pass throws any Throwable unchanged, checked ones included, with no wrapping.
            throw BootstrapLinker.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method, which both append helpers share. A
        // ReflectiveOperationException is turned into the matching LinkageError before it is
        // cached.
        BootstrapLinker l = BootstrapLinker.cells.get(1);
        if (l == null) {
            try {
                l = BootstrapLinker.keep(1, MethodHandles.lookup()
                        .findStatic(i.class, "", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException e) {
                l = BootstrapLinker.keep(1, null, BootstrapLinker.failure(e));
            }
            catch (LinkageError e) {
                l = BootstrapLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] l = {MethodHandles.Lookup.class,
                String.class, MethodType.class, String.class};
        // Takes Lookup, name, type and one String and returns Object, the shape that site()
        // invokes with its four arguments.
        return MethodType.methodType(Object.class, l);
    }

    private static MethodType separatorSiteType() {
        Class<?>[] c = {Object.class,
                Object.class};
        return MethodType.methodType(StringBuilder.class, c);
    }

    private static StringBuilder appendValue(Object n, int value) {
        // Slot 2 holds the value site, built and cached the same way as the separator site but
        // with an (Object, int) type.
        BootstrapLinker d = BootstrapLinker.cells.get(2);
        if (d == null) {
            try {
                d = BootstrapLinker.keep(2, BootstrapLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        valueSiteType(), ""), null);
            }
            catch (LinkageError e) {
                d = BootstrapLinker.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) d
                    .get()).getTarget().invokeExact(n, value);
        }
        catch (Throwable e) {
            throw BootstrapLinker.pass(e);
        }
    }

    private static MethodType valueSiteType() {
        Class<?>[] n = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, n);
    }

    /*
     * Per-slot cache of resolved call sites and handles, or of the linkage
     * error that resolving them raised.
     */
    private static final class BootstrapLinker {

        /**
         * Three slots: 0 for the separator site, 1 for the bootstrap handle and 2 for the value
         * site; each stays null until first use.
         */
        final static AtomicReferenceArray<BootstrapLinker> cells = new AtomicReferenceArray<BootstrapLinker>(
                3);

        final Object value;
        final LinkageError error;

        BootstrapLinker(Object value, LinkageError e) {
            this.value = value; error = e; }

        static BootstrapLinker keep(int i, Object value, LinkageError e) {
            // Only the first store into a slot takes effect. A thread that loses the race gets the
            // winner's entry back, so every caller shares one result.
            cells.compareAndSet(i, null, new BootstrapLinker(value, e));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is thrown again on each access rather than retrying resolution.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle t, Object... o) {
            try {
                Object made = t.invokeWithArguments(o);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // o[2] is the requested site type, and a site whose target has any other type is
                // rejected.
                if (!((CallSite) made).getTarget().type().equals(o[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only handles with at least two parameters whose first is a Lookup. The result
         * passes through an identity handle for the class in o[2], which casts it to that type.
         */
        static Object constant(MethodHandle t, Object... o) {
            try {
                if (t.type().parameterCount() < 2
                        || t.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) o[2])
                        .invoke(t.invokeWithArguments(o));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the exception kind picks the
            // error: illegal access, missing method or missing field, with
            // IncompatibleClassChangeError for the rest, such as a ClassNotFoundException.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError c = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                c = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                c = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                c = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            c.initCause(e.getCause() == null ? e : e.getCause());
            return c;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e)
                throws T {
            // T is inferred as RuntimeException at each call site and the cast is unchecked after
            // erasure, so a checked Throwable leaves undeclared. The method never returns, which
            // lets callers write throw pass(e).
            throw (T) e;
        }
    }

}
