/*
 * Holds a name with an optional scope and a variant, parses text whose scope is wrapped in a
 * leading brace pair, and builds a braced form whenever the scope is not the shared EMPTY
 * reference. Every string operation goes through a private static helper that, on first use, links
 * a call site by invoking the handle from bootstrapHandle, stores it in its own CallLinkage cell
 * and then calls the site's target with an exact method type. What each helper runs is therefore
 * fixed only at link time. A failed link is cached in the cell and rethrown on every later call,
 * and linking starts during class initialization through EMPTY.
 */
package library.naming.qualified;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Equality and hashing use only scope and name, compared as references, so variant never affects
 * either.
 */
public class QualifiedName implements Serializable {
/**
 * Computed through cell 0 while the class initializes, so a link failure here aborts class
 * initialization itself.
 */
private static final String EMPTY=emptyText("");
/**
 * Not final because readObject reassigns all three fields after default deserialization.
 */
private String scope;
private String name;
private String variant;
/**
 * Scope and variant both receive the EMPTY reference, which then still passes through toScope and
 * toVariant.
 */
public QualifiedName(String aName){
this((String)(EMPTY),aName,(String)(EMPTY));
}
public QualifiedName(String aScope,String aName){
this(aScope,aName,(String)(EMPTY));
}
public QualifiedName(String aScope,String aName,String aVariant){
super();
// A null scope is stored as the EMPTY reference itself without calling toScope, and toString tests
// for exactly that reference.
if(aScope==null){
aScope=EMPTY;
}
else{
aScope=toScope(aScope);
}
scope=aScope;
// Unlike scope, a null name is rejected instead of defaulted.
if(aName==null){
throw new IllegalArgumentException(ParseErrors.message(""));
}
else{
aName=toName(aName);
}
name=aName;
// The one- and two-argument constructors always pass EMPTY here, so only direct callers of this
// constructor can reach the null rejection.
if(aVariant==null){
throw new IllegalArgumentException(ParseErrors.message(""));
}
else{
aVariant=toVariant(aVariant);
}
variant=aVariant;
}
public String getScope(){
return(String)(scope);
}
public String getName(){
return(String)(name);
}
public String getVariant(){
return(String)(variant);
}
@Override
 public String toString(){
// The calls run from the innermost outward: '{' goes into a fresh StringBuffer, then the scope,
// then '}', then the name, and render turns the buffer into the result; a scope equal in text but
// not in reference to EMPTY still takes the braced branch.
return(scope==EMPTY)?(name):render(append(appendChar(appendLeadingText(appendLeadingChar(new StringBuffer(),'{'),scope),'}'),name));
}
@Override
 public final boolean equals(Object other){
// Uses == on the scope and name fields, so two instances are equal only when both fields hold the
// same String objects; for example, a scope built by a separate concatenation yields false unless
// toScope returned a shared instance.
return(other==this)?true:!(other instanceof QualifiedName)?false:!(scope==((QualifiedName)(other)).scope&&name==((QualifiedName)(other)).name)?false:true;
}
/**
 * Accepts either a bare name or a scope in braces followed directly by the name, and rejects null
 * and any text for which same(scopedName, "") is true.
 */
public static QualifiedName parse(String scopedName){
if(scopedName==null||same(scopedName,"")){
throw new IllegalArgumentException(ParseErrors.message(""));
}
else if(charAt(scopedName,(int)(0))=='{'){
// Only the first '}' counts, so any later braces become part of the name.
int indexClose=indexOf(scopedName,(int)('}'));
if(indexClose==-1){
throw new IllegalArgumentException(ParseErrors.message(""));
}
else if(indexClose==length(scopedName)-1){
throw new IllegalArgumentException(ParseErrors.message(""));
}
else{
// For a four-character input whose first '}' is at index 2, this passes (1, 2) for the scope and 3
// for the name start; the variant then defaults to EMPTY through the two-argument constructor.
return new QualifiedName(substring(scopedName,(int)(1),(int)(indexClose)),substringFrom(scopedName,(int)(indexClose+1)));
}
}
else{
// Text without a leading '{' becomes the whole name, with EMPTY scope and variant.
return new QualifiedName(scopedName);
}
}
@Override
 public final int hashCode(){
// Combines the two int results with XOR; it reads the same two fields as equals, so instances that
// equals accepts give matching codes.
return hashScope(scope)^hashName(name);
}
/**
 * Fields must be filled by defaultRead before they are passed back through the three helpers and
 * reassigned.
 */
private void readObject(ObjectInputStream ois){
defaultRead(ois);
scope=internScope(scope);
name=internName(name);
variant=internVariant(variant);
}
// Decodes the call-site info with a key built from the first eight characters of the name,
// then resolves the encoded owner class, method name and descriptor.
private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
// The loop runs at most once: state becomes 2 before anything can throw, so the continue in the
// catch leaves the loop and ends in BootstrapMethodError.
int state = 0;
while (state == 0) {
MethodHandle mhandle;
try {
state = 2;
int magic1 = 0;
int magic2 = 0;
int magic3 = 0;
int magic4 = 0;
// Each of the four key words packs two characters of name, the odd one in the high 16 bits, so
// name needs at least eight characters or the indexing throws and linking fails.
int[] keybuff = new int[4];
char[] keyChars = name.toCharArray();
keybuff[0] = (int) keyChars[1] << 16 | (int) keyChars[0];
keybuff[1] = (int) keyChars[3] << 16 | (int) keyChars[2];
keybuff[2] = (int) keyChars[5] << 16 | (int) keyChars[4];
keybuff[3] = (int) keyChars[7] << 16 | (int) keyChars[6];
char[] cur = info.toCharArray();
int length = cur.length;
// Before characters 0, 8, 16 and so on, 48 further rounds stir the four accumulators with the key
// words plus the round index; the accumulators are never reset, so each block depends on every
// earlier one.
for (int i = 0; i < length; i = i + 1) {
if (i % 8 == 0) {
for (int k = 0; k <= 47; k = k + 1) {
magic2 = magic2 + (magic1 + ((magic1 << 6) ^ (magic1 >> 8)) + (keybuff[k % 4] + k));

magic1 = magic1 + (magic2 + ((magic2 << 6) ^ (magic2 >> 8)) + (keybuff[k % 4] + k));

magic4 = magic4 + (magic3 + ((magic3 << 6) ^ (magic3 >> 8)) + (keybuff[k % 4] + k));

magic3 = magic3 + (magic4 + ((magic4 << 6) ^ (magic4 >> 8)) + (keybuff[k % 4] + k));
}
}
// Positions rotate through the four accumulators: magic1 and magic3 contribute their upper 16
// bits, while magic2 and magic4 contribute the low 16 bits kept by the char cast.
switch (i % 8) {
case 0:
cur[i] = (char) ((int) cur[i] ^ magic1 >> 16);
break;
case 1:
cur[i] = (char) ((int) cur[i] ^ magic2);
break;
case 2:
cur[i] = (char) ((int) cur[i] ^ magic3 >> 16);
break;
case 3:
cur[i] = (char) ((int) cur[i] ^ magic4);
break;
case 4:
cur[i] = (char) ((int) cur[i] ^ magic1 >> 16);
break;
case 5:
cur[i] = (char) ((int) cur[i] ^ magic2);
break;
case 6:
cur[i] = (char) ((int) cur[i] ^ magic3 >> 16);
break;
case 7:
cur[i] = (char) ((int) cur[i] ^ magic4);
break;
default:
break;
}
}
// Decoded layout: cur[1] is the class-name length L, stored at indexes 2 to L+1; cur[L+2] is the
// method-name length M, stored from L+3; the descriptor fills the rest. With L=5 and M=3 the
// method name spans indexes 8 to 10 and the descriptor starts at 11.
Class holder = Class.forName(new String(cur, 2, (int) cur[1]));
MethodHandle target;
// The code in cur[0] chooses the lookup: 184 resolves a static method, and any other value
// resolves a virtual one whose receiver becomes the first parameter.
switch ((int) cur[0]) {

case 184:
// The descriptor is parsed with this class's loader, so its types must be visible to that loader.
target = lookup.findStatic(holder, new String(cur, (int) cur[1] + 3, (int) cur[(int) cur[1] + 2]), MethodType.fromMethodDescriptorString(new String(cur, (int) cur[1] + (int) cur[(int) cur[1] + 2] + 3, cur.length - ((int) cur[1] + (int) cur[(int) cur[1] + 2] + 3)), QualifiedName.class.getClassLoader()));
break;
default:
target = lookup.findVirtual(holder, new String(cur, (int) cur[1] + 3, (int) cur[(int) cur[1] + 2]), MethodType.fromMethodDescriptorString(new String(cur, (int) cur[1] + (int) cur[(int) cur[1] + 2] + 3, cur.length - ((int) cur[1] + (int) cur[(int) cur[1] + 2] + 3)), QualifiedName.class.getClassLoader()));
break;
}
// Adapts the resolved handle to the call site's type, which every helper gives with Object
// parameters; a mismatch that asType cannot bridge throws, and that also ends in
// BootstrapMethodError.
mhandle = target.asType(type);
} catch (Exception failure) {
continue;
}
return new ConstantCallSite(mhandle);
}
throw new BootstrapMethodError();
}
private static String emptyText(Object callerInstance){
// Cell 0 is linked once; if several threads race, keep lets only the first stored result stand and
// each thread then uses that one.
CallLinkage callLinkage=CallLinkage.cells.get((int)(0));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(0),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(0),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Supplies the handle that every helper invokes to build its call site: a static method of this
 * class with the four-argument type from bootstrapType, looked up by the name passed here and kept
 * in cell 1.
 */
private static MethodHandle bootstrapHandle(){
CallLinkage callLinkage=CallLinkage.cells.get((int)(1));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(1),MethodHandles.lookup().findStatic(QualifiedName.class,"",bootstrapType()),null);
}
catch(ReflectiveOperationException linkageFailure){
// Reflective lookup failures are turned into the matching LinkageError so they can be cached like
// other link errors.
callLinkage=CallLinkage.keep((int)(1),null,CallLinkage.failure(linkageFailure));
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(1),null,linkageFailure);
}
}
return((MethodHandle)(callLinkage.get()));
}
private static MethodType bootstrapType(){
// Parameters are the lookup, the site name, the site type and an info string, and the result is
// Object, matching how site passes its arguments.
return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,String.class});
}
private static MethodType objectToString(){
return MethodType.methodType(String.class,new Class<?>[]{Object.class});
}
/**
 * Takes its argument as Object to match the Object-to-String site type; unchecked throwables from
 * the target, checked ones included, leave through pass without being wrapped.
 */
