package gnu.trove.linkage;

import gnu.trove.f.W;
import gnu.trove.map.hash.THashMap;

/**
 * The open-addressing hash map behind {@link W}; trove's own {@link THashMap} keeps its table.
 */
public class eR<K, V> extends THashMap<K, V> implements W<K, V> {
}
