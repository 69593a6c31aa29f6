/*
 * Renders a LineComparison as unified-diff text. format copies both sides into memory and writes a
 * two-line file header. It then groups the change profiles into hunks with findHunkEnd, fills an
 * Options record for each with buildHunk, and prints it with writeHunk. buildHunk, appendContext
 * and appendLines all move the shared old and new readers forward through readTrackedLine, which
 * keeps the two line counters matched to what was consumed, so hunks have to be built in profile
 * order. Line reads, builder appends and comparison queries go through static helpers, each
 * linking a call site once through the bootstrap method and caching it, or its linkage error, in a
 * fixed slot of Linkage.cells.
 */
package com.app.model;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance carries reader handles, end-of-input flags and two line counters that all its
 * methods share, so one instance renders one comparison, and a second format call continues from
 * the counters the first left behind.
 */
final class UnifiedDiffWriter {
  /**
   * The comparison every helper queries: format, buildHunk and findHunkEnd read its names, source
   * readers and profile lists through the linked helpers rather than by direct calls.
   */
  private final LineComparison source;
  /**
   * Unchanged lines kept before and after each change; findHunkEnd also uses twice this value as
   * the widest gap that still joins two changes into one hunk. With 0, neighbouring changes merge
   * only when their gap is zero or less.
   */
  private final int contextLines;

  /**
   * Both readers stay null until format runs prepareReader, so buildHunk, appendContext and
   * readTrackedLine must only be reached from format.
   */
  private BufferedReader oldReader;
  private BufferedReader newReader;
  /**
   * Computed once in the constructor and appended after each file-header line, each hunk header
   * and each hunk line, so all output lines share one terminator.
   */
  private final String lineSeparator;
  /**
   * Set by prepareReader from the last character of the buffered input: true for a trailing \n or
   * \r, false for empty input. buildHunk checks them to decide whether to add an extra item after
   * the final changed line.
   */
  private boolean oldEndsWithNewline;
  private boolean newEndsWithNewline;

  /**
   * One-based number of the line the old reader will return next; only readTrackedLine advances
   * it, and buildHunk uses it both to size skips and as the hunk's old start.
   */
  private int oldLineNumber;
  /**
   * Same as oldLineNumber but for the new reader; it moves in step with the old counter during
   * skips and context, and alone while the new-side lines of a change are read.
   */
  private int newLineNumber;

  public UnifiedDiffWriter(final LineComparison source, final int contextLines) {
    this.source = source;
    this.contextLines = contextLines;
    this.oldLineNumber = 1;
    this.newLineNumber = 1;

    // Resolved through the slot-0 call site from a Text.decode value; computing it here means
    // every format call reuses the same separator.
    this.lineSeparator = labelText(Text.decode(""));
  }

  public String format() {
    // Each source is drained into memory first, because the trailing-newline flags need the last
    // character before any line is handed out; the boolean picks which flag prepareReader sets.
    this.oldReader = prepareReader(oldSource(source), true);
    this.newReader = prepareReader(newSource(source), false);

    final StringBuilder unifiedDiff = new StringBuilder();
    // The file header is two lines: a start marker with the old name, then a second marker with
    // the new name, each ended by lineSeparator.
    appendStart(unifiedDiff, Text.decode(""));
    appendOldName(unifiedDiff, oldName(source));
    appendNewline(unifiedDiff, lineSeparator);
    appendPlus(unifiedDiff, Text.decode(""));
    appendNewName(unifiedDiff, newName(source));
    appendNewlineTail(unifiedDiff, lineSeparator);

    // Each pass turns the profiles in the range hunkStart to hunkEnd, end excluded, into one hunk.
    // An empty list writes only the file header.
    final List profiles = profiles(source);
    int hunkStart = 0;
    while (hunkStart < profiles.size()) {
      // findHunkEnd returns at least hunkStart + 1, so the loop always advances and ends once
      // every profile is covered.
      final int hunkEnd = findHunkEnd(hunkStart);
      // buildHunk consumes both readers forward and never rewinds them, so each hunk must be built
      // right after the previous one is written.
      final Options hunk = buildHunk(hunkStart, hunkEnd);
      writeHunk(unifiedDiff, hunk);
      hunkStart = hunkEnd;
    }

    // toResult turns the accumulated builder into the text format returns.
    return toResult(unifiedDiff);
  }

