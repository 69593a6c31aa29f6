/*
 * Turns a sequence of short keys with byte values into text on a shared StringBuilder. a() appends
 * a string from bX$dz.y before every pair but the first, then the key, a second such string, and
 * the value. Each append goes through a private static site method that links a call site on first
 * use, stores it or its linking error in a slot of Linkage$.cells, and invokes the stored target
 * with the builder and one argument. Linking calls the static bootstrap method that handle$0 finds
 * on this class with type$0's signature. QV has that signature: it derives a keystream from the
 * name it is given, XORs it over a descriptor string, and looks up the class, member and signature
 * read from the result.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.jd;


public class je implements gnu.trove.g.al {
   final jd b;
   /**
    * Passed in by the constructor and appended to in place, so text from earlier calls stays ahead
    * of each later pair.
    */
   final StringBuilder a;
   // true until the first entry has been appended
   private boolean c;
    public je(jd owner, StringBuilder builder) {
      this.b = owner;
      this.a = builder;
      this.c = true;
   }

   @Override
   public boolean a(short key, byte value) {
      // The first pair gets no leading string; clearing the flag here makes every later pair start
      // with one, so three pairs produce two of them.
      if (this.c) {
         this.c = false;
      } else {
         site$0(this.a, bX$dz.y(""));
      }

      // The short key widens to int to match site$1's (Object, int) signature; site$3 takes the
      // byte value the same way.
      site$1(this.a, key);
      site$2(this.a, bX$dz.y(""));
      site$3(this.a, value);
      return true;
   }

    // Decodes an encrypted call-site descriptor and binds it as a constant call site.
    private static java.lang.Object QV(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String encCallSite) {
        int offset = 0;

        int a = 0, b = 0, c = 0, d = 0;
        boolean once = false;
        Exception exc = null;
        java.lang.invoke.MethodHandle handle;
        char[] encodedChars;
        // The body runs once, because once is set first. An exception caught below reaches
        // continue, the loop test then fails, and BootstrapMethodError is thrown without the
        // caught exception as its cause.
        while(!once) {
            try {
                once = true;
                a = 0;
                b = 0;
                c = 0;
                d = 0;
                int[] __encodedCharsInt = new int[4];
                // The name needs at least eight chars. Chars 0..7 pack pairwise into four ints
                // with the even-index char in the low 16 bits, so word 0 is (char1 << 16) | char0.
                // A shorter name throws ArrayIndexOutOfBoundsException, which ends in
                // BootstrapMethodError.
                char[] __keyChar = name.toCharArray();
                __encodedCharsInt[0] = (__keyChar[1] << 16) | __keyChar[0];
                __encodedCharsInt[1] = (__keyChar[3] << 16) | __keyChar[2];
                __encodedCharsInt[2] = (__keyChar[5] << 16) | __keyChar[4];
                __encodedCharsInt[3] = (__keyChar[7] << 16) | __keyChar[6];
                encodedChars = encCallSite.toCharArray();
                int len = encodedChars.length;
                for (int i = 0; i < len; i++) {
                    // At every eighth char the four state words are remixed through 48 rounds
                    // keyed by the packed ints plus the round number. Chars 0..7 therefore use one
                    // state, chars 8..15 the next, and so on.
                    if (i%8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            b += a + (a << 6 ^ a >> 8) + (__encodedCharsInt[r % 4] + r);
                            a += b + (b << 6 ^ b >> 8) + (__encodedCharsInt[r % 4] + r);
                            d += c + (c << 6 ^ c >> 8) + (__encodedCharsInt[r % 4] + r);
                            c += d + (d << 6 ^ d >> 8) + (__encodedCharsInt[r % 4] + r);
                        }
                    }
                    // Positions 0 and 4 take the upper bits of a, 1 and 5 the low bits of b, 2 and
                    // 6 the upper bits of c, and 3 and 7 the low bits of d. The char cast keeps
                    // only 16 bits of each XOR.
                    switch (i % 8) {
                        case 0: encodedChars[i] = (char)((encodedChars[i] ^ (a >> 16))); break;
                        case 1: encodedChars[i] = (char)((encodedChars[i] ^ b)); break;
                        case 2: encodedChars[i] = (char)((encodedChars[i] ^ (c >> 16))); break;
                        case 3: encodedChars[i] = (char)((encodedChars[i] ^ d)); break;
                        case 4: encodedChars[i] = (char)((encodedChars[i] ^ (a >> 16))); break;
                        case 5: encodedChars[i] = (char)((encodedChars[i] ^ b)); break;
                        case 6: encodedChars[i] = (char)((encodedChars[i] ^ (c >> 16))); break;
                        case 7: encodedChars[i] = (char)((encodedChars[i] ^ d)); break;
                        }
                    }
                // In the decoded layout, char 0 picks the lookup kind and char 1 is the class-name
                // length n, with the class name at 2..n+1. Char n+2 is the member-name length m,
                // the name follows from n+3, and the descriptor fills the rest. With n = 5 and m =
                // 3, the name is chars 8..10 and the descriptor starts at 11.
                Class<?> clazz = Class.forName(new java.lang.String(encodedChars, 2, encodedChars[1]));
                // Only the marker in the case label selects a static lookup. Any other first char
                // resolves a virtual method, whose handle takes the receiver as an extra leading
                // parameter.
                switch (encodedChars[0]) {
                    case '¸':
                        handle = lookup.findStatic(clazz,
                                new java.lang.String(encodedChars, encodedChars[1] + 3, encodedChars[encodedChars[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(encodedChars, encodedChars[1] + encodedChars[encodedChars[1] + 2] + 3, encodedChars.length - (encodedChars[1] + encodedChars[encodedChars[1] + 2] + 3)), je.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(clazz,
                                new java.lang.String(encodedChars, encodedChars[1] + 3, encodedChars[encodedChars[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(encodedChars, encodedChars[1] + encodedChars[encodedChars[1] + 2] + 3, encodedChars.length - (encodedChars[1] + encodedChars[encodedChars[1] + 2] + 3)), je.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the type requested for the call site; an incompatible
                // type throws here and ends in BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception e) {
                exc = e;
                continue;
            }
            // A ConstantCallSite's target cannot be replaced, so the handle bound here serves
            // every later invocation through this site.
            return new java.lang.invoke.ConstantCallSite(handle);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 caches this site. The first caller links it through handle$0 and Linkage$.site, and a
     * LinkageError from linking is stored in place of the site, so later calls rethrow it instead
     * of relinking.
     */
    private static StringBuilder site$0(Object arg1, Object arg2) {
        je.Linkage$ origCsl = je.Linkage$.cells.get(0);
        Object callSite = null;
        LinkageError linkage = null;
        if (origCsl == null) {
            try {
                callSite = je.Linkage$.site(je.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), "");
            } catch (LinkageError e) {
                linkage = e;
            }

            origCsl = je.Linkage$.keep(0, callSite, linkage);
        }
        try {
            // invokeExact needs the static types to match type$1 exactly, (Object,
            // Object)StringBuilder, which is why the arguments are declared Object and the result
            // is cast.
            return (StringBuilder)((java.lang.invoke.CallSite)origCsl.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw je.Linkage$.pass(t);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all four site methods. A failed lookup is
     * mapped by failure and cached, so every site then sees the same error.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        je.Linkage$ origCsl = je.Linkage$.cells.get(1);
        LinkageError linkage = null;
        java.lang.invoke.MethodHandle method = null;
        if (origCsl == null) {
            try {
                method = java.lang.invoke.MethodHandles.lookup().findStatic(je.class, "", type$0());
            } catch (ReflectiveOperationException e) {
                linkage = je.Linkage$.failure(e);
            } catch (LinkageError e) {
                linkage = e;
            }

            je.Linkage$ updatedCsl = je.Linkage$.keep(1, method, linkage);
            return (java.lang.invoke.MethodHandle)updatedCsl.get();
        } else {
            return (java.lang.invoke.MethodHandle)origCsl.get();
        }
    }

    /**
     * Bootstrap signature: a lookup, a name, the requested type and a descriptor string go in, and
     * the call site comes back as Object.
     */
    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] ptype = new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptype);
    }

    /**
     * (Object, Object)StringBuilder, shared by site$0 and site$2.
     */
    private static java.lang.invoke.MethodType type$1() {
        java.lang.Class<?>[] ptype = new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, ptype);
    }

    // Holds each linked call site, or the error its linking raised, in its own slot.
    private static final class Linkage$ {
        /**
         * Five slots: 0 site$0, 1 handle$0, 2 site$1, 3 site$2, 4 site$3. A null slot means not
         * yet linked.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<je.Linkage$> cells =
          new java.util.concurrent.atomic.AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty slot. When threads race on first use,
         * all of them read back and use the one entry that won.
         */
        static je.Linkage$ keep(int cellNdx, Object callsite, LinkageError e) {
            cells.compareAndSet(cellNdx, null, new je.Linkage$(callsite, e));
            return (je.Linkage$)cells.get(cellNdx);
        }

        /**
         * An entry that holds an error throws it on every call, so a failed link stays failed for
         * the life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with args and checks that it returned a CallSite whose target type
         * equals args[2], the requested type. Errors pass through unchanged; any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootStrap, Object... args) {
            try {
                Object callSite = bootStrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                else if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                else
                    return callSite;
            } catch (Error t2) {
                throw t2;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup. It invokes
         * the handle with args, then passes the result through an identity handle for the class in
         * args[2], which fails on a value not of that class.
         */
        static Object constant(java.lang.invoke.MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 ||
                  method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object value = method.invokeWithArguments(args);
                    value = java.lang.invoke.MethodHandles.identity((java.lang.Class)args[2]).invoke(value);
                    return value;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * A LinkageError already set as the cause is returned as is. Otherwise the tests run in
         * order and the last match wins, with IncompatibleClassChangeError when none match; the
         * new error's cause is the original's cause if it has one, else the original.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError wrapper;
            if (e.getCause() instanceof LinkageError) {
                wrapper = (LinkageError)e.getCause();
            } else {
                wrapper = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    wrapper = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    wrapper = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    wrapper = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError)wrapper).initCause(e.getCause() == null ? e : e.getCause());
            }

            return (LinkageError)wrapper;
        }

        /**
         * Erasure makes the cast to T unchecked, so any throwable leaves unwrapped without a
         * throws clause. The method never returns; the RuntimeException return type only lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Slot 2. Linking and caching work as in site$0, but the second argument is an int to fit
     * type$2.
     */
    private static StringBuilder site$1(Object arg1, int arg2) {
        je.Linkage$ origCsl = je.Linkage$.cells.get(2);
        Object callSite = null;
        LinkageError linkage = null;
        if (origCsl == null) {
            try {
                callSite = je.Linkage$.site(je.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), "");
            } catch (LinkageError e) {
                linkage = e;
            }

            origCsl = je.Linkage$.keep(2, callSite, linkage);
        }
        try {
            return (StringBuilder)((java.lang.invoke.CallSite)origCsl.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw je.Linkage$.pass(t);
        }
    }

    /**
     * (Object, int)StringBuilder, shared by site$1 and site$3.
     */
    private static java.lang.invoke.MethodType type$2() {
        java.lang.Class<?>[] ptype = new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Integer.TYPE};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, ptype);
    }

    /**
     * Slot 3 keeps its own call site, linked with type$1 like site$0, and is used for the string
     * written between key and value.
     */
    private static StringBuilder site$2(Object arg1, Object arg2) {
        je.Linkage$ origCsl = je.Linkage$.cells.get(3);
        Object callSite = null;
        LinkageError linkage = null;
        if (origCsl == null) {
            try {
                callSite = je.Linkage$.site(je.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), "");
            } catch (LinkageError e) {
                linkage = e;
            }

            origCsl = je.Linkage$.keep(3, callSite, linkage);
        }
        try {
            return (StringBuilder)((java.lang.invoke.CallSite)origCsl.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw je.Linkage$.pass(t);
        }
    }

    /**
     * Slot 4, linked with type$2, receives the byte value widened to int.
     */
    private static StringBuilder site$3(Object arg1, int arg2) {
        je.Linkage$ origCsl = je.Linkage$.cells.get(4);
        Object callSite = null;
        LinkageError linkage = null;
        if (origCsl == null) {
            try {
                callSite = je.Linkage$.site(je.handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), "");
            } catch (LinkageError e) {
                linkage = e;
            }

            origCsl = je.Linkage$.keep(4, callSite, linkage);
        }
        try {
            return (StringBuilder)((java.lang.invoke.CallSite)origCsl.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw je.Linkage$.pass(t);
        }
    }
}
