package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.apache.commons.lang3.CharSet;

public class TextFilter {

    public static String squeeze(final String str, final String... set) {
        if (squeezeIsEmpty(str) || isAllBlank(set)) {
            return str;
        }

        final CharSet chars = squeezeToCharSet(set);
        final int capacity = squeezeLength(str);

        final StringBuilder sb = new StringBuilder(capacity);

        final char[] value = squeezeToCharArray(str);
        int length = value.length;
        char ch;
        char lastChar = ' ';
        for (int i = 0; i < length; i++) {
            ch = value[i];
            if (ch != lastChar || i == 0 || !squeezeSetContains(chars, ch)) {
                squeezeAppend(sb, ch);
                lastChar = ch;
            }
        }
        return squeezeBuilderToString(sb);
    }


    public static boolean containsAny(final String str, final String... set) {
        if (containsAnyIsEmpty(str) || isAllBlank(set)) {
            return false;
        }

        final CharSet chars = containsAnyToCharSet(set);
        final char[] value = containsAnyToCharArray(str);
        final int length = value.length;
        for (int i = 0; i < length; i++) {
            if (containsAnyContains(chars, value[i])) {
                return true;
            }
        }
        return false;
    }

    public static int countMatches(final String str, final String... set) {
        if (countMatchesIsEmpty(str) || isAllBlank(set)) {
            return 0;
        }

        final CharSet chars = countMatchesToCharSet(set);
        int count = 0;

        final char[] value = countMatchesToCharArray(str);
        final int length = value.length;
        for (int i = 0; i < length; i++) {
            if (countMatchesContains(chars, value[i]))
                count++;
        }
        return count;
    }

    public static String retainChars(final String str, final String... set) {
        if (str == null) {
            return null;
        }
        if (retainCharsIsEmpty(str) || isAllBlank(set)) {
            return "";
        }

        return filterChars(str, set, true);
    }

    public static String removeChars(final String str, final String... set) {
        if (removeCharsIsEmpty(str) || isAllBlank(set)) {
            return str;
        }

        return filterChars(str, set, false);
    }

    private static String filterChars(final String str, final String[] set, final boolean expect) {

        final CharSet chars = filterCharsToCharSet(set);

        final StringBuilder sb = new StringBuilder(filterCharsLength(str));

        final char[] value = filterCharsToCharArray(str);
        final int length = value.length;
        char ch;
        for (int i = 0; i < length; i++) {
            ch = value[i];
            if (filterCharsContains(chars, ch) == expect) {
                filterCharsAppend(sb, ch);
            }
        }
        return filterCharsBuilderToString(sb);
    }

    private static boolean isAllBlank(final String[] strings) {
        if (strings != null) {
            for (final String s : strings) {
                if (isNotBlank(s)) {
                    return false;
                }
            }
        }
        return true;
    }


