/*
 * Presents the float values held in a B table as an f_2 float collection, reading and removing
 * through that table while four mutators always throw UnsupportedOperationException. Single
 * removals and the array-based retain scan the table's parallel arrays s and d directly, skipping
 * slots in either of two aa marker states. Bulk retains walk the object returned by b() and remove
 * through it, and bulk removals repeat c(float) once per candidate. Many operations delegate to
 * private static helpers that link a CallSite through ck on first use, cache it, or the
 * LinkageError raised while linking, in a fixed slot of CallSiteLinker.cells, and then call its
 * target with invokeExact. Those slots are static, so linking happens once for the class rather
 * than once per instance.
 */
package gnu.trove.f.a;

import gnu.trove.f_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

class G implements f_2 {

    /**
     * The backing table and the only instance state; nothing is copied out of it, so each call
     * sees the table as it is at that moment.
     */
    final B table;

    G(B table) {
        this.table = table;
    }


    /** {@inheritDoc} */
    @Override
    public gnu.trove.d.H b() {
        return new I(this);
    }

    /** {@inheritDoc} */
    @Override
    public float a() {
        // Returned as stored in the table, with no check or conversion here.
        return table.t;
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return sizeOf(table);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // True exactly when the slot 2 helper returns zero for the table; any nonzero count, even
        // a negative one, gives false.
        return 0 == countOf(table);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(float entry) {
        return hasFloat(table, entry);
    }

    /** {@inheritDoc} */
    @Override
    public float[] c() {
        return toFloatArray(table);
    }

    /** {@inheritDoc} */
    @Override
    public float[] a(float[] dest) {
        return toArrayInto(table, dest);
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(float entry) {
        // Always throws, so callers must be ready for UnsupportedOperationException; the same
        // holds for the three overloads further down that throw it.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(float entry) {
        // The arrays are read once into locals, so the loop keeps walking the same pair even after
        // removeAt has changed the table.
        float[] keys = table.s;
    	Object[] states = table.d;

        // Walks from the last slot down to zero; keys and states are indexed together, so the two
        // arrays must have the same length.
        for (int i = keys.length; i-- > 0;) {
            // Slots in either marker state hold no live value and are passed over, so a stale key
            // left in such a slot never matches.
            if (states[i] == gnu.trove.c.a.aa.p_2 || states[i] == gnu.trove.c.a.aa.e) continue;
            // Primitive == is used, so a NaN entry never matches anything and 0.0f matches -0.0f.
            if (entry == keys[i]) {
                // Only the first match found from the top is removed and the method returns at
                // once, so at most one slot changes per call.
                removeAt(table, i);
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(Collection<?> collection) {
        for (Object boxed : collection) {
            // Any element that is not a Float, null included, makes the whole check false right
            // away, so one foreign element decides the result.
            if (boxed instanceof Float) {
                float entry = unboxFloat((Float)boxed);
                if (!containsFloat(table, entry)) return false;
            } else {
                return false;
            }
        }
        // An empty collection reaches here without a check and counts as fully contained.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(f_2 collection) {
    	gnu.trove.d.H iter = collection.b();
        // Stops at the first element the table lacks; an empty argument yields true.
        while (iter.hasNext()) {
            float element = iter.a();
            if (!containsFloatFrom(table, element)) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(float[] array) {
        // Same early exit as above; an empty array yields true.
        for (float each : array) {
            if (!containsEachFloat(table, each)) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(f_2 collection) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(float[] array) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(Collection<?> collection) {
        // Retain by boxed equality: each value is boxed through slot 11 and looked up with the
        // argument's own contains, so that collection's equality rules decide what stays.
        boolean modified = false;
        gnu.trove.d.H iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(boxFloat(iter.a()))) {
                // Removal goes through the iterator itself, so the walk can keep going after the
                // entry it just dropped.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(f_2 collection) {
        // Every element is contained in its own collection, so retaining against itself can change
        // nothing and reports false without walking.
        if (this == collection) return false;

        boolean modified = false;
        gnu.trove.d.H iter = b();
        while (iter.hasNext()) {
            // Membership is asked of the argument through its a(float); any element it rejects is
            // dropped through the iterator.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(float[] array) {
        boolean changed = false;
        // The array given here is the caller's own, not a copy, and it goes to the slot 12 helper
        // before any search uses it.
        sortFloats(array);
        float[] keys = table.s;
        Object[] states = table.d;

        // Unlike c(float), this bound comes from states and keys is indexed by it, so again both
        // arrays must be equally long.
        for (int i = states.length; i-- > 0;) {
            if (states[i] == gnu.trove.c.a.aa.p_2 || states[i] == gnu.trove.c.a.aa.e) continue;
            // A negative result from the slot 13 search marks the key for removal; every live slot
            // is tested, so several can go in one pass.
            if (binarySearchFloat(array, keys[i]) < 0) {
                removeSlot(table, i);
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            // Non-Float elements are passed over rather than failing. Each Float calls c(float),
            // which drops at most one slot, so a value repeated in the argument triggers further
            // scans that report false once it is gone.
            if (element instanceof Float && c(unboxFloatArg((Float) element))) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(f_2 collection) {
        // Removing everything in itself from itself empties it, so clear() runs and true is
        // returned even if it held nothing to begin with, which also avoids walking the argument
        // while it is being emptied.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean changed = false;
            gnu.trove.d.H iter = collection.b();
            while (iter.hasNext()) {
                if (c(iter.a())) {
                    changed = true;
                }
            }
            return changed;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean e(float[] array) {
        boolean changed = false;
        // Walks the array from the end; order does not matter, since each element is handled alone
        // by c(float).
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        clearTable(table);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(gnu.trove.g.I procedure) {
        // The procedure goes to the slot 17 helper unchanged together with the table, and that
        // helper's boolean becomes the result.
        return applyProcedure(table, procedure);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The buffer starts with the text returned by ab$n.R; slot 18 then walks the table with an
        // H holding this collection and the same buffer, the slot 19 helper appends a second R
        // result, and slot 20 turns the buffer into the returned String.
        final StringBuilder buf = new StringBuilder(ab$n.R(""));
        forEachWith(table, new H(this, buf));
        appendString(buf, ab$n.R(""));
        return toStringOf(buf);
    }

    // Decodes the owner class, member name and descriptor from the descriptor string and links the call site to it.
    private static Object ck(MethodHandles.Lookup caller, String name, MethodType type, String d) {
        // finished is set true before any work, so when the try block fails the continue finds the
        // loop done and control drops to the BootstrapMethodError below; the loop body runs at
        // most once and the caught exception is not attached to that error.
        boolean finished = false;
        Exception failure = null;
        while (!finished) {
            MethodHandle handle;
            try {
                finished = true;
                int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
                int[] k = new int[4];
                {
                    // The first eight chars of name are packed in pairs, low char first, into four
                    // ints, so name must have at least eight characters or indexing throws.
                    char[] key = name.toCharArray();
                    k[0] = ((int) key[1] << 16) | key[0];
                    k[1] = ((int) key[3] << 16) | key[2];
                    k[2] = ((int) key[5] << 16) | key[4];
                    k[3] = ((int) key[7] << 16) | key[6];
                }
                char[] j = d.toCharArray();
                for (int i = 0, dm = j.length; i < dm; i++) {
                    // At every eighth char the four running values are mixed through 48 more
                    // rounds using the packed key, so each block of eight chars gets a fresh set
                    // of values.
                    if (i % 8 == 0) {
                        for (int q = 0; q <= 47; q++) {
                            k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (k[q % 4] + q);
                            k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (k[q % 4] + q);
                            k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (k[q % 4] + q);
                            k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (k[q % 4] + q);
                        }
                    }
                    // Each char is XORed with one of the running values, k0 and k2 taken from
                    // their upper half by the shift right of 16 and k1 and k3 used as they are, in
                    // the order k0, k1, k2, k3 twice per block.
                    switch (i % 8) {
                        case 0:
                            j[i] ^= k0 >> 16;
                            break;
                        case 1:
                            j[i] ^= k1;
                            break;
                        case 2:
                            j[i] ^= k2 >> 16;
                            break;
                        case 3:
                            j[i] ^= k3;
                            break;
                        case 4:
                            j[i] ^= k0 >> 16;
                            break;
                        case 5:
                            j[i] ^= k1;
                            break;
                        case 6:
                            j[i] ^= k2 >> 16;
                            break;
                        case 7:
                            j[i] ^= k3;
                            break;
                        default:
                            break;
                    }
                }
                // The decoded chars are read as fields: j[1] is the owner name length dl and the
                // owner name starts at j[2]; j[dl+2] is the member name length and the name starts
                // at j[dl+3]; everything after index dq is the method descriptor. With dl 5 and a
                // name length of 3, the owner is j[2..6], the name j[8..10], dq is 10 and the
                // descriptor starts at j[11].
                int dl = j[1];
                Class<?> owner = Class.forName(new String(j, 2, dl));
                int dq = dl + 2 + j[dl + 2];
                MethodHandle target;
                // The marker in j[0] selects a static lookup; any other value means a virtual one,
                // where the receiver becomes the first parameter of the handle.
                switch (j[0]) {
                    case 0xb8:
                        // The descriptor is resolved with G's class loader, so every type it names
                        // must be visible from that loader.
                        target = caller.findStatic(owner, new String(j, dl + 3, j[dl + 2]), MethodType.fromMethodDescriptorString(new String(j, dq + 1, j.length - dq - 1), G.class.getClassLoader()));
                        break;
                    default:
                        target = caller.findVirtual(owner, new String(j, dl + 3, j[dl + 2]), MethodType.fromMethodDescriptorString(new String(j, dq + 1, j.length - dq - 1), G.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, and fails when the two
                // cannot be converted.
                handle = target.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

private static int sizeOf(Object arg0) {
	// Slot 0 holds this helper's link. The first caller links through the slot 1 bootstrap, and
	// any LinkageError raised is stored in place of a site, so later calls fail the same way
	// instead of trying again.
	CallSiteLinker cell = CallSiteLinker.cells.get(0);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(0, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", sizeOfType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(0, null, t);
			}
	}
	try {
		// invokeExact needs the cast and argument types to equal sizeOfType() exactly, so changing
		// one without the other fails with WrongMethodTypeException.
		return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodHandle handle() {
	// Slot 1 caches the bootstrap handle shared by every other slot; lookup failures are turned
	// into LinkageError through failure() so that get() can rethrow them.
	CallSiteLinker cell = CallSiteLinker.cells.get(1);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(G.class, "", type()), null);
			} catch (ReflectiveOperationException t) {
			cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(t));
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(1, null, t);
			}
	}
	return (MethodHandle) cell.get();
}
private static MethodType type() {
	// This signature has the same shape as ck's parameter list, so a handle found with it can
	// accept a lookup, name, type and string.
	return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
}
private static MethodType sizeOfType() {
	return MethodType.methodType(int.class, new Class<?>[]{Object.class});
}
private static int countOf(Object arg0) {
	// Same lazy link and cache as sizeOf, on slot 2; its int result is what isEmpty compares with
	// zero.
	CallSiteLinker cell = CallSiteLinker.cells.get(2);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(2, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", countOfType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(2, null, t);
			}
	}
	try {
		return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType countOfType() {
	return MethodType.methodType(int.class, new Class<?>[]{Object.class});
}
private static boolean hasFloat(Object arg0, float arg1) {
	// Slot 3; the float argument must stay a primitive float to match hasFloatType() under
	// invokeExact.
	CallSiteLinker cell = CallSiteLinker.cells.get(3);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(3, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", hasFloatType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(3, null, t);
			}
	}
	try {
		return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType hasFloatType() {
	return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, float.class});
}
private static float[] toFloatArray(Object arg0) {
	// Slot 4; the target's return must be exactly float[] for the cast after invokeExact to link.
	CallSiteLinker cell = CallSiteLinker.cells.get(4);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(4, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", toFloatArrayType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(4, null, t);
			}
	}
	try {
		return ((float[]) ((CallSite) cell.get()).getTarget().invokeExact(arg0));
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType toFloatArrayType() {
	return MethodType.methodType(float[].class, new Class<?>[]{Object.class});
}
private static float[] toArrayInto(Object arg0, float[] arg1) {
	// Slot 5; the caller's array is passed through as given and whatever array the target returns
	// is handed back.
	CallSiteLinker cell = CallSiteLinker.cells.get(5);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(5, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", toArrayIntoType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(5, null, t);
			}
	}
	try {
		return ((float[]) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1));
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType toArrayIntoType() {
	return MethodType.methodType(float[].class, new Class<?>[]{Object.class, float[].class});
}
private static void removeAt(Object arg0, int arg1) {
	// Slot 6, used by c(float) with the index of the slot it matched.
	CallSiteLinker cell = CallSiteLinker.cells.get(6);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(6, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", removeAtType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(6, null, t);
			}
	}
	// There is no cast here because the site type returns void, and invokeExact must then be a
	// plain statement.
	try {
		((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType removeAtType() {
	return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
}
private static float unboxFloat(Object arg0) {
	// Slot 7; the argument arrives as a Float from a(Collection) but is typed Object to match
	// unboxFloatType().
	CallSiteLinker cell = CallSiteLinker.cells.get(7);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(7, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", unboxFloatType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(7, null, t);
			}
	}
	try {
		return (float) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType unboxFloatType() {
	return MethodType.methodType(float.class, new Class<?>[]{Object.class});
}
private static boolean containsFloat(Object arg0, float arg1) {
	// Slots 8, 9 and 10 each have their own link even though their types are the same, so each
	// site is linked and cached separately.
	CallSiteLinker cell = CallSiteLinker.cells.get(8);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(8, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", containsFloatType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(8, null, t);
			}
	}
	try {
		return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType containsFloatType() {
	return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, float.class});
}
private static boolean containsFloatFrom(Object arg0, float arg1) {
	CallSiteLinker cell = CallSiteLinker.cells.get(9);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(9, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", containsFloatFromType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(9, null, t);
			}
	}
	try {
		return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType containsFloatFromType() {
	return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, float.class});
}
private static boolean containsEachFloat(Object arg0, float arg1) {
	CallSiteLinker cell = CallSiteLinker.cells.get(10);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(10, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", containsEachFloatType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(10, null, t);
			}
	}
	try {
		return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType containsEachFloatType() {
	return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, float.class});
}
private static Float boxFloat(float arg0) {
	// Slot 11; the only helper whose argument is a primitive and whose result is a reference, used
	// by the boxed retain.
	CallSiteLinker cell = CallSiteLinker.cells.get(11);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(11, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", boxFloatType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(11, null, t);
			}
	}
	try {
		return (Float) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType boxFloatType() {
	return MethodType.methodType(Float.class, new Class<?>[]{float.class});
}
private static void sortFloats(float[] arg0) {
	// Slot 12; void, so like removeAt the call is made as a statement.
	CallSiteLinker cell = CallSiteLinker.cells.get(12);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(12, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", sortFloatsType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(12, null, t);
			}
	}
	try {
		((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType sortFloatsType() {
	return MethodType.methodType(void.class, new Class<?>[]{float[].class});
}
private static int binarySearchFloat(float[] arg0, float arg1) {
	// Slot 13; d(float[]) reads a negative result as the key not being present in the array.
	CallSiteLinker cell = CallSiteLinker.cells.get(13);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(13, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", binarySearchFloatType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(13, null, t);
			}
	}
	try {
		return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType binarySearchFloatType() {
	return MethodType.methodType(int.class, new Class<?>[]{float[].class, float.class});
}
private static void removeSlot(Object arg0, int arg1) {
	// Slot 14, used by d(float[]) for each slot whose key was not found.
	CallSiteLinker cell = CallSiteLinker.cells.get(14);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(14, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", removeSlotType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(14, null, t);
			}
	}
	try {
		((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType removeSlotType() {
	return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
}
private static float unboxFloatArg(Object arg0) {
	// Slot 15; the same shape as slot 7 but linked on its own, used by d(Collection).
	CallSiteLinker cell = CallSiteLinker.cells.get(15);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(15, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", unboxFloatArgType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(15, null, t);
			}
	}
	try {
		return (float) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType unboxFloatArgType() {
	return MethodType.methodType(float.class, new Class<?>[]{Object.class});
}
private static void clearTable(Object arg0) {
	// Slot 16, reached only through clear(), including the clear that d(f_2) makes on itself.
	CallSiteLinker cell = CallSiteLinker.cells.get(16);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(16, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", clearTableType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(16, null, t);
			}
	}
	try {
		((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType clearTableType() {
	return MethodType.methodType(void.class, new Class<?>[]{Object.class});
}
private static boolean applyProcedure(Object arg0, Object arg1) {
	// Slot 17; both arguments are typed Object to match applyProcedureType() under invokeExact.
	CallSiteLinker cell = CallSiteLinker.cells.get(17);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(17, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", applyProcedureType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(17, null, t);
			}
	}
	try {
		return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType applyProcedureType() {
	return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
}
private static boolean forEachWith(Object arg0, Object arg1) {
	// Slot 18, used by toString with an H that holds the shared buffer.
	CallSiteLinker cell = CallSiteLinker.cells.get(18);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(18, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", forEachWithType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(18, null, t);
			}
	}
	try {
		return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType forEachWithType() {
	return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
}
private static StringBuilder appendString(Object arg0, Object arg1) {
	// Slot 19; returns a StringBuilder, but toString drops the result and keeps using its own
	// buffer.
	CallSiteLinker cell = CallSiteLinker.cells.get(19);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(19, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", appendStringType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(19, null, t);
			}
	}
	try {
		return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType appendStringType() {
	return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
}
private static String toStringOf(Object arg0) {
	// Slot 20, the last slot, which is why the cells array below has room for 21.
	CallSiteLinker cell = CallSiteLinker.cells.get(20);
	if (cell == null) {
		try {
			cell = CallSiteLinker.keep(20, CallSiteLinker.site((handle()), MethodHandles.lookup(), "", toStringOfType(), ""), null);
			} catch (LinkageError t) {
			cell = CallSiteLinker.keep(20, null, t);
			}
	}
	try {
		return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0);
	} catch (Throwable failure) {
		throw CallSiteLinker.pass(failure);
	}
}
private static MethodType toStringOfType() {
	return MethodType.methodType(String.class, new Class<?>[]{Object.class});
}
/**
 * Holds either a linked value or the LinkageError met while linking, never meant to be replaced
 * once stored; get() hides which one it is from callers.
 */
private static final class CallSiteLinker {
	final Object value;
	final LinkageError error;

	CallSiteLinker(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * One cell per helper, numbered 0 to 20; adding a helper needs a new index and a larger length
	 * here.
	 */
	static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(21);

	static CallSiteLinker keep(int point, Object value, LinkageError error) {
		// compareAndSet keeps only the first value stored, so threads racing to link the same slot
		// all go on with the same cell, which is why the stored cell is read back rather than the
		// new one returned.
		cells.compareAndSet(point, null, new CallSiteLinker(value, error));
		return cells.get(point);
	}

	Object get() {
		// A stored error is thrown again on every call, so a slot that once failed to link never
		// retries.
		if (error != null) throw error; else return value;
	}

	static Object site(final MethodHandle bootstrap, final Object... parameters) {
		try {
			// The bootstrap result must be a CallSite whose target type equals parameters[2], the
			// MethodType passed in; a mismatch is caught here instead of at invokeExact.
			final Object linker = bootstrap.invokeWithArguments(parameters);
			if (!(linker instanceof CallSite)) throw new ClassCastException();
			if (!(((CallSite) linker).getTarget().type().equals(parameters[2]))) throw new WrongMethodTypeException();
			return linker;
		} catch (Error error) {
			throw error;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	static Object constant(final MethodHandle bootstrap, final Object... parameters) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
		} catch (Error error) {
			throw error;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	static LinkageError failure(final ReflectiveOperationException t) {
		// A LinkageError already sitting as the cause is returned as it is; otherwise the
		// reflective exception is mapped to the matching error type, falling back to
		// IncompatibleClassChangeError, and its cause, or the exception itself when it has none,
		// is attached.
		if (t.getCause() instanceof LinkageError) return (LinkageError) t.getCause();
		LinkageError error = new IncompatibleClassChangeError(t.getMessage());
		if (t instanceof IllegalAccessException) error = new IllegalAccessError(t.getMessage());
		if (t instanceof NoSuchMethodException) error = new NoSuchMethodError(t.getMessage());
		if (t instanceof NoSuchFieldException) error = new NoSuchFieldError(t.getMessage());
		error.initCause((t.getCause() == null) ? t : t.getCause());
		return error;
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}}