private static String toScope(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(2));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(2),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(2),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Same pattern as toScope on cell 3, so it is linked separately from the scope and variant
 * helpers.
 */
private static String toName(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(3));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(3),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(3),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Cell 4; the constructor calls it only after the null check, so a null variant never reaches it.
 */
private static String toVariant(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(4));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(4),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(4),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Turns the StringBuffer built in toString into the returned String through an Object-to-String
 * site in cell 5.
 */
private static String render(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(5));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(5),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(5),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Shares appendType with appendLeadingText but owns cell 6, so the two are linked and resolved
 * independently.
 */
private static StringBuffer append(Object callerInstance, Object text){
CallLinkage callLinkage=CallLinkage.cells.get((int)(6));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(6),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(6),null,linkageFailure);
}
}
try{
return(StringBuffer)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(Object)(text));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType appendType(){
return MethodType.methodType(StringBuffer.class,new Class<?>[]{Object.class,Object.class});
}
/**
 * The char parameter stays primitive in the site type, so the target must accept a char without
 * boxing.
 */
private static StringBuffer appendChar(Object callerInstance, char character){
CallLinkage callLinkage=CallLinkage.cells.get((int)(7));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(7),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendCharType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(7),null,linkageFailure);
}
}
try{
return(StringBuffer)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(char)(character));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType appendCharType(){
return MethodType.methodType(StringBuffer.class,new Class<?>[]{Object.class,char.class});
}
/**
 * Used only for the scope text in toString, on cell 8.
 */
