package org.ralrazo.format;

/**
 * <p>Concrete class for the 12 hour clock.</p>
 *
 */
final class HourRule extends NumberStrategy {


    HourRule(final int field) {
        super(field);
    }

    /**
     * <p>Adjusts hours 1 to 12 to be (0 to 11).</p>
     *
     * @param value The parsed hour.
     * @return The parsed value adjusted to be in the 0 to 11 range.
     */
    @Override
    int adjust(final int value) {
        return value % 12;
    }
}
