package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The short to short hash behind an {@link UnmodifiableShortSet4}.
 */
public abstract class ShortShortHashMap extends TPrimitiveHash {

    /** the keys, slot by slot */
    public transient short[] keys;

    /** the values, slot by slot */
    public transient short[] values;
}
