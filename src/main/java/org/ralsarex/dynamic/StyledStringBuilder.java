package org.ralsarex.dynamic;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Builds the {@code toString()} text of an object in a {@link BuilderStyle}: Commons Lang's {@link ToStringBuilder}.
 */
public class StyledStringBuilder extends ToStringBuilder {

    /**
     * Uses the default style of ToStringBuilder.
     */
    public StyledStringBuilder(final Object object) {
        super(object);
    }

    public StyledStringBuilder(final Object object, final BuilderStyle style) {
        super(object, style);
    }

    /**
     * A null style or buffer makes the builder use its default style or a new buffer.
     */
    public StyledStringBuilder(final Object object, final BuilderStyle style, final StringBuffer buffer) {
        super(object, style, buffer);
    }

    /**
     * The buffer the text is built in.
     */
    public StringBuffer getBuffer() {
        // The live buffer, not a copy: appending to it changes the built text.
        return getStringBuffer();
    }
}
