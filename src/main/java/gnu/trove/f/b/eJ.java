/*
 * Writes float-short pairs into a shared StringBuilder as a callback. Each call to a appends a
 * separator unless it is the first call, then the key, a second separator and the value. Every
 * append goes through a method-handle call site linked on first use by the private bootstrap and
 * cached per call point in a five-slot atomic array, together with any linkage error. The first
 * flag is the only per-instance state: a new instance starts without a leading separator, and a
 * reused one keeps prepending separators.
 */
package gnu.trove.f.b;

import gnu.trove.g.J;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class eJ implements J
{

    /**
     * True until the first pair is written; it keeps a separator off the front of the output.
     */
    private boolean first;
    final StringBuilder builder;
    final eI source;

    eJ(final eI source, final StringBuilder builder)
    {
        this.source = source;
        this.builder = builder;
        this.first = true;
    }
    
    @Override
    public boolean a(float key, short value) {
        // Pairs (1.5,2) then (3.0,4) produce key, separator and value for the first, with a
        // separator ahead of the second key, so n pairs get n-1 joining separators.
        if (first) {
            first = false;
        }
        else {
            // Calls the slot-0 call site with the builder and the value of bX$dz.y.
            appendObject(builder, bX$dz.y(""));
        }

        appendFloat(builder, key);
        // Uses a separate slot (3) with the same type as slot 0, so each append point keeps its
        // own linked site.
        appendObjectAfterKey(builder, bX$dz.y(""));
        // The short is widened to int to match the (Object,int) site type, as invokeExact
        // requires.
        appendInt(builder, value);
        return true;
    }
    
    // Bootstrap: decodes owner class, member name and descriptor from the metadata and binds a constant call site.
    private static Object resolveCallSite(MethodHandles.Lookup lookup, String linkKind, MethodType callSiteType, String metadata) {
        // State machine over result, target and failure: state 0 decodes and looks up, state 1
        // throws, state 3 returns.
        Object result = null;
        MethodHandle target = null;
        int state = 0;
        Exception failure = null;
        while (true) {
            switch (state)
                {
                    case 0:
                        try
                            {
                                // The accumulators reset on each call, so decoding depends only on
                                // linkKind and metadata.
                                int a1 = 0;

                                int b1 = 0;

                                int a2 = 0;

                                int b2 = 0;

                                // Key words come from chars 0-7 of linkKind, packed in pairs with
                                // the low char first; fewer than eight chars fails with
                                // BootstrapMethodError.
                                int[] key = new int[4];
                                {
                                    char[] tmp = linkKind.toCharArray();
                                    int i = 0;
                                    key[i++] = (tmp[1] << 16) | tmp[0];
                                    key[i++] = (tmp[3] << 16) | tmp[2];
                                    key[i++] = (tmp[5] << 16) | tmp[4];
                                    key[i++] = (tmp[7] << 16) | tmp[6];
                                }

                                char[] encoded = metadata.toCharArray();
                                final int end = encoded.length;
                                // Decodes metadata in place, one char at a time.
                                for (int i = 0; i < end; i++) {
                                    // Every eighth index refreshes the four accumulators with 48
                                    // mixing rounds, each cycling through the key words by round
                                    // mod 4; overflow wraps silently.
                                    if (i % 8 == 0) {
                                        for (int round = 0; round <= 47; round++) {
                                            a2 += (a1 + ((a1 << 6) ^ (a1 >> 8)) + (key[round % 4] + round));
                                            a1 += (a2 + ((a2 << 6) ^ (a2 >> 8)) + (key[round % 4] + round));
                                            b2 += (b1 + ((b1 << 6) ^ (b1 >> 8)) + (key[round % 4] + round));
                                            b1 += (b2 + ((b2 << 6) ^ (b2 >> 8)) + (key[round % 4] + round));
                                        }
                                    }
                                    // Within a block, the char position mod 4 picks the source: 0
                                    // the high half of a1, 1 the low half of a2, 2 the high half
                                    // of b1, 3 the low half of b2.
                                    switch (i % 8) {
                                        case 0:
                                        case 4:
                                            encoded[i] ^= (char) (a1 >> 16);
                                            break;
                                        case 1:
                                        case 5:
                                            encoded[i] ^= (char) a2;
                                            break;
                                        case 2:
                                        case 6:
                                            encoded[i] ^= (char) (b1 >> 16);
                                            break;
                                        case 7:
                                        case 3:
                                            encoded[i] ^= (char) b2;
                                            break;
                                    }
                                }

                                // The owner class name length sits in char 1, with the name from
                                // char 2; the member name length follows the owner name. An owner
                                // length of 10 and a name length of 4 put the name at 13..16 and
                                // the descriptor from 17 on.
                                Class<?> owner = Class.forName(new String(encoded, 2 , encoded[1]));
                                // A char-0 value of 184 binds a static method; other values bind a
                                // virtual one, which takes the receiver as its first argument.
                                switch (encoded[0])
                                    {
                                    // invokestatic opcode
                                        case 184:
                                            target =
                                                lookup.findStatic(owner,
                                                    new String(encoded, encoded[1] +3, encoded[encoded[1] + 2]),
                                                    MethodType.fromMethodDescriptorString(
                                                        new String(
                                                            encoded,
                                                            encoded[1] + encoded[encoded[1] + 2] + 3,
                                                            encoded.length - (encoded[1]+encoded[encoded[1]+2]+3)),
                                                        eJ.class.getClassLoader()));
                                            break;
                                        default:
                                            target =
                                                lookup.findVirtual(owner,
                                                    new String(encoded, encoded[1] +3, encoded[encoded[1]+2]),
                                                    MethodType.fromMethodDescriptorString(
                                                        new String(
                                                            encoded,
                                                            encoded[1] + encoded[encoded[1] + 2] + 3,
                                                            encoded.length - (encoded[1]+encoded[encoded[1]+2]+3)),
                                                        eJ.class.getClassLoader()));
                                            break;
                                    }
                                // Converting to the site's type here makes a mismatch fail during
                                // bootstrap rather than at the first call.
                                result = new ConstantCallSite(target.asType(callSiteType));
                            }
                        catch (Exception e)
                            {
                                // Any exception in state 0 leads to state 1 and a fresh
                                // BootstrapMethodError.
                                failure = e;
                                state = 1;
                                break;
                            }
                        state = 3;
                        break;
                    case 1:
                        throw new BootstrapMethodError();
                    case 3:
                        return result;
                }
        }
    }

    /**
     * Looks up slot 0; on a miss it builds the site with type (Object,Object)StringBuilder and
     * stores it, or the linkage error, through keep, taking another thread's value if that thread
     * stored first.
     */
    private static StringBuilder appendObject(Object arg0, Object arg1) {
        int slot = 0;
        CallSiteLinkage link = CallSiteStorage.cells.get(slot);
        if (link == null) {
            try { link = CallSiteLinkage.keep(slot, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringAppendType(), ""), null); } catch (LinkageError error) { link = CallSiteLinkage.keep(slot, null, error); }
        }
        try {
            // invokeExact requires the StringBuilder cast and the Object parameter types to match
            // the site type exactly.
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged.
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    
    /**
     * Slot 1 holds the bootstrap handle shared by all four append sites; reflective failures are
     * mapped to LinkageErrors before caching.
     */
    private static MethodHandle bootstrapHandle() {
        int slot = 1;
        CallSiteLinkage link = CallSiteStorage.cells.get(slot);
        if (link == null) {
            try { link = CallSiteLinkage.keep(slot, MethodHandles.lookup().findStatic(eJ.class, "", bootstrapType()), null); } catch (LinkageError error) { link = CallSiteLinkage.keep(slot, null, error); } catch (ReflectiveOperationException error) { link = CallSiteLinkage.keep(slot, null, CallSiteLinkage.failure(error)); }
        }
        return (MethodHandle) link.get();
    }
    
    private static MethodType bootstrapType() {
        // The parameter list mirrors resolveCallSite so findStatic can match it.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    
    private static MethodType stringAppendType() {
        // Shared by slots 0 and 3.
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
    }
    
    /**
     * Same pattern in slot 2 with a float second argument, so the key is passed unboxed.
     */
    private static StringBuilder appendFloat(Object arg0, float arg1) {
        int slot = 2;
        CallSiteLinkage link = CallSiteStorage.cells.get(slot);
        if (link == null) {
            try { link = CallSiteLinkage.keep(slot, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatAppendType(), ""), null); } catch (LinkageError error) { link = CallSiteLinkage.keep(slot, null, error); }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    
    private static MethodType floatAppendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, float.class });
    }
    
    /**
     * Slot 3 links its own site even though its type equals that of slot 0.
     */
    private static StringBuilder appendObjectAfterKey(Object arg0, Object arg1) {
        int slot = 3;
        CallSiteLinkage link = CallSiteStorage.cells.get(slot);
        if (link == null) {
            try { link = CallSiteLinkage.keep(slot, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringAppendType(), ""), null); } catch (LinkageError error) { link = CallSiteLinkage.keep(slot, null, error); }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    
    /**
     * Slot 4 takes an int second argument; the caller passes a widened short.
     */
    private static StringBuilder appendInt(Object arg0, int arg1) {
        int slot = 4;
        CallSiteLinkage link = CallSiteStorage.cells.get(slot);
        if (link == null) {
            try { link = CallSiteLinkage.keep(slot, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intAppendType(), ""), null); } catch (LinkageError error) { link = CallSiteLinkage.keep(slot, null, error); }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
    
    private static MethodType intAppendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, int.class });
    }
    
    private static final class CallSiteStorage {
        /**
         * One slot per use point: 0, 2, 3 and 4 for the appends, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
    }
    
    /**
     * Holds either a linked value or the error that stopped linking; a failure is final.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // Only the first store into an empty slot takes effect, and every caller then reads
            // back that same link.
            CallSiteStorage.cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return CallSiteStorage.cells.get(slot);
        }
        
        Object get() {
            // Repeats the cached linking error on each use.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arg) {
            try {
                // arg[2] is the requested MethodType; the returned site's target must have exactly
                // that type, or linking fails.
                Object spun = bootstrap.invokeWithArguments(arg);
                if (!(spun instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) spun).getTarget().type().equals(arg[2])) {
                    throw new WrongMethodTypeException();
                }
                return spun;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                // Requires at least two parameters with Lookup first before invoking; the identity
                // handle on the class in arg[2] casts the bootstrap's result to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException reason) {
            // Passes a LinkageError cause through untouched.
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows it by exception type to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError; for example,
            // IllegalAccessException gives IllegalAccessError.
            LinkageError out = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                out = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(reason.getMessage());
            }
            // Keeps the underlying cause when one exists, otherwise the reflective exception, as
            // the new error's cause.
            out.initCause(reason.getCause() != null ? reason.getCause() : reason);
            return out;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Erasure makes this cast a no-op, so checked exceptions escape without callers
            // declaring them.
            throw (T) t;
        }
    }
}
