/*
 * Adds a text to the name that NamedValue keeps; getValue returns that same text, so generic
 * callers can read it.
 */
package org.cynevio;

/** Named text value (type 8 of MessageRegistry). */
public final class Message8 extends NamedValue {
    private final String text;

    public Message8(final String name, final String text) {
        super(name);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public Object getValue() {
        return getText();
    }
}
