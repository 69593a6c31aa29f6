/*
 * Holds one score entry as four integer positions (left and right, start and end) plus two kind
 * indices, built from defaults, explicit values or a delimited string, and rendered back to text
 * by toString. Nearly every parse, compare and append step goes through a private static helper
 * that links its call lazily. The helper looks up its own slot in LinkCell.cells and, on first
 * use, runs bootstrap through LinkCell.site. It then stores the resulting call site, or the
 * LinkageError raised while linking, and invokes the stored target. bootstrap turns an encoded
 * spec into a class, a method name and a descriptor, and resolves a static or virtual handle
 * adapted to the caller's type.
 */
package app.scoring;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every field is public, so the ordering and range rules the constructors apply can be broken by
 * later direct writes.
 */
public class Scoreline implements ScoreEntry{
	/**
	 * The string constructor guarantees leftEnd >= leftStart and rightEnd >= rightStart; the
	 * six-argument constructor stores whatever it is given.
	 */
	public int leftStart;
	public int rightStart;
	public int leftEnd;
	public int rightEnd;
	
	//kind index in 0..3, default 2
	public int leftKind;
	/**
	 * Only the constructors hold this to 0..3; toString indexes a char array with it directly.
	 */
	public int rightKind;
	
	/**
	 * Gives a zero-width entry at position 0 on both sides, with both kinds at the default 2.
	 */
	public Scoreline(){
		rightStart = leftEnd = 0;
		leftStart = rightEnd = 0;
		leftKind = rightKind = 2;
	}
	
	/**
	 * Reads up to four integers in the order left start, right start, left end, right end, and
	 * stops early on whichever comes first: the token source running out, or a token that is not a
	 * number. On a non-number, that token and the next one are matched as the left and right
	 * kinds. For example, with tokens 4, 9, then a non-number, the result is leftStart=leftEnd=4
	 * and rightStart=rightEnd=9, with kinds taken from the third and fourth tokens.
	 */
	public Scoreline(String str){
		StringTokenizer tk=new StringTokenizer(str,StringCodec.decode(""));
		// Every field is reset before parsing, so a stop at any token leaves defaults in all
		// fields not yet reached.
		leftStart = rightStart = leftEnd = rightEnd = 0;
		leftKind = rightKind = 2;
		// next keeps the most recent token text, so the NumberFormatException handler can reuse
		// the token that failed to parse as a kind.
		String next=null;
		try{
			next = leftStartToken(tk);
			// Each start also seeds its end, so an input that ends after two numbers yields
			// zero-width ranges instead of ends of 0.
			leftStart = leftEnd = leftStartValue(new Integer(next));
			next = rightStartToken(tk);
			rightStart = rightEnd = rightStartValue(new Integer(next));
			next = leftEndToken(tk);
			leftEnd = leftEndValue(new Integer(next));
			next = rightEndToken(tk);
			rightEnd = rightEndValue(new Integer(next));
		}
		catch(NoSuchElementException nse){}
		catch(NumberFormatException nfe){
			// A missing right-kind token raises NoSuchElementException here; it is swallowed,
			// leaving rightKind at 2 while leftKind keeps any match already made.
			try{
				// The matchers are tried in order 0, 1, 2, 3 and the first true one wins; if none
				// matches, leftKind stays 2.
				if(isLeftKindZero(next, StringCodec.decode(""))){
					leftKind = 0;
				}else if(isLeftKindOne(next, StringCodec.decode(""))){
					leftKind = 1;
				}else if(isLeftKindTwo(next, StringCodec.decode(""))){
					leftKind = 2;
				}else if(isLeftKindThree(next, StringCodec.decode(""))){
					leftKind = 3;
				}
				// The right kind always comes from the token after the one that failed to parse as
				// an integer.
				next = rightKindToken(tk);
				// Same first-match chain as the left kind; no match keeps rightKind at 2.
				if(isRightKindZero(next, StringCodec.decode(""))){
					rightKind = 0;
				}else if(isRightKindOne(next, StringCodec.decode(""))){
					rightKind = 1;
				}else if(isRightKindTwo(next, StringCodec.decode(""))){
					rightKind = 2;
				}else if(isRightKindThree(next, StringCodec.decode(""))){
					rightKind = 3;
				}
			}
			catch(NoSuchElementException nse){}
		}
		// Ends are only raised to their start, never lowered. For example, rightStart 9 with
		// rightEnd 6 becomes rightEnd 9. Starts are never changed.
		if(rightEnd<rightStart){
			rightEnd=rightStart;
		}
		if(leftEnd<leftStart){
			leftEnd=leftStart;
		}
	}
	
