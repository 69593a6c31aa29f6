/*
 * Iterates over a set's elements as boxed Double values by wrapping the primitive iterator taken
 * from the set's inner collection at construction. hasNext and remove go straight to that
 * iterator, while next and a() take its next primitive and box it through boxKey. boxKey reaches
 * its target through a call site built on first use: handle0 resolves the static bootstrap method,
 * CallSiteLinker.site runs it and checks the target type, and each outcome, value or linkage
 * error, is cached in shared atomic slots so later calls reuse it.
 */
package gnu.trove.charshort;

import gnu.trove.a.aV;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aW implements Iterator
{
	/**
	 * Set this iterator was created from; the constructor reads its field b to obtain the
	 * primitive iterator.
	 */
	final aV a;
	/**
	 * Primitive iterator obtained once in the constructor; every traversal and removal call below
	 * is delegated to it.
	 */
	private final gnu.trove.d.y b;

	public aW( final aV set )
	{
		this.a = set;
		// The iterator is fetched once here, so a new aW must be created to restart iteration.
		this.b = this.a.b.b();
	}

	/**
	 * Takes the next primitive from the wrapped iterator and boxes it; running past the end is
	 * left to the wrapped iterator's a().
	 */
	public Double a()
	{
		return boxKey(b.a());
	}

	@Override
	public boolean hasNext()
	{
		return b.hasNext();
	}

	/**
	 * Removal is passed straight to the wrapped iterator; this class keeps no state of its own
	 * about the last element returned.
	 */
	@Override
	public void remove()
	{
		b.remove();
	}

  /**
   * Raw Iterator form of a(), returning the same boxed Double as Object.
   */
  @Override
  public Object next()
  {
    return a();
  }

  /** Bootstrap method of the dynamic call sites: decodes the target method from {@code data} keyed by {@code site}. */
  private static Object bootstrapCallSite( final MethodHandles.Lookup caller,
                                           final String site,
                                           final MethodType type,
                                           final String data )
  {
    MethodHandle mh;
    try
    {
      // The four mixers start at zero on every call, so the same site and data always decode to
      // the same characters.
      int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
      // Packs the first eight chars of site two per int, the higher-indexed char in the upper 16
      // bits; for example chars 0x0041 and 0x0042 at positions 0 and 1 give key[0] = 0x00420041. A
      // site shorter than eight chars throws, which ends in BootstrapMethodError.
      final int[] key = new int[4];
      final char[] siteChars = site.toCharArray();
      key[0] = (siteChars[1] << 16) | siteChars[0];
      key[1] = (siteChars[3] << 16) | siteChars[2];
      key[2] = (siteChars[5] << 16) | siteChars[4];
      key[3] = (siteChars[7] << 16) | siteChars[6];
      final char[] src = data.toCharArray();
      final int len = src.length;
      for(int pos = 0; pos < len; ++pos)
      {
        // At positions 0, 8, 16 and so on the mixers run 48 more rounds; their state carries over,
        // so each block of eight chars is XORed with different values.
        if((pos % 8) == 0)
        {
          for(int val = 0; val <= 47; ++val)
          {
            // Each round feeds one mixer into its partner with a shift-xor and adds key[val % 4] +
            // val, cycling through the four key words 12 times per block.
            h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (key[val % 4] + val);
            h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (key[val % 4] + val);
            h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (key[val % 4] + val);
            h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (key[val % 4] + val);
          }
        }
        // Even positions take the upper 16 bits of h0 or h2, odd positions the lower 16 bits of h1
        // or h3 through the char cast, and positions 4 to 7 reuse the same four values as 0 to 3.
        switch((pos % 8))
        {
          case 0:
            src[pos] = (char) ((h0 >> 16) ^ src[pos]);
            break;
          case 1:
            src[pos] = (char) (h1 ^ src[pos]);
            break;
          case 2:
            src[pos] = (char) ((h2 >> 16) ^ src[pos]);
            break;
          case 3:
            src[pos] = (char) (h3 ^ src[pos]);
            break;
          case 4:
            src[pos] = (char) ((h0 >> 16) ^ src[pos]);
            break;
          case 5:
            src[pos] = (char) (h1 ^ src[pos]);
            break;
          case 6:
            src[pos] = (char) ((h2 >> 16) ^ src[pos]);
            break;
          case 7:
            src[pos] = (char) (h3 ^ src[pos]);
            break;
          // Not reachable, since pos % 8 is 0 to 7 for a non-negative pos.
          default:
            break;
        }
      }
      // Decoded layout: src[1] is the class-name length and the name starts at index 2; the char
      // after it holds the method-name length, the method name follows, and the rest is the method
      // descriptor. With src[1] = 5 the class name is src[2..6], its length char is src[7], and
      // the method name starts at 8.
      final Class<?> decl = Class.forName(new String(src, 2, src[1]));
      final MethodHandle found;
      // A first char of 184 selects a static lookup; any other value looks up a virtual method on
      // the decoded class.
      switch(src[0])
      {
        case 184:
          found = caller.findStatic(decl, new String(src, src[1] + 3, src[src[1] + 2]), MethodType.fromMethodDescriptorString(new String(src, src[1] + src[src[1] + 2] + 3, src.length - (src[1] + src[src[1] + 2] + 3)), aW.class.getClassLoader()));
          break;
        default:
          found = caller.findVirtual(decl, new String(src, src[1] + 3, src[src[1] + 2]), MethodType.fromMethodDescriptorString(new String(src, src[1] + src[src[1] + 2] + 3, src.length - (src[1] + src[src[1] + 2] + 3)), aW.class.getClassLoader()));
          break;
      }
      // Adapts the found handle to the call site's type; an incompatible type throws and is caught
      // below.
      mh = found.asType(type);
    }
    catch(final Exception e)
    {
      // Any exception, including a missing class or method, becomes a BootstrapMethodError without
      // a cause.
      throw new BootstrapMethodError();
    }
    // ConstantCallSite fixes the target, so the lookup above runs once per linked site.
    return new ConstantCallSite(mh);
  }

  /** Links the call site on first use and invokes its target. */
  private static Double boxKey( final double value )
  {
    // Slot 0 caches the linked box site; the first caller links it and later calls reuse it.
    CallSiteLinker result = CallSiteLinker.cells.get(0);
    if(result == null)
    {
      try
      {
        // site() runs the bootstrap from handle0 and rejects any result that is not a CallSite of
        // exactly boxKeyType.
        result = CallSiteLinker.keep(0, CallSiteLinker.site(handle0(), MethodHandles.lookup(), "", boxKeyType(), ""), null);
      }
      catch(final LinkageError error)
      {
        // A linking failure is cached as well, so every later call rethrows the same error instead
        // of linking again.
        result = CallSiteLinker.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the exact (double)Double type, hence the Double cast; result.get()
      // throws the cached error when linking failed.
      return (Double) ((CallSite) result.get()).getTarget().invokeExact(value);
    }
    catch(final Throwable ex)
    {
      // pass rethrows any throwable unchanged, checked ones included, without wrapping.
      throw CallSiteLinker.pass(ex);
    }
  }

  /**
   * Resolves this class's static bootstrap method once and caches the handle, or the LinkageError
   * from the lookup, in slot 1.
   */
  private static MethodHandle handle0()
  {
    CallSiteLinker result = CallSiteLinker.cells.get(1);
    if(result == null)
    {
      try
      {
        result = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aW.class, "", bootstrapType()), null);
      }
      catch(final ReflectiveOperationException error)
      {
        // Reflective lookup failures are turned into the matching LinkageError subtype by failure
        // before caching.
        result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      }
      catch(final LinkageError error)
      {
        result = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) result.get();
  }

  /**
   * Signature (Lookup, String, MethodType, String) returning Object, matching bootstrapCallSite.
   */
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(Object.class, new Class<?>[]
      {
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class}
    );
  }

  private static MethodType boxKeyType()
  {
    return MethodType.methodType(Double.class, new Class<?>[]
      {
        double.class}
    );
  }

  /**
   * One cached outcome per slot, either a linked value or the LinkageError from linking; get()
   * replays it.
   */
  private static final class CallSiteLinker
  {
    /**
     * Slot 0 holds the box call site, slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

    static CallSiteLinker keep( final int index,
                                final Object result,
                                final LinkageError error )
    {
      // compareAndSet keeps the first stored outcome when threads race; reading the slot back
      // returns the winner, so all callers see one result.
      cells.compareAndSet(index, null, new CallSiteLinker(result, error));
      return cells.get(index);
    }

    /**
     * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
     * requested MethodType.
     */
    static Object site( final MethodHandle bootstrap, final Object... arguments )
    {
      try
      {
        final Object result = bootstrap.invokeWithArguments(arguments);
        if(!(result instanceof CallSite))
        {
          throw new ClassCastException();
        }
        else
        {
          if(!((CallSite) result).getTarget().type().equals(arguments[2]))
          {
            throw new WrongMethodTypeException();
          }
          return result;
        }
      }
      catch(final Error e)
      {
        throw e;
      }
      catch(final Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant( final MethodHandle bootstrap, final Object... arguments )
    {
      try
      {
        // Requires at least two parameters with a Lookup first, then casts the bootstrap result to
        // the Class in arguments[2] through an identity handle.
        if((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch(final Error e)
      {
        throw e;
      }
      catch(final Throwable ex)
      {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure( final ReflectiveOperationException error )
    {
      // A LinkageError cause is returned as is rather than wrapped.
      if(error.getCause() instanceof LinkageError)
      {
        return (LinkageError) error.getCause();
      }
      else
      {
        // Starts from IncompatibleClassChangeError and replaces it with the error matching the
        // exception type; the three checked types are disjoint, so at most one replacement
        // happens.
        @SuppressWarnings("ThrowableInitCause") LinkageError result = new IncompatibleClassChangeError(
          error.getMessage());
        if(error instanceof IllegalAccessException)
        {
          result = new IllegalAccessError(error.getMessage());
        }
        if(error instanceof NoSuchMethodException)
        {
          result = new NoSuchMethodError(error.getMessage());
        }
        if(error instanceof NoSuchFieldException)
        {
          result = new NoSuchFieldError(error.getMessage());
        }
        // The cause is the original exception's cause when it has one, otherwise the exception
        // itself.
        result.initCause((error.getCause() == null) ? error : error.getCause());
        return result;
      }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass( final Throwable ex )
      throws T
    {
      throw (T) ex;
    }

    final Object value;
    final LinkageError error;

    CallSiteLinker( final Object value, final LinkageError error )
    {
      this.value = value;
      this.error = error;
    }

    Object get()
    {
      // A failed link rethrows the same cached error object on every call.
      if(this.error != null)
      {
        throw this.error;
      }
      return this.value;
    }
  }
}
