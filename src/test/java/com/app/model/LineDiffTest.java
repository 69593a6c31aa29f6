/*
 * Checks that wrapReader patches lines as they are read. The three hunks add z, drop b and replace
 * d with x and y, so lines a b c d e come back as a z c x y e.
 */
package com.app.model;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class LineDiffTest {

  @Test
  public void wrapReaderAppliesTheHunks() throws IOException {
    LineDiff diff = new LineDiff();
    diff.add(new Profile(Profile.MODE_FIRST, 1, 0, 2, 2, null, "z\n"));
    diff.add(new Profile(Profile.MODE_NONE, 2, 2, 2, 0, "b\n", null));
    diff.add(new Profile(Profile.MODE_SECOND, 4, 4, 4, 5, "d\n", "x\ny\n"));

    BufferedReader patched = new BufferedReader(diff.wrapReader(new StringReader("a\nb\nc\nd\ne")));
    StringBuilder text = new StringBuilder();
    // readLine removes each line ending, so a pipe is appended after every line, including the
    // final e, which has no newline.
    for (String line; (line = patched.readLine()) != null; ) {
      text.append(line).append('|');
    }
    assertEquals("a|z|c|x|y|e|", text.toString());
  }
}
