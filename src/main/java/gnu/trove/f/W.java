package gnu.trove.f;

import java.util.Map;

/**
 * A map of object keys to object values, kept in a hash table of its own.
 */
public interface W<K, V> extends Map<K, V> {
}
