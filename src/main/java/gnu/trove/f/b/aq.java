/*
 * Reads the short at the inherited position c in the parent's array v, and removes that position
 * on request. Removal first compares the field b with an int fetched for a, and throws
 * ConcurrentModificationException on a mismatch. Every outside call in remove goes through a
 * private helper. Each helper builds a call site on first use by invoking this class's decoding
 * bootstrap method directly, then caches the site, or the linkage error, in CallLinkage.cells.
 * Slots 0, 2, 3 and 4 hold the helpers' sites, and slot 1 holds the bootstrap handle.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aq extends gnu.trove.c.a.J
                        implements gnu.trove.d.ar
{
    /**
     * Parent whose array v supplies the value in a() and which remove passes to removeAt along
     * with the position c.
     */
    final am d;

    aq(am parent, gnu.trove.c.a.ab hash)
    {
        super(hash);
        this.d = parent;
    }

    @Override
    public short a()
    {
        b();
        // The inherited c must be a valid index into the parent's v here, or the read throws
        // ArrayIndexOutOfBoundsException.
        return d.v[c];
    }

    @Override
    public void remove()
    {
        // The check runs before anything is locked, so a mismatch leaves the parent untouched.
        if (b != getModCount(a)) throw new ConcurrentModificationException();
        // lockForRemove sits inside the try, so the finally's setLocked(a, false) runs even when
        // locking or removeAt throws.
        try {
            lockForRemove(a);
            removeAt(d, c);
        } finally {
            setLocked(a, false);
        }
        // This line is reached only after removeAt returns normally, so a failed removal leaves b
        // unchanged.
        b--;
    }

    // Decodes the target class, method name and descriptor from the encoded payload, keyed by the call site name.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // attempted turns true at the top of the body, so the loop body runs once. Success returns
        // a ConstantCallSite. Any exception jumps to the loop test, which exits and throws the
        // BootstrapMethodError below.
        boolean attempted = false;
        Exception failure = null;
        while (!attempted) {
            MethodHandle target;
            try {
                attempted = true;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key packs the name's first eight chars two per int, with the odd-indexed
                // char in the high 16 bits: chars 'a' (0x61) and 'b' (0x62) give 0x00620061. A
                // shorter name throws inside the try and so ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // the key stream is advanced every eight characters
                    if (i % 8 == 0) {
                        // The 48 rounds keep stirring the same four accumulators, which are never
                        // reset. Each block of eight chars therefore gets a fresh stream that
                        // depends on every earlier refresh.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0–3 and 4–7 of a block use the same words: the high halves of mixA
                    // and mixC, and, after the char cast, the low halves of mixB and mixD. Since
                    // this is XOR with a stream fixed by the name, running it twice restores the
                    // input.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (mixA >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (mixB ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (mixC >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (mixD ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (mixA >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (mixB ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (mixC >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (mixD ^ chars[i]);
                            break;
                        // Unreachable, because i is never negative and i % 8 is always 0 to 7.
                        default:
                            break;
                    }
                }
                // With n = chars[1], the class name is chars 2 to n+1. chars[n+2] is the
                // method-name length m, the name follows at n+3, and the rest is the descriptor.
                // For n = 5 and m = 3, the name sits at 8–10 and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // 0xB8 is the invokestatic opcode; anything else is looked up as a virtual method
                switch (chars[0]) {
                    case '\u00b8':
                        // The descriptor's types resolve through this class's loader, while access
                        // checks use the caller's lookup.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aq.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aq.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested type, for example by casting an Object
                // receiver to the owner. An incompatible type throws WrongMethodTypeException,
                // which the catch turns into the failure path.
                target = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses the slot-0 site of type (Object)int. invokeExact needs the int cast and the Object
     * argument to match that type exactly.
     */
    private static int getModCount(Object hash) {
        CallLinkage linked = CallLinkage.cells.get(0);
        // Two threads can both find the slot empty and both build a site. keep stores only the
        // first, and both then use the stored one.
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getModCountType(), ""), null);
            } catch (LinkageError error) {
                // The error is cached as well, so every later call rethrows it from get() instead
                // of relinking.
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Each helper reaches this only while its own slot is empty, so the handle is fetched at most
     * until one lookup result is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(aq.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like any other linkage error.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType getModCountType() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    /**
     * Slot-2 site of type (Object)void, which remove calls on a before removeAt.
     */
    private static void lockForRemove(Object hash) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lockForRemoveType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(hash);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType lockForRemoveType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    /**
     * Slot-3 site of type (Object,int)void, which receives the parent d and the position c.
     */
    private static void removeAt(Object map, int index) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(map, index);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Integer.TYPE});
    }

    /**
     * Slot-4 site of type (Object,boolean)void. remove calls it only from its finally block, with
     * false.
     */
    private static void setLocked(Object hash, boolean value) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setLockedType(), ""), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(hash, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType setLockedType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Boolean.TYPE});
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class CallLinkage
    {
        /**
         * One slot for each index 0 to 4 used above. Once a slot holds an entry, nothing replaces
         * it.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        /**
         * keep receives either a value with a null error or a null value with an error, so get()
         * either returns or throws.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet stores only into an empty slot. Reading the slot back returns
            // whichever entry won, so a losing thread's entry is discarded.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return (CallLinkage)cells.get(cell);
        }

        Object get()
        {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the expected MethodType. A bootstrap result that is not a CallSite, or
         * whose target type differs, is rejected. Errors pass through unchanged, and anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // Requires at least two parameters with Lookup first, then casts the bootstrap's
                // result through an identity handle for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The cast to T is erased, so any Throwable escapes undeclared. The RuntimeException
            // return type only lets callers write throw pass(...).
            throw (T)thrown;
        }
    }
}
