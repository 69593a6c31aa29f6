/*
 * Appends each key and value of a bx map to a StringBuilder as a per-entry callback, with a
 * separator text before every entry but the first. Every append goes through one of four private
 * static helpers. On first use, each helper links a call site through bootstrapHandle and
 * bootstrap, caches it in a CallSiteCell slot, and then invokes its target with exact types.
 * bootstrap builds a key from its name argument, XORs its last argument with a generated stream,
 * and reads a class, a method name and a descriptor from the result to find the handle.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bz implements gnu.trove.g.p {

    /**
     * True until the first call of a, so the separator is skipped only before the first entry; one
     * instance therefore serves one text.
     */
    private boolean first;
    final StringBuilder builder;
    final bx owner;

    bz( bx target, StringBuilder builder ) {
        owner = target;
        this.builder = builder;
        this.first = true;
    }


    /**
     * Appends, in order, a separator (except for the first entry), the key, a text from bX$dz.y,
     * and the value; it returns true for every entry.
     */
    @Override
    public boolean a( char key, Object value ) {
        if ( first ) {
            first = false;
        } else {
            appendSeparator( this.builder, bX$dz.y( "" ) );
        }
        appendKey(this.builder,key);
        appendText( this.builder, bX$dz.y( "" ) );

        appendValue( this.builder, value );
        return true;
    }

    // Decodes an encoded method reference and binds it as a constant call site.
    @SuppressWarnings({"UnusedDef", "AssignmentToMethodParameter", "unchecked", "ChainOfInstanceofChecks"}) // NOI18N
    private static Object bootstrap( java.lang.invoke.MethodHandles.Lookup privateLookupIn, String s, java.lang.invoke.MethodType methodType, String string ) {
        java.lang.invoke.MethodHandle methodHandle = null;
        // The loop runs until state is 2, and state is set to 2 at the top of the only pass, so
        // the body runs once and any exception ends at the throw after the loop.
        int state = 0;
        Throwable thrown = null;
        // The variables a, b, c and d are the generator state, carried from one block of eight
        // chars to the next.
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int key[] = new int[4];

        while ( state != 2 ) {
            try {
                state = 2;
                char encodedString[] = s.toCharArray();
                // Each key word packs two chars, with the odd-index char in the high 16 bits;
                // chars 0x0001 and 0x0002 give key[0] = 0x00020001. Fewer than eight chars causes
                // an index exception, which is caught.
                key[0] = (encodedString[1] << 16) | encodedString[0];
                key[1] = (encodedString[3] << 16) | encodedString[2];
                key[2] = (encodedString[5] << 16) | encodedString[4];
                key[3] = (encodedString[7] << 16) | encodedString[6];
                char stringToDecodeArray[] = string.toCharArray();
                
                final int encodedStringLength = stringToDecodeArray.length;
                for (int idx = 0; idx < encodedStringLength; idx++) {

                    // Before each block of eight chars, 48 rounds mix a to d, and each round adds
                    // key[round%4] + round; round 5, for example, adds key[1] + 5.
                    if (idx%(4*2) == 0) {
                        for(int round = 0; round <= 47; round++) {
                        b += a + ((a << 6) ^ (a >> 8)) + (key[round%4] + round);
                        a += b + ((b << 6) ^ (b >> 8)) + (key[round%4] + round);
                        d += c + ((c << 6) ^ (c >> 8)) + (key[round%4] + round);
                        c += d + ((d << 6) ^ (d >> 8)) + (key[round%4] + round);
                    }
                    }
                    // Positions 0 and 4 take the high half of a, 1 and 5 the low 16 bits of b, 2
                    // and 6 the high half of c, and 3 and 7 the low half of d.
                    switch(idx%(2*4)) {
                        case 0: stringToDecodeArray[idx] =(char) ((char) (a >> 16) ^ stringToDecodeArray[idx]); break;
                        case 1: stringToDecodeArray[idx] =(char) ((char) b ^ stringToDecodeArray[idx]); break;
                        case 2: stringToDecodeArray[idx] =(char) ((char) (c >> 16) ^ stringToDecodeArray[idx]); break;
                        case 3: stringToDecodeArray[idx] =(char) ((char) d ^ stringToDecodeArray[idx]); break;
                        case 4: stringToDecodeArray[idx] =(char) ((char) (a >> 16) ^ stringToDecodeArray[idx]); break;
                        case 5: stringToDecodeArray[idx] =(char) ((char) b ^ stringToDecodeArray[idx]); break;
                        case 6: stringToDecodeArray[idx] =(char) ((char) (c >> 16) ^ stringToDecodeArray[idx]); break;
                        case 7: stringToDecodeArray[idx] =(char) ((char) d ^ stringToDecodeArray[idx]); break;
                    }
                }
                // The decoded layout is: [0] a kind char, [1] the class name length n, the class
                // name at 2..n+1, [n+2] the method name length m, the name at n+3, and the
                // descriptor after it. With n=3 and m=2, the class is at 2..4, m is at 5, the name
                // is at 6..7 and the descriptor starts at 8.
                Class targetClass = Class.forName(new String (stringToDecodeArray, 2, stringToDecodeArray[1]));
                java.lang.invoke.MethodType strippedMethodType = java.lang.invoke.MethodType.fromMethodDescriptorString(new String (stringToDecodeArray, stringToDecodeArray[1] + 3 + stringToDecodeArray[stringToDecodeArray[1] + 2], stringToDecodeArray.length - (stringToDecodeArray[1] + stringToDecodeArray[stringToDecodeArray[1] + 2] + 3)), bz.class.getClassLoader());
                String targetName = new String (stringToDecodeArray, stringToDecodeArray[1] + 3, stringToDecodeArray[stringToDecodeArray[1] + 2]); 
                switch (stringToDecodeArray[0]) {
                    case '\u00b8':
                        methodHandle = privateLookupIn.findStatic(targetClass, targetName, strippedMethodType);
                        break;
                    default:
                        methodHandle = privateLookupIn.findVirtual(targetClass, targetName, strippedMethodType);
                }
                // asType adapts the handle to the call-site type, such as
                // (Object,Object)StringBuilder; a type that cannot be converted throws, and that
                // exception is caught.
                methodHandle = methodHandle.asType( methodType );

                java.lang.invoke.MethodHandle result = methodHandle;
                return new java.lang.invoke.ConstantCallSite( result );
            } catch( Exception e ) {
                thrown = e;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses slot 0. If linking fails with a LinkageError, the error is stored so that later calls
     * rethrow it instead of linking again.
     */
    private static StringBuilder appendSeparator( Object builder, Object value ) {
        CallSiteCell cell = CallSiteCell.cells.get( 0 );
        if ( cell == null ) {
            try {
                cell = CallSiteCell.keep( 0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null );
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep( 0, null, ex );
            }
        }
        try {
            // invokeExact needs these exact static types, (Object,Object) returning StringBuilder,
            // to match the linked site type.
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch ( Throwable ex ) {
            throw CallSiteCell.pass( ex );
        }
    }

    /**
     * Slot 1 holds the bootstrap handle itself. Reflective failures become LinkageErrors through
     * failure before they are stored.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get( 1 );
        if ( cell == null ) {
            try {
                cell = CallSiteCell.keep( 1, MethodHandles.lookup().findStatic( bz.class, "", bootstrapType() ), null );
            } catch (ReflectiveOperationException roe) {
                cell = CallSiteCell.keep( 1, null, CallSiteCell.failure( roe ) );
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep( 1, null, ex );
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType( Object.class, args );
    }

    private static MethodType appendObjectType() {
        Class<?>[] args = new Class<?>[]{ Object.class, Object.class };
        return MethodType.methodType( StringBuilder.class, args );
    }


    /**
     * Uses slot 2. The key stays a primitive char, so the site type is (Object,char)StringBuilder.
     */
    private static StringBuilder appendKey( Object builder, char value ) {
        CallSiteCell cell = CallSiteCell.cells.get( 2 );
        if ( cell == null ) {
            try {
                cell = CallSiteCell.keep( 2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null );
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep( 2, null, ex );
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch ( Throwable ex ) {
            throw CallSiteCell.pass( ex );
        }
    }

    private static MethodType appendCharType() {
        Class<?>[] args = new Class<?>[]{ Object.class, char.class };
        return MethodType.methodType( StringBuilder.class, args );
    }

    /**
     * Uses slot 3. It has the same type as slots 0 and 4, but each helper owns its slot and links
     * separately.
     */
    private static StringBuilder appendText( Object builder, Object value ) {
        CallSiteCell cell = CallSiteCell.cells.get( 3 );
        if ( cell == null ) {
            try {
                cell = CallSiteCell.keep( 3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null );
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep( 3, null, ex );
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch ( Throwable ex ) {
            throw CallSiteCell.pass( ex );
        }
    }

    /**
     * Uses slot 4 and appends the map value.
     */
    private static StringBuilder appendValue( Object builder, Object value ) {
        CallSiteCell cell = CallSiteCell.cells.get( 4 );
        if ( cell == null ) {
            try {
                cell = CallSiteCell.keep( 4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null );
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep( 4, null, ex );
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch ( Throwable ex ) {
            throw CallSiteCell.pass( ex );
        }
    }

    // Lazily linked call sites, one slot per site; the first stored result or error wins.
    private static final class CallSiteCell {
    
        /**
         * The array has five slots, indexes 0 to 4 as used above; null means the slot is not
         * linked yet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>( 5 );
        final Object value;
        final LinkageError error;
    
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        /**
         * compareAndSet stores only into a null slot, so threads that race all return whichever
         * cell landed first, even if it is another thread's cell.
         */
        static CallSiteCell keep( int site, Object value, LinkageError error ) {
            cells.compareAndSet( site, null, new CallSiteCell( value, error ) );
            return cells.get( site );
        }
    
        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if ( error != null ) {
                throw error;
            }
            return value;
        }
    
        /**
         * Runs the bootstrap and then checks that the result is a CallSite whose target type
         * equals args[2]. Errors pass through unchanged; any other throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args ) {
            try {
                Object result = boot.invokeWithArguments(args);
                if ( ! (result instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                if ( ! ((CallSite)result).getTarget().type().equals( args[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError( ex );
            }
        }
    
        /**
         * Requires boot to take at least two parameters with a Lookup first. It then passes the
         * bootstrap result through the identity handle of the class in args[2], which casts the
         * result to that class.
         */
        static Object constant(MethodHandle boot, Object... args ) {
            try {
                if ( boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class<?>) args[2] ).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError( ex );
            }
        }
    
        /**
         * Returns a LinkageError cause if there is one. Otherwise it maps the exception kind to
         * the matching Error, defaulting to IncompatibleClassChangeError, with the cause set to
         * the original cause or to the exception itself.
         */
        static LinkageError failure( ReflectiveOperationException ex ) {
            if ( ex.getCause() instanceof LinkageError ) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if ( ex instanceof IllegalAccessException ) error = new IllegalAccessError(ex.getMessage());
            if ( ex instanceof NoSuchMethodException ) error = new NoSuchMethodError(ex.getMessage());
            if ( ex instanceof NoSuchFieldException ) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
    
        /**
         * Rethrows any Throwable without declaring it, because T is inferred as RuntimeException
         * at the call sites; the return type lets callers write throw pass(ex).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass( Throwable ex ) throws T {
            throw (T) ex;
        }
    }
}
