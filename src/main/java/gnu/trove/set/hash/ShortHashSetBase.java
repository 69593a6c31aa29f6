/*
 * Keeps a set of short values in an open-addressed table: values holds the elements and the
 * inherited _states array marks each slot 0 free, 1 full or 2 removed. Lookups and inserts hash to
 * a home slot, then step backward by a second stride derived from the hash, wrapping around, until
 * they find the value, hit a free slot or return to their start. Array filling and both hash
 * functions are not called directly. They go through call sites that the bootstrap method builds
 * on first use and that are cached per call in LinkageCell slots, so a linkage failure is
 * remembered and rethrown on later calls.
 */
package gnu.trove.set.hash;

import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.procedure.TShortProcedure;
import gnu.trove.c.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/*
 * An open addressed hashing base for short primitives.
 */
public abstract class ShortHashSetBase extends TPrimitiveHash {

    static final long serialVersionUID = 1L;

    /**
     * Parallel to _states: an entry counts as an element only where the state at the same index is
     * 1.
     */
    public transient short[] values;

    /**
     * Marker kept in unused value slots; getNoEntryValue reports it and removeAt writes it back.
     */
    protected short noEntryValue;

    /**
     * Set to true only when insertKey or insertProbe places the element in a slot that was FREE.
     * It stays false when a REMOVED slot is reused or the element already exists, so a caller must
     * read it right after the insert.
     */
    protected boolean consumeFreeSlot;

    /**
     * Creates a new <code>ShortHashSetBase</code> instance with the default
     * capacity and load factor.
     */
    public ShortHashSetBase() {
        super();
        noEntryValue = a_2.d;
        // A new short array is all zeros, so the slots need filling only when the marker is
        // nonzero; each constructor goes through its own linked fill helper.
        if (noEntryValue != 0) {
            fillDefault(values, noEntryValue);
        }
    }

    /**
     * Creates a new <code>ShortHashSetBase</code> instance with the specified
     * capacity and the default load factor.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public ShortHashSetBase(int initialCapacity) {
        super(initialCapacity);
        noEntryValue = a_2.d;
        if (noEntryValue != 0) {
            fillCapacity(values, noEntryValue);
        }
    }

    /**
     * Creates a new <code>ShortHashSetBase</code> instance sized for
     * <tt>initialCapacity</tt> elements with load factor <tt>loadFactor</tt>.
     */
    public ShortHashSetBase(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        noEntryValue = a_2.d;
        if (noEntryValue != 0) {
            fillLoad(values, noEntryValue);
        }
    }

    /**
     * Creates a new <code>ShortHashSetBase</code> instance sized for
     * <tt>initialCapacity</tt> elements with load factor <tt>loadFactor</tt>.
     * The value <tt>noEntryValue</tt> is used to represent null.
     */
    public ShortHashSetBase(
            int initialCapacity, float loadFactor, short noEntryValue) {
        super(initialCapacity, loadFactor);
        // Unlike the other constructors, the marker here comes from the caller.
        this.noEntryValue = noEntryValue;
        if (noEntryValue != 0) {
            fillGiven(values, noEntryValue);
        }
    }

    /**
     * Returns the value that is used to represent null.
     *
     * @return the noEntryValue
     */
    public short getNoEntryValue() {
        return noEntryValue;
    }

    @Override
    protected int setUp(int capacity) {
        // values is allocated at the size super.setUp returns, not at the requested capacity.
        int real = super.setUp(capacity);
        values = new short[real];
        return real;
    }

    /**
     * Checks whether <tt>entry</tt> is stored in the set.
     *
     * @param entry a <code>short</code> value
     * @return a <code>boolean</code> value
     */
    public boolean contains(short entry) {
        // index gives -1 for an absent value and a slot index of zero or above otherwise.
        return index(entry) >= 0;
    }

