/*
 * Iterates over an underlying iterator and yields only the j elements whose name and namespace
 * pass the filters given at construction, where a null filter accepts anything. It works by
 * look-ahead: the constructor and each next() call run advance, which finds the next match and
 * holds it in current, so hasNext only checks for null. Names are compared by reference first and
 * then through matches, a boolean(Object,Object) call site that is linked on first use by invoking
 * bootstrap. The linked site, or its linkage error, is cached in Linkage.cells and shared by all
 * instances.
 */
package org.xmlpull.v1.a.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.xmlpull.v1.a.c_2;
import org.xmlpull.v1.a.j;
import org.xmlpull.v1.a.l;

class i implements Iterator {

    /**
     * Source iterator, consumed as advance scans; skipped elements are not revisited.
     */
    private Iterator iterator;
    /**
     * Next match found ahead of time, or null once the source is exhausted; hasNext depends on
     * this.
     */
    private j current;

    /**
     * Name filter; null accepts any name.
     */
    private String name;
    /**
     * Namespace filter; null accepts any namespace.
     */
    private l namespace;
    private final e tree;

    i(e tree, l namespace, String name, Iterator iterator) {
        this.tree = tree;
        this.iterator = iterator;
        this.namespace = namespace;
        this.name = name;
        // Fetches the first match so that hasNext is correct right after construction.
        this.advance();
    }

    private void advance() {
        // Cleared first so that a scan ending without a match leaves null, which marks exhaustion.
        this.current = null;

        while (this.iterator.hasNext()) {
            Object next = this.iterator.next();
            if (!(next instanceof j)) {
                continue;
            }

            j node = (j) next;
            // A node passes only if both filters pass. Each test tries identity first, then falls
            // back to matches for the name or equals for the namespace. For example, with name
            // null and namespace ns, the first node whose d() equals ns is taken.
            if ((this.name == null || node.f() == this.name || matches(this.name, node.f())) && (this.namespace == null || node.d() == this.namespace || this.namespace.equals(node.d()))) {
                this.current = node;
                break;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return this.current != null;
    }

    @Override
    public Object next() {
        // Calling next after exhaustion throws c_2 rather than NoSuchElementException.
        if (this.current == null) {
            throw new c_2(b$i.P(""));
        } else {
            // The node is captured before advance because advance overwrites current.
            j node = this.current;
            this.advance();
            return node;
        }
    }

    @Override
    public void remove() {
        // Removal is not supported, so every call throws.
        throw new c_2(b$i.P(""));
    }

    /**
     * Decodes encoded with a keystream derived from key, resolves a static or virtual method
     * handle from the result, and adapts it to type. The key must have at least eight chars.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int attempts = 0;
        // The body runs once: attempts is set to 2 before any work, so an exception leads to
        // continue, the loop ends and BootstrapMethodError is thrown.
        while (attempts == 0) {
            MethodHandle handle;
            try {
                attempts = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                // Packs the first eight key chars into four 32-bit words, with the even-indexed
                // char in the low half; later chars are ignored.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                // Decode the call descriptor with a keystream derived from the key
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each 8-char block, 48 mixing rounds update h0 to h3. The
                    // state carries over between blocks, so each block gets fresh keystream.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keyWords[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keyWords[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keyWords[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Even positions XOR with the high 16 bits of h0 or h2, and odd positions with
                    // the low 16 bits of h1 or h3 through the char cast. For example, index 9
                    // gives 9 % 8 = 1, so it uses the low bits of h1 after the second block's
                    // rounds.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (h0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (h1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (h2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (h3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (h0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (h1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (h2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (h3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: [0] call kind, [1] owner length, owner, name length, name, descriptor
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    case '\u00b8': // 0xB8: invokestatic
                        // With an owner length of 5, the owner is at 2 to 6, the name length is at
                        // 7 and the name starts at 8. The descriptor starts at 5 + nameLength + 3
                        // and runs to the end.
                        target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), i.class.getClassLoader()));
                        break;
                    // Any other kind char resolves a virtual method, whose receiver becomes the
                    // first parameter.
                    default:
                        target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), i.class.getClassLoader()));
                        break;
                }
                // asType fails with WrongMethodTypeException if the handle cannot be adapted; the
                // catch below turns this into the final BootstrapMethodError.
                handle = target.asType(type);
            } catch (Exception ex) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Lazily linked call site used to compare node names.
     */
    private static boolean matches(Object o1, Object o2) {
        // Cell 0 caches the call site or its linkage error. Concurrent first callers may each
        // link, but keep stores only the first result and returns it.
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                String matchStub = "";
                l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), matchStub), null);
            } catch (LinkageError le) {
                // Caching the error makes later calls rethrow it through get instead of linking
                // again.
                l = Linkage.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the exact (Object,Object)boolean type, which site checks before
            // the call site is cached.
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(o1, o2);
        } catch (Throwable th) {
            // pass rethrows checked throwables without wrapping them.
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage l2 = Linkage.cells.get(1);
        if (l2 == null) {
            try {
                l2 = Linkage.keep(1, MethodHandles.lookup().findStatic(i.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re2) {
                // Reflective failures are converted into LinkageError forms so that they fit the
                // cache cell.
                l2 = Linkage.keep(1, null, Linkage.failure(re2));
            } catch (LinkageError le2) {
                l2 = Linkage.keep(1, null, le2);
            }
        }
        return (MethodHandle) l2.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class
        );
    }

    private static MethodType matchType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static final class Linkage {

        /**
         * Slot 0 holds the match call site and slot 1 holds the bootstrap handle; the first value
         * stored in each slot wins.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError er) {
            // compareAndSet writes only into an empty slot, and reading the slot back returns the
            // winner, so all threads get the same entry.
            cells.compareAndSet(i, null, new Linkage(value, er));
            return cells.get(i);
        }

        Object get() {
            // A cached error is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle, then requires a CallSite whose target type equals args[2],
         * the requested MethodType. Errors pass through unchanged and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle ah, Object... args) {
            try {
                Object o = ah.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs2 = (CallSite) o;
                if (!cs2.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle ah, Object... args) {
            try {
                // The handle must take at least two parameters, with a Lookup first.
                if (ah.type().parameterCount() < 2 || ah.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle mh = MethodHandles.identity((Class<?>) args[2]);
                Object o = ah.invokeWithArguments(args);
                return mh.invoke(o);
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned as is. Otherwise the subtype follows the exception
            // kind and defaults to IncompatibleClassChangeError.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError ole = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                ole = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                ole = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                ole = new NoSuchFieldError(roe.getMessage());
            }
            // The cause is the original cause if present, else the reflective exception itself.
            ole.initCause(roe.getCause() != null ? roe.getCause() : roe);
            return ole;
        }

        /**
         * The unchecked cast to T lets any throwable escape without being declared. The method
         * never returns, and its return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
