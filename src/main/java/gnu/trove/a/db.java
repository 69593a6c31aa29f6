/*
 * Implements a Map.Entry that pairs a Long key with a Short value. Writes through setValue are
 * also handed, with the key and c.a.a, to a linked call site. The entry keeps its current value in
 * a private field that starts as the constructor's value and is replaced on each write; equals,
 * hashCode and getValue all read that field. hashCode and the write-through go through lazily
 * linked method-handle call sites. Each site$ method asks Linkage$ for its cell and, on first use,
 * links it by invoking a bootstrap handle looked up on the class with type$0's signature; sX is
 * the bootstrap defined here and derives a target method from an encoded string. Links, and link
 * failures, are cached per cell, so later calls reuse the same result.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class db implements Map.Entry {
    /**
     * Current value; it starts equal to a and is overwritten by each setValue, so after a write it
     * differs from a, which keeps the value given at construction.
     */
    private Short d;
    final Short a;
    final Long b;
    /**
     * Owner passed in at construction; each write reads c.a.a from it, so that chain must be
     * non-null whenever setValue runs.
     */
    final da c;

    db(da _owner, Short val, Long key) {
        c = _owner;
        a = val;
        b = key;
        d = a;
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any Map.Entry whose key equals b and whose value equals the current value d.
        // Objects.equals makes a null key or value match only null, and the original value a plays
        // no part.
        return o instanceof java.util.Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), b)
            && java.util.Objects.equals(((Map.Entry)o).getValue(), d);
    }

    public Long a() {
        return b;
    }

    public Short b() {
        return d;
    }

    @Override
    public int hashCode() {
        // Sums the int results of the first two call sites applied to the key and to the current
        // value; the addition wraps on overflow. Because d changes on setValue, the result can
        // differ before and after a write.
        return site$0(b) + site$1(d);
    }

    public Short a(Short replacement) {
        // The field is updated before the call site runs, so if that call throws, the entry
        // already reports the new value while the call's result is lost.
        d = replacement;
        // Returns whatever Short the third call site yields for c.a.a, the key and the
        // replacement; it does not return the field's previous value.
        return site$2(c.a.a, b, replacement);
    }

    @Override
    public Object setValue(Object o) {
        // A non-Short argument fails with ClassCastException before any state changes; null passes
        // the cast.
        return a((Short)o);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Call site bootstrap: decodes the target's owner class, name and descriptor from data.
    private static Object sX(MethodHandles.Lookup caller, String descriptor, MethodType type, String data) {
        char[] chars;
        MethodHandle h = null;
        
        // state becomes 2 as the first step of the try, so the body runs once. On success the call
        // site is returned; after a caught exception, continue re-tests the loop, which then exits
        // to the BootstrapMethodError below.
        int state = 0;
        Exception exception = null;
        int word0 = 0;
        int word1 = 0;
        int word2 = 0;
        int word3 = 0;
        int keys[] = new int[4];
        
        while(state == 0) {
            try {
               state = 2;
               chars = descriptor.toCharArray();
               // The first eight chars of descriptor are packed two per int, with the odd-indexed
               // char in the high 16 bits. A shorter descriptor throws here and ends in
               // BootstrapMethodError.
               keys[0] = ((int)chars[1] << 16) | chars[0];
               keys[1] = ((int)chars[3] << 16) | chars[2];
               keys[2] = ((int)chars[5] << 16) | chars[4];
               keys[3] = ((int)chars[7] << 16) | chars[6];
               char[] payload = data.toCharArray();
               int len = payload.length;
               
               for (int i=0; i<len; i++) {
                  // Before each block of eight chars, the four words are stirred by 48 rounds that
                  // mix in the keys, so each block sees words that depend on the descriptor and on
                  // every earlier block. For example, chars 0 to 7 use one stirring, and chars 8
                  // to 15 use a second one layered on the first.
                  if (i % 8 == 0) {
                     // update
                     for (int j=0; j <= 47; j++) { 
                        word1 += word0 + ((word0 << 6) ^ (word0 >> 8)) + (keys[j%4] + j);
                        word0 += word1 + ((word1 << 6) ^ (word1 >> 8)) + (keys[j%4] + j);
                        word3 += word2 + ((word2 << 6) ^ (word2 >> 8)) + (keys[j%4] + j);
                        word2 += word3 + ((word3 << 6) ^ (word3 >> 8)) + (keys[j%4] + j);
                     }
                  }
                  // Each char is XORed with one word. Positions 0, 2, 4 and 6 use the top 16 bits
                  // of word0 or word2; positions 1, 3, 5 and 7 use the low 16 bits of word1 or
                  // word3 through the char cast.
                  switch(i % 8) {
                     case 0: payload[i] = (char)(payload[i] ^ (word0 >> 16));break;
                     case 1: payload[i] = (char)(payload[i] ^ word1);break;
                     case 2: payload[i] = (char)(payload[i] ^ (word2 >> 16));break;
                     case 3: payload[i] = (char)(payload[i] ^ word3);break;
                     case 4: payload[i] = (char)(payload[i] ^ (word0 >> 16));break;
                     case 5: payload[i] = (char)(payload[i] ^ word1);break;
                     case 6: payload[i] = (char)(payload[i] ^ (word2 >> 16));break;
                     case 7: payload[i] = (char)(payload[i] ^ word3);break;
                     default: break;
                  }
               }
               
               // Decoded layout: char 1 holds the class name length, and the class name starts at
               // char 2. The next char holds the method name length, the method name follows, and
               // the rest is the method descriptor. For example, with char 1 equal to 5, the class
               // name is chars 2 to 6, char 7 gives a name length of say 3, the name is chars 8 to
               // 10, and the descriptor starts at char 11.
               Class owner = Class.forName(new String(payload, 2, (int)payload[1]));
               
               // A first char of 184 selects a static lookup; any other value looks up a virtual
               // method on owner.
               switch(payload[0]) {
                  case 184:
                  h = caller.findStatic(owner, 
                                        new String(payload, (int)payload[1] + 3, (int)payload[2 + ((int)payload[1])]),
                                        MethodType.fromMethodDescriptorString(new String(payload, (int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3, payload.length - ((int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3)),
                                        db.class.getClassLoader()));
                  break;
                  default: 
                  h = caller.findVirtual(owner, 
                                        new String(payload, (int)payload[1] + 3, (int)payload[2 + ((int)payload[1])]),
                                        MethodType.fromMethodDescriptorString(new String(payload, (int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3, payload.length - ((int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3)),
                                        db.class.getClassLoader()));   
                  break;
               }
               // asType adapts the found handle to the call site's type; a mismatch that cannot be
               // converted throws and also ends in BootstrapMethodError.
               h = h.asType(type);
            } catch(Exception e) {
              exception = e;
              continue;
            }
            return new ConstantCallSite(h);
        }

        throw new BootstrapMethodError();
    }

    private static int site$0(Object object) {
        Linkage$ cell;
        // Cell 0 holds this site. The first caller links it with type (Object)int, and keep stores
        // either the site or the LinkageError, so a failure is rethrown on every later call
        // instead of being retried.
        if ((cell = Linkage$.cells.get(0)) == null) {
            try {
                cell = Linkage$.keep(0, 
                                    Linkage$.site(handle$0(), 
                                                 MethodHandles.lookup(), 
                                                 "",
                                                 type$1(),
                                                 ""), 
                                    null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match the site type exactly, hence the Object argument
            // and the (int) cast; any Throwable from the target is rethrown unchanged through
            // pass.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ cell;
        // Cell 1 caches the bootstrap handle that all three sites share; a reflective lookup
        // failure is turned into the matching LinkageError by failure.
        if ((cell = Linkage$.cells.get(1)) == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(db.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap signature: lookup, name, type and data, returning Object, the same parameter shape
     * sX has.
     */
    private static MethodType type$0() {
        Class args[] = new Class[4];
        ;
        args[0] = java.lang.invoke.MethodHandles.Lookup.class;
        args[1] = java.lang.String.class;
        args[2] = java.lang.invoke.MethodType.class;
        args[3] = java.lang.String.class;
        ;
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType type$1() {
        Class args[] = new Class[1];
        ;
        args[0] = java.lang.Object.class;
        ;
        return MethodType.methodType(int.class, args);
    }

    private static int site$1(Object object) {
        Linkage$ cell;
        // Same pattern as site$0 with the same (Object)int type, but kept in cell 2 as a separate
        // call site.
        if ((cell = Linkage$.cells.get(2)) == null) {
            try {
                cell = Linkage$.keep(2, 
                                    Linkage$.site(handle$0(), 
                                                 MethodHandles.lookup(), 
                                                 "",
                                                 type$1(),
                                                 ""), 
                                    null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(object);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static Short site$2(Object a0, Object a1, Object a2) {
        Linkage$ cell;
        // Cell 3 links a three-argument site returning Short, used by the write-through in
        // a(Short).
        if ((cell = Linkage$.cells.get(3)) == null) {
            try {
                cell = Linkage$.keep(3, 
                                    Linkage$.site(handle$0(), 
                                                 MethodHandles.lookup(), 
                                                 "",
                                                 type$2(),
                                                 ""), 
                                    null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (Short) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1, a2);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodType type$2() {
        Class args[] = new Class[3];
        ;
        args[0] = java.lang.Object.class;
        args[1] = java.lang.Object.class;
        args[2] = java.lang.Object.class;
        ;
        return MethodType.methodType(java.lang.Short.class, args);
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage$ {
        /**
         * One slot per cell: sites in 0, 2 and 3, and the shared bootstrap handle in 1.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);

        static Linkage$ keep(int index, Object v, LinkageError error) {
            // compareAndSet keeps the first stored cell if two threads link at once. Returning the
            // slot's content makes every caller use that winner, even a caller whose own result
            // was discarded.
            cells.compareAndSet(index, null, new Linkage$(v, error));
            return cells.get(index);
        }

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A cached failure is thrown again on each access, so a cell never retries linking.
            if (this.error != null)
                throw this.error;

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object v = bootstrap.invokeWithArguments(args);
                if (!(v instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the MethodType passed to the bootstrap; a site whose target type
                // differs from it is rejected.
                if (!((CallSite) v).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable rest) {
                throw new BootstrapMethodError(rest);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                Class extracted = (Class) args[2];
                MethodHandle identity = MethodHandles.identity(extracted);
                Object c = bootstrap.invokeWithArguments(args);
                return identity.invoke(c);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, with IncompatibleClassChangeError for any other kind. The new error's cause
            // is the original cause or, when there is none, the exception itself.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError made = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                made = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                made = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                made = new NoSuchFieldError(error.getMessage());
            made.initCause(error.getCause() == null ? error : error.getCause());
            return made;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast lets a checked Throwable leave without a throws clause. The
            // method never returns; its RuntimeException return type only lets callers write throw
            // pass(e).
            throw (T)t;
        }
    }

}
