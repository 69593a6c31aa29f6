/*
 * Declares only getters for three separately typed elements; subclasses decide how they are
 * stored.
 */
package org.brisarex.core.util.tuple;

import java.io.Serializable;

/**
 * A triple of three elements.
 */
public abstract class AbstractTriple<L, M, R> implements Serializable {

    public abstract L getFirst();

    public abstract M getSecond();

    public abstract R getThird();
}
