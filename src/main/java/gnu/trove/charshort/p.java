/*
 * A mutable map entry built by o, holding a boxed Byte key and two Float fields: a keeps the value
 * given at construction and d tracks the current value. getKey, getValue and setValue forward to
 * a(), b() and a(Float). Setting a value stores it locally and then hands the map reached through
 * c.a.a, the key and the new value to a lazily linked call site, returning that site's result.
 * hashCode and this write-through use call sites that are linked once and cached in
 * Linkage$.cells. All of them share one bootstrap handle kept in cell 1.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

class p implements Map.Entry {

    /**
     * Current value: it starts equal to a and is replaced on each a(Float) call, while a itself
     * never changes.
     */
    private Float d;
    final Byte b;
    final Float a;

    /**
     * Iterator that produced this entry; setValue writes through to c.a.a.
     */
    final o c;

    p(o iterator, Float v, Byte k) {
        c = iterator;
        a = v;
        b = k;
        d = a;
    }

    public boolean equals(final Object o) {
        // Compares against the current value d rather than a, so equality follows setValue.
        // Through Objects.equals, a null key or value matches only null.
        return o instanceof Map.Entry &&
            java.util.Objects.equals(((Map.Entry)o).getKey(), b) &&
            java.util.Objects.equals(((Map.Entry)o).getValue(), d);
    }

    public Byte a() {
        return b;
    }

    public Float b() {
        return d;
    }

    public int hashCode() {
        // Sums two ints produced by call sites on the key and the current value, wrapping on int
        // overflow. A setValue therefore changes the hash too.
        return site$0(b) + site$1(d);
    }

    public Float a(Float v) {
        // d changes before the call, so if the call site throws, this entry already reports the
        // new value.
        d = v;
        return site$2(c.a.a, b, v); 
    }

@Override public Object setValue(final Object object){
        // An argument that is neither a Float nor null fails the cast with ClassCastException
        // before any state changes.
        return a((Float) object);
    }

@Override public Object getValue(){
        return b();
    }

