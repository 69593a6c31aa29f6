/*
 * Forwards every byte, flush and close to an OutputStream held per thread in an
 * InheritableThreadLocal, so each thread (and any child thread created after a binding) writes to
 * its own target. None of the work is done by direct calls: each operation goes through a static
 * helper that lazily links a call site on first use, caches it in a fixed slot of
 * LinkageCell.cells, and invokes its target with exact Object-typed signatures. Links are built by
 * bootstrap, which decodes a member reference from a string and adapts the resulting handle to the
 * requested type. Link failures are cached and rethrown on each later use.
 */
package org.velbera.io;

import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * OutputStream which writes to the stream currently
 * bound to the current thread.
 */
public class ThreadLocalOutputStream extends OutputStream {

    /**
     * Per-thread binding; child threads inherit the parent's value when created, and a thread with
     * nothing bound or inherited starts from null.
     */
    private final InheritableThreadLocal<OutputStream> streams =
        new InheritableThreadLocal<OutputStream>();
    
    /** Swap the thread bound stream to a new target and return the previous one.
     */
    public OutputStream swapStream(OutputStream stream) {
        // The previous value is read before the new one is set, so the caller gets back whatever
        // was bound for this thread (possibly null) and can restore it later.
        OutputStream previous = (OutputStream) linkGetStream(streams);
        linkSetStream(streams, stream);
        return previous;
    }
    
    @Override
    public void close() {
        // When the slot-3 call yields null, close does nothing rather than failing.
        OutputStream current = (OutputStream) linkGetForClose(streams);
        if (null!=current)
            linkClose(current);
    }

    @Override
    public void flush() {
        OutputStream current = (OutputStream) linkGetForFlush(streams);
        if (null!=current)
            linkFlush(current);
    }
    
    @Override
    public void write(int b) {
        // A null result makes the byte silently dropped; OutputStream's array writes funnel
        // through this method byte by byte.
        OutputStream current = (OutputStream) linkGetForWrite(streams);
        if (null!=current)
            linkWrite(current, b);
    }

