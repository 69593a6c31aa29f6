/*
 * Presents the objects stored in a bx table as a collection view. Iteration goes through bF.
 * Method a scans the table's object array u and its state bytes q_2 at the same index and hands a
 * matching slot to a dynamically linked method. Calls to other methods go through private helpers.
 * Each helper links its target once, on first use, by running bootstrapCallSite, and keeps the
 * call site in a shared atomic slot array. A failed link is kept as well and rethrown on every
 * later call.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.bx;
import gnu.trove.f.b.bC;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bE extends bC {
    
    /**
     * The same table the superclass receives; the iterator and the scan in a read its arrays
     * directly, so they see its current contents.
     */
    final bx b;

    public bE(bx table) {
        super(table);
        this.b = table;
    }

    @Override
    public Iterator iterator() {
        return new bF(this, b);
    }
    
    @Override
    public boolean b(Object element) {
        // The result comes entirely from the method linked in cache slot 0, called with the table
        // and the element.
        return callContains(b, element);
    }
    
    @Override
    public boolean a(Object element) {
        // states must be at least as long as set, because it is indexed with set's bounds.
        Object[] set = b.u;
        byte[] states = b.q_2;
        
        // Scans from the last slot down to 0, so when several slots hold equal elements, the one
        // with the highest index is the one handed on.
        for (int i = set.length; i-->0;) {
            // Only slots whose state byte is 1 count. The identity test lets a null element match
            // a null entry, and the null check keeps equals from being called on a null entry.
            // Example: element "x" with set = {"x", null, "x"}, all in state 1, matches first at i
            // = 2.
            if (states[i] == 1
                && (element == set[i]
                    || null != set[i] && set[i].equals(element))) {
                // The table and the matched index go to the method linked in slot 2, and the
                // method returns at once, so at most one slot is handed on per call.
                callRemoveAt(b, i);
                return true;
            }
        }
        
        return false;
    }

    // Decodes the packed opcode, owner, name and descriptor with the key text and links the method they name.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
        // state becomes 2 before any work is done, so the loop body runs once. A success returns,
        // and a caught exception leaves the loop and reaches the BootstrapMethodError.
        int state = 0;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // Four key ints are packed from the first eight chars of keyText. Int k takes char
                // 2k+1 in its high 16 bits and char 2k in its low 16 bits. A keyText shorter than
                // eight chars throws inside the try and ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] keyChars = keyText.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] text = encoded.toCharArray();
                int length = text.length;
                // Chars are rewritten in place in blocks of eight, and the four mix values are
                // never reset, so each block depends on all the blocks before it.
                for (int i = 0; i < length; i++) {
                    // At the start of every block, including the first at i = 0, 48 rounds advance
                    // the mix values, each adding key[round % 4] + round.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block use the high 16 bits of mixA, 1 and 5 the low
                    // 16 bits of mixB (the char cast drops the rest), 2 and 6 the high bits of
                    // mixC, and 3 and 7 the low bits of mixD.
                    switch (i % 8) {
                        case 0:
                            text[i] = (char) (mixA >> 16 ^ text[i]);
                            break;
                        case 1:
                            text[i] = (char) (mixB ^ text[i]);
                            break;
                        case 2:
                            text[i] = (char) (mixC >> 16 ^ text[i]);
                            break;
                        case 3:
                            text[i] = (char) (mixD ^ text[i]);
                            break;
                        case 4:
                            text[i] = (char) (mixA >> 16 ^ text[i]);
                            break;
                        case 5:
                            text[i] = (char) (mixB ^ text[i]);
                            break;
                        case 6:
                            text[i] = (char) (mixC >> 16 ^ text[i]);
                            break;
                        case 7:
                            text[i] = (char) (mixD ^ text[i]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded text[0] is the call kind and text[1] is the owner name's length,
                // with the name stored from index 2. The char after the owner name gives the
                // method name's length, and the descriptor fills the rest. Example: text[1] = 5
                // puts the owner at 2..6, the name length at 7 and the name from 8.
                Class owner = Class.forName(new String(text, 2, text[1]));
                MethodHandle found;
                switch (text[0]) {
                    // 184 is the invokestatic opcode
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(text, text[1] + 3, text[text[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(text, text[1] + text[text[1] + 2] + 3,
                                text.length - (text[1] + text[text[1] + 2] + 3)), bE.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(text, text[1] + 3, text[text[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(text, text[1] + text[text[1] + 2] + 3,
                                text.length - (text[1] + text[text[1] + 2] + 3)), bE.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested call type; if no conversion exists it
                // throws, and the catch leads to BootstrapMethodError.
                target = found.asType(type);
            } catch (Exception e) {
                // state is already set, so the loop ends and the error below is thrown
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }
/**
 * Links slot 0 on first use, then calls it with invokeExact, which needs the exact (Object,
 * Object) boolean type that site verified. Any throwable from the target passes through pass
 * unchanged.
 */
private static boolean callContains(Object receiver,Object argument){CallSiteCache linked = CallSiteCache.cells.get(0);if (linked == null) { try { linked = CallSiteCache.keep(0,CallSiteCache.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"",containsType(),""),null); } catch (java.lang.LinkageError error) { linked = CallSiteCache.keep(0,null,error); }}try{return (boolean)((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver,argument);}catch(java.lang.Throwable thrown){throw CallSiteCache.<java.lang.RuntimeException>pass(thrown);}}
/**
 * Slot 1 keeps the bootstrap handle or the LinkageError from looking it up. failure turns
 * reflective exceptions into that error, so every later link attempt rethrows the same error.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle(){CallSiteCache linked = CallSiteCache.cells.get(1);if (linked == null) { try { linked = CallSiteCache.keep(1,MethodHandles.lookup().findStatic(bE.class,"",bootstrapType()),null); } catch (java.lang.ReflectiveOperationException error) { linked = CallSiteCache.keep(1,null,CallSiteCache.failure(error)); } catch (java.lang.LinkageError error) { linked = CallSiteCache.keep(1,null,error); }}return (MethodHandle) linked.get();}
private static java.lang.invoke.MethodType bootstrapType(){return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class});}
private static java.lang.invoke.MethodType containsType(){return MethodType.methodType(boolean.class,new Class<?>[]{Object.class,Object.class});}
private static void callRemoveAt(Object receiver,int index){CallSiteCache linked = CallSiteCache.cells.get(2);if (linked == null) { try { linked = CallSiteCache.keep(2,CallSiteCache.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"",removeAtType(),""),null); } catch (java.lang.LinkageError error) { linked = CallSiteCache.keep(2,null,error); }}try{((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver,index);}catch(java.lang.Throwable thrown){throw CallSiteCache.<java.lang.RuntimeException>pass(thrown);}}
private static java.lang.invoke.MethodType removeAtType(){return MethodType.methodType(void.class,new Class<?>[]{Object.class,int.class});}
/**
 * Each slot holds either a linked value or the LinkageError that linking raised. keep uses
 * compareAndSet, so under a race the first stored entry wins and every caller reads that one back.
 * get rethrows a stored error every time. site wraps any non-Error in BootstrapMethodError,
 * including its own ClassCastException or WrongMethodTypeException for a result that is not a
 * CallSite or whose target type differs from arguments[2].
 */
private static final class CallSiteCache{static final AtomicReferenceArray<CallSiteCache> cells=new AtomicReferenceArray<CallSiteCache>(3);final Object value;final LinkageError error;CallSiteCache(Object v,LinkageError e){value=v;error=e;}static CallSiteCache keep(int i,Object c,LinkageError e){cells.compareAndSet(i,null,new CallSiteCache(c,e));return cells.get(i);}Object get(){if(error!=null)throw error;return value;}static Object site(MethodHandle bootstrap,Object... arguments){try{Object s=bootstrap.invokeWithArguments(arguments);if(s instanceof CallSite&&((CallSite)s).getTarget().type().equals(arguments[2])){return s;}else if(!(s instanceof CallSite)){throw new ClassCastException();}else if(!((CallSite)s).getTarget().type().equals(arguments[2])){throw new WrongMethodTypeException();}return null;}catch(Error e){throw e;}catch(java.lang.Throwable t){throw new BootstrapMethodError(t);}}static Object constant(MethodHandle bootstrap,Object... arguments){try{if(!(bootstrap.type().parameterCount()>=2 && bootstrap.type().parameterType(0)==MethodHandles.Lookup.class)){throw new BootstrapMethodError();}else{Object s=bootstrap.invokeWithArguments(arguments);return MethodHandles.identity((Class<?>)arguments[2]).invoke(s);}}catch(Error e){throw e;}catch(java.lang.Throwable t){throw new BootstrapMethodError(t);}}static LinkageError failure(ReflectiveOperationException e){if(e.getCause() instanceof LinkageError)return(LinkageError)e.getCause();else{LinkageError f=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException){f=new IllegalAccessError(e.getMessage());}if(e instanceof NoSuchMethodException){f=new NoSuchMethodError(e.getMessage());}if(e instanceof NoSuchFieldException){f=new NoSuchFieldError(e.getMessage());}f.initCause(e.getCause()==null?e:e.getCause());return f;}}static<T extends java.lang.Throwable>RuntimeException pass(java.lang.Throwable t)throws T{throw(T)t;}}
}
