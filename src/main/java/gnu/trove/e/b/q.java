package gnu.trove.e.b;

import gnu.trove.d.Q;

/**
 * A list of int values held in linked nodes.
 */
public class q {

    /** the first node */
    t d_3;

    /** the last node */
    t e_3;

    /** the number of nodes */
    int f_3;

    /**
     * Creates a list holding the values of the given list, in its order.
     */
    public q(gnu.trove.e.e list) {
        Q iter = list.b();
        while (iter.hasNext()) {
            t node = new t(iter.a());
            if (d_3 == null) {
                d_3 = node;
            } else {
                e_3.a(node);
                node.b(e_3);
            }
            e_3 = node;
            f_3++;
        }
    }
}
