package org.calnodor.matchers;

import java.util.Map;
import org.apache.commons.lang3.text.StrLookup;

/**
 * Looks names up in a map (none in a null map), as Commons Lang's map {@link StrLookup} does.
 */
final class MapLookup<V> extends ConfigLookup<V> {
    private final StrLookup<V> table;

    MapLookup(final Map<String, V> map) {
        table = StrLookup.mapLookup(map);
    }

    @Override
    public String lookup(final String name) {
        // Null when the map is null or has no value for the name; otherwise the value's toString.
        return table.lookup(name);
    }
}
