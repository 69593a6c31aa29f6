package org.cynevio;

/**
 * Provides <code>name</code> to value foundation 
 */
public abstract class NamedValue {

	/**
	 * Name of value
	 */
	private final String name;

	public NamedValue(final String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Returns value of object
	 * @return <code>Object</code>
	 */
	public abstract Object getValue();
}
