/*
 * Named value with an empty name; getValue always returns null, toString constant text.
 */
package org.cynevio;

public final class EmptyValue extends NamedValue {
    public EmptyValue() {
        super("");
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public String toString() {
        return StringCipher.decryptString("");
    }
}
