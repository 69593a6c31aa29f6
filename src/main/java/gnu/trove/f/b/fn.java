/*
 * Exposes the int at slot c of d.b, reads and replaces the char at slot c of the parallel d.v
 * array, and removes the current entry. Removal and its concurrent-modification check go through
 * four linked calls that are not written as direct invocations. Each is linked on first use by
 * passing a lookup, its method type and a data string to the private bootstrap method, which
 * decodes the target's owner, name and descriptor and returns a ConstantCallSite. Call sites, the
 * bootstrap handle and any linking error are cached per slot in CallSiteLinkage.cells, shared by
 * all instances, and the first stored outcome for a slot is reused by every later call.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.M;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Declares no fields besides d; a, b and c are used here without being declared in this class.
 */
class fn extends J implements M {


    /**
     * Holds the arrays read and written at index c; it is set once in the constructor and never
     * reassigned.
     */
    final fl d;


    /**
     * The second argument goes to J's constructor and the first is kept in d, so the two need not
     * be the same object.
     */
    fn(fl valueMap, fl table) {
        super(table);
        d = valueMap;
    }

    @Override
    public void c() {
        // Delegates entirely to the inherited b() and adds no check or bookkeeping of its own.
        b();
    }

    @Override
    public int a() {
        // Has no bounds check of its own, so an out-of-range c surfaces as
        // ArrayIndexOutOfBoundsException.
        return d.b[c];
    }

    @Override
    public char cA_() {
        // Reads the same slot c, but from the char array d.v.
        return d.v[c];
    }

    @Override
    public char a(char val) {
        // The old value is captured before the write, so writing 'y' over 'x' returns 'x'.
        char old = cA_();
        d.v[c] = val;
        return old;
    }

    @Override
    public void remove() {
        // The int returned by the linked call on a must equal b; on a mismatch nothing below runs
        // and no state changes.
        if (b != invokeIndex(a)) {
            throw new ConcurrentModificationException();
        }

        // The two calls run in this order, first on a and then on d with index c; if either
        // throws, the exception propagates once the finally block has run.
        try {
            invokeVoid(a);
            invokeWithInt(d, c);
        } finally {
            // Runs even when a call above throws, so once the check has passed the boolean call on
            // a with false is never skipped.
            invokeWithBoolean(a, false);
        }

        // Reached only when both calls succeed, so a removal that throws leaves b unchanged.
        b--;
    }

