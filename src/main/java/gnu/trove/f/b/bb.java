package gnu.trove.f.b;

/**
 * The set of keys of a {@link aW}; {@link bc} writes it out.
 */
class bb {
}
