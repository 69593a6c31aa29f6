package org.mirezo.io.filecheck.filter;

import java.util.List;

/**
 * A file filter that holds a list of other file filters.
 */
public interface FilterChain {

    void addFilter(FileFilter2 filter);

    List<FileFilter2> getFilters();

    boolean removeFilter(FileFilter2 filter);

    /**
     * Replaces the filters this chain holds with the given list.
     */
    void setFilters(List<FileFilter2> filters);
}
