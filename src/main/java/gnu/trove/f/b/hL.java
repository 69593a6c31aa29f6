package gnu.trove.f.b;

/**
 * View of the keys of an {@link hJ}.
 */
public class hL {

    /**
     * The map this view reads. The view keeps no copy of the keys.
     */
    final hJ b;

    protected hL(hJ map) {
        this.b = map;
    }
}
