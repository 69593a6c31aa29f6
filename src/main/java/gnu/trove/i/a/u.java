package gnu.trove.i.a;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Writes the element in each slot it is given to a stream; stops at the first failure and keeps it.
 */
class u implements gnu.trove.g.R {

    final q a;

    final ObjectOutput b;

    /** the failure that stopped the writing, if any */
    IOException c;

    u(q owner, ObjectOutput output) {
        this.a = owner;
        this.b = output;
    }

    @Override
    public boolean a(int value) {
        // The first failure is kept in c, and returning false stops the iteration, so no later
        // value is written.
        try {
            b.writeObject(a.d[value]);
        } catch (IOException e) {
            c = e;
            return false;
        }
        return true;
    }
}
