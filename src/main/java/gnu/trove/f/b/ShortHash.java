package gnu.trove.f.b;

import gnu.trove.impl.hash.TPrimitiveHash;

/**
 * The short keyed hash behind a {@link ShortSetView2}.
 */
abstract class ShortHash extends TPrimitiveHash {

    /** the keys, slot by slot */
    protected transient short[] keys;
}
