package org.zalvilix.bootstrap;

/**
 * Thrown when a rule that needs an argument is given none.
 */
public class KeyLabel extends BaseLinker {
    private static final long serialVersionUID = 1L;

    /**
     * The message is only the rule's key. A null rule throws NullPointerException.
     */
    public KeyLabel(Rule rule) {
        super(rule.getKey());
    }
}
