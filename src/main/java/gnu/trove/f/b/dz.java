/*
 * Implements a float iterator over the keys of a dw map, reading map.b at the cursor c, and
 * removes the current entry through four calls that are linked at run time. On first use, each
 * call gets its CallSite from a private bootstrap that XOR-decodes a descriptor string into an
 * owner class, a member name and a method type, then finds a static or virtual handle.
 * CallSiteLinkage stores each linked site or its linking error in a fixed cell, so linking is done
 * once and then reused. remove() checks an int against the iterator's b, then makes the three void
 * calls in order, the last one inside a finally block.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Extends J for the cursor logic shared with the other table iterators, and adds the H and
 * TFloatIterator contracts for float keys.
 */
class dz extends gnu.trove.c.a.J implements gnu.trove.d.H, gnu.trove.iterator.TFloatIterator {

    /**
     * The map whose key array b is read and which the removal call receives.
     */
    final dw map;

    /**
     * The hash table goes to J, which keeps it for the cursor; map is kept here for key reads and
     * removal.
     */
    dz( dw map, gnu.trove.c.a.ab hash ) {
        super( hash );
        this.map = map;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public float next() {
        // Shares one code path with a() so both methods advance the cursor in the same way.
        return a();
    }

    @Override
    public float a() {
        // The inherited b() moves or checks the cursor before the key at index c is read, so the
        // read depends on the c it leaves.
        b(); return map.b[c];
    }

    /**
     * Removes the mapping at the current position from the underlying map.
     */
    @Override
    public void remove() {
        // The int returned for a must match b; any difference throws
        // ConcurrentModificationException before anything is removed.
        if ( b != modCount ( a ) ) {
         throw new ConcurrentModificationException ();
      }

        // acquire and removeEntry run in order, and release with false sits in finally so it runs
        // even when either of them throws.
        try {
         acquire ( a );
         removeEntry ( map, c );
      }

        finally {

         release ( a, false );
        }


        // b drops by one only when all three calls complete normally, since an exception skips
        // this line.
        b--;
    }

    // Decodes the owner class, member name and descriptor from the info string and links to that member.
    private static Object bootstrap ( MethodHandles.Lookup caller, String name, MethodType type, String info )
      {
         // The loop runs its body at most once: state is set to 2 at once, so both a return and a
         // caught exception leave it.
         int state = 0;
         Exception caught = null;

         while ( state == 0 )
            {

            MethodHandle result;

            try
               {

               state = 2;

               // s0 to s3 are the running states that produce the XOR values, and k holds the four
               // key words.
               int s0 = 0, s1 = 0, s2 = 0, s3 = 0, k[] = new int[ 4 ];

               char[] input = name.toCharArray();

               // Each key word joins two chars of the call site name, the odd one in the high
               // half; input[1]=0x0001 and input[0]=0x0002 give 0x00010002. A name with fewer than
               // eight chars throws here.
               k[ 0 ] = input[ 1 ] << 16 | input[ 0 ];
               k[ 1 ] = input[ 3 ] << 16 | input[ 2 ];
               k[ 2 ] = input[ 5 ] << 16 | input[ 4 ];
               k[ 3 ] = input[ 7 ] << 16 | input[ 6 ];

               char[] data = info.toCharArray();

               int len = data.length;

               for ( int c = 0; c < len; c++ )
                  {

                  // At chars 0, 8, 16 and so on, the states are stirred for 48 rounds, each round
                  // adding k[j % 4] + j, so each block of eight chars uses fresh values.
                  if ( c % 8 == 0 )
                     {

                     for ( int j = 0; j <= 47; j++ )
                        {

                        s1 += s0 + ( s0 << 6 ^ s0 >> 8 ) + ( k[ ( j % 4 ) ] + j );
                        s0 += s1 + ( s1 << 6 ^ s1 >> 8 ) + ( k[ ( j % 4 ) ] + j );
                        s3 += s2 + ( s2 << 6 ^ s2 >> 8 ) + ( k[ ( j % 4 ) ] + j );
                        s2 += s3 + ( s3 << 6 ^ s3 >> 8 ) + ( k[ ( j % 4 ) ] + j );

                        }

                     }

                  // ^= on a char keeps the low 16 bits, so s0 and s2 give their high halves
                  // through >> 16, while s1 and s3 give their low halves directly.
                  switch ( c % 8 )
                     {
                     case 0:
                        data[ c ] ^= s0 >> 16;
                        break;
                     case 1:
                        data[ c ] ^= s1;
                        break;
                     case 2:
                        data[ c ] ^= s2 >> 16;
                        break;
                     case 3:
                        data[ c ] ^= s3;
                        break;
                     case 4:
                        data[ c ] ^= s0 >> 16;
                        break;
                     case 5:
                        data[ c ] ^= s1;
                        break;
                     case 6:
                        data[ c ] ^= s2 >> 16;
                        break;
                     case 7:
                        data[ c ] ^= s3;
                        break;
                     default:
                        break;
                     }

                  }

               // data[1] is the length of the class name, which starts at index 2; the method name
               // length is at data[1] + 2, and the name starts right after it.
               Class<?> klass = Class.forName ( new String ( data, 2, data[ 1 ] ) );
               MethodHandle target;

               // The descriptor runs from the end of the member name to the end of data and is
               // parsed with this class's loader.
               switch ( data[ 0 ] )
                  {

                  // Only 0xb8 in data[0] selects findStatic; any other kind char goes to
                  // findVirtual.
                  case 0xb8:
                     target = caller.findStatic ( klass,
                                                  new String ( data, data[ 1 ] + 3, ( data[ ( data[ 1 ] + 2 ) ] ) ),
                                                  MethodType.fromMethodDescriptorString (
                                                        new String ( data, data[ 1 ] + ( data[ ( data[ 1 ] + 2 ) ] ) + 3, ( data.length - ( data[ 1 ] + ( data[ ( data[ 1 ] + 2 ) ] ) + 3 ) ) ),
                                                        dz.class.getClassLoader () ) );
                     break;
                  default:
                     target = caller.findVirtual ( klass,
                                                   new String ( data, data[ 1 ] + 3, ( data[ ( data[ 1 ] + 2 ) ] ) ),
                                                   MethodType.fromMethodDescriptorString (
                                                         new String ( data, data[ 1 ] + ( data[ ( data[ 1 ] + 2 ) ] ) + 3, ( data.length - ( data[ 1 ] + ( data[ ( data[ 1 ] + 2 ) ] ) + 3 ) ) ),
                                                         dz.class.getClassLoader () ) );
                     break;

                  }

               // asType adapts the handle to the exact type the call site requests, which the
               // later invokeExact calls depend on.
               result = target.asType ( type );

               }
            catch ( Exception ex )
               {

               // The exception is kept in caught but not used afterwards; continue re-tests the
               // loop, which exits because state is 2.
               caught = ex;

               continue;

               }

            return new ConstantCallSite ( result );

            }

         // Reached only after a caught exception, so every failure to decode or look up ends as a
         // BootstrapMethodError without a cause.
         throw new BootstrapMethodError ();
         }

      private static int modCount ( Object ref )
      {
         int result;

         // Cell 0 holds the int(Object) site; a null cell means it has not been linked yet.
         CallSiteLinkage linkage = CallSiteLinkage.cells.get ( 0 );

         if ( linkage == null )
         {
            try
               {
                  CallSite site = (CallSite) CallSiteLinkage.site ( bootstrapHandle (), MethodHandles.lookup (), "", modCountType (),
                                                                    "" );

                  // keep may return a site stored by another thread that won the race, and that
                  // stored site is the one used.
                  linkage = CallSiteLinkage.keep ( 0, site, null );
               }
            catch ( LinkageError error )
               {
                  linkage = CallSiteLinkage.keep ( 0, null, error );
               }
         }

         try
            {
               // invokeExact needs the exact int(Object) type that modCountType supplies, or it
               // throws WrongMethodTypeException.
               result = (int) ( (CallSite) linkage.get () ).getTarget ().invokeExact ( ref );
            }
         catch ( Throwable throwable )
            {
               // pass rethrows whatever the target throws, checked or not, without wrapping it.
               throw CallSiteLinkage.pass ( throwable );
            }

         return result;
      }

      private static MethodHandle bootstrapHandle ()
      {
         MethodHandle result;

         // Cell 1 caches the handle to the static bootstrap of this class, which all four call
         // sites share.
         CallSiteLinkage linkage = CallSiteLinkage.cells.get ( 1 );

         if ( linkage == null )
         {
            try
               {
                  result = MethodHandles.lookup ().findStatic ( dz.class, "", bootstrapType () );

                  linkage = CallSiteLinkage.keep ( 1, result, null );
               }
            catch ( ReflectiveOperationException roe )
               {
                  // A reflective lookup failure is stored as the matching LinkageError, so every
                  // later call throws it again.
                  linkage = CallSiteLinkage.keep ( 1, null, CallSiteLinkage.failure ( roe ) );
               }
            catch ( LinkageError error )
               {
                  linkage = CallSiteLinkage.keep ( 1, null, error );
               }
         }

         return (MethodHandle) linkage.get ();
      }

      private static MethodType bootstrapType ()
      {
         // Matches the bootstrap signature: a Lookup, a name, the requested MethodType and the
         // info string, returning Object.
         Class<?>[] argumentClasses = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };

         return MethodType.methodType ( Object.class, argumentClasses );
      }

