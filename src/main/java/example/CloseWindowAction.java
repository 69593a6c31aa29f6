/*
 * Handles a window-close request by calling a method that the class resolves at run time from an
 * encoded description instead of naming it directly. windowClosing calls invoke, which on first
 * use gets the bootstrap handle from bootstrapHandle, runs it through CallLinkage.site to obtain a
 * call site of type (int)void, and then calls that site's target with 0. The bootstrap handle and
 * the call site are each stored in a shared CallLinkage slot, and so is the error if resolving
 * either one fails; the first stored result is reused by every later call. bootstrapCallSite turns
 * the description into a class, method name and descriptor and returns a constant call site for
 * that method.
 */
package example;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class CloseWindowAction extends WindowAdapter {
    /**
     * Invoked when the user attempts to close the window
     * from the window's system menu.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        // The event is ignored; every close request runs the same linked target with the argument
        // 0.
        invoke(0);
    }

    // Decrypts the call-site description with a key taken from the name and links the method it describes.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String encryptedDescription) {
        String dataString = encryptedDescription;
        String keyString = methodName;
        CallSite ret = null;
        int state = 0;
        do {
            try {
                // state becomes 2 before anything can throw, so a caught exception's continue
                // reaches the loop test with state 2, leaves the loop and throws a
                // BootstrapMethodError with no cause; the body runs at most once.
                state = 2;
                int tmp1 = 0, tmp2 = 0, tmp3 = 0, tmp4 = 0;
                int[] keys = new int[4];
                char[] keyChars = keyString.toCharArray();
                // Each key word packs two chars of the name, the odd-indexed one in the high 16
                // bits; the name needs at least eight chars, otherwise the index error is caught
                // and linking fails as described above.
                keys[0] = keyChars[1] << 16 | keyChars[0];
                keys[1] = keyChars[3] << 16 | keyChars[2];
                keys[2] = keyChars[5] << 16 | keyChars[4];
                keys[3] = keyChars[7] << 16 | keyChars[6];
                char[] dataChars = dataString.toCharArray();
                int counter = 0;
                for(char dataChar : dataChars) {
                    // At each multiple of eight, starting at index 0, the four running words get
                    // 48 more mixing rounds, each adding key word i % 4 plus i; the state carries
                    // over between blocks, so chars can only be decoded in order from the start.
                    if(counter % 8 == 0) {
                        for(int i = 0; i <= 48 - 1; i++) {
                            tmp2 += tmp1 + ((tmp1 << 6) ^ (tmp1 >> 8)) + (keys[i % 4] + i);
                            tmp1 += tmp2 + ((tmp2 << 6) ^ (tmp2 >> 8)) + (keys[i % 4] + i);
                            tmp4 += tmp3 + ((tmp3 << 6) ^ (tmp3 >> 8)) + (keys[i % 4] + i);
                            tmp3 += tmp4 + ((tmp4 << 6) ^ (tmp4 >> 8)) + (keys[i % 4] + i);
                        }
                    }
                    // Positions 0 and 4 of a block use bits 16 to 31 of tmp1, and 2 and 6 those of
                    // tmp3; positions 1 and 5 use the low 16 bits of tmp2, and 3 and 7 those of
                    // tmp4, through the char cast; XOR undoes itself, so the same stream encodes
                    // and decodes.
                    switch(counter % 8) {
                        case 0:
                            dataChars[counter] = (char)(dataChar ^ (tmp1 >> 16));
                            break;
                        case 1:
                            dataChars[counter] = (char)(dataChar ^ tmp2);
                            break;
                        case 2:
                            dataChars[counter] = (char)(dataChar ^ (tmp3 >> 16));
                            break;
                        case 3:
                            dataChars[counter] = (char)(dataChar ^ tmp4);
                            break;
                        case 4:
                            dataChars[counter] = (char)(dataChar ^ (tmp1 >> 16));
                            break;
                        case 5:
                            dataChars[counter] = (char)(dataChar ^ tmp2);
                            break;
                        case 6:
                            dataChars[counter] = (char)(dataChar ^ (tmp3 >> 16));
                            break;
                        case 7:
                            dataChars[counter] = (char)(dataChar ^ tmp4);
                            break;
                    }
                    counter++;
                }
                // Decoded layout: char 0 is a kind code, char 1 the class name length n, chars 2
                // to n+1 the class name, char n+2 the method name length m, chars n+3 to n+m+2 the
                // name, and the rest the descriptor; with n=3 and m=4 the name is chars 6 to 9 and
                // the descriptor starts at 10.
                Class<?> typeToGet = Class.forName(new String(dataChars, 2, dataChars[1]));
                MethodHandle methodHandle;
                // Kind code 184 selects a static lookup; any other value selects a virtual one,
                // whose handle takes the receiver as an extra first parameter.
                switch(dataChars[0]) {
                    case 184:
                        // The descriptor is resolved with this class's loader, so every type it
                        // names must be visible from that loader.
                        methodHandle = lookup.findStatic(typeToGet, new String(dataChars, dataChars[1] + 3, dataChars[dataChars[1] + 2]), MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[dataChars[1] + 2] + 3, dataChars.length - (dataChars[1] + dataChars[dataChars[1] + 2] + 3)), CloseWindowAction.class.getClassLoader()));
                        break;
                    default:
                        methodHandle = lookup.findVirtual(typeToGet, new String(dataChars, dataChars[1] + 3, dataChars[dataChars[1] + 2]), MethodType.fromMethodDescriptorString(new String(dataChars, dataChars[1] + dataChars[dataChars[1] + 2] + 3, dataChars.length - (dataChars[1] + dataChars[dataChars[1] + 2] + 3)), CloseWindowAction.class.getClassLoader()));
                        break;
                }
                // asType converts the found handle to the type the caller requested and throws if
                // the two cannot be matched; the constant call site fixes that target permanently.
                ret = new ConstantCallSite(methodHandle.asType(methodType));
            } catch (Exception ex) {
                continue;
            }
            return ret;
        } while (state == 0);
        // Reached only when the body threw, because a successful pass always returns inside the
        // loop.
        throw new BootstrapMethodError();
    }

    // Links the call site on first use, then calls through it.
    private static void invoke(int argument) {
        // Slot 0 holds the linked call site or the error from linking it; once it is filled, later
        // calls skip linking entirely.
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) {
            try {
                // The arguments follow bootstrapType's order: lookup, name, the expected (int)void
                // type, description; site then checks the returned call site against that type.
                cl = CallLinkage.keep(0,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                invokeType(),
                                ""
                        ),
                        null);
            } catch (LinkageError e) {
                // A failure is stored as well, so later calls rethrow the same error instead of
                // linking again.
                cl = CallLinkage.keep(0, null, e);
            }
        }
        // invokeExact needs the target type to be exactly (int)void, which site has already
        // checked against invokeType.
        try {
            ((CallSite) cl.get()).getTarget().invokeExact(argument);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType's signature, caching the handle or
     * the error in slot 1 the same way invoke uses slot 0.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cl;
        cl = CallLinkage.cells.get(1);
        if (cl == null) {
            MethodHandle mh = null;
            LinkageError error = null;
            try {
                mh = MethodHandles.lookup().findStatic(CloseWindowAction.class, "",
                        bootstrapType()
                );
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become matching linkage errors, so get can throw them
                // without a checked-exception declaration.
                error = CallLinkage.failure(e);
            } catch (LinkageError e) {
                error = e;
            }
            cl = CallLinkage.keep(1, mh, error);
        }
        return (MethodHandle) cl.get();
    }

    /**
     * Matches bootstrapCallSite's parameters (lookup, name, requested type, description) and its
     * Object return.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        String.class
                });
    }

    private static MethodType invokeType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{int.class
                }
        );
    }

    /**
     * Holds either a resolved value or the error that prevented it; the static slots are shared by
     * all calls, index 0 for the call site and index 1 for the bootstrap handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<CallLinkage>(2);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First store wins: compareAndSet fills only an empty slot and the slot's current content
         * is returned, so threads that race here all use one stored result even when their own was
         * discarded.
         */
        static CallLinkage keep(int i, Object v, LinkageError e) {
            CallLinkage nextStage = new CallLinkage(v, e);
            cells.compareAndSet(i, null, nextStage);
            return cells.get(i);
        }

        /**
         * Throws the stored error when one exists, so every caller of a failed slot sees the same
         * error instance.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Errors pass through unchanged, while any other throwable, including the
         * ClassCastException or WrongMethodTypeException raised here, is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle linkFactory, Object... args) {
            try {
                Object result = linkFactory.invokeWithArguments(args);

                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle linkFactory, Object... args) {
            try {

                // The factory must take at least two parameters with a Lookup first; otherwise a
                // BootstrapMethodError is thrown directly.
                if (linkFactory.type().parameterCount() < 2
                        || linkFactory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // The identity handle for class args[2] casts the factory's result to that type,
                // so a mismatch raises a ClassCastException that is then wrapped.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(linkFactory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the error type
         * follows the exception's class, defaulting to IncompatibleClassChangeError, and its cause
         * is the original cause or, if absent, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * The cast to T is erased, so t is rethrown unchanged while the compiler, inferring T as
         * RuntimeException at the call site, requires no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
