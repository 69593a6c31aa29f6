package com.app.model.process;

/**
 * The strings of this package are hidden in the code; this class does not decode them.
 * Its method returns its argument unchanged.
 */
final class TextUtil {

	private TextUtil() {
	}

	/**
	 * Returns text unchanged, null included; nothing is decoded here.
	 */
	static String decode(final String text) {
		return text;
	}
}
