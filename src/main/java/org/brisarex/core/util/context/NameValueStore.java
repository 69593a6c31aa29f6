package org.brisarex.core.util.context;

import java.util.List;
import java.util.Set;
import org.brisarex.core.util.tuple.Pair;

/**
 * Named values kept in the order they were added; a name may hold several values.
 */
public interface NameValueStore {

    /**
     * Appends another value under the key; returns a store, so calls can be chained.
     */
    NameValueStore addValue(String key, Object value);

    NameValueStore setValue(String key, Object value);

    List<Object> getAll(String key);

    Object getFirst(String key);

    Set<String> keys();

    List<Pair<String, Object>> getEntries();

    String format(String title);
}
