package gnu.trove.f.b;

/**
 * View of the keys of a {@link jm}.
 */
public class jo {

    final jm b;

    /**
     * Keeps the map itself, not a copy, so the view follows later changes.
     */
    protected jo(jm map) {
        this.b = map;
    }
}
