/*
 * Feeds short values into a StringBuilder held alongside its owner du, sending every builder step
 * through method handles that are linked on first use and then cached. Each call to a passes the
 * builder and the value to one call site. Before every value except the first, it also passes the
 * builder and the result of bX$dz.y to a second call site. Both sites are bootstrapped from a
 * static method of this class that has the bootstrap type; Mx has that type and decodes a class,
 * method and descriptor from its data string. Linkage$ keeps the first result or error per slot,
 * so later calls reuse it, and a always returns true.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import gnu.trove.g.as;

class dv implements as {
        /**
         * True until the first value arrives, so the bX$dz.y call falls only between values: three
         * values give two such calls.
         */
        private boolean c;
        /**
         * Stored as received, so every call site is handed the caller's own builder.
         */
        final StringBuilder a;
        final du b;

        dv(du owner, StringBuilder builder) {
            this.b = owner;
            this.a = builder;
            this.c = true;
        }

        @Override
        public boolean a(short value) {
            // The first call only clears the flag; each later call first sends the builder and the
            // bX$dz.y result to site 0.
            if (c)
                c = false;
            else
                site$0(a, bX$dz.y(""));
            
            // The short widens to int to match site$1's (Object, int) parameters, which must equal
            // the linked target type for invokeExact.
            site$1(a, value);
            return true;
        }
        
        // Decodes the target class, method name and descriptor from str, then links a constant call site.
        private static Object Mx(MethodHandles.Lookup lookup, String name, MethodType methodType, String str) {
            // The body runs once: it either returns a call site or the catch breaks out to the
            // throw below.
            int state = 0;
            Exception exception = null;
            
            while (state == 0) {
                try {
                    switch (state) {
                        default:
                            int i = 0, s0 = 0, s1 = 0, s2 = 0, s3 = 0, len = 0;
                            int[] seed = new int[4];
                            char[] seedChars = name.toCharArray();
                            // The seed is name's first eight chars packed two per int, with the
                            // odd-indexed char in the high half. For chars 'a','b' that gives
                            // (0x62 << 16) | 0x61. A shorter name throws and ends in
                            // BootstrapMethodError.
                            seed[0] = (seedChars[1] << 16) | seedChars[0];
                            seed[1] = (seedChars[3] << 16) | seedChars[2];
                            seed[2] = (seedChars[5] << 16) | seedChars[4];
                            seed[3] = (seedChars[7] << 16) | seedChars[6];
                            
                            char[] chars = str.toCharArray();
                            
                            // Each char is XORed in place with 16 key bits, and the four states
                            // are stirred for 48 rounds at positions 0, 8, 16 and so on.
                            for (len = chars.length, i = 0; i < len; i++) {
                                if (i % 8 == 0)
                                    for (int j = 0; j <= 47; j++) {
                                        s1 += (s0 + ((s0 << 6) ^ (s0 >> 8)) + (seed[j % 4] + j));
                                        s0 += (s1 + ((s1 << 6) ^ (s1 >> 8)) + (seed[j % 4] + j));
                                        s3 += (s2 + ((s2 << 6) ^ (s2 >> 8)) + (seed[j % 4] + j));
                                        s2 += (s3 + ((s3 << 6) ^ (s3 >> 8)) + (seed[j % 4] + j));
                                    }
                                // The char cast keeps the low 16 bits, so s1 and s3 give their low
                                // halves, s0 and s2 their high halves. Slots 4 to 7 reuse the
                                // states of 0 to 3.
                                switch (i % 8) {
                                    case 0: chars[i] = (char) (s0 >> 16 ^ chars[i]); break;
                                    case 1: chars[i] = (char) (s1 ^ chars[i]); break;
                                    case 2: chars[i] = (char) (s2 >> 16 ^ chars[i]); break;
                                    case 3: chars[i] = (char) (s3 ^ chars[i]);break;
                                    case 4: chars[i] = (char) (s0 >> 16 ^ chars[i]); break;
                                    case 5: chars[i] = (char) (s1 ^ chars[i]); break;
                                    case 6: chars[i] = (char) (s2 >> 16 ^ chars[i]); break;
                                    case 7: chars[i] = (char) (s3 ^ chars[i]); break;
                                }
                            }
                                
                            // In the decoded layout, chars[1] is the class-name length n, and the
                            // class name fills 2 to n+1. chars[n+2] is the method-name length m,
                            // the method name fills n+3 to n+m+2, and the rest is the descriptor.
                            // With n = 5 and m = 3, the descriptor starts at 11.
                            Class callerClass = Class.forName(new String(chars, 2, chars[1]));
                            
                            // chars[0] equal to 184 selects findStatic; any other value selects
                            // findVirtual, whose receiver becomes the first argument. asType then
                            // adapts the handle to methodType.
                            switch (chars[0]) {
                                case 184:
                                    return new ConstantCallSite(lookup.findStatic(callerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dv.class.getClassLoader())).asType(methodType));
                                default:
                                    return new ConstantCallSite(lookup.findVirtual(callerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), dv.class.getClassLoader())).asType(methodType));
                            }
                    }
                } catch (Exception e) {
                    // Any exception lands here, including a failed class or method lookup, a bad
                    // index or an asType mismatch.
                    exception = e;
                    break;
                }
            }
            
            throw new BootstrapMethodError();
        }

        // Caches one linked value or linkage error per call site.
        private static final class Linkage$ {
            /**
             * Slot 0 serves site$0, slot 1 handle$0 and slot 2 site$1.
             */
            static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
            final Object value;
            final LinkageError error;
    
            Linkage$(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }
    
            /**
             * compareAndSet lets only the first writer fill a slot, and the read returns the
             * winner, so racing threads share one entry.
             */
            static Linkage$ keep(int cell, Object value, LinkageError error) {
                cells.compareAndSet(cell, null, new Linkage$(value, error));
                return cells.get(cell);
            }
    
            Object get() {
                // A cached failure is rethrown on every use, so a failed slot never relinks.
                if (error != null) throw error;
                return value;
            }
    
            static Object site(MethodHandle bootstrap, Object... args) {
                try {
                    Object cs = (Object) bootstrap.invokeWithArguments(args);
                    if (! (cs instanceof CallSite)) throw new ClassCastException();
                    // The target must have exactly the requested type (args[2]), because callers
                    // use invokeExact.
                    if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                    return cs;
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
    
            static Object constant(MethodHandle bootstrap, Object... args) {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
            
            static LinkageError failure(ReflectiveOperationException e) {
                // A LinkageError cause passes through as is; otherwise the exception type picks
                // the error, defaulting to IncompatibleClassChangeError.
                if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
    
            /**
             * Rethrows any Throwable without a checked declaration, because the cast to T is
             * erased. The return type lets callers write throw pass(t).
             */
            static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
                throw (T) t;
            }
        }
        private static StringBuilder site$0(Object str0, Object str1) {
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                // Bootstraps with this class's Lookup and type$1; a LinkageError, including one
                // cached by handle$0, is caught and cached in slot 0.
                link = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(0, null, error);
            }
        }

        try {
            // The Object parameters and the StringBuilder cast make the call type equal type$1,
            // and target exceptions escape unwrapped through pass.
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(str0, str1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                // Resolves a static method of this class whose type is type$0. A reflective
                // failure is turned into a LinkageError by failure.
                link = Linkage$.keep(1, MethodHandles.lookup().findStatic(dv.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError error) {
                link = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    private static MethodType type$0() {
        // The bootstrap shape takes a lookup, name, requested type and data string, and returns
        // the call site as Object.
        Class<?>[] ptypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType type$1() {
        Class<?>[] ptypes = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, ptypes);
    }

    private static StringBuilder site$1(Object builder, int value) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                // Uses the same linking as site$0, but in slot 2 with type$2.
                link = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(2, null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] ptypes = new Class<?>[] { Object.class, int.class };
        return MethodType.methodType(StringBuilder.class, ptypes);
    }

    }
