/*
 * Callbacks for start, stop, each Event, messages and errors.
 */
package org.alvotec.stream;

public interface Listener{

    void onItem(Event event);

    void onStart();

    void onStop();

    void onMessage(String msg);

    void onError(Exception e);
}
