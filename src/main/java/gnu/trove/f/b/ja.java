package gnu.trove.f.b;

/**
 * View of the values of an {@link iU}.
 */
public class ja {

    final iU b;

    ja(iU map) {
        this.b = map;
    }
}
