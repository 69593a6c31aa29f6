/*
 * Mutable holder for three values of independent types, whose getters override those of
 * AbstractTriple. Both the factory of and the three-argument constructor fill all slots at once,
 * while the no-argument constructor leaves each slot null until a setter or a direct field write
 * fills it.
 */
package org.brisarex.core.util.tuple;

public class Triple<L,M,R> extends AbstractTriple<L,M,R> {
	private static final long VERSION = 1L;
	
	/**
	 * The slots are public, so callers can write them without the setters, and the getters return
	 * whatever was last stored either way.
	 */
	public L first;
	public M second;
	public R third;
	
	public static <L,M,R> Triple<L,M,R> of(final L first, final M second, final R third) {
		return new Triple<>(first,second,third);
	}
	public Triple() {}
	public Triple(final L first, final  M second, final R third) {
		super();
		this.first = first;
		this.second = second;
		this.third = third;
	}
	@Override
	public L getFirst() {
		return this.first;
	}
	public void setFirst(final L first) {
		this.first = first;
	}
    /**
     * @return the second
     */
    @Override
    public M getSecond() {
        return this.second;
    }
    public void setSecond(final M second) {
        this.second = second;
    }
    /**
     * @return the third
     */
    @Override
    public R getThird() {
        return this.third;
    }
    public void setThird(final R third) {
        this.third = third;
    }
}
