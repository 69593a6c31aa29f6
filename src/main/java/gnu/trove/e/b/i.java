package gnu.trove.e.b;

/**
 * A list of double values held in linked nodes.
 */
class i {

    /** the first node */
    l d_3;
}
