package gnu.trove.f.a;

/**
 * The long values of a {@link T}.
 */
public class Y {

    public final T b;

    Y(T b) {
        this.b = b;
    }
}
