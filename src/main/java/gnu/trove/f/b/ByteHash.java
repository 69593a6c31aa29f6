package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The byte keyed hash behind a {@link TextJoiner}.
 */
abstract class ByteHash extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient byte[] keys;
}
