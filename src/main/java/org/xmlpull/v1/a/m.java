package org.xmlpull.v1.a;

/**
 * An unparsed entity declared by a document.
 */
public interface m {
}
