/*
 * A mutable map entry with a `Long` key and a `Long` value, created by the `cQ` iterator. It keeps
 * the value it was created with in `a` and the current value in `d`. `setValue` updates `d` and
 * writes through to the collection shared with the iterator. `equals` compares the key and the
 * current value against any `Map.Entry`. `hashCode` and the write-through go through call sites
 * that `fj` links lazily and caches in `cells`.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

////////////////////////////////////////////////////////////////////////////////
class cR implements Map.Entry {
////////////////////////////////////////////////////////////////////////////////


    // Fields

    final cQ c;

    /**
     * Value given at construction; it stays fixed after `setValue`, whereas `d` changes.
     */
    final Long a;
    final Long b;

    /**
     * Current value, which `equals`, `getValue` and `hashCode` use; it may be null.
     */
    private Long d;

    // Constructors

    cR(cQ iterator, java.lang.Long value, java.lang.Long key) {
        this.c = iterator;
        this.a = value;
        this.b = key;
        // Starts equal to the constructed value until `setValue` replaces it.
        this.d = this.a;
    }

    // Methods

    @Override public boolean equals(Object object) {
        // Uses `Objects.equals`, so a null key or value matches only a null on the other entry.
        // Any `Map.Entry` implementation can compare equal, not just `cR`.
        return object instanceof Map.Entry
            && java.util.Objects.equals(((Map.Entry)object).getKey(), this.b)
            && java.util.Objects.equals(((Map.Entry)object).getValue(), this.d);
    }

    public Long a() {
        return this.b;
    }

    public Long b() {
        return this.d;
    }

    @Override public Object getKey() {
        return a();
    }

    @Override public Object getValue() {
        return b();
    }

    @Override public int hashCode() {
        // Sum of the results from the cell 0 site for the key and the cell 2 site for the current
        // value. Integer overflow wraps, following Java int rules.
        return site$0(this.b) + site$1(this.d);
    }

    public Long a(Long value) {
        // The local value is updated before the write-through call, so it stays changed even if
        // that call throws.
        this.d = value;
        // Passes the collection reached through the iterator, plus the key and the new value, to
        // the cell 3 site; its `Long` result is what `setValue` returns.
        return site$2(this.c.a.a, this.b, value);
    }

    @Override public Object setValue(Object value) {
        // A non-`Long` argument fails this cast with `ClassCastException` before any state
        // changes.
        return a((Long) value);
    }

    // invokedynamic support

    // Decodes the owner class, method name and descriptor of the call target from dynamicData
    private static Object fj(
            final java.lang.invoke.MethodHandles.Lookup lookup,
            final String callType,
            final java.lang.invoke.MethodType invokedType,
            final String dynamicData
    ) {
        Exception exception = null;
        java.lang.invoke.MethodHandle handle = null;

        fallback: {

            // A single pass, as in the iterator's linker: the check after the catch exits once
            // pass 0 ends.
            search: for (int top = 0; ; ++top) {
                try {
                    switch (top) {
                        case 0: {
                            int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
                            // The key words come from chars 0 to 7 of `callType`, and each block
                            // of 8 data chars gets 48 mixing rounds before its mask is applied.
                            final int k[] = {
                                    callType.toCharArray()[1] << 16 | callType.toCharArray()[0] << 0,
                                    callType.toCharArray()[3] << 16 | callType.toCharArray()[2] << 0,
                                    callType.toCharArray()[5] << 16 | callType.toCharArray()[4] << 0,
                                    callType.toCharArray()[7] << 16 | callType.toCharArray()[6] << 0,
                            };
                            final char cs[] = dynamicData.toCharArray();

                            for (int n = 0, max = cs.length; n < max; n += 1) {
                                if (n % 8 == 0) {
                                    for (int round = 0; round <= 47; round += 1) {
                                        h1 += h0 + (h0 << 6 ^ h0 >> 8) + (k[round % 4] + round);
                                        h0 += h1 + (h1 << 6 ^ h1 >> 8) + (k[round % 4] + round);
                                        h3 += h2 + (h2 << 6 ^ h2 >> 8) + (k[round % 4] + round);
                                        h2 += h3 + (h3 << 6 ^ h3 >> 8) + (k[round % 4] + round);
                                    }
                                }

                                switch (n % 8) {
                                    case 0: cs[n] ^= h0 >> 16; break;
                                    case 1: cs[n] ^= h1 >> 0;  break;
                                    case 2: cs[n] ^= h2 >> 16; break;
                                    case 3: cs[n] ^= h3 >> 0;  break;
                                    case 4: cs[n] ^= h0 >> 16; break;
                                    case 5: cs[n] ^= h1 >> 0;  break;
                                    case 6: cs[n] ^= h2 >> 16; break;
                                    case 7: cs[n] ^= h3 >> 0;  break;
                                }
                            }

                            // The owner name length is in `cs[1]` and the name begins at index 2;
                            // the method name length follows it at `cs[cs[1] + 2]`.
                            final Class owner = Class.forName(new String(cs, 2, cs[1]));

                            // The descriptor starts at `cs[1] + L + 3`, where L is the name
                            // length, and takes the remaining chars; a first char of 184 selects a
                            // static lookup.
                            handle = cs[0] == 184 ? lookup.findStatic(
                                    owner,
                                    new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                                    java.lang.invoke.MethodType.fromMethodDescriptorString(
                                            new String(cs, cs[1] + 1 + cs[cs[1] + 2] + 2, cs.length - (cs[1] + 1 + cs[cs[1] + 2] + 2)),
                                            cR.class.getClassLoader()
                                    )
                            ) : lookup.findVirtual(
                                    owner,
                                    new String(cs, cs[1] + 3, cs[cs[1] + 2]),
                                    java.lang.invoke.MethodType.fromMethodDescriptorString(
                                            new String(cs, cs[1] + 1 + cs[cs[1] + 2] + 2, cs.length - (cs[1] + 1 + cs[cs[1] + 2] + 2)),
                                            cR.class.getClassLoader()
                                    )
                            );
                            break;
                        }
                    }

                    // The target is adapted to the helper's declared type, so the exact invocation
                    // below matches.
                    handle = handle.asType(invokedType);
                    break search;
                } catch (Exception ex) {
                    exception = ex;
                }
                // Stored failures are not retried; control moves on to the error check.
                if (top == 0) break;
            }

            break fallback;
        }

        // Every failure becomes a `BootstrapMethodError`, and the caught cause is not included.
        if (exception != null) throw new BootstrapMethodError();
        return new java.lang.invoke.ConstantCallSite(handle);
    }

    // Helper methods

    private static int site$0(Object entry) {
        CallSite site = cells.get(0);
        if (site == null) {
            // Cell 0 holds the int-returning site applied to the key in `hashCode`;
            // `compareAndSet` keeps the first stored site if several threads race.
            cells.compareAndSet(0, null, (CallSite) fj(
                    MethodHandles.lookup(), "", MethodType.methodType(
                            int.class,
                            new Class<?>[] {
                                    java.lang.Object.class,
                            }
                    ), ""
            ));
            // Reading the cell again makes every thread use the single stored site.
            site = cells.get(0);
        }
        try {
            // The `int` cast fixes the exact return type that `invokeExact` requires.
            return (int) site.getTarget().invokeExact(entry);
        } catch (Throwable thrown) {
            throw pass(thrown);
        }
    }

    private static int site$1(Object entry) {
        CallSite site = cells.get(2);
        if (site == null) {
            cells.compareAndSet(2, null, (CallSite) fj(
                    MethodHandles.lookup(), "", MethodType.methodType(
                            int.class,
                            new Class<?>[] {
                                    java.lang.Object.class,
                            }
                    ), ""
            ));
            site = cells.get(2);
        }
        try {
            return (int) site.getTarget().invokeExact(entry);
        } catch (Throwable thrown) {
            throw pass(thrown);
        }
    }

    private static Long site$2(Object entry, Object key, Object value) {
        // Cell 3 holds the write-through site, typed (`Object`, `Object`, `Object`) returning
        // `Long`.
        CallSite site = cells.get(3);
        if (site == null) {
            cells.compareAndSet(3, null, (CallSite) fj(
                    MethodHandles.lookup(), "", MethodType.methodType(
                            java.lang.Long.class, new Class<?>[] {
                                    java.lang.Object.class,
                                    java.lang.Object.class,
                                    java.lang.Object.class,
                            }
                    ), ""
            ));
            site = cells.get(3);
        }
        try {
            // Key and value are passed as `Object`, so they match the site type exactly when
            // invoked.
            return (Long) site.getTarget().invokeExact(entry, key, value);
        } catch (Throwable thrown) {
            throw pass(thrown);
        }
    }

    // Rethrows the target's throwable unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        // Lets the target's throwable, checked or not, propagate as is through the helpers.
        throw (T) thrown;
    }

    // Call sites are linked lazily on first use
    private static final AtomicReferenceArray<CallSite> cells = new AtomicReferenceArray<CallSite>(4);
}
