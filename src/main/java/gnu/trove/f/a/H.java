package gnu.trove.f.a;

/**
 * Appends each float value it is given to a text, the values set apart by the package's separator.
 */
class H implements gnu.trove.g.I {

    final StringBuilder builder;

    private boolean first;

    final G owner;

    H(G owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        first = true;
    }

    @Override
    public boolean a(float value) {
        if (first) {
            first = false;
        } else {
            builder.append(ab$n.R(""));
        }
        builder.append(value);
        return true;
    }
}
