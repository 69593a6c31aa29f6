package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The double to int hash behind an {@link IntSource}.
 */
abstract class TDoubleIntHashMap extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient double[] _set;

    /** the values, slot by slot */
    protected transient int[] _values;
}
