package org.a.a.c.h.escape;

import java.io.Writer;

public class SurrogateMatcher extends CharEscaper {

	@Override
	public boolean escape(final int codePoint,Writer out) {
		// code points in the surrogate range are reported as handled without writing anything
		if(codePoint >= 0xD800 && codePoint <= 0xDFFF) {
			return true;
		}
		return false;
	}


}
