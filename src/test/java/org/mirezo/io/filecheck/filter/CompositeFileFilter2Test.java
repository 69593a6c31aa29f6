/*
 * Builds suffix-matching filters from FileFilterBase. It checks that CompositeFileFilter2 accepts
 * a file when any member filter accepts it, through both the File form and the directory-plus-name
 * form of accept.
 */
package org.mirezo.io.filecheck.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class CompositeFileFilter2Test {

    private static FileFilter2 endingWith(final String suffix) {
        return new FileFilterBase() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(suffix);
            }
        };
    }

    @Test
    public void acceptsWhereAnyFilterAccepts() {
        CompositeFileFilter2 filter = new CompositeFileFilter2(Arrays.asList(endingWith(".txt"), endingWith(".log")));
        File dir = new File("dir");
        assertTrue(filter.accept(new File(dir, "a.txt")));
        assertTrue(filter.accept(dir, "b.log"));
        assertFalse(filter.accept(new File(dir, "c.bin")));
        // The inverted .txt filter accepts c.bin, so the composite now accepts it even though
        // neither suffix matches.
        filter.addFilter(new InvertedFilter(endingWith(".txt")));
        assertTrue(filter.accept(dir, "c.bin"));
    }
}
