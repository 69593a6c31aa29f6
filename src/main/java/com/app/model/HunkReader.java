package com.app.model;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads the delegate with the hunks of the diff applied: lines deleted or changed on the left
 * are left out, and the right text of added or changed lines is put in their place.
 */
final class HunkReader extends Reader {
  private final LineDiff diff;
  private final Reader delegate;
  private Reader patched;

  HunkReader(LineDiff diff, Reader delegate) {
    this.diff = diff;
    this.delegate = delegate;
  }

  @Override
  public int read(char[] buffer, int offset, int length) throws IOException {
    // The whole patched text is built in memory on the first read; every read after that takes
    // from it.
    if (patched == null) {
      patched = new StringReader(applyHunks());
    }
    return patched.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    // Only the delegate needs closing; the in-memory text holds nothing open.
    delegate.close();
  }

  private String applyHunks() throws IOException {
    final StringBuilder out = new StringBuilder();
    int line = 1;
    for (final Profile hunk : diff) {
      final int mode = hunk.getMode();
      // A MODE_FIRST hunk keeps lines up to getLeft; the others keep lines before getLeft, then
      // skip through getTop, e.g. left 3, top 5 keeps 1-2 and drops 3-5. Hunks must come in line
      // order; one behind the current line copies nothing.
      line = copyLines(out, line, mode == Profile.MODE_FIRST ? hunk.getLeft() : hunk.getLeft() - 1);
      if (mode != Profile.MODE_FIRST) {
        line = copyLines(null, line, hunk.getTop());
      }
      if (mode != Profile.MODE_NONE && hunk.getTag() != null) {
        out.append(hunk.getTag());
      }
    }
    // Copies whatever follows the last hunk up to the end of the input.
    copyLines(out, line, Integer.MAX_VALUE);
    return out.toString();
  }

  // Reads the delegate's lines from line up to last (1-based, with their line ends) into out,
  // or skips them where out is null; returns the number of the next line.
  private int copyLines(final StringBuilder out, int line, final int last) throws IOException {
    while (line <= last) {
      int c;
      while ((c = delegate.read()) != -1) {
        if (out != null) {
          out.append((char) c);
        }
        if (c == '\n') {
          break;
        }
      }
      // At the end of input the count stops; a last line without a line end is still copied.
      if (c == -1) {
        break;
      }
      line++;
    }
    return line;
  }
}
