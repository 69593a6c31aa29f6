/*
 * Writes int-to-byte entries into a shared StringBuilder, one call of a per entry, handing each
 * piece to a lazily linked method handle instead of calling it directly. The flag c keeps the
 * separator off the first entry, so each later entry is preceded by it. Each site$ helper links
 * its call site once through Linkage$, which runs the bootstrap found by handle$0 and stores the
 * result or error in a shared atomic slot that later calls reuse. LD rebuilds the target class,
 * member name and descriptor by XORing the argument's characters with a keystream mixed from the
 * call name, then adapts the handle to the call-site type.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class fd implements gnu.trove.g.K {
    /**
     * Builder that every call of a writes into; it comes from the constructor's caller.
     */
    final StringBuilder a;
    /**
     * True until the first entry has been written.
     */
    private boolean c;
    final fc b;

    fd(fc holder, StringBuilder builder) {
        b = holder;
        this.a = builder;
        c = true;
    }

    @Override
    public boolean a(int k, byte v) {
        if (c) {
            c = false;
        } else {
            // Reached only from the second entry on, so the separator falls between entries.
            site$0(a, bX$dz.y(""));
        }
        // The casts make the arguments match the (Object, int) shape of type$2, which invokeExact
        // in site$1 needs.
        site$1((Object)a, (int)k);
        site$2(a, bX$dz.y(""));
        // The byte is widened to int to fit the same type$2 shape.
        site$3((Object)a, (int)v);
        return true;
    }

    // Decodes the target class, member name and descriptor from the argument, keyed by the call name.
    private static Object LD(final MethodHandles.Lookup lookup, String name, MethodType type, final String argument) {
        // The loop body runs once, since every path returns or throws.
        while (true) {

            MethodHandle handle = null;
            Exception exception = null;
            try {

                int a, b, c, d;
                int [] key;
                char [] code=name.toCharArray();
                key=new int[4];
                // The mixing registers start at zero, so the same name and argument always yield
                // the same output.
                a=0;b=0;c=0;d=0;

                // Packs the first eight chars of the name into four ints, two chars each, with the
                // even char in the low half; a name shorter than eight chars throws here and ends
                // in BootstrapMethodError.
                key[0]=(code[1]<<16)|code[0];
                key[1]=(code[3]<<16)|code[2];
                key[2]=(code[5]<<16)|code[4];
                key[3]=(code[7]<<16)|code[6];

                char [] bytes=argument.toCharArray();


                int len=bytes.length;
                for(int i=0;true;++i){
                    for(i=0;i<len;++i){
                        // Every eighth char gets 48 mixing rounds. State carries across blocks, so
                        // each block's keystream depends on all earlier rounds.
                        if(i%8==0){
                            for(int r=0;r<=47;++r) {
                                a+=b+(b<<6^b>>8)+(key[r%4]+r);
                                b+=a+(a<<6^a>>8)+(key[r%4]+r);
                                c+=d+(d<<6^d>>8)+(key[r%4]+r);
                                d+=c+(c<<6^c>>8)+(key[r%4]+r);
                            }
                        }
                        // Positions 0 and 4 take a's high 16 bits, 1 and 5 b's low 16, 2 and 6 c's
                        // high 16, 3 and 7 d's low 16; the char cast drops the rest.
                        switch(i%8) {
                            case 0: bytes[i]=(char)((a>>16)^bytes[i]);break;
                            case 1: bytes[i]=(char)((b)^bytes[i]);break;
                            case 2: bytes[i]=(char)((c>>16)^bytes[i]);break;
                            case 3: bytes[i]=(char)((d)^bytes[i]);break;
                            case 4: bytes[i]=(char)((a>>16)^bytes[i]);break;
                            case 5: bytes[i]=(char)((b)^bytes[i]);break;
                            case 6: bytes[i]=(char)((c>>16)^bytes[i]);break;
                            case 7: bytes[i]=(char)((d)^bytes[i]);break;
                        }
                    }
                    break;
                }

                // Decoded layout: char 0 selects the lookup kind, char 1 holds class-name length
                // n, then the name, then member-name length m, the member name, and the
                // descriptor. With n=3, m=2: class name at chars 2–4, m at 5, name at 6–7,
                // descriptor from 8.
                Class<?> impl_class=Class.forName(new String(bytes,2,bytes[1]));
                // A selector of 184 chooses a static lookup, any other a virtual one; the
                // descriptor is resolved with fd's class loader.
                MethodHandle impl_method=(bytes[0]==184)
                        ?lookup.findStatic(impl_class,new String(bytes,bytes[1]+3,bytes[bytes[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(bytes,bytes[1]+bytes[bytes[1]+2]+3,
                            bytes.length-(bytes[1]+bytes[bytes[1]+2]+3)),fd.class.getClassLoader()))
                        :lookup.findVirtual(impl_class,new String(bytes,bytes[1]+3,bytes[bytes[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(bytes,bytes[1]+bytes[bytes[1]+2]+3,
                            bytes.length-(bytes[1]+bytes[bytes[1]+2]+3)),fd.class.getClassLoader()));
                // asType throws if the found method can't be converted to the call-site type; that
                // lands in the catch below.
                handle=impl_method.asType(type);
                return new ConstantCallSite(handle);
            } catch(Exception e){
                exception=e;
            }
            // Any failure in decoding, loading or lookup ends in a BootstrapMethodError with no
            // cause.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Shape of the bootstrap handle looked up in handle$0: (Lookup, String, MethodType, String)
     * returning Object, as LD takes.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class, 
            String.class, 
            MethodType.class, 
            String.class, 
        });
    }

    /**
     * Call-site type shared by site$0 and site$2.
     */
    private static MethodType type$1() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] {
            Object.class, 
            Object.class, 
        });
    }

    // Caches each linked call site, or the error that linking it raised.
    private static final class Linkage$ {
        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the four call sites.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win. A losing thread gets the stored entry, so every
         * thread sees one linkage, including a stored error.
         */
        static Linkage$ keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage$(value, error));
            return cells.get(slot);
        }

        final Object value;
        final LinkageError error;

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
               throw error;
            }
            return value;
        }

        @SuppressWarnings("unused")
        static Object site(MethodHandle bootstrap, final Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    if (((CallSite)result).getTarget().type().equals(arguments[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException(); 
                }
                throw new ClassCastException(); 
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause, otherwise maps the exception type to the matching Error,
         * defaulting to IncompatibleClassChangeError, with the original cause or the exception
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError)x.getCause();
            }
            LinkageError m = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                m = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                m = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                m = new NoSuchFieldError(x.getMessage());
            }
            m.initCause(x.getCause()==null?x:x.getCause());
            return m;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    /**
     * Looks up the bootstrap once and caches it in slot 1. Lookup failures are stored as
     * LinkageErrors and rethrown on each later call.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(fd.class, "", type$0()), null);
            }
            catch (ReflectiveOperationException r) {
                linker = Linkage$.keep(1, null, Linkage$.failure(r));
            }
            catch (LinkageError t) {
                linker = Linkage$.keep(1, null, t);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * Links slot 0 with type$1 on first use, then calls the target. Exceptions from the target are
     * rethrown unchanged through pass.
     */
    private static StringBuilder site$0(Object src, Object separator) {
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) {
            try {
                linker = Linkage$.keep(0, Linkage$.<CallSite>site((MethodHandle)handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError t) {
                linker = Linkage$.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the symbolic types to equal type$1 exactly, hence the Object
            // parameters and the StringBuilder cast.
            return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(src, separator);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Call-site type shared by site$1 and site$3.
     */
    private static MethodType type$2() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] {
            Object.class, 
            int.class, 
        });
    }

    /**
     * Same steps as site$0, using slot 2 and type$2.
     */
    private static StringBuilder site$1(Object src, int key) {
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.<CallSite>site((MethodHandle)handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError t) {
                linker = Linkage$.keep(2, null, t);
            }
        }
        try {
            return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(src, key);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Same type as site$0 but its own slot 3, so it is linked separately.
     */
    private static StringBuilder site$2(Object src, Object label) {
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.<CallSite>site((MethodHandle)handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            }
            catch (LinkageError t) {
                linker = Linkage$.keep(3, null, t);
            }
        }
        try {
            return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(src, label);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Same steps as site$1, using slot 4.
     */
    private static StringBuilder site$3(Object src, int value) {
        Linkage$ linker = Linkage$.cells.get(4);
        if (linker == null) {
            try {
                linker = Linkage$.keep(4, Linkage$.<CallSite>site((MethodHandle)handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            }
            catch (LinkageError t) {
                linker = Linkage$.keep(4, null, t);
            }
        }
        try {
            return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(src, value);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

}
