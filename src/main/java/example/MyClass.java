/*
 * Builds and shows an AWT window holding a DataSet and six buttons, with each call on the frame
 * made through a lazily linked method handle instead of a direct call. main creates the objects
 * and hands them to small static wrappers. Each wrapper owns one slot in CallSiteLink.cells, links
 * its call site through bootstrap on first use, and afterwards reuses the cached CallSite or
 * rethrows the cached linkage error. bootstrap turns its data argument into a class name, method
 * name and descriptor, then resolves a static or virtual method adapted to the wrapper's
 * MethodType. Slot 1 caches the handle to bootstrap itself, and the other slots share it.
 */
package example;

import app.scoring.DataSet;
import java.awt.Button;
import java.awt.Frame;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MyClass {

	/**
	 * Creates the frame, sizes it, attaches the data set, adds six buttons and a window listener,
	 * then shows it, so every component is attached before the window is displayed.
	 */
	public static void main(String[] args) {
		Frame f = new Frame(Simple$RadTool.decrypt(""));
		setBounds(f, 100, 100, 300, 300);
		// Two rows of five values that differ only in the third entry, 50 against 0.25.
		double[][] data = {
			    {-2, 10, 50, -1, 10 },
			    {-2, 10, 0.25, -1, 10 }
			};


			// Convert 2D array into DataSet object
			DataSet dataSet = new DataSet(data);
		  setData(f, dataSet);
		  Button b1 = new Button(Simple$RadTool.decrypt(""));
		  addButton1(f, b1, Simple$RadTool.decrypt(""));
		  Button b2 = new Button(Simple$RadTool.decrypt(""));
		  addButton2(f, b2, Simple$RadTool.decrypt(""));
		  Button b3 = new Button(Simple$RadTool.decrypt(""));
		  addButton3(f, b3, Simple$RadTool.decrypt(""));
		  Button b4 = new Button(Simple$RadTool.decrypt(""));
		  addButton4(f, b4, Simple$RadTool.decrypt(""));
		  Button b5 = new Button(Simple$RadTool.decrypt(""));
		  addButton5(f, b5, Simple$RadTool.decrypt(""));
		  Button b6 = new Button(Simple$RadTool.decrypt(""));
		  addButton6(f, b6, Simple$RadTool.decrypt(""));
		  addListener(f, new WindowCloserD());
		  show(f);
	}

	// Decodes the target class, method name and descriptor from data, keyed by name, and links that method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
		// Holds any failure from linking so it can be turned into one BootstrapMethodError after
		// the loop.
		Throwable throwable = null;
		MethodHandle methodHandle = null;
		int switchVar = 0;
		// The body runs once, because switchVar is set to 2 before any work and never reset to 0.
		while (switchVar == 0) {
			try {
				switchVar = 2;
				int siteState0 = 0;
				int siteState1 = 0;
				int siteState2 = 0;
				int siteState3 = 0;
				// Packs the first eight characters of name two per int, the odd index in the high
				// half and the even index in the low half; for 'a','b' the word is 0x00620061.
				int[] sizeKey1 = new int[4];
				char[] nameChars = name.toCharArray();
				sizeKey1[0] = nameChars[1] << 16 | nameChars[0];
				sizeKey1[1] = nameChars[3] << 16 | nameChars[2];
				sizeKey1[2] = nameChars[5] << 16 | nameChars[4];
				sizeKey1[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = data.toCharArray();
				int charCount = chars.length;
				for (int index = 0; index < charCount; index++) {
					// At the start of every block of eight characters, the four state words are
					// stirred through 48 rounds, each mixing shifted and xored state with key word
					// i % 4 plus the round number.
					if (index % 8 == 0) {
						for (int i = 0; i <= 47; i++) {
							siteState1 += siteState0 + (siteState0 << 6 ^ siteState0 >> 8) + (sizeKey1[i % 4] + i);
							siteState0 += siteState1 + (siteState1 << 6 ^ siteState1 >> 8) + (sizeKey1[i % 4] + i);
							siteState3 += siteState2 + (siteState2 << 6 ^ siteState2 >> 8) + (sizeKey1[i % 4] + i);
							siteState2 += siteState3 + (siteState3 << 6 ^ siteState3 >> 8) + (sizeKey1[i % 4] + i);
						}
					}
					// Each position in a block is XORed with one state word: cases 0, 2, 4 and 6
					// use the high 16 bits, and cases 1, 3, 5 and 7 use the low 16 bits through
					// the char cast, so each word serves two positions.
					switch (index % 8) {
						case 0 -> chars[index] = (char)(siteState0 >> 16 ^ chars[index]);
						case 1 -> chars[index] = (char)(siteState1 ^ chars[index]);
						case 2 -> chars[index] = (char)(siteState2 >> 16 ^ chars[index]);
						case 3 -> chars[index] = (char)(siteState3 ^ chars[index]);
						case 4 -> chars[index] = (char)(siteState0 >> 16 ^ chars[index]);
						case 5 -> chars[index] = (char)(siteState1 ^ chars[index]);
						case 6 -> chars[index] = (char)(siteState2 >> 16 ^ chars[index]);
						case 7 -> chars[index] = (char)(siteState3 ^ chars[index]);
					}

				}
				// Decoded layout: chars[0] selects the lookup kind, chars[1] is the class name
				// length with the name from index 2, the next char is the method name length, and
				// the rest is the descriptor; with chars[1] = 5 the class name fills 2 to 6, its
				// length sits at 7 and the method name starts at 8.
				Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
				// A value of 184 resolves with findStatic and any other with findVirtual, where
				// the receiver becomes the first parameter; asType adapts the handle to the
				// wrapper's type so its invokeExact matches.
				methodHandle = (
					switch (chars[0]) {
						case 184 -> lookup.findStatic(clazz, new String(chars, 3 + chars[1], chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[2 + chars[1]], (chars.length) - (3 + chars[1] + chars[2 + chars[1]])), MyClass.class.getClassLoader()));
						default -> lookup.findVirtual(clazz, new String(chars, 3 + chars[1], chars[2 + chars[1]]), MethodType.fromMethodDescriptorString(new String(chars, 3 + chars[1] + chars[2 + chars[1]], (chars.length) - (3 + chars[1] + chars[2 + chars[1]])), MyClass.class.getClassLoader()));
					}
				).asType(type);
			} catch (Exception t) {
				throwable = t;
			}
		}
		// The original exception is not attached as a cause.
		if (throwable != null) {
			throw new BootstrapMethodError();
		} else {
			// A ConstantCallSite keeps this target for good, so a slot never relinks.
			return new ConstantCallSite(methodHandle);
		}
	}
	