    /**
     * Executes <tt>procedure</tt> for each element in the set.
     *
     * @param procedure a <code>ShortProcedure</code> value
     * @return false if the loop over the set terminated because
     * the procedure returned false for some value.
     */
    public boolean forEach(TShortProcedure procedure) {
        byte[] states = this._states;
        short[] values = this.values;
        // Walks slots from the last down to 0, skipping any slot whose state is not 1, so the
        // order follows slot position, not insertion; it stops at the first element the procedure
        // rejects.
        for (int i = values.length; i-->0; ) {
            if (states[i] == 1 && !procedure.execute(values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the element currently stored at <tt>index</tt>.
     *
     * @param index an <code>int</code> value
     */
    @Override
    protected void removeAt(int index) {
        // Writes the marker back before the superclass releases the slot, so a released slot no
        // longer holds the old element.
        values[index] = noEntryValue;
        super.removeAt(index);
    }

    /**
     * Locates the index of <tt>obj</tt>.
     *
     * @param obj a <code>short</code> value
     * @return the index of <tt>obj</tt> or -1 if it isn't in the set.
     */
    protected int index(short obj) {
        byte[] states = this._states;
        short[] values = this.values;
        int length = states.length;

        // Masking the sign bit keeps the hash nonnegative so the modulo yields a valid slot; hash
        // 25 in a table of 11 gives home slot 3.
        int hash = hash(obj) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];

        if (state == 0) { // FREE
            return -1;
        }
        if (state == 1 && values[index] == obj) { // FULL
            return index;
        }
        // A full slot holding another value, or a removed slot, does not end the search, because
        // the value may sit further along the probe chain.
        return probeIndex(obj, index, hash, state);
    }

    int probeIndex(short obj, int index, int hash, byte state) {
        int length = values.length;

        // NOTE: here it has to be REMOVED or FULL (some user-given value)
        int probe = 1 + (hash % (length - 2));
        // The stride just computed ranges from 1 to length-2; with length 11 and hash 25 it is 1 +
        // 25 % 9 = 8, so from slot 3 the probe visits 6, 9, 1, 4 and so on until it comes back to
        // this starting slot.
        int loopIndex = index;

        do {
            // The stride is below length, so adding length once always brings a negative index
            // back into range.
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = _states[index];
            // A FREE slot stops the search
            if (state == 0) {
                return -1;
            }

            // After removeAt, a removed slot holds noEntryValue, which a lookup for that same
            // value would otherwise match, so state 2 is excluded.
            if (obj == values[index] && state != 2) {
                return index;
            }
        } while (index != loopIndex);

        // Coming back to the start without meeting a FREE slot means every slot on this stride's
        // cycle was checked.
        return -1;
    }

    /**
     * Locates the index of at which <tt>obj</tt> can be inserted.  if
     * there is already a value equal()ing <tt>obj</tt> in the set,
     * returns that value's index as <tt>-index - 1</tt>.
     *
     * @param obj a <code>short</code> value
     * @return the index of a FREE slot at which obj can be inserted
     * or, if obj is already stored in the hash, the negative value of
     * that index, minus 1: -index -1.
     */
    protected int insertKey(short obj) {
        // Uses insertHash rather than hash; inserts and lookups land on the same slots only if
        // both linked functions agree for every value.
        int hash = insertHash(obj) & 0x7fffffff;
        int index = hash % _states.length;
        byte state = _states[index];

        // Reset on every call so a true left over from an earlier insert is not read after a
        // duplicate or a reuse.
        consumeFreeSlot = false;

        if (state == 0) { // FREE
            consumeFreeSlot = true;
            putAt(index, obj);

            return index;    // empty, all done
        }
        if (state == 1 && values[index] == obj) { // FULL
            // An element found at slot 4 is reported as -5; the extra -1 keeps slot 0 apart from a
            // fresh insert at 0.
            return -index - 1;   // already stored
        }
        // already FULL or REMOVED, must probe
        return insertProbe(obj, index, hash, state);
    }

    int insertProbe(short obj, int index, int hash, byte state) {
        // compute the double hash
        int length = values.length;
        int probe = 1 + (hash % (length - 2));
        int loopIndex = index;
        // Remembers the earliest REMOVED slot on the chain, including the home slot's state passed
        // in. The element is placed there only after the chain shows the value is not stored
        // further on.
        int firstRemoved = -1;

        /**
         * Look until FREE slot or we start to loop
         */
        do {
            // Identify first removed slot
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }

            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = _states[index];

            // A FREE slot stops the search
            if (state == 0) {
                // Reaching FREE proves the value is absent; a remembered removed slot is
                // preferred, and consumeFreeSlot then stays false because no FREE slot is used.
                if (firstRemoved != -1) {
                    putAt(firstRemoved, obj);
                    return firstRemoved;
                } else {
                    consumeFreeSlot = true;
                    putAt(index, obj);
                    return index;
                }
            }

            if (state == 1 && values[index] == obj) {
                return -index - 1;
            }

            // Detect loop
        } while (index != loopIndex);

        // We inspected all reachable slots and did not find a FREE one
        // If we found a REMOVED slot we return the first one found
        if (firstRemoved != -1) {
            putAt(firstRemoved, obj);
            return firstRemoved;
        }

        // Reached only when the value is absent and the whole cycle holds neither a FREE nor a
        // REMOVED slot.
        throw new IllegalStateException(StringCipher.decryptString(""));
    }

    /**
     * Marks the slot FULL; callers have already established that it is FREE or REMOVED.
     */
    void putAt(int index, short obj) {
        values[index] = obj;
        _states[index] = 1;
    }
    
    // Resolves an encoded call target into a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
    	// Two pairs of running ints form the key stream; they carry over between blocks, so each
    	// block depends on all earlier ones.
    	int highFirst = 0, lowFirst = 0;
    	int status = 0, highSecond = 0, lowSecond = 0;
    	MethodHandle handle = null;
    	Exception failure = null;
    	
    	// status becomes 2 before any work, so the loop body runs once. Success returns inside it,
    	// while any exception leaves the loop for the BootstrapMethodError below, with the caught
    	// exception kept in failure but not attached.
    	while (status == 0) {
    		try {
    			status = 2;
    			int[] key = new int[4];
    			char[] chars = name.toCharArray();
    			// The first eight chars of name are packed in pairs into four ints, with the
    			// higher-index char in the upper 16 bits; a shorter name throws and ends in the
    			// error below.
    			key[0] = chars[1] << 16 | chars[0];
    			key[1] = chars[3] << 16 | chars[2];
    			key[2] = chars[5] << 16 | chars[4];
    			key[3] = chars[7] << 16 | chars[6];
    			chars = encoded.toCharArray();
    			
    			for (int pos = 0, length = chars.length; pos < length; ++pos) {
    				// Before every eighth char the state is stirred through 48 rounds, each adding
    				// a round-indexed key word. The next eight chars are then XORed in turn with
    				// the upper half of highFirst, the low bits of lowFirst, the upper half of
    				// highSecond and the low bits of lowSecond, twice over.
    				if (pos % 8 == 0) {
    					for (int round = 0; round <= 47; ++round) {
    						lowFirst += highFirst + ((highFirst << 6) ^ (highFirst >> 8)) + (key[round % 4] + round);
    						highFirst += lowFirst + ((lowFirst << 6) ^ (lowFirst >> 8)) + (key[round % 4] + round);
    						lowSecond += highSecond + ((highSecond << 6) ^ (highSecond >> 8)) + (key[round % 4] + round);
    						highSecond += lowSecond + ((lowSecond << 6) ^ (lowSecond >> 8)) + (key[round % 4] + round);
    					}
    				}
    				
    				switch (pos % 8) {
    					case 0:
    						chars[pos] = (char) ((highFirst >> 16) ^ chars[pos]);
    						break;
    					case 1:
    						chars[pos] = (char) (lowFirst ^ chars[pos]);
    						break;
    					case 2:
    						chars[pos] = (char) ((highSecond >> 16) ^ chars[pos]);
    						break;
    					case 3:
    						chars[pos] = (char) (lowSecond ^ chars[pos]);
    						break;
    					case 4:
    						chars[pos] = (char) ((highFirst >> 16) ^ chars[pos]);
    						break;
    					case 5:
    						chars[pos] = (char) (lowFirst ^ chars[pos]);
    						break;
    					case 6:
    						chars[pos] = (char) ((highSecond >> 16) ^ chars[pos]);
    						break;
    					case 7:
    						chars[pos] = (char) (lowSecond ^ chars[pos]);
    						break;
    				}
    			}
    			
    			// The result is read as a record: chars[0] picks the lookup kind, chars[1] is the
    			// owner class name's length starting at index 2, the next char is the method
    			// name's length, and the remainder is a method descriptor.
    			Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
    			
    			// Value 184 selects findStatic and any other value findVirtual; asType then adapts
    			// the handle to the requested call type and throws if it cannot convert.
    			switch (chars[0]) {
    				case 184:
    					MethodHandle staticHandle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ShortHashSetBase.class.getClassLoader()));
    					handle = staticHandle.asType(type);
    					break;
    				default:
    					MethodHandle virtualHandle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ShortHashSetBase.class.getClassLoader()));
    					handle = virtualHandle.asType(type);
    					break;
    			}
    		} catch (Exception caught) {
    			failure = caught;
    			continue;
    		}
			
    		// A constant call site never changes target, so the cached cell can hold it for good.
    		return new ConstantCallSite(handle);
    	}
    	
    	throw new BootstrapMethodError();
    }
    
    private static void fillDefault(short[] array, short value)
    {
    	// Cell 0 caches this call's site; on first use it is linked, or the LinkageError is stored
    	// so every later call rethrows it instead of retrying.
    	LinkageCell cell = LinkageCell.cells.get(0);
    	
    	if (cell == null) {
    		try {
    			cell = LinkageCell.store(0, LinkageCell.link( bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
    		} catch (LinkageError error) {
    			cell = LinkageCell.store(0, null, error);
    		}
    	}
    	
    	// invokeExact needs the static argument types to match fillType exactly, which the short[]
    	// and short parameters do; anything the target throws passes through rethrow unchanged.
    	try {
    		((CallSite) cell.get()).getTarget().invokeExact(array, value);
    	} catch (Throwable thrown) {
    		throw LinkageCell.rethrow(thrown);
    	}
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to bootstrap shared by all six linked calls; a reflective
        // failure is turned into a matching LinkageError and cached.
        LinkageCell cell = LinkageCell.cells.get(1);
        
        if (cell == null) {
        	try {
	        	MethodHandle handle = MethodHandles.lookup().findStatic(ShortHashSetBase.class, "", bootstrapType());
	        	cell = LinkageCell.store(1, handle, null);
        	} catch (ReflectiveOperationException failure) {
        		cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(failure));
        	} catch (LinkageError error) {
        		cell = LinkageCell.store(1, null, error);
        	}
        }
        
        return (MethodHandle) cell.get();
    }
    
    private static MethodType bootstrapType() {
        // Matches bootstrap's parameter list exactly: Lookup, name, MethodType and a String,
        // returning Object.
        Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static MethodType fillType() {
    	// Type of every fill call: a short array and a short, returning void.
    	Class[] parameters = new Class[] {short[].class, short.class};
    	return MethodType.methodType(void.class, parameters);
    }
    
    private static void fillCapacity(short[] array, short value)
    {
    	// Same linking pattern as fillDefault but in cell 2, so this fill is linked separately.
    	LinkageCell cell = LinkageCell.cells.get(2);
    	
    	if (cell == null) {
    		try {
    			cell = LinkageCell.store(2, LinkageCell.link( bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
    		} catch (LinkageError error) {
    			cell = LinkageCell.store(2, null, error);
    		}
    	}
    	
    	try {
    		((CallSite) cell.get()).getTarget().invokeExact(array, value);
    	} catch (Throwable thrown) {
    		throw LinkageCell.rethrow(thrown);
    	}
    }
    
    private static void fillLoad(short[] array, short value)
    {
    	// Own cell 3, otherwise identical to the other fill helpers.
    	LinkageCell cell = LinkageCell.cells.get(3);
    	
    	if (cell == null) {
    		try {
    			cell = LinkageCell.store(3, LinkageCell.link( bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
    		} catch (LinkageError error) {
    			cell = LinkageCell.store(3, null, error);
    		}
    	}
    	
    	try {
    		((CallSite) cell.get()).getTarget().invokeExact(array, value);
    	} catch (Throwable thrown) {
    		throw LinkageCell.rethrow(thrown);
    	}
    }
    
    private static void fillGiven(short[] array, short value) {
    	// Own cell 4, used only by the constructor that takes a caller-given marker.
    	LinkageCell cell = LinkageCell.cells.get(4);

        if (cell == null) {
        	try {
	            cell = LinkageCell.store(4, LinkageCell.link( bootstrapHandle(), MethodHandles.lookup(), "", fillType(), ""), null);
	        } catch (LinkageError error) {
	            cell = LinkageCell.store(4, null, error);
	        }
        }
	
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrow(thrown);
        }
    }

    private static int hash(int value) {
        // Cell 5 links with hashType; the (int) cast fixes the return type of invokeExact, which
        // must match hashType exactly.
        LinkageCell cell = LinkageCell.cells.get(5);

        if (cell == null) {
            try {
                cell = LinkageCell.store(5, LinkageCell.link( bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(5, null, error);
            }
        }
	
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrow(thrown);
        }
    }

    private static MethodType hashType() {
        Class[] parameters = new Class[] {int.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int insertHash(int value) {
        // Cell 6 is kept apart from hash's cell 5, so insert hashing is linked and cached
        // independently of lookup hashing.
        LinkageCell cell = LinkageCell.cells.get(6);

        if (cell == null) {
            try {
                cell = LinkageCell.store(6, LinkageCell.link( bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(6, null, error);
            }
        }
	
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrow(thrown);
        }
    }
	
	private static final class LinkageCell {

        /**
         * Seven slots, one per linked call, indexed 0 to 6; an empty slot means that call has not
         * been linked yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);


        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int idx, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell; a thread that loses the race gets the
            // winner's cell back, so all threads share one result per index.
            cells.compareAndSet(idx, null, new LinkageCell(value, error));
            return cells.get(idx);
        }

        Object get() {

            // A cached failure is thrown again on each access rather than linking anew.
            if (error != null) {
                throw error;
            }

            return value;
        }


        static Object link(MethodHandle bootstrapMethod, Object lookup, Object name, Object type, Object args) {
            try {
                // The result must be a CallSite whose target type equals the requested type.
                // Otherwise a ClassCastException or WrongMethodTypeException is raised and, not
                // being an Error, is wrapped in BootstrapMethodError.
                Object callSite = bootstrapMethod.invokeWithArguments(lookup, name, type, args);
                if (callSite instanceof CallSite) {
                    MethodType methodType = ((CallSite) callSite).getTarget().type();
                    if (methodType.equals(type)) {
                        return callSite;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                throw new ClassCastException();
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static Object linkConstant(MethodHandle bootstrapMethod, Object lookup, Object name, Object type) {
            try {

                // Accepts only a bootstrap whose first parameter is a Lookup and that takes at
                // least two parameters; its result passes through an identity handle on type,
                // which must be a Class.
                if (bootstrapMethod.type().parameterCount() >= 2 &&
                    bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) type).invoke(bootstrapMethod.invokeWithArguments(lookup, name, type));
                }

                throw new BootstrapMethodError();

            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }

        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            // if ex cause is LinkageError, just return the cause
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError wrapper = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    wrapper = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof  NoSuchMethodException) {
                    wrapper = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    wrapper = new NoSuchFieldError(ex.getMessage());
                }
                wrapper.initCause(ex.getCause() == null ? ex : ex.getCause());
                return wrapper;
            }
        }

        static <X extends Throwable> RuntimeException rethrow(Throwable x) throws X {
            // The cast to the type variable is erased, so any Throwable, checked or not, is thrown
            // unchanged; the RuntimeException return type only lets callers write throw
            // rethrow(...).
            throw (X) x;
        }
    }
}
