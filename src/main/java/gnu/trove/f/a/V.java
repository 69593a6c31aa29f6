/*
 * Writes each (object, long) entry it is handed into a shared StringBuilder, with a separator
 * before every entry except the first. The writes are not direct calls: each site$ method resolves
 * a CallSite on first use and stores the site, or the LinkageError from resolving it, in a slot of
 * Linkage$.cells. It resolves through a static method of V with the bootstrap shape returned by
 * handle$0. JC has that shape: it transforms desc with a key built from name and looks up a static
 * or virtual method from the result. The first-entry flag is never reset after the first call.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class V implements gnu.trove.g.ah {
    // true until the first entry has been written
    private boolean c;
    /**
     * Assigned as passed in, so every write lands in the caller's builder.
     */
    final StringBuilder a;
    final T b;
    
    /**
     * The flag starts true so the first call to a writes no separator.
     */
    V(T owner, StringBuilder builder){
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    /**
     * Always returns true. The separator goes before an entry rather than after it, so two calls
     * give entry, separator, entry and nothing trails the last entry.
     */
    @Override
    public boolean a(Object value, long longValue) {
        if (this.c) {
            this.c = false;
            
        } else {
            // Runs on every call after the first; its returned builder is discarded, so the write
            // must land in this.a itself.
            site$0(this.a, ab$n.R(""));
            
        }
        // Calls run innermost first: site$3 gets the builder and value, site$2 gets that result
        // and a string, and site$1 gets that result and longValue, so the three pieces are written
        // in that order.
        site$1(site$2(site$3(this.a, value), ab$n.R("")), longValue);
        
        return true;
    }
    /**
     * Takes a (Lookup, String, MethodType, String) bootstrap call and returns a ConstantCallSite.
     * name must have at least 8 chars; a shorter name throws ArrayIndexOutOfBoundsException, which
     * is caught and ends in BootstrapMethodError.
     */
    private static Object JC(MethodHandles.Lookup lookup, String name, MethodType type, String desc) {
        // state becomes 2 at the top of the first pass, so the body runs once; the continue after
        // an exception re-tests the condition, leaves the loop and reaches the final throw.
        int state = 0;
        int op = 0;
        Object res = null;
        Exception exception = null;
        int keyLength = 4;
        int groupLength = 8;
        int rounds = 48;
        while (state == 0) {
            MethodHandle fh = null;
            try {
                state = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] key = new int[keyLength];
                char[] keyChars = name.toCharArray();
                // Each key word packs two chars, the higher-indexed one in the upper 16 bits. A
                // char widens to int without sign extension, so chars 0x0041 and 0x0042 give
                // 0x00420041.
                key[0] = (keyChars[1] << 16) | keyChars[0];
                key[1] = (keyChars[3] << 16) | keyChars[2];
                key[2] = (keyChars[5] << 16) | keyChars[4];
                key[3] = (keyChars[7] << 16) | keyChars[6];
                char[] chars = desc.toCharArray();
                for (int i = 0, length = chars.length; i < length; ++i) {
                    // True at i = 0, 8, 16 and so on, so the 48 rounds also run before char 0. a
                    // to d are never reset, so each group's words depend on every earlier round.
                    if ((i % groupLength) == 0) {
                        // refresh the four keystream words for the next group of chars
                        for (int j = 0; j <= (rounds - 1); ++j) {
                            // int sums wrap silently on overflow, and >> copies the sign bit, so
                            // negative words shift in ones.
                            b += a + ((a << 6) ^ (a >> 8)) + (key[j % 4] + j);
                            a += b + ((b << 6) ^ (b >> 8)) + (key[j % 4] + j);
                            d += c + ((c << 6) ^ (c >> 8)) + (key[j % 4] + j);
                            c += d + ((d << 6) ^ (d >> 8)) + (key[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 use the upper 16 bits of a, 1 and 5 the lower 16 bits of
                    // b, 2 and 6 the upper bits of c, 3 and 7 the lower bits of d.
                    switch (i % groupLength) {
                        case 0:
                            chars[i] ^= (char) (a >> 16);
                            break;
                        case 1:
                            chars[i] ^= (char) b;
                            break;
                        case 2:
                            chars[i] ^= (char) (c >> 16);
                            break;
                        case 3:
                            chars[i] ^= (char) d;
                            break;
                        case 4:
                            chars[i] ^= (char) (a >> 16);
                            break;
                        case 5:
                            chars[i] ^= (char) b;
                            break;
                        case 6:
                            chars[i] ^= (char) (c >> 16);
                            break;
                        case 7:
                            chars[i] ^= (char) d;
                            break;
                    }
                }
                // In the transformed array, chars[1] holds the class-name length n and the class
                // name fills indices 2 to n+1.
                Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
                // The value 0xB8 in chars[0] selects findStatic; any other value selects
                // findVirtual.
                switch (chars[0]) {
                    case 0xB8:
                        // The method-name length m sits at n+2, the name at n+3, and the
                        // descriptor fills the rest from n+m+3. Example: n=5, m=3 puts the class
                        // name at 2..6, m at 7, the name at 8..10 and the descriptor from 11.
                        fh = lookup.findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), 
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), 
                                        V.class.getClassLoader()));
                        break;
                        
                    default:
                        fh = lookup.findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), 
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), 
                                        V.class.getClassLoader()));
                        break;
                }
                // Linkage$.site accepts only a target whose type equals the requested type, which
                // asType produces; an impossible conversion throws WrongMethodTypeException and is
                // caught below.
                fh = fh.asType(type);
            } catch (Exception ex) {
                // Catches reflective and conversion failures alike; Errors are not Exceptions and
                // pass out unchanged.
                exception = ex;
                continue;
            }
            return new ConstantCallSite(fh);
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * Uses slot 0. It resolves once and later calls reuse the stored site. A stored failure is
     * rethrown by get() on every later call, with no retry.
     */
    private static StringBuilder site$0(Object param0, Object param1) {
        Linkage$ cache = Linkage$.cells.get(0);
        if (cache == null) {
            try {
                // Racing threads may each bootstrap, but keep installs only the first entry and
                // every thread then uses that one.
                cache = Linkage$.keep(0, 
                    Linkage$.site(handle$0(), 
                            MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch (LinkageError er) {
                // handle$0 runs inside the try, so its stored LinkageError is also caught here and
                // stored in slot 0.
                cache = Linkage$.keep(0, null, er);
            }
        }
        try {
            // invokeExact requires the static types here, (Object, Object) returning
            // StringBuilder, to equal type$1 exactly.
            return (java.lang.StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    
    /**
     * Slot 1 is shared by all four site methods, so the lookup runs at most once per stored entry.
     */
    private static MethodHandle handle$0() {
        Linkage$ cache = Linkage$.cells.get(1);
        if (cache == null) {
            try {
                cache = Linkage$.keep(1, 
                    MethodHandles.lookup().findStatic(V.class,
                        "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                // Converts reflective exceptions to LinkageError so they fit the same cache and
                // the callers' catch.
                cache = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError er) {
                cache = Linkage$.keep(1, null, er);
            }
        }
        return (MethodHandle) cache.get();
    }
    
    private static MethodType type$0() {
        return MethodType.methodType(Object.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class });
    }
    
    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class,
            new Class<?>[] { Object.class, Object.class });
    }
    
    /**
     * Uses slot 2; type$2 declares long, so longValue passes without boxing.
     */
    private static StringBuilder site$1(Object param0, long param1) {
        Linkage$ cache = Linkage$.cells.get(2);
        if (cache == null) {
            try {
                cache = Linkage$.keep(2, 
                    Linkage$.site(handle$0(), 
                            MethodHandles.lookup(), "",
                        type$2(), ""), null);
            } catch (LinkageError er) {
                cache = Linkage$.keep(2, null, er);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    
    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class,
            new Class<?>[] { Object.class, long.class });
    }
    
    /**
     * Uses slot 3 with the (Object, Object) to StringBuilder type.
     */
    private static StringBuilder site$2(Object param0, Object param1) {
        Linkage$ cache = Linkage$.cells.get(3);
        if (cache == null) {
            try {
                cache = Linkage$.keep(3, 
                    Linkage$.site(handle$0(), 
                            MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch (LinkageError er) {
                cache = Linkage$.keep(3, null, er);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    
    /**
     * Uses slot 4; the slot numbers must stay unique and below the array length of 5.
     */
    private static StringBuilder site$3(Object param0, Object param1) {
        Linkage$ cache = Linkage$.cells.get(4);
        if (cache == null) {
            try {
                cache = Linkage$.keep(4, 
                    Linkage$.site(handle$0(), 
                            MethodHandles.lookup(), "",
                        type$1(), ""), null);
            } catch (LinkageError er) {
                cache = Linkage$.keep(4, null, er);
            }
        }
        try {
            return (java.lang.StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw Linkage$.<RuntimeException> pass(t);
        }
    }
    
    /**
     * Each entry is immutable and holds either the resolved value or the error from resolving it.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(int i, Object value, LinkageError error) {
            // Installs only into an empty slot; the following get returns whichever entry won,
            // possibly another thread's.
            Linkage$.cells.compareAndSet(i, null, new Linkage$(value, error));
            return Linkage$.cells.get(i);
        }
        
        Object get() {
            // Checked first; an entry built with an error always has a null value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * arguments are lookup, name, type and desc, so arguments[2] is the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            Object callsite;
            try {
                callsite = bootstrap.invokeWithArguments(arguments);
                if (callsite instanceof CallSite) {
                    if (((CallSite) callsite).getTarget().type().equals(arguments[2])) {
                        return callsite;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                // Errors, such as JC's BootstrapMethodError, pass unchanged; other throwables,
                // including the two thrown just above, are wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Needs a bootstrap with at least two parameters, the first a Lookup. invoke through
         * identity of the Class in arguments[2] converts the result to that class, and a mismatch
         * ends in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                            bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Example: a NoSuchMethodException becomes a NoSuchMethodError with the same message; a
         * cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause is preferred, otherwise the exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        
        /**
         * The cast to T is erased, so any Throwable is rethrown unwrapped and undeclared; callers
         * write throw pass(t) so the compiler sees no return.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
