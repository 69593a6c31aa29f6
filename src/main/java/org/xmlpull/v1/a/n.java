package org.xmlpull.v1.a;

/**
 * A notation declared by a document.
 */
public interface n {
}
