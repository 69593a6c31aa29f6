/*
 * Presents the bytes held in an am map's b array as an a_2 set. It reads through that map and
 * removes through it, but does not support adding. Bulk checks and removals are built from
 * single-key calls, and the iterator from b(). Most per-key and whole-set work goes through static
 * site$ helpers. Each helper links one call site on first use and caches it in a shared 24-slot
 * table, so later calls reuse it. dv resolves each target from an encoded owner, name and
 * descriptor.
 */
package gnu.trove.f.b;

import gnu.trove.i.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The view keeps no state of its own beyond the map, so every result reflects the map at the
 * moment of the call.
 */
public class ar implements a_2
{
/**
 * The backing map; slot arrays b and q_2 are read straight from it by d(byte[]), equals and
 * hashCode.
 */
final am b;
/**
 * Protected, so instances come from this package or subclasses, which pass the map whose keys the
 * view exposes.
 */
protected ar(am map){
this.b = map;
}
/**
 * Passes the same map twice, once as the map and once as the hash the ap iterator walks. Each call
 * returns a fresh iterator over the live map.
 */
public gnu.trove.d.g b() {
return new ap(b, b);
}
public byte a(){
return site$0(b);
}
/**
 * Whatever the call site returns for the map is reported as the view's size, with no count kept
 * here.
 */
public int size(){
return site$1(b);
}
/**
 * Reuses a separate int call site and reports empty only when it yields exactly 0.
 */
public boolean isEmpty(){
return 0 == site$2(b);
}
public boolean a(byte o1){
return site$3(b, o1);
}
public byte[] c(){
return site$4(b);
}
public byte[] a(byte[] o1){
return site$5(b, o1);
}
public boolean b(byte o1){
// The view refuses single additions; every call throws, whatever the byte.
throw new UnsupportedOperationException();
}
public boolean c(byte o1){
// True when the two short results differ: one depends only on the map, the other also on the given
// key.
return site$6(b) != site$7(b, o1);
}
/**
 * Fails fast: a non-Byte element, null included, returns false at once. An empty collection passes
 * the loop untouched and yields true.
 */
public boolean a(Collection<?> o1){
for(Object o : o1){
if(o instanceof Byte){
// The Byte is turned into a primitive through its own call site before the per-key test.
byte key = site$8((Byte)o);
if(!site$9(b, key))
return false;
}else{
return false;
}
}
return true;
}
/**
 * Walks the other set through its own iterator and stops at the first key the map check rejects.
 * An empty set yields true.
 */
public boolean a(gnu.trove.a_2 o1){
for(gnu.trove.d.g it = o1.b();it.hasNext();){
final byte key = it.a();
if(!site$10(b, key)){
return false;
}
}
return true;
}
/**
 * Same all-must-match rule for a plain array; a zero-length array returns true.
 */
public boolean b(byte[]o1){
for(final byte key : o1){
if(!site$11(b, key))
return false;
}
return true;
}
/**
 * Bulk additions are refused like single ones, for collections, sets and arrays alike.
 */
public boolean b(Collection<? extends Byte> o){
throw new UnsupportedOperationException();
}
public boolean b(gnu.trove.a_2 o){
throw new UnsupportedOperationException();
}
public boolean c(byte[] o){
throw new UnsupportedOperationException();
}
/**
 * Keeps only keys whose boxed form the collection contains. For example, with keys 1 and 2 and a
 * collection holding only Byte 1, key 2 is removed and true is returned.
 */
public boolean c(Collection<?> o){
boolean modified = false;
for(gnu.trove.d.g it = b();it.hasNext();){
final byte key = it.a();
if(!o.contains(site$12(key))){
// Removal is done through the iterator rather than the map, so the walk continues from the current
// slot.
it.remove();
modified=true;
}
}
return modified;
}
public boolean c(gnu.trove.a_2 o){
// Retaining against itself would keep every key, so it returns false without walking.
if(this == o) return false;
boolean modified = false;
for(gnu.trove.d.g it = b();it.hasNext();){
final byte key = it.a();
if(!o.a(key)){
it.remove();
modified=true;
}
}
return modified;
}
/**
 * Works on the raw slot arrays instead of an iterator: o is first passed to one call site, then
 * each flagged key is tested against o with another.
 */
public boolean d(byte[]o){
boolean modified = false;
site$13(o);
final byte[] _keys = b.b;
final byte[] _FLAGS = b.q_2;
// Counts down from the last slot; only slots whose flag is 1 have their key read.
for(int i = _keys.length;i-->0;){
// A negative result from the array test sends the slot index, not the key, to the removal call
// site.
if(_FLAGS[i]==1 && site$14(o,_keys[i])<0){
site$15(b, i);
modified=true;
}
}
return modified;
}
/**
 * Non-Byte elements are skipped silently. The result is true if at least one single-key removal
 * reported a change.
 */
public boolean d(Collection<?> o1){
boolean modified = false;
for(Object o : o1){
if(o instanceof Byte){
if(c(site$16((Byte)o)))modified=true;
}
}
return modified;
}
public boolean d(gnu.trove.a_2 o1){
// Removing every element of itself empties the view and returns true even when it was already
// empty.
if(this == o1){
clear();
return true;
}
boolean modified = false;
// Each key of the other set goes through c(byte); duplicates in the source cost only a repeated
// call.
for(gnu.trove.d.g i = o1.b();i.hasNext();){
if(c(i.a()))modified=true;
}
return modified;
}
/**
 * Walks the array from its last element down; each element is handed to c(byte).
 */
public boolean e(byte[]o1){
boolean modified = false;
for(int i = o1.length;i-->0;){
if(c(o1[i]))modified=true;
}
return modified;
}
public void clear(){
// Clearing the view is delegated to a call site on the map itself.
site$17(b);
}
/**
 * Hands the map and the caller's h object to one call site and returns its boolean unchanged.
 */
public boolean a(gnu.trove.g.h o1){
return site$18(b, o1);
}
public boolean equals(Object o){
// Any a_2 may be equal, not only another view of this kind. Sizes must match, then every flagged
// key must be found in the other set.
if(!(o instanceof a_2))return false;
a_2 s = (a_2)o;
// Checking the size first means the membership loop only has to run one way: same size plus every
// key found implies the same elements.
if(s.size()!=this.size())return false;
for(int i = this.b.q_2.length;i-->0;){
if(this.b.q_2[i]==1){
if(!s.a(this.b.b[i]))
return false;
}
}
return true;
}
/**
 * Sums the per-key int results over flagged slots, so the total does not depend on slot order. Two
 * equal sets therefore get the same hash even with different table layouts. The sum wraps silently
 * on overflow.
 */
public int hashCode(){
int h = 0;
for(int i = b.q_2.length;i-->0;){
if(b.q_2[i]==1){
h+=site$19((int)b.b[i]);
}
}
return h;
}
@Override
public String toString(){
// The text is assembled in one builder: a leading piece from bX$dz, whatever site$20 produces
// given the map and an as built over this view and builder, then a trailing piece.
StringBuilder sb = new StringBuilder(bX$dz.y(""));
site$20(b, new as(this,sb));
site$21(sb, bX$dz.y(""));
return site$22(sb);
}
// Decodes the packed owner, name and descriptor and links a constant call site to that method.
private static Object dv(MethodHandles.Lookup caller, String m, MethodType callerMethodType, String a) {
// The loop runs once: attempts is set to 2 at the top of the try. A thrown exception hits
// continue, fails the loop test and falls through to the BootstrapMethodError below.
MethodHandle mh = null;
Exception lastError = null;
for(int attempts = 0;attempts == 0;){ try {
attempts = 2;
int[] _k = new int[4];
char[] masc = m.toCharArray();
// The first eight chars of m form four ints, two chars each with the higher-index char in the top
// 16 bits. An m shorter than eight chars throws here and ends in BootstrapMethodError.
_k[0] = masc[1] << 16 | masc[0];
_k[1] = masc[3] << 16 | masc[2];
_k[2] = masc[5] << 16 | masc[4];
_k[3] = masc[7] << 16 | masc[6];
char[] a0 = a.toCharArray();
int _v0 = 0, _v1=0,_v2 = 0, _v3 = 0;
// Each char of a is XORed in place with part of a running state, so a0 ends up holding the plain
// text that the lookups below read.
for(int i=0,sz=a0.length;i<sz;i++) {
// refresh the key stream every eight characters
if (i % 8 == 0) {
// Every eighth char the four state words go through 48 mixing rounds, each round adding one of the
// four ints in turn plus the round number.
for (int round=0; round <= 47;round++) {
_v1 += _v0 + ((_v0 << 6 ^ _v0 >> 8) + (_k[round%4]+round));
_v0 += _v1 + ((_v1 << 6 ^ _v1 >> 8) + (_k[round%4]+round));
_v3 += _v2 + ((_v2 << 6 ^ _v2 >> 8) + (_k[round%4]+round));
_v2 += _v3 + ((_v3 << 6 ^ _v3 >> 8) + (_k[round%4]+round));
}
}
// The char's position mod 8 picks one of the four state words, and whether its upper half (shifted
// by 16) or lower bits are used. The char XOR keeps only the low 16 bits.
switch (i % 8) {
case 0:
a0[i] ^= _v0 >> 16;
break;
case 1:
a0[i] ^= _v1;
break;
case 2:
a0[i] ^= _v2 >> 16;
break;
case 3:
a0[i] ^= _v3;
break;
case 4:
a0[i] ^= _v0 >> 16;
break;
case 5:
a0[i] ^= _v1;
break;
case 6:
a0[i] ^= _v2 >> 16;
break;
case 7:
a0[i] ^= _v3;
break;
}
}
char[] p = a0;
// p[1] is the class name length and the name starts at index 2. For example, with p[1] = 5 the
// name is p[2..6], the method name length is p[7] and the method name starts at p[8].
Class c = Class.forName(new String(p, 2, p[1]));
MethodHandle t;
// The first char picks the lookup: 184 searches for a static method, any other value for a virtual
// one. In both cases the rest of the text after the name is read as the method descriptor.
switch (p[0]) {
case 184:
// The descriptor is resolved with this class's loader, so any types it names must be visible to
// that loader.
t = caller.findStatic(c, new String(p, 3 + p[1], p[2 + p[1]]), MethodType.fromMethodDescriptorString(new String(p, 3 + p[1] + p[2 + p[1]], p.length - (3 + p[1] + p[2 + p[1]])), ar.class.getClassLoader()));
break;
default:
t = caller.findVirtual(c, new String(p, 3 + p[1], p[2 + p[1]]), MethodType.fromMethodDescriptorString(new String(p, 3 + p[1] + p[2 + p[1]], p.length - (3 + p[1] + p[2 + p[1]])), ar.class.getClassLoader()));
break;
}
// Adapts the found handle to the exact type the site was requested with; Linkage$.site later
// checks the target type equals that requested type.
mh = t.asType(callerMethodType);
}catch(
Exception ex)
{
lastError = ex;
continue;
}
// A constant call site fixes its target, so each linked slot always invokes the same method.
return new ConstantCallSite(mh);
}
throw new BootstrapMethodError();
}
private static byte site$0(Object p0){
// Slot 0 belongs to site$0, slot 1 to handle$0, and site$k to slot k+1 for k from 1 to 22, filling
// all 24 cells.
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(0);
if (linked == null) try {
// Links on first use and stores the site. If two threads race, keep returns whichever entry was
// stored first, so all callers share one site.
linked = gnu.trove.f.b.ar.Linkage$.keep(0, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$1(), ""), null);
} catch (LinkageError error) {
// A linkage failure is cached in the slot too, so every later call rethrows the same error instead
// of retrying.
linked = gnu.trove.f.b.ar.Linkage$.keep(0, null, error);
}
try {
// invokeExact needs the call's static types to match the target type exactly, hence the cast to
// byte and the Object parameter.
return (byte)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
// Rethrows whatever the target threw, checked exceptions included, without wrapping.
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
/**
 * Looks up dv once in slot 1 as a static method of this class; every site helper uses it as its
 * bootstrap.
 */
private static MethodHandle handle$0() {
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(1);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(1, MethodHandles.lookup().findStatic(gnu.trove.f.b.ar.class, "", gnu.trove.f.b.ar.type$0()), null);
} catch (ReflectiveOperationException error) {
// A reflective lookup failure is turned into the matching LinkageError before being cached.
linked = gnu.trove.f.b.ar.Linkage$.keep(1, null, gnu.trove.f.b.ar.Linkage$.failure(error));
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(1, null, error);
}
return (MethodHandle)
linked.get();
}
/**
 * Matches dv's parameters: a lookup, a name, the requested method type and an extra string.
 */
private static MethodType type$0() {
return MethodType.methodType(Object.class,MethodHandles.Lookup.class,String.class,MethodType.class,String.class);
}
private static MethodType type$1() {
return MethodType.methodType(byte.class,Object.class);
}
/**
 * Each helper has its own slot even when types repeat, for example site$1 and site$2 both use
 * type$2.
 */
private static int site$1(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(2);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(2, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$2(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(2, null, error);
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$2() {
return MethodType.methodType(int.class,Object.class);
}
private static int site$2(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(3);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(3, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$2(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(3, null, error);
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static boolean site$3(Object p0, byte p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(4);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(4, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$3(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(4, null, error);
}
try {
return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$3() {
return MethodType.methodType(boolean.class,Object.class,byte.class);
}
private static byte[] site$4(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(5);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(5, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$4(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(5, null, error);
}
try {
return (byte[])((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$4() {
return MethodType.methodType(byte[].class,Object.class);
}
private static byte[] site$5(Object p0,byte[] p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(6);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(6, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$5(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(6, null, error);
}
try {
return (byte[])((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$5() {
return MethodType.methodType(byte[].class,Object.class,byte[].class);
}
private static short site$6(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(7);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(7, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$6(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(7, null, error);
}
try {
return (short)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$6() {
return MethodType.methodType(short.class,Object.class);
}
private static short site$7(Object p0, byte p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(8);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(8, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$7(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(8, null, error);
}
try {
return (short)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$7() {
return MethodType.methodType(short.class,Object.class,byte.class);
}
private static byte site$8(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(9);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(9, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$1(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(9, null, error);
}
try {
return (byte)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static boolean site$9(Object p0, byte p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(10);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(10, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$3(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(10, null, error);
}
try {
return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static boolean site$10(Object p0, byte p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(11);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(11, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$3(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(11, null, error);
}
try {
return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static boolean site$11(Object p0, byte p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(12);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(12, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$3(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(12, null, error);
}
try {
return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static Byte site$12(byte p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(13);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(13, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$8(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(13, null, error);
}
try {
return (Byte)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$8() {
return MethodType.methodType(Byte.class,byte.class);
}
/**
 * Void sites return nothing, so the invoke is written as a bare statement to keep invokeExact's
 * expected void return.
 */
private static void site$13(byte[] p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(14);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(14, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$9(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(14, null, error);
}
try {
((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$9() {
return MethodType.methodType(void.class,byte[].class);
}
private static int site$14(byte[] p0,byte p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(15);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(15, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$10(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(15, null, error);
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$10() {
return MethodType.methodType(int.class,byte[].class,byte.class);
}
/**
 * Receives a slot index rather than a key, as used by d(byte[]).
 */
private static void site$15(Object p0,int p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(16);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(16, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$11(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(16, null, error);
}
try {
((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$11() {
return MethodType.methodType(void.class,Object.class,int.class);
}
private static byte site$16(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(17);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(17, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$1(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(17, null, error);
}
try {
return (byte)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static void site$17(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(18);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(18, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$12(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(18, null, error);
}
try {
((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$12() {
return MethodType.methodType(void.class,Object.class);
}
private static boolean site$18(Object p0,Object p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(19);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(19, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$13(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(19, null, error);
}
try {
return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$13() {
return MethodType.methodType(boolean.class,Object.class,Object.class);
}
private static int site$19(int p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(20);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(20, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$14(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(20, null, error);
}
try {
return (int)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$14() {
return MethodType.methodType(int.class,int.class);
}
private static boolean site$20(Object p0,Object p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(21);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(21, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$13(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(21, null, error);
}
try {
return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static StringBuilder site$21(Object p0,Object p1){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(22);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(22, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$15(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(22, null, error);
}
try {
return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$15() {
return MethodType.methodType(StringBuilder.class,Object.class,Object.class);
}
private static String site$22(Object p0){
gnu.trove.f.b.ar.Linkage$ linked = gnu.trove.f.b.ar.Linkage$.cells.get(23);
if (linked == null) try {
linked = gnu.trove.f.b.ar.Linkage$.keep(23, gnu.trove.f.b.ar.Linkage$.site(gnu.trove.f.b.ar.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.ar.type$16(), ""), null);
} catch (LinkageError error) {
linked = gnu.trove.f.b.ar.Linkage$.keep(23, null, error);
}
try {
return (String)((CallSite)linked.get()).getTarget().invokeExact(p0);
} catch(Throwable x) {
throw gnu.trove.f.b.ar.Linkage$.pass(x);
}
}
private static MethodType type$16() {
return MethodType.methodType(String.class,Object.class);
}
// Caches each linked call site, or the linkage error, per slot.
private static final class Linkage$ {
/**
 * Exactly one of value and error is meant to be used: get throws the error if it is set, else
 * returns the value.
 */
final Object value;
final LinkageError error;
Linkage$(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
Object get() {
if (error != null) throw error;
return value;
}
static Linkage$ keep(int index, Object obj, LinkageError err) {
// compareAndSet only fills an empty slot, so the first stored result wins. Reading the slot back
// returns that winner rather than this call's own entry.
cells.compareAndSet(index, null, new Linkage$(obj, err));
return cells.get(index);
}
/**
 * Twenty-four slots, one per site helper plus one for the bootstrap handle.
 */
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(24);
static Object site(MethodHandle bsm, Object... args) {
try {
// Calls the bootstrap with the lookup, name, type and extra argument, and accepts only a CallSite
// whose target type equals the requested type in args[2].
Object site = bsm.invokeWithArguments(args);
if (site instanceof CallSite) {
if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
return site;
}
throw new ClassCastException();
} catch (final Error e) {
// Errors pass through unchanged; anything else is wrapped in BootstrapMethodError so callers see a
// LinkageError.
throw e;
} catch (final Throwable t) {
throw new BootstrapMethodError(t);
}
}
/**
 * The unchecked cast lets any throwable leave without a throws clause. The RuntimeException return
 * type lets callers write throw pass(x).
 */
static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
static LinkageError failure(ReflectiveOperationException ex) {
// A LinkageError cause is returned directly. Otherwise the exception type picks the error:
// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for
// the rest.
if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
if (ex instanceof IllegalAccessException) ret = new IllegalAccessError(ex.getMessage());
if (ex instanceof NoSuchMethodException) ret = new NoSuchMethodError(ex.getMessage());
if (ex instanceof NoSuchFieldException) ret = new NoSuchFieldError(ex.getMessage());
// Keeps the deepest known cause: the exception's own cause if present, else the exception itself.
ret.initCause(ex.getCause() == null ? ex : ex.getCause());
return ret;
}
static Object constant(MethodHandle bsm, Object... args) {
try {
// Requires a bootstrap taking at least two parameters with a lookup first. The result is then
// passed through an identity handle for the class in args[2], which casts it to that type.
if (bsm.type().parameterCount() < 2
|| bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
} catch (final Error e) {
throw e;
} catch (final Throwable t) {
throw new BootstrapMethodError(t);
}
}
}
}
