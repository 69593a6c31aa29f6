/*
 * Iterates the byte set held by the owner backwards, slot by slot, skipping slots whose entry is
 * either of two marker objects and returning the byte stored at the same index in a parallel
 * array. A count read at construction is compared against the structure on every step and on
 * remove, which throws ConcurrentModificationException when they differ. The structure's internals
 * are reached only through the static helpers below. Each helper links a call site once per slot
 * index, caches it in the shared LinkageCell array and invokes its target.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.hX;
import gnu.trove.c.a.H;
import gnu.trove.c.a.aa;
import gnu.trove.d.g;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hZ
implements g {

    /**
     * Underlying structure captured at construction; every static helper receives this reference.
     */
    protected H a;

    final hX d;

    /**
     * Current slot index, starting at the capacity read in the constructor and moving toward zero;
     * it becomes -1 once no slots remain.
     */
    protected int c;
    /**
     * Expected count, compared with the structure's current value before each step and before each
     * remove.
     */
    protected int b;

    public hZ(hX owner) {
        this.d = owner;
        this.a = owner.b;
        this.b = modCountOf(a);
        this.c = capacityOf(a);
    }

    /**
     * Probes for the next occupied slot without moving the cursor, so repeated calls return the
     * same answer.
     */
    public boolean hasNext() {
        return c() >= 0;
    }

    /**
     * Moves the cursor to the next occupied slot, then reads the byte stored at that same index.
     */
    public byte a() {
        b();
        return this.d.b.b[this.c];
    }

    /**
     * Removes the element last returned; the count must still match, or it throws before anything
     * is changed.
     */
    public void remove() {
        if (b != unusedCount(a))
            throw new ConcurrentModificationException();

        // setRemoving(false) always runs, even when removeAt throws
        try {
            beginRemove(a);
            removeAt(this.d.b, this.c);
        } finally {
            setRemoving(a, false);
        }

        // The removal lowers the structure's count by one, so the snapshot drops too and later
        // checks still match.
        b--;
    }

    /**
     * Commits the probe's result to the cursor; a negative index means the slots are exhausted.
     */
    protected final void b() {
        c = c();
        if (c < 0)
            throw new NoSuchElementException();
    }

    /**
     * Returns the index of the nearest slot below the cursor that holds neither marker, or -1.
     */
    protected final int c() {
        if (b != countOf(a))
            throw new ConcurrentModificationException();

        // walks backwards past slots holding either marker value
        Object[] set = this.d.b.d;
        // Example: with c=5, a marker at 4 and a value at 3, i becomes 4 and is skipped, then 3 is
        // returned. If every slot is a marker, the test at i=0 fails and i ends at -1.
        int i = c;
        while (i-- > 0 && (set[i] == aa.p_2 ||
            set[i] == aa.e));
        return i;
    }

/**
 * Bootstrap method that builds a constant call site. It turns data into a member reference by XOR
 * with a keystream seeded from the characters of name, resolves the class, member and descriptor,
 * and adapts the handle to the requested type.
 */
private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
MethodHandle mh;
try {
int state = 0, g = 0, h = 0, i = 0;
final char[] key = name.toCharArray();
final int[] iv = new int[4];
// Each of the four seed ints packs two chars of name: the odd-index char in the high 16 bits and
// the even-index char in the low bits.
for (int x=0;x<iv.length;x++)
iv[x] = (key[(x << 1) + 1] << 16) | key[x << 1];
final char[] dat = data.toCharArray();
for (int x=0,y=dat.length;x<y;x++) {
// The four state ints are remixed over 48 rounds before every block of 8 chars, so each block is
// XORed with fresh values.
if (x%8==0) {
for (int round=0;round<6*8;round++) {
g += (state + (((state << 6) ^ (state >> 8))) + (iv[round % 4] + round));
state += (g + (((g << 6) ^ (g >> 8))) + (iv[round % 4] + round));
i += (h + (((h << 6) ^ (h >> 8))) + (iv[round % 4] + round));
h += (i + (((i << 6) ^ (i >> 8))) + (iv[round % 4] + round));
}
}
switch (x%8) {
case 0: dat[x] ^= state >> 16; break;
case 1: dat[x] ^= g; break;
case 2: dat[x] ^= h >> 16; break;
case 3: dat[x] ^= i; break;
case 4: dat[x] ^= state >> 16; break;
case 5: dat[x] ^= g; break;
case 6: dat[x] ^= h >> 16; break;
case 7: dat[x] ^= i; break;
}
}
// Decoded layout: dat[1] is the class-name length and the name starts at index 2. For example,
// with dat[1]=3 the name fills chars 2 to 4, its member-name length is dat[5], the member name
// starts at 6, and the descriptor runs to the end.
Class<?> cl = Class.forName(new String(dat, 2, dat[1]));
MethodHandle target;
// A kind value of 184 selects a static lookup; any other value selects a virtual one.
switch (dat[0]) {
case 184:
target = lookup.findStatic(cl, new String(dat, dat[1] + 3, dat[dat[1] + 2]), MethodType.fromMethodDescriptorString(new String(dat, dat[1] + dat[dat[1] + 2] + 3, dat.length - (dat[1] + dat[dat[1] + 2] + 3)), hZ.class.getClassLoader()));
break;
default:
target = lookup.findVirtual(cl, new String(dat, dat[1] + 3, dat[dat[1] + 2]), MethodType.fromMethodDescriptorString(new String(dat, dat[1] + dat[dat[1] + 2] + 3, dat.length - (dat[1] + dat[dat[1] + 2] + 3)), hZ.class.getClassLoader()));
break;
}
// Any failure during lookup or adaptation is reported as a BootstrapMethodError without a cause.
mh = target.asType(type);
} catch (Exception ex) {
throw new BootstrapMethodError();
}
return new ConstantCallSite(mh);
}