  /**
   * Returns a fresh reader over a full in-memory copy of the source, and as a side effect sets
   * oldEndsWithNewline or newEndsWithNewline, chosen by oldSource.
   */
  private BufferedReader prepareReader(final Reader source, final boolean oldSource) {
    final StringWriter buffered = new StringWriter();
    // copyAll also closes the given reader once drained, so the comparison's reader is spent after
    // format.
    copyAll(buffered, source);

    final String content = writerText(buffered);
    // Empty content yields '\0', which matches neither terminator, so the flag becomes false. For
    // content ending in the letter b the flag is false; for content ending in a newline it is
    // true.
    char last = textLength(content) == 0 ? '\0' : charAt(content, textSize(content) - 1);

    if (oldSource) {
      oldEndsWithNewline = last == '\n' || last == '\r';
    } else {
      newEndsWithNewline = last == '\n' || last == '\r';
    }

    // The copy is served through a BufferedReader so later steps can take it one line at a time.
    return new BufferedReader(new StringReader(content));
  }

  /**
   * Builds the Options record for the profiles from startProfile up to endProfile: first and third
   * get the old and new start lines, second and fourth the old and new line counts, and items the
   * prefixed lines. Both readers are read forward from where the previous hunk stopped.
   */
  private Options buildHunk(final int startProfile, final int endProfile) {
    final Options hunk = new Options();
    // Only the first profile of the group sets the leading context; later ones are reached through
    // rightProfiles in the loop below.
    final Profile leftProfileContext = (Profile) leftProfiles(source).get(startProfile);

    int skip;
    int hunkContextLines = contextLines;
    // The two modes read different fields and differ by one in both the clamp and the skip, so the
    // two branches have to be changed together.
    if (modeOf(leftProfileContext) == 1) {
      if (hunkContextLines > startLine(leftProfileContext)) {
        // Example: contextLines 3, startLine 1 and endLine 1 give a leading context of 1 line
        // instead of 3.
        hunkContextLines = endLine(leftProfileContext);
      }
      skip = lastLine(leftProfileContext) - hunkContextLines - oldLineNumber + 1;
    } else {
      if (hunkContextLines >= startRow(leftProfileContext)) {
        // Here the clamp is one below endRow and uses >=; with contextLines 3, startRow 2 and
        // endRow 2 the context becomes 1.
        hunkContextLines = endRow(leftProfileContext) - 1;
      }
      skip = lastRow(leftProfileContext) - hunkContextLines - oldLineNumber;
    }
    // A zero or negative skip reads nothing, which happens when earlier reading already passed
    // this point. Both readers advance together because skipped lines are treated as unchanged on
    // both sides.
    while(skip-- > 0) {
      readTrackedLine(oldReader);
      readTrackedLine(newReader);
    }

    // Start numbers are taken after the skip, so they name the first line the hunk emits on each
    // side; they may be zeroed at the end.
    hunk.first = oldLineNumber;
    hunk.third = newLineNumber;
    for(int i = startProfile; i < endProfile; i++) {
      final Profile rightProfile = (Profile) rightProfiles(source).get(i);
      // Context lines to copy before this change. Example: rightStart 12, oldLineNumber 9 and
      // rightMode 1 give 12 - 9 + 1 = 4; the same profile in the other mode gives 3. A negative
      // result adds nothing.
      int comparoLines = rightStart(rightProfile) - oldLineNumber + (rightMode(rightProfile) == 1 ? 1 : 0);
      appendContext(hunk, comparoLines);

      // Old-side lines of the change are read from oldReader only, so from here the two counters
      // differ by the lines removed and added.
      if (oldCount(rightProfile) > 0) {
        // Inclusive range: oldStart 4 and oldEnd 6 give 3 lines, all counted into second.
        int diffLines = oldEnd(rightProfile) - oldStart(rightProfile) + 1;
        appendLines(hunk, oldReader, Text.decode(""), diffLines);
        hunk.second += diffLines;
        // The extra item is added only when the old input lacks a final newline, this is the last
        // profile of leftProfileList, and oldIndex equals the line just read (oldLineNumber - 1),
        // so it lands right after the very last old line.
        if(!oldEndsWithNewline &&
            i == leftProfileList(source).size() - 1 &&
            oldIndex(rightProfile) == oldLineNumber - 1) {
          hunk.items.add(Text.decode(""));
        }
      }
      // The new side mirrors the old side: it reads from newReader, adds to fourth, and uses
      // newEndsWithNewline and rightProfileList for its end check.
      if (newCount(rightProfile) > 0) {
        int diffLines = newEnd(rightProfile) - newStart(rightProfile) + 1;
        appendLines(hunk, newReader, Text.decode(""), diffLines);
        hunk.fourth += diffLines;
        if(!newEndsWithNewline &&
            i == rightProfileList(source).size() - 1 &&
            newIndex(rightProfile) == newLineNumber - 1) {
          hunk.items.add(Text.decode(""));
        }
      }

    }

    // Trailing context always asks for the full contextLines, unclamped; appendContext stops early
    // at the end of the old input, so a change near the end gets fewer lines.
    appendContext(hunk, contextLines);
    // A side with no lines in the hunk reports start 0: a hunk of pure additions with no context
    // has second 0, so first becomes 0.
    if(hunk.fourth == 0) {
      hunk.third = 0;
    }
    if(hunk.second == 0) {
      hunk.first = 0;
    }

    return hunk;
  }

