/*
 * Adapts a primitive short list, the delegate in field b, to the java.util List<Short> interface,
 * boxing values on read and unboxing them on write, and serializes itself by writing just that
 * delegate. Boxing and unboxing go through five private call sites, each linked once through the
 * Qq bootstrap and cached in a Linkage$ cell. The first use of a site pays the lookup, and later
 * calls reuse the same target or rethrow the same stored linkage error. The standard get, set, add
 * and remove overrides forward to the short-named methods, which map the delegate's a() value to
 * null.
 */
package gnu.trove.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dY extends AbstractList<Short> implements Externalizable, Cloneable, List<Short> {
    static final long a = 1L;
    
    /**
     * The wrapped list that every operation reads or writes; the constructor stores the given
     * reference, so changes are visible to anyone else holding the same delegate.
     */
    protected gnu.trove.e.i b;

    /**
     * Leaves b null until readExternal sets it; Externalizable needs this public no-argument
     * constructor to rebuild the object.
     */
    public dY() { }

    public dY(gnu.trove.e.i delegate) {
        this.b = delegate;
    }

    public gnu.trove.e.i a() {
        return this.b;
    }

    public int size() {
        return this.b.size();
    }

    /**
     * When the stored short equals the delegate's a() value the result is null rather than a boxed
     * number, so a real element equal to that value also reads as null.
     */
    public Short a(int index) {
        short data = this.b.a(index);
        return (data != this.b.a()) ? site$0(data) : null;
    }
    
    /**
     * Unboxes the element through site$1, stores it, and returns the previous value boxed, with
     * the same a() to null mapping.
     */
    public Short a(int index, Short element) {
        short data = this.b.a(index, site$1(element));
        return (data != this.b.a()) ? site$2(data) : null;
    }
    
    public void b(int index, Short element) {
        this.b.c(index, site$3(element));
    }
    
    /**
     * Removes through the delegate and returns the removed value, again turning the a() value into
     * null.
     */
    public Short b(int index) {
        short data = this.b.b(index);
        return (data != this.b.a()) ? site$4(data) : null;
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Read only to keep the stream in step with writeExternal, which writes a 0 byte first;
        // its value is never checked.
        @SuppressWarnings("unused")
        byte version = in.readByte();
        this.b = (gnu.trove.e.i) in.readObject();
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Must come before the delegate, the order readExternal reads them back in.
        out.writeByte(0);
        out.writeObject(this.b);
    }

    /**
     * These four List overrides only forward to the short-named methods, so bounds checks and
     * failures come from the delegate.
     */
    @Override
    public Short remove(int index) {
        return this.b(index);
    }

    @Override
    public void add(int index, Short element) {
        this.b(index, element);
    }

    @Override
    public Short set(int index, Short element) {
        return this.a(index, element);
    }

    @Override
    public Short get(int index) {
        return this.a(index);
    }

    // Bootstrap for the call sites below: decodes owner class, name and descriptor of the target
    // from the data string, keyed by the call site name, and binds the target to the site's type.
    private static Object Qq(MethodHandles.Lookup lookup, String op, MethodType type, String classData) {
        MethodHandle methodHandle;
        try {
            // The k0 to k3 state is set once and never reset, so each block of eight characters is
            // decoded with state that carries over from every earlier block.
            int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
            int[] k = new int[4];
            char[] first = op.toCharArray();
            // Packs pairs of characters of the call site name into four ints, low character in the
            // low half; op needs at least eight characters.
            k[0] = (first[1] << 16) | first[0];
            k[1] = (first[3] << 16) | first[2];
            k[2] = (first[5] << 16) | first[4];
            k[3] = (first[7] << 16) | first[6] ;
            char[] buffer = classData.toCharArray();
            int data = buffer.length;
            int i = 0;
            do {
                if (i > data-1)
                    break;
                int round = 0;
                // Before each block of eight characters the state runs 48 more mixing rounds, each
                // round also adding key word round % 4 plus the round number.
                if (i % 8 == 0) {
                    while (round <= 47) {
                        k0 += k1 + (k1 << 6 ^ k1 >> 8) + ((k[round % 4]) + round);
                        k1 += k0 + (k0 << 6 ^ k0 >> 8) + ((k[round % 4]) + round);
                        k2 += k3 + (k3 << 6 ^ k3 >> 8) + ((k[round % 4]) + round);
                        k3 += k2 + (k2 << 6 ^ k2 >> 8) + ((k[round % 4]) + round);
                        round++;
                    }
                }
                // Each character is XORed with 16 bits of state: positions 0 and 4 take the high
                // half of k1, 1 and 5 the low half of k0, 2 and 6 the high half of k3, 3 and 7 the
                // low half of k2.
                switch (i % 8) {
                    case 0:
                        buffer[i] ^= (char) (k1 >> 16);
                        break;
                    case 1:
                        buffer[i] ^= (char) (k0 >> 0);
                        break;
                    case 2:
                        buffer[i] ^= (char) (k3 >> 16);
                        break;
                    case 3:
                        buffer[i] ^= (char) (k2 >> 0);
                        break;
                    case 4:
                        buffer[i] ^= (char) (k1 >> 16);
                        break;
                    case 5:
                        buffer[i] ^= (char) (k0 >> 0);
                        break;
                    case 6:
                        buffer[i] ^= (char) (k3 >> 16);
                        break;
                    case 7:
                        buffer[i] ^= (char) (k2 >> 0);
                        break;
                }
                ++i;
            }
            while (true);
            // Decoded layout: kind flag, class name length, class name, method name length, method
            // name, then the descriptor to the end. For example, with buffer[1] = 5 the class name
            // is chars 2 to 6, buffer[7] holds the method name length, say 3, the name is chars 8
            // to 10, and the descriptor starts at 11.
            Class lookupClass = Class.forName(new String(buffer, 2, buffer[1]));
            // 184 is the JVM invokestatic opcode, which selects findStatic; any other flag looks
            // up a virtual method.
            methodHandle = (buffer[0] == 184) ?
                    lookup.findStatic(
                            lookupClass,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(buffer, buffer[1] + buffer[buffer[1]+2]+3, buffer.length - (buffer[1] + buffer[buffer[1]+2] + 3)),
                                    dY.class.getClassLoader())
                    ) :
                    lookup.findVirtual(
                            lookupClass,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(buffer, buffer[1] + buffer[buffer[1]+2]+3, buffer.length - (buffer[1] + buffer[buffer[1]+2] + 3)),
                                    dY.class.getClassLoader())
                    );
            // Adapts the found handle to the call site's type, so the site's exact invoke matches.
            methodHandle = methodHandle.asType(type);
        }
        catch (Exception fail) {
            // Any lookup, decoding or adaptation failure becomes a BootstrapMethodError carrying
            // no cause.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(methodHandle);
    }

    /**
     * On first use fills cell 0 with the CallSite built by the bootstrap, or with the LinkageError
     * building it raised; later calls reuse the cell, and throwables from the target pass through
     * unchanged.
     */
    private static Short site$0(short data) {
        Linkage$ $linkage = Linkage$.cells.get(0);
        if ($linkage == null) {
            try {
                $linkage = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError linkageError) {
                $linkage = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the short argument and the Short cast to match type$1 exactly, or
            // it throws WrongMethodTypeException.
            return (Short) ((CallSite) $linkage.get()).getTarget().invokeExact(data);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; reflective failures are converted by failure, so the
     * cell only ever stores a handle or a LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ $linkage = Linkage$.cells.get(1);
        if ($linkage == null) {
            try {
                $linkage = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(dY.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException reflectiveFailure) {
                $linkage = Linkage$.keep(1, null, Linkage$.failure(reflectiveFailure));
            } catch (LinkageError linkageError) {
                $linkage = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) $linkage.get();
    }

    /**
     * Matches the parameter and return types of the Qq bootstrap.
     */
    private static MethodType type$0() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * short to Short, the type of sites 0, 2 and 4.
     */
    private static MethodType type$1() {
        Class<?>[] params = {short.class};
        return MethodType.methodType(Short.class, params);
    }

    /**
     * Same linking scheme as site$0 using cell 2; the element is passed as Object so the call
     * matches type$2 exactly.
     */
    private static short site$1(Object element) {
        Linkage$ $linkage = Linkage$.cells.get(2);
        if ($linkage == null) {
            try {
                $linkage = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError linkageError) {
                $linkage = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (short) ((CallSite) $linkage.get()).getTarget().invokeExact(element);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Object to short, the type of sites 1 and 3.
     */
    private static MethodType type$2() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(Short.TYPE, params);
    }

    /**
     * Boxing site for values returned by set, cached in cell 3.
     */
    private static Short site$2(short data) {
        Linkage$ $linkage = Linkage$.cells.get(3);
        if ($linkage == null) {
            try {
                $linkage = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError linkageError) {
                $linkage = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (Short) ((CallSite) $linkage.get()).getTarget().invokeExact(data);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Unboxing site for add, cached in cell 4.
     */
    private static short site$3(Object element) {
        Linkage$ $linkage = Linkage$.cells.get(4);
        if ($linkage == null) {
            try {
                $linkage = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError linkageError) {
                $linkage = Linkage$.keep(4, null, linkageError);
            }
        }
        try {
            return (short) ((CallSite) $linkage.get()).getTarget().invokeExact(element);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Boxing site for values returned by remove, cached in cell 5.
     */
    private static Short site$4(short data) {
        Linkage$ $linkage = Linkage$.cells.get(5);
        if ($linkage == null) {
            try {
                $linkage = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError linkageError) {
                $linkage = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            return (Short) ((CallSite) $linkage.get()).getTarget().invokeExact(data);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    // One lazily filled cell per call site, holding either the linked value or the linkage error.
    private static final class Linkage$ {
        /**
         * Six cells: 0 and 2 to 5 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        Linkage$(Object linkage, LinkageError linkageError) {
            this.value = linkage;
            this.error = linkageError;
        }

        static Linkage$ keep(int index, Object linkage, LinkageError except) {
            // Only the first writer wins; racing threads all get back the stored cell, so every
            // caller sees one outcome for an index.
            cells.compareAndSet(index, null, new Linkage$(linkage, except));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, name, MethodType and data string, in the order Qq takes
         * them.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            
            try {
                Object $callSite = bootstrap.invokeWithArguments(arguments);
                if (!($callSite instanceof CallSite)) {
                    ClassCastException e = new ClassCastException();
                    throw e;
                }
                // arguments[2] is the MethodType the caller requested; a site with any other
                // target type is rejected.
                if ( !( ((CallSite) $callSite).getTarget().type().equals(arguments[2]) ) ) {
                    WrongMethodTypeException e = new WrongMethodTypeException();
                    throw e;
                }
                return $callSite;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable bootstrapMethodFailure) {
                throw new BootstrapMethodError(bootstrapMethodFailure);
            }
            
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup.
                if (bootstrap.type().parameterCount() < 2 ||
                        !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    BootstrapMethodError e = new BootstrapMethodError();
                    throw e;
                }
                // Passing the result through identity of the Class in arguments[2] casts it to
                // that type.
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable bootstrapMethodFailure) {
                throw new BootstrapMethodError(bootstrapMethodFailure);
            }
            
        }

        /**
         * Turns a reflective lookup exception into the matching LinkageError, reusing its cause
         * directly when that already is one.
         */
        static LinkageError failure(ReflectiveOperationException reflectionError) {
            if (reflectionError.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionError.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced below for access, method and
            // field failures.
            LinkageError linkError = new IncompatibleClassChangeError(reflectionError.getMessage());

            if (reflectionError instanceof IllegalAccessException) {
                linkError = new IllegalAccessError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchMethodException) {
                linkError = new NoSuchMethodError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchFieldException) {
                linkError = new NoSuchFieldError(reflectionError.getMessage());
            }
            // Keeps the underlying cause, or the reflective exception itself when it has none.
            linkError.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
            return linkError;
        }

        /**
         * T is inferred as RuntimeException at the call sites, so any Throwable, checked ones
         * included, propagates without being declared; the return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
