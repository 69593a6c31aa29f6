/*
 * Keeps a doubly linked list whose elements are themselves the link nodes, so inserting or
 * removing rewires each node's a() and b() links in place instead of wrapping it. Head b, tail c
 * and count d_3 change together on every successful insert or removal, and positional inserts all
 * go through b(int, T), which picks a first, head, tail or middle case and uses a(int) to reach
 * the node at an index. Bulk methods walk a() links from b; some only read, while others unlink
 * every node and reset the list. Index error messages and one array allocation go through lazily
 * linked call sites that are cached in Linkage$ cells and bound by ei, which rebuilds a class, a
 * method name and a descriptor from an encoded recipe.
 */
package gnu.trove.e.b;

import gnu.trove.e.f;
import gnu.trove.g.aj;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSequentialList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The list holds raw Objects but treats every element as a T; add(Object) and add(int, Object)
 * cast without checking, so a value that is not a T fails when its links are used.
 */
public class u<T extends f<T>> extends AbstractSequentialList
        implements Externalizable {

    static final long a = 1L;

    /**
     * Node where every forward walk starts, following a() links; null whenever the list is empty.
     */
    protected T b;
    /**
     * Node where tail-side walks start, following b() links back; cleared together with b whenever
     * the count reaches zero.
     */
    protected T c;
    /**
     * Node count, changed by every insert and removal here; size() returns it directly, so it must
     * stay in step with the links.
     */
    protected int d_3 = 0;

    /**
     * Feeds nodes from b onward to the procedure and stops at the first false; an empty list
     * returns true without calling it.
     */
    public boolean a(aj<T> procedure) {
        T theNode = b;
        while (null != theNode) {
            if (!procedure.a(theNode)) {
                return false;
            }
            // The next node is read only after the procedure returns, so the procedure must not
            // unlink the node it is given.
            theNode = theNode.a();
        }
        return true;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);
        // Written after the format byte and before the two nodes; readExternal reads the same
        // fields in the same order.
        out.writeInt(d_3);
        out.writeObject(b);
        out.writeObject(c);
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();
        // The leading byte is read and ignored, and the count is taken as stored rather than
        // recounted from the links.
        d_3 = in.readInt();
        b = (T) in.readObject();
        c = (T) in.readObject();
    }

    /**
     * Inherited AbstractSequentialList operations that this class does not override go through the
     * iterator returned here.
     */
    @Override
    public ListIterator<T> listIterator(int index) {
        return new v(this, index);
    }

    @Override
    public int size() {
        // Returns the stored count in constant time; no links are walked.
        return d_3;
    }

    // Common methods

    public void a(int index, T node) {
        // Unlike b(int, T), this public path checks the range; index equal to size() is allowed
        // and means append.
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException(site$0(site$1(site$2(new StringBuilder(),
                    q$h.D("")), index)));
        }
        // Checking first means an out-of-range index throws before any link or the count changes.
        b(index, node);
    }

    /**
     * Appends at position d_3 and always returns true, as Collection.add expects.
     */
    public boolean a(T node) {
        b(d_3, node);
        return true;
    }

    /**
     * Prepends: index 0 takes the head case in b(int, T), or the first case when the list is
     * empty.
     */
    public void b(T node) {
        b(0, node);

    }

    /**
     * Appends by passing size(), which equals d_3, so b(int, T) takes its tail or first case.
     */
    public void c(T node) {
        b(size(), node);
    }

    /**
     * Unlinks every node so none keeps a reference into the chain, then resets b, c and the count;
     * an empty list only resets the count.
     */
    @Override
    public void clear() {
        T node, p;
        if (null != b) {
            // The walk starts at the second node, and each step nulls its predecessor's a() link
            // and its own b() link, which covers the links between every pair of neighbours.
            node = b.a();
            while (null != node) {
                p = node;
                node = node.a();
                // For a one-node list this loop never runs, and only b and c are dropped.
                p.b().a(null);
                p.b(null);
            }
            c = null;
            b = null;
        }
        d_3 = 0;
    }

    /**
     * Copies the nodes in order without unlinking them, so the list stays intact; the array is
     * sized from d_3.
     */
    @Override
    public Object[] toArray() {
        Object result[] = new Object[d_3];
        T node = b;
        int i = 0;
        while (null != node) {
            result[i++] = node;
            node = node.a();
        }
        return result;
    }

    /**
     * Like toArray but destructive: each node is stored, then both of its links are nulled, and
     * finally the list is emptied.
     */
    public Object[] a() {
        Object result[] = new Object[d_3];
        T node = b;
        T p;
        int i = 0;
        while (null != node) {
            result[i] = node;
            p = node;
            node = node.a();
            // The next node was read on the line above, so nulling this node's links does not cut
            // the walk short.
            p.a(null);
            p.b(null);
            i++;
        }
        d_3 = 0;
        b = c = null;
        return result;
    }

    /**
     * Fills the given array with the nodes while unlinking each one and empties the list; entries
     * past the node count in a larger array keep their old values.
     */
    public T[] a(T[] array) {
        int size = size();

        if (array.length < size) {
            // When the array is too short, a replacement of length size is made through two linked
            // call sites, one applied to the array's class and the other to that result and the
            // size.
            array = (T[]) site$3(site$4(array.getClass()), size);
        }
        T node = b;
        T p;
        int i = 0;
        while (null != node) {
            array[i] = node;
            p = node;
            node = node.a();
            p.a(null);
            p.b(null);
            i++;
        }
        // Count, head and tail are reset only after the walk, because the loop relies on b as its
        // starting point.
        d_3 = 0;
        b = c = null;
        return array;
    }

    /**
     * Compares by obj.equals(node), so matching follows obj's equals; a null obj on a non-empty
     * list throws NullPointerException.
     */
    @Override
    public boolean contains(Object obj) {
        T node = b;
        while (null != node) {
            if (obj.equals(node)) {
                return true;
            }
            node = node.a();
        }
        return false;
    }

    /**
     * Walks from whichever end is closer; a valid index satisfies 0 <= index < d_3.
     */
    public T a(int index) {
        if (index >= 0 && index < d_3) {
            T node;
            // With d_3 = 10, the midpoint d_3 >> 1 is 5: index 6 walks back from c through 9, 8,
            // 7, 6 in three steps, while index 5 walks forward five steps from b.
            if (index > (d_3 >> 1)) {
                // search from tail
                int i = d_3 - 1;
                node = c;
                while (i > index) {
                    node = node.b();
                    --i;
                }
            } else {
                // search from head
                int i = 0;
                node = b;
                while (i < index) {
                    node = node.a();
                    ++i;
                }
            }
            return node;
        } else {
            // The out-of-range message is built from the index and d_3 plus encoded text joined
            // through linked call sites.
            throw new IndexOutOfBoundsException(site$5(site$6(site$7(site$8(site$9(new StringBuilder(),
                    q$h.D("")), index), q$h.D("")), d_3)));
        }
    }

    public T b() {
        return b;
    }

    public T c() {
        return c;
    }

    /**
     * Returns the node's a() neighbour; the node must be non-null.
     */
    public T d(T node) {
        return node.a();
    }

    public T e(T node) {
        return node.b();
    }

    /**
     * Detaches and returns the head, or null on an empty list; the new head's b() link is cleared
     * so nothing points back at the removed node.
     */
    public T d() {
        T p = b;
        if (null == p) {
            return null;
        }
        // Read before any change, since b is overwritten below.
        T n = b.a();
        // disconnect node
        b.a(null);
        if (null != n) {
            n.b(null);
        }
        b = n;
        --d_3;
        // When the last node goes, c still points at it, so it is cleared here to keep b and c
        // both null.
        if (d_3 == 0) {
            c = null;
        }
        return p;
    }

    /**
     * Mirror of d() at the tail: detaches c, clears the new tail's a() link and empties b when the
     * count hits zero.
     */
    public T e() {
        T p = c;
        if (null == p) {
            return null;
        }
        T n = c.b();
        // disconnect node
        c.b(null);
        if (null != n) {
            n.a(null);
        }
        c = n;
        --d_3;
        if (d_3 == 0) {
            b = null;
        }
        return p;
    }

    /**
     * Core insert with no range check; callers must pass 0 <= index <= d_3, and the middle case
     * places node just before the node now at index.
     */
    protected void b(int index, T node) {
        // The empty case is tested first, so index 0 and index d_3 on an empty list both make node
        // the head and the tail.
        if (d_3 == 0) {
            // first
            c = b = node;
        } else if (index == 0) {
            // before head
            node.a(b);
            b.b(node);
            b = node;
        } else if (index == d_3) {
            // after tail
            c.a(node);
            node.b(c);
            c = node;
        } else {
            // Example: with three nodes and index 1, p is the node at 1 and n the node at 0, so
            // node ends up between them and becomes the new index 1.
            T p = a(index);
            T n = p.b();
            // In this branch index is between 1 and d_3 - 1, so p is never the head.
            if (null != n) {
                n.a(node);
            }
            node.b(n);
            node.a(p);
            p.b(node);
        }
        ++d_3;
    }

    /**
     * Unlinks a node using its own links and does not search the list; any object that is not an f
     * returns false with nothing changed.
     */
    @Override
    public boolean remove(Object obj) {
        if (obj instanceof f) {
            f node = (f) obj;
            T p = (T) node.b();
            T n = (T) node.a();
            // A node with no links at all is removed only when it is the head of a one-node list;
            // otherwise it is taken as not being in the list.
            if (null == n && null == p) {
                // single
                if (obj == b) {
                    // A lone node already has both links null, so only b and c need clearing.
                    b = c = null;
                } else {
                    return false;
                }
            } else if (null == n) {
                // tail
                node.b(null);
                p.a(null);
                c = p;
            } else if (null == p) {
                // head
                node.a(null);
                n.b(null);
                b = n;
            } else {
                // center
                // relink
                p.a(n);
                n.b(p);
                // disconnect
                node.a(null);
                node.b(null);
            }
            // Reached by every branch that removed a node; the false exit above returns before
            // this.
            --d_3;
            return true;
        }
        return false;
    }

    /**
     * Inserts node just before link; link equal to b prepends, and a null link means append at the
     * tail.
     */
    public void a(T link, T node) {
        if (link == b) {
            b(node);
        } else if (link == null) {
            c(node);
        } else {
            // Because link is not the head here, its b() neighbour is taken to be non-null and is
            // wired to node.
            T p = (T) link.b();
            node.a(link);
            p.a(node);
            node.b(p);
            link.b(node);
            ++d_3;
        }
    }

    /**
     * Mirror of the method above: inserts node just after link, where link equal to c appends and
     * a null link prepends.
     */
    public void b(T link, T node) {
        if (link == c) {
            c(node);
        } else if (link == null) {
            b(node);
        } else {
            // Link is not the tail here, so its a() neighbour exists and gets node as its new b()
            // link.
            T n = (T) link.a();
            node.b(link);
            node.a(n);
            link.a(node);
            n.b(node);
            ++d_3;
        }
    }

    // List>AbstractSequentialList interface
    @Override
    public void add(int index, Object obj) {
        // Routed through a(int, T), so the index check applies to List.add(int, Object).
        a(index, (T) obj);
    }

    @Override
    public Object get(int index) {
        return a(index);
    }

    @Override
    public boolean add(Object obj) {
        return a((T) obj);
    }

    /**
     * Bootstrap for the linked call sites: builds four salt words from the first eight chars of
     * name, decrypts recipe with a keystream from that salt, resolves the described method through
     * lookup and returns it fixed in a ConstantCallSite.
     */
    private static Object ei(MethodHandles.Lookup lookup, String name, MethodType type, String recipe) {
        char[] constants;
        int[] salt = new int[4];
        int f0 = 0, f1 = 0, f2 = 0, f3 = 0;
        Class caller = null;
        MethodHandle handle = null;
        try {
            // Initialisation section
            constants = name.toCharArray();
            // Two chars per salt word, the odd-position char in the high 16 bits and the even one
            // in the low 16; a name shorter than eight chars fails and becomes a
            // BootstrapMethodError.
            salt[0] = constants[1] << 16 | constants[0];
            salt[1] = constants[3] << 16 | constants[2];
            salt[2] = constants[5] << 16 | constants[4];
            salt[3] = constants[7] << 16 | constants[6];
            // Decoding section
            constants = recipe.toCharArray();
            // Each recipe char is XORed with one of the four state words, and the state advances
            // by 48 mixing rounds before every block of eight chars.
            for (int i = 0, length = constants.length; i < length; i++) {
                // Eight chars share one state: positions 0 and 4 use the same word, as do 1 and 5,
                // 2 and 6, and 3 and 7.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        f0 += f1 + ((f1 << 6) ^ (f1 >> 8)) + (salt[j % 4] + j);
                        f1 += f0 + ((f0 << 6) ^ (f0 >> 8)) + (salt[j % 4] + j);
                        f2 += f3 + ((f3 << 6) ^ (f3 >> 8)) + (salt[j % 4] + j);
                        f3 += f2 + ((f2 << 6) ^ (f2 >> 8)) + (salt[j % 4] + j);
                    }
                }
                // The ^= narrows to char, so only 16 bits apply: f1 >> 16 and f3 >> 16 contribute
                // their high halves, f0 and f2 their low halves.
                switch (i % 8) {
                    case 0:
                        constants[i] ^= f1 >> 16;
                        break;
                    case 1:
                        constants[i] ^= f0;
                        break;
                    case 2:
                        constants[i] ^= f3 >> 16;
                        break;
                    case 3:
                        constants[i] ^= f2;
                        break;
                    case 4:
                        constants[i] ^= f1 >> 16;
                        break;
                    case 5:
                        constants[i] ^= f0;
                        break;
                    case 6:
                        constants[i] ^= f3 >> 16;
                        break;
                    case 7:
                        constants[i] ^= f2;
                        break;
                }
            }
            // Resolves the class that owns the target method
            caller = Class.forName(new String(constants, 2, constants[1]));
            // After the class name comes one char giving the method name length, then the name,
            // and the remaining chars form the method descriptor; the case constant selects
            // findStatic and anything else selects findVirtual.
            switch (constants[0]) {
                case '\u00b8':
                    handle = lookup.findStatic(caller, new String(constants, constants[1] + 3,
                            constants[constants[1] + 2]), MethodType.fromMethodDescriptorString(new String(constants,
                            constants[1] + constants[constants[1] + 2] + 3, constants.length - (constants[1] +
                            constants[constants[1] + 2] + 3)), u.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(caller, new String(constants, constants[1] + 3,
                            constants[constants[1] + 2]), MethodType.fromMethodDescriptorString(new String(constants,
                            constants[1] + constants[constants[1] + 2] + 3, constants.length - (constants[1] +
                            constants[constants[1] + 2] + 3)), u.class.getClassLoader()));
                    break;
            }
            // Adapts the found handle to the call site's type so the exact-type check in
            // Linkage$.site can pass.
            handle = handle.asType(type);
        } catch (Exception ex) {
            // Any failure in decoding, resolution or adaptation ends here, and the original
            // exception is not attached.
            throw new BootstrapMethodError();
        }
        // A constant call site, so the target is bound once and never relinked.
        return new ConstantCallSite(handle);
    }

    /**
     * Every site$ method follows this pattern: link its own cell once, then invokeExact the cached
     * target with casts matching the declared call type.
     */
    private static String site$0(Object arg0) {
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) {
            try {
                // Bootstraps with the handle from handle$0, this class's lookup and type$1; a
                // LinkageError is stored too, so later calls rethrow it instead of retrying.
                linker = Linkage$.keep(0, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static argument and return types to equal the target type,
            // here (Object)String, which the cast and parameter supply.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Shared by every call site: caches in cell 1 a handle to a static method of this class whose
     * type is type$0.
     */
    private static MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                // A reflective failure is turned into the matching LinkageError by
                // Linkage$.failure, then cached like any other error.
                linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(u.class, "",
                        type$0()), null);
            } catch (ReflectiveOperationException e) {
                linker = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linker = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches ei's parameters and return type: (Lookup, String, MethodType, String)Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call type for single-argument String sites, used by cells 0 and 6.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as site$0 on cell 2 with type$2, taking an Object and an int; cells 7 and 9
     * reuse that type.
     */
    private static StringBuilder site$1(Object arg0, int arg1) {
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder site$2(Object arg0, Object arg1) {
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Used only by a(T[]) when its array is too short; cell 4 with an (Object, int)Object type.
     */
    private static Object site$3(Object arg0, int arg1) {
        Linkage$ linker = Linkage$.cells.get(4);
        if (linker == null) {
            try {
                linker = Linkage$.keep(4, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(4, null, e);
            }
        }
        try {
            // The cast to Object is needed so the call's static return type is exactly Object for
            // invokeExact.
            return (Object) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 5, applied to the array class in a(T[]); its Class result feeds site$3.
     */
    private static Class site$4(Object arg0) {
        Linkage$ linker = Linkage$.cells.get(5);
        if (linker == null) {
            try {
                linker = Linkage$.keep(5, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (Class) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Class.class, parameters);
    }

    private static String site$5(Object arg0) {
        Linkage$ linker = Linkage$.cells.get(6);
        if (linker == null) {
            try {
                linker = Linkage$.keep(6, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static StringBuilder site$6(Object arg0, int arg1) {
        Linkage$ linker = Linkage$.cells.get(7);
        if (linker == null) {
            try {
                linker = Linkage$.keep(7, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(7, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static StringBuilder site$7(Object arg0, Object arg1) {
        Linkage$ linker = Linkage$.cells.get(8);
        if (linker == null) {
            try {
                linker = Linkage$.keep(8, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(8, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static StringBuilder site$8(Object arg0, int arg1) {
        Linkage$ linker = Linkage$.cells.get(9);
        if (linker == null) {
            try {
                linker = Linkage$.keep(9, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(9, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static StringBuilder site$9(Object arg0, Object arg1) {
        Linkage$ linker = Linkage$.cells.get(10);
        if (linker == null) {
            try {
                linker = Linkage$.keep(10, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(10, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * One cached link result per cell: a value such as a call site or handle, or the LinkageError
     * that linking raised.
     */
    private static final class Linkage$ {

        /**
         * Eleven cells, indexed 0 to 10, one per site$ method plus cell 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(11);

        /**
         * Either value or error is set, and get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored, so threads racing to link the same cell all
         * end up with one shared entry.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure on every call, so a site that failed to link keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals the
         * requested MethodType in arguments[2].
         */
        static Object site(MethodHandle demander, Object... arguments) {
            try {
                Object self = demander.invokeWithArguments(arguments);
                if (!(self instanceof CallSite)) throw new ClassCastException();
                // Rejects a target whose type differs from the one requested, since the later
                // invokeExact would fail on it.
                if (!((CallSite) self).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return self;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Variant for constant-style bootstraps: requires a Lookup first parameter and at least
         * two parameters, then passes the bootstrap result through an identity handle of the class
         * in arguments[2].
         */
        static Object constant(MethodHandle demander, Object... arguments) {
            try {
                if (demander.type().parameterCount() < 2 ||
                        demander.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(demander.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError, using its cause directly when that
         * already is one.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            // The later checks override the default, so the most specific matching error type is
            // the one returned.
            if (roe instanceof IllegalAccessException) le = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) le = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) le = new NoSuchFieldError(roe.getMessage());
            // The cause is the exception's own cause when present, otherwise the exception itself.
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unchanged;
         * the RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

}
