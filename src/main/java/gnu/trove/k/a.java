package gnu.trove.k;

/**
 * A strategy for hashing and comparing the objects of a hash whose own
 * {@code hashCode}/{@code equals} are not the ones to use.
 */
public interface a<T> {

    /**
     * @return the hash code of <tt>object</tt>
     */
    int a(T object);

    /**
     * @return whether <tt>o1</tt> and <tt>o2</tt> are equal
     */
    boolean a(T o1, T o2);
}
