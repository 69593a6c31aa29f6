/*
 * Shifts each parsed number down by one, so 1 becomes 0.
 */
package org.ralrazo.format;

final class MinusOneRule extends NumberStrategy {

    MinusOneRule(final int field) {
        super(field);
    }

    @Override
    int adjust(int value) {
        return value-1;
    }
}
