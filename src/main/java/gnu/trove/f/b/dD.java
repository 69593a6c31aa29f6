/*
 * Exposes the byte entries of the backing object b as a TByteCollection view, and every add method
 * throws UnsupportedOperationException. Queries, removals and iteration all act on b, either by
 * reading its v and q_2 arrays in place or through indirect call sites. Each site$N helper links
 * its target lazily on first use by running the bootstrap method qL, found through handle$0, with
 * a type from a type$N helper. It then keeps either the CallSite or the LinkageError in a shared
 * atomic array inside Linkage$. Later calls reuse that cell, so a failed link is thrown again
 * rather than retried.
 */
package gnu.trove.f.b;

import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dD implements TByteCollection {

    /**
     * The view holds no copy of its own, so each call sees b's current state and each removal
     * changes b.
     */
    final dw b;

    /**
     * The supplied object is kept as is with no null check, so a null argument fails only on first
     * use.
     */
    protected dD(dw map) {
        this.b = map;
    }

    @Override
    public TByteIterator iterator() {
        // The returned iterator's remove is what both retainAll overloads that take a collection
        // rely on to drop entries during traversal.
        return new dA(b,b);
    }

    @Override
    public byte getNoEntryValue() {
        return site$0(b);
    }

    @Override
    public int size() {
        return site$1(b);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the int that the site$2 target returns for b is 0.
        return (0 == site$2(b));
    }

    @Override
    public boolean contains(byte entry) {
        return site$3(b, entry);
    }

    @Override
    public byte[] toArray() {
        return site$4(b);
    }

    @Override
    public byte[] toArray(byte[] dest) {
        return site$5(b, dest);
    }

    @Override
    public boolean add(byte entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(byte entry) {
        // v and q_2 are read as parallel arrays: slot i holds its value in v[i] and its state byte
        // in q_2[i].
        byte[] values = b.v;
        byte[] states = b.q_2;
        // Scans from the last slot down and returns at the first match, so at most one slot is
        // removed per call even if the value sits in several slots.
        for (int i = values.length; i-- > 0;) {
            // A slot counts only if its state is neither 0 nor 2; the value is compared only for
            // slots that pass both state tests.
            if ((states[i]) != 0
                    && (states[i]) != 2
                    && (entry == values[i])) {
                // Passes the slot index, not the value, to site$6, so the removal targets exactly
                // the slot the scan found.
                site$6(b, i);
                return true;
            }
        }
        // Reached when no qualifying slot holds the value, including when v has length 0.
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty argument gives true; the first element that is not a Byte, null included, gives
        // false at once.
        for (Object element : collection) {
            if (element instanceof Byte) {
                // site$7 turns the boxed element into a primitive byte before site$8 tests it
                // against b.
                byte ele = site$7(element);
                if (!site$8(b, ele)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TByteCollection collection) {
        // Iterates the argument, not this view, and stops at the first byte that b does not
        // contain.
        TByteIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!site$9(b, iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(byte[] array) {
        for (byte element : array) {
            if (!site$10(b, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Byte> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TByteCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(byte[] collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        TByteIterator iter = iterator();
        while (iter.hasNext()) {
            // Each entry is boxed by site$11 because collection.contains takes an Object; removal
            // goes through the iterator rather than through remove(byte).
            if (!collection.contains(
                site$11(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TByteCollection collection) {
        // Retaining against itself keeps every entry, so false is returned without iterating.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TByteIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(byte[] collection) {
        boolean modified = false;
        // site$12 is applied to the caller's array once before the scan, and site$13 then receives
        // that same array for every slot; a negative result from site$13 is taken to mean the
        // value is absent.
        site$12(collection);
        byte[] values = b.v;
        byte[] flags = b.q_2;
        for (int i = values.length; i-- > 0;) {
            // Unlike remove, this test keeps only slots whose state is exactly 1.
            if ((flags[i] == 1) && (site$13(collection, values[i]) < 0)) {
                // The loop goes on after a removal, so every occupied slot whose value is not
                // found is dropped, not just the first.
                site$14(b, i);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = false;
        for (Object element : collection) {
            // Elements that are not Byte are skipped rather than ending the call, unlike in
            // containsAll.
            if (element instanceof Byte) {
                if (remove(site$15(element))) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean removeAll(TByteCollection collection) {
        // Removing itself clears b and returns true without checking whether anything was present.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        TByteIterator iter = collection.iterator();
        while (iter.hasNext()) {
            // Each value goes through remove(byte), which drops at most one slot, so a value
            // stored in several slots loses one slot per occurrence in the argument.
            if (remove(iter.next())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(byte[] collection) {
        boolean changed = false;
        // Walks the array from its end; a value repeated in the array calls remove once per
        // occurrence.
        for (int i = collection.length; i-- > 0;) {
            if (remove(collection[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        site$16(b);
    }

    @Override
    public boolean forEach(TByteProcedure sink) {
        // Returns whatever the site$17 target returns for b and the procedure; this class does no
        // per-element work itself.
        return site$17(b, sink);
    }


    @Override
    public String toString() {
         // The opening and closing text come from bX$dz.y; dE receives this view and the builder
         // and is handed to b through site$18 to append the entries in between.
         StringBuilder buf = new StringBuilder(bX$dz.y(""));
        site$18(b, new dE(this, buf));
        site$19(buf, bX$dz.y(""));
        return site$20(buf);
    }

// Decodes the call target descriptor with a key derived from the call-site name.
private static Object qL(MethodHandles.Lookup l,String n,MethodType t,String d){
    // Builds four ints from the first eight chars of the site name, pairing chars 1 and 0, 3 and
    // 2, and so on as high and low halves; a shorter name throws, and the catch turns that into
    // BootstrapMethodError.
    try{ int[] k=new int[4];
             char[] e=n.toCharArray();
             int z=0,h=0,g=0,b=0;
             k[0]=e[1]<<16|e[0];
             k[1]=e[3]<<16|e[2];
             k[2]=e[5]<<16|e[4];
             k[3]=e[7]<<16|e[6];
             e=d.toCharArray();
             // Every eight chars the running sums z, h, g and b are mixed through 48 rounds, and
             // each char of d is XORed with one of them chosen by its position modulo 8, so a
             // char's result depends on where it sits.
             for(int f=0,len=e.length;
    f<len;f++){if(f%8==0)
   {
    for(int r=0;r<=47;r++)
   { z+=h+((h<<6)^(h>>8))+(k[r%4]+r);
    
h+=z+((z<<6)^(z>>8))+(k[r%4]+r); b+=g+((g<<6)^(g>>8))+(k[r%4]+r);
    
g+=b+((b<<6)^(b>>8))+(k[r%4]+r);
   }
}
    switch (f%8){
    case 0:
    case 4: e[f]^=h>>16; break;
    case 1:
    case 5: e[f]^=z; break;
    case 2:
    case 6: e[f]^=g>>16; break;
    case 3:
    case 7: e[f]^=b; break;
}
}
             // The result is read as a record: char 0 picks the lookup kind, char 1 gives the
             // class-name length and the name starts at index 2, then a length char and the method
             // name, and the remainder is a method descriptor.
             Class<?> c=Class.forName(new String(e,2,e[1]));
             // Value 184 gives a static handle; any other value gives a virtual one, whose
             // receiver becomes its first parameter.
             MethodHandle mh; switch(e[0]){
    case 184:
    mh=l.findStatic(c,new String(e,e[1]+3,e[e[1]+2]),MethodType.fromMethodDescriptorString(new String(e,e[1]+e[e[1]+2]+3,e.length-(e[1]+e[e[1]+2]+3)),dD.class.getClassLoader()));
    break;
    default: mh=l.findVirtual(c,new String(e,e[1]+3,e[e[1]+2]),MethodType.fromMethodDescriptorString(new String(e,e[1]+e[e[1]+2]+3,e.length-(e[1]+e[e[1]+2]+3)),dD.class.getClassLoader()));
}
             
        // asType adapts the handle to the call-site type t, and ConstantCallSite keeps that target
        // fixed after linking.
        return new ConstantCallSite(mh.asType(t));
    }catch(Exception failure){
        // Any Exception, such as a missing class or member, becomes a BootstrapMethodError with no
        // cause attached, while Errors pass through unchanged.
        throw new BootstrapMethodError();
    }}

/**
 * Holds the outcome of one link attempt: either the linked value or the LinkageError it produced.
 */
private static final class Linkage${
/**
 * 22 slots, one for each site$N helper and one for handle$0; each helper uses a fixed index.
 */
final static AtomicReferenceArray<Linkage$> cells=new AtomicReferenceArray(22);
final Object value;
final LinkageError error;
Linkage$(Object value,LinkageError error){
this.value=value;
this.error=error;
}
static Linkage$ keep(int cell,Object value,LinkageError error){
// compareAndSet keeps the first outcome stored; if another thread stored first, the new one is
// dropped and the winner is returned, so all callers share one result per slot.
cells.compareAndSet(cell,null,new Linkage$(value,error));
return cells.get(cell);
}
Object get(){
// A stored error is thrown on every call.
if(error!=null) throw error;
return value;
}
static Object site(MethodHandle bootstrap,Object...arguments){
try{
Object linked=bootstrap.invokeWithArguments(arguments);
if(!(linked instanceof CallSite)) throw new ClassCastException();
// arguments[2] is the requested MethodType; a target of any other type raises
// WrongMethodTypeException, which the Throwable catch below wraps in BootstrapMethodError.
if(!((CallSite)linked).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
return linked;
}catch(Error error){
throw error;
}catch(Throwable failure){
throw new BootstrapMethodError(failure);
}
}
static Object constant(MethodHandle bootstrap,Object...arguments){
try{
// Requires a bootstrap whose first parameter is a Lookup and which takes at least two parameters,
// then casts its result to the class in arguments[2] through an identity handle.
if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
}catch(Error error){
throw error;
}catch(Throwable failure){
throw new BootstrapMethodError(failure);
}
}
static LinkageError failure(ReflectiveOperationException other){
// A LinkageError cause is returned as is; otherwise the exception type picks the subclass, with
// IncompatibleClassChangeError as the default.
if(other.getCause() instanceof LinkageError){
return(LinkageError)other.getCause();
}
LinkageError failure=new IncompatibleClassChangeError(other.getMessage());
if(other instanceof IllegalAccessException){
failure=new IllegalAccessError(other.getMessage());
}
if(other instanceof NoSuchMethodException){
failure=new NoSuchMethodError(other.getMessage());
}
if(other instanceof NoSuchFieldException){
failure=new NoSuchFieldError(other.getMessage());
}
// The new error's cause is the original cause when there is one, else the reflective exception
// itself.
failure.initCause((other.getCause()==null)?other:other.getCause());
return failure;
}
/**
 * Throws the given throwable unchanged; the unchecked cast to T lets checked exceptions escape
 * undeclared, and the RuntimeException return type lets callers write throw pass(...).
 */
static <T extends Throwable> RuntimeException pass(Throwable failure)throws T{
throw (T)failure;
}
}

/**
 * Every site$N helper follows this pattern: it reads its cell, and if the cell is empty it links
 * through handle$0 and keeps either the CallSite or the LinkageError; it then invokes the target
 * with exact types, rethrowing any failure unchanged through pass.
 */
private static byte site$0(Object argument){Linkage$ cell=Linkage$.cells.get(0);if(cell==null) try{ cell=Linkage$.keep(0,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(0,null,failure);} try{return (byte)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
/**
 * Looks up a static method in dD with the signature from type$0 and caches it in cell 1;
 * reflective failures are mapped to a LinkageError by Linkage$.failure.
 */
private static MethodHandle handle$0(){Linkage$ cell=Linkage$.cells.get(1);if(cell==null) try{cell=Linkage$.keep(1,MethodHandles.lookup().findStatic(dD.class,"",type$0()),null);}catch(ReflectiveOperationException reflective){cell=Linkage$.keep(1,null,Linkage$.failure(reflective));}catch(LinkageError failure){cell=Linkage$.keep(1,null,failure);} return (MethodHandle)cell.get();}
/**
 * Matches the parameter list and return type of qL.
 */
private static MethodType type$0(){return MethodType.methodType(Object.class,MethodHandles.Lookup.class,String.class,MethodType.class,String.class);}
/**
 * invokeExact needs the target type to match exactly; site$0, site$7 and site$15 all use this
 * type.
 */
private static MethodType type$1(){return MethodType.methodType(byte.class,Object.class);}
/**
 * From here on, helper site$N uses cell N+1, because cell 1 is taken by handle$0.
 */
private static int site$1(Object argument){Linkage$ cell=Linkage$.cells.get(2);if(cell==null) try{ cell=Linkage$.keep(2,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(2,null,failure);} try{return (int)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$2(){return MethodType.methodType(int.class,Object.class);}
private static int site$2(Object argument){Linkage$ cell=Linkage$.cells.get(3);if(cell==null) try{ cell=Linkage$.keep(3,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$2(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(3,null,failure);} try{return (int)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static boolean site$3(Object argument,byte argument1){Linkage$ cell=Linkage$.cells.get(4);if(cell==null) try{ cell=Linkage$.keep(4,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(4,null,failure);} try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$3(){return MethodType.methodType(boolean.class,Object.class,byte.class);}
private static byte[] site$4(Object argument){Linkage$ cell=Linkage$.cells.get(5);if(cell==null) try{ cell=Linkage$.keep(5,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$4(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(5,null,failure);} try{return (byte[])((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$4(){return MethodType.methodType(byte[].class,Object.class);}
private static byte[] site$5(Object argument,byte[] argument1){Linkage$ cell=Linkage$.cells.get(6);if(cell==null) try{ cell=Linkage$.keep(6,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$5(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(6,null,failure);} try{return (byte[])((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$5(){return MethodType.methodType(byte[].class,Object.class,byte[].class);}
/**
 * Void targets are invoked without a cast, so the call's return type stays void and matches the
 * target.
 */
private static void site$6(Object argument,int argument1){Linkage$ cell=Linkage$.cells.get(7);if(cell==null) try{ cell=Linkage$.keep(7,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$6(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(7,null,failure);} try{((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$6(){return MethodType.methodType(void.class,Object.class,int.class);}
private static byte site$7(Object argument){Linkage$ cell=Linkage$.cells.get(8);if(cell==null) try{ cell=Linkage$.keep(8,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(8,null,failure);} try{return (byte)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static boolean site$8(Object argument,byte argument1){Linkage$ cell=Linkage$.cells.get(9);if(cell==null) try{ cell=Linkage$.keep(9,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(9,null,failure);} try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static boolean site$9(Object argument,byte argument1){Linkage$ cell=Linkage$.cells.get(10);if(cell==null) try{ cell=Linkage$.keep(10,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(10,null,failure);} try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static boolean site$10(Object argument,byte argument1){Linkage$ cell=Linkage$.cells.get(11);if(cell==null) try{ cell=Linkage$.keep(11,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$3(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(11,null,failure);} try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
/**
 * Takes a primitive byte and returns a Byte; retainAll(Collection) uses it to box entries.
 */
private static Byte site$11(byte argument){Linkage$ cell=Linkage$.cells.get(12);if(cell==null) try{ cell=Linkage$.keep(12,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$7(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(12,null,failure);} try{return (Byte)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$7(){return MethodType.methodType(Byte.class,byte.class);}
private static void site$12(byte[] argument){Linkage$ cell=Linkage$.cells.get(13);if(cell==null) try{ cell=Linkage$.keep(13,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$8(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(13,null,failure);} try{((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$8(){return MethodType.methodType(void.class,byte[].class);}
/**
 * Returns an int that retainAll(byte[]) treats as meaning the value is absent when negative.
 */
private static int site$13(byte[] argument,byte argument1){Linkage$ cell=Linkage$.cells.get(14);if(cell==null) try{ cell=Linkage$.keep(14,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$9(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(14,null,failure);} try{return (int)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$9(){return MethodType.methodType(int.class,byte[].class,byte.class);}
private static void site$14(Object argument,int argument1){Linkage$ cell=Linkage$.cells.get(15);if(cell==null) try{ cell=Linkage$.keep(15,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$6(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(15,null,failure);} try{((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static byte site$15(Object argument){Linkage$ cell=Linkage$.cells.get(16);if(cell==null) try{ cell=Linkage$.keep(16,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$1(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(16,null,failure);} try{return (byte)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static void site$16(Object argument){Linkage$ cell=Linkage$.cells.get(17);if(cell==null) try{ cell=Linkage$.keep(17,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$10(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(17,null,failure);} try{((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$10(){return MethodType.methodType(void.class,Object.class);}
private static boolean site$17(Object argument,Object argument1){Linkage$ cell=Linkage$.cells.get(18);if(cell==null) try{ cell=Linkage$.keep(18,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$11(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(18,null,failure);} try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$11(){return MethodType.methodType(boolean.class,Object.class,Object.class);}
private static boolean site$18(Object argument,Object argument1){Linkage$ cell=Linkage$.cells.get(19);if(cell==null) try{ cell=Linkage$.keep(19,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$11(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(19,null,failure);} try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
/**
 * toString ignores the builder this returns.
 */
private static StringBuilder site$19(Object argument,Object argument1){Linkage$ cell=Linkage$.cells.get(20);if(cell==null) try{ cell=Linkage$.keep(20,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$12(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(20,null,failure);} try{return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(argument,argument1);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$12(){return MethodType.methodType(StringBuilder.class,Object.class,Object.class);}
/**
 * Produces the final String from the builder in toString.
 */
private static String site$20(Object argument){Linkage$ cell=Linkage$.cells.get(21);if(cell==null) try{ cell=Linkage$.keep(21,Linkage$.site(handle$0(),MethodHandles.lookup(),"",type$13(),""),null);}catch(LinkageError failure){cell=Linkage$.keep(21,null,failure);} try{return (String)((CallSite)cell.get()).getTarget().invokeExact(argument);}catch(Throwable failure){throw Linkage$.pass(failure);}}
private static MethodType type$13(){return MethodType.methodType(String.class,Object.class);}
}
