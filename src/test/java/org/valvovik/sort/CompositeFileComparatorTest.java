/*
 * Orders files by name length and checks two things. ReverseFileComparator flips the sign of the
 * result, and CompositeFileComparator asks each comparator in list order until one gives a
 * non-zero result.
 */
package org.valvovik.sort;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class CompositeFileComparatorTest {

    private static final Comparator<File> BY_NAME_LENGTH = (a, b) -> a.getName().length() - b.getName().length();

    @Test
    public void reverseSwapsTheOrder() {
        Comparator<File> reverse = new ReverseFileComparator(BY_NAME_LENGTH);
        // Lengths 2 and 3 compare below zero, so the reversed result is above zero.
        assertTrue(reverse.compare(new File("ab"), new File("abc")) > 0);
        assertTrue(reverse.compare(new File("abc"), new File("ab")) < 0);
    }

    @Test
    public void laterComparatorDecidesTies() {
        Comparator<File> byPath = (a, b) -> a.getPath().compareTo(b.getPath());
        CompositeFileComparator composite = new CompositeFileComparator(
                Arrays.<Comparator<File>>asList(new ReverseFileComparator(BY_NAME_LENGTH), byPath));
        assertTrue(composite.compare(new File("ab"), new File("abc")) > 0);
        // Both names have length 2, so the reversed length test gives 0 and byPath decides: "ab"
        // comes before "ac".
        assertTrue(composite.compare(new File("ab"), new File("ac")) < 0);
    }
}
