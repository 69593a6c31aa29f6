package org.calnodor.matchers;

import org.apache.commons.lang3.text.StrBuilder;

/**
 * The text buffer the matchers' writer and reader work on: Commons Lang's {@link StrBuilder}.
 */
public class TextBuffer extends StrBuilder {
}