  /**
   * Copies up to count unchanged lines into the hunk, taking the text from the old side and
   * reading the matching new line only to keep newReader aligned. Each copied line adds one to
   * both second and fourth.
   */
  private void appendContext(final Options hunk, int count) {
    while (count-- > 0) {
      final String text = readTrackedLine(oldReader);
      // The end of the old input ends the context even if count remains, so trailing context never
      // reads past the old file.
      if (text == null) {
        break;
      }
      // Each context line is the marker followed by the old text, built in a fresh StringBuilder.
      hunk.items.add(builderToText(
        appendLine(
          appendMarker(new StringBuilder(), Text.decode("")),
          text
        )
      ));
      // The new line's text is discarded; if the new side ends before the old one, this returns
      // null and the new counter stays put.
      readTrackedLine(newReader);
      hunk.second++;
      hunk.fourth++;
    }
  }

  /**
   * Reads one line and advances the counter of whichever field holds the passed reader; at end of
   * input it returns null and leaves both counters unchanged.
   */
  private String readTrackedLine(BufferedReader reader) {
    final String line = readLine(reader);
    if (line != null) {
      // Reference comparison picks the counter; a reader held in neither field would be read
      // without moving any counter.
      if (reader == oldReader) {
        oldLineNumber++;
      }
      if (reader == newReader) {
        newLineNumber++;
      }
    }
    return line;
  }

  /**
   * Adds count changed lines from reader, each as prefix followed by the line text. Unlike
   * appendContext it does not stop at end of input, so items always grows by exactly count
   * entries.
   */
  private void appendLines(final Options hunk, BufferedReader reader, final String prefix, int count) {
    while (count-- > 0) {
      final String text = readTrackedLine(reader);
      hunk.items.add(
        bufferText(
          appendValue(appendPrefix(new StringBuilder(), prefix), text)
        )
      );
    }
  }

  // Profiles whose gap fits within twice the context share one hunk.
  private int findHunkEnd(final int startProfile) {
    // Example: contextLines 3 gives maxLine 6, room for 3 trailing lines of one change plus 3
    // leading lines of the next.
    final int maxLine = contextLines * 2;
    int j = startProfile;
    final List profileList = profileList(source);
    // j starts one past startProfile, so the returned end is always at least startProfile + 1;
    // when every remaining pair merges, j reaches the list size.
    while (++j < profileList.size()) {
      final Profile prev = (Profile) profileList.get(j - 1);
      final Profile next = (Profile) profileList.get(j);

      // Line just after the previous change: in mode 1 one past prevEnd, otherwise one past
      // prevStart.
      final int prevLine = (1 + (prevMode(prev) == 1 ? prevEnd(prev) : prevStart(prev)));
      // First line of the next change: in mode 1 one past nextEnd, otherwise nextStart itself.
      final int nextLine = (nextMode(next) == 1 ? (nextEnd(next) + 1) : nextStart(next));

      // Example: prevLine 11 and nextLine 16 differ by 5, within 6, so they share a hunk; a
      // nextLine of 20 differs by 9, and the next hunk starts at index j.
      if (nextLine - prevLine <= maxLine) {
        continue;
      }
      break;
    }
    return j;
  }

