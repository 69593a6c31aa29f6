/*
 * Iterator for the read-only view. At construction it gets the backing gnu.trove.f.ag from the
 * owning bR through a lazily linked call site and takes that map's g() iterator. Reads, c() and
 * hasNext are forwarded to it, while value setting and removal throw. Linkage outcomes are cached
 * in a two-slot static AtomicReferenceArray, with the first stored result kept.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bS implements gnu.trove.d.ao {

    bS(final bR owner) {
        this.b = owner;
        // The delegate is fetched once, so each later step goes straight to the backing map's
        // iterator without passing through the view.
        a = site$0(this.b).g();
    }
    
	final bR b;
	gnu.trove.d.ao a;

    @Override
    public short a() {
        return a.a();
    }

    @Override
    public double dS_() {
        return a.dS_();
    }

    @Override
    public void c() {
        a.c();
    }

    @Override
    public boolean hasNext() {
        return a.hasNext();
    }

    @Override
    public double a(double val) {
        // Refusing to set values keeps the view read-only even though the underlying iterator may
        // support writes.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
	/**
	 * Bootstrap returning a ConstantCallSite for the handle named in description. Chars 0 to 7 of
	 * name form the key, so a shorter name throws. The decoded data_[0] selects a static lookup
	 * when it is 184 and a virtual one otherwise. data_[1] gives the class-name length, and the
	 * member-name length follows the class name. For example, with data_[1] equal to 4, the
	 * member-name length is at index 6 and the member name starts at index 7.
	 */
	private static Object lp(final MethodHandles.Lookup caller, final String name, final MethodType type, final String description) {
		MethodHandle result_; Exception complex_ = null; String s_ = null; Class<?> clazz_; int $case_ = 0;
		EXIT:
			while ($case_ == 0) {
				try {
					// Setting $case_ before any work means the while loop body runs once; any
					// exception leaves it and ends in a BootstrapMethodError without a cause.
					$case_ = 2;
					// Decrypts the call site description with a key taken from the name.
					int method_ = 0, class_ = 0, field_ = 0, member_ = 0; final int[] block_ = new int[4];
					final char[] var_ = name.toCharArray();
					block_[0] = var_[1] << 16 | var_[0];
					block_[1] = var_[3] << 16 | var_[2];
					block_[2] = var_[5] << 16 | var_[4];
					block_[3] = var_[7] << 16 | var_[6];
					final char[] data_ = description.toCharArray(); final int data_length = data_.length;
					DECRYPTION_LOOP:
						for (int decryption_index_ = 0; decryption_index_ < data_length; ++decryption_index_) {
							// Every eighth char starts a new block, and 48 mixing rounds over the
							// key words refresh all four state words.
							if (decryption_index_ % 8 == 0) {
								for (int decryption_loop_ = 0; decryption_loop_ <= 0x2F; ++decryption_loop_) {
									field_ += method_ + (method_ << 6 ^ method_ >> 8) + (block_[decryption_loop_ % 4] + decryption_loop_);
									method_ += field_ + (field_ << 6 ^ field_ >> 8) + (block_[decryption_loop_ % 4] + decryption_loop_);
									member_ += class_ + (class_ << 6 ^ class_ >> 8) + (block_[decryption_loop_ % 4] + decryption_loop_);
									class_ += member_ + (member_ << 6 ^ member_ >> 8) + (block_[decryption_loop_ % 4] + decryption_loop_);
								}
							}
							// The compound XOR on a char truncates to 16 bits, so even slots take
							// the high halves of method_ and class_ and odd slots the low halves
							// of field_ and member_.
							switch (decryption_index_ % 8) {
							case 0:
								data_[decryption_index_] ^= method_ >> 16;
								break;
							case 1:
								data_[decryption_index_] ^= field_;
								break;
							case 2:
								data_[decryption_index_] ^= class_ >> 16;
								break;
							case 3:
								data_[decryption_index_] ^= member_;
								break;
							case 4:
								data_[decryption_index_] ^= method_ >> 16;
								break;
							case 5:
								data_[decryption_index_] ^= field_;
								break;
							case 6:
								data_[decryption_index_] ^= class_ >> 16;
								break;
							case 7:
								data_[decryption_index_] ^= member_;
								break;
							}
						}
					clazz_ = Class.forName(new String(data_, 2, data_[1]));
					switch (data_[0]) {
					case 184:
						result_ = caller.findStatic(clazz_, new String(data_, data_[1] + 3, data_[data_[1] + 2]), MethodType.fromMethodDescriptorString(new String(data_,  data_[1] + data_[data_[1] + 2] + 3, data_.length - (data_[1] + data_[data_[1] + 2] + 3)), bS.class.getClassLoader()));
						break;
					default:
						result_ = caller.findVirtual(clazz_, new String(data_, data_[1] + 3, data_[data_[1] + 2]), MethodType.fromMethodDescriptorString(new String(data_,  data_[1] + data_[data_[1] + 2] + 3, data_.length - (data_[1] + data_[data_[1] + 2] + 3)), bS.class.getClassLoader()));
					}
					// asType makes the handle match the exact type site$0 invokes with; a mismatch
					// is caught below like any other failure.
					result_ = result_.asType(type);
				} catch (final Exception cause_) {
					complex_ = cause_;
					continue EXIT;
				}
				return new ConstantCallSite(result_);
			}
		final Exception cause_ = complex_;
		throw new BootstrapMethodError();
	}
	/**
	 * Links cell 0 once, then invokes the target with the owner to obtain the backing map that the
	 * constructor iterates.
	 */
	private static gnu.trove.f.ag site$0(final Object object) {
		final Linkage$ linkage = Linkage$.cells.get(0); final MethodType type = type$1();
		CallSite site_ = null;
		// Concurrent first callers may each bootstrap, but keep stores only the first outcome, and
		// the reread below makes all of them use it.
		if (linkage == null) {
			try {
				site_ = (CallSite) Linkage$.site(handle$0(), MethodHandles.lookup(), "", type, "");
				Linkage$.keep(0, site_, null);
			} catch (final LinkageError error) {
				Linkage$.keep(0, null, error);
			}
		}
		try {
			// get() rethrows a cached LinkageError, so a failed link keeps failing the same way on
			// each call.
			site_ = (CallSite) Linkage$.cells.get(0).get();
			return (gnu.trove.f.ag) site_.getTarget().invokeExact(object);
		} catch (final Throwable cause_) {
			throw Linkage$.pass(cause_);
		}
	}
	/**
	 * Caches in cell 1 the handle for this class's bootstrap; a ReflectiveOperationException is
	 * converted to a LinkageError before it is stored.
	 */
	private static MethodHandle handle$0() {
		final Linkage$ linkage = Linkage$.cells.get(1);
		if (linkage == null) {
			try {
				final MethodHandle handle_ = MethodHandles.lookup().findStatic(bS.class, "", type$0());
				Linkage$.keep(1, handle_, null);
			} catch (final ReflectiveOperationException cause_) {
				Linkage$.keep(1, null, Linkage$.failure(cause_));
			} catch (final LinkageError error) {
				Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) Linkage$.cells.get(1).get();
	}
	private static MethodType type$0() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, java.lang.String.class);
	}
	private static MethodType type$1() {
		// Must match both the Object argument and the gnu.trove.f.ag cast in site$0, or
		// invokeExact throws WrongMethodTypeException.
		return MethodType.methodType(gnu.trove.f.ag.class, Object.class);
	}
	private static final class Linkage$ {
		final Object value;
		final LinkageError error;
		/**
		 * Slot 0 holds the call site and slot 1 the bootstrap handle.
		 */
		static final AtomicReferenceArray<bS.Linkage$> cells = new AtomicReferenceArray<>(2);
		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static bS.Linkage$ keep(final int index, final Object value, final LinkageError error) {
			// A slot is filled only while it is still null, so a later success cannot replace an
			// earlier cached failure.
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				// A non-CallSite result or a target whose type differs from the requested type in
				// args[2] is rejected before it is cached.
				final Object site_ = bootstrap.invokeWithArguments(args);
				if (!(site_ instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site_).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site_;
			} catch (final Error error_) {
				throw error_;
			} catch (final Throwable error_) {
				throw new BootstrapMethodError(error_);
			}
		}
		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (final Error error_) {
				throw error_;
			} catch (final Throwable error_) {
				throw new BootstrapMethodError(error_);
			}
		}
		static LinkageError failure(final ReflectiveOperationException cause) {
			// A LinkageError already underneath is returned directly; otherwise the exception type
			// picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
			// IncompatibleClassChangeError.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		/**
		 * Rethrows cause unchanged through an unchecked generic cast; the RuntimeException return
		 * type exists only so callers can write throw.
		 */
		static  <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
