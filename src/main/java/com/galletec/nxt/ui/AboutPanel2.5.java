package com.galletec.nxt.ui;

import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

// Call-site linking helpers: each one links its dynamic call site on first use, caches it in its
// cell (or the linkage error) and invokes the linked target.
public class AboutPanel2 extends javax.swing.JPanel
{
	private static void linkVoid50( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 51 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 51, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 51, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static String linkString51( Object target )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 52 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 52, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 52, null, error );
			}
		}
		try
		{
			return (String)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid52( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 53 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 53, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 53, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static java.awt.Dimension linkDimension53( Object target )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 54 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 54, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToDimension(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 54, null, error );
			}
		}
		try
		{
			return (java.awt.Dimension)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid54( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 55 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 55, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 55, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid55( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 56 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 56, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 56, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static Font linkFont56( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 57 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 57, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToFont(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 57, null, error );
			}
		}
		try
		{
			return (Font)((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static Float linkFloat57( float size )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 58 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 58, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloat(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 58, null, error );
			}
		}
		try
		{
			return (Float)((CallSite)linked.get()).getTarget().invokeExact( size );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid58( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 59 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 59, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 59, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static String linkString59( Object target )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 60 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 60, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 60, null, error );
			}
		}
		try
		{
			return (String)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid60( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 61 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 61, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 61, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static java.awt.Dimension linkDimension61( Object target )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 62 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 62, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToDimension(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 62, null, error );
			}
		}
		try
		{
			return (java.awt.Dimension)((CallSite)linked.get()).getTarget().invokeExact( target );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid62( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 63 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 63, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 63, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid63( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 64 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 64, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 64, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static Font linkFont64( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 65 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 65, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToFont(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 65, null, error );
			}
		}
		try
		{
			return (Font)((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static Float linkFloat65( float size )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 66 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 66, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeFloatToFloat(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 66, null, error );
			}
		}
		try
		{
			return (Float)((CallSite)linked.get()).getTarget().invokeExact( size );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}

	private static void linkVoid66( Object target, Object value )
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get( 67 );
		if( linked == null )
		{
			try
			{
				linked = CallSiteLinkage.keep( 67, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "", typeObjectObjectToVoid(), "" ), null );
			}
			catch( LinkageError error )
			{
				linked = CallSiteLinkage.keep( 67, null, error );
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact( target, value );
		}
		catch( Throwable thrown )
		{
			throw CallSiteLinkage.pass( thrown );
		}
	}
}
