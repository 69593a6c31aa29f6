package org.xmlpull.v1.a;

/**
 * A processing instruction of a document.
 */
public interface h {
}
