package gnu.trove.unmodifiable;

/**
 * A read-only view of a map of int keys to objects; {@link aS} walks it.
 */
class aR {
}
