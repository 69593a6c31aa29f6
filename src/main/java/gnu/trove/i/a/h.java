package gnu.trove.i.a;

/**
 * A set of double values; of it this source holds only its iterator, {@link i}.
 */
class h {
}
