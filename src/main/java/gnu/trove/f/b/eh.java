/*
 * Writes float-key, int-value entries into a shared StringBuilder, one entry per call of a,
 * putting a separator before every entry except the first. Each append goes through a private
 * static helper that links a call site on first use, stores the result or the linkage error in a
 * shared atomic array of five cells, and then invokes the linked target. Linking runs
 * bootstrapCallSite. It derives a key from the call site name, runs a keystream over the encoded
 * argument, and reads a class name, a member name and a descriptor from the result. It then
 * resolves a static or virtual method handle from them.
 */
package gnu.trove.f.b;

import gnu.trove.g.F;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class eh implements F
{
	final eg owner;
	
    final StringBuilder builder;

  	/**
  	 * Starts true and turns false on the first entry, so only entries after the first get the
  	 * leading separator.
  	 */
  	private boolean first;
  
    eh(final eg owner, final StringBuilder builder) {
		this.owner = owner;
        this.builder = builder;
		this.first = true;		
    }
	
	@Override
	public boolean a(final float key, final int value) {
		// Example: calls with (1.5f, 3) and then (2.0f, 4) append key, middle text and value for
		// the first call, and the same for the second call with the separator text written before
		// it.
		if (this.first) this.first = false;
		else appendBefore(this.builder, bX$dz.y(""));
       	appendFloat(this.builder, key);
		appendAfter(this.builder, bX$dz.y(""));
       	appendInt(this.builder, value);		
		// Returns true for every entry.
		return true;
	}
	
	// Decodes the target class, member name and descriptor from the encoded argument, keyed by the call site name,
	// and binds a constant call site to the resolved method.
	private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded) {
		int attempts = 0;
		Exception failure = null;
		while (attempts == 0) {
			MethodHandle handle;
			try {
				attempts = 2;
				int state0 = 0;
				int state1 = 0;
				int state2 = 0;
				int state3 = 0;
				// Each key word packs two name characters, with the higher-index character in the
				// upper 16 bits; chars 0x61 and 0x62 at positions 0 and 1 give key[0] =
				// 0x00620061. The name must have at least eight characters or indexing throws.
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] data = encoded.toCharArray();
				int length = data.length;
				for (int index = 0; index < length; index++) {
					// The four state words start at zero and move forward 48 rounds before each
					// block of eight characters, at indices 0, 8, 16 and so on, cycling through
					// the key words by round % 4 and adding the round number.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
							state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
							state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
							state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
						}
					}

					// Positions 0 and 4 in a block use the high half of state0, 2 and 6 the high
					// half of state2, 1 and 5 the low 16 bits of state1, 3 and 7 the low 16 bits
					// of state3; for example index 9 gives 9 % 8 = 1, so state1 is used.
					switch(index % 8) {
					case 0:
						data[index] = (char)(state0 >> 16 ^ data[index]);
						break;
					case 1:
						data[index] = (char)(state1 ^ data[index]);
						break;
					case 2:
						data[index] = (char)(state2 >> 16 ^ data[index]);
						break;
					case 3:
						data[index] = (char)(state3 ^ data[index]);
						break;
					case 4:
						data[index] = (char)(state0 >> 16 ^ data[index]);
						break;
					case 5:
						data[index] = (char)(state1 ^ data[index]);
						break;
					case 6:
						data[index] = (char)(state2 >> 16 ^ data[index]);
						break;
					case 7:
						data[index] = (char)(state3 ^ data[index]);
						break;
					default:
						break;
					}
				}

				// The decoded layout is: data[0] picks the lookup kind, data[1] is the class-name
				// length, and the class name starts at index 2. For data[1] = 5 the name fills
				// indices 2 to 6, index 7 holds the member-name length, and the member name starts
				// at 8. With a member-name length of 3, the descriptor runs from index 11 to the
				// end.
				Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
				MethodHandle target;
				switch(data[0]) {
					
				// This one marker value selects findStatic; every other value falls to
				// findVirtual.
				case '\u00b8':
					target = lookup.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), eh.class.getClassLoader()));
					break;
				default: target = lookup.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), eh.class.getClassLoader()));
				}

				// Adapts the handle to the call site's type; if they can't be matched, the
				// exception goes to the catch block.
				handle = target.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}

			// A ConstantCallSite keeps this target fixed once it is linked.
			return new ConstantCallSite(handle);
		}

		throw new BootstrapMethodError();
	}

    /**
     * Uses cell 0. If linking throws LinkageError, that error is cached, and every later call
     * rethrows it from get.
     */
    private static StringBuilder appendBefore(final Object target, final Object argument) {
        final int cell = 0;
        CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(cell, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""), (LinkageError)null);
            } catch (final LinkageError error) {
                linked = CallSiteCache.keep(cell, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the exact type (Object, Object)StringBuilder, which objectPairType
            // supplies; the Object parameters make the argument types match it.
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (final Throwable thrown) {
           // pass throws the original Throwable unwrapped, even a checked one.
           throw CallSiteCache.<RuntimeException>pass(thrown);
		}
    }

    /**
     * Uses cell 1. It resolves the static bootstrap in this class once, and failure turns
     * reflective exceptions into matching LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        final int cell = 1;
        CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(cell, MethodHandles.lookup().findStatic(eh.class, "", bootstrapType()), (LinkageError)null);
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteCache.keep(cell, (Object)null, CallSiteCache.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteCache.keep(cell, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Matches the parameters of bootstrapCallSite: Lookup, String, MethodType and String,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 0 and 3 both use this type, and each cell links its own site.
     */
    private static MethodType objectPairType() {
        final Class<?>[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }
    
    /**
     * Uses cell 2. The primitive float parameter in floatType keeps invokeExact from boxing the
     * key.
     */
    private static StringBuilder appendFloat(final Object target, final float argument) {
        final int cell = 2;
        CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(cell, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType(), ""), (LinkageError)null);
            } catch (final LinkageError error) {
                linked = CallSiteCache.keep(cell, (Object)null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (final Throwable thrown) {
           throw CallSiteCache.<RuntimeException>pass(thrown);
		}
    }
	
    private static MethodType floatType() {
        final Class<?>[] parameters = new Class[]{Object.class, Float.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }
	
    private static StringBuilder appendAfter(final Object target, final Object argument) {
        final int cell = 3;
        CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(cell, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""), (LinkageError)null);
            } catch (final LinkageError error) {
                linked = CallSiteCache.keep(cell, (Object)null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (final Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
		}
    }

    /**
     * Uses cell 4, with a primitive int parameter from intType.
     */
    private static StringBuilder appendInt(final Object target, final int argument) {
        final int cell = 4;
        CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(cell, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), (LinkageError)null);
            } catch (final LinkageError error) {
                linked = CallSiteCache.keep(cell, (Object)null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (final Throwable thrown) {
           throw CallSiteCache.<RuntimeException>pass(thrown);
		}
    }
	
    private static MethodType intType() {
        final Class<?>[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }		
	
    private static final class CallSiteCache {
        /**
         * Holds one slot per helper, indices 0 to 4; an empty slot means that site has not been
         * linked yet.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);        
		
		final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the entry only into an empty cell, and reading the cell back
         * means threads that race all use the first stored entry.
         */
        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            final CallSiteCache created = new CallSiteCache(value, error);
            CallSiteCache.cells.compareAndSet(cell, null, created);
            return (CallSiteCache)CallSiteCache.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }
		
        /**
         * arguments[2] is the requested MethodType. The result must be a CallSite whose target
         * type equals it exactly, or linking fails. Errors pass through as they are, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup. Its result goes
         * through an identity handle for the class in arguments[2], which casts it to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the later checks override the
         * default IncompatibleClassChangeError, so NoSuchMethodException becomes
         * NoSuchMethodError. The new error's cause is the original cause, or the exception itself
         * when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

       /**
        * The cast to T is erased at runtime, so the throwable leaves unchanged. The
        * RuntimeException return type lets callers write throw pass(...).
        */
       static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }	
	
}
