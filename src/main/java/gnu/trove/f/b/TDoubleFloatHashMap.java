package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The double to float hash behind a {@link FloatSeqOwner}.
 */
abstract class TDoubleFloatHashMap extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient double[] _set;

    /** the values, slot by slot */
    protected transient float[] _values;
}
