package org.mirezo.io.filecheck.filter;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * A filter of files that checks both a {@code File} and a directory with a file name:
 * the file filter type of commons-io, whose {@code accept} methods the filters here implement.
 */
public interface FileFilter2 extends IOFileFilter {
}