      private static MethodType modCountType ()
      {
         Class<?>[] argumentClasses = new Class<?>[] { Object.class };

         return MethodType.methodType ( int.class, argumentClasses );
      }

      private static void acquire ( Object ref )
      {

         // Same lazy linking as modCount, in cell 2, for a void(Object) target that remove() calls
         // on a.
         CallSiteLinkage linkage = CallSiteLinkage.cells.get ( 2 );

         if ( linkage == null )
         {
            try
               {
                  CallSite site = (CallSite) CallSiteLinkage.site ( bootstrapHandle (), MethodHandles.lookup (), "", acquireType (),
                                                                    "" );

                  linkage = CallSiteLinkage.keep ( 2, site, null );
               }
            catch ( LinkageError error )
               {
                  linkage = CallSiteLinkage.keep ( 2, null, error );
               }
         }

         try
            {
               ( (CallSite) linkage.get () ).getTarget ().invokeExact ( ref );
            }
         catch ( Throwable throwable )
            {
               throw CallSiteLinkage.pass ( throwable );
            }

         return;
         }

      private static MethodType acquireType ()
      {
         Class<?>[] argumentClasses = new Class<?>[] { Object.class };

         return MethodType.methodType ( void.class, argumentClasses );
      }

      private static void removeEntry ( Object ref, int i )
      {

         // Cell 3 links the void(Object, int) target that remove() calls with map and the index c.
         CallSiteLinkage linkage = CallSiteLinkage.cells.get ( 3 );

         if ( linkage == null )
         {
            try
               {
                  CallSite site = (CallSite) CallSiteLinkage.site ( bootstrapHandle (), MethodHandles.lookup (), "", removeEntryType (),
                                                                    "" );

                  linkage = CallSiteLinkage.keep ( 3, site, null );
               }
            catch ( LinkageError error )
               {
                  linkage = CallSiteLinkage.keep ( 3, null, error );
               }
         }

         try
            {
               ( (CallSite) linkage.get () ).getTarget ().invokeExact ( ref, i );
            }
         catch ( Throwable throwable )
            {
               throw CallSiteLinkage.pass ( throwable );
            }

         return;
         }

