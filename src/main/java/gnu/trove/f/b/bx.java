package gnu.trove.f.b;

/**
 * A map of char keys to object values in an open addressed hash: the keys in {@link #b},
 * the key that represents null in {@link #v}. Its key set reads them.
 */
abstract class bx extends gnu.trove.c.a.m {

    /** the key that represents null */
    protected char v;
}
