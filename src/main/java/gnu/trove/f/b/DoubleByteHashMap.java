package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The double to byte hash behind an {@link UnmodifiableDoubleSet}.
 */
abstract class DoubleByteHashMap extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient double[] keys;

    /** the values, slot by slot */
    protected transient byte[] values;
}
