package org.mirezo.io.filecheck.filter;

import org.apache.commons.io.filefilter.NotFileFilter;

/**
 * Accepts a file where the given filter rejects it (commons-io's {@link NotFileFilter}).
 */
public class InvertedFilter extends NotFileFilter implements FileFilter2 {

    /**
     * The wrapped filter is required; a null one is rejected on construction.
     */
    public InvertedFilter(final FileFilter2 filter) {
        super(filter);
    }
}
