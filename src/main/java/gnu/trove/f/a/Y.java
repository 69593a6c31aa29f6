package gnu.trove.f.a;

/**
 * The long values of a {@link T}.
 */
class Y {

    final T b;

    Y(T b) {
        this.b = b;
    }
}
