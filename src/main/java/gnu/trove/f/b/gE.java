package gnu.trove.f.b;

/**
 * The byte values of a {@link gx} map; {@link gF} appends them to a builder.
 */
class gE {
}
