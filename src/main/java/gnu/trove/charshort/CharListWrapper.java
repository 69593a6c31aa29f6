/*
 * Presents a TCharList as a java.util.List of Character objects, so code that expects a standard
 * list can read and edit the primitive list directly. Each List operation forwards to a typed
 * helper. That helper calls the wrapped list and converts between char and Character through a
 * call site that is linked on first use and cached in a shared six-slot table. A stored element
 * equal to the list's no-entry value comes back as null. Serialization writes a one-byte marker
 * and then the wrapped list, and reading consumes them in that order.
 */
package gnu.trove.charshort;

import gnu.trove.list.TCharList;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractList;
import java.util.List;

public class CharListWrapper extends AbstractList
    implements Externalizable, Cloneable, List {

  static final long serialVersionUID = 1L;

  /**
   * Backing list that every operation reads and writes, so changes show up in both views; it is
   * null after the no-arg constructor until readExternal fills it.
   */
  protected TCharList list;

  /**
   * Externalizable deserialization creates the object through this constructor before calling
   * readExternal; any list method called before then throws NullPointerException.
   */
  public CharListWrapper() {
  }

  public CharListWrapper(TCharList list) {
    super();
    this.list = list;
  }

  public TCharList getList() {
    return list;
  }

  @Override
  public int size() {
      return list.size();
   }

  public java.lang.Character charAt(int index) {
      char v = list.get(index);
      // A stored char equal to the no-entry value is reported as null, so it cannot be told apart
      // from that marker.
      return v == list.getNoEntryValue() ? null : boxCharAt(v);
   }

  public java.lang.Character setChar(int index, java.lang.Character element) {
      char v = list.set(index, unboxSetArg(element));
      // Returns the replaced value, mapped to null the same way as in charAt.
      return v == list.getNoEntryValue() ? null : boxSetResult(v);
   }

  public void insertChar(int index, java.lang.Character element) {
       list.insert(index, unboxInsertArg(element));
   }

  public java.lang.Character removeChar(int index) {
      char v = list.removeAt(index);
      return v == list.getNoEntryValue() ? null : boxRemoved(v);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
     // Discards the marker byte written by writeExternal, so the read order mirrors the write
     // order.
     in.readByte();
     list = (TCharList) in.readObject();
   }

  public void writeExternal(ObjectOutput out) throws IOException {
     out.writeByte(0);
     out.writeObject(list);
  }

  /**
   * These Object overrides route into the typed helpers; the casts throw ClassCastException for
   * elements that are not Character.
   */
  public Object remove(int index) {
      return removeChar(index);
  }
  public void add(int index, Object element) {
      insertChar(index, (java.lang.Character)element);
  }
  public Object set(int index, Object element) {
      return setChar(index, (java.lang.Character)element);
  }
  public Object get(int index) {
      return charAt(index);
  }

// Decodes the encoded descriptor into a class, member name and method type and links a constant call site to that member.
private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String desc) {
int pass = 0;Object data = null;int state = 0;
Exception failure = null;
while(state==0){
java.lang.invoke.MethodHandle handle;
try{
// State becomes 2 before any step can fail, so a caught exception ends the loop after one pass and
// reaches the BootstrapMethodError below.
state=2;
int k0=0,k1=0,k2=0,k3=0;
int[] key = new int[4];
{
char[] chars = name.toCharArray();
// Packs the first eight chars of name into four ints, two chars each, with the lower-index char in
// the low half.
key[0] = chars[1]<<16 | chars[0];
key[1] = chars[3]<<16 | chars[2];
key[2] = chars[5]<<16 | chars[4];
key[3] = chars[7]<<16 | chars[6];
}
char[] chars = desc.toCharArray();
for(int i=0, l=chars.length;i<l;i++){
// At every eighth char the four accumulators run 48 more mixing rounds, so each block of eight
// chars uses fresh values.
if(i%8==0){ for(int j=0;j<=0x2f;j++){
 k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (key[j % 4]+j);
 k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (key[j % 4]+j);
 k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (key[j % 4]+j);
 k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (key[j % 4]+j);
}}
// Positions 0 and 4 take the high half of k0, and 2 and 6 the high half of k2, while 1, 3, 5 and 7
// take the low bits of k1 and k3; the compound XOR truncates each result to a char.
switch(i%8){
case 0: chars[i]^=k0>>0x10; break;
case 1: chars[i]^=k1>>0x0; break;
case 2: chars[i]^=k2>>0x10; break;
case 3: chars[i]^=k3>>0x0; break;
case 4: chars[i]^=k0>>0x10; break;
case 5: chars[i]^=k1>>0x0; break;
case 6: chars[i]^=k2>>0x10; break;
case 7: chars[i]^=k3>>0x0; break;
}
}
// Layout after decoding: chars[1] is the class-name length and the name starts at index 2, the
// next char holds the member-name length, and the rest is a method descriptor. For example, with
// chars[1] = 5 the class name is chars 2 to 6, the length slot is 7 and the member name starts at
// 8.
Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
// The value 184 selects a static lookup; any other value looks up a virtual method.
switch(chars[0]){
case 184: handle=lookup.findStatic(clazz,new String(chars,chars[1]+3,chars[chars[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),CharListWrapper.class.getClassLoader()));
break;
default: handle=lookup.findVirtual(clazz,new String(chars,chars[1]+3,chars[chars[1]+2]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),CharListWrapper.class.getClassLoader()));
}
// Adapts the handle to the requested type so that invokeExact callers match it exactly.
handle = handle.asType(type);
}catch(Exception ex){
failure=ex;
continue;
}
return new java.lang.invoke.ConstantCallSite(handle);
}
throw new BootstrapMethodError();
}

