package gnu.trove.f.b;

import gnu.trove.impl.hash.TObjectHash;

/**
 * The object keyed hash of short values behind an {@link UnmodifiableShortSet3}.
 */
abstract class ObjectHash extends TObjectHash<Object> {

    /** the values, slot by slot */
    protected transient short[] keys;

    /** the value that stands for no entry */
    protected short noEntryKey;

    @Override
    protected void removeAt(int index) {
        keys[index] = noEntryKey;
        super.removeAt(index);
    }
}
