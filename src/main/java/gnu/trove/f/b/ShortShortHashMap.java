package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The short to short hash behind an {@link UnmodifiableShortSet4}.
 */
abstract class ShortShortHashMap extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient short[] keys;

    /** the values, slot by slot */
    protected transient short[] values;
}
