package gnu.trove.f.b;

/**
 * The set of keys of a {@link s}; {@link y} writes it out.
 */
class x {
}