      private static MethodType removeEntryType ()
      {
         Class<?>[] argumentClasses = new Class<?>[] { Object.class, int.class };

         return MethodType.methodType ( void.class, argumentClasses );
      }

      private static void release ( Object ref, boolean b )
      {

         // Cell 4 links the void(Object, boolean) target that remove() calls from its finally
         // block.
         CallSiteLinkage linkage = CallSiteLinkage.cells.get ( 4 );

         if ( linkage == null )
         {
            try
               {
                  CallSite site = (CallSite) CallSiteLinkage.site ( bootstrapHandle (), MethodHandles.lookup (), "", releaseType (),
                                                                    "" );

                  linkage = CallSiteLinkage.keep ( 4, site, null );
               }
            catch ( LinkageError error )
               {
                  linkage = CallSiteLinkage.keep ( 4, null, error );
               }
         }

         try
            {
               ( (CallSite) linkage.get () ).getTarget ().invokeExact ( ref, b );
            }
         catch ( Throwable throwable )
            {
               throw CallSiteLinkage.pass ( throwable );
            }

         return;
         }

      private static MethodType releaseType ()
      {
         Class<?>[] argumentClasses = new Class<?>[] { Object.class, boolean.class };

         return MethodType.methodType ( void.class, argumentClasses );
      }

