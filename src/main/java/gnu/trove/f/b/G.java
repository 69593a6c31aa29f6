package gnu.trove.f.b;

/**
 * The set of keys of a {@link B}; {@link H} writes it out.
 */
class G {
}
