/*
 * Appends float values to a shared StringBuilder, writing a separator between consecutive values.
 * The constructor stores the builder and sets the first-value flag. Each a(float) call either
 * clears that flag or writes the separator, then writes the value. Both appends go through site$0
 * and site$1, which build a CallSite once by running the bootstrap Ne through handle$0, cache it
 * (or the LinkageError) in a Linkage$ slot, and reuse that entry on every later call.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.iy;
import gnu.trove.g.I;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class iz implements I {

    final iy b;
    /**
     * Target builder; every append from a(float) lands here, so instances sharing one builder
     * interleave their output.
     */
    final StringBuilder a;
    /**
     * True until the first a(float) call and never reset, so one instance formats exactly one
     * separated sequence.
     */
    private boolean c;

    public iz(iy owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(float f) {
        // For 1.5f then 2.0f: the first call only clears c and appends 1.5; the second appends the
        // result of bX$dz.y first and then 2.0.
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        // site$1 is typed (Object, float), so the value reaches the linked target unboxed; the
        // returned builder is ignored.
        site$1(a, f);
        // Returns true on every call; nothing in this method asks the caller to stop.
        return true;
    }

    // Bootstrap: unpacks owner class, member name and descriptor from the packed data and links the target.
    private static  Object Ne(MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType methodType, java.lang.String data) {
MethodHandle methodHandle;
try {
// The first eight chars of the bootstrap name form four key ints, two chars each, with the
// higher-indexed char in the upper 16 bits; a shorter name throws an index exception that the
// catch turns into BootstrapMethodError.
char[] keyChars = name.toCharArray();
int[] key = {
 ((int)(keyChars[1])) << 16 | ((int)(keyChars[0])),
 ((int)(keyChars[3])) << 16 | ((int)(keyChars[2])),
 ((int)(keyChars[5])) << 16 | ((int)(keyChars[4])),
 ((int)(keyChars[7])) << 16 | ((int)(keyChars[6]))
};
int mixD = 0;
int mixA = 0;
int mixB = 0;
int mixC = 0;
char[] chars = data.toCharArray();
for (int index = 0; index < chars.length; index++) {
// At indices 0, 8, 16 and so on, the four accumulators advance through 48 rounds, each folding in
// key[round % 4] plus the round number, so every block depends on all earlier ones.
if (index % 8 == 0) {
for (int round = 0; round <= 47; round++) {
mixB += mixA + (((mixA << 6) ^ (mixA >> 8)) + ((int)(key[round % 4]) + round));
mixA += mixB + (((mixB << 6) ^ (mixB >> 8)) + ((int)(key[round % 4]) + round));
mixD += mixC + (((mixC << 6) ^ (mixC >> 8)) + ((int)(key[round % 4]) + round));
mixC += mixD + (((mixD << 6) ^ (mixD >> 8)) + ((int)(key[round % 4]) + round));
}
}
// The char cast keeps only 16 bits, so even positions use the top halves of mixA or mixC and odd
// positions the low halves of mixB or mixD.
switch (index % 8) {
case 0:
chars[index] = (char)(mixA >> 16 ^ (int)chars[index]);
break;
case 1:
chars[index] = (char)(mixB ^ (int)chars[index]);
break;
case 2:
chars[index] = (char)(mixC >> 16 ^ (int)chars[index]);
break;
case 3:
chars[index] = (char)(mixD ^ (int)chars[index]);
break;
case 4:
chars[index] = (char)(mixA >> 16 ^ (int)chars[index]);
break;
case 5:
chars[index] = (char)(mixB ^ (int)chars[index]);
break;
case 6:
chars[index] = (char)(mixC >> 16 ^ (int)chars[index]);
break;
case 7:
chars[index] = (char)(mixD ^ (int)chars[index]);
break;
}
}
// Unpacked layout: chars[1] is the class-name length n, the class name fills 2..n+1, chars[n+2] is
// the member-name length m, the member name follows, and the descriptor takes the rest. With n = 5
// and m = 3, the member name is 8..10 and the descriptor starts at 11.
Class<?> target = Class.forName(new java.lang.String(chars, 2, (int)(chars[1])));
// Kind 184 selects findStatic; any other value selects findVirtual, whose handle takes the
// receiver first.
switch ((int)chars[0]) {
case 184:
methodHandle = lookup.findStatic(target, new java.lang.String (chars, (int)chars[1] + 3, (int)(chars[(int)chars[1] + 2])), MethodType.fromMethodDescriptorString(new java.lang.String (chars, (int)chars[1] + (int)(chars[(int)chars[1] + 2]) + 3, chars.length - ((int)chars[1] + (int)(chars[(int)chars[1] + 2]) + 3)), iz.class.getClassLoader()));
break;
default:
methodHandle = lookup.findVirtual(target, new java.lang.String (chars, (int)chars[1] + 3, (int)(chars[(int)chars[1] + 2])), MethodType.fromMethodDescriptorString(new java.lang.String (chars, (int)chars[1] + (int)(chars[(int)chars[1] + 2]) + 3, chars.length - ((int)chars[1] + (int)(chars[(int)chars[1] + 2]) + 3)), iz.class.getClassLoader()));
}
// asType adapts the handle to the call-site type, for example (Object, Object)StringBuilder for
// site$0, which the callers' invokeExact requires.
methodHandle = methodHandle.asType(methodType);
} catch (Exception ex) {
// Any lookup, class-loading or layout failure surfaces here without its original cause.
throw new BootstrapMethodError();
}
return new ConstantCallSite(methodHandle);
}
/**
 * Slot 0 links on first use and reuses the stored CallSite afterwards. A LinkageError is stored
 * too, so later calls rethrow it instead of relinking.
 */
private static  StringBuilder site$0(Object argument0, Object argument1) {
    Linkage$ linker;
    if ((linker = Linkage$.cells.get(0)) == null) {
        try {
            linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError ex) {
            linker = Linkage$.keep(0, null, ex);
        }
    }
    try {
        // The StringBuilder cast and the (Object, Object) arguments must match type$1 exactly for
        // invokeExact; target exceptions pass through unchanged via pass.
        return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(argument0, argument1);
    } catch ( Throwable ex) {
        throw Linkage$.<RuntimeException>pass(ex);
    }
}

/**
 * Slot 1 holds the handle to this class's own static bootstrap with the four-parameter type$0
 * signature; both call sites share it.
 */
private static  java.lang.invoke.MethodHandle handle$0() {
    Linkage$ linker;
    if ((linker = Linkage$.cells.get(1)) == null) {
        try {
            linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(iz.class, "", type$0()), null);
        } catch (ReflectiveOperationException ex) {
            // Reflection failures become matching LinkageErrors so the slot stores them like any
            // other link error.
            linker = Linkage$.keep(1, null, Linkage$.failure(ex));
        } catch (LinkageError ex) {
            linker = Linkage$.keep(1, null, ex);
        }
    }
    return (MethodHandle)linker.get();
}