	/**
	 * Positions are stored without any start/end ordering check; only the kinds are range-checked.
	 */
	public Scoreline(int lS, int rS, int lE, int rE, int lkind, int rkind){
		leftStart = lS;
		rightStart = rS;
		leftEnd = lE;
		rightEnd = rE;
		// An out-of-range kind falls back to 2, so lkind 5 or -1 both give leftKind 2.
		if(lkind>=0&&lkind<=3){
			leftKind = lkind;
		}
		else{
			leftKind = 2;
		}
		if(rkind>=0&&rkind<=3){
			rightKind = rkind;
		}
		else{
			rightKind = 2;
		}
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer();
		appendRightStart(sb, rightStart);
		appendStartSeparator(sb, StringCodec.decode(""));
		appendLeftStart(sb, leftStart);
		appendMiddleSeparator(sb, StringCodec.decode(""));
		// Both sides must be zero-width to take this branch. For example, 4..4 and 9..9 print
		// kinds, while 4..4 and 9..12 print the ends 12 and 4.
		if(rightStart==rightEnd&&leftStart==leftEnd){
			char[] ckind = new char[]{};
			char[] dkind = new char[]{};
			// The kind selects a character by direct array index, so a kind outside the array's
			// bounds throws ArrayIndexOutOfBoundsException here.
			appendLeftKind(sb, ckind[leftKind]);
			appendKindSeparator(sb, StringCodec.decode(""));
			appendRightKind(sb, dkind[rightKind]);
		}else{
			appendRightEnd(sb, rightEnd);
			appendEndSeparator(sb, StringCodec.decode(""));
			appendLeftEnd(sb, leftEnd);
		}
		// The helpers return the buffer they were given, but toString ignores those returns and
		// reads the final text from sb.
		return bufferText(sb);
	}

