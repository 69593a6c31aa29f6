package gnu.trove.f.b;

/**
 * View of the keys of a {@link gY}.
 */
public class ha {

    /**
     * The map this view reads. The view keeps no copy of its keys.
     */
    final gY b;

    protected ha(gY map) {
        this.b = map;
    }
}