private static StringBuffer appendLeadingText(Object callerInstance, Object text){
CallLinkage callLinkage=CallLinkage.cells.get((int)(8));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(8),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(8),null,linkageFailure);
}
}
try{
return(StringBuffer)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(Object)(text));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Starts the toString buffer on cell 9.
 */
private static StringBuffer appendLeadingChar(Object callerInstance, char character){
CallLinkage callLinkage=CallLinkage.cells.get((int)(9));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(9),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",appendCharType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(9),null,linkageFailure);
}
}
try{
return(StringBuffer)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(char)(character));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Its boolean result decides whether parse rejects the input.
 */
private static boolean same(Object callerInstance, Object other){
CallLinkage callLinkage=CallLinkage.cells.get((int)(10));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(10),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",sameType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(10),null,linkageFailure);
}
}
try{
return(boolean)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(Object)(other));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType sameType(){
return MethodType.methodType(boolean.class,new Class<?>[]{Object.class,Object.class});
}
/**
 * parse calls it only after the null and same checks, always with index 0.
 */
private static char charAt(Object callerInstance, int index){
CallLinkage callLinkage=CallLinkage.cells.get((int)(11));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(11),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",charAtType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(11),null,linkageFailure);
}
}
try{
return(char)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(int)(index));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType charAtType(){
return MethodType.methodType(char.class,new Class<?>[]{Object.class,int.class});
}
/**
 * The int parameter carries a character code, as in parse's cast of '}'.
 */
