package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The long to byte hash behind a {@link ByteSequence}.
 */
abstract class TLongByteHashMap extends TPrimitiveHash {

    /** the values, slot by slot */
    protected transient byte[] _values;
}
