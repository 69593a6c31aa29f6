package gnu.trove.i.a;

/**
 * The insertion order of the slots of a {@link q}: grows to the size of the set's slots
 * rather than by doubling.
 */
class r extends gnu.trove.e.a.m {

    final q a;

    r(q owner, int capacity) {
        super(capacity);
        this.a = owner;
    }

    @Override
    public void j(int capacity) {
        if (capacity > c.length) {
            int[] tmp = new int[Math.max(a.d.length, capacity)];
            System.arraycopy(c, 0, tmp, 0, c.length);
            c = tmp;
        }
    }
}
