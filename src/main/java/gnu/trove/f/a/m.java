/*
 * Presents a set-like view over a j table: iteration walks the table through gnu.trove.d.a.a, a
 * tests whether a key is present and b removes one. Both lookups call through method handles that
 * are linked on first use rather than through direct calls. The first call to lookupSlot or
 * removeKey fetches the bootstrap handle (cached in cell 1), runs it to build a constant call
 * site, and caches that site in cell 0 or 2. Later calls reuse the cached site or rethrow the
 * cached linkage failure, and compare-and-set makes racing threads share whichever result was
 * stored first.
 */
package gnu.trove.f.a;

import gnu.trove.f.linkage.n;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class m extends n {

    /**
     * The same table handed to the superclass; iterator, a and b all work on it directly.
     */
    final j table;

    protected m(final j table) {
        super(table);
        this.table = table;
    }

    @Override
    public Iterator iterator() {
        // Each call builds a new iterator over the live table, so iterators do not share position.
        return new gnu.trove.d.a.a<>(table);
    }

    @Override
    public boolean a(final Object key) {
        // A key counts as present when the char the linked lookup returns for it differs from
        // table.t.
        return table.t != lookupSlot(table, key);
    }

    @Override
    public boolean b(final Object key) {
        // The result is whatever the linked removal target reports.
        return removeKey(table, key);
    }

    // Decodes the owner class, method name and descriptor from the encoded data and links a constant call site to it.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded) {
        int index = 0;
        Object value = null;
        int state = 0;
        Exception failure = null;
        // The loop body runs at most once: state becomes 2 before any work, so the continue in the
        // catch leaves the loop and falls through to the BootstrapMethodError.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key packs the first eight characters of name into four ints, two chars each,
                // with the higher-index char in the upper 16 bits; a name shorter than eight
                // characters throws here and ends in the error below.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // The four mixing words advance by 48 rounds at positions 0, 8, 16 and so on,
                    // and carry over between blocks, so each block of eight chars gets new values.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0-3 and 4-7 of a block use the same words: h0 and h2 give their
                    // upper 16 bits, h1 and h3 their lower 16 bits, truncated to a char before the
                    // XOR.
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
                // The decoded array holds a selector char, the owner name length n, the owner name
                // at 2..n+1, the method name length at n+2, the name from n+3 and the descriptor
                // in the rest; with n=5 and a name length of 3 the name sits at 8..10 and the
                // descriptor starts at 11.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // That selector value picks a static lookup; any other value picks a virtual one,
                // whose handle takes the receiver as its first parameter.
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), m.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), m.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call type and throws if no
                // conversion exists, which ends in the error below.
                handle = found.asType(type);
            } catch (final Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    private static char lookupSlot(final Object arg0, final Object arg1) {
        // Cell 0 caches the linked site, or its LinkageError, for this lookup.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(0, CallSiteCell.linkSite(findBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", slotType(), ""), null);
            } catch (final LinkageError error) {
                cell = CallSiteCell.store(0, null, error);
            }
        }
        try {
            // The char cast and the Object parameters make the invokeExact call type
            // (Object,Object)char, which must equal slotType exactly; linkSite has already checked
            // the target against it.
            return (char) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable t) {
            throw CallSiteCell.<RuntimeException>rethrow(t);
        }
    }

    private static boolean removeKey(final Object arg0, final Object arg1) {
        // Cell 2 caches the removal site the same way cell 0 does for lookups.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(2, CallSiteCell.linkSite(findBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", removeType(), ""), null);
            } catch (final LinkageError error) {
                cell = CallSiteCell.store(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable t) {
            throw CallSiteCell.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both linking paths.
     */
    private static MethodHandle findBootstrap() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(m.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException reflective) {
                // Reflective lookup failures become LinkageErrors so the cell can cache and
                // rethrow them like any other link failure.
                cell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(reflective));
            } catch (final LinkageError error) {
                cell = CallSiteCell.store(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // findStatic needs this to equal the bootstrap method's declared parameter and return
        // types exactly.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType removeType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static MethodType slotType() {
        return MethodType.methodType(char.class, Object.class, Object.class);
    }

    private static final class CallSiteCell {

        final Object value;

        final LinkageError error;

        /**
         * Slot 0 is the lookup site, slot 1 the bootstrap handle and slot 2 the removal site.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        CallSiteCell(final Object object, final LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static CallSiteCell store(final int index, final Object site, final LinkageError error) {
            // compareAndSet only replaces null, so the first stored result wins; reading the slot
            // back returns that winner even when this thread lost the race.
            cells.compareAndSet(index, null, new CallSiteCell(site, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every use, so a site that failed to link
                // never retries.
                throw error;
            } else {
                return value;
            }
        }

        static Object linkSite(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, because arguments arrive as lookup,
                // name, type, extra data.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error error) {
                // Errors pass through unchanged, so a LinkageError reaches the caller's catch and
                // is cached; other throwables are wrapped.
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object linkConstant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // A bootstrap must take at least a lookup and one more argument, with the lookup
                // first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of class arguments[2] checks it
                // against that class before returning it.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                // The checks run in order and the last match wins, with
                // IncompatibleClassChangeError as the fallback for other reflective failures.
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                // The original cause is kept when there is one; otherwise the reflective exception
                // itself becomes the cause.
                error.initCause(exception.getCause() != null ? exception.getCause() : exception);
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }

    }
}
