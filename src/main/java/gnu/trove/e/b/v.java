/*
 * Iterates forward and backward over a doubly linked list of nodes held by a u, keeping a cursor
 * index, the node that next() will return, and the node returned last. Moving follows each node's
 * own links, while add and remove pass the list and nodes to targets reached through call sites
 * that are linked on first use by the bootstrap method bu and cached in Linkage$. set swaps the
 * last returned node with the given one by relinking neighbours. remove and set need a preceding
 * next() or previous(), and add or remove clears that state again.
 */
package gnu.trove.e.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class v implements ListIterator {
    /**
     * Backing list; its b field is read as the first node, c as the last and d_3 as the size.
     */
    final u a;
    /**
     * Node returned by the latest next() or previous(), or null after add, remove or construction.
     */
    private gnu.trove.e.f d;
    /**
     * Node the next call of next() returns, or null when the cursor sits at the end.
     */
    private gnu.trove.e.f c;
    /**
     * Cursor index, from 0 up to the list size; it is also the value of nextIndex().
     */
    private int b_3;

    public final void a(gnu.trove.e.f e) {
        // Clearing the last returned node makes a remove() or set() right after add() throw
        // IllegalStateException.
        this.d = null;
        // Counts the added element before the cursor, as ListIterator.add requires.
        ++this.b_3;
        if (this.a.d_3 == 0) {
            // With an empty list there is no neighbour, so only the list and the node go to the
            // call site; otherwise the cursor's next node, null at the end, goes too.
            site$0(this.a, e);// indy
        } else {
            site$1(this.a, this.c, e);// indy
        }
    }

    public final boolean hasNext() {
        // Compares the index against the size rather than testing the next node for null.
        return this.b_3 != this.a.d_3;
    }

    public final boolean hasPrevious() {
        return this.b_3 != 0;
    }

    public final gnu.trove.e.f a() {
        if (this.b_3 == this.a.d_3) {
            throw new NoSuchElementException();
        }
        // The returned node is remembered for remove() and set(), and then the cursor steps past
        // it.
        this.d = this.c;
        this.c = this.c.a();
        ++this.b_3;
        return this.d;
    }

    public final int nextIndex() {
        return this.b_3;
    }

    public final gnu.trove.e.f b() {
        if (this.b_3 == 0) {
            throw new NoSuchElementException();
        }
        // At the end the next node is null, so stepping back starts from the list's last node;
        // with size 3 and index 3 it returns that node and leaves index 2.
        if (this.b_3 == this.a.d_3) {
            this.d = this.c = this.a.c;
        } else {
            this.d = this.c = this.c.b();
        }
        --this.b_3;
        return this.d;
    }

    public final int previousIndex() {
        return this.b_3 - 1;
    }

    public final void remove() {
        if (this.d == null) {
            throw new IllegalStateException(q$h.D(""));
        }
        // After next() the removed node lies before the cursor, so the index drops; after
        // previous() it equals the next node and the index stays. For A,B,C, next() gives A at
        // index 1, and remove() brings it back to 0.
        if (this.d != this.c) {
            --this.b_3;
        }
        // The successor is read before the unlinking call; after previous() it takes the removed
        // node's place as the next node.
        this.c = this.d.a();
        site$2(this.a, this.d);// indy
        this.d = null;
    }

    public final void b(gnu.trove.e.f e) {
        if (this.d == null) {
            throw new IllegalStateException();
        }
        // Swaps the last returned node with e in place, then records e as the last returned node.
        this.a(this.d, e);
        this.d = e;
    }

    /**
     * Exchanges the positions of two nodes by rewiring both of them and their neighbours, then
     * repoints every reference that held either node: list ends, the last returned node and the
     * next node.
     */
    private void a(gnu.trove.e.f first, gnu.trove.e.f second) {
        gnu.trove.e.f p1 = first.b();
        gnu.trove.e.f n1 = first.a();
        gnu.trove.e.f p2 = second.b();
        gnu.trove.e.f n2 = second.a();
        // first directly precedes second. For A,B,C,D with first B and second C, A links to C, C
        // to B and B to D, giving A,C,B,D.
        if (n1 == second) {
            if (p1 != null) {
                p1.a(second);
            }
            second.b(p1);
            second.a(first);
            first.b(second);
            first.a(n2);
            if (n2 != null) {
                n2.b(first);
            }
        } else if (n2 == first) {
            if (p2 != null) {
                p2.a(first);
            }
            second.b(first);
            second.a(n1);
            first.b(p2);
            first.a(second);
            if (n1 != null) {
                n1.b(second);
            }
        } else {
            // Non-adjacent nodes each take the other's old neighbours; a node with null links in
            // both directions leaves the other detached with null links.
            first.a(n2);
            first.b(p2);
            if (p2 != null) {
                p2.a(first);
            }
            if (n2 != null) {
                n2.b(first);
            }
            second.a(n1);
            second.b(p1);
            if (p1 != null) {
                p1.a(second);
            }
            if (n1 != null) {
                n1.b(second);
            }
        }
        // Swaps the end fields so the list's first and last nodes stay correct.
        if (this.a.b == first) {
            this.a.b = second;
        } else if (this.a.b == second) {
            this.a.b = first;
        }
        if (this.a.c == first) {
            this.a.c = second;
        } else if (this.a.c == second) {
            this.a.c = first;
        }
        // The iterator's own references follow the nodes, so they keep pointing at the same
        // positions.
        if (this.d == first) {
            this.d = second;
        } else if (this.d == second) {
            this.d = first;
        }
        if (this.c == first) {
            this.c = second;
        } else if (this.c == second) {
            this.c = first;
        }
    }

    v(u list, int n) {
        this.a = list;
        this.b_3 = 0;
        // Valid positions run from 0 to the size; the size itself places the cursor at the end
        // with no next node.
        if (n < 0 || n > list.d_3) {
            throw new IndexOutOfBoundsException();
        }
        this.b_3 = n;
        if (n == 0) {
            this.c = list.b;
        } else if (n == list.d_3) {
            this.c = null;
        } else if (n < list.d_3 >> 1) {
            this.c = list.b;
            int n2 = 0;
            while (n2 < n) {
                this.c = this.c.a();
                ++n2;
            }
        } else {
            int n3 = list.d_3 - 1;
            this.c = list.c;
            while (n3 > n) {
                this.c = this.c.b();
                --n3;
            }
        }
    }

    /**
     * The object is cast to the node type, so any other object throws ClassCastException.
     */
    public void add(Object object) {
        this.a((gnu.trove.e.f)object);
    }

    public void set(Object object) {
        this.b((gnu.trove.e.f)object);
    }

    public Object previous() {
        return this.b();
    }

    public Object next() {
        return this.a();
    }

    // Decodes the call site descriptor and resolves it to a constant call site.
    private static Object bu(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor) {
        int unused = 0;
        Object unusedValue = null;
        int done = 0;
        Exception failure = null;

        // done is set to 2 before any work, so the body runs once and any exception ends the loop.
        while (done == 0) {
            MethodHandle resolved;
            try {
                done = 2;
                // Packs the first eight characters of the name into four ints, the odd-indexed
                // character in each pair taking the high 16 bits.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // The descriptor characters are decoded in place with states derived from that
                // key.
                char[] chars = descriptor.toCharArray();
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int length = chars.length;

                for (int i = 0; i < length; ++i) {
                    int round;
                    int slot;
                    // Every eighth character the four states are re-mixed for 48 rounds, each
                    // round using key word round % 4.
                    if (i % 8 == 0) {
                        for (round = 0; round <= 47; ++round) {
                            slot = round % 4;
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[slot] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[slot] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[slot] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[slot] + round);
                        }
                    }

                    // The eight positions cycle through the four states, alternating the high 16
                    // bits of state0 and state2 with the low 16 bits of state1 and state3.
                    switch(i % 8) {
                        case 0:
                            chars[i] = (char)(chars[i] ^ state0 >> 16);
                            break;
                        case 1:
                            chars[i] = (char)(chars[i] ^ state1);
                            break;
                        case 2:
                            chars[i] = (char)(chars[i] ^ state2 >> 16);
                            break;
                        case 3:
                            chars[i] = (char)(chars[i] ^ state3);
                            break;
                        case 4:
                            chars[i] = (char)(chars[i] ^ state0 >> 16);
                            break;
                        case 5:
                            chars[i] = (char)(chars[i] ^ state1);
                            break;
                        case 6:
                            chars[i] = (char)(chars[i] ^ state2 >> 16);
                            break;
                        case 7:
                            chars[i] = (char)(chars[i] ^ state3);
                    }
                }

                // Decoded layout: char 0 selects the lookup kind and char 1 gives the owner name
                // length L, with the name at 2 to L+1. Char L+2 gives the member name length M,
                // the name starts at L+3, and the method descriptor runs from L+3+M to the end.
                // With L=5 and M=3, the name sits at 8 to 10 and the descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                // Value 184 resolves a static method; any other value resolves a virtual one.
                switch(chars[0]) {
                    case 184:
                        resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), v.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), v.class.getClassLoader()));
                }

                MethodHandle handle = resolved;
                // The handle is adapted to the call site's type, and the constant site fixes that
                // target for good.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                failure = e;
            }
        }

        Exception lastFailure = failure;
        // Any failure while resolving surfaces as BootstrapMethodError.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first call, then invokes its target with the list and node; a stored linkage
     * error is rethrown on every call.
     */
    private static boolean site$0(Object receiver, Object argument) {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to the static method on v with the bootstrap signature; reflective
     * failures are stored as the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(v.class, "", type$0()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Bootstrap signature: lookup, name, call-site type and descriptor, returning Object.
     */
    private static MethodType type$0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type taking two objects and returning boolean.
     */
    private static MethodType type$1() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Same scheme as site$0 using slot 2, passing list, neighbour node and new node.
     */
    private static void site$1(Object receiver, Object first, Object second) {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Call-site type taking three objects and returning nothing.
     */
    private static MethodType type$2() {
        Class[] parameters = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same scheme using slot 3 for removal of a node.
     */
    private static boolean site$2(Object receiver, Object argument) {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error linking produced.
     */
    private static final class Linkage$ {
        /**
         * Slots: 0 and 3 for the two-argument sites, 1 for the bootstrap handle, 2 for the
         * three-argument site.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, so racing threads all read back the
            // same entry.
            cells.compareAndSet(cell, (Object)null, new Linkage$(value, error));
            return (Linkage$)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested call-site type; a result that is not a CallSite, or whose
         * target type differs, is wrapped in BootstrapMethodError with other non-Error throwables.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstrap handles whose first of at least two parameters is a Lookup,
         * converting the result to the class given in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    return result;
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception kind picks the error
         * class, and the cause chain points at the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * The unchecked generic cast lets any Throwable, checked ones included, propagate
         * unchanged from methods that declare none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
