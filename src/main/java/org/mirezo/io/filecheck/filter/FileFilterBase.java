package org.mirezo.io.filecheck.filter;

import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Base of the file filters: each {@code accept} method that a filter leaves out
 * checks through the other one (commons-io's {@link AbstractFileFilter}).
 */
public abstract class FileFilterBase extends AbstractFileFilter implements FileFilter2 {
}
