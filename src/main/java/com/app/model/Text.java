package com.app.model;

/**
 * The strings of this package are hidden in the code; this class does not decode them.
 * Its method returns its argument unchanged.
 */
final class Text {

  private Text() {}

  /**
   * Returns text unchanged, null included; nothing is decoded here.
   */
  static String decode(String text) {
    return text;
  }
}
