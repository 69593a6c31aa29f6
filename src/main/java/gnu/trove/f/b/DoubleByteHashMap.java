package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The double to byte hash behind an {@link UnmodifiableDoubleSet}.
 */
public abstract class DoubleByteHashMap extends TPrimitiveHash {

    /** the keys, slot by slot */
    public transient double[] keys;

    /** the values, slot by slot */
    public transient byte[] values;
}
