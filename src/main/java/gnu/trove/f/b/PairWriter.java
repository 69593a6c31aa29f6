package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The float to float hash behind a {@link FloatSinkOwner22}.
 */
public abstract class PairWriter extends TPrimitiveHash {

    /** the keys, slot by slot */
    public transient float[] keys;

    /** the values, slot by slot */
    public transient float[] values;
}
