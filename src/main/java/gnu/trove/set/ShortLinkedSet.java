package gnu.trove.set;

/**
 * A list of short values held in linked {@link ShortNode}s.
 */
class ShortLinkedSet {

    /** the first node */
    ShortNode head;
}
