package gnu.trove.unmodifiable;

/**
 * A read-only view of a map of byte keys to long values; {@link o} walks it.
 */
class n {
}
