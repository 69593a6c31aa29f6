package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The byte to long hash behind an {@link UnmodifiableLongSet}.
 */
public abstract class ByteHashTable extends TPrimitiveHash {

    /** the values, slot by slot */
    public transient long[] values;
}