    // Decodes the packed owner, method name and descriptor with a key taken from the call-site name,
    // then resolves the target as a static or virtual method.
    private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type, String data) {
        // state is set to 2 on the first pass, so the body runs once: success returns from inside
        // it, and any exception leaves the loop and reaches the final throw.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int first = 0, second = 0, third = 0, fourth = 0;
                // Builds four 32-bit key words from the first eight chars of name, each with an
                // odd-index char as the high half and the char before it as the low half; a
                // shorter name throws here and ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = data.toCharArray();
                int length = chars.length;
                // Decodes data in place: at every index that is a multiple of 8 the four
                // accumulators are stirred, then each of the next eight chars is XORed with 16
                // bits of one accumulator.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // Runs 48 rounds per block, and the accumulators carry over between
                        // blocks, so each 8-char block gets a different mask from the same key.
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the high half of first, 2 and 6 the high half of
                    // third, 1 and 5 the low half of second, and 3 and 7 the low half of fourth,
                    // which the char cast keeps.
                    switch (index % 8) {
                        case 0: chars[index] = (char) (first >> 16 ^ chars[index]); break;
                        case 1: chars[index] = (char) (second ^ chars[index]); break;
                        case 2: chars[index] = (char) (third >> 16 ^ chars[index]); break;
                        case 3: chars[index] = (char) (fourth ^ chars[index]); break;
                        case 4: chars[index] = (char) (first >> 16 ^ chars[index]); break;
                        case 5: chars[index] = (char) (second ^ chars[index]); break;
                        case 6: chars[index] = (char) (third >> 16 ^ chars[index]); break;
                        case 7: chars[index] = (char) (fourth ^ chars[index]); break;
                        default: break;
                    }
                }
                // After decoding, chars[1] is the class-name length and the name starts at index
                // 2.
                Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
                // A one-char length field follows the class name; with chars[1] = 5 the class name
                // fills 2..6, chars[7] holds the method-name length and that name starts at 8.
                int nameStart = chars[1] + 3;
                // The descriptor takes the rest; with a 5-char class name and a 3-char method name
                // it starts at 5 + 3 + 3 = 11 and runs to the end.
                int descriptorStart = chars[1] + chars[nameStart - 1] + 3;
                MethodHandle found;
                // The first decoded char picks the lookup: the one constant selects findStatic,
                // any other value findVirtual, and both parse the descriptor with this class's
                // loader.
                switch (chars[0]) {
                    case '\u00b8':
                        found = l.findStatic(clazz, new String(chars, nameStart, chars[nameStart - 1]),
                                MethodType.fromMethodDescriptorString(new String(chars, descriptorStart, chars.length - descriptorStart),
                                        fn.class.getClassLoader()));
                        break;
                    default:
                        found = l.findVirtual(clazz, new String(chars, nameStart, chars[nameStart - 1]),
                                MethodType.fromMethodDescriptorString(new String(chars, descriptorStart, chars.length - descriptorStart),
                                        fn.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the call site's type, for example a
                // receiver typed as Object.
                handle = found.asType(type);
            } catch (Exception e) {
                // Records the exception and continues; with state already 2 the loop ends and
                // BootstrapMethodError is thrown.
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }


    // Call sites linked on first use through the bootstrap method.


    private static int invokeIndex( java.lang.Object receiver ) {
        // Slot 0 caches the call site for this (Object)int call.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

        if ( linkage == null ) {
            try {
                // Links on first use; if threads race, keep stores only the first result and all
                // of them continue with it.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), "" ), null );
            } catch ( LinkageError e ) {
                // A linking failure is cached too, so later calls rethrow the same error without
                // trying again.
                linkage = CallSiteLinkage.keep(0, null, e );
            }
        }

        try {
            // invokeExact needs the target type to be exactly (Object)int, which site checked
            // while linking; get() rethrows a cached error instead.
            return (int) ( ( CallSite ) linkage.get() ).getTarget().invokeExact( receiver );
        } catch( Throwable t ) {
            // pass rethrows t unchanged, checked or not; the throw keyword only satisfies the
            // compiler's return rule.
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Resolves a static method on fn with bootstrapType's four-parameter signature, caches it in
     * slot 1 and returns it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if ( linkage == null ) {
            try {
                linkage = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic(fn.class, "",bootstrapType()), null );
            } catch ( ReflectiveOperationException e ) {
                // Converts a reflective failure into the matching LinkageError so it can be cached
                // and rethrown by get().
                linkage =CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure(e) );
            } catch( LinkageError e ) {
                linkage = CallSiteLinkage.keep( 1, null, e );
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        java.lang.Class<?>[] type = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class,type);
    }
    private static MethodType intFromObjectType() {
        java.lang.Class<?>[] type = {Object.class};
        return MethodType.methodType(int.class,type);
    }
    /**
     * Links lazily like invokeIndex, using slot 2 and a (Object)void type.
     */
    private static void invokeVoid( java.lang.Object receiver ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);

        if ( linkage == null ) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), "" ), null );
            } catch ( LinkageError e ) {
                linkage = CallSiteLinkage.keep(2, null, e );
            }
        }

        try {
            ( ( CallSite ) linkage.get() ).getTarget().invokeExact( receiver );
        } catch( Throwable t ) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodType voidFromObjectType() {
        java.lang.Class<?>[] type = {Object.class};
        return MethodType.methodType(void.class,type);
    }
    /**
     * Links lazily through slot 3 with type (Object,int)void; remove passes d and c.
     */
    private static void invokeWithInt( java.lang.Object receiver, int value ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);

        if ( linkage == null ) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), "" ), null );
            } catch ( LinkageError e ) {
                linkage = CallSiteLinkage.keep(3, null, e );
            }
        }

        try {
            ( ( CallSite ) linkage.get() ).getTarget().invokeExact( receiver, value );
        } catch( Throwable t ) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodType voidFromObjectIntType() {
        java.lang.Class<?>[] type = {Object.class, int.class};
        return MethodType.methodType(void.class,type);
    }
    /**
     * Links lazily through slot 4 with type (Object,boolean)void; remove calls it with false from
     * its finally block.
     */
    private static void invokeWithBoolean( java.lang.Object receiver, boolean flag ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);

        if ( linkage == null ) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectBooleanType(), "" ), null );
            } catch ( LinkageError e ) {
                linkage = CallSiteLinkage.keep(4, null, e );
            }
        }

        try {
            ( ( CallSite ) linkage.get() ).getTarget().invokeExact( receiver, flag );
        } catch( Throwable t ) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodType voidFromObjectBooleanType() {
        java.lang.Class<?>[] type = {Object.class, boolean.class};
        return MethodType.methodType(void.class,type);
    }
    /**
     * Holds one linking outcome, either a value or the LinkageError raised while producing it; an
     * entry is never replaced once stored.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0, 2, 3 and 4 hold call sites; slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteLinkage( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep( int i, Object value, LinkageError error ) {
            CallSiteLinkage cached = new CallSiteLinkage(value,error);

            // compareAndSet fills only an empty slot, and the re-read returns whichever entry won,
            // so all callers share one entry even if several built their own.
            cells.compareAndSet(i, null, cached);

            return cells.get(i);
        }
        Object get() {
            if( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Runs the bootstrap with lookup, name, type and data, then requires a CallSite whose
         * target type equals args[2] exactly, as the invokeExact callers need.
         */
        static Object site( MethodHandle bootStrapMethod, Object... args ) {
            try {
                final Object o = bootStrapMethod.invokeWithArguments( args );

                if( ! ( o instanceof CallSite) ) {
                    throw new ClassCastException();
                }

                if ( !( ( CallSite )o ).getTarget().type().equals( args[2] ) ) {
                    throw new WrongMethodTypeException();
                }

                return o;

            } catch( Error e ) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }
        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, runs it,
         * and casts the result to the class in args[2] through an identity handle.
         */
        static Object constant( MethodHandle bootStrapMethod, Object... args ) {
            try {
                if( bootStrapMethod.type().parameterCount() < 2|| bootStrapMethod.type().parameterType(0) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class<?>) args[2] ).invoke( bootStrapMethod.invokeWithArguments( args ) );
            } catch( Error e ) {
                throw e;
            } catch( Throwable t ) {
                throw new BootstrapMethodError( t );
            }
        }
        /**
         * Returns a LinkageError cause directly; otherwise access, method and field failures
         * become the matching error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure( ReflectiveOperationException e ) {
            if( e.getCause() instanceof LinkageError ) {
                return (LinkageError)e.getCause();
            }

            LinkageError incompatible = new IncompatibleClassChangeError(e.getMessage());
            if( e instanceof IllegalAccessException ) {
                incompatible = new IllegalAccessError(e.getMessage());
            }
            if( e instanceof NoSuchMethodException ) {
                incompatible = new NoSuchMethodError(e.getMessage());
            }
            if( e instanceof NoSuchFieldException ) {
                incompatible = new NoSuchFieldError(e.getMessage());
            }

            // The new error's cause is e's own cause when there is one, otherwise e itself.
            incompatible.initCause( e.getCause() == null ? e : e.getCause() );

            return incompatible;
        }
        /**
         * T is inferred as RuntimeException where this is called, so a checked throwable escapes
         * without wrapping; the declared return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass( Throwable t ) throws T {
            throw (T)t;
        }
    }


}
