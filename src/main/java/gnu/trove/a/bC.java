/*
 * Iterates the entries of the bB view by walking a cursor of type J taken from the backing object.
 * Each step builds one bD entry from the cursor's current raw float key and value. A raw key equal
 * to the value ck_ returns on the backing object is reported as a null key; any other key is boxed
 * into a Float through a call site linked on first use. dJ builds that site's target by decoding
 * an encoded owner, name and descriptor, and Linkage$ caches both the linked site and the
 * bootstrap handle. hasNext and remove go straight to the cursor.
 */
package gnu.trove.a;

import gnu.trove.d.J;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps no state beyond the view and its cursor, so the entry order and the effect of remove
 * follow the cursor.
 */
class bC implements Iterator {
    /**
     * The cursor over the backing object; this iterator owns it and never replaces it.
     */
    private final J b;
    /**
     * The view this iterator came from; a.a is the owner passed to the linked call.
     */
    final bB a;

    bC(bB entrySet) {
        this.a = entrySet;
        // Each iterator gets its own cursor, created once here from the same backing object whose
        // size the view reports.
        this.b = entrySet.a.b.cn_();
    }

    public Map.Entry a() {
        // c runs first on every call, and key and value are read only after it. No hasNext check
        // guards it, so a call to next past the end is left to c.
        this.b.c();
        float rawKey = this.b.a();
        // The test uses float ==, so a NaN marker never matches and NaN keys are always boxed,
        // while -0.0f and 0.0f count as equal. A match yields null without making the linked call.
        Float key = rawKey == this.a.a.b.ck_() ? null : site$0(this.a.a, rawKey);
        Object value = this.b.co_();
        // bD receives this iterator, the value and the possibly null key, in that order.
        return new bD(this, value, key);
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.b.hasNext();
    }

    @Override // java.util.Iterator
    public void remove() {
        // Removal goes straight to the cursor, so whatever rules apply to calling it before next
        // or twice in a row are the cursor's own.
        this.b.remove();
    }

    @Override // java.util.Iterator
    public Object next() {
        // Only forwards to a, which does the work and returns the entry.
        return a();
    }

