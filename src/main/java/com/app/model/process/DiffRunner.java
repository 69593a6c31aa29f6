/*
 * Copies two character streams into two temporary files, runs a configurable external command on
 * the two paths and returns the command's result as a LineDiff; the files are deleted in a finally
 * block whether the run succeeds or throws. parse does the copying, then parseOutput builds the
 * command line, starts a ProcessRunner on its own thread and waits, receiving either a LineDiff or
 * an IOException through a shared one-element array. The static parseLine and flushHunk turn
 * output lines into Profile items: a marker line opens a new item, and text lines collect in two
 * buffers that are attached to the last item at the next flush. Nearly every library call goes
 * through a small static method that resolves its target once, via the bootstrap method, and
 * caches it in its own numbered slot of CallLinkage.cells.
 */
package com.app.model.process;

import com.app.model.LineDiff;
import com.app.model.Profile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares two streams by running an external command.
 * 
 * The contents of both streams are written to temporary files, the command is
 * run on them, and the files are deleted after the command has terminated.
 * 
 * The command is configurable (see #setCommand).
 */
public class DiffRunner extends ParserBase implements Serializable {
	/**
	 * The command line to run; it is formatted with the paths of the two temporary
	 * files.
	 */
	private String command;
	/**
	 * Number of chars moved per read and write in parse; it changes only how the copy is chunked,
	 * not what ends up in the temporary files.
	 */
	private static final int BUFFER_SIZE = 1024;
	/** Logger of this class. */
	private static final Logger LOGGER;
	/**
	 * Fixed serialization identity: changing it makes instances serialized under the old value
	 * unreadable, because Java compares this number on deserialization.
	 */
	static final long serialVersionUID = 4101521743158176210L;
	/**
	 * Compiled exactly once, in the static block below, through compilePattern, so a resolution
	 * failure there surfaces as an error during class initialization rather than at first use.
	 */
	private static final Pattern HEADER_PATTERN;
	/**
	 * Public constant filled at class load with the text returned by TextUtil.decode; being final
	 * and static it cannot change after initialization.
	 */
	public static final String TEXT_CONSTANT;

	static {
		// The three statics are assigned once each, in this order; the helper methods they call
		// read only CallLinkage.cells, which belongs to the nested class, so they work while
		// DiffRunner itself is still initializing.
		TEXT_CONSTANT = TextUtil.decode("");
		HEADER_PATTERN = compilePattern(TextUtil.decode(""));
		// The logger is looked up by the name that getClassName derives from DiffRunner.class,
		// both going through the cached call targets in slots 3 and 2.
		LOGGER = getLogger(getClassName(DiffRunner.class));
	}

	/**
	 * Stores the command as given; there is no null check here, so a null command reaches
	 * parseOutput unchanged on the first parse.
	 */
	public DiffRunner(final String _command) {
		command = _command;
	}

	/** Creates a DiffRunner with the preset command. */
	public static DiffRunner create() {
		// The preset command comes from TextUtil.decode and is passed through the ordinary
		// constructor, so a created instance behaves like one built by hand with that text.
		return new DiffRunner(TextUtil.decode(""));
	}

	/**
	 * Takes effect at the next parse; because parseOutput writes its rewritten form back into this
	 * field, getCommand may afterwards return something different from what was set here.
	 */
	public void setCommand(final String _command) {
		command = _command;
	}

	/** Returns the currently configured command to run diff. */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns whether the given token is missing or empty. The second argument is
	 * not examined.
	 */
	private static boolean isEmptyRange(final String _rangeStart, final String _countText) {
		// True when the token is null or lengthOfRange reports zero for it; parseLine uses this to
		// drop a marker line whose range piece is missing, before any number parsing is tried.
		return !(_rangeStart != null && lengthOfRange(_rangeStart) != 0);
	}

	/**
	 * Generates the diff by writing the two streams to temporary files and running
	 * the `command` on them. The temporary files are deleted afterwards.
	 * 
	 * @return the diff between left and right
	 */
	@Override
	public LineDiff parse(final Reader _left, final Reader _right) throws IOException {
		// Both start as null so the finally block can tell which files exist: if creating the
		// first file throws, nothing is deleted; if the second throws, only the first is deleted.
		File tempLeft = null;
		File tempRight = null;
		try {
			// Create 2 temporary input files:
			tempLeft = createFirstTempFile(tempPrefixFirst(TextUtil.decode("")), null);
			tempRight = createSecondTempFile(tempPrefixSecond(TextUtil.decode("")), null);
			// Writers are opened only after both files exist, so the finally block always has a
			// file for each writer that was opened.
			final FileWriter leftWriter = new FileWriter(tempLeft);
			final FileWriter rightWriter = new FileWriter(tempRight);
			// One buffer serves both copy loops, which is possible because the left stream is
			// fully copied before the right one is read.
			final char[] values = new char[BUFFER_SIZE];
			// The loop stops at the first count that is not positive, so an empty stream produces
			// an empty file and the command still runs.
			int readSize = readLeftChunk(_left, values);
			while (readSize > 0) {
				// Only the first readSize chars are written, so leftovers from an earlier, longer
				// read are never copied: reading 1024 and then 300 chars writes 1024 and then 300,
				// not 2048.
				writeLeftChunk(leftWriter, values, 0, readSize);
				readSize = readLeftChunk(_left, values);
			}
			// Same pattern as the left loop, reusing the buffer; the left file is already complete
			// at this point.
			readSize = readRightChunk(_right, values);
			while (readSize > 0) {
				writeRightChunk(rightWriter, values, 0, readSize);
				readSize = readRightChunk(_right, values);
			}
			// The caller's readers are closed here, so they must not be reused after parse
			// returns.
			closeLeftReader(_left);
			closeRightReader(_right);
			// The writers are closed before the command runs; closing a FileWriter flushes it, so
			// the external command sees the full contents of both files.
			closeLeftWriter(leftWriter);
			closeRightWriter(rightWriter);
			// Blocks until the command's thread has finished or the waiting thread is interrupted.
			LineDiff diff = parseOutput(tempLeft, tempRight);
			return diff;
		} finally {
			// Deletion runs on every exit path, including exceptions from the copy or from the
			// command; the boolean result of each delete is not checked.
			if (tempLeft != null) {
				deleteFirstFile(tempLeft);
			}
			if (tempRight != null) {
				deleteSecondFile(tempRight);
			}
		}
	}

	/**
	 * Runs the command on the two files in a separate thread and waits for it. An
	 * IOException reported by the thread is rethrown; an interrupt destroys the
	 * process and ends in an InterruptedIOException.
	 */
	private LineDiff parseOutput(final File leftLines, final File rightLines) throws IOException {
		// Fresh per call and handed to the ProcessRunner below, so runs on different calls never
		// share these two buffers.
		final StringBuffer leftLine = new StringBuffer();
		final StringBuffer rightLine = new StringBuffer();
		String line;
		// Two replacements are applied to the configured command, the inner one first; the result
		// is stored back in the field, so it also applies to every later call and to getCommand.
		command = replaceText(replaceInnerText(command, TextUtil.decode(""), TextUtil.decode("")), TextUtil.decode(""),
				TextUtil.decode(""));
		String leftPathName;
		String rightPathName;
		// When the path separator is ';', each path is built into a longer string with a
		// StringBuilder chain of label, path and trailing text; other platforms use the file path
		// as is.
		if (isWindows()) {
			// The chain runs inside out: appendLabel writes first, then appendPath adds the left
			// file's path, then appendHeader adds the trailing text, and builderToString turns the
			// builder into the final string.
			leftPathName = builderToString(
					appendHeader(appendPath(appendLabel(new StringBuilder(), TextUtil.decode("")), pathOfFirst(leftLines)),
							TextUtil.decode("")));
			// Mirrors the left side with its own helpers and slots, so the right path gets the
			// same treatment but from independently cached call targets.
			rightPathName = builderToStringRight(
					appendTail(appendPathRight(appendLabelRight(new StringBuilder(), TextUtil.decode("")),
							pathOfSecond(rightLines)), TextUtil.decode("")));
		} else {
			leftPathName = filePathFirst(leftLines);
			rightPathName = filePathSecond(rightLines);
		}
		// The paths are passed in a two-element array, left first and right second; swapping them
		// would swap the sides of the resulting diff.
		line = formatCommand(command, new Object[] { leftPathName, rightPathName });
		// One-element arrays act as shared, mutable holders: the runner thread fills diffProcess
		// with the started Process and isError with the outcome, either an IOException or a
		// LineDiff.
		final Process[] diffProcess = new Process[1];
		final Object[] isError = new Object[1];
		// The runner gets this instance, the finished command line, both holders and both buffers;
		// the thread name comes from TextUtil.decode.
		final Thread diffThread = new Thread(new ProcessRunner(this, line, diffProcess, leftLine, rightLine, isError),
				TextUtil.decode(""));
		startThread(diffThread);
		try {
			// join makes every write the runner made visible to this thread; if the runner stored
			// neither an exception nor a diff, isError[0] is null and the cast below returns null.
			joinThread(diffThread);
			synchronized (isError) {
				// An IOException reported by the runner is rethrown here as it is, so the caller
				// sees the original exception; anything else in the slot is cast to LineDiff.
				if (isError[0] instanceof IOException) {
					throw (IOException) isError[0];
				} else {
					return (LineDiff) isError[0];
				}
			}
		} catch (InterruptedException _e) {
			// The Process stored by the runner is destroyed so an interrupted parse does not leave
			// the external command running; the lock is the Process object itself.
			synchronized (diffProcess[0]) {
				destroyProcess(diffProcess[0]);
			}
			// InterruptedIOException is an IOException, so the interrupt fits the throws clause of
			// parse and still reaches the caller's finally, which deletes the files.
			throw new InterruptedIOException();
		}
	}

	/**
	 * Checks if the default pathSeparatorChar is a semicolon (;), as on Windows.
	 */
	private boolean isWindows() {
		// File.pathSeparatorChar is ';' on Windows and ':' on Unix-like systems, so this test
		// tells the two apart without reading any system property.
		return File.pathSeparatorChar == ';';
	}

	/**
	 * If the given list is non-empty, replaces its last item with a copy that also
	 * carries the contents of the two buffers (null where a buffer is empty), then
	 * clears the buffers.
	 */
	public static void flushHunk(final List<Profile> diff, final StringBuffer leftBuf, final StringBuffer rightBuf) {
		// With an empty list nothing happens and the buffers keep their text, so text lines seen
		// before the first marker stay buffered until an item exists.
		if (diff.size() > 0) { // create a diff from buffer:
			String l = bufferText(leftBuf);
			// Empty buffer text becomes null, so a Profile can tell a side with no text from a
			// side with text; for a pure add only the right buffer would normally be filled.
			if (textLength(l) == 0) {
				l = null;
			}
			String r = bufferTextRight(rightBuf);
			if (rightTextLength(r) == 0) {
				r = null;
			}
			// The last item is taken off and a rebuilt copy put in the same position, keeping its
			// five numbers from getMode through getBottom and adding the two texts.
			Profile last = diff.remove(diff.size() - 1);
			diff.add(new Profile(getMode(last), getLeft(last), getTop(last), getRight(last), getBottom(last), l, r));
			// Both buffers are emptied with a delete over their whole length so the next hunk
			// starts with no text left over from this one.
			deleteRange(leftBuf, 0, bufferLength(leftBuf));
			deleteRangeRight(rightBuf, 0, rightBufferLength(rightBuf));
		}
	}

	/**
	 * Parses one line of diff output. A line matching the given pattern flushes
	 * the pending hunk and, if it holds an add ('a'), delete ('d') or change ('c')
	 * range, appends a new profile item; ranges that cannot be parsed are skipped.
	 * Other lines are appended, from their third character on, to the left or
	 * right buffer.
	 */
	public static void parseLine(final String line, final Pattern DIFF_MARKER, final List<Profile> diff,
			final StringBuffer leftBuf, final StringBuffer rightBuf) {
		// Builds a matcher for the given pattern; the pattern comes from the caller, so what
		// counts as a marker line is decided outside this method.
		Matcher m = matcherOf(DIFF_MARKER, line);
		// The pending hunk is flushed first, so text collected since the previous marker goes to
		// the previous item before a new item is appended.
		if (matchesFound(m)) { // line is valid diff
									   // marker
			flushHunk(diff, leftBuf, rightBuf);

			// The letters are tried in the order 'a', 'd', 'c', and the first one found decides
			// the branch; every branch returns, so a marker line never reaches the text checks
			// below.
			int changeIdx = indexOfChar(line, 'a');
			if (changeIdx >= 0) {
				final int first;
				final int rightCount;
				final int rightEnd;
				try {
					// The start is taken from the text before 'a'; for a line like 5a6,8 with 'a'
					// found at index 1, that text is 5, and changeIdx then moves to 2, the first
					// char after the letter.
					first = parseStart(substringRange(line, 0, changeIdx));
					changeIdx++;
					// Without a comma after the letter, the single number is both the right start
					// and end, as in 5a6 giving 6 and 6; with a comma, as in 5a6,8, the text up to
					// the comma gives 6 and the text after it gives 8.
					int secondComma = indexOfComma(line, ',', changeIdx);
					if (secondComma < 0) {
						String key = substringFrom(line, changeIdx, lengthOfLine(line));
						// A missing or empty right range leaves the method after the flush, so no
						// new item is added and later text lines attach to the previous item at
						// the next flush.
						if (isEmptyRange(key, line)) {
							return;
						}
						rightCount = parseCount(key);
						rightEnd = rightCount;
					} else {
						String key = substringBetween(line, changeIdx, secondComma);
						if (isEmptyRange(key, line)) {
							return;
						}
						rightCount = parseCountBetween(key);
						String value = substringAfterComma(line, secondComma + 1, lengthOfLineAfter(line));
						// An empty piece after the comma, as in 5a6, with nothing following, falls
						// back to an end equal to the start instead of being treated as malformed.
						if (value != null && lengthOfSecond(value) != 0) {
							rightEnd = parseCountSecond(value);
						} else {
							rightEnd = rightCount;
						}
					}
				} catch (final NumberFormatException ignored) {
					return;
				}
				// kind 1: lines added
				diff.add(new Profile(1, first, 0, rightCount, rightEnd));
				return;
			}

			int deleteIdx = indexOfD(line, 'd');
			if (deleteIdx >= 0) {
				// When no comma is found, the start alone is read from the text before 'd' and
				// used as the end as well, so a one-line delete has equal start and end.
				int firstComma = indexOfCommaFrom(line, ',', deleteIdx);
				final int leftStart;
				final int leftEnd;
				final int rightX;
				try {
					if (firstComma < 0) {
						leftStart = parseStartOnly(substringStart(line, 0, deleteIdx));
						leftEnd = leftStart;
					} else {
						// With a comma, the start comes from the text before the comma and the end
						// from the text between the comma and 'd'; each piece is checked for
						// emptiness before it is parsed.
						String key = substringBeforeComma(line, 0, firstComma);
						if (isEmptyRange(key, line)) {
							return;
						}
						leftStart = parseStartValue(key);
						String value = substringAfterCommaD(line, firstComma + 1, deleteIdx);
						if (isEmptyRange(value, line)) {
							return;
						}
						leftEnd = parseEndValue(value);
					}
					// The number after 'd' is required: an empty tail drops the line like any
					// other malformed range.
					String _key = substringTailD(line, deleteIdx + 1, lengthOfTail(line));
					if (isEmptyRange(_key, line)) {
						return;
					}
					rightX = parseTailValue(_key);
				} catch (final NumberFormatException _e) {
					return;
				}
				// kind 0: lines deleted
				diff.add(new Profile(0, leftStart, leftEnd, rightX, 0));
				return;
			}

			int changeAtIdx = indexOfC(line, 'c');
			if (changeAtIdx >= 0) {
				// The left side of a change is read like the left side of a delete: one number
				// when no comma is found, otherwise a start and an end around the comma.
				int firstComma = indexOfCommaFromC(line, ',', changeAtIdx);
				final int leftStart, leftEndRaw, rightStart, rightEnd;
				try {
					if (firstComma < 0) {
						leftStart = parseFirstC(substringBeforeC(line, 0, changeAtIdx));
						leftEndRaw = leftStart;
					} else {
						String key = substringBeforeCommaC(line, 0, firstComma);
						if (isEmptyRange(key, line)) {
							return;
						}
						leftStart = parseBeforeCommaC(key);
						String value = substringAfterCommaC(line, firstComma + 1, changeAtIdx);
						if (isEmptyRange(value, line)) {
							return;
						}
						leftEndRaw = parseAfterCommaC(value);
					}
					// changeAtIdx moves past 'c' so the right side is read from the char after the
					// letter, as in the add branch.
					changeAtIdx++;
					int secondComma = indexOfCommaFromTail(line, ',', changeAtIdx);
					// The right side follows the add rules: one number gives equal start and end,
					// and an empty piece after a comma falls back to the start.
					if (secondComma < 0) {
						String key = substringFromC(line, changeAtIdx, lengthOfC(line));
						if (isEmptyRange(key, line)) {
							return;
						}
						rightStart = parseFromC(key);
						rightEnd = rightStart;
					} else {
						String key = substringBetweenC(line, changeAtIdx, secondComma);
						if (isEmptyRange(key, line)) {
							return;
						}
						rightStart = parseBetweenC(key);
						String value = substringAfterBetweenC(line, secondComma + 1, lengthOfAfterC(line));
						if (value != null && lengthOfSecondC(value) != 0) {
							rightEnd = parseSecondC(value);
						} else {
							rightEnd = rightStart;
						}
					}
				} catch (final NumberFormatException _e) {
					return;
				}
				// kind 2: lines changed
				Profile p = new Profile(2, leftStart, leftEndRaw, rightStart, rightEnd);
				diff.add(p);
				return;
			}
			// A marker line containing none of the three letters only flushes the pending hunk and
			// adds nothing.
			return;

		} else if (startsWith(line, TextUtil.decode(""))) {
			// The builder chain runs inside out: appendSecond adds the cut line, appendFirst adds
			// the suffix, and textOfBuilder produces the string that appendBuffer adds to the left
			// buffer.
			appendBuffer(leftBuf, textOfBuilder(appendFirst(appendSecond(new StringBuilder(), substringFromTwo(line, 2)),
					TextUtil.decode(""))));
		}
		// Not an else branch: both prefix tests run for every non-marker line, so a line matching
		// both prefixes is added to both buffers, and a line matching neither is ignored.
		if (startsWithRight(line, TextUtil.decode(""))) {
			appendBufferRight(rightBuf,
					textOfBuilderRight(appendRight(appendRightSecond(new StringBuilder(), substringFromTwoRight(line, 2)),
							TextUtil.decode(""))));
		}
	}

	/**
	 * A cache of resolved call targets: each helper below owns one slot, holding either the value
	 * it resolved or the LinkageError the resolution raised.
	 */
	private static final class CallLinkage {

		/**
		 * The slots are 0 to 105; a helper given an index of 106 or more would fail with
		 * IndexOutOfBoundsException, and two helpers sharing a slot would call each other's
		 * target.
		 */
		private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(106);

		/**
		 * Holds the resolved object, a CallSite or a MethodHandle, when error is null.
		 */
		private final Object value;

		/**
		 * Non-null when resolution failed; get rethrows it, so a failed slot fails the same way on
		 * every later call instead of trying again.
		 */
		private final LinkageError error;

		CallLinkage(final Object _value, final LinkageError _error) {
			this.value = _value;
			this.error = _error;
		}

		/**
		 * compareAndSet from null lets only the first writer store its entry; a thread that loses
		 * the race gets the winner's entry back from get, so all threads end up using the same
		 * target.
		 */
		static CallLinkage keep(int _offset, final Object _value, final LinkageError _error) {
			cells.compareAndSet(_offset, null, new CallLinkage(_value, _error));
			return cells.get(_offset);
		}

		/**
		 * Rethrowing the cached error keeps failures permanent for the slot: each later call sees
		 * the same LinkageError object.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the factory with lookup, name, type and data, then requires a CallSite whose
		 * target type equals the requested type at index 2; the two checks throw runtime
		 * exceptions, which the last catch wraps in BootstrapMethodError.
		 */
		static Object site(MethodHandle _factory, Object... _arguments) {
			try {
				Object result = _factory.invokeWithArguments(_arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(_arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Accepts only a factory taking at least two parameters with a Lookup first; the result is
		 * passed through an identity handle for the class at index 2, which makes invoke check
		 * that it is of that class.
		 */
		static Object constant(MethodHandle _factory, Object... _arguments) {
			try {
				if (!(_factory.type().parameterCount() >= 2
						&& _factory.type().parameterType(0) == MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) _arguments[2]).invoke(_factory.invokeWithArguments(_arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective failure into the matching LinkageError: a cause that already is one
		 * is returned as it is; otherwise the default IncompatibleClassChangeError is replaced by
		 * the type-specific error.
		 */
		static LinkageError failure(ReflectiveOperationException _cause) {
			if (_cause.getCause() instanceof LinkageError) {
				return (LinkageError) _cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(_cause.getMessage());
			// At most one of the three replacements can apply, since these exception types are
			// unrelated; a ClassNotFoundException, for example, keeps the default
			// IncompatibleClassChangeError.
			if (_cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(_cause.getMessage());
			}
			if (_cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(_cause.getMessage());
			}
			if (_cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(_cause.getMessage());
			}
			// The cause is the underlying cause when there is one, else the reflective exception
			// itself; a NoSuchMethodException without a cause thus becomes a NoSuchMethodError
			// caused by that exception.
			error.initCause(_cause.getCause() == null ? _cause : _cause.getCause());
			return error;
		}

		/**
		 * The cast to T is unchecked and erased, so any Throwable leaves this method unchanged and
		 * unwrapped; the RuntimeException return type lets callers write throw pass(ex) so the
		 * compiler treats that path as ending.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable _t) throws T {
			throw (T) _t;
		}
	}

	/**
	 * Resolves a call site: decodes the target description from the data string
	 * with a key taken from the first eight characters of the key string, then
	 * looks up a static or virtual method matching it.
	 */
	private static Object bootstrap(final MethodHandles.Lookup _lookup, final String _key, final MethodType _type,
			final String _data) {
		// state becomes 2 at the start of the try, so the body runs once; on an exception continue
		// re-tests state, the loop ends, and a BootstrapMethodError with no cause is thrown.
		int state = 0;
		Exception failure = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				// only one attempt is made; a failure leaves the loop
				state = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				// Needs a key of at least eight chars; a shorter key throws
				// ArrayIndexOutOfBoundsException, which the catch turns into the
				// BootstrapMethodError after the loop.
				final int[] keys = new int[4];
				final char[] keyChars = _key.toCharArray();
				// Two chars form one int, the odd-indexed char in the high 16 bits: key chars
				// 0x0001 and 0x0002 give 0x00020001.
				keys[0] = keyChars[1] << 16 | keyChars[0];
				keys[1] = keyChars[3] << 16 | keyChars[2];
				keys[2] = keyChars[5] << 16 | keyChars[4];
				keys[3] = keyChars[7] << 16 | keyChars[6];
				final char[] chars = _data.toCharArray();
				final int length = chars.length;
				for (int index = 0; index < length; index++) {
					// At every eighth char the four state words are advanced by 48 rounds mixed
					// with the key words; int arithmetic wraps silently on overflow, and >> keeps
					// the sign.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keys[round % 4] + round);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keys[round % 4] + round);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keys[round % 4] + round);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keys[round % 4] + round);
						}
					}
					// Even positions take the high 16 bits of h0 or h2, odd positions the low 16
					// bits of h1 or h3 through the char cast; the default case is never reached,
					// since index % 8 of a non-negative index is always 0 to 7.
					switch (index % 8) {
					case 0:
						chars[index] = (char) (h0 >> 16 ^ chars[index]);
						break;
					case 1:
						chars[index] = (char) (h1 ^ chars[index]);
						break;
					case 2:
						chars[index] = (char) (h2 >> 16 ^ chars[index]);
						break;
					case 3:
						chars[index] = (char) (h3 ^ chars[index]);
						break;
					case 4:
						chars[index] = (char) (h0 >> 16 ^ chars[index]);
						break;
					case 5:
						chars[index] = (char) (h1 ^ chars[index]);
						break;
					case 6:
						chars[index] = (char) (h2 >> 16 ^ chars[index]);
						break;
					case 7:
						chars[index] = (char) (h3 ^ chars[index]);
						break;
					default:
						break;
					}
				}
				// Layout of the result: chars[1] is the length of the class name starting at index
				// 2, the char right after the name is the member-name length, and the method
				// descriptor fills the rest; with a name length of 10, the member-name length sits
				// at index 12.
				final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				// A leading char equal to the constant in the case selects findStatic; every other
				// value selects findVirtual, where the receiver becomes the first parameter.
				switch (chars[0]) {
				case '\u00b8':
					found = _lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(chars, chars[1] + chars[chars[1] + 2] + 3,
											chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									DiffRunner.class.getClassLoader()));
					break;
				default:
					found = _lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(chars, chars[1] + chars[chars[1] + 2] + 3,
											chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									DiffRunner.class.getClassLoader()));
					break;
				}
				// asType adapts the found handle to the requested type, for example Object
				// parameters to the real receiver and argument types through casts; a mismatch
				// throws, and the catch ends the loop.
				handle = found.asType(_type);
			} catch (Exception q) {
				failure = q;
				continue;
			}
			// A ConstantCallSite keeps its target fixed, so each slot calls the same method for
			// the life of the class.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0: resolves a target of type (Object)Pattern once and uses it to build HEADER_PATTERN;
	 * every helper below follows the same read, resolve, cache and call steps.
	 */
	private static java.util.regex.Pattern compilePattern(Object _string) {
		CallLinkage _s = CallLinkage.cells.get(0);
		if (_s == null) {
			// A LinkageError from resolution is cached as well, so later calls fail at once with
			// the same error and do not try again.
			try {
				_s = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						typePatternOf(), ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(0, null, _error);
			}
		}
		try {
			// invokeExact demands the exact call type, here (Object)Pattern from the Object
			// parameter and the Pattern cast; changing either the declared parameter type or the
			// cast makes the call throw WrongMethodTypeException.
			return (java.util.regex.Pattern) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_string);
		} catch (Throwable ex) {
			// Whatever the target throws is rethrown unchanged through pass, so callers see the
			// target's own exception type.
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 1 caches the handle every other helper passes to CallLinkage.site; it is found as a
	 * static method of DiffRunner with the typeBootstrap signature.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage _s = CallLinkage.cells.get(1);
		if (_s == null) {
			MethodHandle _bootstrap = null;
			try {
				_bootstrap = MethodHandles.lookup().findStatic(DiffRunner.class, "",
						typeBootstrap());
				_s = CallLinkage.keep(1, _bootstrap, null);
			} catch (ReflectiveOperationException _error) {
				_s = CallLinkage.keep(1, null, CallLinkage.failure(_error));
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(1, null, _error);
			}
		}
		return ((MethodHandle) _s.get());
	}

	/**
	 * Must match bootstrap's parameter list exactly, and keep the MethodType third, because
	 * CallLinkage.site reads the requested type from argument index 2.
	 */
	private static MethodType typeBootstrap() {
		final Class<?>[] _range = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, _range);
	}

	/**
	 * Call type of slot 0: one Object in, a Pattern out.
	 */
	private static MethodType typePatternOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class };
		return MethodType.methodType(java.util.regex.Pattern.class, _range);
	}

	/**
	 * Slot 2: (Object)Logger, called once from the static block with the class name.
	 */
	private static java.util.logging.Logger getLogger(Object _class) {
		CallLinkage _s = CallLinkage.cells.get(2);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeLoggerOf(), ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(2, null, _error);
			}
		}
		try {
			return (java.util.logging.Logger) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_class);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	private static MethodType typeLoggerOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class };
		return MethodType.methodType(java.util.logging.Logger.class, _range);
	}

	/**
	 * Slot 3: (Object)String, given DiffRunner.class in the static block; its result names the
	 * logger.
	 */
	private static String getClassName(Object _class) {
		CallLinkage _s = CallLinkage.cells.get(3);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(3, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_class);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Shared by every one-argument helper returning String; sharing a type is fine because each
	 * helper still keeps its own slot.
	 */
	private static MethodType typeStringOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class };
		return MethodType.methodType(String.class, _range);
	}

	/**
	 * Slot 4: (Object)int, the length check behind isEmptyRange.
	 */
	private static int lengthOfRange(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(4);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(4, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Shared by every one-argument helper returning int, including the number parsers used by
	 * parseLine.
	 */
	private static MethodType typeIntOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class };
		return MethodType.methodType(int.class, _range);
	}

	/**
	 * Slot 5: (Object,Object)File, making the left temporary file from a prefix and the null
	 * suffix that parse passes.
	 */
	private static File createFirstTempFile(Object _prefix, final Object _suffix) {
		CallLinkage _s = CallLinkage.cells.get(5);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFileOf(), ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(5, null, _error);
			}
		}
		try {
			return (File) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_prefix, _suffix);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Two Object parameters returning File, used by both temporary-file helpers.
	 */
	private static MethodType typeFileOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(File.class, _range);
	}

	/**
	 * Slot 6: (Object)String, producing the left file's prefix from a TextUtil.decode result.
	 */
	private static String tempPrefixFirst(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(6);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(6, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 7: same type as slot 5 but its own slot, so the left and right files are made through
	 * separately cached targets.
	 */
	private static File createSecondTempFile(Object _prefix, final Object _suffix) {
		CallLinkage _s = CallLinkage.cells.get(7);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeFileOf(), ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(7, null, _error);
			}
		}
		try {
			return (File) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_prefix, _suffix);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 8: (Object)String, the right file's prefix.
	 */
	private static String tempPrefixSecond(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(8);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(8, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 9: (Object,char[])int; parse stops copying the left stream at the first result that is
	 * not positive.
	 */
	private static int readLeftChunk(final Object _stream, final char[] _chunk) {
		CallLinkage _s = CallLinkage.cells.get(9);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfChars()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(9, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_stream, _chunk);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Reader plus buffer in, char count out.
	 */
	private static MethodType typeIntOfChars() {
		final Class<?>[] _range = new Class<?>[] { Object.class, char[].class };
		return MethodType.methodType(int.class, _range);
	}

	/**
	 * Slot 10: (Object,char[],int,int)void; since invokeExact stands as a statement, the call's
	 * return type is void, matching typeVoidOfChars.
	 */
	private static void writeLeftChunk(final Object _stream, final char[] _chunk, final int _offset, final int _length) {
		CallLinkage _s = CallLinkage.cells.get(10);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfChars(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(10, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_stream, _chunk, _offset, _length);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Stream, buffer, offset and count in, nothing out.
	 */
	private static MethodType typeVoidOfChars() {
		final Class<?>[] _range = new Class<?>[] { Object.class, char[].class, int.class, int.class };
		return MethodType.methodType(void.class, _range);
	}

	/**
	 * Slot 11: the right-stream counterpart of slot 9, with the same type.
	 */
	private static int readRightChunk(final Object _stream, final char[] _chunk) {
		CallLinkage _s = CallLinkage.cells.get(11);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfChars()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(11, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_stream, _chunk);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 12: the right-stream counterpart of slot 10, with the same type.
	 */
	private static void writeRightChunk(final Object _stream, final char[] _chunk, final int _offset, final int _length) {
		CallLinkage _s = CallLinkage.cells.get(12);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfChars(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(12, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_stream, _chunk, _offset, _length);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 13: (Object)void, closing the left reader after its copy loop.
	 */
	private static void closeLeftReader(Object _r) {
		CallLinkage _s = CallLinkage.cells.get(13);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(13, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Shared by the close, thread and process helpers, all taking one Object and returning
	 * nothing.
	 */
	private static MethodType typeVoidOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class };
		return MethodType.methodType(void.class, _range);
	}

	/**
	 * Slot 14: closes the right reader.
	 */
	private static void closeRightReader(Object _r) {
		CallLinkage _s = CallLinkage.cells.get(14);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(14, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 15: closes the left writer, which must happen before the command runs.
	 */
	private static void closeLeftWriter(Object _w) {
		CallLinkage _s = CallLinkage.cells.get(15);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(15, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_w);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 16: closes the right writer.
	 */
	private static void closeRightWriter(Object _w) {
		CallLinkage _s = CallLinkage.cells.get(16);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(16, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_w);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 17: (Object)boolean; parse discards the result of deleting the left file.
	 */
	private static boolean deleteFirstFile(final Object _file) {
		CallLinkage _s = CallLinkage.cells.get(17);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(17, null, _error);
			}
		}
		try {
			return (boolean) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_file);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * One Object in, boolean out, used by the deletes and by matchesFound.
	 */
	private static MethodType typeBooleanOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class };
		return MethodType.methodType(boolean.class, _range);
	}

	/**
	 * Slot 18: deletes the right file.
	 */
	private static boolean deleteSecondFile(final Object _file) {
		CallLinkage _s = CallLinkage.cells.get(18);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(18, null, _error);
			}
		}
		try {
			return (boolean) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_file);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 19: (Object,Object,Object)String, the outer, second replacement applied to the command.
	 */
	private static String replaceText(Object _s, final Object _find, final Object _replacement) {
		CallLinkage _s0 = CallLinkage.cells.get(19);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf3()
						, ""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(19, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s, _find,
			_replacement);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Text, search and replacement as Objects, returning String.
	 */
	private static MethodType typeStringOf3() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object.class, Object.class };
		return MethodType.methodType(String.class, _range);
	}

	/**
	 * Slot 20: the inner replacement, applied to the command before slot 19.
	 */
	private static String replaceInnerText(Object _s, final Object _find, final Object _replacement) {
		CallLinkage _s0 = CallLinkage.cells.get(20);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf3()
						, ""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(20, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s,
			_find, _replacement);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 21: (Object)String, finishing the left path's builder.
	 */
	private static String builderToString(final Object _b) {
		CallLinkage _s = CallLinkage.cells.get(21);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(21, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 22: (Object,Object)StringBuilder, last in the left builder chain; the builder it
	 * returns goes to builderToString.
	 */
	private static StringBuilder appendHeader(final Object _b, final Object _r) {
		CallLinkage _s = CallLinkage.cells.get(22);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(22, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Builder and value in, builder out, so chained calls keep passing the same builder along.
	 */
	private static MethodType typeBuilderOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, _range);
	}

	/**
	 * Slot 23: adds the left file's path to the builder.
	 */
	private static StringBuilder appendPath(final Object _b, final Object _r) {
		CallLinkage _s = CallLinkage.cells.get(23);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(23, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 24: first step of the left chain, called on a fresh StringBuilder.
	 */
	private static StringBuilder appendLabel(final Object _b, final Object _r) {
		CallLinkage _s = CallLinkage.cells.get(24);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(24, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 25: (Object)String, the left file's path on the Windows branch.
	 */
	private static String pathOfFirst(final Object _f) {
		CallLinkage _s = CallLinkage.cells.get(25);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(25, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_f);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 26: finishes the right path's builder.
	 */
	private static String builderToStringRight(final Object _b) {
		CallLinkage _s = CallLinkage.cells.get(26);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(26, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 27: last step of the right builder chain.
	 */
	private static StringBuilder appendTail(final Object _b, final Object _r) {
		CallLinkage _s = CallLinkage.cells.get(27);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(27, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 28: adds the right file's path.
	 */
	private static StringBuilder appendPathRight(final Object _b, final Object _r) {
		CallLinkage _s = CallLinkage.cells.get(28);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(28, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 29: first step of the right chain.
	 */
	private static StringBuilder appendLabelRight(final Object _b, final Object _r) {
		CallLinkage _s = CallLinkage.cells.get(29);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(29, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _r);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 30: the right file's path on the Windows branch.
	 */
	private static String pathOfSecond(final Object _f) {
		CallLinkage _s = CallLinkage.cells.get(30);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(30, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_f);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 31: the left path on every other platform.
	 */
	private static String filePathFirst(final Object _f) {
		CallLinkage _s = CallLinkage.cells.get(31);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(31, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_f);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 32: the right path on every other platform.
	 */
	private static String filePathSecond(final Object _f) {
		CallLinkage _s = CallLinkage.cells.get(32);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(32, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_f);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 33: (Object,Object[])String; the array is passed as a single argument, because
	 * invokeExact takes its call type from the declared Object[] parameter.
	 */
	private static String formatCommand(Object _format, final Object[] _arguments) {
		CallLinkage _s = CallLinkage.cells.get(33);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfArray(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(33, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_format, _arguments);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Format text plus argument array in, formatted command line out.
	 */
	private static MethodType typeStringOfArray() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object[].class };
		return MethodType.methodType(String.class, _range);
	}

	/**
	 * Slot 34: starts the runner thread.
	 */
	private static void startThread(final Object _thread) {
		CallLinkage _s = CallLinkage.cells.get(34);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(34, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(34, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_thread);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 35: waits for the runner; pass lets the target's InterruptedException through
	 * unchanged, so parseOutput's catch receives it.
	 */
	private static void joinThread(final Object _thread) throws InterruptedException {
		CallLinkage _s = CallLinkage.cells.get(35);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(35, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(35, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_thread);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 36: destroys the process after an interrupt.
	 */
	private static void destroyProcess(final Object _process) {
		CallLinkage _s = CallLinkage.cells.get(36);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(36, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(36, null, _error);
			}
		}
		try {
			((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_process);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 37: left buffer text for flushHunk.
	 */
	private static String bufferText(final Object _b) {
		CallLinkage _s = CallLinkage.cells.get(37);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(37, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(37, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 38: length of the left text; zero makes flushHunk store null.
	 */
	private static int textLength(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(38);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(38, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(38, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 39: right buffer text.
	 */
	private static String bufferTextRight(final Object _b) {
		CallLinkage _s = CallLinkage.cells.get(39);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(39, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(39, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 40: length of the right text.
	 */
	private static int rightTextLength(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(40);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(40, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(40, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 41: first of the five ints read from the last Profile, passed first to the rebuilt
	 * item.
	 */
	private static int getMode(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(41);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(41, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(41, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 42: second int of the last Profile.
	 */
	private static int getLeft(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(42);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(42, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(42, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 43: third int of the last Profile.
	 */
	private static int getTop(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(43);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(43, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(43, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 44: fourth int of the last Profile.
	 */
	private static int getRight(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(44);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(44, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(44, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 45: fifth int of the last Profile.
	 */
	private static int getBottom(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(45);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(45, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(45, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 46: (Object,int,int)StringBuffer; flushHunk passes 0 and the full length, and ignores
	 * the returned buffer.
	 */
	private static StringBuffer deleteRange(final Object _b, final int _s, final int _e) {
		CallLinkage _s0 = CallLinkage.cells.get(46);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(46, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBufferOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(46, null, _error);
			}
		}
		try {
			return (StringBuffer) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_b, _s, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Buffer and two indices in, buffer out.
	 */
	private static MethodType typeBufferOfRange() {
		final Class<?>[] _range = new Class<?>[] { Object.class, int.class, int.class };
		return MethodType.methodType(StringBuffer.class, _range);
	}

	/**
	 * Slot 47: left buffer length, the end index for the clear.
	 */
	private static int bufferLength(Object _b) {
		CallLinkage _s = CallLinkage.cells.get(47);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(47, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(47, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 48: the right-buffer counterpart of slot 46.
	 */
	private static StringBuffer deleteRangeRight(final Object _b, final int _s, final int _e) {
		CallLinkage _s0 = CallLinkage.cells.get(48);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(48, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBufferOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(48, null, _error);
			}
		}
		try {
			return (StringBuffer) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_b, _s, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 49: right buffer length.
	 */
	private static int rightBufferLength(Object _b) {
		CallLinkage _s = CallLinkage.cells.get(49);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(49, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(49, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 50: (Object)boolean; a true result sends parseLine down the marker branch.
	 */
	private static boolean matchesFound(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(50);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(50, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOf(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(50, null, _error);
			}
		}
		try {
			return (boolean) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 51: (Object,Object)Matcher, pairing the caller's pattern with the line.
	 */
	private static Matcher matcherOf(final Object _s, final Object _line) {
		CallLinkage _s0 = CallLinkage.cells.get(51);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(51, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeMatcherOf(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(51, null, _error);
			}
		}
		try {
			return (Matcher) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s, _line);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Pattern and line in, matcher out.
	 */
	private static MethodType typeMatcherOf() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(Matcher.class, _range);
	}

	/**
	 * Slot 52: (Object,int)int; the char 'a' is widened to int to fit this call type.
	 */
	private static int indexOfChar(Object _s, final int _c) {
		CallLinkage _s0 = CallLinkage.cells.get(52);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(52, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfInt(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(52, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s, _c);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Text and char code in, index out.
	 */
	private static MethodType typeIntOfInt() {
		final Class<?>[] _range = new Class<?>[] { Object.class, int.class };
		return MethodType.methodType(int.class, _range);
	}

	/**
	 * Slot 53: parses the add start; a NumberFormatException from the target passes through pass
	 * unchanged, which lets parseLine's catch drop the line.
	 */
	private static int parseStart(final Object _range) {
		CallLinkage _s = CallLinkage.cells.get(53);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(53, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(53, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_range);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 54: (Object,int,int)String, the text before 'a'.
	 */
	private static String substringRange(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(54);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(54, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(54, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Text and two indices in, substring out; shared by every range-cutting helper.
	 */
	private static MethodType typeStringOfRange() {
		final Class<?>[] _range = new Class<?>[] { Object.class, int.class, int.class };
		return MethodType.methodType(String.class, _range);
	}

	/**
	 * Slot 55: (Object,int,int)int, the comma search after 'a' starting at changeIdx.
	 */
	private static int indexOfComma(final Object _s, final int _c, final int _range) {
		CallLinkage _s0 = CallLinkage.cells.get(55);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(55, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfRange(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(55, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s, _c, _range);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Text, char code and start index in, index out.
	 */
	private static MethodType typeIntOfRange() {
		final Class<?>[] _range = new Class<?>[] { Object.class, int.class, int.class };
		return MethodType.methodType(int.class, _range);
	}

	/**
	 * Slot 56: the right range when no comma follows 'a'.
	 */
	private static String substringFrom(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(56);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(56, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(56, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 57: line length, the end of the slot 56 range.
	 */
	private static int lengthOfLine(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(57);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(57, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(57, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 58: parses that single right number.
	 */
	private static int parseCount(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(58);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(58, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(58, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 59: the right start, between the letter and the comma.
	 */
	private static String substringBetween(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(59);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(59, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(59, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 60: parses the right start.
	 */
	private static int parseCountBetween(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(60);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(60, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(60, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 61: the text after the comma, up to the line's length.
	 */
	private static String substringAfterComma(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(61);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(61, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(61, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 62: line length for slot 61.
	 */
	private static int lengthOfLineAfter(final Object _l) {
		CallLinkage _s = CallLinkage.cells.get(62);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(62, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(62, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_l);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 63: length of the right end text; zero makes the end equal the start.
	 */
	private static int lengthOfSecond(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(63);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(63, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(63, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 64: parses the right end.
	 */
	private static int parseCountSecond(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(64);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(64, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(64, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 65: position of 'd', tried only when no 'a' was found.
	 */
	private static int indexOfD(Object _s, final int _di) {
		CallLinkage _s0 = CallLinkage.cells.get(65);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(65, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfInt(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(65, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s, _di);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 66: comma search passed deleteIdx as its start index.
	 */
	private static int indexOfCommaFrom(final Object _d, final int _c, final int _deleteIdx) {
		CallLinkage _s = CallLinkage.cells.get(66);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(66, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfRange(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(66, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_d, _c, _deleteIdx);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 67: parses the delete start when no comma was found.
	 */
	private static int parseStartOnly(final Object _range) {
		CallLinkage _s = CallLinkage.cells.get(67);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(67, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(67, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_range);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 68: the text before 'd'.
	 */
	private static String substringStart(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(68);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(68, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(68, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 69: the text before the comma.
	 */
	private static String substringBeforeComma(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(69);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(69, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(69, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 70: parses the delete start.
	 */
	private static int parseStartValue(Object _delete) {
		CallLinkage _s = CallLinkage.cells.get(70);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(70, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(70, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_delete);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 71: the text between the comma and 'd'.
	 */
	private static String substringAfterCommaD(final Object _delete, final int _v, final int _deleteIdx) {
		CallLinkage _s = CallLinkage.cells.get(71);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(71, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(71, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_delete,
			_v, _deleteIdx);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 72: parses the delete end.
	 */
	private static int parseEndValue(final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(72);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(72, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(72, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 73: the text after 'd'.
	 */
	private static String substringTailD(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(73);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(73, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(73, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 74: line length for slot 73.
	 */
	private static int lengthOfTail(Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(74);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(74, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(74, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 75: parses the number after 'd'.
	 */
	private static int parseTailValue(Object _delete) {
		CallLinkage _s = CallLinkage.cells.get(75);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(75, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(75, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_delete);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 76: position of 'c', tried only when neither 'a' nor 'd' was found.
	 */
	private static int indexOfC(Object _change, final int _c) {
		CallLinkage _s = CallLinkage.cells.get(76);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(76, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfInt(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(76, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_change, _c);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 77: comma search passed changeAtIdx as its start index.
	 */
	private static int indexOfCommaFromC(final Object _c, final int _c0, final int _range) {
		CallLinkage _s = CallLinkage.cells.get(77);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(77, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfRange(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(77, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_c, _c0, _range);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 78: parses the left start when no comma was found.
	 */
	private static int parseFirstC(final Object _range) {
		CallLinkage _s = CallLinkage.cells.get(78);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(78, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(78, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_range);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 79: the text before 'c'.
	 */
	private static String substringBeforeC(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(79);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(79, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(79, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 80: the text before the first comma.
	 */
	private static String substringBeforeCommaC(final Object _c, final int _c0, final int _firstComma) {
		CallLinkage _s = CallLinkage.cells.get(80);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(80, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(80, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_c,
			_c0, _firstComma);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 81: parses the left start.
	 */
	private static int parseBeforeCommaC(final Object _key) {
		CallLinkage _s = CallLinkage.cells.get(81);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(81, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(81, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_key);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 82: the text between the comma and 'c'.
	 */
	private static String substringAfterCommaC(final Object _change, final int _firstComma, final int _changeAtIdx) {
		CallLinkage _s = CallLinkage.cells.get(82);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(82, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(82, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_change,
			_firstComma, _changeAtIdx);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 83: parses the left end.
	 */
	private static int parseAfterCommaC(final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(83);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(83, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(83, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 84: comma search from the char after 'c'.
	 */
	private static int indexOfCommaFromTail(final Object _c, final int _c0, final int _changeAtIdx) {
		CallLinkage _s = CallLinkage.cells.get(84);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(84, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOfRange(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(84, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_c, _c0, _changeAtIdx);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 85: the single right number after 'c'.
	 */
	private static String substringFromC(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(85);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(85, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(85, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 86: line length for slot 85.
	 */
	private static int lengthOfC(final Object _c) {
		CallLinkage _s = CallLinkage.cells.get(86);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(86, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(86, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_c);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 87: parses that right number.
	 */
	private static int parseFromC(final Object _key) {
		CallLinkage _s = CallLinkage.cells.get(87);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(87, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(87, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_key);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 88: the right start before the second comma.
	 */
	private static String substringBetweenC(final Object _s, final int _s0, final int _e) {
		CallLinkage _s1 = CallLinkage.cells.get(88);
		if (_s1 == null) {
			try {
				_s1 = CallLinkage.keep(88, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s1 = CallLinkage.keep(88, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s1.get()).getTarget().invokeExact(_s,
			_s0, _e);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 89: parses the right start.
	 */
	private static int parseBetweenC(final Object _key) {
		CallLinkage _s = CallLinkage.cells.get(89);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(89, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(89, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_key);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 90: the text after the second comma.
	 */
	private static String substringAfterBetweenC(final Object _key, final int _secondComma, final int _changeAtIdx) {
		CallLinkage _s = CallLinkage.cells.get(90);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(90, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfRange()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(90, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_key,
			_secondComma, _changeAtIdx);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 91: line length for slot 90.
	 */
	private static int lengthOfAfterC(final Object _s) {
		CallLinkage _s0 = CallLinkage.cells.get(91);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(91, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(91, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 92: length of the right end text; zero makes the end equal the start.
	 */
	private static int lengthOfSecondC(final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(92);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(92, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(92, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 93: parses the right end.
	 */
	private static int parseSecondC(final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(93);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(93, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeIntOf(), ""),
						null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(93, null, _error);
			}
		}
		try {
			return (int) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 94: (Object,Object)boolean, the left-prefix test for text lines.
	 */
	private static boolean startsWith(final Object _l, final Object _left) {
		CallLinkage _s = CallLinkage.cells.get(94);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(94, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfPair(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(94, null, _error);
			}
		}
		try {
			return (boolean) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_l, _left);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Two Objects in, boolean out.
	 */
	private static MethodType typeBooleanOfPair() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(boolean.class, _range);
	}

	/**
	 * Slot 95: (Object,Object)StringBuffer, adding a text line to the left buffer.
	 */
	private static StringBuffer appendBuffer(final Object _b, final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(95);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(95, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBufferOfPair(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(95, null, _error);
			}
		}
		try {
			return (StringBuffer) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Buffer and value in, buffer out.
	 */
	private static MethodType typeBufferOfPair() {
		final Class<?>[] _range = new Class<?>[] { Object.class, Object.class };
		return MethodType.methodType(StringBuffer.class, _range);
	}

	/**
	 * Slot 96: turns the left line's builder into the string to add.
	 */
	private static String textOfBuilder(final Object _b) {
		CallLinkage _s = CallLinkage.cells.get(96);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(96, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(96, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 97: adds the suffix after the cut line.
	 */
	private static StringBuilder appendFirst(final Object _b, final Object _line) {
		CallLinkage _s = CallLinkage.cells.get(97);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(97, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(97, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _line);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 98: adds the cut line to a fresh builder.
	 */
	private static StringBuilder appendSecond(final Object _b, final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(98);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(98, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(98, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 99: (Object,int)String; parseLine passes 2, dropping the first two chars of the line.
	 */
	private static String substringFromTwo(final Object _l, final int _s) {
		CallLinkage _s0 = CallLinkage.cells.get(99);
		if (_s0 == null) {
			try {
				_s0 = CallLinkage.keep(99, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfInt(),
						""), null);
			} catch (LinkageError _error) {
				_s0 = CallLinkage.keep(99, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s0.get()).getTarget().invokeExact(_l, _s);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Text and start index in, substring out.
	 */
	private static MethodType typeStringOfInt() {
		final Class<?>[] _range = new Class<?>[] { Object.class, int.class };
		return MethodType.methodType(String.class, _range);
	}

	/**
	 * Slot 100: the right-prefix test, which also runs when the left test matched.
	 */
	private static boolean startsWithRight(final Object _l, final Object _right) {
		CallLinkage _s = CallLinkage.cells.get(100);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(100, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfPair()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(100, null, _error);
			}
		}
		try {
			return (boolean) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_l, _right);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 101: adds a text line to the right buffer.
	 */
	private static StringBuffer appendBufferRight(final Object _b, final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(101);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(101, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBufferOfPair()
						, ""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(101, null, _error);
			}
		}
		try {
			return (StringBuffer) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 102: turns the right line's builder into a string.
	 */
	private static String textOfBuilderRight(final Object _b) {
		CallLinkage _s = CallLinkage.cells.get(102);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(102, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(102, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 103: adds the suffix after the cut right line.
	 */
	private static StringBuilder appendRight(final Object _b, final Object _line) {
		CallLinkage _s = CallLinkage.cells.get(103);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(103, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(103, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _line);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 104: adds the cut right line.
	 */
	private static StringBuilder appendRightSecond(final Object _b, final Object _value) {
		CallLinkage _s = CallLinkage.cells.get(104);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(104, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOf(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(104, null, _error);
			}
		}
		try {
			return (StringBuilder) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_b, _value);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

	/**
	 * Slot 105: the highest slot in use; a new helper needs slot 106 and a larger cells array, or
	 * get fails with IndexOutOfBoundsException.
	 */
	private static String substringFromTwoRight(final Object _change, final int _start) {
		CallLinkage _s = CallLinkage.cells.get(105);
		if (_s == null) {
			try {
				_s = CallLinkage.keep(105, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfInt(),
						""), null);
			} catch (LinkageError _error) {
				_s = CallLinkage.keep(105, null, _error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) _s.get()).getTarget().invokeExact(_change, _start);
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}

	}

}
