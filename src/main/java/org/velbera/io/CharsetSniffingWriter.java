/*
 * Buffers the first characters written, up to 4096, until it can choose a character set. Once it
 * has chosen, it opens an OutputStreamWriter on the wrapped stream in that charset, replays the
 * buffered text through it and passes later writes straight to it. write routes each call by
 * whether buffer is still non-null. detectCharset fills the buffer and, once at least five
 * characters are held, either takes a name from a regex match on the leading text or falls back to
 * defaultCharset. close picks defaultCharset if no choice was made, writes whatever is buffered
 * and closes the delegate. Most operations on the buffer, matcher and delegate go through private
 * static helpers that call method handles linked lazily by bootstrap and cached in
 * CallSiteLinker.cells.
 */
package org.velbera.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velbera.common.io.stream.CharsetPatterns;

/**
 * A character-stream Writer that transparently wraps an OutputStream but will
 * additionally detect a character set to be used to write the stream into the,
 * output based on the character set specified in the first few characters of
 * the input.
 */
public class CharsetSniffingWriter extends Writer 
{
	/**
	 * Regex whose group 1, with its first and last characters cut off, becomes the charset name in
	 * detectCharset.
	 */
	final static Pattern charsetPattern=CharsetPatterns.CHARSET_PATTERN;
	/**
	 * Upper bound on the characters held before a charset is chosen. A write that would pass it is
	 * split so that only the part that fits is buffered, and a full buffer with no end text forces
	 * the default charset.
	 */
	private final static int BUFFER_SIZE = 4096;
	private final OutputStream out;
	private final String defaultCharset;
	/**
	 * Holds characters until the charset is decided, then is set to null; write reads null here as
	 * the sign to pass data straight to delegate.
	 */
	private StringWriter buffer = new StringWriter(BUFFER_SIZE);
	/**
	 * Null until a charset is chosen, either in detectCharset or in close; after that it is the
	 * writer that encodes into out.
	 */
	private Writer delegate;
	/**
	 * Stays null while detection is undecided, so getCharset returns null until then.
	 */
	private String charset;
	
	public CharsetSniffingWriter(final OutputStream out)
	{
		this(out, null);
	}
	
	public CharsetSniffingWriter(final OutputStream out,
			final String defaultCharset)
	{
		this.out = out;
		// The fallback is used both when the leading text gives no charset and when close runs
		// before any decision.
		this.defaultCharset = (defaultCharset != null) ? defaultCharset : StringPool.lookup("");
	}
	
	public CharsetSniffingWriter(final File file)
		throws FileNotFoundException
	{
		this(file, null);
	}
	
	public CharsetSniffingWriter(final File file, final String defaultCharset)
		throws FileNotFoundException
	{
		// Opens the file, creating or truncating it as FileOutputStream does; a
		// FileNotFoundException propagates before any field is set.
		this(new FileOutputStream(file), defaultCharset);
	}
	
	public String getCharset()
	{
		return charset;
	}
	
	public String getDefaultCharset()
	{
		return defaultCharset;
	}
	
	@Override
	public void close()
		throws UnsupportedEncodingException 
	{
		// No decision was made yet, e.g. fewer than five characters were written, or the prefix
		// matched but no end text appeared. The default is used and the held text is replayed
		// before closing.
		if (delegate == null)
		{
			charset = defaultCharset;
			// Throws UnsupportedEncodingException if the default names an unknown charset, before
			// anything is written.
			delegate = new OutputStreamWriter(out, charset);
			writeText(delegate, toText(buffer));
		}
		closeWriter(delegate);
	}
	
	@Override
	public void flush()
	{
		// Before a charset is chosen, the characters sit only in buffer and nothing has reached
		// out, so there is nothing to flush.
		if (delegate != null) 
		{
			flushWriter(delegate);
		}
	}
	
