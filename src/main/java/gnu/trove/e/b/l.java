package gnu.trove.e.b;

/**
 * A node of an {@link i}.
 */
class l {
}