@Override public Object getKey(){
        return a();
    }

    // Decrypts the packed method reference in s with a key taken from n and binds it as a constant call site.
    private static Object VX(MethodHandles.Lookup l, String n, MethodType t, String s) {
        CallSite site = null; MethodHandle mh = null;
        Exception ex = null;
        for(int i = 0; i < 1; i++) {
            try {
                int c0 = 0, c1 = 0, k0 = 0, k2 = 0;
                int[] k = new int[4];

                char[] x = 
                    n.toCharArray();
                // The first eight chars of n form four 32-bit words, two chars each, with the
                // odd-index char in the high half. A shorter name throws and is reported as
                // BootstrapMethodError.
                k[0] = (((int)x[1])<<16|x[0]); k[1] = (((int)x[3])<<16|x[2]);
                k[2] = (((int)x[5])<<16|x[4]); k[3] = (((int)x[7])<<16|x[6]);
                char[] p = s.toCharArray();

                for (int z = 0, len = p.length; z < len; z++) {
                    // The mixing state is never reset between blocks, so decoding has to run from
                    // index 0 in order; each eight-char block reuses the state left by the one
                    // before.
                    if (z % 8 == 0) {
                        for(int j = 0; j <= 47; j++) {
                            k0 += c0 + (c0<<6 ^ c0>>8) + (k[j%4] + j);
                            c0 += k0 + (k0<<6 ^ k0>>8) + (k[j%4] + j);
                            k2 += c1 + (c1<<6 ^ c1>>8) + (k[j%4] + j);
                            c1 += k2 + (k2<<6 ^ k2>>8) + (k[j%4] + j);
                        }
                    }
                    // Only the low 16 bits of each keystream expression survive the char cast. The
                    // shifted words therefore contribute their upper halves, and k0 and k2 their
                    // lower halves.
                    switch(z % 8){
                    case 0: p[z] = (char)(p[z] ^ (c0>>16)); break;
                    case 1: p[z] = (char)(p[z] ^ k0); break;
                    case 2: p[z] = (char)(p[z] ^ (c1>>16)); break;
                    case 3: p[z] = (char)(p[z] ^ k2); break;
                    case 4: p[z] = (char)(p[z] ^ (c0>>16)); break;
                    case 5: p[z] = (char)(p[z] ^ k0); break;
                    case 6: p[z] = (char)(p[z] ^ (c1>>16)); break;
                    case 7: p[z] = (char)(p[z] ^ k2); break;
                    }
                }
                // p[1] gives the owner name length: with p[1] = 4 the name spans p[2..5], p[6]
                // gives the method name length, that name starts at index 7, and the descriptor
                // follows it.
                Class<?> owner = Class.forName(new String(p, 2, p[1]));

                switch(p[0]) {

                case '\u00b8': mh = l.findStatic(owner,
                    new String(p, p[1] + 3, p[p[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(p,
                        p[1] + p[p[1] + 2] + 3, p.length - (p[1] + p[p[1] + 2] + 3)),
                        p.class.getClassLoader())); break;
                default: mh = l.findVirtual(owner,
                    new String(p, p[1] + 3, p[p[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(p,
                        p[1] + p[p[1] + 2] + 3, p.length - (p[1] + p[p[1] + 2] + 3)),
                        p.class.getClassLoader())); break;}
                // The handle is converted to the site type t; a mismatch the conversion cannot
                // bridge throws and falls to the catch.
                site = new ConstantCallSite(mh.asType(t));
                break;
            } catch(Exception e) {
                ex = e;
            }
        }
        // A null site means some step threw, and the caller sees a BootstrapMethodError with no
        // cause attached.
        if (site == null) throw new BootstrapMethodError();
        return site;
    }
    private static int site$0(Object x) {

        // Cell 0 is filled on first use. If linking fails with a LinkageError, that error is
        // stored and rethrown on every later call.
        Linkage$ cl = Linkage$.cells.get(0);
        if (cl == null) {
            try {
            cl = Linkage$.keep(0,
                (CallSite) 
                    Linkage$.site(p.handle$0(), 
                    MethodHandles.lookup(), "", p.type$1(), ""),
             null);
            } catch(LinkageError e) {
            cl = Linkage$.keep(0, null,
                 (LinkageError)e);
            }
        }
        try {
            // The int cast and single Object argument form the exact shape (Object)int that
            // invokeExact requires, the same as type$1.
            return (int)((CallSite)cl.get()).getTarget().invokeExact(x);
        } catch(Throwable b) {throw Linkage$.pass(b);}
    }
    private static java.lang.invoke.MethodHandle handle$0() {

        // The shared bootstrap handle lives in cell 1; a ReflectiveOperationException from the
        // lookup is first mapped to a LinkageError.
        Linkage$ cl = Linkage$.cells.get(1);
        if (cl == null) {
            try {
            cl = Linkage$.keep(1,
                (java.lang.invoke.MethodHandle )
                    MethodHandles.lookup().findStatic(p.class, "", p.type$0()),
             null);
            } catch(java.lang.ReflectiveOperationException e) {
            cl = Linkage$.keep(1, null,
                 Linkage$.failure((java.lang.ReflectiveOperationException)e));
            } catch(java.lang.LinkageError e) {
            cl = Linkage$.keep(1, null,
                 (java.lang.LinkageError)e);
            }
        }
        return (java.lang.invoke.MethodHandle )cl.get();
    }
    private static java.lang.invoke.MethodType type$0() {
        // The bootstrap signature is (Lookup, String, MethodType, String)Object, the parameter
        // list VX has.
        Class<?>[] argTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, argTypes);
    }
    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] argTypes = {java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(int.class, argTypes);
    }
    private static int site$1(Object x) {

        // Uses the same bootstrap arguments and type as site$0 but caches in its own cell 2, so
        // the two sites link independently.
        Linkage$ cl = Linkage$.cells.get(2);
        if (cl == null) {
            try {
            cl = Linkage$.keep(2,
                (CallSite) 
                    Linkage$.site(p.handle$0(), 
                    MethodHandles.lookup(), "", p.type$1(), ""),
             null);
            } catch(LinkageError e) {
            cl = Linkage$.keep(2, null,
                 (LinkageError)e);
            }
        }
        try {
            return (int)((CallSite)cl.get()).getTarget().invokeExact(x);
        } catch(Throwable b) {throw Linkage$.pass(b);}
    }
    private static Float site$2(Object x, Object y, Object z) {

        // Cell 3 holds the shape (Object, Object, Object)Float; a(Float) passes the map, the key
        // and the value in that order.
        Linkage$ cl = Linkage$.cells.get(3);
        if (cl == null) {
            try {
            cl = Linkage$.keep(3,
                (CallSite) 
                    Linkage$.site(p.handle$0(), 
                    MethodHandles.lookup(), "", p.type$2(), ""),
             null);
            } catch(LinkageError e) {
            cl = Linkage$.keep(3, null,
                 (LinkageError)e);
            }
        }
        try {
            return (Float)((CallSite)cl.get()).getTarget().invokeExact(x, y, z);
        } catch(Throwable b) {throw Linkage$.pass(b);}
    }
    private static MethodType type$2() {
        Class<?>[] argTypes = {java.lang.Object.class, java.lang.Object.class, java.lang.Object.class};
        return MethodType.methodType(Float.class, argTypes);
    }
    // Lazily links and caches the call sites used by this class.
    private static final class Linkage$ {
        /**
         * Slot 0 holds site$0, slot 1 holds handle$0, slot 2 holds site$1 and slot 3 holds site$2.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = 
            new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(4);
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage$ keep(int i, Object o, LinkageError e) {
            // Only the first stored cell wins; a caller whose compareAndSet loses gets back the
            // stored cell, which may hold another thread's site or error.
            cells.compareAndSet(i, null, new Linkage$(o, e));
            return cells.get(i);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle bootstrapMethod, Object... args) {
            try {
              Object cs = bootstrapMethod.invokeWithArguments(args);
              if (cs instanceof java.lang.invoke.CallSite) {
                  // args[2] holds the requested MethodType, and a returned site whose target type
                  // differs is refused.
                  if (((java.lang.invoke.CallSite)cs).getTarget().type().
                    equals(args[2])) {
                      return cs;
                  } else {
                      throw new java.lang.invoke.WrongMethodTypeException();
                  }
              } else {
                  throw new ClassCastException();
              }
            } 
            catch (java.lang.Error e) { throw e; }
            catch(java.lang.Throwable b) {
              // Errors propagate as they are, and any other throwable becomes the cause of a
              // BootstrapMethodError.
              throw new BootstrapMethodError(b);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrapMethod, Object... args) {
            try {
                // Needs at least two parameters with Lookup first, and treats args[2] as a Class.
                // The identity handle then casts the bootstrap result to that class and throws if
                // it does not fit.
                if (bootstrapMethod.type().parameterCount() < 2 || 
                    bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                Class<?> cls = (Class<?>) 
                    (args[2]);
                return java.lang.invoke.MethodHandles.identity(cls).invoke(
                    bootstrapMethod.invokeWithArguments(args));
            } 
            catch (java.lang.Error e) { throw e; }
            catch(java.lang.Throwable b) {
              throw new BootstrapMethodError(b);
            }
        }
        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            // An existing LinkageError cause is reused. Otherwise access, missing-method and
            // missing-field failures map to their matching errors, and any other failure maps to
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError)
                return (java.lang.LinkageError)e.getCause();
            LinkageError b = new 
                java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) b = new 
                java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) b = new 
                java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) b = new 
                java.lang.NoSuchFieldError(e.getMessage());
            b.initCause(e.getCause() != null ? e.getCause() : e);
            return b;
        }
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            // Throwing through the type variable lets checked throwables leave callers that
            // declare none. The RuntimeException return type only exists so a caller can write
            // throw pass(b).
            throw (T)x;
        }
    }

}
