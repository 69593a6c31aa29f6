package org.xmlpull.v1.a;

/**
 * A node of the tree that can hold others: a document or an element.
 */
public interface g {
}
