package org.evdanor.escape;

/**
 * Which hierarchy of a type is walked: its classes with their interfaces, or its classes only.
 */
public enum TypeHierarchy {
    /**
     * INCLUDE walks interfaces too; EXCLUDE walks the superclass chain only.
     */
    INCLUDE, EXCLUDE
}