  /**
   * Writes the hunk header from the four numbers, then every item on its own line, each followed
   * by lineSeparator.
   */
  private void writeHunk(final StringBuilder out, final Options opt) {
    appendHeader(out, Text.decode(""));
    appendFirst(out, firstText(opt.first));
    // A count of exactly 1 is left out of the header together with its separator, so a one-line
    // old side shows only its start; a count of 0 is still written.
    if (opt.second != 1) {
      appendSeparator(out, Text.decode(""));
      appendSecond(out, secondText(opt.second));
    }
    appendMiddle(out, Text.decode(""));
    appendThird(out, thirdText(opt.third));
    // Same rule for the new side: fourth is written only when it differs from 1.
    if (opt.fourth != 1) {
      appendFourthSeparator(out, Text.decode(""));
      appendFourth(out, fourthText(opt.fourth));
    }
    appendEnd(out, Text.decode(""));
    appendLineSeparator(out, lineSeparator);

    // Items come out in the order buildHunk added them, so context, removed and added lines appear
    // interleaved per profile.
    for (final String data : opt.items) {
      appendItem(out, data);
      appendItemSeparator(out, lineSeparator);
    }
  }

  /**
   * Drains from into to, flushes to, then closes from; the close runs only if the transfer and
   * flush did not throw.
   */
  private static void copyAll(final Writer to, final Reader from) {
    transferTo(from, to);
    flushWriter(to);
    closeReader(from);
  }