/**
 * Links slot 0 on first use, then invokes the cached target with the structure and returns its
 * int.
 */
private static int modCountOf(Object arg) {
LinkageCell linked = LinkageCell.cells.get(0);
if (linked == null) {
try {
linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intAccessorType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(0, null, linkageError);
}
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

/**
 * Slot 1 caches the bootstrap handle itself. A failed lookup is stored as a LinkageError, so every
 * later call rethrows the same error.
 */
private static MethodHandle bootstrapHandle() {
LinkageCell linked = LinkageCell.cells.get(1);
if (linked == null) {
try {
linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(hZ.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException linkageError) {
linked = LinkageCell.keep(1, null, LinkageCell.failure(linkageError));
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(1, null, linkageError);
}
}
return (MethodHandle)linked.get();
}

private static MethodType bootstrapType() {
Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
return MethodType.methodType(Object.class, params);
}

private static MethodType intAccessorType() {
Class<?>[] params = {Object.class};
return MethodType.methodType(int.class, params);
}

private static int capacityOf(Object arg) {
LinkageCell linked = LinkageCell.cells.get(2);
if (linked == null) {
try {
linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intAccessorType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(2, null, linkageError);
}
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

private static int unusedCount(Object arg) {
LinkageCell linked = LinkageCell.cells.get(3);
if (linked == null) {
try {
linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intAccessorType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(3, null, linkageError);
}
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

/**
 * Slot 4 uses a void target; remove calls it before removing the element.
 */
private static void beginRemove(Object arg) {
LinkageCell linked = LinkageCell.cells.get(4);
if (linked == null) {
try {
linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidAccessorType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(4, null, linkageError);
}
}
try {
((CallSite)linked.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

private static MethodType voidAccessorType() {
Class<?>[] params = {Object.class};
return MethodType.methodType(void.class, params);
}

/**
 * Slot 5 passes the structure and the slot index to a void target that performs the removal.
 */
private static void removeAt(Object arg0, int arg1) {
LinkageCell linked = LinkageCell.cells.get(5);
if (linked == null) {
try {
linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidIndexType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(5, null, linkageError);
}
}
try {
((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

private static MethodType voidIndexType() {
Class<?>[] params = {Object.class, int.class};
return MethodType.methodType(void.class, params);
}

/**
 * Slot 6 clears the removing flag; remove calls it in a finally block.
 */
private static void setRemoving(Object arg0, boolean arg1) {
LinkageCell linked = LinkageCell.cells.get(6);
if (linked == null) {
try {
linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidBooleanType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(6, null, linkageError);
}
}
try {
((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

private static MethodType voidBooleanType() {
Class<?>[] params = {Object.class, boolean.class};
return MethodType.methodType(void.class, params);
}

private static int countOf(Object arg) {
LinkageCell linked = LinkageCell.cells.get(7);
if (linked == null) {
try {
linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intAccessorType(), ""), null);
} catch (LinkageError linkageError) {
linked = LinkageCell.keep(7, null, linkageError);
}
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw LinkageCell.pass(ex);
}
}

private static final class LinkageCell {
/**
 * One cell per helper slot, holding either a linked value or the LinkageError that linking
 * produced.
 */
static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(8);
final Object value;
final LinkageError error;
LinkageCell(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
/**
 * Only the first cell stored for an index is kept; a thread that loses the race gets the winner's
 * cell, so all callers share one result.
 */
static LinkageCell keep(int index, Object value, LinkageError error) {
cells.compareAndSet(index, null, new LinkageCell(value, error));
return cells.get(index);
}
Object get() {
if (error != null) {
throw error;
}
return value;
}
/**
 * Runs the bootstrap and accepts its result only if it is a CallSite whose target type equals the
 * requested type in args[2]. Errors propagate unchanged and any other throwable is wrapped in a
 * BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... args) {
try {
Object made = (Object)bootstrap.invokeWithArguments(args);
if (!(made instanceof CallSite)) {
throw new ClassCastException();
}
if (!((CallSite)made).getTarget().type().equals(args[2])) {
throw new WrongMethodTypeException();
}
return made;
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}
/**
 * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its result
 * through the identity of the class in args[2], so a value of the wrong type fails at the cast.
 */
static Object constant(MethodHandle bootstrap, Object... args) {
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return (Object)MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}
/**
 * Maps a reflective exception to the matching LinkageError subtype and defaults to
 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
 */
static LinkageError failure(ReflectiveOperationException thrown) {
if (thrown.getCause() instanceof LinkageError) {
return (LinkageError)thrown.getCause();
}
LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
if (thrown instanceof IllegalAccessException) {
e = new IllegalAccessError(thrown.getMessage());
}
if (thrown instanceof NoSuchMethodException) {
e = new NoSuchMethodError(thrown.getMessage());
}
if (thrown instanceof NoSuchFieldException) {
e = new NoSuchFieldError(thrown.getMessage());
}
e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return e;
}
/**
 * Rethrows any throwable unchecked through the generic cast; the return type only lets callers
 * write throw in front of the call.
 */
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T)throwable;
}
}
}