    // Decodes the target owner, name and descriptor, then binds a constant call site to that method.
    private static Object dJ(MethodHandles.Lookup lookup, String bootstrapDescriptor, MethodType bootstrapSiteType, String encodedTarget) {
        int unusedOffset = 0;
        Object unusedBootstrapResult = null;
        // state is 2 once the try begins, so the body runs at most once, and any exception exits
        // through continue.
        int state = 0;
        Exception saved = null;
        while (state == 0) {
            MethodHandle boundHandle;
            try {
                state = 2;
                int k = 0;
                int c1 = 0;
                int c2 = 0;
                int c3 = 0;
                // The key packs the first eight descriptor chars two per int, with the higher
                // index in the upper half; fewer chars throw and end in BootstrapMethodError.
                char[] descriptorChars = bootstrapDescriptor.toCharArray();
                int[] key = {descriptorChars[1] << 16 | descriptorChars[0], descriptorChars[3] << 16 | descriptorChars[2], descriptorChars[5] << 16 | descriptorChars[4], descriptorChars[7] << 16 | descriptorChars[6]};
                char[] cipher = encodedTarget.toCharArray();
                int length = cipher.length;
                // Every eighth char, 48 rounds mix the four accumulators with key[r % 4] + r. Each
                // char is then XORed with the accumulator chosen by i % 8, using the upper halves
                // of k and c2 and the lower halves of c1 and c3.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            c1 += k + (k << 6 ^ k >> 8) + (key[r % 4] + r);
                            k += c1 + (c1 << 6 ^ c1 >> 8) + (key[r % 4] + r);
                            c3 += c2 + (c2 << 6 ^ c2 >> 8) + (key[r % 4] + r);
                            c2 += c3 + (c3 << 6 ^ c3 >> 8) + (key[r % 4] + r);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            cipher[i] = (char) (cipher[i] ^ (k >> 16));
                            break;
                        case 1:
                            cipher[i] = (char) (cipher[i] ^ c1);
                            break;
                        case 2:
                            cipher[i] = (char) (cipher[i] ^ (c2 >> 16));
                            break;
                        case 3:
                            cipher[i] = (char) (cipher[i] ^ c3);
                            break;
                        case 4:
                            cipher[i] = (char) (cipher[i] ^ (k >> 16));
                            break;
                        case 5:
                            cipher[i] = (char) (cipher[i] ^ c1);
                            break;
                        case 6:
                            cipher[i] = (char) (cipher[i] ^ (c2 >> 16));
                            break;
                        case 7:
                            cipher[i] = (char) (cipher[i] ^ c3);
                            break;
                        default:
                            break;
                    }
                }
                // char 1 gives the owner name length, and the name length sits right after the
                // owner name, followed by the name and then the descriptor. An owner length of 5,
                // for example, places the name length at index 7.
                Class<?> cls = Class.forName(new String(cipher, 2, cipher[1]));
                MethodHandle methodHandle;
                switch (cipher[0]) {
                    case '\u00b8':
                        methodHandle = lookup.findStatic(cls, new String(cipher, cipher[1] + 3, cipher[cipher[1] + 2]), MethodType.fromMethodDescriptorString(new String(cipher, cipher[1] + cipher[cipher[1] + 2] + 3, cipher.length - (cipher[1] + cipher[cipher[1] + 2] + 3)), bC.class.getClassLoader()));
                        break;
                    default:
                        methodHandle = lookup.findVirtual(cls, new String(cipher, cipher[1] + 3, cipher[cipher[1] + 2]), MethodType.fromMethodDescriptorString(new String(cipher, cipher[1] + cipher[cipher[1] + 2] + 3, cipher.length - (cipher[1] + cipher[cipher[1] + 2] + 3)), bC.class.getClassLoader()));
                        break;
                }
                // Adapts to the requested site type, which Linkage$.site then requires to be
                // equal.
                boundHandle = methodHandle.asType(bootstrapSiteType);
            } catch (Exception e) {
                saved = e;
                continue;
            }
            return new ConstantCallSite(boundHandle);
        }
        Exception unusedSaved = saved;
        // No cause is attached to this error.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 once with the type from type$1 (owner and primitive float in, Float out), then
     * calls it. A linking error is cached and rethrown on each later call.
     */
    private static Float site$0(Object obj, float f) {
        Float result;
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError cause) {
                linkage = Linkage$.keep(0, null, cause);
            }
        }
        try {
            // The argument and return types here must match the site type exactly for invokeExact.
            result = (Float) ((CallSite) linkage.get()).getTarget().invokeExact(obj, f);
        } catch (Throwable thrown) {
            // Rethrows the target's own throwable unchanged.
            throw Linkage$.pass(thrown);
        }
        return result;
    }

    /**
     * Slot 1 caches the static bootstrap handle found by the type$0 signature. Reflective failures
     * are converted by failure, so they are cached like linking errors.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(bC.class, "", type$0()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(cause));
            } catch (LinkageError cause2) {
                linkage = Linkage$.keep(1, null, cause2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        // The float parameter stays primitive, and boxing happens in the linked target.
        return MethodType.methodType(Float.class, new Class<?>[]{Object.class, Float.TYPE});
    }

    // Holds each linked call site, or the error from linking it, once per slot.
    private static final class Linkage$ {
        /**
         * Slot 0 is the boxing site and slot 1 the bootstrap handle, hence a length of 2.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError cause) {
            this.value = value;
            this.error = cause;
        }

        static Linkage$ keep(int cell, Object value, LinkageError cause) {
            // Only the first stored result survives a race, and every caller reads back that same
            // entry.
            cells.compareAndSet(cell, null, new Linkage$(value, cause));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call; linking is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... constants) {
            try {
                // The constants are lookup, name, site type and extra string; index 2 is compared
                // with the target type below.
                Object attached = bootstrapMethod.invokeWithArguments(constants);
                if (!(attached instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) attached).getTarget().type().equals(constants[2])) {
                    return attached;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                // Errors pass through as they are; any other throwable, including the two thrown
                // above, is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... constants) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) constants[2]).invoke(bootstrapMethod.invokeWithArguments(constants));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException underlying) {
            // An existing LinkageError cause is returned directly.
            if (underlying.getCause() instanceof LinkageError) {
                return (LinkageError) underlying.getCause();
            }
            // Falls back to IncompatibleClassChangeError, which is replaced for access, method and
            // field failures with the message kept.
            LinkageError converted = new IncompatibleClassChangeError(underlying.getMessage());
            if (underlying instanceof IllegalAccessException) {
                converted = new IllegalAccessError(underlying.getMessage());
            }
            if (underlying instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(underlying.getMessage());
            }
            if (underlying instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(underlying.getMessage());
            }
            // Uses the original cause if present, otherwise the reflective exception.
            converted.initCause(underlying.getCause() != null ? underlying.getCause() : underlying);
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Because of erasure, any throwable escapes unchanged, and the RuntimeException return
            // type just allows throw pass(t).
            throw (T) t;
        }
    }
}
