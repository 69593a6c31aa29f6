/*
 * Walks the byte-to-short entries of a map read-only. The constructor hands the source object to
 * sourceSite, which calls a method handle bound once by bootstrap to get a TByteShortMap, and
 * keeps that map's iterator as the delegate. Reads pass straight to the delegate and writes throw.
 * The nested Linkage class caches the bound call site and the bootstrap handle in atomic cells, so
 * linking happens at most once per cell and any linkage error is rethrown on later calls.
 */
package gnu.trove.unmodifiable;

import gnu.trove.iterator.TByteShortIterator;
import gnu.trove.map.TByteShortMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Reads go to the delegate iterator; setValue and remove always throw
 * UnsupportedOperationException, so callers can walk entries but never change them here.
 */
class UnmodifiableIterator4 implements TByteShortIterator {

    final UnmodifiableMap source;
    /**
     * The delegate is taken once, at construction, and holds all cursor state.
     */
    TByteShortIterator iterator;

    /**
     * Construction resolves the map through the linked call site, so a linkage failure, or
     * anything the target throws, surfaces here before any iteration.
     */
    UnmodifiableIterator4( UnmodifiableMap source ) { this.source = source; this.iterator = sourceSite( this.source ).iterator(); }

    @Override
    public byte key() { return iterator.key(); }

    @Override
    public short value() { return iterator.value(); }

    /**
     * advance and hasNext share the delegate's cursor, so the usual hasNext-then-advance order
     * applies, and key and value report the entry last advanced to.
     */
    @Override
    public void advance() { iterator.advance(); }

    @Override
    public boolean hasNext() { return iterator.hasNext(); }

    @Override
    public short setValue(short value) { throw new UnsupportedOperationException(); }

    @Override
    public void remove() { throw new UnsupportedOperationException(); }

    // Decodes the target class, method name and descriptor from the encoded string and binds a call site to that method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        // Each pass sets state to 2 before any work, so the body runs at most once; after a caught
        // exception, continue re-tests state and leaves the loop.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // Each key word packs two name chars, low char in the low half: chars 0x61 and
                // 0x62 give 0x00620061. A name shorter than eight chars throws here and is caught
                // below.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // At every eighth char, 48 rounds mix the four running words with the key. Each
                // char is then XORed with one word, and the state carries across blocks.
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        // round % 4 picks the key word, so each key word enters 12 times per
                        // block.
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use bits 16 and up of h0, 2 and 6 those of h2; odd
                    // positions use the low bits of h1 or h3; the char cast keeps 16 bits.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[1] is the class-name length, and the name starts at index
                // 2; the next char is the method-name length, and the descriptor fills the rest.
                // With data[1] = 5, the class name is data[2..6], data[7] is the method-name
                // length and the method name starts at 8.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // One marker char in data[0] selects a static lookup; any other value selects a
                // virtual one.
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), UnmodifiableIterator4.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), UnmodifiableIterator4.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested type and throws if they cannot
                // convert; that exception lands in the catch below.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // A ConstantCallSite fixes the target, so the handle is bound once.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    // Resolves the TByteShortMap behind the given source through a lazily linked call site.
    private static TByteShortMap sourceSite(Object source) {
        // Cell 0 holds the linked call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sourceType(), ""), null);
            } catch (LinkageError error) {
                // Keeping the error means later calls rethrow it instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exact static types: the Object argument and the TByteShortMap cast
            // match sourceType.
            return (TByteShortMap)((CallSite)linked.get()).getTarget().invokeExact(source);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, checked ones included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UnmodifiableIterator4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError before they are stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // The shape matches bootstrap's parameters: lookup, name, requested type and an extra
        // string.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType sourceType() {
        return MethodType.methodType(TByteShortMap.class, Object.class);
    }

    // Links each call site once and keeps the result, or the linkage error, for later calls.
    private static final class Linkage {
        /**
         * Cell 0 holds the call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so a thread that loses a race gets
            // the winner's entry and every caller sees one result per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; other throwables are wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error.
         * For example, NoSuchMethodException becomes NoSuchMethodError with the same message, and
         * IncompatibleClassChangeError is the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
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
            return error;
        }

        /**
         * The unchecked cast lets a checked throwable escape undeclared, and the RuntimeException
         * return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
