package org.zalvilix.bootstrap;

/**
 * Thrown when the program arguments or a value among them cannot be parsed.
 */
public class BaseLinker extends Exception {
    /**
     * With a fixed serial version, recompiling the class does not change the id stored in
     * serialized instances.
     */
    private static final long serialVersionUID = 1L;

    public BaseLinker(String message) {
        super(message);
    }
}
