/*
 * Holds a name, passed to the NamedValue superclass, together with a fixed int index, and exposes
 * the index boxed through getIndex and getValue and as text through toString. Those methods do not
 * call library code directly: each goes through a private static helper that, on first use, links
 * a call site by running a bootstrap method on encoded call site data, then invokes that site's
 * target. Each helper keeps its linkage result, including a failure, in its own cell of the shared
 * twelve-cell CallSiteLinkage cache. Cell 1 holds the bootstrap method handle itself, so once a
 * cell is filled later calls reuse it.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

public final class LabeledIndex extends NamedValue {

    /**
     * Set once in the constructor; getIndex, getValue and toString all read this field.
     */
    private final int index;

    public LabeledIndex(String name, int index) {
        super(name);
        this.index = index;
    }

    /**
     * Boxing goes through indy_boxIndex, whose call site has type (int)Integer, so the first call
     * may throw a LinkageError if that site fails to link, and each later call rethrows the same
     * cached error.
     */
    public Integer getIndex() {
        return indy_boxIndex(index);
    }

    @Override
    public String toString() {
        String name = getName();
        String namePart = "";
        // The name part is built only when the name is non-null and the linked comparison in
        // indy_isEqual returns false against the decoded literal; otherwise namePart keeps its
        // initial value.
        if (name != null && !indy_isEqual(name, "")) {
            // Nested calls run innermost first: a fresh StringBuilder and a decoded literal go to
            // indy_appendLiteralHead, its returned builder and getName() go to indy_appendName,
            // that result and another literal go to indy_appendLiteralTail, and
            // indy_toStringOfValue turns the final builder into a String.
            namePart = indy_toStringOfValue(indy_appendLiteralTail(indy_appendName(indy_appendLiteralHead(new StringBuilder(), StringCipher.decryptString("")), getName()), StringCipher.decryptString("")));
        }
        // The same chaining builds the result: a literal through indy_appendLiteralStart, namePart
        // through indy_appendNote, a literal through indy_appendLiteralEnd, the raw int index
        // through indy_appendIndex, then indy_buildString produces the String.
        return indy_buildString(indy_appendIndex(indy_appendLiteralEnd(indy_appendNote(indy_appendLiteralStart(new StringBuilder(), StringCipher.decryptString("")), namePart), StringCipher.decryptString("")), index));
    }

    @Override
    public Object getValue() {
        // Returns the same boxed index as getIndex, so it shares cell 0's linkage and its failure
        // behaviour.
        return getIndex();
    }

    // Decodes the owner, name and descriptor of the target method from the call site data
    // and links it as a constant call site.
    private static Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lcl, final String method_name, final java.lang.invoke.MethodType method_type, final String ___config_data) {
        // The loop body sets _initialized before any work, so it runs exactly once; any Exception
        // is parked in _s and reported after the loop as a BootstrapMethodError that carries no
        // cause.
        Exception _s = null;
        boolean _initialized = false;
        Object method_handle = null;
        while(!_initialized) {
            try {
                _initialized = true;
                int int1 = 0;
                int int2 = 0;
                int int3 = 0;
                int int4 = 0;
                final int[] CPATCH = new int[4];
                // prepare key words from pairs of name characters
                {
                    final var chars = method_name.toCharArray();
                    for(int i = 0; i < CPATCH.length; ++i) {
                        // Low character goes in the low half: for i = 1 the word is chars[3] << 16
                        // | chars[2]. A call site name shorter than eight characters throws here
                        // inside the try and ends in BootstrapMethodError.
                        CPATCH[i] = (chars[i * 2 + 1] << 16) | chars[i * 2];
                    }
                }
                // Decoding works in place on a fresh character array from toCharArray, so the data
                // string itself is left unchanged.
                final char[] CONFIG = ___config_data.toCharArray();
                final int CONFIG_LENGTH = CONFIG.length;
                for(int i = 0; i < CONFIG_LENGTH; ++i) {
                    // advance the key stream every eight characters
                    if((i & 0x7) == 0) {
                        // Forty-eight rounds update the four state words, each round folding in
                        // one key word plus the round number; int overflow wraps silently, and the
                        // state carries over from one eight-character block to the next.
                        for(int j = 0; j <= 47; j++) {
                            int1 += (int2 + (((int2 << 6) ^ (int2 >> 8)) + (CPATCH[j % 4] + j)));
                            int2 += (int1 + (((int1 << 6) ^ (int1 >> 8)) + (CPATCH[j % 4] + j)));
                            int3 += (int4 + (((int4 << 6) ^ (int4 >> 8)) + (CPATCH[j % 4] + j)));
                            int4 += (int3 + (((int3 << 6) ^ (int3 >> 8)) + (CPATCH[j % 4] + j)));
                        }
                    }
                    // decode raw data
                    switch(i & 0x7) {
                        // Even positions take the high 16 bits of int2 or int4 through the shift,
                        // odd positions take the low 16 bits of int1 or int3 through the char
                        // cast, so one refresh of the state covers eight characters.
                        case 0 -> CONFIG[i] = (char)(CONFIG[i] ^ (int2 >> 16));
                        case 1 -> CONFIG[i] = (char)(CONFIG[i] ^ int1);
                        case 2 -> CONFIG[i] = (char)(CONFIG[i] ^ (int4 >> 16));
                        case 3 -> CONFIG[i] = (char)(CONFIG[i] ^ int3);
                        case 4 -> CONFIG[i] = (char)(CONFIG[i] ^ (int2 >> 16));
                        case 5 -> CONFIG[i] = (char)(CONFIG[i] ^ int1);
                        case 6 -> CONFIG[i] = (char)(CONFIG[i] ^ (int4 >> 16));
                        case 7 -> CONFIG[i] = (char)(CONFIG[i] ^ int3);
                    }
                }

                // Decoded layout: char 0 selects the lookup kind, char 1 is the owner class name
                // length with the name starting at index 2, the next char is the method name
                // length, then the method name follows, and the descriptor fills the rest.
                final int magic_number = CONFIG[0];
                final Class<?> owner_class = Class.forName(new String(CONFIG, 2, CONFIG[1]));

                switch(magic_number) {
                    // invokestatic opcode
                    case 0xB8 -> {
                        // Worked offsets: with CONFIG[1] = 5 the class name spans 2..6 and its
                        // length char sits at 7, so i1 = 8; with a method name length of 4 the
                        // name spans 8..11 and i3 = 5 + 4 + 3 = 12, where the descriptor begins.
                        final var i1 = CONFIG[1] + 3;
                        final var method_name_not_instantiated = new String(CONFIG, i1, CONFIG[i1 - 1]);
                        final var i3 = CONFIG[1] + CONFIG[i1 - 1] + 3;
                        // The descriptor is resolved through this class's loader;
                        // fromMethodDescriptorString is static, so calling it on method_type uses
                        // nothing from that instance.
                        final var method_type_not_instantiated = method_type.fromMethodDescriptorString(
                                new String(CONFIG, i3, CONFIG.length - i3),
                                LabeledIndex.class.getClassLoader()
                        );
                        method_handle = lcl.findStatic(owner_class, method_name_not_instantiated, method_type_not_instantiated);
                    }
                    // Every other selector value is looked up as a virtual method, whose handle
                    // takes the receiver as its first parameter.
                    default -> {
                        final var i1 = CONFIG[1] + 3;
                        final var method_name_not_instantiated = new String(CONFIG, i1, CONFIG[i1 - 1]);
                        final var i3 = CONFIG[1] + CONFIG[i1 - 1] + 3;
                        final var method_type_not_instantiated = method_type.fromMethodDescriptorString(
                                new String(CONFIG, i3, CONFIG.length - i3),
                                LabeledIndex.class.getClassLoader()
                        );
                        method_handle = lcl.findVirtual(owner_class, method_name_not_instantiated, method_type_not_instantiated);
                    }
                }
                // asType adapts the found handle to the call site's type, applying any boxing or
                // reference casts between them; an incompatible type throws here and ends in
                // BootstrapMethodError.
                method_handle = ((java.lang.invoke.MethodHandle)method_handle).asType(method_type);
            }
            catch(Exception e) {
                _s = e;
            }
        }
        if(_s != null) {
            throw new java.lang.BootstrapMethodError();
        }
        // The target does not change after linking, so a constant call site is returned.
        return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle)method_handle);
    }

    /**
     * Holds one linkage outcome per cell, either a value or a LinkageError, plus static helpers
     * that build call sites and translate reflective failures.
     */
    private static final class CallSiteLinkage {
        /**
         * One cell per index used in this class: cell 1 holds the bootstrap handle and cells 0 and
         * 2 to 11 hold call sites; an empty cell means not yet linked.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cache = new java.util.concurrent.atomic.AtomicReferenceArray<>(12);
        static CallSiteLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored outcome wins; a thread that loses a
            // race gets the winner's entry back from the following get, so all callers of a cell
            // see the same result.
            cache.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cache.get(cell);
        }
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached error is thrown again on every use, so a failed link keeps failing the same way
         * instead of being retried.
         */
        Object get() {
            if(error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * args are the lookup, the call site name, the expected MethodType and the data string, in
         * that order, and the type check compares the target with args[2]. Errors are rethrown
         * unchanged; any other Throwable is wrapped as BootstrapMethodError.
         */
        static Object makeCallSite(MethodHandle bsm, Object... args) {
            try {
                Object call_site = bsm.invokeWithArguments(args);
                if(!(call_site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)call_site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return call_site;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only bootstrap handles with at least two parameters whose first is Lookup; the
         * invocation result passes through an identity handle for the class in args[2], which
         * casts it to that class or throws.
         */
        static Object makeConstant(MethodHandle bsm, Object... args) {
            try {
                if(bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
                }
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type picks the matching error, with IncompatibleClassChangeError when none of the
            // three checks match.
            if(ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if(ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }
                if(ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }
                if(ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }
                // The new error's cause is the underlying cause when there is one, otherwise the
                // reflective exception itself.
                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return err;
            }
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave without a throws clause; the
         * RuntimeException return type only lets callers write throw rethrow(t), and nothing is
         * ever returned.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
            throw (T)ex;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle, or the error from finding it, for all
        // helpers.
        var data = CallSiteLinkage.cache.get(1);
        if(data != null) {
            return (java.lang.invoke.MethodHandle)data.get();
        } else {
            CallSiteLinkage call_site = null;
            try {
                // Finds a static method of this class whose type is bootstrapType, the same
                // parameters and return type as bootstrap; a failed lookup is stored as an error,
                // so every helper that needs the handle fails the same way.
                call_site = CallSiteLinkage.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(LabeledIndex.class,
                        ""
                        , bootstrapType()), null);
            } catch(java.lang.ReflectiveOperationException ex) {
                call_site = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(ex));
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(1, null, error);
            }
            return (java.lang.invoke.MethodHandle)call_site.get();
        }
    }

    /**
     * Takes (Lookup, String, MethodType, String) and returns Object: the lookup, call site name,
     * call site type and encoded data.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final var ret = java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class
        });
        return ret;
    }

    private static java.lang.invoke.MethodType indy_boxIndex_type() {
        final var ret = java.lang.invoke.MethodType.methodType(Integer.class, new Class<?>[] {
                int.class
        });
        return ret;
    }

    /**
     * Cell 0. invokeExact needs the static types here, int in and Integer out, to equal the site
     * type from indy_boxIndex_type, which makeCallSite already checked against the target;
     * changing either side fails with WrongMethodTypeException.
     */
    private static Integer indy_boxIndex(int par1) {
        var data = CallSiteLinkage.cache.get(0);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                // Only LinkageError is caught and cached; BootstrapMethodError extends it, so
                // bootstrap failures are cached too, while other errors propagate and leave the
                // cell empty for a later retry.
                call_site = CallSiteLinkage.store(0, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_boxIndex_type(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(0, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (Integer)invocation.invokeExact(par1);
        } catch(Throwable t) {
            // Whatever the target throws, checked or not, leaves unchanged through rethrow.
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static java.lang.invoke.MethodType indy_isEqual_type() {
        final var ret = java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] {
                Object.class, Object.class
        });
        return ret;
    }

    /**
     * Cell 2, type (Object, Object)boolean; the cast must stay primitive boolean for invokeExact
     * to match the site.
     */
    private static boolean indy_isEqual(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(2);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(2, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_isEqual_type(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(2, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (boolean)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    private static java.lang.invoke.MethodType indy_toStringOfValue_type() {
        final var ret = java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] {
                Object.class
        });
        return ret;
    }

    /**
     * Cell 3, type (Object)String.
     */
    private static String indy_toStringOfValue(Object par1) {
        var data = CallSiteLinkage.cache.get(3);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(3, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_toStringOfValue_type(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(3, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (String)invocation.invokeExact(par1);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Gives (Object, Object)StringBuilder, shared by the five two-Object builder helpers, each of
     * which still links its own cell.
     */
    private static java.lang.invoke.MethodType indy_appendType() {
        final var ret = java.lang.invoke.MethodType.methodType(StringBuilder.class, new Class<?>[] {
                Object.class, Object.class
        });
        return ret;
    }

    /**
     * Cell 4, linked with indy_appendType.
     */
    private static StringBuilder indy_appendLiteralTail(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(4);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(4, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendType(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(4, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 5, linked with indy_appendType.
     */
    private static StringBuilder indy_appendName(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(5);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(5, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendType(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(5, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 6, linked with indy_appendType.
     */
    private static StringBuilder indy_appendLiteralHead(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(6);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(6, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendType(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(6, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 7, reusing the (Object)String type of indy_toStringOfValue but linking its own call
     * site.
     */
    private static String indy_buildString(Object par1) {
        var data = CallSiteLinkage.cache.get(7);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(7, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_toStringOfValue_type(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(7, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (String)invocation.invokeExact(par1);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Gives (Object, int)StringBuilder; the int stays primitive, so the index is passed without
     * boxing.
     */
    private static java.lang.invoke.MethodType indy_appendIndex_type() {
        final var ret = java.lang.invoke.MethodType.methodType(StringBuilder.class, new Class<?>[] {
                Object.class, int.class
        });
        return ret;
    }

    /**
     * Cell 8; par2 is the raw index from toString.
     */
    private static StringBuilder indy_appendIndex(Object par1, int par2) {
        var data = CallSiteLinkage.cache.get(8);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(8, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendIndex_type(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(8, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 9, linked with indy_appendType.
     */
    private static StringBuilder indy_appendLiteralEnd(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(9);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(9, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendType(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(9, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 10, linked with indy_appendType.
     */
    private static StringBuilder indy_appendNote(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(10);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(10, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendType(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(10, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 11, the last of the twelve cells, linked with indy_appendType.
     */
    private static StringBuilder indy_appendLiteralStart(Object par1, Object par2) {
        var data = CallSiteLinkage.cache.get(11);
        if(data == null) {
            CallSiteLinkage call_site = null;
            try {
                call_site = CallSiteLinkage.store(11, CallSiteLinkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        ""
                        , indy_appendType(), ""), null);
            } catch(LinkageError error) {
                call_site = CallSiteLinkage.store(11, null, error);
            }
            data = call_site;
        }
        try {
            final var invocation = ((java.lang.invoke.CallSite)data.get()).getTarget();
            return (StringBuilder)invocation.invokeExact(par1, par2);
        } catch(Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }
}
