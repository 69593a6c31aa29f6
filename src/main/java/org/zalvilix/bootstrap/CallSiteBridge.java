/*
 * Validates a name character by character, and runs each string, buffer and character operation it
 * needs through a call site that is linked lazily on first use. Each helper keeps its linked site,
 * or the LinkageError from linking it, in its own numbered slot of the shared LinkageCell.cells
 * array, so later calls reuse that outcome. Linking goes through the bootstrap method, whose
 * handle findBootstrap caches in slot 1. The bootstrap decodes its packed last argument into an
 * owner class, member name and descriptor, looks up a static or virtual handle and adapts it to
 * the call-site type.
 */
package org.zalvilix.bootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class CallSiteBridge {

    // A single-character name may also be ' ', '?' or '@'; longer names allow only name characters.
    static void checkName(final String name){
        // A null name passes with no check at all.
        if (name == null) return;
        // Only when the linked length call returns exactly 1 does the wider set from isAllowedChar
        // apply. Every other result, including 0, takes the per-character loop below.
        if (lengthOf(name) == 1) {
            char ch = charAt(name,0);
            if (!isAllowedChar(ch))
            throw new IllegalArgumentException(toText(appendMessage(appendChar(appendLabel(new StringBuffer(),Text.decryptString("")),ch),Text.decryptString(""))));
        } else {
            // Every character must pass isNameChar; the first one that fails ends the check with
            // an exception built from that character.
            char[] chars = ((char[]) toChars(name));
            for(int i=0;i<chars.length;i++) {
                if (!isNameChar(chars[i])) {
                    throw new IllegalArgumentException(toMessage(appendSuffix(appendUnit(appendPrefix(new StringBuffer(),Text.decryptString("")),chars[i]),Text.decryptString(""))));
                }
            }
        }
        }

    private static boolean isAllowedChar(final char ch){
        // Accepts everything isNameChar accepts, plus space, '?' and '@'.
        return (isNameChar(ch))||((((ch) == (' '))||((ch) == ('?')))||((ch) == ('@')));
    }

    private static boolean isNameChar(final char ch){
        return matchesNameChar(ch);
    }

    // Decodes the packed owner class, member name and descriptor, then links the target; any exception ends in a BootstrapMethodError.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String keyText, final MethodType type, final String encoded){
        // The loop body runs at most once, because attempted is set to true before any step can
        // throw. A caught exception then hits continue, leaves the loop and reaches the
        // BootstrapMethodError below, which is thrown with no cause attached.
        boolean attempted=false;Object result=null;Exception failure=null;
        while(!attempted) {
            try {
                // Packs the first eight key characters into four ints, the odd-indexed character
                // in the high half; chars 0x0001 and 0x0002 give key[0] = 0x00020001. A key
                // shorter than eight characters throws here and ends in BootstrapMethodError.
                attempted=true;int second=0;int first=0;int fourth=0;int third=0;int[] key = new int[4];char[] keyChars = keyText.toCharArray();key[0] =  keyChars[1] << 16 | keyChars[0];key[1] =  keyChars[3] << 16 | keyChars[2];key[2] =  keyChars[5] << 16 | keyChars[4];key[3] =  keyChars[7] << 16 | keyChars[6];
                // Before each block of eight characters, 48 rounds advance four int state words
                // that carry over from block to block. Each character is then XORed in place with
                // 16 bits of state chosen by its position mod 8: positions 0 and 4 use the high
                // half of first, 1 and 5 second, 2 and 6 the high half of third, 3 and 7 fourth.
                // Layout after this: data[0] is a tag, data[1] the class-name length n. With n=3,
                // the class name fills 2..4, data[5] holds the member-name length m, and with m=2
                // the descriptor starts at index 8.
                char[] data = encoded.toCharArray();int length=data.length;for(int pos=0;pos<length;pos++){if((pos % 8) == (0)){for(int round=0;round<=47;round++){second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);}};switch((pos % 8)){case (0):{data[pos] = (char) (first >> 16 ^ data[pos]);}break;case (7):{data[pos] = (char) (fourth ^ data[pos]);}break;case (3):{data[pos] = (char) (fourth ^ data[pos]);}break;case (4):{data[pos] = (char) (first >> 16 ^ data[pos]);}break;case (5):{data[pos] = (char) (second ^ data[pos]);}break;case (6):{data[pos] = (char) (third >> 16 ^ data[pos]);}break;case (2):{data[pos] = (char) (third >> 16 ^ data[pos]);}break;case (1):{data[pos] = (char) (second ^ data[pos]);}break;};}String className=new String(data,2,data[1]);
                // Tag 184 selects findStatic and any other tag findVirtual; the descriptor is
                // resolved with this class's loader. asType throws if the handle can't be adapted
                // to the site type, which also ends in BootstrapMethodError. A ConstantCallSite
                // keeps this target for good.
                Class<?> owner = Class.forName(className);MethodHandle found=null;switch(data[0]) {case (184):{found=lookup.findStatic(owner,new String(data,data[1] + 3,data[data[1] + 2]),MethodType.fromMethodDescriptorString(new String(data,data[1] + data[data[1] + 2] + 3,data.length - (data[1] + data[data[1] + 2] + 3)),CallSiteBridge.class.getClassLoader()));}break;default:{found=lookup.findVirtual(owner,new String(data,data[1] + 3,data[data[1] + 2]),MethodType.fromMethodDescriptorString(new String(data,data[1] + data[data[1] + 2] + 3,data.length - (data[1] + data[data[1] + 2] + 3)),CallSiteBridge.class.getClassLoader()));}};MethodHandle handle = found.asType(type);return new ConstantCallSite(handle);
                }
             catch (Exception x){ failure = x; continue;}
        };throw new BootstrapMethodError();
        }

    private static int lengthOf(final Object value){
        // This is the pattern every helper follows. Read the slot. If it is empty, link the site
        // with the lookup, name, type and encoded argument. A LinkageError is cached in place of
        // the site, so each later call throws the same error. The casts on invokeExact must match
        // lengthType exactly.
        LinkageCell linked = LinkageCell.cells.get(0);if (linked == null) {try{linked = LinkageCell.store(0,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",lengthType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(0,null, error);}};try{return (int) ((CallSite) linked.get()).getTarget().invokeExact((Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodHandle findBootstrap(){
        // A reflective failure is turned into a LinkageError and cached, so it is thrown again on
        // every later lookup instead of being retried.
        LinkageCell linked = LinkageCell.cells.get(1);if (linked == null) {try{linked = LinkageCell.store(1,MethodHandles.lookup().findStatic(CallSiteBridge.class,"",bootstrapType()),null);}catch (java.lang.ReflectiveOperationException error) {linked = LinkageCell.store(1,null,LinkageCell.toLinkageError(error));}catch (LinkageError error) {linked = LinkageCell.store(1,null, error);}};return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType(){
        // This must match bootstrap's parameter list and Object return exactly, or the findStatic
        // in findBootstrap fails.
        Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType lengthType(){
        // createCallSite compares the linked target's type with this one by equality, and
        // invokeExact needs the same match, so it has to agree with the casts in lengthOf.
        Class<?>[] ptypes = { Object.class };return MethodType.methodType(int.class, ptypes);
    }

    private static char charAt(final Object value, final int index){
        // Slot 2; the int index is passed unboxed to match charAtType.
        LinkageCell linked = LinkageCell.cells.get(2);if (linked == null) {try{linked = LinkageCell.store(2,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",charAtType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(2,null, error);}};try{return (char) ((CallSite) linked.get()).getTarget().invokeExact((Object)value,index);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodType charAtType(){
        Class<?>[] ptypes = { Object.class, int.class };return MethodType.methodType(char.class, ptypes);
    }

    private static String toText(final Object value){
        // Slot 3, linked separately from toMessage in slot 8 although both use toTextType.
        LinkageCell linked = LinkageCell.cells.get(3);if (linked == null) {try{linked = LinkageCell.store(3,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",toTextType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(3,null, error);}};try{return (String) ((CallSite) linked.get()).getTarget().invokeExact((Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodType toTextType(){
        Class<?>[] ptypes = { Object.class };return MethodType.methodType(String.class, ptypes);
    }

    private static StringBuffer appendMessage(final Object buffer, final Object value){
        // appendType is shared by slots 4, 6, 9 and 11. Each slot is linked with its own encoded
        // argument, so the four sites can resolve to different targets.
        LinkageCell linked = LinkageCell.cells.get(4);if (linked == null) {try{linked = LinkageCell.store(4,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",appendType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(4,null, error);}};try{return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact((Object)buffer,(Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodType appendType(){
        Class<?>[] ptypes = { Object.class, Object.class };return MethodType.methodType(StringBuffer.class, ptypes);
    }

    private static StringBuffer appendChar(final Object buffer, final char value){
        // Slot 5, which shares appendCharType with appendUnit in slot 10.
        LinkageCell linked = LinkageCell.cells.get(5);if (linked == null) {try{linked = LinkageCell.store(5,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",appendCharType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(5,null, error);}};try{return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact((Object)buffer,value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodType appendCharType(){
        Class<?>[] ptypes = { Object.class, char.class };return MethodType.methodType(StringBuffer.class, ptypes);
    }

    private static StringBuffer appendLabel(final Object buffer, final Object value){
        // Slot 6; the value comes first in the chain inside checkName's single-character branch.
        LinkageCell linked = LinkageCell.cells.get(6);if (linked == null) {try{linked = LinkageCell.store(6,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",appendType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(6,null, error);}};try{return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact((Object)buffer,(Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static char[] toChars(final Object value){
        // Slot 7; checkName walks the returned array by its length.
        LinkageCell linked = LinkageCell.cells.get(7);if (linked == null) {try{linked = LinkageCell.store(7,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",toCharsType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(7,null, error);}};try{return (char[]) ((CallSite) linked.get()).getTarget().invokeExact((Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodType toCharsType(){
        Class<?>[] ptypes = { Object.class };return MethodType.methodType(char[].class, ptypes);
    }

    private static String toMessage(final Object value){
        // Slot 8, which yields the message text for the loop-branch exception.
        LinkageCell linked = LinkageCell.cells.get(8);if (linked == null) {try{linked = LinkageCell.store(8,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",toTextType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(8,null, error);}};try{return (String) ((CallSite) linked.get()).getTarget().invokeExact((Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static StringBuffer appendSuffix(final Object buffer, final Object value){
        // Slot 9, the outermost append in the loop branch.
        LinkageCell linked = LinkageCell.cells.get(9);if (linked == null) {try{linked = LinkageCell.store(9,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",appendType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(9,null, error);}};try{return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact((Object)buffer,(Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static StringBuffer appendUnit(final Object buffer, final char value){
        // Slot 10; it carries the failing character into the message.
        LinkageCell linked = LinkageCell.cells.get(10);if (linked == null) {try{linked = LinkageCell.store(10,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",appendCharType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(10,null, error);}};try{return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact((Object)buffer,value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static StringBuffer appendPrefix(final Object buffer, final Object value){
        // Slot 11, the first append onto the new buffer in the loop branch.
        LinkageCell linked = LinkageCell.cells.get(11);if (linked == null) {try{linked = LinkageCell.store(11,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",appendType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(11,null, error);}};try{return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact((Object)buffer,(Object)value);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static boolean matchesNameChar(final char ch){
        // Slot 12; isNameChar and isAllowedChar both depend on this single site.
        LinkageCell linked = LinkageCell.cells.get(12);if (linked == null) {try{linked = LinkageCell.store(12,LinkageCell.createCallSite(findBootstrap(),MethodHandles.lookup(),"",nameCharType(),""),null);}catch (LinkageError error) {linked = LinkageCell.store(12,null, error);}};try{return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(ch);}catch (Throwable th){throw LinkageCell.rethrow(th);}
    }

    private static MethodType nameCharType(){
        Class<?>[] ptypes = { char.class };return MethodType.methodType(boolean.class, ptypes);
    }

    private static final class LinkageCell {
        /**
         * Thirteen slots, indices 0 to 12, each used by exactly one helper in this class. A null
         * slot means not yet linked.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(13);
        final Object value;
        /**
         * A cell holds either a linked value or the error from linking it, never both.
         */
        final LinkageError error;

        LinkageCell(Object value, LinkageError error){this.value=value; this.error=error;}

        static LinkageCell store(int cell, Object value, LinkageError error){
            // The first writer wins. A thread that loses the race gets the winner's cell back and
            // discards its own, so all callers agree on one outcome.
            cells.compareAndSet(cell,null,new LinkageCell(value,error));return cells.get(cell);
        }

        Object get(){
            // A cached error is thrown again on every call rather than being cleared.
            if(error!=null){throw error;};return value;
        }

        static Object createCallSite(MethodHandle bootstrap, Object ... arguments){
            try {
                // arguments[2] is the requested MethodType. A result that is not a CallSite, or
                // whose target type differs from the request, is rejected before it can be cached.
                Object made = bootstrap.invokeWithArguments(arguments);if (!(made instanceof CallSite)){throw new ClassCastException();};if (!((CallSite) made).getTarget().type().equals(arguments[2])){throw new WrongMethodTypeException();};return made;
            }catch (java.lang.Error e){throw e;}catch (Throwable t){throw new BootstrapMethodError(t);}
        }

        static Object createConstant(MethodHandle bootstrap, Object ... arguments){
            try {
                if (bootstrap.type().parameterCount()<2||(bootstrap.type().parameterType(0)!= (MethodHandles.Lookup.class))){throw new BootstrapMethodError();};return (MethodHandles.identity((Class) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            }catch (java.lang.Error e){throw e;}catch (Throwable t){throw new BootstrapMethodError(t);}
        }

        static LinkageError toLinkageError(java.lang.ReflectiveOperationException thrown){
            // A LinkageError cause is returned as it is. Otherwise each reflective exception maps
            // to its matching Error subtype, with IncompatibleClassChangeError as the fallback,
            // and keeps the original cause.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());error.initCause(thrown.getCause()==null?thrown:thrown.getCause());return error;
        }

        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
            // The unchecked cast lets checked throwables escape without being declared. The
            // RuntimeException return type lets callers write "throw rethrow(th)" so the compiler
            // sees the method end.
            throw (T) t;
        }
    }
}