	/**
	 * Its parameter list matches bootstrapType exactly, which LinkCell.site and bootstrapHandle
	 * rely on. Any exception along the way, including a key shorter than eight chars or a class or
	 * method that cannot be found, ends the method with BootstrapMethodError.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String spec) {
		int state = 0;
		Exception failure = null;
		// state is set to 2 at the top of the try, so the loop runs once. After a caught
		// exception, continue re-tests the condition, the loop exits, and the method falls through
		// to the final throw.
		while (state == 0) {
			MethodHandle target;
			try {
				state = 2;
				int x0 = 0;
				int x1 = 0;
				int y0 = 0;
				int y1 = 0;
				int[] keys = new int[4];
				char[] chars = key.toCharArray();
				// Each key word packs two chars with the lower-indexed char in the low half. For
				// example, chars 0x0041 then 0x0042 give 0x00420041.
				keys[0] = chars[1] << 16 | chars[0];
				keys[1] = chars[3] << 16 | chars[2];
				keys[2] = chars[5] << 16 | chars[4];
				keys[3] = chars[7] << 16 | chars[6];
				char[] data = spec.toCharArray();
				int length = data.length;

				for (int i = 0; i < length; i++) {
					// the key stream is refreshed every eight characters
					if (i % 8 == 0) {
						// The four accumulators are never reset between blocks, so each new block
						// of eight chars is mixed from the state left by all 48-round passes
						// before it.
						for (int round = 0; round <= 47; round++) {
							x1 += x0 + (x0 << 6 ^ x0 >> 8) + (keys[round % 4] + round);
							x0 += x1 + (x1 << 6 ^ x1 >> 8) + (keys[round % 4] + round);
							y1 += y0 + (y0 << 6 ^ y0 >> 8) + (keys[round % 4] + round);
							y0 += y1 + (y1 << 6 ^ y1 >> 8) + (keys[round % 4] + round);
						}
					}

					// Even positions take the high 16 bits of x0 or y0, and odd positions take the
					// low 16 bits of x1 or y1 through the char cast. Positions 4 to 7 reuse the
					// same four words as 0 to 3. Since this is a plain XOR, applying it twice
					// restores the input.
					switch (i % 8) {
					case 0:
						data[i] = (char) (x0 >> 16 ^ data[i]);
						break;
					case 1:
						data[i] = (char) (x1 ^ data[i]);
						break;
					case 2:
						data[i] = (char) (y0 >> 16 ^ data[i]);
						break;
					case 3:
						data[i] = (char) (y1 ^ data[i]);
						break;
					case 4:
						data[i] = (char) (x0 >> 16 ^ data[i]);
						break;
					case 5:
						data[i] = (char) (x1 ^ data[i]);
						break;
					case 6:
						data[i] = (char) (y0 >> 16 ^ data[i]);
						break;
					case 7:
						data[i] = (char) (y1 ^ data[i]);
						break;
					default:
						break;
					}
				}

				// layout: kind, owner length, owner, name length, name, descriptor
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				// The name length sits right after the owner, at data[1]+2, and the name starts at
				// data[1]+3; the descriptor runs from after the name to the end. For example,
				// owner length 10 puts the owner in chars 2 to 11 and the name length at 12; a
				// name of length 4 then fills 13 to 16, and the descriptor starts at 17.
				MethodHandle found;
				// Only the invokestatic kind selects findStatic; every other kind value resolves a
				// virtual method, whose receiver becomes the handle's first parameter. The
				// descriptor's types are resolved through Scoreline's class loader.
				switch (data[0]) {
				// 0xb8 is the invokestatic opcode
				case '\u00b8':
					found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
							data.length - (data[1] + data[data[1] + 2] + 3)), Scoreline.class.getClassLoader()));
					break;
				default:
					found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
							data.length - (data[1] + data[data[1] + 2] + 3)), Scoreline.class.getClassLoader()));
					break;
				}
				// asType adapts the found handle to the caller's requested type, for example an
				// Object argument cast to the receiver class. This makes the call site's type
				// equal the requested type, which LinkCell.site checks.
				target = found.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			// A constant call site's target never changes, so each cached slot keeps calling the
			// same handle.
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}

/**
 * Slot 0. This is the pattern every helper below follows. It reads the slot and, when the slot is
 * empty, links through LinkCell.site and stores the site or the LinkageError with keep. It then
 * calls the target with invokeExact. The static argument and result types at that call must
 * exactly match the type passed to site, here (Object)String, or the call throws
 * WrongMethodTypeException.
 */
private static String leftStartToken(Object value) {
LinkCell cell = LinkCell.cells.get(0);
if (cell == null) {
try {
cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(0, null, error);
}
}

try {
return (String)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
// pass rethrows the target's own exception unchanged, checked ones included, so callers such as
// the constructor can catch NumberFormatException or NoSuchElementException directly.
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 1 caches the handle to bootstrap itself, which every other helper needs before it can link.
 */
private static MethodHandle bootstrapHandle() {
LinkCell cell = LinkCell.cells.get(1);
if (cell == null) {
try {
cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Scoreline.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException error) {
// Reflective failures are turned into the matching LinkageError, because a cell stores only a
// LinkageError. A failure is cached, so every later call rethrows the same error.
cell = LinkCell.keep(1, null, LinkCell.failure(error));
} catch (LinkageError error) {
cell = LinkCell.keep(1, null, error);
}
}

return (MethodHandle)cell.get();
}

/**
 * (Lookup, String, MethodType, String) returning Object must match bootstrap's declaration for
 * findStatic to resolve it.
 */
private static MethodType bootstrapType() {
	Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
	return MethodType.methodType(Object.class, parameters);
}

/**
 * (Object)String, shared by slots 0, 3, 5, 7, 13 and 28.
 */
private static MethodType stringResultType() {
	Class<?>[] parameters = new Class<?>[]{Object.class};
	return MethodType.methodType(String.class, parameters);
}

/**
 * Slot 2, typed (Object)int. The int comes back unboxed from the target, so a mismatch in the
 * result type fails at invokeExact rather than at assignment.
 */
private static int leftStartValue(Object value) {
LinkCell cell = LinkCell.cells.get(2);
if (cell == null) {
try {
cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(2, null, error);
}
}

try {
return (int)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * (Object)int, shared by slots 2, 4, 6 and 8.
 */
private static MethodType intResultType() {
	Class<?>[] parameters = new Class<?>[]{Object.class};
	return MethodType.methodType(Integer.TYPE, parameters);
}

/**
 * Slot 3, typed (Object)String, called with the same source object as slot 0.
 */
private static String rightStartToken(Object value) {
LinkCell cell = LinkCell.cells.get(3);
if (cell == null) {
try {
cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(3, null, error);
}
}

try {
return (String)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 4, typed (Object)int; it receives an Integer built by the constructor, passed as Object.
 */
private static int rightStartValue(Object value) {
LinkCell cell = LinkCell.cells.get(4);
if (cell == null) {
try {
cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(4, null, error);
}
}

try {
return (int)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 5, typed (Object)String.
 */
private static String leftEndToken(Object value) {
LinkCell cell = LinkCell.cells.get(5);
if (cell == null) {
try {
cell = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(5, null, error);
}
}

try {
return (String)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 6, typed (Object)int.
 */
private static int leftEndValue(Object value) {
LinkCell cell = LinkCell.cells.get(6);
if (cell == null) {
try {
cell = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(6, null, error);
}
}

try {
return (int)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 7, typed (Object)String; this is the last positional read before the range clamps.
 */
private static String rightEndToken(Object value) {
LinkCell cell = LinkCell.cells.get(7);
if (cell == null) {
try {
cell = LinkCell.keep(7, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(7, null, error);
}
}

try {
return (String)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 8, typed (Object)int.
 */
private static int rightEndValue(Object value) {
LinkCell cell = LinkCell.cells.get(8);
if (cell == null) {
try {
cell = LinkCell.keep(8, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(8, null, error);
}
}

try {
return (int)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 9, typed (Object,Object)boolean. The first argument is the token and the second is a string
 * from StringCodec.decode.
 */
private static boolean isLeftKindZero(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(9);
if (cell == null) {
try {
cell = LinkCell.keep(9, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(9, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * (Object,Object)boolean, shared by slots 9 to 12 and 14 to 17.
 */
private static MethodType booleanResultType() {
	Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
	return MethodType.methodType(Boolean.TYPE, parameters);
}

/**
 * Slot 10; it is reached only when slot 9 returned false.
 */
private static boolean isLeftKindOne(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(10);
if (cell == null) {
try {
cell = LinkCell.keep(10, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(10, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 11; a true result sets the same value, 2, that leftKind already holds by default.
 */
private static boolean isLeftKindTwo(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(11);
if (cell == null) {
try {
cell = LinkCell.keep(11, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(11, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 12, the last left-kind matcher in the chain.
 */
private static boolean isLeftKindThree(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(12);
if (cell == null) {
try {
cell = LinkCell.keep(12, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(12, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 13, typed (Object)String; it reads the token matched against the right kinds.
 */
private static String rightKindToken(Object value) {
LinkCell cell = LinkCell.cells.get(13);
if (cell == null) {
try {
cell = LinkCell.keep(13, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(13, null, error);
}
}

try {
return (String)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 14, the first right-kind matcher.
 */
private static boolean isRightKindZero(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(14);
if (cell == null) {
try {
cell = LinkCell.keep(14, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(14, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 15, typed (Object,Object)boolean.
 */
private static boolean isRightKindOne(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(15);
if (cell == null) {
try {
cell = LinkCell.keep(15, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(15, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 16; like slot 11, a match here leaves rightKind at its default.
 */
private static boolean isRightKindTwo(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(16);
if (cell == null) {
try {
cell = LinkCell.keep(16, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(16, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 17, the last right-kind matcher.
 */
private static boolean isRightKindThree(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(17);
if (cell == null) {
try {
cell = LinkCell.keep(17, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(17, null, error);
}
}

try {
return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 18, typed (Object,int)StringBuffer; the int is passed unboxed.
 */
private static StringBuffer appendRightStart(Object first, int second) {
LinkCell cell = LinkCell.cells.get(18);
if (cell == null) {
try {
cell = LinkCell.keep(18, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(18, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * (Object,int)StringBuffer, shared by slots 18, 20, 25 and 27.
 */
private static MethodType appendIntType() {
	Class<?>[] parameters = new Class<?>[]{Object.class, Integer.TYPE};
	return MethodType.methodType(StringBuffer.class, parameters);
}

/**
 * Slot 19, typed (Object,Object)StringBuffer.
 */
private static StringBuffer appendStartSeparator(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(19);
if (cell == null) {
try {
cell = LinkCell.keep(19, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(19, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * (Object,Object)StringBuffer, shared by slots 19, 21, 23 and 26.
 */
private static MethodType appendObjectType() {
	Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
	return MethodType.methodType(StringBuffer.class, parameters);
}

/**
 * Slot 20, typed (Object,int)StringBuffer.
 */
private static StringBuffer appendLeftStart(Object first, int second) {
LinkCell cell = LinkCell.cells.get(20);
if (cell == null) {
try {
cell = LinkCell.keep(20, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(20, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 21; it always runs, whichever branch toString takes afterwards.
 */
private static StringBuffer appendMiddleSeparator(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(21);
if (cell == null) {
try {
cell = LinkCell.keep(21, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(21, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 22, typed (Object,char)StringBuffer.
 */
private static StringBuffer appendLeftKind(Object first, char second) {
LinkCell cell = LinkCell.cells.get(22);
if (cell == null) {
try {
cell = LinkCell.keep(22, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(22, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * (Object,char)StringBuffer, shared by slots 22 and 24.
 */
private static MethodType appendCharType() {
	Class<?>[] parameters = new Class<?>[]{Object.class, Character.TYPE};
	return MethodType.methodType(StringBuffer.class, parameters);
}

/**
 * Slot 23; it runs only for zero-width entries.
 */
private static StringBuffer appendKindSeparator(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(23);
if (cell == null) {
try {
cell = LinkCell.keep(23, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(23, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 24, typed (Object,char)StringBuffer.
 */
private static StringBuffer appendRightKind(Object first, char second) {
LinkCell cell = LinkCell.cells.get(24);
if (cell == null) {
try {
cell = LinkCell.keep(24, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(24, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 25; it runs only when at least one side has start != end.
 */
private static StringBuffer appendRightEnd(Object first, int second) {
LinkCell cell = LinkCell.cells.get(25);
if (cell == null) {
try {
cell = LinkCell.keep(25, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(25, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 26, typed (Object,Object)StringBuffer.
 */
private static StringBuffer appendEndSeparator(Object first, Object second) {
LinkCell cell = LinkCell.cells.get(26);
if (cell == null) {
try {
cell = LinkCell.keep(26, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(26, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 27, typed (Object,int)StringBuffer.
 */
private static StringBuffer appendLeftEnd(Object first, int second) {
LinkCell cell = LinkCell.cells.get(27);
if (cell == null) {
try {
cell = LinkCell.keep(27, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(27, null, error);
}
}

try {
return (StringBuffer)((CallSite)cell.get()).getTarget().invokeExact(first, second);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

/**
 * Slot 28, typed (Object)String; it produces the value toString returns.
 */
private static String bufferText(Object value) {
LinkCell cell = LinkCell.cells.get(28);
if (cell == null) {
try {
cell = LinkCell.keep(28, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(), ""), null);
} catch (LinkageError error) {
cell = LinkCell.keep(28, null, error);
}
}

try {
return (String)((CallSite)cell.get()).getTarget().invokeExact(value);
} catch (Throwable thrown) {
throw LinkCell.pass(thrown);
}
}

private static final class LinkCell {
        /**
         * Its 29 entries match slots 0 to 28; an index past 28 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(29);
        /**
         * Holds exactly one of a call site or handle, or an error, as set by keep.
         */
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first cell stored wins. A thread that loses the race
         * discards its own cell and returns the winner's, so all callers share one site per slot.
         */
        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached link failure is rethrown on every use instead of retrying the link.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested MethodType. The result must be a CallSite of exactly that
         * type, or a ClassCastException or WrongMethodTypeException follows, which is then
         * wrapped. Errors pass through as they are; other throwables become BootstrapMethodError,
         * a LinkageError that the helpers' catch can store.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts a bootstrap only when its first parameter is a Lookup and it has at least two
         * parameters. arguments[2] is used as a Class, and identity over that class checks or
         * converts the bootstrap's result to it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks run in sequence and the last match wins. The cause becomes the original's cause
         * if present, otherwise the exception itself. For example, a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return error;
            }
        }

        /**
         * The unchecked cast to T lets any Throwable, checked ones included, be thrown without
         * being declared. The RuntimeException return type lets callers write throw pass(...), but
         * the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
