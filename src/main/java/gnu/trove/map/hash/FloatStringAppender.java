package gnu.trove.map.hash;

import gnu.trove.procedure.TFloatProcedure;

/**
 * Appends each float value it is given to a text, the values set apart by the package's separator.
 */
class FloatStringAppender implements TFloatProcedure {

    private boolean first;

    final StringBuilder builder;

    final FloatValueCollection owner;

    FloatStringAppender(FloatValueCollection owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        first = true;
    }

    @Override
    public boolean execute(float value) {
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
