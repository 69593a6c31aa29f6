/*
 * Records which rule of the set was chosen, by key. The first key given is stored and may be given
 * again, but any other key raises RuleConflictException.
 */
package org.zalvilix.bootstrap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A set of rules of which at most one may be given.
 */
public class RuleSet {
    private final Collection<Rule> rules = new ArrayList<>();
    private boolean required;
    private String selected;

    public Collection<Rule> getRules() {
        return rules;
    }

    public boolean isRequired() {
        return required;
    }

    public void setSelected(Rule rule) throws RuleConflictException {
        // Keys "a" then "a" keep "a", while "a" then "b" throws.
        if (selected == null || selected.equals(rule.getKey())) {
            selected = rule.getKey();
        } else {
            throw new RuleConflictException(this, rule);
        }
    }

    public String getSelected() {
        return selected;
    }
}
