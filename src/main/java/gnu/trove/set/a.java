package gnu.trove.set;

/**
 * A list of byte values held in linked {@link d_2} nodes.
 */
class a {

    /** the first node */
    d_2 d_3;
}
