package org.zalvilix.bootstrap;

/**
 * This filter passes a list of program arguments unchanged.
 */
public class PassThroughFilter extends AbstractArgumentParser {

	@Override
	protected String[] expand(Pattern2 pattern2, String[] args, boolean basic) {
		return args;
	}
}
