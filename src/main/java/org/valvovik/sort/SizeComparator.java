/*
 * Orders File objects by a long size value for sorting, with four shared instances covering
 * ascending or descending order and whether the directory branch is measured. compare casts both
 * arguments and hands them to compareSizes, which picks a size for each operand through three
 * helper calls and reduces the difference to -1, 0 or 1. Every helper, and each step of toString,
 * calls through a CallSite that is linked on first use and stored in its own slot of
 * CallSiteLinkage.cells. The target behind each call site is chosen by bootstrap from the name and
 * encoded text it is given, so it cannot be read from these helpers.
 */
package org.valvovik.sort;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Compare two files for sorting by size.
 *
 * <p>Plain files are compared by their length. Directories count as zero, unless the comparator was created with
 * <code>sumDirectoryContents</code> set and the directory passes a further check, in which case a size computed for the
 * directory is used.
 *
 * <p>There are several static instances that you can access:
 *
 * <ol>
 *   <li><b>{@link org.valvovik.sort.SizeComparator#NATURAL}</b> - In ascending order of size; directories count as zero.</li>
 *   <li><b>{@link org.valvovik.sort.SizeComparator#NATURAL_REVERSED}</b> - In descending order of size; directories count as zero.</li>
 *   <li><b>{@link org.valvovik.sort.SizeComparator#RECURSIVE}</b> - In ascending order of size; directories are measured too.</li>
 *   <li><b>{@link org.valvovik.sort.SizeComparator#RECURSIVE_REVERSED}</b> - In descending order of size; directories are measured too.</li>
 * </ol>
 */
public class SizeComparator extends FileComparator implements Serializable
{
  // Class Constants
  // ===========================================================================

  /** Compare two {@link File}s according to their sizes; directories count as zero. */
  public static final Comparator<File> NATURAL = new SizeComparator();

  /** Compare two {@link File}s according to their reversed sizes; directories count as zero. */
  public static final Comparator<File> NATURAL_REVERSED = new ReverseFileComparator( NATURAL );

  /** Compare two {@link File}s according to their sizes. Directories are measured too. */
  public static final Comparator<File> RECURSIVE = new SizeComparator( true );

  /** Compare two {@link File}s according to their reversed sizes. Directories are measured too. */
  public static final Comparator<File> RECURSIVE_REVERSED = new ReverseFileComparator( RECURSIVE );

  // Constructors/initializers/finalizers
  // ===========================================================================

  /**
   * Comparator that does not measure directories.
   *
   * @see SizeComparator#SizeComparator(boolean)
   */
  public SizeComparator()
  {
    // Passing false means compareSizes uses zero whenever isDirectory returns true, because the
    // recursive test short-circuits before canSumContents or directorySize is called.
    this( false );
  }

  /**
   * Class constructor.
   *
   * @param sumDirectoryContents Boolean flag indicating whether to allow sorting of directories according to their size.
   */
  public SizeComparator( final boolean sumDirectoryContents )
  {
    // Read on every comparison; being final, the shared static instances cannot change mode after
    // construction.
    this.recursive = sumDirectoryContents;
  }

  // Other methods
  // ===========================================================================

  /**
   * Compare the files by size.
   *
   * @param file 1st file to compare
   * @param file2 2nd file to compare
   *
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
   */
  public int compareSizes( final File file, final File file2 )
  {
    // Nested ternary: when isDirectory is true the size is directorySize only if recursive and
    // canSumContents both hold, otherwise 0; when false it is fileLength. With recursive false,
    // canSumContents is never called because && stops at the first false operand.
    final long size1 = isDirectory( file ) ? recursive && canSumContents( file ) ? directorySize( file ) : 0 : fileLength( file );
    // Same choice for the second file, but through separate helpers backed by cells 5 to 8, so
    // each operand keeps its own linked call sites.
    final long size2 = isSecondDirectory( file2 ) ? recursive && canSumSecondContents( file2 ) ? secondDirectorySize( file2 ) : 0 : secondFileLength( file2 );
    final long difference = size1 - size2;

    // Collapses the long difference to a sign so the int result is always -1, 0 or 1; for example
    // sizes 10 and 25 give -15 and so -1.
    return difference < 0 ? -1 : difference > 0 ? 1 : 0;
  }

  /*
   * (non-Javadoc)
   *
   * @see org.valvovik.sort.FileComparator#toString()
   */
  @Override
  public String toString()
  {
    // Innermost call runs first: appendBase adds super.toString() to a new StringBuilder, then
    // appendLabel, appendFlag with recursive, and appendText each receive the builder returned by
    // the previous step, and toText produces the final String.
    return toText( appendText( appendFlag( appendLabel( appendBase( new StringBuilder(), super.toString() ), EncodedStrings.decode( "" ) ), recursive ), EncodedStrings.decode( "" ) ) );
  }

  // Overriden methods
  // ===========================================================================

  /*
   * (non-Javadoc)
   *
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare( final Object object1, final Object object2 )
  {
    // A non-File argument throws ClassCastException here, before any helper or call site is
    // touched.
    return compareSizes( (File) object1, (File) object2 );
  }

  // Member variables
  // ===========================================================================

  /** Allows for the checking of DIRECTORY sizes versus files. */
  private final boolean recursive;

  /**
   * Bootstrap method for every call site in this class: it derives a key from name, unmasks
   * encoded, and resolves the owner class, method name and descriptor it then holds. The handle is
   * adapted to the call site type and wrapped in a ConstantCallSite.
   */
  private static Object bootstrap( final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded )
  {
    Exception exception = null;
    boolean complete = false;
    // complete is set true before anything can throw, so a caught exception ends the loop and
    // reaches the BootstrapMethodError below; the body runs once.
    while ( !complete )
    {
      MethodHandle handle;
      try
      {
        complete = true;
        // Derive the key stream state from the call site name
        final int[] K = new int[4];
        final char[] cArray = name.toCharArray();
        {
          // Packs two chars into each key word, the higher index in the upper 16 bits; name must
          // hold at least eight chars or indexing throws, which the catch turns into the
          // BootstrapMethodError.
          K[0] = cArray[1] << 16 | cArray[0];
          K[1] = cArray[3] << 16 | cArray[2];
          K[2] = cArray[5] << 16 | cArray[4];
          K[3] = cArray[7] << 16 | cArray[6];
        }
        final char[] c2 = encoded.toCharArray();
        int a, b, c, d;
        a = b = c = d = 0;
        final int len = c2.length;

        // Each char is XORed with a mask value, so decoding is done in place on a copy of encoded.
        for ( int i = 0; i < len; i++ )
        {
          // At positions 0, 8, 16 and so on, the four state words advance through 48 mixing rounds
          // keyed by K, giving fresh masks for the next block of eight chars; the state carries
          // over between blocks.
          if ( ( i % 8 ) == 0 )
          {
            for ( int j = 0; j <= 47; j++ )
            {
              b += a + ( a << 6 ^ a >> 8 ) + ( K[j % 4] + j );
              a += b + ( b << 6 ^ b >> 8 ) + ( K[j % 4] + j );
              d += c + ( c << 6 ^ c >> 8 ) + ( K[j % 4] + j );
              c += d + ( d << 6 ^ d >> 8 ) + ( K[j % 4] + j );
            }
          }
          // Compound XOR on a char keeps only the low 16 bits, so positions 0, 2, 4 and 6 use bits
          // 16 to 31 of a or c, and positions 1, 3, 5 and 7 use the low bits of b or d.
          switch ( i % 8 )
          {
            case 0:
              c2[i] ^= a >> 16;
              break;
            case 1:
              c2[i] ^= b;
              break;
            case 2:
              c2[i] ^= c >> 16;
              break;
            case 3:
              c2[i] ^= d;
              break;
            case 4:
              c2[i] ^= a >> 16;
              break;
            case 5:
              c2[i] ^= b;
              break;
            case 6:
              c2[i] ^= c >> 16;
              break;
            case 7:
              c2[i] ^= d;
              break;
          }
        }
        // Decoded layout: call kind, owner class name, method name, method descriptor
        final Class<?> owner = Class.forName( new String( c2, 2, c2[1] ) );
        MethodHandle mh;

        // Any kind value other than 184 takes the findVirtual branch.
        switch ( c2[0] )
        {
          // 184 is the invokestatic opcode
          case 184:
            // The method name starts right after its length char, and the descriptor is the rest
            // of the array; it is resolved with the class loader of SizeComparator.
            mh = lookup.findStatic( owner, new String( c2, c2[1] + 3, c2[c2[1] + 2] ),
                MethodType.fromMethodDescriptorString( new String( c2, c2[1] + c2[c2[1] + 2] + 3, c2.length - ( c2[1] + c2[c2[1] + 2] + 3 ) ),
                    SizeComparator.class.getClassLoader() ) );
            break;
          default:
            mh = lookup.findVirtual( owner, new String( c2, c2[1] + 3, c2[c2[1] + 2] ),
                MethodType.fromMethodDescriptorString( new String( c2, c2[1] + c2[c2[1] + 2] + 3, c2.length - ( c2[1] + c2[c2[1] + 2] + 3 ) ),
                    SizeComparator.class.getClassLoader() ) );
        }
        // asType adapts the found handle to the call site type, for example (Object)boolean, and
        // throws WrongMethodTypeException when no conversion exists, which the catch handles.
        handle = mh.asType( type );
      }
      catch ( final Exception e )
      {
        exception = e;
        continue;
      }
      // A ConstantCallSite fixes the target, so relinking never happens for a slot once stored.
      return new ConstantCallSite( handle );
    }
    throw new BootstrapMethodError();
  }

  /**
   * Typical lazy helper: read slot 0, link on first use, store the site or the LinkageError, then
   * invoke the target with the argument.
   */
  private static boolean isDirectory( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 0 );
    if ( site == null )
    {
      try
      {
        // Arguments match bootstrap: the handle, a Lookup with this class's access, a name, the
        // call site type and the encoded text.
        site = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        // Storing the error means every later call rethrows the same LinkageError through get
        // instead of linking again.
        site = CallSiteLinkage.keep( 0, null, e );
      }
    }
    try
    {
      // invokeExact needs the symbolic type (Object)boolean, which the Object parameter and the
      // boolean cast produce, matching objectToBooleanType.
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      // pass rethrows the throwable unchanged; the throw keyword is only there so the compiler
      // sees the method end.
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 1 caches the handle to bootstrap itself, shared by every other slot; a reflective lookup
   * failure is converted to a LinkageError first.
   */
  private static MethodHandle bootstrapHandle()
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 1 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic( SizeComparator.class, "", bootstrapType() ), null );
      }
      catch ( final ReflectiveOperationException e )
      {
        site = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure( e ) );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 1, null, e );
      }
    }
    // get throws the stored error when the lookup failed, so callers never receive null from a
    // failed lookup.
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapType()
  {
    // Must match the declared parameters and Object return of bootstrap exactly, or findStatic
    // fails.
    return MethodType.methodType( Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class } );
  }

  private static MethodType objectToBooleanType()
  {
    return MethodType.methodType( boolean.class, new Class<?>[] { Object.class } );
  }

  /**
   * Slot 2; reached only from the first-operand branch of compareSizes when recursive is true.
   */
  private static boolean canSumContents( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 2 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 2, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 2, null, e );
      }
    }
    try
    {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 3, returning long through objectToLongType.
   */
  private static long directorySize( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 3 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 3, null, e );
      }
    }
    try
    {
      return (long) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  private static MethodType objectToLongType()
  {
    return MethodType.methodType( long.class, new Class<?>[] { Object.class } );
  }

  /**
   * Slot 4; the size used for the first operand when isDirectory is false.
   */
  private static long fileLength( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 4 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 4, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 4, null, e );
      }
    }
    try
    {
      return (long) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 5, the second operand's counterpart of isDirectory.
   */
  private static boolean isSecondDirectory( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 5 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 5, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 5, null, e );
      }
    }
    try
    {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 6, second operand's counterpart of canSumContents.
   */
  private static boolean canSumSecondContents( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 6 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 6, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 6, null, e );
      }
    }
    try
    {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 7, second operand's counterpart of directorySize.
   */
  private static long secondDirectorySize( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 7 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 7, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 7, null, e );
      }
    }
    try
    {
      return (long) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 8, second operand's counterpart of fileLength.
   */
  private static long secondFileLength( Object file )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 8 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 8, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 8, null, e );
      }
    }
    try
    {
      return (long) ((CallSite) site.get()).getTarget().invokeExact( file );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 9; last step of toString, turning the builder into its String.
   */
  private static String toText( Object builder )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 9 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 9, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 9, null, e );
      }
    }
    try
    {
      return (String) ((CallSite) site.get()).getTarget().invokeExact( builder );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  private static MethodType objectToStringType()
  {
    return MethodType.methodType( String.class, new Class<?>[] { Object.class } );
  }

  /**
   * Slot 10; appendText, appendLabel and appendBase share appendTextType but each has its own slot
   * and so its own linked target.
   */
  private static StringBuilder appendText( Object builder, Object value )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 10 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 10, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 10, null, e );
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact( builder, value );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  private static MethodType appendTextType()
  {
    return MethodType.methodType( StringBuilder.class, new Class<?>[] { Object.class, Object.class } );
  }

  /**
   * Slot 11; the boolean parameter keeps the flag unboxed to match appendFlagType.
   */
  private static StringBuilder appendFlag( Object builder, boolean value )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 11 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 11, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", appendFlagType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 11, null, e );
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact( builder, value );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  private static MethodType appendFlagType()
  {
    return MethodType.methodType( StringBuilder.class, new Class<?>[] { Object.class, boolean.class } );
  }

  /**
   * Slot 12.
   */
  private static StringBuilder appendLabel( Object builder, Object value )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 12 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 12, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 12, null, e );
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact( builder, value );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  /**
   * Slot 13, the first step of toString.
   */
  private static StringBuilder appendBase( Object builder, Object value )
  {
    CallSiteLinkage site = CallSiteLinkage.cells.get( 13 );
    if ( site == null )
    {
      try
      {
        site = CallSiteLinkage.keep( 13, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", appendTextType(), "" ), null );
      }
      catch ( final LinkageError e )
      {
        site = CallSiteLinkage.keep( 13, null, e );
      }
    }
    try
    {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact( builder, value );
    }
    catch ( final Throwable t )
    {
      throw CallSiteLinkage.pass( t );
    }
  }

  // Lazily links and caches each call site; a linkage failure is kept and rethrown on every use.
  private static final class CallSiteLinkage
  {
    /**
     * Fourteen slots, indices 0 to 13, each used by exactly one helper above.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>( 14 );

    /**
     * compareAndSet installs only into an empty slot, and the slot is then reread, so when threads
     * race every caller uses the first stored entry and later results are dropped.
     */
    static CallSiteLinkage keep( int cell, Object value, LinkageError error )
    {
      cells.compareAndSet( cell, null, new CallSiteLinkage( value, error ) );
      return cells.get( cell );
    }

    /**
     * Checks that bootstrap returned a CallSite whose target type equals arguments[2], the
     * requested MethodType; Errors pass through unchanged and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site( MethodHandle bootstrap, Object... arguments )
    {
      try
      {
        Object retVal = bootstrap.invokeWithArguments( arguments );
        if ( !( retVal instanceof CallSite ) )
        {
          throw new ClassCastException();
        }
        if ( !( (CallSite) retVal ).getTarget().type().equals( arguments[2] ) )
        {
          throw new WrongMethodTypeException();
        }
        return retVal;
      }
      catch ( final Error e )
      {
        throw e;
      }
      catch ( final Throwable t )
      {
        throw new BootstrapMethodError( t );
      }
    }

    static Object constant( MethodHandle bootstrap, Object... arguments )
    {
      try
      {
        // Rejects a bootstrap handle with fewer than two parameters or whose first parameter is
        // not Lookup.
        if ( ( bootstrap.type().parameterCount() < 2 ) || ( bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) )
        {
          throw new BootstrapMethodError();
        }
        // Runs the bootstrap and passes its result through an identity handle for the class in
        // arguments[2], which converts it to that type or throws.
        return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
      }
      catch ( final Error e )
      {
        throw e;
      }
      catch ( final Throwable t )
      {
        throw new BootstrapMethodError( t );
      }
    }

    /**
     * Reuses a LinkageError cause when present; otherwise maps the reflective exception type to
     * the matching error, with IncompatibleClassChangeError as the default when no later check
     * matches.
     */
    static LinkageError failure( ReflectiveOperationException thrown )
    {
      if ( thrown.getCause() instanceof LinkageError )
      {
        return (LinkageError) thrown.getCause();
      }
      LinkageError linkageError;
      linkageError = new IncompatibleClassChangeError( thrown.getMessage() );
      if ( thrown instanceof java.lang.IllegalAccessException )
      {
        linkageError = new IllegalAccessError( thrown.getMessage() );
      }
      if ( thrown instanceof java.lang.NoSuchMethodException )
      {
        linkageError = new NoSuchMethodError( thrown.getMessage() );
      }
      if ( thrown instanceof java.lang.NoSuchFieldException )
      {
        linkageError = new NoSuchFieldError( thrown.getMessage() );
      }
      // The cause is kept so the reflective exception stays visible in the stack trace.
      linkageError.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
      return linkageError;
    }

    /**
     * The unchecked cast lets a checked throwable leave without a throws clause; T is inferred as
     * RuntimeException at the call sites, and the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T
    {
      throw (T) thrown;
    }

    /**
     * Callers pass either a value with a null error or a null value with an error.
     */
    CallSiteLinkage( Object value, LinkageError error )
    {
      this.value = value;
      this.error = error;
    }

    /**
     * A failed link is reported on every read, not just the first.
     */
    Object get()
    {
      if ( error != null )
      {
        throw error;
      }
      return value;
    }

    final Object value;
    final LinkageError error;
  }
}
