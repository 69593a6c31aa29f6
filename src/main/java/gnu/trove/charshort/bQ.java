/*
 * Wraps an inner iterator taken from the owner's map and turns each step into a Map.Entry of boxed
 * key and value. Raw key and value are boxed through two static helpers that dispatch via lazily
 * linked, cached call sites rather than direct calls. CallSiteLinker holds those links in a
 * three-slot atomic table: slot 0 for the key helper, slot 1 for the bootstrap handle, slot 2 for
 * the value helper. The bootstrap method rebuilds a class name, method name and descriptor from an
 * encoded string keyed by the call-site name, then binds the method.
 */
package gnu.trove.charshort;

import gnu.trove.a.bR;
import gnu.trove.a.bP;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bQ implements Iterator {

    /**
     * Created once in the constructor; every hasNext, remove and nextEntry call acts on this same
     * cursor, so they stay in step.
     */
    private final gnu.trove.d.M iterator;
    public final bP owner;

    /**
     * The owner must already hold its map in field a, because the constructor reads it at once to
     * get the cursor.
     */
    public bQ(bP owner) {
        this.owner = owner;
        iterator = this.owner.a.b.g();
    }

    // Keys and values equal to the map's "no entry" markers are reported as null.
    public Map.Entry<Integer, Character> nextEntry() {
        // The cursor is advanced before the raw key and value are read, so the reads describe the
        // entry just stepped to.
        iterator.c();
        int rawKey = iterator.a();
        // Keys other than the marker go through findKey, which links call-site slot 0 on first
        // use.
        Integer key = rawKey == this.owner.a.b.a() ? null : findKey(this.owner.a, rawKey);
        char rawValue = iterator.cA_();
        Character value = rawValue == this.owner.a.b.b() ? null : findValue(this.owner.a, rawValue);
        // The entry is built with value before key, matching the order bR's constructor takes.
        return new bR(this, value, key);
    }

    @Override
    public boolean hasNext() {
        // Delegates straight to the cursor, so no lookahead is kept here.
        return iterator.hasNext();
    }

    @Override
    public void remove() {
        // Removal is left to the cursor, which decides what happens if no entry has been returned
        // yet.
        iterator.remove();
    }

    @Override
    public Object next(){
      return nextEntry();
    }

    // Decodes the encoded class, method name and descriptor and binds the method as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup caller,
                                   String name,
                                   MethodType type,
                                   String dynamicPart) {
        // The loop body runs once; any exception inside it ends in BootstrapMethodError.
        Exception last = null;
        for (int retry = 0; retry < 1; retry++) {
            try {
                int d0 = 0, d1 = 0, d2 = 0, d3 = 0;
                int[] k = new int[4];
                {
                    char[] c = name.toCharArray();
                    // The name's first eight chars become four 32-bit key words, two chars each,
                    // with the odd index in the high half; a shorter name throws and fails the
                    // bootstrap.
                    k[0] = (int) c[1] << 16 | (int) c[0];
                    k[1] = (int) c[3] << 16 | (int) c[2];
                    k[2] = (int) c[5] << 16 | (int) c[4];
                    k[3] = (int) c[7] << 16 | (int) c[6];
                }
                char[] encoded = dynamicPart.toCharArray();
                for (int i = 0, l = encoded.length; i < l; i++) {
                    // At the start of every eight-char block the four state words get 48 more
                    // mixing rounds; they carry over between blocks, so each block uses a fresh
                    // keystream.
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            d2 += d0 + (d0 << 6 ^ d0 >> 8) + (k[r % 4] + r);
                            d0 += d2 + (d2 << 6 ^ d2 >> 8) + (k[r % 4] + r);
                            d3 += d1 + (d1 << 6 ^ d1 >> 8) + (k[r % 4] + r);
                            d1 += d3 + (d3 << 6 ^ d3 >> 8) + (k[r % 4] + r);
                        }
                    }
                    // Even positions take the high 16 bits of d0 or d1 and odd positions the low
                    // 16 bits of d2 or d3.
                    switch (i % 8) {
                        case 0: encoded[i] ^= (char) (d0 >> 16); break;
                        case 1: encoded[i] ^= (char) d2; break;
                        case 2: encoded[i] ^= (char) (d1 >> 16); break;
                        case 3: encoded[i] ^= (char) d3; break;
                        case 4: encoded[i] ^= (char) (d0 >> 16); break;
                        case 5: encoded[i] ^= (char) d2; break;
                        case 6: encoded[i] ^= (char) (d1 >> 16); break;
                        case 7: encoded[i] ^= (char) d3; break;
                    }
                }
                // Decoded layout: char 0 selects the lookup kind, char 1 is the class-name length
                // L, and the class name follows from index 2. For L=5 and a method-name length M=3
                // stored at index 7, the method name is chars 8–10 and the descriptor starts at
                // index 11.
                Class<?> callerClass = Class.forName(new String(encoded, 2, encoded[1]));
                MethodHandle temp;
                switch (encoded[0]) {
                    // The value 184 in char 0 selects a static lookup; any other value resolves an
                    // instance method.
                    case 184:
                        temp = caller.findStatic(
                                callerClass,
                                new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3,
                                                encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)),
                                        bQ.class.getClassLoader()));
                        break;
                    default:
                        temp = caller.findVirtual(
                                callerClass,
                                new String(encoded, encoded[1] + 3, encoded[encoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(encoded, encoded[1] + encoded[encoded[1] + 2] + 3,
                                                encoded.length - (encoded[1] + encoded[encoded[1] + 2] + 3)),
                                        bQ.class.getClassLoader()));
                }
                // asType adapts the found handle to the exact type the call site asked for, and
                // the constant site keeps that target for good.
                return new ConstantCallSite(temp.asType(type));
            }
            catch (Exception e) { last = e; }
        }
        throw new BootstrapMethodError();
    }

    private static Integer findKey(Object arg0, int arg1) {
        try {
            // invokeExact needs the handle's type to be exactly (Object,int)Integer, which keyType
            // supplies; call-site failures are rethrown unchanged via pass.
            return (Integer) site(0, keyType()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The first call for a slot links it; a LinkageError is stored as well, so later calls rethrow
     * the same error without relinking.
     */
    private static CallSite site(int cell, MethodType type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(cell);
        if (linker == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String encoded = "";
                Object made = CallSiteLinker.site(
                        target, caller, "", type, encoded);
                linker = CallSiteLinker.keep(cell, made, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(cell, null, error);
            }
        }
        // get either returns the stored call site or throws the stored error.
        return (CallSite) linker.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle of the static method in this class that has bootstrapType's
        // signature.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandle target = MethodHandles.lookup()
                    .findStatic(bQ.class, "", bootstrapType());
                linker = CallSiteLinker.keep(1, target, null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
                String.class, MethodType.class, String.class);
    }

    /**
     * Must match findKey's invokeExact shape exactly, or the call throws WrongMethodTypeException.
     */
    private static MethodType keyType() {
        return MethodType.methodType(Integer.class, Object.class, int.class);
    }

    private static Character findValue(Object arg0, char arg1) {
        try {
            // Same as findKey, but through slot 2 with the (Object,char)Character shape.
            return (Character) site(2, valueType()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType valueType() {
        return MethodType.methodType(Character.class, Object.class, char.class);
    }

    private static final class CallSiteLinker {

        /**
         * Three slots, one each for the key site, bootstrap handle and value site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker made = new CallSiteLinker(value, error);
            // Only the first writer for a slot wins; racing threads all return whatever was
            // stored, so every caller sees one result.
            cells.compareAndSet(cell, null, made);
            return cells.get(cell);
        }

        Object get() {
            if (error != null) { throw error; }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                // args[2] is the requested MethodType, so a site whose target type differs is
                // rejected.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first; the result is
                // then checked against the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is reused directly; otherwise the most specific matching error
            // is chosen, since each later check overrides the default.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }
                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }
                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }
                error.initCause(failure.getCause() == null ? failure : failure.getCause());
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The cast to T is erased, so a checked throwable escapes without being declared; the
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) error;
        }
    }
}
