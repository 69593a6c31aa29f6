/*
 * Holds a prefix and a URI behind the `l` interface and rejects a null URI or a prefix containing
 * a colon. Equality and hashing use only the URI. A static bootstrap method XOR-decodes a
 * call-site description, using a key taken from the call-site name, and links it as a constant
 * call site. The nested `Linkage$` keeps one linkage result or failure per slot and has helpers
 * that run bootstraps and turn reflective failures into linkage errors.
 */
package org.xmlpull.v1.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.a.c_2;
import org.xmlpull.v1.a.l;

public class m
        implements l
{

    /**
     * The URI. It is never null after construction and is the only state read by `b()`, `equals`
     * and `hashCode`.
     */
    private String a;
    /**
     * The prefix. It stays null when the one-argument constructor is used, and `a()` returns it
     * unchanged.
     */
    private String b_3;

    m(String uri) {
        if(uri==null)throw new c_2(b$i.J(""));
        this.a=uri;
    }

    /**
     * A null prefix is accepted. A prefix such as "x:y" is rejected because it contains a colon,
     * and the error message includes both the prefix and the URI.
     */
    public m(String prefix, String uri) {
        this.b_3=prefix;
        if(uri==null) throw new c_2(b$i.P(""));
        if(prefix!=null&&prefix.indexOf(':')!=-1) throw new c_2(new StringBuffer().append(b$i.P("")).append(prefix).append(b$i.P("")).append(uri).append(b$i.P("")).toString());
        this.a=uri;

    }
    
    @Override
    public String a() {
        return b_3;
    }

    @Override
    public String b() {
        return a;
    }

    /**
     * Any `l` with an equal `b()` is equal, whatever its prefix, so `m("p","u")` equals
     * `m("q","u")`. This agrees with `hashCode`, which hashes the same URI field.
     */
    @Override
    public boolean equals(Object other){
        if(other == this) return true;
        if(other == null) return false;
        if(!(other instanceof l))return false;
        l that = (l) other;
        return Objects.equals(this.b(), that.b());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(a);
    }
    
    @Override
    public String toString() {
        // `StringBuffer.append` writes a null prefix as the text "null".
        return new StringBuffer().append(b$i.J("")).append(b_3).append(b$i.J("")).append(a).append(b$i.J("")).toString();
    }


    // Decodes the encoded call-site description and resolves the target method handle.
    private static Object Vm(MethodHandles.Lookup caller, String name, MethodType type, String description) {
        // The flag is never set, so the loop body runs exactly once.
        boolean state = false;
        Exception failure = null;
        MethodHandle linkedHandle;
        do  {
            decode:
            {
                try {
                    MethodHandle handle = null;
                    int mixA = 0;
                    int mixB = 0;
                    int mixC = 0;
                    int mixD = 0;
                    int[] key = new int[4];
                    // The name must have at least eight characters. A shorter name throws
                    // `ArrayIndexOutOfBoundsException`, which the catch below turns into
                    // `BootstrapMethodError`.
                    char[] nameChars = name.toCharArray();
                    // Each key word packs two name characters, with the odd-index character in the
                    // high 16 bits. For characters c0 and c1 this gives c1<<16|c0.
                    key[0] = nameChars[1]<<16|nameChars[0];
                    key[1] = nameChars[3]<<16|nameChars[2];
                    key[2] = nameChars[5]<<16|nameChars[4];
                    key[3] = nameChars[7]<<16|nameChars[6];
                    char[] data = description.toCharArray();
                    int length = data.length;
                    for (int i = 0; i < length; ++i) {
                        // At the start of every block of eight characters, 48 mixing rounds
                        // advance the four registers. The registers are not reset, so each block
                        // continues from the previous block's state.
                        if (i%8 == 0) {
                            for (int round = 0; round <= 47; ++round) {
                                mixB += mixA+(mixA<<6^mixA>>8)+(key[round%4]+round);
                                mixA += mixB+(mixB<<6^mixB>>8)+(key[round%4]+round);
                                mixD += mixC+(mixC<<6^mixC>>8)+(key[round%4]+round);
                                mixC += mixD+(mixD<<6^mixD>>8)+(key[round%4]+round);
                            }
                        }
                        // Positions 0 to 3 and 4 to 7 use the same pattern. Registers A and C give
                        // their high 16 bits and B and D their low 16 bits, because the char cast
                        // keeps only the low 16 bits.
                        switch (i%8) {
                            case 0: {
                                data[i] = (char)(data[i]^mixA>>16);
                                break;
                            }
                            case 1: {
                                data[i] = (char)(data[i]^mixB);
                                break;
                            }
                            case 2: {
                                data[i] = (char)(data[i]^mixC>>16);
                                break;
                            }
                            case 3: {
                                data[i] = (char)(data[i]^mixD);
                                break;
                            }
                            case 4: {
                                data[i] = (char)(data[i]^mixA>>16);
                                break;
                            }
                            case 5: {
                                data[i] = (char)(data[i]^mixB);
                                break;
                            }
                            case 6: {
                                data[i] = (char)(data[i]^mixC>>16);
                                break;
                            }
                            case 7: {
                                data[i] = (char)(data[i]^mixD);
                            }
                        }
                    }
                    // The decoded layout is: selector at index 0, class-name length L at index 1,
                    // class name from index 2, method-name length N at L+2, method name from L+3,
                    // and descriptor from L+N+3. With L=3 and N=4, the name length is at index 5,
                    // the name spans 6 to 9, and the descriptor starts at 10.
                    Class<?> owner = Class.forName(new String(data, 2, data[1]));
                    // Selector 184 resolves a static method. Every other value resolves a virtual
                    // method on `owner`.
                    switch (data[0]) {
                        case 184: {
                            handle = caller.findStatic(owner, new String(data, data[1]+3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)), m.class.getClassLoader()));
                            break;
                        }
                        default: {
                            handle = caller.findVirtual(owner, new String(data, data[1]+3, data[data[1]+2]), MethodType.fromMethodDescriptorString(new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)), m.class.getClassLoader()));
                        }
                    }
                    // `asType` adapts the handle to the call site's type. It throws
                    // `WrongMethodTypeException` when the types cannot be converted, and the catch
                    // handles that exception too.
                    linkedHandle = handle.asType(type);
                }
                catch (Exception exception) {
                    failure = exception;
                    break decode;
                }
                // This is reached only when decoding and lookup succeeded. A failure breaks out of
                // the block and ends at the `throw` below.
                return new ConstantCallSite(linkedHandle);
            }
        } while (state);
        throw new BootstrapMethodError();
    }

    // Caches linked call sites and linkage failures per slot.
    private static final class Linkage$ {
        /**
         * Holds fifteen slots. An empty slot is null.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` installs an entry only into an empty slot, so the first stored entry
         * wins and every later caller receives it.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so one failed linkage keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * `args[2]` must be the expected `MethodType`. The bootstrap's result must be a `CallSite`
         * whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // The bootstrap must take a `Lookup` first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the class in `args[2]` converts the bootstrap result to
                // that type, or throws if it cannot.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * When the reflective exception already wraps a `LinkageError`, that error is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // Later checks replace earlier ones, so `IncompatibleClassChangeError` remains only
            // for exceptions not listed. For example, `IllegalAccessException` becomes
            // `IllegalAccessError`.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The underlying cause is preferred over the wrapper as the new error's cause.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any `Throwable` leave without being declared. The method never
         * returns, and its return type lets callers write `throw pass(t)`.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