      private static final class CallSiteLinkage
      {
         /**
          * Five cells: 0 is the int check, 1 the bootstrap handle, 2 to 4 the three void calls in
          * the order remove() makes them.
          */
         static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 5 );

         final Object value;
         final LinkageError error;

         CallSiteLinkage ( Object value, LinkageError error )
            {
               this.value = value;
               this.error = error;
            }

         static CallSiteLinkage keep ( int i, Object value, LinkageError err )
            {
               // compareAndSet from null keeps the first result stored, and reading the cell back
               // gives every racing caller the same site or error.
               cells.compareAndSet ( i, null, new CallSiteLinkage ( value, err ) );
               return cells.get ( i );
            }

         Object get ()
            {
               // A stored linking error is thrown on every use, so a failed site never relinks.
               if ( error != null )
                  {
                     throw error;
                  }

               return value;
            }

         static Object site ( MethodHandle handle, Object... args )
            {

               try
                  {

                     Object site = handle.invokeWithArguments ( args );

                     // The bootstrap result must be a CallSite whose target type equals args[2],
                     // the requested MethodType; otherwise a ClassCastException or
                     // WrongMethodTypeException is thrown, then wrapped.
                     if ( site instanceof CallSite )
                        {

                           if ( ( (CallSite) site )
                                 .getTarget ()
                                 .type ()
                                 .equals ( args[ 2 ] ) )
                              {
                                 return site;
                              } else
                                 {
                                    throw new WrongMethodTypeException ();
                                 }
                        }

                     throw new ClassCastException ();
                  } catch ( Error e )
                     {
                        // Errors pass through unchanged, and any other Throwable is wrapped in
                        // BootstrapMethodError.
                        throw e;
                     } catch ( Throwable t )
                        {
                           throw new BootstrapMethodError ( t );
                        }

               }

            static Object constant ( MethodHandle handle, Object... args )
            {

               try
               {
                  // Accepts only a bootstrap with at least two parameters, the first a Lookup.
                  if ( handle.type ().parameterCount () < 2 || handle.type ().parameterType ( 0 ) != MethodHandles.Lookup.class )
                     {
                        throw new BootstrapMethodError ();
                  }

                  // The value the bootstrap returns is passed through an identity handle for the
                  // class in args[2], which converts it to that type or throws.
                  MethodHandle identity = MethodHandles.identity ( (Class<?>) args[ 2 ] );
                  Object constant = handle.invokeWithArguments ( args );

                  return identity
                        .invoke ( constant );
               }
               catch ( Error err )
               {
                  throw err;
               }
               catch ( Throwable throwable )
               {
                  throw new BootstrapMethodError ( throwable );
               }
            }

         static LinkageError failure ( ReflectiveOperationException roe )
            {
               // A LinkageError cause is returned directly; otherwise the type of roe picks
               // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
               // IncompatibleClassChangeError.
               if ( roe.getCause () instanceof LinkageError )
                  {
                     return (LinkageError) roe.getCause ();
                  }

               LinkageError result = new IncompatibleClassChangeError ( roe.getMessage () );

               if ( roe instanceof IllegalAccessException )
                  {
                     result = new IllegalAccessError ( roe.getMessage () );
                  }

               if ( roe instanceof NoSuchMethodException )
                  {
                     result = new NoSuchMethodError ( roe.getMessage () );
                  }

               if ( roe instanceof NoSuchFieldException )
                  {
                     result = new NoSuchFieldError ( roe.getMessage () );
                  }

               // The cause is roe's own cause when it has one, else roe itself, so the reflective
               // detail is kept.
               result.initCause ( roe.getCause () == null ? roe : roe.getCause () );

               return result;
            }

         static <T extends Throwable> RuntimeException pass ( Throwable t ) throws T
            {
               // The generic cast lets a checked Throwable escape unchecked; the method always
               // throws, and its RuntimeException type only lets callers write throw pass(t).
               throw (T) t;
            }

      }

   }
