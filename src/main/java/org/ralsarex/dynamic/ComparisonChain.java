package org.ralsarex.dynamic;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * Compares two objects field by field, in the order the fields are appended: Commons Lang's {@link CompareToBuilder}.
 */
public class ComparisonChain extends CompareToBuilder {
}
