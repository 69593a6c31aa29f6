/*
 * Provides a Set view of Byte-to-Short map entries backed by the owner F passed to the
 * constructor. size goes straight to a.b.size(), while isEmpty, contains, remove and clear go
 * through private call sites. Each call site is linked once at run time: By decodes a target
 * descriptor using a key built from the call site name, and Linkage$ stores the linked result or
 * its LinkageError in one of seven atomic slots. Adding entries is not supported, and iteration is
 * handed to H.
 */
package gnu.trove.a;

import gnu.trove.charshort.H;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class G
    extends AbstractSet
{

	/**
	 * The backing owner that every query and removal reads through; it is fixed at construction.
	 */
	public final F a;

	G(F owner)
	{
		super();
		a = owner;
	}

	public int size()
	{
		return a.b.size();
	}

	public boolean isEmpty()
	{
		// Goes through a linked call site rather than checking whether size() is zero.
		return site$0(a);
	}

	/**
	 * Returns true only for a Map.Entry where site$1 reports true for the key and site$3's Short
	 * result equals the entry's value under Objects.equals, so a null value matches a null result;
	 * any other object gives false.
	 */
	public boolean contains(Object obj)
	{
		if (obj instanceof java.util.Map.Entry)
		{
			java.util.Map.Entry entry = (java.util.Map.Entry)obj;
			Object key = entry.getKey();
			Object value = entry.getValue();
			return site$1(a, key) && java.util.Objects.equals(site$3(a, key), value);
		} else
		{
			return false;
		}
	}

	public Iterator<Map.Entry<Byte, Short>> iterator()
	{
		return new H(this);
	}

	/**
	 * Always throws, so no entry can be added through this view.
	 */
	public boolean a(Map.Entry<Byte, Short> entry)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Calling contains first ensures obj is a Map.Entry before the cast. The key must still be a
	 * Byte or the cast below throws ClassCastException. The byte produced by site$4 is then handed
	 * to a.b.z_, and the method returns true only when this branch ran.
	 */
	public boolean remove(Object obj)
	{
		boolean flag = false;
		if (contains(obj))
		{
			java.util.Map.Entry entry = (java.util.Map.Entry)obj;
			Byte key = (Byte)entry.getKey();
			a.b.z_(site$4(a, key));
			flag = true;
		}
		return flag;
	}

	public boolean addAll(Collection collection)
	{
		throw new UnsupportedOperationException();
	}

	public void clear()
	{
		site$5(a);
	}

	public boolean add(Object obj)
	{
		// The cast runs before a(), so a non-Entry argument fails with ClassCastException rather
		// than UnsupportedOperationException.
		return a((Map.Entry)obj);
	}

	// Decodes the encoded target descriptor with a key taken from the call site name and links it.
	private static Object By(MethodHandles.Lookup lookup, String name, MethodType type, String encoded)
	{
		// Setting attempt to 2 at the top of the try makes this a single pass: after any
		// exception, continue re-tests attempt == 0, the test fails, the loop exits and
		// BootstrapMethodError is thrown.
		for (int attempt = 0; attempt == 0;)
		{
			try
			{
				attempt = 2;
				int s1 = 0;
				int s0 = 0;
				int s2 = 0;
				int s3 = 0;
				int key[] = new int[4];
				char nameChars[] = name.toCharArray();
				// Packs the first eight chars of the name into four ints, two chars per int with
				// the higher index in the upper 16 bits; a shorter name throws and ends in
				// BootstrapMethodError.
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char data[] = encoded.toCharArray();
				int length = data.length;
				for (int pos = 0; pos < length; pos++)
				{
					// At every 8-char block boundary the four state words go through 48 mixing
					// rounds that feed in key[round % 4] + round. The state is never reset, so
					// each block's stream depends on all the blocks before it.
					if (pos % 8 == 0)
					{
						for (int round = 0; round <= 47; round++)
						{
							s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
							s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
							s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
							s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
						}
					}
					// Each char is XORed with 16 bits of one state word: the upper half of s0 or
					// s2, or the low half of s1 or s3 after the char cast. Positions 4 to 7 reuse
					// the words from positions 0 to 3.
					switch (pos % 8)
					{
					case 0: // '\0'
						data[pos] = (char)(s0 >> 16 ^ data[pos]);
						break;

					case 1: // '\001'
						data[pos] = (char)(s1 ^ data[pos]);
						break;

					case 2: // '\002'
						data[pos] = (char)(s2 >> 16 ^ data[pos]);
						break;

					case 3: // '\003'
						data[pos] = (char)(s3 ^ data[pos]);
						break;

					case 4: // '\004'
						data[pos] = (char)(s0 >> 16 ^ data[pos]);
						break;

					case 5: // '\005'
						data[pos] = (char)(s1 ^ data[pos]);
						break;

					case 6: // '\006'
						data[pos] = (char)(s2 >> 16 ^ data[pos]);
						break;

					case 7: // '\007'
						data[pos] = (char)(s3 ^ data[pos]);
						break;
					}
				}

				// The decoded layout is: data[0] selects the lookup kind, data[1] is the owner
				// name length L and the owner name starts at index 2, data[L+2] is the method name
				// length M with the name at L+3, and the descriptor fills the rest. For example,
				// with L=5 and M=3 the owner is at 2..6, the name at 8..10, and the descriptor
				// starts at 11.
				Class owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle methodhandle;
				switch (data[0])
				{
				// Only the value 184 resolves a static method; every other value resolves a
				// virtual one.
				case 184: // '\270'
					methodhandle = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), G.class.getClassLoader()));
					break;

				default:
					methodhandle = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), G.class.getClassLoader()));
					break;
				}
				// asType adapts the handle to the call site's exact type, which site() later
				// checks, and a ConstantCallSite keeps that target fixed.
				MethodHandle adapted = methodhandle.asType(type);
				return new ConstantCallSite(adapted);
			}
			catch (Exception exception)
			{
				continue;
			}
		}

		throw new BootstrapMethodError();
	}

	private static boolean site$0(Object obj)
	{
		// Slot 0 caches this site. After the first call, each later call reuses the stored
		// CallSite or rethrows the stored LinkageError, so linking is never retried.
		Linkage$ linkage = Linkage$.cells.get(0);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(0, null, linkageerror);
			}
		}
		try
		{
			// invokeExact needs the cast and argument types to equal type$1 exactly, which site()
			// has already checked.
			return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(obj);
		}
		catch (Throwable exception)
		{
			throw Linkage$.pass(exception);
		}
	}

	private static MethodHandle handle$0()
	{
		// Slot 1 holds the bootstrap handle shared by all six sites; a reflective failure is
		// turned into a LinkageError by failure().
		Linkage$ linkage = Linkage$.cells.get(1);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(G.class, "", type$0()), null);
			}
			catch (ReflectiveOperationException reflectiveoperationexception)
			{
				linkage = Linkage$.keep(1, null, Linkage$.failure(reflectiveoperationexception));
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(1, null, linkageerror);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType type$0()
	{
		// Matches By's parameter list and return type, as findStatic requires.
		Class parameters[] = {
			java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class
		};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1()
	{
		Class parameters[] = {
			Object.class
		};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	private static boolean site$1(Object obj, Object obj1)
	{
		// Works the same way as site$0, using slot 2 and the (Object, Object) to boolean type.
		Linkage$ linkage = Linkage$.cells.get(2);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(2, null, linkageerror);
			}
		}
		try
		{
			return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(obj, obj1);
		}
		catch (Throwable exception)
		{
			throw Linkage$.pass(exception);
		}
	}

	private static MethodType type$2()
	{
		Class parameters[] = {
			Object.class, Object.class
		};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	private static boolean site$2(Object obj, Object obj1)
	{
		// Same pattern as site$1, but cached in its own slot 3.
		Linkage$ linkage = Linkage$.cells.get(3);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(3, null, linkageerror);
			}
		}
		try
		{
			return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(obj, obj1);
		}
		catch (Throwable exception)
		{
			throw Linkage$.pass(exception);
		}
	}

	private static Short site$3(Object obj, Object obj1)
	{
		// Slot 4; the target returns a Short reference, which contains compares to the entry
		// value.
		Linkage$ linkage = Linkage$.cells.get(4);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(4, null, linkageerror);
			}
		}
		try
		{
			return (Short)((CallSite)linkage.get()).getTarget().invokeExact(obj, obj1);
		}
		catch (Throwable exception)
		{
			throw Linkage$.pass(exception);
		}
	}

	private static MethodType type$3()
	{
		Class parameters[] = {
			Object.class, Object.class
		};
		return MethodType.methodType(Short.class, parameters);
	}

	private static byte site$4(Object obj, Object obj1)
	{
		// Slot 5; returns a primitive byte, which remove passes to a.b.z_.
		Linkage$ linkage = Linkage$.cells.get(5);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(5, null, linkageerror);
			}
		}
		try
		{
			return (byte)((CallSite)linkage.get()).getTarget().invokeExact(obj, obj1);
		}
		catch (Throwable exception)
		{
			throw Linkage$.pass(exception);
		}
	}

	private static MethodType type$4()
	{
		Class parameters[] = {
			Object.class, Object.class
		};
		return MethodType.methodType(Byte.TYPE, parameters);
	}

	private static void site$5(Object obj)
	{
		// Slot 6; the target returns nothing, so nothing comes back to clear.
		Linkage$ linkage = Linkage$.cells.get(6);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			}
			catch (LinkageError linkageerror)
			{
				linkage = Linkage$.keep(6, null, linkageerror);
			}
		}
		try
		{
			((CallSite)linkage.get()).getTarget().invokeExact(obj);
		}
		catch (Throwable throwable)
		{
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$5()
	{
		Class parameters[] = {
			Object.class
		};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Holds one linkage outcome: either a value or a LinkageError, set once and never changed.
	 */
	private static final class Linkage$
	{

		static Linkage$ keep(int i, Object obj, LinkageError linkageerror)
		{
			// compareAndSet only fills an empty slot, and the slot is read back afterwards. If
			// several threads race, all of them get the first stored outcome, even when theirs
			// differed.
			cells.compareAndSet(i, null, new Linkage$(obj, linkageerror));
			return cells.get(i);
		}

		Object get()
		{
			// A stored error is rethrown on every use, so a failed link keeps failing the same
			// way.
			if (error != null)
			{
				throw error;
			} else
			{
				return value;
			}
		}

		static Object site(MethodHandle methodhandle, Object... arguments)
		{
			try
			{
				Object obj = methodhandle.invokeWithArguments(arguments);
				if (!(obj instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType. A CallSite whose target type differs
				// is rejected here, so the invokeExact calls in the site methods match.
				if (!((CallSite)obj).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				} else
				{
					return obj;
				}
			}
			catch (Error error1)
			{
				// Errors pass through unchanged, while any other throwable from the bootstrap is
				// wrapped in BootstrapMethodError.
				throw error1;
			}
			catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle methodhandle, Object... arguments)
		{
			try
			{
				// The handle must take at least two parameters, the first a Lookup. The result is
				// passed through identity of the class in arguments[2], which casts it to that
				// type.
				if (methodhandle.type().parameterCount() < 2 || methodhandle.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)arguments[2]).invoke(methodhandle.invokeWithArguments(arguments));
			}
			catch (Error error1)
			{
				throw error1;
			}
			catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
		{
			// A LinkageError cause is returned as it is. Otherwise the exception maps to
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError where it matches, and to
			// IncompatibleClassChangeError if none does.
			if (reflectiveoperationexception.getCause() instanceof LinkageError)
			{
				return (LinkageError)reflectiveoperationexception.getCause();
			} else
			{
				IncompatibleClassChangeError incompatibleclasschangeerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
				if (reflectiveoperationexception instanceof IllegalAccessException)
				{
					incompatibleclasschangeerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
				}
				if (reflectiveoperationexception instanceof NoSuchMethodException)
				{
					incompatibleclasschangeerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
				}
				if (reflectiveoperationexception instanceof NoSuchFieldException)
				{
					incompatibleclasschangeerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
				}
				// The new error's cause is the original cause if there is one, otherwise the
				// reflective exception itself.
				incompatibleclasschangeerror.initCause(reflectiveoperationexception.getCause() != null ? reflectiveoperationexception.getCause() : ((Throwable) (reflectiveoperationexception)));
				return incompatibleclasschangeerror;
			}
		}

		// Rethrows the given throwable unchanged, checked or not.
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
		{
			// The declared RuntimeException return type lets callers write throw pass(e); this
			// line always throws, so the method never returns.
			throw (T)throwable;
		}

		Linkage$(Object obj, LinkageError linkageerror)
		{
			value = obj;
			error = linkageerror;
		}

		/**
		 * Seven slots: slot 1 holds the bootstrap handle and slots 0 and 2 to 6 hold the six call
		 * sites.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

	}


}
