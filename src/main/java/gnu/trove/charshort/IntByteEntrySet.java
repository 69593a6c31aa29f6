/*
 * Presents the map held in a bK as a set of Map.Entry<Integer,Byte> that can be read, searched,
 * emptied and shrunk but never grown. Size is read straight from map.b, while emptiness, key
 * lookup, value lookup, slot index and clearing go through static helpers. Each helper links a
 * call site on its first use, caches it in its own slot of BootstrapLinkage.cells, and then
 * invokes its target with exact types. A failure while linking is cached as well, so every later
 * call to that helper rethrows the same error. Iteration is handed to bM, which receives this set.
 */
package gnu.trove.charshort;

import gnu.trove.a.bM;
import gnu.trove.a.bK;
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

public class IntByteEntrySet extends AbstractSet {
	/**
	 * Shared with the iterator through the set passed to bM, so removals made here and there act
	 * on the same map.
	 */
	public final bK map;
	public IntByteEntrySet(bK map) { super(); this.map = map; }
	@Override
	public int size() { return map.b.size(); }
	@Override
	public boolean isEmpty() { return map(map); }
	@Override
	public boolean contains(Object v) {
		// Anything that is not a Map.Entry is never contained, whatever its key.
		if (v instanceof Map.Entry) {
			Object key = ((Map.Entry)v).getKey();
			Object value = ((Map.Entry)v).getValue();
			// The && skips the value lookup when the key is absent. Objects.equals compares a Byte
			// with the given value, so an entry (5, Integer 3) does not match a stored Byte 3.
			return map(map, key) && java.util.Objects.equals(key(map, key), value);
		}
		return false;
	}
	@Override
	public Iterator<Map.Entry<Integer,Byte>> iterator() { return new bM(this); }
	/**
	 * Always throws. add casts its argument first, so a non-entry gets ClassCastException before
	 * it reaches this method.
	 */
	public boolean addEntry(Map.Entry<Integer,Byte> e) { throw new UnsupportedOperationException(); }
	@Override
	public boolean remove(Object v) { boolean modified = false; if (contains(v)) { Integer key = (Integer)((Map.Entry)v).getKey(); map.b.d_(index(map, key)); modified = true; } return modified; }
	@Override
	public boolean addAll(Collection c) { throw new UnsupportedOperationException(); }
	@Override
	public void clear() { clear(map); }
	@Override
	public boolean add(Object e) { return addEntry((Map.Entry)e); }
	// Decodes $dec with a key taken from $name into "<kind><owner length><owner><name length><name><descriptor>" and binds the call site to that method.
	private static Object bootstrap(MethodHandles.Lookup $lookup, String $name, MethodType $type, String $dec) {
		try {
			// The four state words start at zero. The seed packs the first eight chars of $name,
			// two per int, with the higher index in the upper half: chars 0x61 and 0x62 give
			// 0x00620061. A name shorter than eight chars fails here and surfaces as
			// BootstrapMethodError.
			int $s0 = 0;
			int $s1 = 0;
			int $s2 = 0;
			int $s3 = 0;
			int[] $seed = new int[4];
			char[] $key = $name.toCharArray();
			$seed[0] = $key[1] << 16 | $key[0];
			$seed[1] = $key[3] << 16 | $key[2];
			$seed[2] = $key[5] << 16 | $key[4];
			$seed[3] = $key[7] << 16 | $key[6];
			char[] $chars = $dec.toCharArray();
			int $length = $chars.length;
			for (int $i = 0; $i < $length; $i++) {
				// At every eighth char the state is advanced by 48 rounds, so each block of eight
				// chars is XORed with fresh state.
				if ($i % 8 == 0) {
					for (int $round = 0; $round <= 47; $round++) {
						// Each round adds seed[round % 4] plus the round number, so all four seed
						// words feed every block.
						$s1 += $s0 + ($s0 << 6 ^ $s0 >> 8) + ($seed[$round % 4] + $round);
						$s0 += $s1 + ($s1 << 6 ^ $s1 >> 8) + ($seed[$round % 4] + $round);
						$s3 += $s2 + ($s2 << 6 ^ $s2 >> 8) + ($seed[$round % 4] + $round);
						$s2 += $s3 + ($s3 << 6 ^ $s3 >> 8) + ($seed[$round % 4] + $round);
					}
				}
				// Position mod 8 picks the word and the half. For example, i = 4 uses the upper 16
				// bits of $s0, and i = 5 uses the lower 16 bits of $s1, because the char cast
				// keeps only the low 16 bits.
				switch ($i % 8) {
					case 0:
					case 4:
						$chars[$i] = (char)($s0 >> 16 ^ $chars[$i]);
						break;
					case 1:
					case 5:
						$chars[$i] = (char)($s1 ^ $chars[$i]);
						break;
					case 2:
					case 6:
						$chars[$i] = (char)($s2 >> 16 ^ $chars[$i]);
						break;
					case 3:
					case 7:
						$chars[$i] = (char)($s3 ^ $chars[$i]);
						break;
					default:
						break;
				}
			}
			$name = new String($chars);
			// With owner length n = 3 and member length m = 2, the owner name spans indices 2 to
			// 4, m sits at 5, the member spans 6 to 7, and the descriptor runs from 8 to the end.
			Class<?> $owner = Class.forName($name.substring(2, $name.charAt(1) + 2));
			String $member = $name.substring($name.charAt(1) + 3, $name.charAt(1) + $name.charAt($name.charAt(1) + 2) + 3);
			MethodType $mt = MethodType.fromMethodDescriptorString($name.substring($name.charAt(1) + $name.charAt($name.charAt(1) + 2) + 3, $name.length()), IntByteEntrySet.class.getClassLoader());
			// A kind char of 184 resolves a static method, and any other value resolves a virtual
			// one. Both are adapted to $type, so site() finds the exact type it checks for.
			switch($name.charAt(0)) {
				default:
					return new ConstantCallSite($lookup.findVirtual($owner, $member, $mt).asType($type));
				case 184: 
					return new ConstantCallSite($lookup.findStatic($owner, $member, $mt).asType($type));
			}
		} catch (Exception $ex) {
			// Every exception becomes a BootstrapMethodError with no cause, including bad class
			// names and bad descriptors.
			throw new BootstrapMethodError();
		}
	}
	/**
	 * Slot 0. On the first call the site is linked and stored, and a LinkageError is stored
	 * instead if linking fails. invokeExact needs the target to be exactly boolean(Object), which
	 * site() has already checked.
	 */
	public static boolean map(Object arg0) { BootstrapLinkage linkage = BootstrapLinkage.cells.get(0); if (linkage == null) { try { linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(0, null, e); } } try { return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (Throwable thrown) { throw BootstrapLinkage.pass(thrown); } }
	/**
	 * Slot 1 caches the bootstrap handle for all helpers. A reflective lookup failure is converted
	 * by failure() and cached like any linkage error.
	 */
	private static MethodHandle bootstrapHandle() { BootstrapLinkage linkage = BootstrapLinkage.cells.get(1); if (linkage == null) { try { linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(IntByteEntrySet.class, "", bootstrapType()), null); } catch (ReflectiveOperationException failure) { linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(failure)); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(1, null, e); } } return (MethodHandle)linkage.get(); }
	private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class}); }
	private static MethodType isEmptyType() { return MethodType.methodType(boolean.class, new Class<?>[]{Object.class}); }
	/**
	 * Slot 2, typed boolean(Object, Object).
	 */
	public static boolean map(Object arg0, Object arg1) { BootstrapLinkage linkage = BootstrapLinkage.cells.get(2); if (linkage == null) { try { linkage = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", map2Type(), ""), null); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(2, null, e); } } try { return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable thrown) { throw BootstrapLinkage.pass(thrown); } }
	private static MethodType map2Type() { return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class}); }
	private static boolean value(Object arg0, Object arg1) { BootstrapLinkage linkage = BootstrapLinkage.cells.get(3); if (linkage == null) { try { linkage = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", map2Type(), ""), null); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(3, null, e); } } try { return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable thrown) { throw BootstrapLinkage.pass(thrown); } }
	/**
	 * Slot 4, typed Byte(Object, Object). It returns the boxed value for a key.
	 */
	private static Byte key(Object arg0, Object arg1) { BootstrapLinkage linkage = BootstrapLinkage.cells.get(4); if (linkage == null) { try { linkage = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", map2ByteType(), ""), null); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(4, null, e); } } try { return (Byte)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable thrown) { throw BootstrapLinkage.pass(thrown); } }
	private static MethodType map2ByteType() { return MethodType.methodType(Byte.class, new Class<?>[]{Object.class, Object.class}); }
	/**
	 * Slot 5. The int it returns is the position that remove passes to map.b.d_.
	 */
	private static int index(Object arg0, Object arg1) { BootstrapLinkage linkage = BootstrapLinkage.cells.get(5); if (linkage == null) { try { linkage = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", map2IntType(), ""), null); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(5, null, e); } } try { return (int)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable thrown) { throw BootstrapLinkage.pass(thrown); } }
	private static MethodType map2IntType() { return MethodType.methodType(int.class, new Class<?>[]{Object.class, Object.class}); }
	/**
	 * Slot 6, typed void(Object).
	 */
	private static void clear(Object arg0) { BootstrapLinkage linkage = BootstrapLinkage.cells.get(6); if (linkage == null) { try { linkage = BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", mapVoidType(), ""), null); } catch (LinkageError e) { linkage = BootstrapLinkage.keep(6, null, e); } } try { ((CallSite)linkage.get()).getTarget().invokeExact(arg0); } catch (Throwable thrown) { throw BootstrapLinkage.pass(thrown); } }
	private static MethodType mapVoidType() { return MethodType.methodType(void.class, new Class<?>[]{Object.class}); }
	private static final class BootstrapLinkage {
		/**
		 * There is one fixed slot per helper, indexed 0 to 6. A null slot means that helper has
		 * not been linked yet.
		 */
		static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<BootstrapLinkage>(7);
		final Object value;
		final LinkageError error;
		BootstrapLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * Only the first writer's result is kept when threads race. Returning the stored cell
		 * makes every caller use the same site or the same error.
		 */
		static BootstrapLinkage keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new BootstrapLinkage(value, error)); return cells.get(slot); }
		/**
		 * A cached linkage error is thrown again on every use.
		 */
		Object get() { if (error != null) throw error; return value; }
		/**
		 * args is (lookup, name, type, extra). The returned site must have a target whose type
		 * equals args[2]. Errors pass through unchanged, and other throwables are wrapped.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) { throw e; } catch (Throwable f) { throw new BootstrapMethodError(f); }
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) { throw e; } catch (Throwable f) { throw new BootstrapMethodError(f); }
		}
		/**
		 * An existing LinkageError cause is returned as it is. Otherwise the error type follows
		 * the reflective exception, and its cause is set to that exception's cause when there is
		 * one, or to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) return (LinkageError)failure.getCause();
			LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) e = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException) e = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException) e = new NoSuchFieldError(failure.getMessage());
			e.initCause(failure.getCause() == null ? failure : failure.getCause());
			return e;
		}
		/**
		 * The unchecked generic cast rethrows any Throwable without declaring it. The method never
		 * returns, so callers write throw before it to mark the exit.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T { throw (T)failure; }
	}
}
