package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The byte keyed hash behind a {@link ByteKeyView}.
 */
abstract class Backing extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient byte[] keys;
}
