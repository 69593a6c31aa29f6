package org.ralrazo.format;

/**
 * <p>Concrete class for Hour of day.</p>
 *
 */
final class HourOfDayRule extends NumberStrategy {


    HourOfDayRule(final int field) {
        super(field);
    }

    /**
     * <p>Adjusts hours 1 to 24 to be (0 to 23).</p>
     *
     * @param value The parsed hour.
     * @return The parsed value adjusted to be in the 0 to 23 range.
     */
    @Override
    int adjust(final int value) {

        return value % 24;
    }
}