private static int indexOf(Object callerInstance, int character){
CallLinkage callLinkage=CallLinkage.cells.get((int)(12));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(12),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",indexOfType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(12),null,linkageFailure);
}
}
try{
return(int)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(int)(character));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType indexOfType(){
return MethodType.methodType(int.class,new Class<?>[]{Object.class,int.class});
}
/**
 * parse compares its result minus one with the close index to detect a missing name.
 */
private static int length(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(13));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(13),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",lengthType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(13),null,linkageFailure);
}
}
try{
return(int)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType lengthType(){
return MethodType.methodType(int.class,new Class<?>[]{Object.class});
}
/**
 * Begin and end are passed through unchanged from parse, so the range is whatever indexes parse
 * computed.
 */
private static String substring(Object callerInstance, int beginIndex, int endIndex){
CallLinkage callLinkage=CallLinkage.cells.get((int)(14));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(14),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",substringType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(14),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(int)(beginIndex),(int)(endIndex));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType substringType(){
return MethodType.methodType(String.class,new Class<?>[]{Object.class,int.class,int.class});
}
/**
 * Gets the name part from the index just after the closing brace.
 */
private static String substringFrom(Object callerInstance, int beginIndex){
CallLinkage callLinkage=CallLinkage.cells.get((int)(15));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(15),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",substringFromType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(15),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance),(int)(beginIndex));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType substringFromType(){
return MethodType.methodType(String.class,new Class<?>[]{Object.class,int.class});
}
/**
 * Reuses lengthType because its shape is also Object to int; cell 16 keeps it apart from length.
 */
private static int hashScope(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(16));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(16),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",lengthType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(16),null,linkageFailure);
}
}
try{
return(int)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Paired with hashScope in hashCode; its own cell 17.
 */
private static int hashName(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(17));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(17),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",lengthType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(17),null,linkageFailure);
}
}
try{
return(int)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static void defaultRead(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(18));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(18),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",defaultReadType(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(18),null,linkageFailure);
}
}
try{
((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
private static MethodType defaultReadType(){
return MethodType.methodType(void.class,new Class<?>[]{Object.class});
}
/**
 * Cell 19; readObject applies it to the scope field right after defaultRead.
 */
private static String internScope(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(19));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(19),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(19),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Cell 20; readObject applies it to the name field.
 */
private static String internName(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(20));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(20),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(20),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
/**
 * Cell 21; readObject applies it to the variant field.
 */
private static String internVariant(Object callerInstance){
CallLinkage callLinkage=CallLinkage.cells.get((int)(21));
if(callLinkage==null){
try{
callLinkage=CallLinkage.keep((int)(21),CallLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",objectToString(),""),null);
}
catch(LinkageError linkageFailure){
callLinkage=CallLinkage.keep((int)(21),null,linkageFailure);
}
}
try{
return(String)((CallSite)(callLinkage.get())).getTarget().invokeExact((Object)(callerInstance));
}
catch(Throwable propagated){
throw CallLinkage.<RuntimeException>pass(propagated);
}
}
// Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use.
private static final class CallLinkage{
/**
 * Sized for indexes 0 to 21, each owned by exactly one helper; a new helper needs a new index and
 * a larger array.
 */
static final AtomicReferenceArray<CallLinkage> cells=new AtomicReferenceArray<CallLinkage>((int)(22));
final Object value;
final LinkageError error;
CallLinkage(Object linkedValue,LinkageError linkageFailure){
super();
value=linkedValue;
error=linkageFailure;
}
/**
 * compareAndSet only fills an empty cell, so the first stored linkage wins and later callers
 * receive that stored one, not their own result.
 */
static CallLinkage keep(int callSiteIndex,Object callerInstance,LinkageError loadError){
cells.compareAndSet((int)(callSiteIndex),(CallLinkage)(null),new CallLinkage(callerInstance,loadError));
return cells.get((int)(callSiteIndex));
}
/**
 * A cached failure is thrown on every call, so a site that failed to link never retries.
 */
Object get(){
if(error!=null){
throw error;
}
return value;
}
static Object site(MethodHandle bootstrapMethod,Object... arguments){
try{
// The arguments are passed in order as lookup, site name, site type and info.
Object result=bootstrapMethod.invokeWithArguments((Object[])(arguments));
// The result must be a CallSite whose target type equals the requested type in arguments[2];
// anything else is rejected.
if(result instanceof CallSite&&((CallSite)(result)).getTarget().type().equals(arguments[(int)(2)])){
return result;
}
else{
// These exceptions are thrown inside the try, so the Throwable handler below wraps them in
// BootstrapMethodError.
throw((!(result instanceof CallSite))?new ClassCastException():new WrongMethodTypeException());
}
}
catch(Error e){
throw e;
}
catch(Throwable t){
throw new BootstrapMethodError(t);
}
}
/**
 * Requires a handle of at least two parameters whose first is a Lookup, and casts its result
 * through an identity handle of the class in arguments[2].
 */
static Object constant(MethodHandle bootstrapMethod,Object... arguments){
try{
if(bootstrapMethod.type().parameterCount()>=2&&bootstrapMethod.type().parameterType((int)(0))==MethodHandles.Lookup.class){
return MethodHandles.identity((Class<?>)(arguments[2])).invoke((Object)(bootstrapMethod.invokeWithArguments((Object[])(arguments))));
}
else{
throw new BootstrapMethodError();
}
}
catch(Error e){
throw e;
}
catch(Throwable t){
throw new BootstrapMethodError(t);
}
}
/**
 * A LinkageError cause is returned directly; otherwise the exception type picks the error,
 * defaulting to IncompatibleClassChangeError.
 */
static LinkageError failure(ReflectiveOperationException linkageProblem){
if(linkageProblem.getCause() instanceof LinkageError){
return(LinkageError)(linkageProblem.getCause());
}
LinkageError e=new IncompatibleClassChangeError(linkageProblem.getMessage());
if(linkageProblem instanceof IllegalAccessException){
e=new IllegalAccessError(linkageProblem.getMessage());
}
if(linkageProblem instanceof NoSuchMethodException){
e=new NoSuchMethodError(linkageProblem.getMessage());
}
if(linkageProblem instanceof NoSuchFieldException){
e=new NoSuchFieldError(linkageProblem.getMessage());
}
// The cause is set to the underlying cause when there is one and to the exception itself
// otherwise.
e.initCause(linkageProblem.getCause()==null?linkageProblem:linkageProblem.getCause());
return(LinkageError)(e);
}
/**
 * Throws any throwable unchanged while the compiler treats it as unchecked; the RuntimeException
 * return type lets callers write throw pass(...) so their methods still compile.
 */
static<R extends Throwable>RuntimeException pass(Throwable throwable)throws R{
throw (R)(throwable);
}
}
}
