package org.zalvilix.bootstrap;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of parsing the program arguments: the rules found and the other arguments.
 */
public class PropertyTable {
    private final List<String> args = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();

    void addArg(String arg) {
        args.add(arg);
    }

    void addRule(Rule rule) {
        rules.add(rule);
    }

    /**
     * name is checked against both the short and the long form of each rule. A null name throws
     * NullPointerException unless no rule has been added.
     */
    public boolean hasOption(String name) {
        for (Rule rule : rules) {
            if (name.equals(rule.getOpt()) || name.equals(rule.getLongOpt())) {
                return true;
            }
        }
        return false;
    }
}
