/*
 * Hands each long it receives, together with a caller-supplied StringBuilder, to a lazily linked
 * call site, and before every value except the first it also passes a separator string from
 * bX$dz.y. Each site$ method reads its slot in Linkage$.cells and, on first use, links it by
 * running the ZQ bootstrap (reached through handle$0) with this class's lookup. It then invokes
 * the cached target. A linking failure is stored in the slot as well, so later calls rethrow that
 * same error rather than retrying. The builder and the first-value flag belong to one instance, so
 * one instance serves one sequence of values.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class iR implements gnu.trove.g.aa {

  final iQ b;
  /**
   * True until the first value arrives; it decides whether a separator goes in before the value.
   */
  private boolean c;
  /**
   * Builder that every call writes into; the caller keeps its own reference and reads the result
   * afterwards.
   */
  final java.lang.StringBuilder a;

  iR(iQ keySet, java.lang.StringBuilder builder) {
    b = keySet;
    a = builder;
    // Starting true means the first value gets no leading separator.
    c = true;
  }

  /**
   * Always returns true, so a caller that stops when its procedure returns false never stops
   * early. For values 3 then 7, the first call only clears c and passes 3, and the second passes
   * the separator and then 7.
   */
  @Override
  public boolean a(long paramLong) {
    if (c) {
        c = false;
    } else {
        site$0(a, bX$dz.y(""));
    }

    site$1(a, paramLong);
    return true;
  }

    // Decodes the owner class, method name and descriptor of an invokedynamic target from spec.
    private static java.lang.Object ZQ(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String spec) {
        int counter = 0;
        java.lang.Object result = null;
        // Each attempt sets state to 2 before doing any work, so the loop body runs at most once;
        // a caught exception leaves the loop and ends in BootstrapMethodError.
        int state = 0;
        java.lang.Exception failure = null;

        while (state == 0) {
            java.lang.invoke.MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key comes from the first eight chars of name, two chars per int with the
                // higher index in the upper 16 bits; a shorter name throws, and that is caught
                // below.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                char[] data = spec.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    // The key stream is remixed every eight characters.
                    if (index % 8 == 0) {
                        // For each block of eight chars, 48 rounds mix the pairs (mixA, mixB) and
                        // (mixC, mixD), with key words taken in turn by round % 4.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Positions 0 and 4 use the upper half of mixA, 2 and 6 the upper half of
                    // mixC, and 1, 5, 3 and 7 use the low 16 bits of mixB or mixD that the char
                    // cast keeps; XOR with the same stream reverses itself.
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (mixA >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (mixB ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (mixC >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (mixD ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (mixA >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (mixB ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (mixC >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (mixD ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }

                // The decoded layout is: data[0] gives the kind, data[1] the owner-name length n,
                // then the owner name, then a name length m at n+2, the method name, and the
                // descriptor to the end. For n=5 and m=3, the owner is at 2..6, m at 7, the name
                // at 8..10 and the descriptor from 11.
                Class owner = java.lang.Class.forName(new java.lang.String(data, 2, data[1]));
                java.lang.invoke.MethodHandle resolved;
                switch (data[0]) {
                    case '\u00b8':
                        resolved = lookup.findStatic(owner, new java.lang.String(data, data[1] + 3, data[data[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), iR.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new java.lang.String(data, data[1] + 3, data[data[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), iR.class.getClassLoader()));
                        break;
                }

                // asType adapts the found handle to the call site's type, for example
                // (Object,long)StringBuilder for site$1, and throws if it cannot.
                handle = resolved.asType(type);
            } catch (java.lang.Exception caught) {
                failure = caught;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(handle);
        }

        java.lang.Exception lastFailure = failure;
        // Any failure in decoding, class loading, lookup or adaptation ends here.
        throw new java.lang.BootstrapMethodError();
    }

    /**
     * Uses slot 0; the first call links it with type$1, and a LinkageError during linking is kept
     * so each later call rethrows it.
     */
    private static java.lang.StringBuilder site$0(java.lang.Object target, java.lang.Object value) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (Object,Object)StringBuilder, which the Object
            // parameters and the cast supply.
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (java.lang.Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to the static method of iR whose signature matches type$0, the
     * bootstrap shape that ZQ has; reflective failures are turned into LinkageErrors by failure.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(iR.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static java.lang.invoke.MethodType type$1() {
        java.lang.Class<?>[] parameters = {java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameters);
    }

    /**
     * Same as site$0 but uses slot 2 and type$2, with a primitive long so the value is not boxed.
     */
    private static java.lang.StringBuilder site$1(java.lang.Object target, long value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }

        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (java.lang.Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        java.lang.Class<?>[] parameters = {java.lang.Object.class, long.class};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameters);
    }

    // Holds each linked call site, or the error raised while linking it, in a fixed slot.
    private static final class Linkage$ {

        /**
         * There are three slots: 0 for the separator call site, 1 for the bootstrap handle, 2 for
         * the long call site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage$(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty slot, then rereads it, so when
         * threads race they all use the entry that won and a slot never changes once filled.
         */
        static Linkage$ keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so one failed link fails every later use
         * the same way.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * args are (lookup, name, type, spec), so args[2] is the expected type; the result must be
         * a CallSite whose target has exactly that type. Errors pass through, and other throwables
         * are wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                } else if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // then goes through identity on the class in args[2], which casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError and anything else to IncompatibleClassChangeError, with the cause set
         * to ex's cause or to ex itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) ex.getCause();
            }

            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(ex.getMessage());
            }

            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the original throwable leaves unchanged; the
         * RuntimeException return type lets callers write throw pass(t) to satisfy the compiler.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
