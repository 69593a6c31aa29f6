package gnu.trove.f.b;

/**
 * The collection of values of a {@link cL}; {@link cT} writes it out.
 */
class cS {
}