    private static java.lang.Object linkCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String encoded) {
        java.lang.invoke.CallSite ret = null;
        int state = 0;
        Exception caught = null;
        while (state == 0) {
            java.lang.invoke.MethodHandle target;
            try {
                state = 2;
                int mixA, mixC;
                mixA = 0;
                mixC = 0;
                int[] keyWords = new int[4];
                char[] keyChars = name.toCharArray();
                keyWords[0] = (int) keyChars[1] << 16 | (int) keyChars[0];
                keyWords[1] = (int) keyChars[3] << 16 | (int) keyChars[2];
                keyWords[2] = (int) keyChars[5] << 16 | (int) keyChars[4];
                keyWords[3] = (int) keyChars[7] << 16 | (int) keyChars[6];
                int mixB = 0;
                int mixD = 0;
                char[] data = encoded.toCharArray();
                int length = data.length;
                int i = 0;
                for (; i < length; i++) {
                    if (i % 8 == 0) {
                        // Refresh the keystream every eight characters
                        int round = 0;
                        for (; round <= 47; round++) {
                            mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (keyWords[round % 4] + round);
                            mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (keyWords[round % 4] + round);
                            mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (keyWords[round % 4] + round);
                            mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (keyWords[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            data[i] ^= (char) (mixA >> 16);
                            break;
                        case 1:
                            data[i] ^= (char) mixB;
                            break;
                        case 2:
                            data[i] ^= (char) (mixC >> 16);
                            break;
                        case 3:
                            data[i] ^= (char) mixD;
                            break;
                        case 4:
                            data[i] ^= (char) (mixA >> 16);
                            break;
                        case 5:
                            data[i] ^= (char) mixB;
                            break;
                        case 6:
                            data[i] ^= (char) (mixC >> 16);
                            break;
                        case 7:
                            data[i] ^= (char) mixD;
                            break;
                    }
                }
                // Decoded layout: kind, owner length, owner, name length, name, descriptor
                java.lang.Class owner = java.lang.Class.forName(new String(data, 2, (java.lang.Character) data[1]));
                switch (data[0]) {
                    case 184:
                        target = lookup.findStatic(owner, new String(data, (java.lang.Character) data[1] + 3, (java.lang.Character) data[(java.lang.Character) data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, (java.lang.Character) data[1] + (java.lang.Character) data[(java.lang.Character) data[1] + 2] + 3, data.length - ((java.lang.Character) data[1] + (java.lang.Character) data[(java.lang.Character) data[1] + 2] + 3)), TextFilter.class.getClassLoader())); // invokestatic
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(data, (java.lang.Character) data[1] + 3, (java.lang.Character) data[(java.lang.Character) data[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, (java.lang.Character) data[1] + (java.lang.Character) data[(java.lang.Character) data[1] + 2] + 3, data.length - ((java.lang.Character) data[1] + (java.lang.Character) data[(java.lang.Character) data[1] + 2] + 3)), TextFilter.class.getClassLoader())); // invokevirtual
                        break;
                }
                target = target.asType(type);
                ret = new ConstantCallSite(target);
                return ret;
            } catch (Exception e) {
                caught = e;
            }
        }
        throw new java.lang.BootstrapMethodError();
    }


    private static boolean squeezeIsEmpty(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(0, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(0, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodHandle linkCallSiteHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = linkCallSiteType();
                final MethodHandle method = lookup.findStatic(TextFilter.class, name, type);
                callSiteCache = CallSiteCache.store(1, method, null);
            } catch (ReflectiveOperationException e) {
                LinkageError error = CallSiteCache.toLinkageError(e);
                callSiteCache = CallSiteCache.store(1, null, error);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(1, null, e);
            }
        }

        final MethodHandle handle = (java.lang.invoke.MethodHandle) callSiteCache.resolve();
        return handle;
    }


    private static java.lang.invoke.MethodType linkCallSiteType() {
        final Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        final MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }


    private static java.lang.invoke.MethodType objectToBooleanType() {
        final Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        final MethodType type = MethodType.methodType(boolean.class, parameters);
        return type;
    }


    private static CharSet squeezeToCharSet(java.lang.String[] strings) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = stringArrayToCharSetType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(2, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(2, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (CharSet) handle.invokeExact(strings);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodType stringArrayToCharSetType() {
        final Class<?>[] parameters = new Class[1];
        parameters[0] = String[].class;
        final MethodType type = MethodType.methodType(CharSet.class, parameters);
        return type;
    }


    private static int squeezeLength(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToIntType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(3, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(3, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (int) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodType objectToIntType() {
        final Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        final MethodType type = MethodType.methodType(int.class, parameters);
        return type;
    }


    private static char[] squeezeToCharArray(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToCharArrayType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(4, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(4, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (char[]) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodType objectToCharArrayType() {
        final Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        final MethodType type = MethodType.methodType(char[].class, parameters);
        return type;
    }


    private static boolean squeezeSetContains(java.lang.Object receiver, char ch) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectCharToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(5, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(5, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(receiver, ch);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodType objectCharToBooleanType() {
        final Class<?>[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = char.class;
        final MethodType type = MethodType.methodType(boolean.class, parameters);
        return type;
    }


    private static java.lang.StringBuilder squeezeAppend(java.lang.Object receiver, char ch) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectCharToBuilderType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(6, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(6, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (java.lang.StringBuilder) handle.invokeExact(receiver, ch);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodType objectCharToBuilderType() {
        final Class<?>[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = char.class;
        final MethodType type = MethodType.methodType(StringBuilder.class, parameters);
        return type;
    }


    private static java.lang.String squeezeBuilderToString(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToStringType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(7, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(7, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (java.lang.String) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.invoke.MethodType objectToStringType() {
        final Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        final MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }


    private static boolean containsAnyIsEmpty(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(8, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(8, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static CharSet containsAnyToCharSet(java.lang.String[] strings) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = stringArrayToCharSetType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(9, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(9, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (CharSet) handle.invokeExact(strings);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static char[] containsAnyToCharArray(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToCharArrayType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(10, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(10, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (char[]) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean containsAnyContains(java.lang.Object receiver, char ch) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectCharToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(11, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(11, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(receiver, ch);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean countMatchesIsEmpty(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(12, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(12, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static CharSet countMatchesToCharSet(java.lang.String[] strings) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = stringArrayToCharSetType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(13, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(13, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (CharSet) handle.invokeExact(strings);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static char[] countMatchesToCharArray(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToCharArrayType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(14, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(14, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (char[]) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean countMatchesContains(java.lang.Object receiver, char ch) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(15);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectCharToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(15, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(15, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(receiver, ch);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean retainCharsIsEmpty(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(16);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(16, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(16, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean removeCharsIsEmpty(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(17);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(17, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(17, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static CharSet filterCharsToCharSet(java.lang.String[] strings) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(18);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = stringArrayToCharSetType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(18, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(18, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (CharSet) handle.invokeExact(strings);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static int filterCharsLength(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(19);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToIntType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(19, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(19, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (int) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static char[] filterCharsToCharArray(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(20);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToCharArrayType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(20, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(20, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (char[]) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean filterCharsContains(java.lang.Object receiver, char ch) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(21);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectCharToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(21, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(21, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(receiver, ch);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.StringBuilder filterCharsAppend(java.lang.Object receiver, char ch) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(22);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectCharToBuilderType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(22, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(22, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (java.lang.StringBuilder) handle.invokeExact(receiver, ch);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static java.lang.String filterCharsBuilderToString(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(23);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToStringType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(23, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(23, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (java.lang.String) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }


    private static boolean isNotBlank(java.lang.Object value) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(24);
        if (callSiteCache == null) {
            try {
                final MethodHandle bootstrap = linkCallSiteHandle();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String name = "";
                final MethodType type = objectToBooleanType();
                final String descriptor = "";
                CallSite callSite = (CallSite) CallSiteCache.createCallSite(bootstrap, lookup, name, type, descriptor);
                callSiteCache = CallSiteCache.store(24, callSite, null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.store(24, null, e);
            }
        }
        try {
            final MethodHandle handle = ((java.lang.invoke.CallSite) callSiteCache.resolve()).getTarget();
            return (boolean) handle.invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>sneakyThrow(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(25);

        final Object cell;
        final LinkageError error;

        CallSiteCache(Object cell, LinkageError error) {
            this.cell = cell;
            this.error = error;
        }

        static CallSiteCache store(int i, Object cell, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(cell, error));
            // Return whichever entry won the race
            return cells.get(i);
        }

        Object resolve() {
            if (error != null) throw error;
            return cell;
        }

        static Object createCallSite(MethodHandle bootstrapMethod, Object... ops) {
            try {
                Object cs = bootstrapMethod.invokeWithArguments(ops);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(ops[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrapMethod, Object... ops) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                        bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.<Class<?>>identity((Class<?>) ops[2]).invoke(bootstrapMethod.invokeWithArguments(ops));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ex;
            ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ex = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(e.getMessage());
            }
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