    /**
     * Decodes the member reference carried in {@code emitted}, keyed by {@code name},
     * and binds it to a constant call site of the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String emitted) {
        // The loop runs at most once: state becomes 2 on entry, so an exception that triggers
        // continue fails the loop test, and control falls through to the BootstrapMethodError
        // below.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle bound;
            try {
                state = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                int[] keys = new int[4];
                char[] seed = name.toCharArray();
                // The first eight chars of name are packed two per int, the even char in the low
                // half; for example chars 0x0041 and 0x0042 give keys[0] = 0x00420041. A name
                // shorter than eight chars throws here and ends in BootstrapMethodError.
                keys[0] = seed[1] << 16 | seed[0];
                keys[1] = seed[3] << 16 | seed[2];
                keys[2] = seed[5] << 16 | seed[4];
                keys[3] = seed[7] << 16 | seed[6];
                char[] key = emitted.toCharArray();
                int length = key.length;
                for (int i = 0; i < length; i++) {
                    // re-mix the running state every eight characters
                    if (i % 8 == 0) {
                        // Each block of eight chars gets 48 fresh rounds, so the mixing state
                        // keeps changing across blocks even though the four keys stay fixed.
                        for (int j = 0; j <= 47; j++) {
                            b += a + (a << 6 ^ a >> 8) + (keys[j % 4] + j);
                            a += b + (b << 6 ^ b >> 8) + (keys[j % 4] + j);
                            d += c + (c << 6 ^ c >> 8) + (keys[j % 4] + j);
                            c += d + (d << 6 ^ d >> 8) + (keys[j % 4] + j);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            // Chars at positions 0 and 4 of a block take the high 16 bits of a (2
                            // and 6 take those of c); positions 1, 5 and 3, 7 use b and d, whose
                            // upper bits the char cast discards.
                            key[i] = (char) (a >> 16 ^ key[i]);
                            break;
                        case 1:
                            key[i] = (char) (b ^ key[i]);
                            break;
                        case 2:
                            key[i] = (char) (c >> 16 ^ key[i]);
                            break;
                        case 3:
                            key[i] = (char) (d ^ key[i]);
                            break;
                        case 4:
                            key[i] = (char) (a >> 16 ^ key[i]);
                            break;
                        case 5:
                            key[i] = (char) (b ^ key[i]);
                            break;
                        case 6:
                            key[i] = (char) (c >> 16 ^ key[i]);
                            break;
                        case 7:
                            key[i] = (char) (d ^ key[i]);
                            break;
                        default:
                            break;
                    }
                }
                // layout: [kind, ownerLength, owner..., nameLength, name..., descriptor...]
                int __keyLen = key[1];
                // Class.forName here uses this class's own loader, matching the loader used to
                // parse the descriptor below.
                Class<?> owner = Class.forName(new String(key, 2, key[1]));
                MethodHandle dynamic;
                switch (key[0]) {
                    // invokestatic opcode
                    case '\u00b8':
                        // With an owner length of 5, the owner fills key[2..6], the name length
                        // sits at key[7], the name starts at key[8], and with a name length of 3
                        // the descriptor runs from key[11] to the end.
                        dynamic = caller.findStatic(owner, new String(key, __keyLen + 3, key[__keyLen + 2]),
                                MethodType.fromMethodDescriptorString(new String(key, __keyLen + key[__keyLen + 2] + 3,
                                key.length - (__keyLen + key[__keyLen + 2] + 3)), ThreadLocalOutputStream.class.getClassLoader()));
                        break;
                    default:
                        dynamic = caller.findVirtual(owner, new String(key, __keyLen + 3, key[__keyLen + 2]),
                                MethodType.fromMethodDescriptorString(new String(key, __keyLen + key[__keyLen + 2] + 3,
                                key.length - (__keyLen + key[__keyLen + 2] + 3)), ThreadLocalOutputStream.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's declared type, so an instance
                // method taking no arguments is viewed as (Object)Object; an incompatible type
                // throws and is caught above.
                bound = dynamic.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(bound);
        }
        // Reached only after a caught exception.
        throw new BootstrapMethodError();
    }

    private static Object linkGetStream(Object self) {
        // Slots are fixed per helper: 0, 3, 5 and 7 fetch, 2 sets, 4, 6 and 8 act on the fetched
        // object, and 1 holds the bootstrap handle.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A link failure is stored like a success, so every later call rethrows the same
                // error instead of retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to equal the target's exactly, which is
            // why the argument is typed Object and the result cast to Object; site has already
            // checked the target is (Object)Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up with bootstrapType; a reflective failure is converted to
                // the matching LinkageError before caching.
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ThreadLocalOutputStream.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
    // Must match bootstrap's parameter list exactly, or the findStatic lookup above fails.
    return MethodType.methodType(Object.class,
    new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class,}); }

    private static MethodType objectToObjectType() {
    return MethodType.methodType(Object.class,
    new Class[]{Object.class,}); }

    private static void linkSetStream(Object self, Object value) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", setType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodType setType() {
    return MethodType.methodType(void.class,
    new Class[]{Object.class,Object.class,}); }

    private static Object linkGetForClose(Object self) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static void linkClose(Object self) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodType voidObjectType() {
    return MethodType.methodType(void.class,
    new Class[]{Object.class,}); }

    private static Object linkGetForFlush(Object self) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static void linkFlush(Object self) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static Object linkGetForWrite(Object self) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static void linkWrite(Object self, int value) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    private static MethodType writeType() {
    return MethodType.methodType(void.class,
    new Class[]{Object.class,int.class,}); }
private static final class LinkageCell {
/**
 * Nine slots, one per linking helper; a null slot means not yet linked.
 */
static final AtomicReferenceArray<LinkageCell> cells =
    new AtomicReferenceArray<LinkageCell>(9);
final Object value; final LinkageError error;
LinkageCell(Object v, LinkageError x) { value = v; error = x; }
static LinkageCell keep(int i, Object v, LinkageError x) {
    // compareAndSet keeps the first cell stored; a thread that loses a race discards its own
    // result and returns the winner's, so all callers share one link.
    cells.compareAndSet(i, null, new LinkageCell(v, x)); return cells.get(i); }
/**
 * A cached failure is rethrown on every access rather than returning a null value.
 */
Object get() { if (null!=error) throw error;
    return value;  }
static Object site(MethodHandle bsm, Object... args) {
try { Object self = bsm.invokeWithArguments(args);
if (false==self instanceof CallSite) throw new ClassCastException();
// args[2] is the requested MethodType; a non-CallSite result or a target of another type is
// rejected and, like any non-Error throwable, wrapped in BootstrapMethodError, while Errors pass
// through unchanged.
if (false==((CallSite)self).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
return self;
} catch (java.lang.Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); } }
static Object constant(MethodHandle bsm, Object... args) {
// Requires a handle whose first of at least two parameters is a Lookup, then passes the bootstrap
// result through an identity handle of the class in args[2], which checks or converts it to that
// type.
try { if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args)); }
catch (java.lang.Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); } }
static LinkageError failure(ReflectiveOperationException cause) { 
// A LinkageError cause is returned as is; otherwise the error type follows the exception kind,
// defaulting to IncompatibleClassChangeError, with the underlying cause attached.
if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause(); 
LinkageError self = new java.lang.IncompatibleClassChangeError(cause.getMessage()); 
if (cause instanceof java.lang.IllegalAccessException) self = new java.lang.IllegalAccessError(cause.getMessage()); 
if (cause instanceof java.lang.NoSuchMethodException) self = new java.lang.NoSuchMethodError(cause.getMessage()); 
if (cause instanceof java.lang.NoSuchFieldException) self = new java.lang.NoSuchFieldError(cause.getMessage()); 
self.initCause(null == cause.getCause() ? cause : cause.getCause()); return self;  }
static <T extends Throwable> RuntimeException pass(Throwable e) throws T { 
// T is inferred as RuntimeException at call sites, so any throwable, checked or not, is rethrown
// unwrapped; the declared return type lets callers write throw so the compiler sees the path end.
throw (T) e; } }
}
