/*
 * Takes short values one per call of a and feeds them into one StringBuilder. Before every value
 * except the first it calls one linked method with the builder and the string from bX$dz.y, and
 * for every value it calls a second linked method with the builder and the value. Each linked
 * method is resolved on first use: a cached bootstrap handle runs bootstrap, which decodes a
 * packed descriptor into a class, a method name and a descriptor, and returns a ConstantCallSite.
 * LinkageCell slots keep the first outcome, whether a call site or an error, so later calls reuse
 * it without linking again.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hR implements gnu.trove.g.as
{
    /**
     * True until the first value arrives and false from then on, so one instance fits a single
     * pass over the values.
     */
    private boolean first;
   final hQ owner;
   final StringBuilder builder;

   /**
    * Starts with first set, so the opening value gets no preceding call.
    */
   hR( hQ owner, StringBuilder builder )
   {
      this.owner = owner;
      this.builder = builder;
      this.first = true;
   }

   /**
    * Always returns true, so a caller that stops on false keeps going. Example: values 3, 7 and 9
    * give appendShort(3), then append plus appendShort(7), then append plus appendShort(9), which
    * is two extra calls for three values.
    */
   @Override
   public boolean a( short value )
   {
      if ( this.first )
      {
         this.first = false;
      }
      else
      {
         append( this.builder, bX$dz.y( "" ) );
      }
    // The short widens to int here, matching the (Object,int) type that the appendShort call site
    // is checked against.
    appendShort( this.builder, value );
      return true;
   }

   // Decodes the packed descriptor with a key taken from the name and links the method it names
   private static Object bootstrap( MethodHandles.Lookup caller, String name, MethodType type, String packed )
   {
      // state becomes 2 as soon as the body starts, so the body runs at most once: after an
      // exception, continue re-tests the condition, leaves the loop and ends in
      // BootstrapMethodError.
      int state = 0;
      Exception failure = null;
      while ( state == 0 )
      {
         MethodHandle target;
         try
         {
            state = 2;
            int k = 0;
            int d = 0;
            int n = 0;
            int m = 0;
            int[] keys = new int[4];
            char[] chars = name.toCharArray();
            // The first eight chars of name form four 32-bit keys, with the odd-index char in the
            // high half and the even-index char in the low half. A name shorter than eight chars
            // throws here, which ends in BootstrapMethodError.
            keys[0] = chars[1] << 16 | chars[0];
            keys[1] = chars[3] << 16 | chars[2];
            keys[2] = chars[5] << 16 | chars[4];
            keys[3] = chars[7] << 16 | chars[6];
            char[] bytes = packed.toCharArray();
            int length = bytes.length;
            // Chars are decoded in place, in blocks of eight.
            for ( int i = 0; i < length; i++ )
            {
                  if ( i % 8 == 0 )
                  {
                     // Before each block, 48 mixing rounds advance k, d, n and m, cycling through
                     // the four keys. The four values carry over between blocks, so each block's
                     // mask depends on every block before it.
                     for ( int round = 0; round <= 47; round++ )
                     {
                        d += k + ( k << 6 ^ k >> 8 ) + ( keys[round % 4] + round );
                        k += d + ( d << 6 ^ d >> 8 ) + ( keys[round % 4] + round );
                        m += n + ( n << 6 ^ n >> 8 ) + ( keys[round % 4] + round );
                        n += m + ( m << 6 ^ m >> 8 ) + ( keys[round % 4] + round );
                     }
                  }
                  // Positions 0 and 4 take the high half of k, 2 and 6 the high half of n, 1 and 5
                  // the low half of d, and 3 and 7 the low half of m. The char cast keeps only the
                  // low 16 bits of each result.
                  switch ( i % 8 )
                  {
                     case 2:
                     {
                        bytes[i] = (char) ( (int) n >> 16 ^ (int) bytes[i] );
                        break;
                     }
                     case 4:
                     {
                        bytes[i] = (char) ( (int) k >> 16 ^ (int) bytes[i] );
                        break;
                     }
                     case 6:
                     {
                        bytes[i] = (char) ( (int) n >> 16 ^ (int) bytes[i] );
                        break;
                     }
                     case 0:
                     {
                        bytes[i] = (char) ( (int) k >> 16 ^ (int) bytes[i] );
                        break;
                     }
                     case 1:
                     {
                        bytes[i] = (char) ( (int) d ^ (int) bytes[i] );
                        break;
                     }
                     case 3:
                     {
                        bytes[i] = (char) ( (int) m ^ (int) bytes[i] );
                        break;
                     }
                     case 5:
                     {
                        bytes[i] = (char) ( (int) d ^ (int) bytes[i] );
                        break;
                     }
                     case 7:
                     {
                        bytes[i] = (char) ( (int) m ^ (int) bytes[i] );
                        break;
                     }
                     default:
                     {
                        break;
                     }
                  }
            }
                        // The decoded layout is: bytes[0] a tag, bytes[1] the class-name length L,
                        // the class name at 2 to L+1, bytes[L+2] the method-name length M, the
                        // method name from L+3, and the descriptor from there to the end. Example:
                        // L=5 and M=3 put the class name at 2 to 6, M at 7, the name at 8 to 10
                        // and the descriptor from 11.
                        final Class<?> c = Class.forName( new String( bytes, 2, (int) bytes[1] ) );
                        MethodHandle found;
                        // Tag 184 looks up a static method and any other tag looks up a virtual
                        // one. A virtual handle takes its receiver as the first argument.
                        switch ( bytes[0] )
                        {
                           case 184:
                           {
                              found = caller.findStatic( c, new String( bytes, (int) bytes[1] + 3, (int) bytes[(int) bytes[1] + 2] ), MethodType.fromMethodDescriptorString( new String( bytes, (int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3, bytes.length - ( (int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3 ) ), hR.class.getClassLoader() ) );
                              break;
                           }
                           default:
                           {
                              found = caller.findVirtual( c, new String( bytes, (int) bytes[1] + 3, (int) bytes[(int) bytes[1] + 2] ), MethodType.fromMethodDescriptorString( new String( bytes, (int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3, bytes.length - ( (int) bytes[1] + (int) bytes[(int) bytes[1] + 2] + 3 ) ), hR.class.getClassLoader() ) );
                              break;
                           }
                        }
                        // asType adapts the handle to the call site's type, and a mismatch throws
                        // into the catch below.
                        target = found.asType( type );
         }
         catch ( Exception ex )
         {
            failure = ex;
            continue;
         }
         // A ConstantCallSite keeps this target permanently and is never relinked.
         return new ConstantCallSite( target );
      }
      throw new BootstrapMethodError();
   }

   /**
    * Links slot 0 on first use, then invokes its target with the builder and a value and returns
    * the target's StringBuilder.
    */
   private static StringBuilder append( Object appendable, Object value )
   {
      final LinkageCell cell = LinkageCell.cells.get( 0 );
      LinkageCell pair = cell;
      if ( cell == null )
      {
         try
         {
            // Bootstrap receives the lookup, a name, appendType and the packed string in that
            // order. site then requires the target's type to equal appendType.
            pair = LinkageCell.keep( 0, LinkageCell.site( hR.bootstrapHandle(), MethodHandles.lookup(), "", hR.appendType(), "" ), null );
         }
         catch ( LinkageError inError )
         {
            // The LinkageError is cached, so every later call rethrows the same error instead of
            // trying to link again.
            pair = LinkageCell.keep( 0, null, inError );
         }
      }
      try
      {
         // invokeExact demands exactly (Object,Object)StringBuilder, which the parameter types and
         // the result cast here supply.
         return (StringBuilder) ((CallSite) pair.get() ).getTarget().invokeExact( appendable, value );
      }
      catch ( Throwable passThrou )
      {
         // Whatever the target throws, checked or not, goes on to the caller unwrapped.
         throw LinkageCell.pass( passThrou );
      }
   }

   /**
    * Slot 1 caches a handle to a static method of this class with bootstrapType. Both call sites
    * share this handle.
    */
   private static MethodHandle bootstrapHandle()
   {
      final LinkageCell cell = LinkageCell.cells.get( 1 );
  
      LinkageCell pair = cell;
      if ( cell == null )
      {
         try
         {
            pair = LinkageCell.keep( 1, MethodHandles.lookup().findStatic( hR.class, "", hR.bootstrapType() ), null );
         }
         catch ( ReflectiveOperationException inObfuscating )
         {
            // A reflective failure is turned into a matching LinkageError before it is cached.
            pair = LinkageCell.keep( 1, null, LinkageCell.failure( inObfuscating ) );
         }
         catch ( LinkageError inError )
         {
            pair = LinkageCell.keep( 1, null, inError );
         }
      }
      return (MethodHandle) pair.get();
   }
  
   private static MethodType bootstrapType()
   {
      return MethodType.methodType( Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } );
   }
  
   private static MethodType appendType()
   {
      return MethodType.methodType( StringBuilder.class, new Class<?>[] { Object.class, Object.class } );
   }
  
   /**
    * Same path as append, but it uses slot 2 and the (Object,int) call-site type.
    */
   private static StringBuilder appendShort( Object builder, int value )
   {
      final LinkageCell cell = LinkageCell.cells.get( 2 );
  
      LinkageCell pair = cell;
      if ( cell == null )
      {
         try
         {
            pair = LinkageCell.keep( 2, LinkageCell.site( hR.bootstrapHandle(), MethodHandles.lookup(), "", hR.appendShortType(), "" ), null );
         }
         catch ( LinkageError inError )
         {
            pair = LinkageCell.keep( 2, null, inError );
         }
      }
      try
      {
         return (StringBuilder) ((CallSite) pair.get() ).getTarget().invokeExact( builder, value );
      }
      catch ( Throwable passThrou )
      {
         throw LinkageCell.pass( passThrou );
      }
   }
  
   private static MethodType appendShortType(){
      return MethodType.methodType( StringBuilder.class, new Class<?>[] { Object.class, int.class } );
   }

   private static final class LinkageCell
   {
      /**
       * Slot 0 holds the append site, slot 1 the bootstrap handle and slot 2 the appendShort site.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>( 3 );

      final Object value;
      /**
       * When error is set, get throws it and value is ignored.
       */
      final LinkageError error;

      LinkageCell( Object value, LinkageError error )
      {
         this.value = value;
         this.error = error;
      }
      /**
       * compareAndSet stores only into an empty slot. When threads race, each one gets back the
       * winning cell, so the first outcome, handle or error, is final.
       */
      static LinkageCell keep( int index, Object value, LinkageError error )
      {
         cells.compareAndSet( index, null, new LinkageCell( value, error ) );
         return cells.get( index );
      }
      Object get()
      {
         if ( error != null )
            throw error;
         else
            return value;
      }
      /**
       * Runs bootstrap with the parameters and accepts the result only if it is a CallSite whose
       * target type equals parameters[2]. Errors pass through as they are, and any other throwable
       * is wrapped in BootstrapMethodError.
       */
      static Object site( MethodHandle bootstrap, Object... parameters )
      {
         try
         {
            final Object o = bootstrap.invokeWithArguments( parameters );

            if ( !( o instanceof CallSite ) )
               throw new ClassCastException();

            if ( !( (CallSite) o ).getTarget().type().equals( parameters[2] ) )
               throw new WrongMethodTypeException();

            return o;
         }
         catch ( Error e )
         {
            throw e;
         }
         catch ( Throwable t )
         {
            throw new BootstrapMethodError( t );
         }
      }
      /**
       * Requires a bootstrap with at least two parameters and a Lookup first. It then runs the
       * result through an identity handle for the class in parameters[2], which converts it to
       * that type.
       */
      static Object constant( MethodHandle bootstrap, Object... parameters )
      {
         try
         {
            if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class )
               throw new BootstrapMethodError();
            else
               return MethodHandles.identity( (Class<?>) parameters[2] ).invoke( bootstrap.invokeWithArguments( parameters ) );
         }
         catch ( Error e )
         {
            throw e;
         }
         catch ( Throwable t )
         {
            throw new BootstrapMethodError( t );
         }
      }
   
      /**
       * Returns the cause if it is already a LinkageError. Otherwise the later type checks
       * override the IncompatibleClassChangeError default, and the new error's cause is the
       * original cause, or the exception itself when there is none.
       */
      static LinkageError failure( ReflectiveOperationException inObfuscating )
      {
         if ( inObfuscating.getCause() instanceof LinkageError )
         {
            return (LinkageError) inObfuscating.getCause();
         }
         else
         {
            LinkageError out = new IncompatibleClassChangeError( inObfuscating.getMessage() );
            if ( inObfuscating instanceof IllegalAccessException )
               out = new IllegalAccessError( inObfuscating.getMessage() );
            if ( inObfuscating instanceof NoSuchMethodException )
               out = new NoSuchMethodError( inObfuscating.getMessage() );
            if ( inObfuscating instanceof NoSuchFieldException )
               out = new NoSuchFieldError( inObfuscating.getMessage() );
            out.initCause( inObfuscating.getCause() == null ? inObfuscating : inObfuscating.getCause() );
            return out;
         }
      }
  
      /**
       * T is erased, so the cast does nothing at run time and any throwable leaves unchecked. The
       * RuntimeException return type lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass( Throwable throwable ) throws T
      {
         throw (T) throwable;
      }
  }
}
