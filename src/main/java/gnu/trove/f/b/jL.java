package gnu.trove.f.b;

/**
 * View of the values of a {@link jE}.
 */
public class jL {

    /**
     * The map this view reads; it is set once at construction.
     */
    final jE b;

    protected jL(jE map) {
        this.b = map;
    }
}