private static java.lang.Character boxCharAt(char arg) {
// Slot 0 caches this call site; a failed link is cached too, so later calls rethrow the same error
// instead of linking again.
CallSiteLink tmp = CallSiteLink.cells.get(0);
if (tmp == null) {
try {
  tmp = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boxType(), ""), null);
} catch (LinkageError ex) {
  tmp = CallSiteLink.keep(0, null, ex);
}
}
try {
// invokeExact needs the cast and the argument type to equal boxType exactly.
return (java.lang.Character) ((java.lang.invoke.CallSite) tmp.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
// Rethrows whatever the target threw, checked or not, without wrapping it.
throw CallSiteLink.pass(ex);
}
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
// Slot 1 caches the bootstrap handle that all the linking helpers share.
CallSiteLink tmp = CallSiteLink.cells.get(1);
if (tmp == null) {
try {
      tmp = CallSiteLink.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(CharListWrapper.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException ex) {
  // A reflective exception is turned into the matching LinkageError before it is cached.
  tmp = CallSiteLink.keep(1, null, CallSiteLink.failure(ex));
} catch (LinkageError ex) {
  tmp = CallSiteLink.keep(1, null, ex);
}
}
return (java.lang.invoke.MethodHandle) tmp.get();
}

private static java.lang.invoke.MethodType bootstrapType() {
return java.lang.invoke.MethodType.methodType(Object.class, new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class});
}

private static java.lang.invoke.MethodType boxType() {
return java.lang.invoke.MethodType.methodType(java.lang.Character.class, new Class[] {char.class});
}

