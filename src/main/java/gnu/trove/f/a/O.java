/*
 * An abstract Set view over a backing object K that supports lookup, removal and iteration but not
 * insertion. Membership and removal are handed to the subclass methods b and a. Clear, size,
 * isEmpty and the building of typed arrays go through method handles that are linked lazily at
 * runtime. On first use, each helper runs the private bootstrap through CallLinker.link, which
 * deciphers a descriptor, resolves a static or virtual method and caches the resulting call site,
 * or the LinkageError, in one slot of a shared six-slot array. Later calls reuse that cell, so a
 * failed link rethrows the same error each time.
 */
package gnu.trove.f.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

abstract class O<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {


    /**
     * Backing object passed as the receiver to the linked clear, size and isEmpty handles; set
     * once in the constructor.
     */
    final K b;


    O (K backing) {
        super();
        this.b = backing;
    }


    @Override
    public boolean contains (Object key) {
        // The cast to E is erased at runtime, so a key of the wrong type reaches b unchanged and
        // the subclass decides how to treat it.
        return b((E) key);
    }


    @Override
    public boolean remove (Object key) {
        // Same erased cast as contains; the subclass method a decides whether anything was
        // removed.
        return a((E) key);
    }


    /**
     * Returns if the set holds the specified element.
     */

    public abstract boolean b (E element);


    @Override
    public void clear () {
        // Goes through the call site cached in slot 0 of CallLinker.cells.
        invokeClear(b);
    }


    /**
     * Inserts an element into the set. Not supported: always throws an exception.
     */

    @Override
    public boolean add (E e) {
        throw new UnsupportedOperationException();
    }


    @Override
    public int size () {
        return invokeSize(b);
    }


    @Override
    public Object[] toArray () {
        // Sized from size() before iterating; an iterator yielding more elements than size()
        // reports would overrun this array.
        Object[] elements = new Object[size()];
        int k = 0;
        for ( final Iterator<E> i = iterator(); i.hasNext(); k++ ) {
            elements[k] = i.next();
        }
        return elements;
    }


    @Override
    public <T> T[] toArray (T[] elements) {
        int size = size();
        if ( elements.length < size ) {
            // When the caller's array is too short, a new array with the same component type is
            // made through slot 4 (component type) and slot 3 (array creation); a String[0] passed
            // for a 3-element set yields a new String[3].
            Class<?> type = invokeComponentType(elements.getClass());
            elements = (T[]) (Object[]) invokeNewArray(type, size);
        }
        int k = 0;
        // The loop is bounded by size rather than hasNext, so it assumes the iterator yields at
        // least size elements.
        for ( final Iterator<E> i = iterator(); k < size; k++ ) {
            elements[k] = (T) i.next();
        }
        // A null right after the last element marks the end when the array is larger; with length
        // 5 and size 3, elements[3] is set to null.
        if ( elements.length > size ) {
            elements[size] = null;
        }
        return elements;
    }


    @Override
    public boolean isEmpty () {
        return invokeIsEmpty(b);
    }