private static void setBounds(Object object, int x, int y, int width, int height) {
// Slot 0; the first call links it, and a LinkageError is stored so later calls rethrow the same
// error instead of retrying.
CallSiteLink link = CallSiteLink.cells.get(0);
if (link == null) {
try { link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", boundsType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(0, null, thrown); } }
// invokeExact needs the static argument types to equal boundsType exactly, and pass rethrows any
// failure without wrapping.
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, x, y, width, height);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 /**
  * Slot 1 caches the handle to bootstrap; a reflective failure is first turned into a LinkageError
  * so it can be stored like the others.
  */
 private static MethodHandle bootstrapHandle() {
CallSiteLink link = CallSiteLink.cells.get(1);
if (link == null) {
try { link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(MyClass.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException thrown) { link = CallSiteLink.keep(1, null, CallSiteLink.failure(thrown)); }
catch (LinkageError thrown) { link = CallSiteLink.keep(1, null, thrown); } }
return (MethodHandle)(link.get()); }
 /**
  * Mirrors bootstrap's own signature: Lookup, String, MethodType and String, returning Object.
  */
 private static MethodType bootstrapType() {return MethodType
		.methodType(Object.class,
				new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	} private static MethodType boundsType() { return MethodType.methodType(void.class, new
	Class[] { Object.class, int.class, int.class, int.class, int.class }); } private static
				void setData(Object object, Object dataSet) {
// Slot 2, linked with pairType for the frame and the data set.
CallSiteLink link = CallSiteLink.cells.get(2);
if (link == null) {
try { link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(2, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, dataSet);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static MethodType pairType() { return MethodType.methodType(void.class, new
	Class[] { Object.class, Object.class }); } private static void addButton1(Object
		object, Object button, Object string) { CallSiteLink link =
CallSiteLink.cells.get(3);
// Slots 3 to 8 belong to the six button wrappers, one each, all linked with tripleType for frame,
// button and label.
if (link == null) {
try { link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(3, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, button, string);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static MethodType tripleType() { return MethodType.methodType(void.class, new
	Class[] { Object.class, Object.class, Object.class }); } private static void addButton2(Object
		object, Object button, Object string) { CallSiteLink link =
CallSiteLink.cells.get(4);
if (link == null) {
// Same pattern as addButton1, on slot 4.
try { link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(4, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, button, string);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static void addButton3(Object
		object, Object button, Object string) { CallSiteLink link =
CallSiteLink.cells.get(5);
if (link == null) {
try { link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(5, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, button, string);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static void addButton4(Object
		object, Object button, Object string) { CallSiteLink link =
CallSiteLink.cells.get(6);
if (link == null) {
try { link = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(6, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, button, string);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static void addButton5(Object
		object, Object button, Object string) { CallSiteLink link =
CallSiteLink.cells.get(7);
if (link == null) {
try { link = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(7, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, button, string);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static void addButton6(Object
		object, Object button, Object string) { CallSiteLink link =
CallSiteLink.cells.get(8);
if (link == null) {
try { link = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(8, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, button, string);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static void addListener(Object
		object, Object windowCloserD) { CallSiteLink link =
CallSiteLink.cells.get(9);
if (link == null) {
// Slot 9, linked with pairType for the frame and the listener.
try { link = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(9, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object, windowCloserD);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
private static void show(Object object) {
CallSiteLink link = CallSiteLink.cells.get(10);
if (link == null) {
// Slot 10, the last of the eleven, linked with singleType for the frame alone.
try { link = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", singleType(), ""), null);
} catch (LinkageError thrown) { link = CallSiteLink.keep(10, null, thrown); } }
try {((CallSite)(link.get())).getTarget().invokeExact(
			object);
} catch (Throwable thrown) { throw CallSiteLink.pass(thrown); } }
 private static MethodType singleType() {return
	MethodType.methodType(void.class, new Class[] { Object.class });} private static final
class CallSiteLink { static final AtomicReferenceArray<CallSiteLink> cells =
new AtomicReferenceArray<>(11); final Object value; final LinkageError error; CallSiteLink(

Object object, LinkageError aError) {
// Callers pass either a linked value with a null error or a null value with the error raised while
// linking.
this.value = object;
this.error = aError; }

/**
 * compareAndSet lets only the first link stored in a cell stick; a thread that loses the race gets
 * the winner's link, so all callers share one result.
 */
static CallSiteLink keep(int cell, Object object, LinkageError linkageError) { final CallSiteLink si = new CallSiteLink(object, linkageError);cells.compareAndSet(cell, null, si); return cells.get(cell);}

/**
 * A stored error is thrown again on every call, so a failed link stays failed.
 */
Object get() { if (error != null) { throw error; } return value; }

/**
 * Runs the bootstrap handle with lookup, name, type and data, then checks the result.
 */
static Object site(MethodHandle target, Object... params) {
try {
Object callSite = target.invokeWithArguments(params);
if (!(callSite instanceof CallSite))
{
throw new ClassCastException();
}
// params[2] is the MethodType the wrapper asked for, so the linked target must already have
// exactly that type.
if (!((CallSite)callSite).getTarget().type().equals(params[2]))
{
throw new WrongMethodTypeException();
}
return callSite;
} catch (Error error) { throw error;
} catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }

static Object constant(MethodHandle target, Object... params) {
try {
if (target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class)
{
MethodHandle identity = MethodHandles.identity((Class<?>) params[2]);
Object o = target.invokeWithArguments(params);
return identity.invoke(o);
}
throw new BootstrapMethodError();
} catch (Error error) { throw error;
} catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }

/**
 * A LinkageError cause is returned as is; otherwise the exception maps to IllegalAccessError,
 * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for the rest.
 */
static LinkageError failure(ReflectiveOperationException e) {
if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) { linkageError = new IllegalAccessError(e.getMessage()); }
if (e instanceof NoSuchMethodException) { linkageError = new NoSuchMethodError(e.getMessage()); }
if (e instanceof NoSuchFieldException) { linkageError = new NoSuchFieldError(e.getMessage()); }
// Keeps the underlying cause, or the exception itself when it has none, for stack traces.
linkageError.initCause(e.getCause() == null ? e : e.getCause());
return linkageError;
}

/**
 * The unchecked cast to T is erased, so any Throwable leaves without being declared; the
 * RuntimeException return type only lets callers write throw pass(...), and the method never
 * returns.
 */
@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
throw (T)e;
}
}
}