private static char unboxSetArg(Object arg) {
// Slot 2 holds a site of unboxType, which takes an Object and returns a char.
CallSiteLink tmp = CallSiteLink.cells.get(2);
if (tmp == null) {
try {
  tmp = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", unboxType(), ""), null);
} catch (LinkageError ex) {
  tmp = CallSiteLink.keep(2, null, ex);
}
}
try {
return (char) ((java.lang.invoke.CallSite) tmp.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw CallSiteLink.pass(ex);
}
}

private static java.lang.invoke.MethodType unboxType() {
return java.lang.invoke.MethodType.methodType(char.class, new Class[] {Object.class});
}

private static java.lang.Character boxSetResult(char arg) {
// Slot 3 follows the same pattern as boxCharAt but has its own cached site.
CallSiteLink tmp = CallSiteLink.cells.get(3);
if (tmp == null) {
try {
  tmp = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boxType(), ""), null);
} catch (LinkageError ex) {
  tmp = CallSiteLink.keep(3, null, ex);
}
}
try {
return (java.lang.Character) ((java.lang.invoke.CallSite) tmp.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw CallSiteLink.pass(ex);
}
}

private static char unboxInsertArg(Object arg) {
// Slot 4 follows the same pattern as unboxSetArg.
CallSiteLink tmp = CallSiteLink.cells.get(4);
if (tmp == null) {
try {
  tmp = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", unboxType(), ""), null);
} catch (LinkageError ex) {
  tmp = CallSiteLink.keep(4, null, ex);
}
}
try {
return (char) ((java.lang.invoke.CallSite) tmp.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw CallSiteLink.pass(ex);
}
}

private static java.lang.Character boxRemoved(char arg) {
// Slot 5 is the last of the six cells.
CallSiteLink tmp = CallSiteLink.cells.get(5);
if (tmp == null) {
try {
  tmp = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boxType(), ""), null);
} catch (LinkageError ex) {
  tmp = CallSiteLink.keep(5, null, ex);
}
}
try {
return (java.lang.Character) ((java.lang.invoke.CallSite) tmp.get()).getTarget().invokeExact(arg);
} catch (Throwable ex) {
throw CallSiteLink.pass(ex);
}
}

// Holds each linked call site, or the error raised while linking it, once per slot.
private static final class CallSiteLink {

/**
 * One cell per linking helper at indices 0 to 5; an empty cell means that helper has not linked
 * yet.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

final Object value;
final LinkageError error;

CallSiteLink(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static CallSiteLink keep(int pos, Object value, LinkageError error) {
// Only the first writer succeeds, and returning the stored cell means racing threads all use the
// same link or the same error.
cells.compareAndSet(pos, null, new CallSiteLink(value, error));
return cells.get(pos);
}

Object get() {
if (error != null) {
throw error;
}
return value;
}

static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
try {
Object ret = bootstrap.invokeWithArguments(args);
// Rejects a bootstrap result that is not a CallSite, or one whose target type differs from the
// requested type in args[2].
if (!(ret instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
if (!(((java.lang.invoke.CallSite)ret).getTarget().type().equals(args[2]))) throw new java.lang.invoke.WrongMethodTypeException();
return ret;
} catch (Error ex) {
throw ex;
} catch (Throwable beang) {
throw new BootstrapMethodError(beang);
}
}

static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
try {
if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class){throw new BootstrapMethodError();}
return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
} catch (Error ex) {
throw ex;
} catch (Throwable beang) {
throw new BootstrapMethodError(beang);
}
}

static LinkageError failure(ReflectiveOperationException exception) {
// A cause that is already a LinkageError is returned as it is. Otherwise the exception type picks
// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError as
// the default.
if (exception.getCause() instanceof LinkageError) {
return ((LinkageError) exception.getCause());
}
LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
if (exception instanceof IllegalAccessException) {
error = new IllegalAccessError(exception.getMessage());
}
if (exception instanceof NoSuchMethodException) {
error = new NoSuchMethodError(exception.getMessage());
}
if (exception instanceof NoSuchFieldException) {
error = new NoSuchFieldError(exception.getMessage());
}
error.initCause(exception.getCause() == null ? exception : exception.getCause());
return error;
}

static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
// The unchecked cast to a type variable lets a checked exception escape without a throws clause,
// and the RuntimeException return type lets callers write throw pass(ex).
throw (T) ex;
}
}
}
