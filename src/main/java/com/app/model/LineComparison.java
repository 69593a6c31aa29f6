/*
 * Bundles the names and readers of two sources with the hunks between them, and turns the bundle
 * into unified-diff text through UnifiedDiffWriter, which receives this object and the number of
 * context lines.
 */
package com.app.model;

import java.io.Reader;
import java.util.List;

/**
 * Two sources under their names, with the diff between them; written out as a unified diff.
 */
final class LineComparison {
  private final String leftName;
  private final String rightName;
  private final Reader leftReader;
  private final Reader rightReader;
  private final LineDiff diff;

  LineComparison(String leftName, String rightName, Reader leftReader, Reader rightReader, LineDiff diff) {
    this.leftName = leftName;
    this.rightName = rightName;
    this.leftReader = leftReader;
    this.rightReader = rightReader;
    this.diff = diff;
  }

  String getLeftName() {
    return leftName;
  }

  String getRightName() {
    return rightName;
  }

  Reader getLeftReader() {
    return leftReader;
  }

  Reader getRightReader() {
    return rightReader;
  }

  /**
   * The field is returned without a cast, so LineDiff must be a List of Profile.
   */
  List<Profile> getDiff() {
    return diff;
  }

  String toUnifiedDiff(int contextLines) {
    return new UnifiedDiffWriter(this, contextLines).format();
  }
}
