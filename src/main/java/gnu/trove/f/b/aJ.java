package gnu.trove.f.b;

/**
 * The set of keys of a {@link aE}; {@link aK} writes it out.
 */
class aJ {
}
