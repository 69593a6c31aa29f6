package gnu.trove.f.b;

/**
 * The collection of values of a {@link aW}; {@link be} writes it out.
 */
class bd {
}
