package gnu.trove.f.b;

/**
 * The double keys of a {@link dd} map; {@link dh} iterates them.
 */
class dg {
}
