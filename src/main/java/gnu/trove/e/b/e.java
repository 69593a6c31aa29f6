package gnu.trove.e.b;

/**
 * A list of char values held in linked nodes.
 */
class e {
}
