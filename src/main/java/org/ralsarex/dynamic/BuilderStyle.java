package org.ralsarex.dynamic;

import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * How a {@link StyledStringBuilder} lays out its text: Commons Lang's {@link ToStringStyle}.
 */
public abstract class BuilderStyle extends ToStringStyle {
}
