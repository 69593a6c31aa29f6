package gnu.trove.f.a;

/**
 * Appends each short value it is given to a text, the values set apart by the package's separator.
 */
class aj implements gnu.trove.g.as {

    final StringBuilder builder;

    private boolean first;

    final ai owner;

    aj(ai owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        first = true;
    }

    @Override
    public boolean a(short value) {
        // The separator goes before every value but the first: values 1, 2, 3 give 1, separator,
        // 2, separator, 3.
        if (first) {
            first = false;
        } else {
            builder.append(ab$n.R(""));
        }
        builder.append(value);
        return true;
    }
}
