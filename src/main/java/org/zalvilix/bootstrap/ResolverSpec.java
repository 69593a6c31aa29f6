package org.zalvilix.bootstrap;

public interface ResolverSpec {

	/**
	 * Resolves the pattern against the given arguments.
	 * 
	 * @param pattern
	 *            a pattern to resolve.
	 * @param args
	 *            program arguments.
	 * @return the resolved property table.
	 */
	public PropertyTable resolve(Pattern2 pattern, String[] args) throws KeyLabel, ListJoin, LookupException;

	/**
	 * Resolves the pattern against the given arguments, passing on the given flag.
	 * 
	 * @param pattern
	 *            the pattern to match.
	 * @param args
	 *            the program arguments.
	 * @param partial
	 *            a flag for the resolution.
	 * @return the resolved property table.
	 */
	public PropertyTable resolveFlagged(Pattern2 pattern, String[] args, boolean partial) throws KeyLabel, ListJoin, LookupException;
}