	private void detectCharset(char[] cbuf, int off, int len)
		throws UnsupportedEncodingException
	{
		// Number of characters from this call that go into the buffer; any rest is written to the
		// delegate once it exists.
		int bufferedLen = len;
		StringBuffer b=bufferOf(buffer);
		// When both length helpers report 4000 and len is 200, the sum passes 4096, so bufferedLen
		// becomes 4096 - 4000 = 96. The other 104 are written after the delegate is made.
		if (lengthOf(b) + len > BUFFER_SIZE)
		{
			// overflow
			bufferedLen =BUFFER_SIZE- usedLength(b);
		}
		// Appends only the part that fits, keeping the buffer within BUFFER_SIZE.
		appendChars(buffer, cbuf, off, bufferedLen);
		// Fewer than five held characters are too few for the prefix test, so nothing is decided
		// and buffering continues.
		if(sizeOf(b)>=5)
		{
			// If the first five characters differ from the pooled prefix text, the default is
			// chosen at once without looking for a declaration.
			if(equalsText(prefixOf(b, 0, 5),StringPool.lookup("")))
			{
				// Looks for the pooled end text; the regex then runs only on the text before it.
				final int endIndex = indexOfText(b,StringPool.lookup(""));
				// An index of 0 or below counts as no usable end yet; the else branch decides
				// whether to keep waiting.
				if (endIndex > 0)
				{
					Matcher m=matcherOf(charsetPattern, sliceOf(b, 0, endIndex));
					if(findMatch(m)) 
					{
						charset = stringOf(groupOf(m, 1));
						// Bounds 1 and length-1: for a group of 7 characters they are 1 and 6,
						// which with substring bounds keeps the five inner characters.
						int start=1;
						int stop=charsetNameLength(charset) - 1;
						charset = unquote(charset, start, stop);
					} 
					else 
					{
						// The end text was found but the pattern did not match, so the default is
						// used.
						charset = defaultCharset;
					}
				}
				else if(bufferLength(b) >= BUFFER_SIZE)
				{
					// The buffer is full and still has no end text, so waiting cannot help.
					// Without this, charset stays null and the next write retries with more text.
					charset = defaultCharset;
				}
			}
			else 
			{
				charset = defaultCharset;
			}
			
			// A null charset here means undecided; the text stays buffered for the next call.
			if (charset != null) 
			{
				// Cleared first so that later write calls take the pass-through path; the held
				// text is still read below through b.
				buffer = null;
				// An unknown name, from the match or from the default, makes this throw
				// UnsupportedEncodingException.
				delegate = new OutputStreamWriter(out, charset);
				// Replays everything buffered so far in the chosen charset, ahead of the rest of
				// this call, so the output keeps the order of the writes.
				writeBuffered(delegate, bufferText(b));
				// True only when the overflow trim above kept part of this call out of the buffer.
				if (len > bufferedLen) 
				{
					writeCharsOut(delegate, cbuf, off+bufferedLen, len-bufferedLen);
				}
			}
		}
	}
	
	@Override
	public void write(char[] cbuf, int off, int len)
		throws UnsupportedEncodingException
	{
		// A non-null buffer means detection is still running.
		if (buffer != null) 
		{
			detectCharset(cbuf, off, len);
		} 
		else 
		{
			delegateWriteChars(delegate, cbuf, off, len);
		}
	}

