package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The char to float hash behind a {@link FloatSinkOwner}.
 */
abstract class CharFloatMap extends TPrimitiveHash {

    /** the values, slot by slot */
    protected transient float[] values;
}
