/*
 * Plain mutable holder for four int settings, a list of strings and a default text constant.
 */
package com.app.model;

import java.util.ArrayList;
import java.util.List;

public final class Options {

  public int first;
  public int second;
  public int third;
  public int fourth;

  public List<String> items = new ArrayList<String>();

  public static final String DEFAULT_TEXT = Text.decode("");
}