private static  java.lang.invoke.MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
}

private static  java.lang.invoke.MethodType type$1() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[] {java.lang.Object.class, java.lang.Object.class});
}
/**
 * Slot 2: the same caching as site$0, typed (Object, float) per type$2.
 */
private static  StringBuilder site$1(Object argument0, float argument1) {
    Linkage$ linker;
    if ((linker = Linkage$.cells.get(2)) == null) {
        try {
            linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError ex) {
            linker = Linkage$.keep(2, null, ex);
        }
    }
    try {
        return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(argument0, argument1);
    } catch ( Throwable ex) {
        throw Linkage$.<RuntimeException>pass(ex);
    }
}
private static  java.lang.invoke.MethodType type$2() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[] {java.lang.Object.class, java.lang.Float.TYPE});
}

// Lazily linked call sites, one cached slot each.
private static final class Linkage$ {

    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
    
    /**
     * compareAndSet keeps only the first entry for an index; a thread that loses a race drops its
     * own entry and returns the stored one.
     */
    static Linkage$ keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage$(value, error));
        return cells.get(index);
    }

    Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    final Object value;
    final LinkageError error;
    
    Object get() {
        if (error != null) throw error;
        return value;
    }
    
    /**
     * Runs the bootstrap with (lookup, name, type, data), then checks that it returned a CallSite
     * whose target type equals args[2]. Errors propagate as they are; anything else is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle method,
            Object... args) {
        try {
            Object callSite = method.invokeWithArguments(args);
            if (!(callSite instanceof CallSite))
                throw new ClassCastException();
            if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                throw new WrongMethodTypeException();
            return callSite;
        } catch (Error ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    static Object constant( MethodHandle method, Object... args) {
        try {
            if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
        } catch (Error ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }
    
    /**
     * Returns a LinkageError cause as it is; otherwise picks IllegalAccessError, NoSuchMethodError
     * or NoSuchFieldError by exception type, defaulting to IncompatibleClassChangeError, and
     * attaches the cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError) ex.getCause();
        } else {
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
    }
    
    /**
     * The unchecked cast to T is erased, so any Throwable escapes undeclared; the RuntimeException
     * return type lets callers write throw pass(ex).
     */
    static <T extends Throwable> RuntimeException pass( Throwable ex) throws T {
        throw (T) ex;
    }
}

}
