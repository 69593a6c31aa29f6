/*
 * Gives d_2 text that starts with the U+FEFF byte order mark and an XML declaration. It expects
 * the first token to be the start tag a.
 */
package org.xmlpull.a;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

public class ByteOrderMarkTest {

    @Test
    public void declarationAfterAByteOrderMarkMakesNoEvent() throws Exception {
        final XmlPullParser parser = new d_2();
        parser.setInput(new StringReader("\uFEFF<?xml version=\"1.0\"?><a/>"));
        assertEquals(XmlPullParser.START_TAG, parser.nextToken());
        assertEquals("a", parser.getName());
    }
}
