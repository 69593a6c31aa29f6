/*
 * Listener whose five callbacks all do nothing, so subclasses override only what they need.
 */
package org.alvotec.stream;

public class NoOpListener implements Listener{

    @Override
    public void onItem(Event event){}

    @Override
    public void onStart(){}

    @Override
    public void onStop(){}

    @Override
    public void onMessage(String msg){}

    @Override
    public void onError(Exception e){}
}
