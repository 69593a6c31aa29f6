package gnu.trove.f.a;

/**
 * The char values of a {@link j}.
 */
class o {

    /**
     * The set these char values are read from; the string builder and iterators reach it through
     * this field.
     */
    final j b;

    o(j b) {
        this.b = b;
    }
}
