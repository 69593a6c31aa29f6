package gnu.trove.a;

import java.util.Map;

class dr implements Map.Entry {

    private Float d;

    final Float a;

    final Object b;

    final dq c;

    dr(dq owner, Float value, Object key) {
        c = owner;
        a = value;
        b = key;
        d = a;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Map.Entry && (java.util.Objects.equals(((Map.Entry) other).getKey(), b)) && (java.util.Objects.equals(((Map.Entry) other).getValue(), d));
    }

    @Override
    public Object getKey() {
        return b;
    }

    public Float a() {
        return d;
    }

    @Override
    public int hashCode() {
        return ((b.hashCode()) + (site$0(d)));
    }

    public Float a(Float value) {
        d = value;
        return site$1(c.a.a, b, value);
    }

    @Override
    public Object setValue(Object value) {
        return a(((Float) value));
    }

    @Override
    public Object getValue() {
        return a();
    }

    // Resolves a call site from the owner, name and descriptor encoded in the last argument.
    private static Object LR(java.lang.invoke.MethodHandles.Lookup lookup, String key, java.lang.invoke.MethodType type, String encoded) {
        int state = 0;
        java.lang.Exception failure = null;
        while (state == 0) {
            java.lang.invoke.MethodHandle handle;
            try {
                state = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    if ((index % 8) == 0) {
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0 :
                            chars[index] = ((char) (first >> 16 ^ chars[index]));
                            break;
                        case 1 :
                            chars[index] = ((char) (second ^ chars[index]));
                            break;
                        case 2 :
                            chars[index] = ((char) (third >> 16 ^ chars[index]));
                            break;
                        case 3 :
                            chars[index] = ((char) (fourth ^ chars[index]));
                            break;
                        case 4 :
                            chars[index] = ((char) (first >> 16 ^ chars[index]));
                            break;
                        case 5 :
                            chars[index] = ((char) (second ^ chars[index]));
                            break;
                        case 6 :
                            chars[index] = ((char) (third >> 16 ^ chars[index]));
                            break;
                        case 7 :
                            chars[index] = ((char) (fourth ^ chars[index]));
                            break;
                        default :
                            break;
                    }
                }
                java.lang.Class<?> owner = java.lang.Class.forName(new java.lang.String(chars, 2, chars[1]));
                java.lang.invoke.MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8' :
                        found = lookup.findStatic(owner, new java.lang.String(chars, (chars[1]) + 3, chars[(chars[1]) + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, (chars[1]) + (chars[(chars[1]) + 2]) + 3, (chars.length) - ((chars[1]) + (chars[(chars[1]) + 2]) + 3)), gnu.trove.a.dr.class.getClassLoader()));
                        break;
                    default :
                        found = lookup.findVirtual(owner, new java.lang.String(chars, (chars[1]) + 3, chars[(chars[1]) + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(chars, (chars[1]) + (chars[(chars[1]) + 2]) + 3, (chars.length) - ((chars[1]) + (chars[(chars[1]) + 2]) + 3)), gnu.trove.a.dr.class.getClassLoader()));
                        break;
                }
                handle = found.asType(type);
            } catch (java.lang.Exception caught) {
                failure = caught;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(handle);
        }
        throw new java.lang.BootstrapMethodError();
    }

    private static int site$0(Object value) {
        gnu.trove.a.dr.Linkage$ linked = gnu.trove.a.dr.Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = gnu.trove.a.dr.Linkage$.keep(0, gnu.trove.a.dr.Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (java.lang.LinkageError error) {
                linked = gnu.trove.a.dr.Linkage$.keep(0, null, error);
            }
        }
        try {
            final java.lang.invoke.MethodHandle target = ((java.lang.invoke.CallSite) (linked.get())).getTarget();
            return ((int) (target.invokeExact(value)));
        } catch (java.lang.Throwable thrown) {
            throw gnu.trove.a.dr.Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0() {
        gnu.trove.a.dr.Linkage$ linked = gnu.trove.a.dr.Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = gnu.trove.a.dr.Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(gnu.trove.a.dr.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = gnu.trove.a.dr.Linkage$.keep(1, null, gnu.trove.a.dr.Linkage$.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = gnu.trove.a.dr.Linkage$.keep(1, null, error);
            }
        }
        return ((java.lang.invoke.MethodHandle) (linked.get()));
    }

    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] parameters = new Class<?>[4];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = java.lang.String.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static java.lang.invoke.MethodType type$1() {
        java.lang.Class<?>[] parameters = new Class<?>[1];
        parameters[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }

    private static Float site$1(Object first, Object second, Object third) {
        gnu.trove.a.dr.Linkage$ linked = gnu.trove.a.dr.Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = gnu.trove.a.dr.Linkage$.keep(2, gnu.trove.a.dr.Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (java.lang.LinkageError error) {
                linked = gnu.trove.a.dr.Linkage$.keep(2, null, error);
            }
        }
        try {
            final java.lang.invoke.MethodHandle target = ((java.lang.invoke.CallSite) (linked.get())).getTarget();
            return ((Float) (target.invokeExact(first, second, third)));
        } catch (java.lang.Throwable thrown) {
            throw gnu.trove.a.dr.Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        java.lang.Class<?>[] parameters = new Class<?>[3];
        parameters[0] = java.lang.Object.class;
        parameters[1] = java.lang.Object.class;
        parameters[2] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(Float.class, parameters);
    }

    private static final class Linkage$ {
        static final java.util.concurrent.atomic.AtomicReferenceArray<gnu.trove.a.dr.Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<gnu.trove.a.dr.Linkage$>(3);

        final java.lang.Object value;

        final java.lang.LinkageError error;

        Linkage$(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static gnu.trove.a.dr.Linkage$ keep(int cell, Object value, java.lang.LinkageError error) {
            gnu.trove.a.dr.Linkage$.cells.compareAndSet(cell, null, new gnu.trove.a.dr.Linkage$(value, error));
            return gnu.trove.a.dr.Linkage$.cells.get(cell);
        }

        java.lang.Object get() {
            if ((error) != null)
                throw error;

            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();

                if (!((java.lang.invoke.CallSite) (made)).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();

                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (((bootstrap.type().parameterCount()) < 2) || ((bootstrap.type().parameterType(0)) != (java.lang.invoke.MethodHandles.Lookup.class)))
                    throw new java.lang.BootstrapMethodError();

                return java.lang.invoke.MethodHandles.identity(((java.lang.Class<?>) (arguments[2]))).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if ((thrown.getCause()) instanceof java.lang.LinkageError)
                return ((java.lang.LinkageError) (thrown.getCause()));

            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException)
                error = new java.lang.IllegalAccessError(thrown.getMessage());

            if (thrown instanceof java.lang.NoSuchMethodException)
                error = new java.lang.NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof java.lang.NoSuchFieldException)
                error = new java.lang.NoSuchFieldError(thrown.getMessage());

            error.initCause((thrown.getCause() != null ? thrown.getCause() : thrown));
            return error;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw ((T) (thrown));
        }
    }
}
