package gnu.trove.decorator;

/**
 * The entries of a {@link TShortIntMapDecorator}; {@link ShortIntEntryIterator} walks them.
 */
class ShortIntEntrySet {

    /**
     * Holds the decorator by reference; nothing about its entries is copied when the set is made.
     */
    final TShortIntMapDecorator map;

    ShortIntEntrySet(TShortIntMapDecorator map) {
        this.map = map;
    }
}
