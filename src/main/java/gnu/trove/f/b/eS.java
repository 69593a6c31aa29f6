/*
 * Feeds the arguments of each call to a into a shared StringBuilder through method handles that
 * are linked on first use. Each call to a makes up to four helper calls: one skipped on the very
 * first call, then one with key, one more, and one with value. Each helper finds its call site in
 * a five-slot cache and builds it through bootstrap when the slot is empty. bootstrap decodes a
 * packed string into an owner class, member name and descriptor, and binds them as a constant call
 * site. A link result or link failure, once stored, is reused by every later call to that helper.
 */
package gnu.trove.f.b;

import gnu.trove.map.hash.THashMap;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class eS implements gnu.trove.g.ai {

    /**
     * Stays true only until the first call to a, so appendSeparator runs before every pair except
     * the first; three calls to a run it twice.
     */
    private boolean first;

    /**
     * Passed as the first argument to every helper, so all output lands here; the StringBuilder
     * each helper returns is ignored.
     */
    final StringBuilder builder;
    final THashMap parent;

    eS(THashMap container, StringBuilder builder) {
        this.parent = container;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean a(Object key, Object value) {
        if (first) {
            first = false;
        } else {
            appendSeparator(builder, bX$dz.y(""));
        }

        appendKey(builder, key);
        appendSeparatorTail(builder, bX$dz.y(""));
        appendValue(builder, value);

        // Returns true for every pair, whatever the helpers produced.
        return true;
    }

    /**
     * Decodes encoded with a keystream built from name, parses the result into a member reference,
     * and wraps the resolved handle in a ConstantCallSite adapted to type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        boolean attempted = false;

        // The body runs only once, because attempted is set before any work. After an exception,
        // continue ends the loop and reaches the BootstrapMethodError, which carries no cause.
        while (!attempted) {
            MethodHandle target;
            try {
                attempted = true;

                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;

                // The call-site name supplies the key for decoding the packed owner, member name and descriptor
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two name characters, with the higher-index character in the
                // upper 16 bits. A name shorter than eight characters throws here and ends in
                // BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // All four states start at zero and advance 48 rounds before each block of
                    // eight characters, so the keystream for a later block depends on every round
                    // run before it.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Even positions XOR with the upper 16 bits of state0 or state2, and odd
                    // positions with the low 16 bits of state1 or state3, because the char cast
                    // truncates. Positions 4 to 7 reuse the same values as positions 0 to 3.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (state0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (state1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (state2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (state3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (state0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (state1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (state2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (state3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }

                // The decoded layout is a tag, an owner length, the owner, a name length, the
                // name, then the descriptor up to the end. For example, with data[1] = 5 the owner
                // is chars 2 to 6 and the name length sits at index 7. With a name length of 3 the
                // name is chars 8 to 10 and the descriptor starts at 11, which is 5 + 3 + 3.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                String memberName = new String(data, data[1] + 3, data[data[1] + 2]);
                String descriptor = new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3));

                MethodHandle resolved;
                switch (data[0]) {
                    // invokestatic opcode
                    case 184:
                        // The descriptor's types are resolved through this class's loader.
                        resolved = lookup.findStatic(owner, memberName, MethodType.fromMethodDescriptorString(descriptor, eS.class.getClassLoader()));
                        break;
                    // Any tag other than 184 is looked up as a virtual method.
                    default:
                        resolved = lookup.findVirtual(owner, memberName, MethodType.fromMethodDescriptorString(descriptor, eS.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call-site type. An incompatible shape throws
                // here and ends in BootstrapMethodError.
                target = resolved.asType(type);
            } catch (Exception exception) {
                continue;
            }
            return new ConstantCallSite(target);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Uses cache slot 0. The call site is linked once, and the link outcome, success or
     * LinkageError, is kept for every later call.
     */
    private static StringBuilder appendSeparator(Object p0, Object p1) {
        final LinkageCell precomputed = LinkageCell.cells.get(0);
        LinkageCell holder = null;

        if (precomputed == null) {
            try {
                // If two threads race, store keeps whichever cell arrived first, and both threads
                // use that one.
                holder = LinkageCell.store(0, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType(), ""), null);
            } catch (LinkageError linkageError) {
                holder = LinkageCell.store(0, null, linkageError);
            }
        } else {
            holder = precomputed;
        }

        try {
            // invokeExact needs the exact type (Object, Object)StringBuilder, which siteType
            // supplies and link has checked; the cast is part of that exact match.
            return (StringBuilder) ((CallSite) holder.target()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            // Whatever the target throws, checked exceptions included, propagates unchanged.
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap. A failed lookup becomes a LinkageError through
     * failureOf, so target() rethrows it on every call.
     */
    private static MethodHandle bootstrapHandle() {
        final LinkageCell precomputed = LinkageCell.cells.get(1);
        LinkageCell holder = null;

        if (precomputed == null) {
            try {
                holder = LinkageCell.store(1, MethodHandles.lookup().findStatic(eS.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                holder = LinkageCell.store(1, null, LinkageCell.failureOf(ex));
            } catch (LinkageError linkageError) {
                holder = LinkageCell.store(1, null, linkageError);
            }
        } else {
            holder = precomputed;
        }

        return (MethodHandle) holder.target();
    }

    /**
     * Matches bootstrap's parameter list, so findStatic can resolve it.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };

        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        final Class<?>[] parameters = { Object.class, Object.class };

        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same pattern as appendSeparator, using slot 2; each slot links independently.
     */
    private static StringBuilder appendKey(Object p0, Object p1) {
        final LinkageCell precomputed = LinkageCell.cells.get(2);
        LinkageCell holder = null;

        if (precomputed == null) {
            try {
                holder = LinkageCell.store(2, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType(), ""), null);
            } catch (LinkageError linkageError) {
                holder = LinkageCell.store(2, null, linkageError);
            }
        } else {
            holder = precomputed;
        }

        try {
            return (StringBuilder) ((CallSite) holder.target()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Same pattern, using slot 3.
     */
    private static StringBuilder appendSeparatorTail(Object p0, Object p1) {
        final LinkageCell precomputed = LinkageCell.cells.get(3);
        LinkageCell holder = null;

        if (precomputed == null) {
            try {
                holder = LinkageCell.store(3, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType(), ""), null);
            } catch (LinkageError linkageError) {
                holder = LinkageCell.store(3, null, linkageError);
            }
        } else {
            holder = precomputed;
        }

        try {
            return (StringBuilder) ((CallSite) holder.target()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Same pattern, using slot 4.
     */
    private static StringBuilder appendValue(Object p0, Object p1) {
        final LinkageCell precomputed = LinkageCell.cells.get(4);
        LinkageCell holder = null;

        if (precomputed == null) {
            try {
                holder = LinkageCell.store(4, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType(), ""), null);
            } catch (LinkageError linkageError) {
                holder = LinkageCell.store(4, null, linkageError);
            }
        } else {
            holder = precomputed;
        }

        try {
            return (StringBuilder) ((CallSite) holder.target()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static final class LinkageCell {

        /**
         * Slots 0, 2, 3 and 4 hold call sites and slot 1 holds the bootstrap handle. A slot is
         * written once and never cleared.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int index, Object target, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, and the re-read returns the winning
            // cell.
            cells.compareAndSet(index, null, new LinkageCell(target, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call instead of retrying the link.
         */
        Object target() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * parameters follows the bootstrap signature (lookup, name, type, encoded), so
         * parameters[2] is the expected call-site type.
         */
        static Object link(MethodHandle bootstrapMethod, Object... parameters) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(parameters);

                if (!(callSite instanceof CallSite)) {
                    // Anything the bootstrap returns that is not a CallSite is rejected before its
                    // target type is checked.
                    throw new ClassCastException();
                }

                if (!((CallSite) callSite).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error e) {
                // Errors pass through as they are, while other throwables are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It then runs
         * the result through identity on the class in parameters[2], which checks and converts it
         * to that type.
         */
        static Object constantOf(MethodHandle bootstrapMethod, Object... parameters) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) (parameters[2])).invoke(bootstrapMethod.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception maps to a matching
         * error, with IncompatibleClassChangeError as the default; the later checks override the
         * earlier ones.
         */
        static LinkageError failureOf(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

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

            // The cause is the underlying cause when there is one, and otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked throwable escape without being declared. The
         * RuntimeException return type lets callers write throw rethrow(ex).
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