    @Override
    public boolean addAll (Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean retainAll (Collection<?> c) {
        // Elements are removed through the iterator, so the subclass iterator must support remove;
        // an empty collection c removes every element and returns true if the set was non-empty.
        boolean changed = false;
        for ( final Iterator<E> i = iterator(); i.hasNext(); ) {
            E e = i.next();
            if ( !c.contains(e) ) {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Deletes an element from the set and returns if the deletion actually took
     * place.
     */

    public abstract boolean a (E e);


    /**
     * Deciphers the call-site descriptor with a key taken from the method name
     * and links it to a static or virtual method.
     */

    private static Object bootstrap (MethodHandles.Lookup lookup,
            String method, MethodType methodType, String ciphered)
    {
        // attempt starts at 0 so the body runs, and is set to 2 immediately, so an exception
        // followed by continue ends the loop and falls through to the BootstrapMethodError.
        int attempt = 0;
        Exception error = null;
        while ( attempt == 0 ) {
            MethodHandle handle;
            try {
                attempt = 2;
                int k = 0;
                int h = 0;
                int e = 0;
                int g = 0;
                // The key is packed from the first eight chars of the method name, two per int
                // with the odd-indexed char in the upper 16 bits; chars 'a' (0x61) and 'b' (0x62)
                // give key[0] = 0x00620061. Names shorter than eight chars throw and end in
                // BootstrapMethodError.
                int[] key = new int[4];
                final char[] keyChars = method.toCharArray();
                key[0] = ( keyChars[1] << 16 ) | keyChars[0];
                key[1] = ( keyChars[3] << 16 ) | keyChars[2];
                key[2] = ( keyChars[5] << 16 ) | keyChars[4];
                key[3] = ( keyChars[7] << 16 ) | keyChars[6];
                char[] chars = ciphered.toCharArray();
                int length = chars.length;
                for ( int i = 0; i < length; i++ ) {
                    // At the start of every block of eight chars, 48 mixing rounds advance the
                    // four state words k, h, e and g; their values carry over from block to block.
                    if ( i % 8 == 0 ) {
                        for ( int round = 0; round <= 47; round++ ) {
                            h += k + ( ( k << 6 ) ^ ( k >> 8 ) ) + ( key[round % 4] + round );
                            k += h + ( ( h << 6 ) ^ ( h >> 8 ) ) + ( key[round % 4] + round );
                            g += e + ( ( e << 6 ) ^ ( e >> 8 ) ) + ( key[round % 4] + round );
                            e += g + ( ( g << 6 ) ^ ( g >> 8 ) ) + ( key[round % 4] + round );
                        }
                    }
                    // Each char is XORed with a 16-bit slice of state: positions 0 and 4 use the
                    // high half of k, 1 and 5 the low half of h, 2 and 6 the high half of e, 3 and
                    // 7 the low half of g, since the compound assignment keeps only the low 16
                    // bits.
                    switch ( i % 8 ) {
                    case 0:
                        chars[i] ^= k >> 16;
                        break;
                    case 1:
                        chars[i] ^= h;
                        break;
                    case 2:
                        chars[i] ^= e >> 16;
                        break;
                    case 3:
                        chars[i] ^= g;
                        break;
                    case 4:
                        chars[i] ^= k >> 16;
                        break;
                    case 5:
                        chars[i] ^= h;
                        break;
                    case 6:
                        chars[i] ^= e >> 16;
                        break;
                    case 7:
                        chars[i] ^= g;
                        break;
                    default:
                        break;
                    }
                }
                // The deciphered text has this layout: char 0 selects the lookup kind, char 1 is
                // the owner-name length followed by the owner name, then one length char and the
                // method name, and all remaining chars form the descriptor. If chars[1] is 5, the
                // owner is chars 2 to 6, its name length sits at chars[7] and the name starts at
                // 8.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch ( chars[0] ) {
                // Char 0xB8 selects a static lookup; any other value selects a virtual lookup,
                // whose receiver becomes the first handle parameter.
                case '\u00b8':
                    found = lookup.findStatic(owner,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars,
                                    chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            O.class.getClassLoader()));
                    break;
                default:
                    found = lookup.findVirtual(owner,
                            new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars,
                                    chars[1] + chars[chars[1] + 2] + 3,
                                    chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            O.class.getClassLoader()));
                    break;
                }
                // asType adapts the resolved handle to the requested call-site type, for example
                // widening the receiver to Object; a mismatch throws and is caught above.
                handle = found.asType(methodType);
            } catch (Exception failure) {
                error = failure;
                continue;
            }
            // A ConstantCallSite fixes the target, so a site is linked only once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }


    private static void invokeClear (Object receiver) {
        // Slot 0 caches clear's call site; if two threads race, keep makes both use whichever cell
        // was stored first.
        CallLinker cell = CallLinker.cells.get(0);
        if ( cell == null ) {
            try {
                cell = CallLinker.keep(0, CallLinker.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError error) {
                // A link failure is cached as well, so every later clear rethrows the same error
                // without linking again.
                cell = CallLinker.keep(0, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver);
            return;
        } catch (Throwable error) {
            // pass rethrows any throwable, checked ones included, without wrapping it.
            throw CallLinker.pass(error);
        }
    }


    private static MethodHandle bootstrapHandle () {
        // Slot 1 caches the bootstrap handle itself, shared by the four invoke helpers.
        CallLinker c = CallLinker.cells.get(1);
        if ( c == null ) {
            try {
                c = CallLinker.keep(1,
                        MethodHandles.lookup().findStatic(O.class, "",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so the cell can
                // hold them.
                c = CallLinker.keep(1, null, CallLinker.failure(error));
            } catch (LinkageError error) {
                c = CallLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) c.get();
    }


    private static MethodType bootstrapType () {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class,
                String.class, MethodType.class, String.class };
        // Matches the bootstrap signature: (Lookup, String, MethodType, String) returning Object.
        return MethodType.methodType(Object.class, parameters);
    }


    private static MethodType clearType () {
        final Class<?>[] parameters = new Class[] { Object.class };
        return MethodType.methodType(void.class, parameters);
    }


    private static int invokeSize (Object receiver) {
        CallLinker c = CallLinker.cells.get(2);
        if ( c == null ) {
            try {
                c = CallLinker.keep(2, CallLinker.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError error) {
                c = CallLinker.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the exact call type, and the int cast keeps it at (Object)int, as
            // sizeType declares.
            return (int) ((CallSite) c.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }


    private static MethodType sizeType () {
        final Class<?>[] parameters = new Class[] { Object.class };
        return MethodType.methodType(int.class, parameters);
    }


    private static Object invokeNewArray (Object type, int length) {
        CallLinker c = CallLinker.cells.get(3);
        if ( c == null ) {
            try {
                c = CallLinker.keep(3, CallLinker.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", newArrayType(), ""), null);
            } catch (LinkageError error) {
                c = CallLinker.keep(3, null, error);
            }
        }
        try {
            // The redundant Object cast keeps the invokeExact return type at Object, matching
            // (Object, int)Object from newArrayType.
            return (Object) ((CallSite) c.get()).getTarget().invokeExact(type, length);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }


    private static MethodType newArrayType () {
        final Class<?>[] parameters = new Class[] { Object.class, int.class };
        return MethodType.methodType(Object.class, parameters);
    }


    private static Class invokeComponentType (Object arrayClass) {
        CallLinker c = CallLinker.cells.get(4);
        if ( c == null ) {
            try {
                c = CallLinker.keep(4, CallLinker.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", componentType(), ""), null);
            } catch (LinkageError error) {
                c = CallLinker.keep(4, null, error);
            }
        }
        try {
            // The Class cast makes the call type (Object)Class, as componentType declares.
            return (Class) ((CallSite) c.get()).getTarget().invokeExact(arrayClass);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }


    private static MethodType componentType () {
        final Class<?>[] parameters = new Class[] { Object.class };
        return MethodType.methodType(Class.class, parameters);
    }


    private static boolean invokeIsEmpty (Object receiver) {
        CallLinker c = CallLinker.cells.get(5);
        if ( c == null ) {
            try {
                c = CallLinker.keep(5, CallLinker.link(bootstrapHandle(),
                        MethodHandles.lookup(), "", emptyType(), ""), null);
            } catch (LinkageError error) {
                c = CallLinker.keep(5, null, error);
            }
        }
        try {
            // The boolean cast makes the call type (Object)boolean, as emptyType declares.
            return (boolean) ((CallSite) c.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw CallLinker.pass(error);
        }
    }


    private static MethodType emptyType () {
        final Class<?>[] parameters = new Class[] { Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }


    private static final class CallLinker {

        /**
         * Slots: 0 clear, 1 bootstrap handle, 2 size, 3 new array, 4 component type, 5 isEmpty;
         * keep fills each slot at most once.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<CallLinker>(6);

        final Object value;
        /**
         * When error is non-null, get throws it instead of returning value.
         */
        final LinkageError error;

        CallLinker (Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinker keep (int i, Object value, LinkageError error) {
            // Only the first compareAndSet from null succeeds; rereading the slot makes losing
            // threads return the winner's cell.
            cells.compareAndSet(i, null, new CallLinker(value, error));
            return cells.get(i);
        }

        Object get () {
            if ( error != null ) {
                throw error;
            } else {
                return value;
            }
        }

        static Object link (MethodHandle bootstrap, Object... arguments) {
            try {
                // Runs the bootstrap with (lookup, name, type, descriptor) and accepts only a
                // CallSite whose target type equals the requested type in arguments[2].
                final Object callSite = bootstrap.invokeWithArguments(arguments);
                if ( !(callSite instanceof CallSite) ) {
                    throw new ClassCastException();
                } else if ( !((CallSite) callSite).getTarget().type()
                        .equals(arguments[2]) ) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                // Errors propagate unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant (MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is then passed through identity for the class in arguments[2], so a result of
                // another class fails that conversion.
                if ( (bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) ) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                            bootstrap.invokeWithArguments(arguments)
                    );
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure (ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is. Otherwise the error type
            // follows the exception type, defaulting to IncompatibleClassChangeError, so
            // NoSuchMethodException becomes NoSuchMethodError with the same message.
            if ( exception.getCause() instanceof LinkageError ) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if ( exception instanceof IllegalAccessException ) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if ( exception instanceof NoSuchMethodException ) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if ( exception instanceof NoSuchFieldException ) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                // The new error's cause is the exception's own cause when it has one, otherwise
                // the exception itself.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass (Throwable error)
                throws T {
            // T is inferred as RuntimeException at the call sites, so checked throwables escape
            // undeclared; the method never returns, and its return type lets callers write throw.
            throw (T) error;
        }

    }

}