  // Bootstrap for the call sites below: the descriptor is decoded with a key taken from the call-site name.
  private static Object Tl(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String descriptor) {
    // Any failure while decoding or resolving, including an asType mismatch, is replaced by a
    // BootstrapMethodError that carries no cause.
    try {
      final char[] nameChars = name.toCharArray();
      final int[] key = new int[4];
      // The key packs the first eight characters of the call-site name into four ints, two per
      // int, with the lower-indexed character in the low 16 bits.
      key[0] = nameChars[1] << 16 | nameChars[0];
      key[1] = nameChars[3] << 16 | nameChars[2];
      key[2] = nameChars[5] << 16 | nameChars[4];
      key[3] = nameChars[7] << 16 | nameChars[6];

      // Four running state words, all starting at 0, produce the mask; they are never reset, so
      // each block's mask depends on every round before it.
      int stateA = 0;
      int stateB = 0;
      int stateC = 0;
      int stateD = 0;
      final char[] cs = descriptor.toCharArray();
      for (int index = 0; index < cs.length; index++) {
        // At the start of each 8-character block the states are stirred by 48 rounds, each adding
        // the key word chosen by round % 4 plus the round number.
        if (index % 8 == 0) {
          for (int round = 0; round <= 47; round++) {
            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
          }
        }
        // Within a block, positions 0 and 4 are XORed with the high 16 bits of stateA, 1 and 5
        // with the low 16 bits of stateB, 2 and 6 with the high bits of stateC, and 3 and 7 with
        // the low bits of stateD. Example: index 9 sits in the second block at position 1 and uses
        // stateB's low half.
        switch (index % 8) {
          case 0:
          case 4:
            cs[index] = (char) (stateA >> 16 ^ cs[index]);
            break;
          case 1:
          case 5:
            cs[index] = (char) (stateB ^ cs[index]);
            break;
          case 2:
          case 6:
            cs[index] = (char) (stateC >> 16 ^ cs[index]);
            break;
          case 3:
          case 7:
            cs[index] = (char) (stateD ^ cs[index]);
            break;
          default:
            break;
        }
      }

      MethodHandle handle;
      // Decoded layout: char 0 picks the lookup kind, and char 1 is the length of the owner class
      // name stored from char 2. Example: with char 1 equal to 5 the class name is chars 2 to 6,
      // char 7 holds the method-name length, and the name starts at char 8; with a name length of
      // 3 the method descriptor runs from char 11 to the end.
      Class<?> owner = Class.forName(new String(cs, 2, cs[1]));
      // A first char of 184 selects findStatic; any other value selects findVirtual, whose handle
      // takes the receiver as its first argument.
      switch(cs[0]){
        case 184: {
          // The descriptor is parsed with this class's loader, so every type it names must be
          // visible to that loader.
          handle = lookup.findStatic(owner, new String(cs, cs[1] + 3,cs[cs[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), UnifiedDiffWriter.class.getClassLoader()));
          break;
        }
        default: {
          handle = lookup.findVirtual(owner, new String(cs, cs[1] + 3,cs[cs[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), UnifiedDiffWriter.class.getClassLoader()));
          break;
        }
      }
      // asType adapts the resolved handle to the call-site type the caller asked for, such as
      // Object parameters, and Linkage.site later checks the target against exactly that type.
      handle = handle.asType(type);
      // ConstantCallSite fixes the target for the life of the site.
      return new ConstantCallSite(handle);
    } catch (Exception failure) {
      throw new BootstrapMethodError();
    }
  }

  /**
   * Converts one value to a String through slot 0; the constructor uses it once to produce
   * lineSeparator.
   */
  private static String labelText(final Object text) {
    // Slot 0 is empty only before the first link; afterwards it holds either the site or the error
    // that linking raised.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Only a LinkageError is cached here. Linkage.site turns other throwables into
        // BootstrapMethodError, itself a LinkageError, while other Errors escape uncached and
        // linking is retried on the next call.
        linked = Linkage.keep(0, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the call's exact symbolic type, so the Object parameter and the (String)
      // cast must match objectToStringType; changing one without the other throws
      // WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    } catch (Throwable e) {
      // pass rethrows whatever the target threw, checked or not, unchanged; the throw keyword only
      // satisfies the compiler, since pass never returns.
      throw Linkage.pass(e);
    }
  }

  /**
   * Returns the handle to the static bootstrap method of this class with the bootstrapType
   * signature, resolved once and kept in slot 1 as a MethodHandle rather than a CallSite.
   */
  private static MethodHandle bootstrapRef() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UnifiedDiffWriter.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are mapped by Linkage.failure to the matching LinkageError, so they
        // are cached like any other linkage error.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    // A cached error is rethrown here on each call, so a failed bootstrap lookup makes every
    // helper's first link fail the same way.
    return (MethodHandle) linked.get();
  }

  /**
   * Matches Tl's parameter list: Lookup, name, MethodType and descriptor string, returning Object.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
  }

  /**
   * Type shared by the helpers that map one object to a String: labelText, oldName, newName,
   * toResult, writerText, builderToText, readLine and bufferText.
   */
  private static MethodType objectToStringType() {
    return MethodType.methodType(String.class, new Class<?>[]{ Object.class });
  }

  /**
   * Supplies the old side's reader from the comparison through slot 2; format hands it to
   * prepareReader, whose copyAll closes it after copying.
   */
  private static Reader oldSource(final Object source) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToReaderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
      return (Reader) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Type for slots 2 and 3, the two source readers.
   */
  private static MethodType objectToReaderType() {
    return MethodType.methodType(Reader.class, new Class<?>[]{ Object.class });
  }

  /**
   * Slot 3 mirrors slot 2 for the new side; the two are linked separately, so each can fail on its
   * own.
   */
  private static Reader newSource(final Object source) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToReaderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Reader) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 4 writes the first header marker; like every builder helper it takes both arguments as
   * Object to match objectPairToBuilderType.
   */
  private static StringBuilder appendStart(final Object out, final Object text) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(out, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Shape of every two-argument builder helper; appendContext and appendLines chain on the
   * returned builder, while format and writeHunk ignore it.
   */
  private static MethodType objectPairToBuilderType() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[]{ Object.class, Object.class });
  }

  /**
   * Slot 5 follows the start marker with the old name from oldName.
   */
  private static StringBuilder appendOldName(final Object out, final Object text) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(out, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 6 reads the old file name from the comparison for the first header line.
   */
  private static String oldName(final Object source) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 7 ends the first header line with lineSeparator; slot 11 does the same for the second.
   */
  private static StringBuilder appendNewline(final Object out, final Object separator) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(out, separator);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 8 writes the marker that opens the second header line.
   */
  private static StringBuilder appendPlus(final Object out, final Object text) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(out, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 9 adds the new name returned by newName in slot 10.
   */
  private static StringBuilder appendNewName(final Object out, final Object text) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(out, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String newName(final Object source) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static StringBuilder appendNewlineTail(final Object out, final Object separator) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(11, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(out, separator);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 12 gives the profile list whose size bounds format's hunk loop; buildHunk and findHunkEnd
   * index lists from other slots at the same positions.
   */
  private static List profiles(final Object source) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToListType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(12, null, e);
      }
    }
    try {
      return (List) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Type for the six list-returning helpers: profiles, leftProfiles, rightProfiles,
   * leftProfileList, rightProfileList and profileList.
   */
  private static MethodType objectToListType() {
    return MethodType.methodType(List.class, new Class<?>[]{ Object.class });
  }

  /**
   * Slot 13 turns the finished builder into the text format returns.
   */
  private static String toResult(final Object out) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(13, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(out);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 14 reads back the buffered copy that copyAll filled.
   */
  private static String writerText(final Object buffered) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(14, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffered);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 15's result is compared with 0 so that charAt is never asked for index -1 on empty
   * content.
   */
  private static int textLength(final Object content) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(15, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(content);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Type for every int-valued profile accessor and for the two length helpers.
   */
  private static MethodType objectToIntType() {
    return MethodType.methodType(int.class, new Class<?>[]{ Object.class });
  }

  /**
   * Slot 16 fetches one character; prepareReader calls it only for non-empty content.
   */
  private static char charAt(final Object content, final int index) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(16, null, e);
      }
    }
    try {
      return (char) ((CallSite) linked.get()).getTarget().invokeExact(content, index);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType objectIntToCharType() {
    return MethodType.methodType(char.class, new Class<?>[]{ Object.class, int.class });
  }

  /**
   * Slot 17 gives the length used to index the last character; it is linked separately from
   * textLength in slot 15.
   */
  private static int textSize(final Object content) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(17, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(content);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 18: list whose entry at startProfile sets the leading context in buildHunk.
   */
  private static List leftProfiles(final Object source) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToListType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(18, null, e);
      }
    }
    try {
      return (List) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 19: value compared with 1 to choose buildHunk's branch.
   */
  private static int modeOf(final Object profile) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(19, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slots 20 to 22 feed the mode-1 clamp and skip; slots 23 to 25 feed the other mode.
   */
  private static int startLine(final Object profile) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(20, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int endLine(final Object profile) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(21, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int lastLine(final Object profile) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(22, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int startRow(final Object profile) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(23, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int endRow(final Object profile) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(24, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int lastRow(final Object profile) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(25, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 26: list whose entries buildHunk walks from startProfile up to endProfile.
   */
  private static List rightProfiles(final Object source) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToListType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(26, null, e);
      }
    }
    try {
      return (List) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 27: line that, together with the mode from slot 28, sets how many context lines precede a
   * change.
   */
  private static int rightStart(final Object profile) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(27, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int rightMode(final Object profile) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(28, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 29: a positive value means the profile has old-side lines; zero or less skips the old
   * block.
   */
  private static int oldCount(final Object profile) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(29, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slots 30 and 31 give the inclusive old range whose length is read from oldReader.
   */
  private static int oldEnd(final Object profile) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(30, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int oldStart(final Object profile) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(31, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 32: its size marks the last profile for the old-side end-of-file check.
   */
  private static List leftProfileList(final Object source) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToListType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(32, null, e);
      }
    }
    try {
      return (List) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 33 is compared with oldLineNumber - 1, the number of the last old line read.
   */
  private static int oldIndex(final Object profile) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(33, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slots 34 to 38 mirror slots 29 to 33 for the new side.
   */
  private static int newCount(final Object profile) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(34, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int newEnd(final Object profile) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(35, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int newStart(final Object profile) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(36, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static List rightProfileList(final Object source) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToListType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(37, null, e);
      }
    }
    try {
      return (List) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int newIndex(final Object profile) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(38, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 39 converts each context line's builder to the String stored in items.
   */
  private static String builderToText(final Object out) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(39, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(out);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 40 appends the line text after the marker.
   */
  private static StringBuilder appendLine(final Object builder, final Object text) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(40, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 41 starts each context line with its marker.
   */
  private static StringBuilder appendMarker(final Object hunk, final Object marker) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(41, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, marker);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 42 is readTrackedLine's only source of lines; a line counts only when this returns
   * non-null.
   */
  private static String readLine(final Object reader) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(42, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(reader);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 43 converts each changed line's builder to the String stored in items.
   */
  private static String bufferText(final Object hunk) {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(43, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(hunk);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 44 appends the line text after the prefix.
   */
  private static StringBuilder appendValue(final Object hunk, final Object line) {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(44, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, line);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 45 starts each changed line with the prefix appendLines was given.
   */
  private static StringBuilder appendPrefix(final Object hunk, final Object prefix) {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(45, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, prefix);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 46: list that findHunkEnd walks to group profiles.
   */
  private static List profileList(final Object source) {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToListType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(46, null, e);
      }
    }
    try {
      return (List) ((CallSite) linked.get()).getTarget().invokeExact(source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slots 47 to 49 describe the previous profile and slots 50 to 52 the next one in findHunkEnd's
   * gap test.
   */
  private static int prevMode(final Object profile) {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(47, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int prevEnd(final Object profile) {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(48, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int prevStart(final Object profile) {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(49, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int nextMode(final Object profile) {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(50, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int nextEnd(final Object profile) {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      try {
        linked = Linkage.keep(51, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(51, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static int nextStart(final Object profile) {
    Linkage linked = Linkage.cells.get(52);
    if (linked == null) {
      try {
        linked = Linkage.keep(52, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(52, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(profile);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 53 opens the hunk header line.
   */
  private static StringBuilder appendHeader(final Object hunk, final Object text) {
    Linkage linked = Linkage.cells.get(53);
    if (linked == null) {
      try {
        linked = Linkage.keep(53, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(53, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 54 writes the old start, turned into text by firstText in slot 55.
   */
  private static StringBuilder appendFirst(final Object hunk, final Object first) {
    Linkage linked = Linkage.cells.get(54);
    if (linked == null) {
      try {
        linked = Linkage.keep(54, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(54, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, first);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String firstText(final int value) {
    Linkage linked = Linkage.cells.get(55);
    if (linked == null) {
      try {
        linked = Linkage.keep(55, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", intToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(55, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Type for the four number-to-text helpers; Integer.TYPE is the primitive int, so the int
   * argument reaches invokeExact without boxing.
   */
  private static MethodType intToStringType() {
    return MethodType.methodType(String.class, new Class<?>[]{ Integer.TYPE });
  }

  /**
   * Slots 56 and 57 are used only when second is not 1.
   */
  private static StringBuilder appendSeparator(final Object hunk, final Object separator) {
    Linkage linked = Linkage.cells.get(56);
    if (linked == null) {
      try {
        linked = Linkage.keep(56, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(56, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, separator);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static StringBuilder appendSecond(final Object hunk, final Object second) {
    Linkage linked = Linkage.cells.get(57);
    if (linked == null) {
      try {
        linked = Linkage.keep(57, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(57, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, second);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String secondText(final int value) {
    Linkage linked = Linkage.cells.get(58);
    if (linked == null) {
      try {
        linked = Linkage.keep(58, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", intToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(58, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 59 writes the marker between the old and new ranges.
   */
  private static StringBuilder appendMiddle(final Object hunk, final Object text) {
    Linkage linked = Linkage.cells.get(59);
    if (linked == null) {
      try {
        linked = Linkage.keep(59, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(59, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static StringBuilder appendThird(final Object hunk, final Object third) {
    Linkage linked = Linkage.cells.get(60);
    if (linked == null) {
      try {
        linked = Linkage.keep(60, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(60, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, third);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String thirdText(final int value) {
    Linkage linked = Linkage.cells.get(61);
    if (linked == null) {
      try {
        linked = Linkage.keep(61, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", intToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(61, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slots 62 and 63 are used only when fourth is not 1.
   */
  private static StringBuilder appendFourthSeparator(final Object hunk, final Object separator) {
    Linkage linked = Linkage.cells.get(62);
    if (linked == null) {
      try {
        linked = Linkage.keep(62, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(62, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, separator);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static StringBuilder appendFourth(final Object hunk, final Object fourth) {
    Linkage linked = Linkage.cells.get(63);
    if (linked == null) {
      try {
        linked = Linkage.keep(63, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(63, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, fourth);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String fourthText(final int value) {
    Linkage linked = Linkage.cells.get(64);
    if (linked == null) {
      try {
        linked = Linkage.keep(64, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", intToStringType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(64, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 65 closes the hunk header before lineSeparator is added.
   */
  private static StringBuilder appendEnd(final Object hunk, final Object text) {
    Linkage linked = Linkage.cells.get(65);
    if (linked == null) {
      try {
        linked = Linkage.keep(65, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(65, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, text);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static StringBuilder appendLineSeparator(final Object hunk, final Object separator) {
    Linkage linked = Linkage.cells.get(66);
    if (linked == null) {
      try {
        linked = Linkage.keep(66, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(66, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, separator);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 67 writes one hunk line; slot 68 then follows it with lineSeparator.
   */
  private static StringBuilder appendItem(final Object hunk, final Object item) {
    Linkage linked = Linkage.cells.get(67);
    if (linked == null) {
      try {
        linked = Linkage.keep(67, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(67, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, item);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static StringBuilder appendItemSeparator(final Object hunk, final Object separator) {
    Linkage linked = Linkage.cells.get(68);
    if (linked == null) {
      try {
        linked = Linkage.keep(68, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToBuilderType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(68, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(hunk, separator);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 69 moves all content from the reader to the writer; copyAll ignores the int it returns.
   */
  private static int transferTo(final Object from, final Object to) {
    Linkage linked = Linkage.cells.get(69);
    if (linked == null) {
      try {
        linked = Linkage.keep(69, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectPairToIntType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(69, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(from, to);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType objectPairToIntType() {
    return MethodType.methodType(int.class, new Class<?>[]{ Object.class, Object.class });
  }

  /**
   * Slot 70 flushes after the transfer so that writerText sees everything written.
   */
  private static void flushWriter(final Object writer) {
    Linkage linked = Linkage.cells.get(70);
    if (linked == null) {
      try {
        linked = Linkage.keep(70, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(70, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(writer);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Void-returning type for flushWriter and closeReader; their invokeExact calls stand as
   * statements, so the call's void return matches.
   */
  private static MethodType objectToVoidType() {
    return MethodType.methodType(void.class, new Class<?>[]{ Object.class });
  }

  /**
   * Slot 71 is the last of the 72 slots.
   */
  private static void closeReader(final Object reader) {
    Linkage linked = Linkage.cells.get(71);
    if (linked == null) {
      try {
        linked = Linkage.keep(71, Linkage.site(bootstrapRef(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(71, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(reader);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  // Holds each resolved call site, or the linkage error it raised, in a fixed slot.
  private static final class Linkage {
    /**
     * 72 slots, indices 0 to 71, one per helper; each index must stay unique, since two helpers
     * sharing a slot would share one linked site or handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(72);
    /**
     * value holds a CallSite, or a MethodHandle in slot 1; in each keep call here exactly one of
     * value and error is non-null.
     */
    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins: compareAndSet stores only into an empty slot and the read-back returns
     * what is stored, so threads racing to link all use the same result and the loser's work is
     * dropped.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error on every access, so a failed link fails each later call the same
     * way without linking again.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs a bootstrap with the given arguments and checks its result, treating arguments[2] as
     * the requested MethodType.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object made = bootstrap.invokeWithArguments(arguments);
        // A null or non-CallSite result is rejected, so keep never stores a null value for a
        // successful link.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target must have exactly the requested type, which the helpers' invokeExact calls
        // rely on.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it, and
     * passes the result through an identity handle for the class in arguments[2], converting it to
     * that type as invoke allows.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective exception to the LinkageError a resolved call would raise: a LinkageError
     * cause is returned as it is, otherwise the error type follows the exception class.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback; the three checks after it replace it for
      // access, missing-method and missing-field failures.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the exception's own cause when present, else the exception itself, so the
      // underlying failure stays attached.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
