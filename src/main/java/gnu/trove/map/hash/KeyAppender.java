package gnu.trove.map.hash;

import gnu.trove.procedure.TCharProcedure;

/**
 * Appends each char value it is given to a text, the values set apart by the package's separator.
 */
class KeyAppender implements TCharProcedure {

    private boolean first;

    final StringBuilder builder;

    final CharFloatKeySet owner;

    KeyAppender(CharFloatKeySet owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        first = true;
    }

    @Override
    public boolean execute(char value) {
        // The separator goes before every value but the first, so n values get n - 1 separators.
        // The flag never resets, so each instance serves one text.
        if (first) {
            first = false;
        } else {
            builder.append(StringTable.decode(""));
        }
        builder.append(value);
        return true;
    }
}
