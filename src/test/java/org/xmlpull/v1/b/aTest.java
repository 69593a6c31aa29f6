/*
 * Checks that a closes the stream it opens for a file path even when the content handler fails.
 * The proxy parser keeps the first argument of each call it receives as an InputStream. That lets
 * the test try to read the stream after parse has returned.
 */
package org.xmlpull.v1.b;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

public class aTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parseClosesTheStreamItOpensForASystemId() throws Exception {
		File file = folder.newFile("doc.xml");
		InputStream[] given = new InputStream[1];
		XmlPullParser parser = (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
				new Class<?>[] {XmlPullParser.class}, (proxy, method, args) -> given[0] = (InputStream) args[0]);
		a driver = new a(parser);
		driver.setContentHandler(new DefaultHandler() {
			@Override
			public void startDocument() throws SAXException {
				// Failing at startDocument makes parse end with a SAXException, which the test
				// catches and ignores.
				throw new SAXException("handler fails");
			}
		});
		try {
			driver.parse(file.getPath());
		} catch (SAXException expected) {
		}
		try {
			// Reading a closed file stream throws IOException, so a successful read means the
			// stream was left open.
			given[0].read();
			fail("stream left open");
		} catch (IOException expected) {
		}
	}
}