	/**
	 * Links a call site by decoding data, with a key built from name, into a kind tag, a class
	 * name, a member name and a method descriptor. It then returns a ConstantCallSite over the
	 * handle it found, adapted to type.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name,MethodType type,String data) 
	{
		MethodHandle mh=null;
		
		// The loop body runs once: run is cleared on entry to try, and an exception is kept in err
		// rather than retried.
		boolean run=true;
		Exception err=null;
		while (run) 
		{
			try 
			{
				run=false;
				// The four state words start at zero on each call, so the key stream depends only
				// on name.
				int state0=0;
				int state1=0;
				int state2=0;
				int state3=0;
				// decode the target descriptor in data with a key derived from name
				int[] key=new int[4];
				char[] chars=name.toCharArray();
				// Packs the first eight characters of name into four ints, low character in the
				// low 16 bits; key[0] holds chars[0] low and chars[1] high. A name shorter than
				// eight characters throws here and ends in BootstrapMethodError.
				key[0]=(chars[1]<<16)|chars[0]; key[1]=(chars[3]<<16)|chars[2]; key[2]=(chars[5]<<16)|chars[4]; key[3]=(chars[7]<<16)|chars[6];
				int i=0;
				chars=data.toCharArray();
				for(i=0;i<chars.length;i++) 
				{
					// At every eighth index, starting at 0, the state is advanced by 48 mixing
					// rounds, so each block of eight characters uses fresh state.
					if(i%8==0) 
					{
						int r=0;
						for(r=0;r<48;r++) 
						{
							state1+=state0+((state0<<6)^(state0>>8))+(key[r%4]+r);
							state0+=state1+((state1<<6)^(state1>>8))+(key[r%4]+r);
							state3+=state2+((state2<<6)^(state2>>8))+(key[r%4]+r);
							state2+=state3+((state3<<6)^(state3>>8))+(key[r%4]+r);
						}
					}
					// Each position in a block is XORed with 16 bits of one state word, and the
					// char compound assignment keeps only the low 16 bits. For example, i = 9 is
					// position 1 and uses state1 as mixed at i = 8.
					switch(i%8) 
					{
					case 0:chars[i]^=(state0>>16); break;
					case 1:chars[i]^=(state1>>0); break;
					case 2:chars[i]^=(state2>>16); break;
					case 3:chars[i]^=(state3>>0); break;
					case 4:chars[i]^=(state0>>16); break;
					case 5:chars[i]^=(state1>>0); break;
					case 6:chars[i]^=(state2>>16); break;
					case 7:chars[i]^=(state3>>0); break;
					}
				}
				// In the decoded layout, chars[1] is the class name length and the name starts at
				// index 2.
				Class clazz=Class.forName(new String(chars,2,(int)chars[1]));
				// chars[0] is a kind tag: 0xB8 selects a static lookup and any other value a
				// virtual one.
				switch(chars[0]) 
				{
				case 0xB8:
					// The member name length sits at chars[1]+2 and the name follows it; the rest
					// of the text is the descriptor, resolved with this class's loader. With a
					// class name of 10 and a member name of 4, the class spans 2..11, the length
					// is at 12, the name at 13..16 and the descriptor starts at 17.
					mh=lookup.findStatic(clazz,
							new String(chars,(int)chars[1]+3,(int)chars[(int)chars[1]+2]),
							MethodType.fromMethodDescriptorString(
							new String(chars,(int)chars[1]+(int)chars[(int)chars[1]+2]+3,
							((int)chars.length)-((int)chars[1]+(int)chars[(int)chars[1]+2]+3)),
							CharsetSniffingWriter.class.getClassLoader()));
					break;
				default:
					mh=lookup.findVirtual(clazz,
							new String(chars,(int)chars[1]+3,(int)chars[(int)chars[1]+2]),
							MethodType.fromMethodDescriptorString(
							new String(chars,(int)chars[1]+(int)chars[(int)chars[1]+2]+3,
							((int)chars.length)-((int)chars[1]+(int)chars[(int)chars[1]+2]+3)),
							CharsetSniffingWriter.class.getClassLoader()));
					break;
				}
				// Adapts the handle to the call site type; a mismatch throws and is caught like
				// any lookup failure.
				mh=mh.asType(type);
			}
			catch(Exception e) 
			{
				err=e;
			}
		}
		// Any failure yields a BootstrapMethodError without the caught exception attached as its
		// cause.
		if(err==null)return new ConstantCallSite(mh);
		throw new BootstrapMethodError();
	}

	/**
	 * Calls the handle linked in slot 0 with shape (Object, Object) void. On first use it links
	 * through bootstrapHandle and caches the call site or the LinkageError, so later calls reuse
	 * that result. The helpers below follow the same pattern, each with its own slot and type.
	 */
	private static void writeText (java.lang.Object out, java.lang.Object text) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				// store keeps the first value put in a slot, so when two threads race, both end up
				// reading the same call site.
				CallSiteLinker.store(0, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfTwoObjects(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(0, null, error);
			}
		}
		try {
			// resolve throws a cached linkage failure again on every call.
			CallSite cs = (CallSite) CallSiteLinker.cells.get(0).resolve();
			MethodHandle t=cs.getTarget();
			// invokeExact needs the static argument and return types to equal the call site type
			// exactly, so these parameters must stay Object.
			t.invokeExact(out, text);
		} catch (final Throwable $ex) {
			// Exceptions from the target, checked ones included, pass through unchanged via
			// rethrow without being declared.
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Finds bootstrap as a static handle, caches it in slot 1 and hands it to link as the
	 * bootstrap method for every other slot.
	 */
	private static MethodHandle bootstrapHandle () {
		final CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				MethodHandles.Lookup lkup=MethodHandles.lookup();
				MethodType type=bootstrapType();
				CallSiteLinker.store(1, lkup.findStatic(CharsetSniffingWriter.class, "", type), null);
			} catch (final ReflectiveOperationException error) {
				// Lookup failures are turned into a LinkageError so they can be cached and
				// rethrown like failures in other slots.
				CallSiteLinker.store(1, null, CallSiteLinker.toError(error));
			} catch (final LinkageError error) {
				CallSiteLinker.store(1, null, error);
			}
		}
		return (MethodHandle) CallSiteLinker.cells.get(1).resolve();
	}

	/**
	 * Must equal bootstrap's parameter list exactly, or the lookup in bootstrapHandle fails.
	 */
	private static MethodType bootstrapType () {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}

	private static MethodType voidOfTwoObjects () {
		return MethodType.methodType(void.class, Object.class, Object.class);
	}

	/**
	 * Slot 2, shape (Object) String; close uses it to get the buffered text before writing it to
	 * the new delegate.
	 */
	private static java.lang.String toText (java.lang.Object sb) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				CallSiteLinker.store(2, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(2, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(2).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(sb);
			
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType stringOfObject () {
		return MethodType.methodType(String.class, Object.class);
	}

	/**
	 * Slot 3, shape (Object) void; the last step of close.
	 */
	private static void closeWriter (java.lang.Object writer) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				CallSiteLinker.store(3, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(3, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(3).resolve();
			MethodHandle t=cs.getTarget();
			t.invokeExact(writer);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType voidOfObject () {
		return MethodType.methodType(void.class, Object.class);
	}

	/**
	 * Slot 4, the same shape as closeWriter but its own call site; reached from flush only once a
	 * delegate exists.
	 */
	private static void flushWriter (java.lang.Object writer) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				CallSiteLinker.store(4, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(4, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(4).resolve();
			MethodHandle t=cs.getTarget();
			t.invokeExact(writer);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 5; its result is the StringBuffer that detectCharset measures, slices and later
	 * replays.
	 */
	private static java.lang.StringBuffer bufferOf (java.lang.Object buf) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(5);
		if (linker == null) {
			try {
				CallSiteLinker.store(5, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", bufferOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(5, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(5).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.StringBuffer) t.invokeExact(buf);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType bufferOfObject () {
		return MethodType.methodType(StringBuffer.class, Object.class);
	}

	/**
	 * Slot 6; detectCharset adds len to this value to test for overflow.
	 */
	private static int lengthOf (java.lang.Object sb) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(6);
		if (linker == null) {
			try {
				CallSiteLinker.store(6, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(6, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(6).resolve();
			MethodHandle t=cs.getTarget();
			return (int) t.invokeExact(sb);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType intOfObject () {
		return MethodType.methodType(int.class, Object.class);
	}

	/**
	 * Slot 7; gives the count subtracted from BUFFER_SIZE to size the buffered part of an
	 * overflowing write.
	 */
	private static int usedLength (java.lang.Object buf) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(7);
		if (linker == null) {
			try {
				CallSiteLinker.store(7, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(7, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(7).resolve();
			MethodHandle t=cs.getTarget();
			return (int) t.invokeExact(buf);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 8, shape (Object, char[], int, int) void as built by voidOfObjectChars; called with the
	 * trimmed length bufferedLen.
	 */
	private static void appendChars (java.lang.Object buf, char[] cbuf, int off, int len) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(8);
		if (linker == null) {
			try {
				CallSiteLinker.store(8, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectChars(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(8, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(8).resolve();
			MethodHandle t=cs.getTarget();
			t.invokeExact(buf, cbuf, off, len);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType voidOfObjectChars () {
		return MethodType.methodType(void.class, new java.lang.Class[]{Object.class, char[].class, int.class, int.class});
	}

	/**
	 * Slot 9; its result gates detection at five characters.
	 */
	private static int sizeOf (java.lang.Object buf) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(9);
		if (linker == null) {
			try {
				CallSiteLinker.store(9, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(9, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(9).resolve();
			MethodHandle t=cs.getTarget();
			return (int) t.invokeExact(buf);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 10; compares the five-character prefix with the pooled text.
	 */
	private static boolean equalsText (java.lang.Object a, java.lang.Object b) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(10);
		if (linker == null) {
			try {
				CallSiteLinker.store(10, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects() , ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(10, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(10).resolve();
			MethodHandle t=cs.getTarget();
			return (boolean) t.invokeExact(a, b);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType booleanOfTwoObjects () {
		return MethodType.methodType(boolean.class, new java.lang.Class[]{Object.class, Object.class});
	}

	/**
	 * Slot 11; called with 0 and 5.
	 */
	private static java.lang.String prefixOf (java.lang.Object sb, int start, int len) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(11);
		if (linker == null) {
			try {
				CallSiteLinker.store(11, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectInts(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(11, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(11).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(sb, start, len);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType stringOfObjectInts () {
		return MethodType.methodType(String.class, new java.lang.Class[]{Object.class, int.class, int.class});
	}

	/**
	 * Slot 12; a result below 1, zero included, is read as no end text found yet.
	 */
	private static int indexOfText (java.lang.Object a, java.lang.Object b) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(12);
		if (linker == null) {
			try {
				CallSiteLinker.store(12, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", intOfTwoObjects(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(12, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(12).resolve();
			MethodHandle t=cs.getTarget();
			return (int) t.invokeExact(a, b);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType intOfTwoObjects () {
		return MethodType.methodType(int.class, new java.lang.Class[]{Object.class, Object.class});
	}

	/**
	 * Slot 13; receives the pattern and the text before the end index.
	 */
	private static java.util.regex.Matcher matcherOf (java.lang.Object pattern, java.lang.Object input) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(13);
		if (linker == null) {
			try {
				CallSiteLinker.store(13, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", matcherOfTwoObjects(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(13, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(13).resolve();
			MethodHandle t=cs.getTarget();
			return (java.util.regex.Matcher) t.invokeExact(pattern, input);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType matcherOfTwoObjects () {
		return MethodType.methodType(java.util.regex.Matcher.class, new java.lang.Class[]{Object.class, Object.class});
	}

	/**
	 * Slot 14; shares its type with prefixOf and unquote, and is called with 0 and endIndex.
	 */
	private static java.lang.String sliceOf (java.lang.Object sb, int start, int end) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(14);
		if (linker == null) {
			try {
				CallSiteLinker.store(14, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectInts(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(14, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(14).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(sb, start, end);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 15; a false result makes detectCharset fall back to the default.
	 */
	private static boolean findMatch (java.lang.Object matcher) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(15);
		if (linker == null) {
			try {
				CallSiteLinker.store(15, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(15, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(15).resolve();
			MethodHandle t=cs.getTarget();
			return (boolean) t.invokeExact(matcher);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType booleanOfObject () {
		return MethodType.methodType(boolean.class, Object.class);
	}

	/**
	 * Slot 16; applied to group 1 before its length is measured.
	 */
	private static java.lang.String stringOf (java.lang.Object text) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(16);
		if (linker == null) {
			try {
				CallSiteLinker.store(16, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(16, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(16).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(text);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 17; called with group index 1.
	 */
	private static java.lang.String groupOf (java.lang.Object matcher, int index) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(17);
		if (linker == null) {
			try {
				CallSiteLinker.store(17, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectInt(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(17, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(17).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(matcher, index);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	private static MethodType stringOfObjectInt () {
		return MethodType.methodType(String.class, new java.lang.Class[]{Object.class, int.class});
	}

	/**
	 * Slot 18; receives 1 and the name length minus one as bounds.
	 */
	private static java.lang.String unquote (java.lang.Object text, int start, int end) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(18);
		if (linker == null) {
			try {
				CallSiteLinker.store(18, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectInts(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(18, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(18).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(text, start, end);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 19; its result minus one is the upper bound passed to unquote.
	 */
	private static int charsetNameLength (java.lang.Object charset) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(19);
		if (linker == null) {
			try {
				CallSiteLinker.store(19, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(19, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(19).resolve();
			MethodHandle t=cs.getTarget();
			return (int) t.invokeExact(charset);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 20; compared with BUFFER_SIZE to decide whether waiting for the end text can still
	 * succeed.
	 */
	private static int bufferLength (java.lang.Object buffer) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(20);
		if (linker == null) {
			try {
				CallSiteLinker.store(20, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(20, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(20).resolve();
			MethodHandle t=cs.getTarget();
			return (int) t.invokeExact(buffer);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 21, the same shape as writeText but a separate call site; replays the buffered text
	 * once detection picks a charset.
	 */
	private static void writeBuffered (java.lang.Object out, java.lang.Object text) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(21);
		if (linker == null) {
			try {
				CallSiteLinker.store(21, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfTwoObjects(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(21, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(21).resolve();
			MethodHandle t=cs.getTarget();
			t.invokeExact(out, text);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 22; supplies the text that writeBuffered replays.
	 */
	private static java.lang.String bufferText (java.lang.Object buffer) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(22);
		if (linker == null) {
			try {
				CallSiteLinker.store(22, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(22, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(22).resolve();
			MethodHandle t=cs.getTarget();
			return (java.lang.String) t.invokeExact(buffer);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 23; writes the part of an overflowing call that did not fit in the buffer, starting at
	 * off+bufferedLen.
	 */
	private static void writeCharsOut (java.lang.Object out, char[] cbuf, int off, int bufferedLen) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(23);
		if (linker == null) {
			try {
				CallSiteLinker.store(23, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectChars(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(23, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(23).resolve();
			MethodHandle t=cs.getTarget();
			t.invokeExact(out, cbuf, off, bufferedLen);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Slot 24; the pass-through path that write takes once buffer is null.
	 */
	private static void delegateWriteChars (java.lang.Object out, char[] cbuf, int off, int len) {
		final CallSiteLinker linker = CallSiteLinker.cells.get(24);
		if (linker == null) {
			try {
				CallSiteLinker.store(24, CallSiteLinker.link (bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectChars(), ""), null);
			} catch (final LinkageError error) {
				CallSiteLinker.store(24, null, error);
			}
		}
		try {
			CallSite cs = (CallSite) CallSiteLinker.cells.get(24).resolve();
			MethodHandle t=cs.getTarget();
			t.invokeExact(out, cbuf, off, len);
		} catch (final Throwable $ex) {
			throw CallSiteLinker.rethrow($ex);
		}
	}

	/**
	 * Lazily filled cache with one slot per helper index. Each slot holds either the linked value
	 * or the LinkageError met while making it.
	 */
	private static final class CallSiteLinker {
	
	    /**
	     * 25 slots, covering indexes 0 through 24 used above; any other index throws
	     * IndexOutOfBoundsException.
	     */
	    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(25);
	    final Object value;
	    final LinkageError error;
	
	    CallSiteLinker (final Object value, final LinkageError error) {
	        this.value = value;
	        this.error = error;
	    }
	
	    static CallSiteLinker store (final int index, final Object value, final LinkageError error) {
	        // compareAndSet from null keeps the first entry stored and ignores later stores;
	        // returning cells.get gives callers the entry that won.
	        cells.compareAndSet(index, null, new CallSiteLinker(value, error));
	        return cells.get(index);
	    }
	
	    /**
	     * A cached error is thrown again on each call, so a slot that failed to link fails the
	     * same way every time.
	     */
	    Object resolve() {
	        if (error != null) {
	            throw error;
	        }
	        return value;
	    }
	
	    /**
	     * Runs the bootstrap handle with lookup, name, type and data, then checks that it got a
	     * CallSite whose target type equals the requested type in args[2].
	     */
	    static Object link (final MethodHandle bsm, final Object... args) {
	        try {
	            final Object value = bsm.invokeWithArguments(args);
	            if (!(value instanceof CallSite)) {
	                throw new ClassCastException();
	            }
	            if (!((CallSite)value).getTarget().type().equals(args[2])) {
	                throw new WrongMethodTypeException();
	            }
	            return value;
	        } catch (final Error e) {
	            // Errors propagate as they are; the LinkageErrors among them are cached by the
	            // calling helper.
	            throw e;
	        } catch (final Throwable t) {
	            // Wrapping the failure as BootstrapMethodError, a LinkageError, lets the calling
	            // helper's catch store it.
	            throw new BootstrapMethodError(t);
	        }
	    }
	
	    static Object constant (final MethodHandle bsm, final Object... args) {
	        try {
	            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
	                throw new BootstrapMethodError();
	            }
	            return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
	        } catch (final Error e) {
	            throw e;
	        } catch (final Throwable t) {
	            throw new BootstrapMethodError(t);
	        }
	    }
	
	    /**
	     * Returns a LinkageError cause as it is. Otherwise it picks the LinkageError subtype
	     * matching the exception type, with IncompatibleClassChangeError as the default, and sets
	     * the cause, or the exception itself, as its cause.
	     */
	    static LinkageError toError (final ReflectiveOperationException reflectiveOperationException) {
	        if (reflectiveOperationException.getCause() instanceof LinkageError) {
	            return (LinkageError) reflectiveOperationException.getCause();
	        }
	        LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
	        if (reflectiveOperationException instanceof IllegalAccessException) {
	            error = new IllegalAccessError(reflectiveOperationException.getMessage());
	        }
	        if (reflectiveOperationException instanceof NoSuchMethodException) {
	            error = new NoSuchMethodError(reflectiveOperationException.getMessage());
	        }
	        if (reflectiveOperationException instanceof NoSuchFieldException) {
	            error = new NoSuchFieldError(reflectiveOperationException.getMessage());
	        }
	        error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
	        return error;
	    }
	
	    /**
	     * Throws t unchanged: the cast to T is erased, so a checked Throwable escapes without a
	     * throws clause. The RuntimeException return type only lets callers write throw
	     * rethrow(...).
	     */
	    @SuppressWarnings("unchecked")
	    static <T extends Throwable> RuntimeException rethrow (final Throwable t) throws T {
	        throw (T) t;
	    }
	}
}
