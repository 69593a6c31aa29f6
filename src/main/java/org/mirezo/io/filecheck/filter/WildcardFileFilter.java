package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.a.a.filecheck.IOCase;

/**
 * Filters files by matching their names against a set of wildcards.
 * <p>
 * The comparison follows the supplied {@link IOCase}; a null
 * case sensitivity means case-sensitive.
 */
public class WildcardFileFilter extends FileFilterBase implements Serializable
{
	/**
	 * The wildcards to match (not null).
	 */
	private final String[] patterns;
	/**
	 * Whether the comparison is case sensitive.
	 */
	private final IOCase caseSensitivity;
	
	/**
	 * Construct a new case-sensitive wildcard filter for a single wildcard.
	 * 
	 * @param wildcard the wildcard to match, not null
	 * @throws IllegalArgumentException if the pattern is null
	 */
	public WildcardFileFilter(String wildcard)
	{
		this(wildcard, null);
	}
	
	/**
	 * Construct a new wildcard filter for a single wildcard specifying case-sensitivity.
	 * 
	 * @param wildcard        the wildcard to match, not null
	 * @param caseSensitivity how to handle case sensitivity, null means case-sensitive
	 * @throws IllegalArgumentException if the pattern is null
	 */
	public WildcardFileFilter(String wildcard, IOCase caseSensitivity)
	{
		if (wildcard == null)
		{
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		this.patterns = new String[]{wildcard};
		this.caseSensitivity = caseSensitivity == null ? IOCase.SENSITIVE : caseSensitivity;
	}
	
	/**
	 * Construct a new case-sensitive wildcard filter for an array of wildcards.
	 * <p>
	 * The array is copied, so later changes to it do not affect this filter.
	 * 
	 * @param wildcards the array of wildcards to match, not null
	 * @throws IllegalArgumentException if the pattern array is null
	 */
	public WildcardFileFilter(String[] wildcards)
	{
		this(wildcards, null);
	}
	
	/**
	 * Construct a new wildcard filter for an array of wildcards specifying case-sensitivity.
	 * <p>
	 * The array is copied, so later changes to it do not affect this filter.
	 *
	 * @param wildcards       the array of wildcards to match (not null).
	 * @param caseSensitivity how to handle case sensitivity, null means case-sensitive
	 * @throws IllegalArgumentException if the pattern array is null
	 */
	public WildcardFileFilter(String[] wildcards, IOCase caseSensitivity)
	{
		if (wildcards == null)
		{
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		this.patterns = new String[wildcards.length];
		copyArray(wildcards, 0, this.patterns, 0, wildcards.length);
		this.caseSensitivity = caseSensitivity == null ? IOCase.SENSITIVE : caseSensitivity;
	}
	
	/**
	 * Construct a new case-sensitive wildcard filter for a list of wildcards.
	 * 
	 * @param wildcards the list of wildcards to match,  not null
	 * @throws IllegalArgumentException if the pattern list is null
	 */
	public WildcardFileFilter(List<String> wildcards)
	{
		this(wildcards, null);
	}
	
	/**
	 * Construct a new wildcard filter for a list of wildcards specifying case-sensitivity.
	 * 
	 * @param wildcards       the list of wildcards to match, not null
	 * @param caseSensitivity how to handle case sensitivity, null means case-sensitive
	 * @throws IllegalArgumentException if the pattern list is null
	 */
	public WildcardFileFilter(List<String> wildcards, IOCase caseSensitivity)
	{
		if (wildcards == null)
		{
			throw new IllegalArgumentException(Messages2.decode(""));
		}
		this.patterns = wildcards.toArray(new String[wildcards.size()]);
		this.caseSensitivity = caseSensitivity == null ? IOCase.SENSITIVE : caseSensitivity;
	}
	
	// Matching
	
	/**
	 * Checks to see if the filename matches one of the wildcards.
	 *
	 * @param file the File to check
	 * @return true if the filename matches one of the wildcards
	 */
	@Override
	public boolean accept(File file)
	{
		String name = fileName(file);
		for (String pattern : patterns)
		{
			if (matchesName(caseSensitivity, name, pattern))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks to see if the filename matches one of the wildcards.
	 *
	 * @param dir  the File directory (ignored)
	 * @param name the filename
	 * @return true if the filename matches one of the wildcards
	 */
	@Override
	public boolean accept(File dir, String name)
	{
		for (String pattern : patterns)
		{
			if (matchesNameInDir(caseSensitivity, name, pattern))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Provide a String representation of this file filter.
	 *
	 * @return a String representation
	 */
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		appendText(buffer, super.toString());
		appendListStart(buffer, Messages2.decode(""));
		if (this.patterns != null)
		{
			for (int i = 0; i < this.patterns.length; i++)
			{
				if (i > 0)
				{
					appendSeparator(buffer, Messages2.decode(""));
				}
				appendPattern(buffer, this.patterns[i]);
			}
		}
		appendListEnd(buffer, Messages2.decode(""));
		
		return builderToString(buffer);
	}
	
	// Decodes the encoded target description with a key taken from the call-site name,
	// then links a constant call site to the resolved static or virtual method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded)
	{
		Object result = null;
		Throwable error = null;
		boolean done = false;
		
		while (!done)
		{
			try
			{
				done = true;
				final int loops = 48;
				
				int xorMod8 = 0;
				int a1 = 0;
				int a2 = 0;
				int b1 = 0;
				int b2 = 0;
				
				int[] k = new int[4];
				char[] keyChars = name.toCharArray();
				k[0] = keyChars[1] << 16 | keyChars[0];
				k[1] = keyChars[3] << 16 | keyChars[2];
				k[2] = keyChars[5] << 16 | keyChars[4];
				k[3] = keyChars[7] << 16 | keyChars[6];
				
				char[] cArray = encoded.toCharArray();
				
				for (int ii = 0, len = cArray.length; ii < len; ii++)
				{
					if (ii % 8 == 0)
					{
						for (int j = 0; j <= loops - 1; j++)
						{
							b1 += a1 + ((a1 << 6) ^ (a1 >> 8)) + (k[j % 4] + j);
							a1 += b1 + ((b1 << 6) ^ (b1 >> 8)) + (k[j % 4] + j);
							b2 += a2 + ((a2 << 6) ^ (a2 >> 8)) + (k[j % 4] + j);
							a2 += b2 + ((b2 << 6) ^ (b2 >> 8)) + (k[j % 4] + j);
						}
					}
					
					xorMod8 = ii % 8;
					
					switch (xorMod8)
					{
						case 0:
							cArray[ii] ^= a1 >> 16;
							break;
						
						case 1:
							cArray[ii] ^= b1;
							break;
						
						case 2:
							cArray[ii] ^= a2 >> 16;
							break;
						
						case 3:
							cArray[ii] ^= b2;
							break;
						
						case 4:
							cArray[ii] ^= a1 >> 16;
							break;
						
						case 5:
							cArray[ii] ^= b1;
							break;
						
						case 6:
							cArray[ii] ^= a2 >> 16;
							break;
						
						case 7:
							cArray[ii] ^= b2;
							break;
					}
				}
				
				Class c = Class
				.forName(new String(cArray, 2, cArray[1]));
				
				switch (cArray[0])
				{
					case 184:
					{
						result = (lookup.findStatic(c,
								new String(cArray,
										cArray[1] + 3,
										cArray[cArray[1] + 2]),
								MethodType
								.fromMethodDescriptorString
								(new String(cArray,
										cArray[1] +
												cArray[cArray[1] + 2] +
												3,
										cArray.length - (cArray[1] +
												cArray[cArray[1] + 2] +
												3)),
										WildcardFileFilter.class.getClassLoader())));
						break;
					}
					
					default:
					{
						result = (lookup
								.findVirtual(c,
										new String(cArray,
												cArray[1] + 3,
												cArray[cArray[1] + 2]),
										MethodType
										.fromMethodDescriptorString
										(new String(cArray,
												cArray[1] +
														cArray[cArray[1] +
																2] + 3,
												cArray.length - (cArray[1] +
														cArray[cArray[1] +
																2] + 3)),
												WildcardFileFilter.class.getClassLoader())));
					}
				}
				
				CallSite callSite = new ConstantCallSite(
						((MethodHandle) result).asType(type));
				result = callSite;
			}
			
			catch (Exception e)
			{
				error = e;
			}
		}
		if (error != null)
		{
			throw new BootstrapMethodError();
		}
		
		return (CallSite) result;
	}
	
	private static void copyArray
			(Object array1, int Index1, Object array2, int Index2, int length)
	{
		CallSiteCache cell = CallSiteCache.cells.get(0);
		for (boolean DONE = false; !DONE; )
		{
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep
							(0,
									CallSiteCache.site
											(bootstrapHandle(),
													MethodHandles.lookup(),
													"",
													copyArrayType(),
													""),
									null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(0, null, ex);
				}
			}
			
			try
			{
				((CallSite) cell.get()).getTarget()
						.invokeExact(array1, Index1,
								array2, Index2, length);
				DONE = true;
				
			}
			
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static MethodHandle bootstrapHandle()
	{
		CallSiteCache cell = CallSiteCache.cells.get(1);
		while (cell == null)
		{
			try
			{
				cell = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(WildcardFileFilter.class,
								"", bootstrapType()),
						null);
				
			}
			catch (ReflectiveOperationException ex)
			{
				cell = CallSiteCache.keep(1, null,
						CallSiteCache.failure(ex));
			}
			catch (LinkageError ex)
			{
				cell = CallSiteCache.keep(1, null, ex);
			}
		}
		return (MethodHandle) cell.get();
	}
	
	private static MethodType bootstrapType()
	{
		{
			Class<?>[] METHOD_ARGUMENT_TYPES;
			METHOD_ARGUMENT_TYPES = new Class<?>[]{
					MethodHandles.Lookup.class,
					String.class,
					MethodType.class,
					String.class};
			return MethodType.methodType(Object.class, METHOD_ARGUMENT_TYPES);
		}
	}
	
	private static MethodType copyArrayType()
	{
		{
			Class<?>[] METHOD_ARGUMENT_TYPES;
			METHOD_ARGUMENT_TYPES = new Class<?>[]{
					Object.class,
					int.class,
					Object.class,
					int.class,
					int.class};
			return MethodType.methodType(void.class, METHOD_ARGUMENT_TYPES);
		}
	}
	
	private static String fileName(Object file)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(2);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(2,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											fileNameType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(2, null, ex);
				}
			}
			
			try
			{
				return (String) ((CallSite) cell.get()).getTarget()
						.invokeExact(file);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static MethodType fileNameType()
	{
		{
			Class<?>[] METHOD_ARGUMENT_TYPES;
			METHOD_ARGUMENT_TYPES = new Class<?>[]{
					Object.class};
			return MethodType.methodType(String.class,
					METHOD_ARGUMENT_TYPES);
		}
	}
	
	private static boolean matchesName(Object caseSensitivity,
	                                   Object name, Object pattern)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(3);
			while (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(3,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											matchType(),
											""),
							null);
					
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(3, null, ex);
				}
			}
			try
			{
				return (boolean) ((CallSite) cell.get()).getTarget()
						.invokeExact(caseSensitivity, name, pattern);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
			
		}
	}
	
	private static MethodType matchType()
	{
		{
			Class<?>[] METHOD_ARGUMENT_TYPES;
			METHOD_ARGUMENT_TYPES = new Class<?>[]{
					Object.class,
					Object.class,
					Object.class};
			return MethodType.methodType(boolean.class,
					METHOD_ARGUMENT_TYPES);
		}
	}
	
	private static boolean matchesNameInDir(Object caseSensitivity,
	                                        Object name,
	                                        Object pattern)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(4);
			
			while (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(4,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											matchType(),
											""),
							null);
					
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(4, null, ex);
				}
			}
			try
			{
				return (boolean) ((CallSite) cell.get()).getTarget()
						.invokeExact(caseSensitivity, name, pattern);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
			
		}
	}
	
	private static StringBuilder appendText(Object buffer, Object superText)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(5);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(5,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											appendType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(5, null, ex);
				}
			}
			
			try
			{
				return (StringBuilder) ((CallSite) cell.get())
						.getTarget()
						.invokeExact(buffer, superText);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static MethodType appendType()
	{
		Class<?>[] METHOD_ARGUMENT_TYPES;
		METHOD_ARGUMENT_TYPES = new Class<?>[]{
				Object.class,
				Object.class};
		return MethodType.methodType(StringBuilder.class,
				METHOD_ARGUMENT_TYPES);
	}
	
	private static StringBuilder appendListStart(Object buffer, Object text)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(6);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(6,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											appendType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(6, null, ex);
				}
			}
			
			try
			{
				return (StringBuilder) ((CallSite) cell.get())
						.getTarget()
						.invokeExact(buffer, text);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static StringBuilder appendSeparator(Object buffer, Object text)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(7);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(7,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											appendType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(7, null, ex);
				}
			}
			
			try
			{
				return (StringBuilder) ((CallSite) cell.get())
						.getTarget()
						.invokeExact(buffer, text);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static StringBuilder appendPattern(Object buffer, Object pattern)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(8);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(8,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											appendType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(8, null, ex);
				}
			}
			
			try
			{
				return (StringBuilder) ((CallSite) cell.get())
						.getTarget()
						.invokeExact(buffer, pattern);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static StringBuilder appendListEnd(Object buffer, Object text)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(9);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(9,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											appendType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell = CallSiteCache.keep(9, null, ex);
				}
			}
			
			try
			{
				return (StringBuilder) ((CallSite) cell.get())
						.getTarget()
						.invokeExact(buffer, text);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static String builderToString(Object buffer)
	{
		{
			CallSiteCache cell = CallSiteCache.cells.get(10);
			
			if (cell == null)
			{
				try
				{
					cell = CallSiteCache.keep(10,
							CallSiteCache.site
									(bootstrapHandle(),
											MethodHandles.lookup(),
											"",
											fileNameType(),
											""),
							null);
				}
				
				catch (LinkageError ex)
				{
					cell =
							CallSiteCache.keep(10, null, ex);
				}
			}
			
			try
			{
				return (String) ((CallSite) cell.get()).getTarget()
						.invokeExact(buffer);
			}
			catch (Throwable ERROR_MARKER)
			{
				throw CallSiteCache.pass(ERROR_MARKER);
			}
		}
	}
	
	private static final class CallSiteCache
	{
		static final AtomicReferenceArray<CallSiteCache> cells;
		
		static
		{
			cells = new AtomicReferenceArray<CallSiteCache>(11);
		}
		
		final Object value;
		final LinkageError error;
		
		CallSiteCache(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		
		static CallSiteCache keep(int i, Object value, LinkageError error)
		{
			cells.compareAndSet(i, null, new CallSiteCache
					(value, error));
			return cells.get(i);
		}
		
		Object get()
		{
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}
		
		static Object site
				(java.lang.invoke.MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof java.lang.invoke.CallSite))
				{
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
				{
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				
				return result;
			}
			
			catch (Error ex)
			{
				throw ex;
			}
			
			catch (Throwable ex)
			{
				throw new java.lang.BootstrapMethodError(ex);
			}
			
		}
		
		static Object constant
				(java.lang.invoke.MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
				{
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity
						((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
				
			}
			
			catch (Error ex)
			{
				throw ex;
			}
			
			catch (Throwable ex)
			{
				throw new java.lang.BootstrapMethodError(ex);
			}
			
		}
		
		static LinkageError failure
				(ReflectiveOperationException ex)
		{
			if (ex.getCause() instanceof LinkageError)
			{
				return (LinkageError) ex.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
			{
				result = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException)
			{
				result = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException)
			{
				result = new NoSuchFieldError(ex.getMessage());
			}
			result.initCause(ex.getCause() == null ? ex : ex.getCause());
			return result;
		}
		
		static <T extends java.lang.Throwable> RuntimeException
		pass(java.lang.Throwable x) throws T
		{
			throw (T) x;
		}
	}
}
