package org.alvotec.stream;

/**
 * An item handed to a {@link Listener}.
 */
public interface Event {
}
