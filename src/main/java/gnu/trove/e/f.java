package gnu.trove.e;

import java.io.Serializable;

/**
 * An element of a linked list: knows the elements before and after it.
 */
public interface f<T extends f> extends Serializable {
    T a();
    T b();
    void a(T next);
    void b(T previous);
}
