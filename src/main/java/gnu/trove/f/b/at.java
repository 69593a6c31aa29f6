/*
 * Exposes a short-keyed hash structure, held in field b, as a collection that can be read and
 * removed from but not added to. Membership, size, array copies, clearing, iteration and text
 * output go through private static linked* helpers. Each helper resolves a CallSite on first use
 * and caches the result, or the LinkageError, in one slot of a shared 22-slot
 * AtomicReferenceArray, then invokes the site's target. Removal by value scans b's parallel key
 * and state arrays directly. The bulk operations are built on the single-element methods and on
 * the iterator.
 */
package gnu.trove.f.b;

import gnu.trove.i_2;
import gnu.trove.d.ar;
import gnu.trove.g.as;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The constructor is protected, so instances come from this package or subclasses, which supply
 * the backing structure.
 */
public class at implements i_2 {
 /**
  * Backing structure that every operation reads or mutates. Its arrays v (keys) and q_2 (per-slot
  * states) are indexed in parallel.
  */
 final am b;
 protected at(am s) {b=s;}
 @Override public ar b(){return new aq(b,b);}
 @Override public short a() {return linkedNoEntryValue(b);}
 @Override public int size() {return linkedSize(b);}
 /**
  * Empty exactly when the linked size call returns 0. It uses its own cache slot (3), separate
  * from size() (slot 2).
  */
 @Override public boolean isEmpty() {return 0== linkedSizeForEmpty(b);}
 @Override public boolean a(short entry) {return linkedContains(b,entry);}
 @Override public short[] c() {return (short[]) linkedToArray(b);}
 @Override public short[] a(short[] dest) {return (short[]) linkedToArrayInto(b,dest);}
 /**
  * Adding a single value is rejected, so this view can only shrink.
  */
 @Override public boolean b(short entry) {throw new UnsupportedOperationException();}
 /**
  * Scans slots from last to first and skips any slot whose state is 0 or 2. At the first key equal
  * to entry it removes that slot by index and returns true. If no slot matches, including when the
  * arrays are empty, it returns false.
  */
 @Override public boolean c(short entry) {{short[]keys=b.v;byte[]states=b.q_2;for(int i=keys.length;i-->0;)if(states[i]!=0&&states[i]!=2&&entry==keys[i]){linkedRemoveAt(b,i);return true;}}return false;}
 /**
  * Any element that is not a Short makes the answer false at once. An empty collection yields true
  * because the loop never runs.
  */
 @Override public boolean a(Collection<?> collection) {for(final Object o:collection){if(o instanceof Short){final short key=linkedShortValue((Short)o);if(!linkedContainsBoxed(b,key))return false;}else return false;}return true;}
 /**
  * Walks the other collection's iterator and stops at the first value not found here. If the other
  * collection is empty, it returns true.
  */
 @Override public boolean a(i_2 collection) {{for(final ar iterator=collection.b();iterator.hasNext();)if(!linkedContainsIterated(b,iterator.a()))return false;}return true;}
 /**
  * Checks every array element in order. An empty array yields true.
  */
 @Override public boolean b(short[] array) {{for(final short o:array)if(!linkedContainsFromArray(b,o))return false;}return true;}
 /**
  * All three bulk-add variants throw, matching the single add.
  */
 @Override public boolean b(Collection<? extends Short> collection) {throw new UnsupportedOperationException();}
 @Override public boolean b(i_2 collection) {throw new UnsupportedOperationException();}
 @Override public boolean c(short[] array) {throw new UnsupportedOperationException();}
 /**
  * Boxes each key of this view and asks the Java collection whether it contains it. Missing keys
  * are removed through this view's own iterator, so the scan stays consistent while slots are
  * freed.
  */
 @Override public boolean c(Collection<?> collection) {boolean changed=false;for(final ar iterator=this.b();iterator.hasNext();)if(!collection.contains((linkedBox(iterator.a())))){iterator.remove();changed=true;}return changed;}
 /**
  * When given itself, it returns false without scanning, since every element would be retained
  * anyway.
  */
 @Override public boolean c(i_2 collection) {if(this==collection)return false;boolean changed=false;{for(final ar iterator=this.b();iterator.hasNext();)if(!collection.a(iterator.a())){iterator.remove();changed=true;}}return changed;}
 /**
  * The caller's array is passed to linkedSort before any lookup, and a negative linkedSearch
  * result means the key is absent. Only slots whose state is exactly 1 are considered, and each
  * such slot whose key is absent is removed by index.
  */
 @Override public boolean d(short[] array) {boolean changed=false;linkedSort(array);{short[]keys=b.v;final byte[]flags=b.q_2;for(int i=keys.length;i-->0;)if(flags[i]==1&&((linkedSearch(array,keys[i]))<0)){linkedRemoveUnretained(b,i);changed=true;}}return changed;}
 /**
  * Elements that are not Shorts are skipped silently. The result is true if at least one call to
  * c(short) removed something.
  */
 @Override public boolean d(Collection<?> collection) {boolean changed=false;for(final Object o:collection)if(o instanceof Short)if(c((linkedShortValueForRemove((Short)o))))changed=true;return changed;}
 /**
  * Removing itself clears everything and returns true, even if the view was already empty.
  */
 @Override public boolean d(i_2 collection) {if(this==collection){clear();return true;}boolean changed=false;{for(final ar iterator=collection.b();iterator.hasNext();)if(c(iterator.a()))changed=true;}return changed;}
 /**
  * Walks the array from its last index to its first, removing each value. A duplicate value counts
  * only once, because the second removal finds nothing.
  */
 @Override public boolean e(short[] array) {boolean changed=false;for(int i=array.length;i-->0;)if(c(array[i]))changed=true;return changed;}
 @Override public void clear() {linkedClear(b);}
 @Override public boolean a(as procedure) {return (linkedForEach(b,procedure));}
 /**
  * Builds the text in three steps: it seeds the buffer with one bX$dz.y result, lets an au
  * procedure append each element during the linked forEach, then appends a second bX$dz.y result
  * and converts the buffer.
  */
 @Override public String toString() {final StringBuilder buffer=new StringBuilder(bX$dz.y(""));linkedForEachForString(b,new au(this,buffer));linkedAppend(buffer,bX$dz.y(""));return (linkedToString(buffer));}
 // Caches, per cell, either the linked value or the linkage error that occurred.
 private static final class CallSiteLinkage {
  /**
   * One slot per call-site helper, indexed 0 to 21. A slot stays null until its site is first
   * linked.
   */
  static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<>(22);
  final Object value;
  final LinkageError error;
  CallSiteLinkage(Object value,LinkageError error){this.value=value;this.error=error;}
  /**
   * Only the first store into a slot wins. A thread that loses the race reads back the winner's
   * entry, so all threads share one outcome per slot.
   */
  static CallSiteLinkage store(int index,Object value,LinkageError error){cells.compareAndSet(index,null,new CallSiteLinkage(value,error));return cells.get(index);}
  /**
   * A cached failure is rethrown on every call, so a site that failed to link fails again each
   * time it is used without another link attempt.
   */
  Object get(){if(error!=null)throw error;return value;}
  /**
   * Runs the bootstrap with (lookup, name, type, data). The result must be a CallSite whose target
   * type equals arguments[2], the requested type. Errors pass through unchanged, and any other
   * throwable is wrapped in a BootstrapMethodError.
   */
  static Object link(MethodHandle bootstrap,Object... arguments){try{Object o=bootstrap.invokeWithArguments(arguments);if(!(o instanceof CallSite))throw new ClassCastException();if(!((CallSite)o).getTarget().type().equals(arguments[2]))throw new WrongMethodTypeException();return o;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
  /**
   * Rejects a bootstrap with fewer than two parameters or a first parameter other than Lookup. It
   * then routes the bootstrap result through an identity handle for the class in arguments[2],
   * which casts the result to that class.
   */
  static Object constant(MethodHandle bootstrap,Object... arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
  /**
   * Keeps a LinkageError cause as is. Otherwise the default IncompatibleClassChangeError is
   * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the
   * reflective exception's type. The original cause, or the exception itself, is attached as the
   * cause.
   */
  static LinkageError failure(java.lang.ReflectiveOperationException e){if(e.getCause() instanceof LinkageError)return (LinkageError)e.getCause();LinkageError linkage=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException)linkage=new IllegalAccessError(e.getMessage());if(e instanceof NoSuchMethodException)linkage=new NoSuchMethodError(e.getMessage());if(e instanceof NoSuchFieldException)linkage=new NoSuchFieldError(e.getMessage());linkage.initCause(e.getCause()==null?e:e.getCause());return linkage;}
  /**
   * Rethrows any Throwable, checked or not, without declaring it; T is inferred as an unchecked
   * type. Callers write "throw pass(t)" only so the compiler sees the path end. The method itself
   * never returns.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T{throw (T)t;}
 }
 /**
  * Template shared by every linked* helper: read the slot, link and store on a miss, then invoke
  * the target with the exact types of the site's MethodType.
  */
 private static short linkedNoEntryValue(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(0);
  // A LinkageError from linking is cached in slot 0 instead of propagating immediately. get() then
  // throws it on this call and on every later call.
  if(linkage==null)try{linkage=CallSiteLinkage.store(0,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",shortFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(0,null,e);}
  // invokeExact needs the cast and argument types to match the site type exactly, here
  // (Object)short. Any exception the target throws is rethrown unwrapped.
  try{return (short)((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 /**
  * The bootstrap handle is cached in slot 1, and every other site links through it.
  */
 private static MethodHandle bootstrapHandle(){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(1);
  // Reflective lookup failures are converted to LinkageError by failure() before caching, so
  // callers see linkage errors only.
  if(linkage==null)try{linkage=CallSiteLinkage.store(1,MethodHandles.lookup().findStatic(at.class,"",bootstrapType()),null);}catch(java.lang.ReflectiveOperationException e){linkage=CallSiteLinkage.store(1,null,CallSiteLinkage.failure(e));}catch(LinkageError e){linkage=CallSiteLinkage.store(1,null,e);}
  return (MethodHandle)linkage.get();
 }
 /**
  * Matches the shape of resolveCallSite: (Lookup, String, MethodType, String) returning Object.
  */
 private static MethodType bootstrapType(){return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class});}
 private static MethodType shortFromObject(){return MethodType.methodType(short.class,new Class<?>[]{Object.class});}
 /**
  * Same pattern with an (Object)int site in slot 2.
  */
 private static int linkedSize(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(2);
  if(linkage==null)try{linkage=CallSiteLinkage.store(2,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",intFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(2,null,e);}
  try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType intFromObject(){return MethodType.methodType(int.class,new Class<?>[]{Object.class});}
 /**
  * Same site type as linkedSize, but in its own slot 3, so the two link and fail independently.
  */
 private static int linkedSizeForEmpty(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(3);
  if(linkage==null)try{linkage=CallSiteLinkage.store(3,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",intFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(3,null,e);}
  try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static boolean linkedContains(Object receiver,short argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(4);
  if(linkage==null)try{linkage=CallSiteLinkage.store(4,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromObjectShort(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(4,null,e);}
  try{return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType booleanFromObjectShort(){return MethodType.methodType(boolean.class,new Class<?>[]{Object.class,short.class});}
 private static short[] linkedToArray(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(5);
  if(linkage==null)try{linkage=CallSiteLinkage.store(5,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",shortArrayFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(5,null,e);}
  try{return (short[])((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType shortArrayFromObject(){return MethodType.methodType(short[].class,new Class<?>[]{Object.class});}
 private static short[] linkedToArrayInto(Object receiver,short[] argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(6);
  if(linkage==null)try{linkage=CallSiteLinkage.store(6,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",shortArrayFromObjectAndArray(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(6,null,e);}
  try{return (short[])((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType shortArrayFromObjectAndArray(){return MethodType.methodType(short[].class,new Class<?>[]{Object.class,short[].class});}
 /**
  * Site type (Object,int)void, used by c(short) to remove the slot at the given index.
  */
 private static void linkedRemoveAt(Object receiver,int argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(7);
  if(linkage==null)try{linkage=CallSiteLinkage.store(7,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",voidFromObjectInt(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(7,null,e);}
  try{((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType voidFromObjectInt(){return MethodType.methodType(void.class,new Class<?>[]{Object.class,int.class});}
 private static short linkedShortValue(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(8);
  if(linkage==null)try{linkage=CallSiteLinkage.store(8,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",shortFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(8,null,e);}
  try{return (short)((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static boolean linkedContainsBoxed(Object receiver,short argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(9);
  if(linkage==null)try{linkage=CallSiteLinkage.store(9,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromObjectShort(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(9,null,e);}
  try{return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static boolean linkedContainsIterated(Object receiver,short argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(10);
  if(linkage==null)try{linkage=CallSiteLinkage.store(10,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromObjectShort(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(10,null,e);}
  try{return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static boolean linkedContainsFromArray(Object receiver,short argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(11);
  if(linkage==null)try{linkage=CallSiteLinkage.store(11,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromObjectShort(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(11,null,e);}
  try{return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 /**
  * The only site whose sole argument is a primitive: it turns a short into a Short for contains
  * checks on Java collections.
  */
 private static Short linkedBox(short argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(12);
  if(linkage==null)try{linkage=CallSiteLinkage.store(12,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",shortBoxFromShort(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(12,null,e);}
  try{return (Short)((CallSite)linkage.get()).getTarget().invokeExact(argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType shortBoxFromShort(){return MethodType.methodType(Short.class,new Class<?>[]{short.class});}
 /**
  * Returns nothing; any change happens to the array passed in.
  */
 private static void linkedSort(short[] argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(13);
  if(linkage==null)try{linkage=CallSiteLinkage.store(13,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",voidFromShortArray(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(13,null,e);}
  try{((CallSite)linkage.get()).getTarget().invokeExact(argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType voidFromShortArray(){return MethodType.methodType(void.class,new Class<?>[]{short[].class});}
 /**
  * d(short[]) reads a negative result as "absent".
  */
 private static int linkedSearch(short[] argument0,short argument1){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(14);
  if(linkage==null)try{linkage=CallSiteLinkage.store(14,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",intFromShortArrayShort(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(14,null,e);}
  try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(argument0,argument1);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType intFromShortArrayShort(){return MethodType.methodType(int.class,new Class<?>[]{short[].class,short.class});}
 /**
  * Same site type as linkedRemoveAt, but in slot 15, so retainAll(short[]) links separately from
  * single removal.
  */
 private static void linkedRemoveUnretained(Object receiver,int argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(15);
  if(linkage==null)try{linkage=CallSiteLinkage.store(15,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",voidFromObjectInt(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(15,null,e);}
  try{((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static short linkedShortValueForRemove(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(16);
  if(linkage==null)try{linkage=CallSiteLinkage.store(16,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",shortFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(16,null,e);}
  try{return (short)((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static void linkedClear(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(17);
  if(linkage==null)try{linkage=CallSiteLinkage.store(17,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",voidFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(17,null,e);}
  try{((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType voidFromObject(){return MethodType.methodType(void.class,new Class<?>[]{Object.class});}
 /**
  * Both arguments are typed Object here, so the site's target has to accept the procedure as
  * Object.
  */
 private static boolean linkedForEach(Object receiver,Object argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(18);
  if(linkage==null)try{linkage=CallSiteLinkage.store(18,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromTwoObjects(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(18,null,e);}
  try{return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType booleanFromTwoObjects(){return MethodType.methodType(boolean.class,new Class<?>[]{Object.class,Object.class});}
 private static boolean linkedForEachForString(Object receiver,Object argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(19);
  if(linkage==null)try{linkage=CallSiteLinkage.store(19,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromTwoObjects(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(19,null,e);}
  try{return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 /**
  * The returned builder is ignored by toString, which keeps using its own buffer reference.
  */
 private static StringBuilder linkedAppend(Object receiver,Object argument0){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(20);
  if(linkage==null)try{linkage=CallSiteLinkage.store(20,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",stringBuilderFromTwoObjects(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(20,null,e);}
  try{return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(receiver,argument0);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType stringBuilderFromTwoObjects(){return MethodType.methodType(StringBuilder.class,new Class<?>[]{Object.class,Object.class});}
 /**
  * The last slot, 21, which fills the 22-slot cache exactly.
  */
 private static String linkedToString(Object receiver){
  CallSiteLinkage linkage=CallSiteLinkage.cells.get(21);
  if(linkage==null)try{linkage=CallSiteLinkage.store(21,CallSiteLinkage.link(bootstrapHandle(),MethodHandles.lookup(),"",stringFromObject(),""),null);}catch(LinkageError e){linkage=CallSiteLinkage.store(21,null,e);}
  try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(receiver);}catch(Throwable t){throw CallSiteLinkage.pass(t);}
 }
 private static MethodType stringFromObject(){return MethodType.methodType(String.class,new Class<?>[]{Object.class});}
 // Bootstrap: decodes owner class, member name and descriptor from the site data and binds a constant call site.
 private static Object resolveCallSite(MethodHandles.Lookup lookup,String interfaceName,MethodType type,String encodedSite){
  // Receives any exception from the attempt below; the method ends by throwing
  // BootstrapMethodError.
  Exception cause=null;
  // Runs one pass: round is set to 2 at once, so neither success nor failure repeats the body.
  for(int round=0;round==0;){
   try{
    round=2;
    int a=0;
    int b=0;
    int c=0;
    int d=0;
    // Builds four 32-bit key words from the first eight chars of the name argument, two chars per
    // word with the higher-indexed char in the upper half. A name shorter than eight chars throws,
    // and the method fails.
    final int[] key=new int[4];
    final char[] setup=interfaceName.toCharArray();
    key[0]=setup[1]<<16|setup[0];
    key[1]=setup[3]<<16|setup[2];
    key[2]=setup[5]<<16|setup[4];
    key[3]=setup[7]<<16|setup[6];
    // Works on a char copy of the site data, decoded in place.
    final char[] data=encodedSite.toCharArray();
    for(int i=0, length=data.length;i<length;i++){
     // At the start of each group of eight chars, 48 mixing rounds advance the four state words a,
     // b, c and d using the key. State carries over between groups, so each group gets fresh
     // values.
     if((i%8)==0)for(int j=0, limit=47;j<=limit;j++){
      b+=a+((a<<6)^(a>>8))+(key[j%4]+j);
      a+=b+((b<<6)^(b>>8))+(key[j%4]+j);
      d+=c+((c<<6)^(c>>8))+(key[j%4]+j);
      c+=d+((d<<6)^(d>>8))+(key[j%4]+j);
      }
     // Each position in a group is XORed with one state word. Positions 0 and 4 use a's upper
     // half, 2 and 6 use c's upper half, and the odd positions use b or d, truncated to a char.
     switch(i%8){
      case 0:
       data[i]=(char)((a>>16)^data[i]);
       break;
      case 1:
       data[i]=(char)(b^data[i]);
       break;
      case 2:
       data[i]=(char)((c>>16)^data[i]);
       break;
      case 3:
       data[i]=(char)(d^data[i]);
       break;
      case 4:
       data[i]=(char)((a>>16)^data[i]);
       break;
      case 5:
       data[i]=(char)(b^data[i]);
       break;
      case 6:
       data[i]=(char)((c>>16)^data[i]);
       break;
      case 7:
       data[i]=(char)(d^data[i]);
       break;
      }
     }
    // Decoded layout: data[0] selects the lookup kind, and data[1] is the length of the owner
    // class name starting at index 2. If data[1] is 5, the name is indices 2 to 6, its member-name
    // length is at index 7 and the name starts at 8.
    final Class<?> owner=Class.forName(new String(data,2,data[1]));
    final MethodHandle target;
    // The value 184 selects a static method lookup; every other value selects a virtual one.
    switch(data[0]){
     case 184:
      // The descriptor starts after the member name. With lengths 5 and 3 it starts at 5+3+3 = 11
      // and runs to the end. It is parsed with this class's loader.
      target=lookup.findStatic(owner,new String(data,data[1]+3,data[data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),at.class.getClassLoader()));
      break;
     default:
      target=lookup.findVirtual(owner,new String(data,data[1]+3,data[data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),at.class.getClassLoader()));
      break;
     }
    // asType adapts the found method to the exact site type, so the later invokeExact calls match.
    // A ConstantCallSite keeps that target permanently.
    return new ConstantCallSite(target.asType(type));
   }catch(Exception e){cause=e;}
  }
  // Reached only after an exception. The caller's caching then makes this failure permanent for
  // that slot.
  throw new BootstrapMethodError();
 }
}
