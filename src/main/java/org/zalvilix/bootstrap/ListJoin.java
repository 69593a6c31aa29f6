package org.zalvilix.bootstrap;

import java.util.List;

/**
 * Thrown when required rules or rule sets are missing from the program arguments.
 */
public class ListJoin extends BaseLinker {
    private static final long serialVersionUID = 1L;

    public ListJoin(List missing) {
        // String.valueOf gives "null" for a null list instead of throwing.
        super(String.valueOf(missing));
    }
}
