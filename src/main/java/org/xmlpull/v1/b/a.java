/*
 * Adapts an XmlPullParser to the SAX2 XMLReader contract. parse picks an input from the
 * InputSource, hands it to the pull parser, and a(XmlPullParser) walks the root element's events
 * into the stored ContentHandler; failures reach the ErrorHandler as SAXParseExceptions. The same
 * object serves as the Attributes of the current tag and as the Locator, so both views read live
 * from field k and hold only while that event is current. Library calls go through private site$N
 * methods, each linking a method handle once into its slot of CallSiteLinker's shared array via
 * the fw bootstrap.
 */
package org.xmlpull.v1.b;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class a implements Attributes, Locator, XMLReader {

	protected static final String a_3 = a$1.F("");
	protected static final String b = a$1.F("");
	protected static final String c = a$1.F("");
	protected static final String d = a$1.F("");
	protected static final String e = a$1.F("");
	protected static final String f = a$1.F("");
	protected static final String g = a$1.F("");

	/**
	 * The pull parser behind every view this class offers; the attribute and Locator methods read
	 * whatever event it currently sits on, and a(XmlPullParser) replaces it with the parser it is
	 * given.
	 */
	protected XmlPullParser k;

	/**
	 * Receives the SAX events; starts as a DefaultHandler, whose callbacks do nothing, so a parse
	 * without setContentHandler runs but reports nowhere.
	 */
	protected ContentHandler h = new DefaultHandler();

	/**
	 * Receives each fatal error that parse and a(XmlPullParser) report; the default DefaultHandler
	 * rethrows the SAXParseException from fatalError, so parse ends with that exception unless a
	 * handler that returns quietly is set.
	 */
	protected ErrorHandler i = new DefaultHandler();

	/**
	 * System id of the current input, copied from the InputSource at the start of parse and
	 * returned by getSystemId; it is also the URL or file path opened when the source carries no
	 * stream.
	 */
	protected String j;

	/**
	 * Builds its own parser: the factory from site$0 and the flag true go to site$1, then site$2
	 * turns the factory into the parser stored in k. Any failure in these calls propagates
	 * unchecked through CallSiteLinker.pass.
	 */
	public a() {

		XmlPullParserFactory factory = site$0();
		site$1(factory, true);
		k = site$2(factory);

	}

	/**
	 * Wraps an existing parser with no further setup, so its features stay as the caller left
	 * them.
	 */
	public a(XmlPullParser parser) {

		this.k = parser;

	}

	/**
	 * Attribute count of the current start tag; the index-based getters below accept 0 up to this
	 * count minus one and pass the index to the parser unchecked.
	 */
	public int getLength() {
		return k.getAttributeCount();
	}

	public String getURI(int index) {
		return k.getAttributeNamespace(index);
	}

	public String getLocalName(int index) {
		return k.getAttributeName(index);
	}

	/**
	 * With a prefix, a fresh StringBuffer is handed through site$6 with the prefix, site$5 with
	 * ':' and site$4 with the local name, and the String from site$3 is returned; the nested calls
	 * run innermost first. With a null prefix the bare local name is returned.
	 */
	public String getQName(int index) {
		String prefix = k.getAttributePrefix(index);
		if (prefix != null) {
			return site$3(site$4(site$5(site$6(new StringBuffer(), prefix), ':'), k.getAttributeName(index)));
		}
		return k.getAttributeName(index);
	}

	public String getType(int index) {
		return k.getAttributeType(index);
	}

	public String getValue(int index) {
		return k.getAttributeValue(index);
	}

	/**
	 * Linear scan over the attributes; an index matches when the site$7 test on namespace against
	 * uri and the site$8 test on local name against localName both hold. The first matching index
	 * is returned, or -1 when none match or the tag has no attributes.
	 */
	public int getIndex(String uri, String localName) {
		for (int m = 0; m < k.getAttributeCount(); m++) {
			if (site$7(k.getAttributeNamespace(m), uri) && site$8(k.getAttributeName(m), localName)) { return m; }
		}
		return -1;
	}

	/**
	 * Tests only the attribute local name against qName through site$9, taking no account of the
	 * prefix; the first hit's index is returned, -1 otherwise.
	 */
	public int getIndex(String qName) {
		for (int m = 0; m < k.getAttributeCount(); m++) {
			if (site$9(k.getAttributeName(m), qName)) { return m; }
		}
		return -1;
	}

	/**
	 * Same scan as getIndex(uri, localName) but through site$10 and site$11, returning the
	 * parser's type for the first match and null when nothing matches.
	 */
	public String getType(String uri, String localName) {
		for (int m = 0; m < k.getAttributeCount(); m++) {
			if (site$10(k.getAttributeNamespace(m), uri) && site$11(k.getAttributeName(m), localName)) { return ((k.getAttributeType(m))); }
		}
		return null;
	}

	/**
	 * Type of the first attribute whose local name passes the site$12 test against qName; null
	 * when none does.
	 */
	public String getType(String qName) {
		for (int m = 0; m < k.getAttributeCount(); m++) {
			if (site$12(k.getAttributeName(m), qName)) { return ((k.getAttributeType(m))); }
		}
		return null;
	}

	/**
	 * The namespace-qualified lookup is left entirely to the parser.
	 */
	public String getValue(String uri, String localName) {
		return (k.getAttributeValue(uri, localName));
	}

	/**
	 * Looks up with a null namespace, so the match rests on how the parser treats a null namespace
	 * together with the given name.
	 */
	public String getValue(String qName) {
		return (k.getAttributeValue(null, qName));
	}

	/**
	 * No public id is tracked, so this is null for every input.
	 */
	public String getPublicId() {
		return null;
	}

	/**
	 * Whatever parse last copied from its InputSource; null before the first parse or for a source
	 * without a system id.
	 */
	public String getSystemId() {
		return j;
	}

	/**
	 * Position of the parser's current event, read at the moment the handler asks, so the value
	 * moves as parsing advances.
	 */
	public int getLineNumber() {
		return (k.getLineNumber());
	}

	public int getColumnNumber() {
		return (k.getColumnNumber());
	}

	/**
	 * Three SAX feature names, each tested by its own call site in order, are mapped to parser
	 * feature names; the first match wins and any other name is passed to the parser unchanged.
	 */
	public boolean getFeature(String name) {

		if (site$13(a$1.c(""), name)) {
			return ((k.getFeature(a$1.c(""))));
		} else if (site$14(a$1.c(""), name)) {
			return ((k.getFeature(a$1.c(""))));
		} else if (site$15(a$1.c(""), name)) {
			return ((k.getFeature(a$1.c(""))));
		} else {
			return ((k.getFeature(name)));
		}

	}

	/**
	 * Mirrors getFeature's mapping for writing. The second mapped feature is written only when the
	 * parser's current value differs, so requesting the value it already has makes no setFeature
	 * call. A parser refusal becomes SAXNotSupportedException whose message combines two texts,
	 * the feature name and the parser's exception, built from site$23 out to site$19.
	 */
	public void setFeature(String name, boolean value) throws SAXNotSupportedException {

		try {
			if (site$16(a$1.F(""), name)) {
				k.setFeature(a$1.F(""), value);
			} else if (site$17(a$1.F(""), name)) {
				if (((k.getFeature(a$1.F("")))) != value) {
					k.setFeature(a$1.F(""), value);
				}
			} else if (site$18(a$1.F(""), name)) {
				k.setFeature(a$1.F(""), value);
			} else
				k.setFeature(name, value);

		} catch (XmlPullParserException ex) {
			throw new SAXNotSupportedException(site$19(site$20(site$21(site$22(site$23(new StringBuffer(), a$1.F("")), name), a$1.F("")), ex)));
		}

	}

	/**
	 * Two property names answer null without reaching the parser; every other name is delegated.
	 */
	public Object getProperty(String name) {
		if (site$24(a$1.c(""), name)) {
			return null;
		} else if (site$25(a$1.c(""), name)) {
			return null;
		}
		return k.getProperty(name);

	}

	/**
	 * The same two property names are rejected with SAXNotSupportedException naming the property;
	 * other names go to the parser, and a parser refusal is rethrown as SAXNotSupportedException
	 * carrying the name and the parser's exception in its message.
	 */
	public void setProperty(String name, Object value) throws SAXNotSupportedException {
		if (site$26(a$1.c(""), name)) {
			throw new SAXNotSupportedException(site$27(site$28(site$29(new StringBuffer(), a$1.c("")), name)));
		} else if (site$30(a$1.c(""), name)) {
			throw new SAXNotSupportedException(site$31(site$32(site$33(new StringBuffer(), a$1.c("")), name)));
		} else {
			try {
				k.setProperty(name, value);
			} catch (XmlPullParserException ex) {
				throw new SAXNotSupportedException(site$34(site$35(site$36(site$37(site$38(new StringBuffer(), a$1.c("")), name), a$1.c("")), ex)));

			}
		}

	}

	/**
	 * The resolver is discarded; getEntityResolver always returns null.
	 */
	public void setEntityResolver(EntityResolver resolver) {
	}

	public EntityResolver getEntityResolver() {
		return null;
	}

	/**
	 * The DTD handler is likewise discarded and its getter returns null.
	 */
	public void setDTDHandler(DTDHandler handler) {
	}

	public DTDHandler getDTDHandler() {
		return null;
	}

	/**
	 * Stored as given and used from the next event on, so a handler swapped during parse receives
	 * only the remaining events.
	 */
	public void setContentHandler(ContentHandler handler) {

		h = handler;

	}

	public ContentHandler getContentHandler() {

		return h;

	}

	/**
	 * Replaces the sink for fatal errors; fatalError is the only method this class calls on it.
	 */
	public void setErrorHandler(ErrorHandler handler) {

		i = handler;

	}

	public ErrorHandler getErrorHandler() {

		return i;

	}

	/**
	 * Drives one whole parse. The system id is recorded and this object registered as locator
	 * before any input is opened, so input errors carry it too. Input preference is the character
	 * stream, then the byte stream with the source's encoding, then the system id opened as a URL
	 * and, when it is not a well-formed URL, as a file. Each failure before the root element goes
	 * to fatalError and ends the method without endDocument. Only a stream opened here is closed
	 * in the finally block.
	 */
	public void parse(InputSource input) throws IOException, SAXException {
		InputStream inputStream;
		// Tracks only a stream this method opened itself, kept apart from inputStream so the
		// finally block never closes a stream the caller supplied.
		InputStream opened = null;

		j = input.getSystemId();

		h.setDocumentLocator(this);

		try {
			Reader reader = input.getCharacterStream();
			try {
				// A character stream takes precedence; the source's encoding is read only on the
				// byte path below.
				if (reader == null) {
					inputStream = input.getByteStream();
					String encoding = input.getEncoding();

					if (inputStream == null) {
						j = input.getSystemId();
						// With neither a stream nor a system id there is nothing to read, so the
						// error is reported and the method returns before startDocument.
						if (j == null) {
							SAXParseException spe = new SAXParseException(a$1.c(""), this);
							i.fatalError(spe);
							return;
						}
						try {
							// Assigned to both variables at once so the stream is closed in
							// finally even if setInput then fails.
							inputStream = opened = site$39(new URL(j));
						}

						catch (MalformedURLException ex) {

							// A MalformedURLException means the system id is not a URL, for
							// example a bare relative path, so it is retried as a file path.
							try {
								inputStream = opened = new FileInputStream(j);
							}

							catch (FileNotFoundException ex2) {
								// The message includes the system id that could not be opened, and
								// the FileNotFoundException is kept as the cause.
								SAXParseException spe = new SAXParseException(site$40(site$41(site$42(new StringBuffer(), a$1.c("")), j)), this, ex2);
								i.fatalError(spe);
								return;
							}
						}
					}

					k.setInput(inputStream, encoding);
				}

				else {
					k.setInput(reader);
				}

			} catch (XmlPullParserException ex) {
				SAXParseException spe = new SAXParseException(site$43(site$44(site$45(new StringBuffer(), a$1.c("")), ex)), this, ex);
				i.fatalError(spe);
				return;
			}

			try {
				// startDocument goes out before the first next(), so a handler sees it even when
				// the document then fails to reach a start tag.
				h.startDocument();
				// Reads the first event; anything other than the root's start tag is reported as
				// fatal below.
				k.next();

				// 2 is the start tag event
				if (k.getEventType() != 2) {
					SAXParseException spe = new SAXParseException(site$46(site$47(site$48(new StringBuffer(), a$1.c("")), k.getPositionDescription())), this);
					i.fatalError(spe);
					return;
				}

			} catch (XmlPullParserException ex) {
				SAXParseException spe = new SAXParseException(site$49(site$50(site$51(new StringBuffer(), a$1.c("")), ex)), this, ex);
				i.fatalError(spe);
				return;
			}

			// Walks the root element and everything below it; on a parser error it reports through
			// fatalError and returns normally, so endDocument below is still sent in that case.
			a(k);

			h.endDocument();
		} finally {
			if (opened != null) {
				opened.close();
			}
		}

	}

	/**
	 * Wraps the id in an InputSource, so the input is opened by the URL-then-file path of
	 * parse(InputSource).
	 */
	public void parse(String systemId) throws IOException, SAXException {
		parse(new InputSource(systemId));
	}

	// Reports the current element and everything below it to the content handler.
	// Event types: 1 end of document, 2 start tag, 3 end tag, 4 text.
	public void a(XmlPullParser parser)

			throws java.io.IOException, SAXException {

		// Replacing k lets the Attributes and Locator views follow this parser when the method is
		// called directly with another one.
		this.k = parser;

		boolean namespaceAware;
		// Read once at the start; it decides for the whole walk whether prefix mappings and
		// qualified names are reported or the raw name serves as both local and qualified name.
		namespaceAware = parser.getFeature(a$1.c(""));

		try {
			// The walk must begin on a start tag. The SAXException thrown otherwise carries the
			// position description and escapes the catch below, which takes only
			// XmlPullParserException.
			if (parser.getEventType() != 2) {
				throw new SAXException(site$52(site$53(site$54(new StringBuffer(), a$1.c("")), parser.getPositionDescription())));

			}

			// span receives the start offset and length of each text run; r is reused to build
			// qualified names so no buffer is allocated per element.
			int[] span = new int[2];
			StringBuffer r = new StringBuffer(16);

			// Depth of the starting element's parent; the loop stops once the parser steps back to
			// this depth. A root at depth 1 gives outerDepth 0.
			int outerDepth = parser.getDepth() - 1;
			// Starts as a start-tag event without calling next(), so the element the parser
			// already sits on is reported first.
			int t = 2;
			do {
				switch (t) {
					case 1:
						return;

					case 2:
						if (namespaceAware) {

							int stackDepth = parser.getDepth() - 1;

							// Only the element where the walk begins reports every mapping in
							// scope from index 0, so handlers see inherited ones; deeper elements
							// report just their own. Example: a root at depth 1 declaring two
							// namespaces gives stackDepth 0, start 0 and length
							// getNamespaceCount(1) = 2, reporting 0 and 1; a child at depth 2
							// declaring one more gives start getNamespaceCount(1) = 2 and length
							// 3, reporting only index 2.
							int start = outerDepth < stackDepth ? parser.getNamespaceCount(stackDepth) : 0;

							int length = parser.getNamespaceCount(stackDepth + 1);

							for (int i = start; i < length; ++i) {
								h.startPrefixMapping(parser.getNamespacePrefix(i), parser.getNamespaceUri(i));
							}

							String eName = parser.getName();
							String ePrfx = parser.getPrefix();

							// With no prefix, r is left untouched and the local name stands as the
							// qualified name.
							if (ePrfx != null) {
								site$55(r, 0);
								site$56(r, ePrfx);
								site$57(r, ':');
								site$58(r, eName);
							}

							// Goes through the protected three-argument a, so a subclass can
							// change how start tags are reported.
							a(parser.getNamespace(), eName, ePrfx != null ? site$59(r) : eName);
							break;

						}
						// Without namespace processing the raw name is passed as both local and
						// qualified name.
						a(parser.getNamespace(), parser.getName(), parser.getName());
						break;

					case 3:
						if (namespaceAware) {
							String eName = parser.getName();
							String ePrfx = parser.getPrefix();

							if (ePrfx != null) {
								site$60(r, 0);
								site$61(r, ePrfx);
								site$62(r, ':');
								site$63(r, eName);
							}

							// The end event goes out before the element's prefix mappings are
							// closed, the reverse of the start side.
							h.endElement(parser.getNamespace(), eName, ePrfx != null ? site$64(r) : eName);

							// Same start rule as for the start tag; at an end tag the parser still
							// reports the element's own depth, so getDepth() - 1 is its parent.
							int start = outerDepth < parser.getDepth() - 1 ? parser.getNamespaceCount(parser.getDepth() - 1) : 0;

							// Mappings close in the reverse of the order they opened, from the
							// highest index down to start.
							for (int i = parser.getNamespaceCount(parser.getDepth()) - 1; i >= start; i--) {
								h.endPrefixMapping(parser.getNamespacePrefix(i));
							}
							break;
						}
						h.endElement(parser.getNamespace(), parser.getName(), parser.getName());
						break;

					case 4: {
						// Only the slice beginning at span[0] with length span[1] is the text,
						// which is why both are forwarded rather than the whole array.
						char[] ch = parser.getTextCharacters(span);
						h.characters(ch, span[0], span[1]);
						break;

					}

					// Any other event type is passed over without a report.
					default: {

						break;
					}

				}

				// The depth test runs after next(), so the starting element's own end tag, still
				// at its depth, is handled before the loop ends. Example: with outerDepth 0, the
				// root's end tag is read at depth 1 and reported, then the following event at
				// depth 0 stops the walk.
				t = parser.next();
			} while (parser.getDepth() > outerDepth);
		} catch (XmlPullParserException ex) {
			// A parser error ends the walk: the exception is handed to site$68, then reported as
			// fatal; if the handler returns, the method returns with no further events.
			SAXParseException spe = new SAXParseException(site$65(site$66(site$67(new StringBuffer(), a$1.c("")), ex)), this, ex);
			site$68(ex);
			i.fatalError(spe);
		}

	}

	/**
	 * Single point through which start tags reach the handler, with this object as the attribute
	 * list, valid only until the parser moves on.
	 */
	protected void a(String namespace, String localname, String qName) throws SAXException {
		h.startElement(namespace, localname, qName, this);
	}

	// Bootstrap for the call sites below: decodes the target class, method and descriptor from the data string.
	private static Object fw(MethodHandles.Lookup lookup, String key, MethodType type, String data) {
		// Any Exception here, from a key shorter than eight chars to a missing class or method, is
		// replaced by a BootstrapMethodError without cause.
		try {
			// Four running states start at zero per call and are not reset between blocks, so each
			// block's stream depends on all earlier ones; their int sums wrap on overflow.
			int k0 = 0, k1 = 0, k2 = 0, k3 = 0;

			int[] keys = new int[4];
			char[] keyChars = key.toCharArray();
			// The first eight key chars are packed two per int, the higher-indexed char in the
			// upper 16 bits; chars 0 and 1 form keys[0], chars 6 and 7 form keys[3].
			keys[0] = keyChars[1] << 16 | keyChars[0];
			keys[1] = keyChars[3] << 16 | keyChars[2];
			keys[2] = keyChars[5] << 16 | keyChars[4];
			keys[3] = keyChars[7] << 16 | keyChars[6];

			char[] bc = data.toCharArray();
			int len = bc.length;

			for (int n = 0; n < len; n++) {
				// the key stream is advanced once every eight characters
				if (n % 8 == 0) {
					// Forty-eight mixing rounds per eight-char block, each adding keys[round % 4]
					// plus the round number, so the four key words are cycled twelve times.
					for (int round = 0; round <= 47; round++) {
						k1 += k0 + (k0 << 6 ^ k0 >> 8) + (keys[round % 4] + round);
						k0 += k1 + (k1 << 6 ^ k1 >> 8) + (keys[round % 4] + round);
						k3 += k2 + (k2 << 6 ^ k2 >> 8) + (keys[round % 4] + round);
						k2 += k3 + (k3 << 6 ^ k3 >> 8) + (keys[round % 4] + round);
					}
				}

				// Each char is XORed with 16 bits of one state: positions 0 and 4 take bits 16 to
				// 31 of k0, 1 and 5 the low 16 bits of k1, 2 and 6 bits 16 to 31 of k2, 3 and 7
				// the low 16 bits of k3; the char cast drops the remaining bits.
				switch (n % 8) {
					case 0:
						bc[n] = (char) (k0 >> 16 ^ bc[n]);
						break;
					case 1:
						bc[n] = (char) (k1 ^ bc[n]);
						break;
					case 2:
						bc[n] = (char) (k2 >> 16 ^ bc[n]);
						break;
					case 3:
						bc[n] = (char) (k3 ^ bc[n]);
						break;
					case 4:
						bc[n] = (char) (k0 >> 16 ^ bc[n]);
						break;
					case 5:
						bc[n] = (char) (k1 ^ bc[n]);
						break;
					case 6:
						bc[n] = (char) (k2 >> 16 ^ bc[n]);
						break;
					case 7:
						bc[n] = (char) (k3 ^ bc[n]);
						break;
					default:
						break;
				}
			}

			// layout: kind, class name length, class name, method name length, method name, descriptor
			Class<?> owner = Class.forName(new String(bc, 2, bc[1]));
			// Offsets follow from the two length chars: if bc[1] is 5, the class name is chars 2
			// to 6 and its method length sits at 7; with that length 3 the name is chars 8 to 10
			// and the descriptor starts at 5 + 3 + 3 = 11.
			String methodName = new String(bc, bc[1] + 3, bc[bc[1] + 2]);
			int descriptorStart = bc[1] + bc[bc[1] + 2] + 3;
			// The descriptor runs to the end of the data, and its types resolve through this
			// class's loader.
			MethodType methodType = MethodType.fromMethodDescriptorString(
					new String(bc, descriptorStart, bc.length - descriptorStart), a.class.getClassLoader());

			MethodHandle mh;
			// Any kind other than the static one is looked up as a virtual method, whose handle
			// takes the receiver as an extra first argument.
			switch (bc[0]) {
				// invokestatic opcode (184)
				case '\u00b8':
					mh = lookup.findStatic(owner, methodName, methodType);
					break;
				default:
					mh = lookup.findVirtual(owner, methodName, methodType);
					break;
			}

			// asType adapts the found handle to the type the call site asked for, such as Object
			// parameters in place of the owner type; a ConstantCallSite never relinks.
			return new ConstantCallSite(mh.asType(type));
		} catch (Exception ex) {
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Links slot 0 on first use through handle$0 and CallSiteLinker.site with type$1, then invokes
	 * it with no arguments to get the factory for the default constructor. A LinkageError during
	 * linking is stored in the slot, so every later call rethrows the same error instead of
	 * retrying.
	 */
	private static XmlPullParserFactory site$0() {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(0, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(0, null, ex);
			}
		}
		try {
			// The target's type equals type$1 exactly, as CallSiteLinker.site checked, so this
			// invokeExact with no arguments and a factory cast matches it; any Throwable from the
			// target is rethrown unchanged by pass.
			return (XmlPullParserFactory) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Finds the static method of this class whose type is type$0, the signature fw has, and keeps
	 * it in slot 1, shared by every site$N. A reflective failure is turned into a LinkageError by
	 * failure and cached like any other.
	 */
	private static MethodHandle handle$0() {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(a.class, "", type$0()), null);
			} catch (ReflectiveOperationException ex) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(1, null, ex);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Bootstrap signature: lookup, name, requested type and data string in, the call site out as
	 * Object.
	 */
	private static MethodType type$0() {
		Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * Type of site$0's target: no arguments, factory result.
	 */
	private static MethodType type$1() {
		Class<?>[] ptypes = {};
		return MethodType.methodType(XmlPullParserFactory.class, ptypes);
	}

	/**
	 * Immutable holder for one linked item, with either the value or the LinkageError that linking
	 * raised, never re-examined once stored.
	 */
	private static final class CallSiteLinker {

		/**
		 * Seventy slots: 0 for site$0, 1 for handle$0, and N + 1 for each site$N from 1 to 68.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(70);

		/**
		 * Set from keep's arguments; get decides by error alone, returning value only when error
		 * is null.
		 */
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first cell written; a thread that loses the race returns the
		 * winner's cell, so all callers use the same call site even if two linked at once.
		 */
		static CallSiteLinker keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new CallSiteLinker(value, error));
			return cells.get(i);
		}

		/**
		 * A cached linking failure is thrown again on every call, so one failure disables that
		 * site for the life of the class.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args are lookup, name, type and data in the order fw takes them, and args[2] is the
		 * requested MethodType. The result must be a CallSite whose target has exactly that type,
		 * since each site$N calls invokeExact with it. Errors pass unchanged; other throwables are
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrapMethod,
				Object... args) {
			try {
				Object result = bootstrapMethod.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * For bootstraps that yield a constant: the handle must take a Lookup first and have at
		 * least two parameters, and its result goes through an identity handle of class args[2],
		 * which casts it to that type or fails.
		 */
		static Object constant(MethodHandle bootstrapMethod, Object... args) {
			try {

				if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective lookup failure to the matching LinkageError: an existing LinkageError
		 * cause is reused, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
		 * exception type and IncompatibleClassChangeError for the rest, with the cause or the
		 * exception itself attached.
		 */
		static LinkageError failure(ReflectiveOperationException roe) {
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError) roe.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) {
				le = new IllegalAccessError(roe.getMessage());
			}
			if (roe instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(roe.getMessage());
			}
			if (roe instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(roe.getMessage());
			}
			le.initCause(roe.getCause() == null ? roe : roe.getCause());
			return le;
		}

		/**
		 * Throws any Throwable unchecked; T is inferred as RuntimeException at each call, so
		 * checked exceptions such as SAXException or IOException leave site$N unwrapped. The
		 * declared return type lets callers write throw pass(e).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}

	/**
	 * Slot 2, type$2: takes the factory and a boolean and returns nothing; the constructor passes
	 * true.
	 */
	private static void site$1(Object n, boolean t) {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(2, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(2, null, ex);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(n, t);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	private static MethodType type$2() {
		Class<?>[] ptypes = {Object.class, boolean.class};
		return MethodType.methodType(void.class, ptypes);
	}

	/**
	 * Slot 3, type$3: turns the factory into the parser the constructor stores in k.
	 */
	private static XmlPullParser site$2(Object pullParserFactory) {
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(3, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(3, null, ex);
			}
		}
		try {
			return (XmlPullParser) ((CallSite) linked.get()).getTarget().invokeExact(pullParserFactory);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * One Object in, parser out; used by site$2 only.
	 */
	private static MethodType type$3() {
		Class<?>[] ptypes = {Object.class};
		return MethodType.methodType(XmlPullParser.class, ptypes);
	}

	/**
	 * Slot 4: last step of getQName, taking the buffer and returning the qualified name String.
	 */
	private static String site$3(Object buffer) {
		CallSiteLinker linked = CallSiteLinker.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(4, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(4, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Object in, String out; the type of every site that ends a message or name buffer, from
	 * site$3 to site$65.
	 */
	private static MethodType type$4() {
		Class<?>[] ptypes = {Object.class};
		return MethodType.methodType(String.class, ptypes);
	}

	/**
	 * Slot 5: third step of getQName, given the buffer and the attribute's local name.
	 */
	private static StringBuffer site$4(Object stringBuffer, Object o) {
		CallSiteLinker linked = CallSiteLinker.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(5, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(5, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, o);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Two Objects in, StringBuffer out; the type of every site that passes a buffer and one more
	 * object on.
	 */
	private static MethodType type$5() {
		Class<?>[] ptypes = {Object.class, Object.class};
		return MethodType.methodType(StringBuffer.class, ptypes);
	}

	/**
	 * Slot 6: second step of getQName, given the buffer and ':' as a char, hence type$6 rather
	 * than type$5.
	 */
	private static StringBuffer site$5(Object stringBuffer, char ch) {
		CallSiteLinker linked = CallSiteLinker.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(6, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(6, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, ch);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Buffer and char in, StringBuffer out; shared by site$5, site$57 and site$62.
	 */
	private static MethodType type$6() {
		Class<?>[] ptypes = {Object.class, char.class};
		return MethodType.methodType(StringBuffer.class, ptypes);
	}

	/**
	 * Slot 7: first step of getQName, applied to a fresh StringBuffer and the prefix; same type as
	 * site$4 but its own slot, so the two link independently.
	 */
	private static StringBuffer site$6(Object stringBuffer, Object o) {
		CallSiteLinker linked = CallSiteLinker.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(7, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(7, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, o);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 8: namespace test in getIndex(uri, localName), given the attribute's namespace first
	 * and the requested uri second.
	 */
	private static boolean site$7(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(8, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(8, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Two Objects in, boolean out; the type of every name and attribute test from site$7 to
	 * site$30.
	 */
	private static MethodType type$7() {
		Class<?>[] ptypes = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, ptypes);
	}

	/**
	 * Slot 9: local-name test in the same loop, reached only when site$7 returned true because of
	 * the && short-circuit.
	 */
	private static boolean site$8(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(9, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(9, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 10: the only test in getIndex(qName), given the attribute's local name and qName.
	 */
	private static boolean site$9(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(10, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(10, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 11: namespace test in getType(uri, localName).
	 */
	private static boolean site$10(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(11, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(11, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 12: local-name test in getType(uri, localName), evaluated only after site$10 holds.
	 */
	private static boolean site$11(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(12, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(12, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 13: name test in getType(qName).
	 */
	private static boolean site$12(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(13, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(13, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 14: first name check of getFeature, with the fixed name first and the caller's name
	 * second.
	 */
	private static boolean site$13(Object expected, Object name) {
		CallSiteLinker linked = CallSiteLinker.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(14, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(14, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(expected, name);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 15: second getFeature check, reached only when site$13 was false.
	 */
	private static boolean site$14(Object expected, Object name) {
		CallSiteLinker linked = CallSiteLinker.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(15, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(15, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(expected, name);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 16: third getFeature check; when false the name goes to the parser unchanged.
	 */
	private static boolean site$15(Object expected, Object name) {
		CallSiteLinker linked = CallSiteLinker.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(16, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(16, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(expected, name);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 17: first setFeature check.
	 */
	private static boolean site$16(Object expected, Object name) {
		CallSiteLinker linked = CallSiteLinker.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(17, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(17, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(expected, name);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 18: setFeature check guarding the compare-before-write branch.
	 */
	private static boolean site$17(Object expected, Object name) {
		CallSiteLinker linked = CallSiteLinker.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(18, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(18, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(expected, name);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 19: last setFeature check before the pass-through.
	 */
	private static boolean site$18(Object expected, Object name) {
		CallSiteLinker linked = CallSiteLinker.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(19, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(19, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(expected, name);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 20: final step of the setFeature failure message, producing the String given to
	 * SAXNotSupportedException.
	 */
	private static String site$19(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(20, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(20, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 21: given the buffer and the XmlPullParserException, the last piece of that message.
	 */
	private static StringBuffer site$20(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(21, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(21, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 22: given the buffer and the message text that follows the feature name.
	 */
	private static StringBuffer site$21(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(22, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(22, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 23: given the buffer and the feature name.
	 */
	private static StringBuffer site$22(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(23, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(23, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 24: first step, applied to a fresh buffer and the leading text; the nesting runs this
	 * one first and site$19 last.
	 */
	private static StringBuffer site$23(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(24);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(24, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(24, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 25: first getProperty check; a true result makes getProperty return null.
	 */
	private static boolean site$24(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(25, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(25, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 26: second getProperty check, also answering null.
	 */
	private static boolean site$25(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(26, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(26, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 27: first setProperty check; a true result leads to the rejection built by site$29,
	 * site$28 and site$27.
	 */
	private static boolean site$26(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(27);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(27, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(27, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 28: turns the first rejection's buffer into its message.
	 */
	private static String site$27(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(28);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(28, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(28, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 29: given the buffer and the property name for the first rejection.
	 */
	private static StringBuffer site$28(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(29);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(29, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(29, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 30: starts the first rejection message from a fresh buffer and its leading text.
	 */
	private static StringBuffer site$29(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(30);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(30, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(30, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 31: second setProperty check, evaluated only when site$26 was false.
	 */
	private static boolean site$30(Object first, Object second) {
		CallSiteLinker linked = CallSiteLinker.cells.get(31);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(31, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(31, null, ex);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 32: message String for the second rejection.
	 */
	private static String site$31(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(32);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(32, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(32, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 33: property name for the second rejection's buffer.
	 */
	private static StringBuffer site$32(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(33);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(33, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(33, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 34: fresh buffer and leading text of the second rejection.
	 */
	private static StringBuffer site$33(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(34);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(34, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(34, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 35: final String for setProperty's message when the parser refuses the property.
	 */
	private static String site$34(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(35);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(35, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(35, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 36: given the parser's exception, the last piece of that message.
	 */
	private static StringBuffer site$35(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(36);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(36, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(36, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 37: given the text between the name and the exception.
	 */
	private static StringBuffer site$36(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(37);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(37, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(37, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 38: given the property name.
	 */
	private static StringBuffer site$37(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(38);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(38, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(38, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 39: fresh buffer and leading text; five sites build this message against three for each
	 * rejection above.
	 */
	private static StringBuffer site$38(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(39);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(39, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(39, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 40, type$8: gets an InputStream from the URL made of the system id. An exception from
	 * the target leaves parse through pass unless it is a MalformedURLException, which the caller
	 * catches to try the file path; opened is set only after this returns.
	 */
	private static InputStream site$39(Object url) {
		CallSiteLinker linked = CallSiteLinker.cells.get(40);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(40, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(40, null, ex);
			}
		}
		try {
			return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(url);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Object in, InputStream out; used by site$39 only.
	 */
	private static MethodType type$8() {
		Class<?>[] ptypes = {Object.class};
		return MethodType.methodType(InputStream.class, ptypes);
	}

	/**
	 * Slot 41: final message String when neither URL nor file could be opened.
	 */
	private static String site$40(Object buffer) {
		CallSiteLinker linked = CallSiteLinker.cells.get(41);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(41, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(41, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 42: given the system id j for that message.
	 */
	private static StringBuffer site$41(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(42);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(42, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(42, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 43: starts that message from a fresh buffer.
	 */
	private static StringBuffer site$42(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(43);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(43, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(43, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 44: message String when setInput rejects the input.
	 */
	private static String site$43(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(44);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(44, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(44, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 45: given the parser's exception for that message.
	 */
	private static StringBuffer site$44(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(45);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(45, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(45, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 46: fresh buffer and leading text for the setInput failure.
	 */
	private static StringBuffer site$45(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(46);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(46, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(46, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 47: message String when the first event is not a start tag.
	 */
	private static String site$46(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(47);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(47, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(47, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 48: given the parser's position description, so the report says where the unexpected
	 * event was met.
	 */
	private static StringBuffer site$47(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(48);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(48, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(48, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 49: fresh buffer and leading text for that report.
	 */
	private static StringBuffer site$48(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(49);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(49, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(49, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 50: message String for a parser error while reading the first event.
	 */
	private static String site$49(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(50);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(50, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(50, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 51: given that exception.
	 */
	private static StringBuffer site$50(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(51);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(51, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(51, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 52: fresh buffer and leading text for that message.
	 */
	private static StringBuffer site$51(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(52);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(52, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(52, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 53: message String for the SAXException thrown when a(XmlPullParser) is called off a
	 * start tag.
	 */
	private static String site$52(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(53);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(53, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(53, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 54: given the parser's position description.
	 */
	private static StringBuffer site$53(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(54);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(54, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(54, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 55: fresh buffer and leading text for that message.
	 */
	private static StringBuffer site$54(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(55);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(55, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(55, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 56, type$9: first of the start-tag name steps, given the shared buffer r and 0; it
	 * returns nothing, and the steps after it are each given r directly rather than a chained
	 * result.
	 */
	private static void site$55(Object buffer, int value) {
		CallSiteLinker linked = CallSiteLinker.cells.get(56);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(56, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(56, null, ex);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Object and int in, nothing out; shared by site$55 and site$60.
	 */
	private static MethodType type$9() {
		Class<?>[] ptypes = {Object.class, int.class};
		return MethodType.methodType(void.class, ptypes);
	}

	/**
	 * Slot 57: given r and the element prefix; its returned buffer is ignored because the next
	 * step is given r again.
	 */
	private static StringBuffer site$56(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(57);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(57, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(57, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 58: given r and ':'.
	 */
	private static StringBuffer site$57(Object stringBuffer, char ch) {
		CallSiteLinker linked = CallSiteLinker.cells.get(58);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(58, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(58, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, ch);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 59: given r and the element's local name.
	 */
	private static StringBuffer site$58(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(59);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(59, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(59, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 60: the start tag's qualified name String from r, used only when a prefix exists.
	 */
	private static String site$59(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(60);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(60, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(60, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 61: end-tag counterpart of site$55, with the same type but its own slot.
	 */
	private static void site$60(Object buffer, int value) {
		CallSiteLinker linked = CallSiteLinker.cells.get(61);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(61, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(61, null, ex);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(buffer, value);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 62: end-tag prefix for r.
	 */
	private static StringBuffer site$61(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(62);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(62, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(62, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 63: end-tag ':' for r.
	 */
	private static StringBuffer site$62(Object stringBuffer, char ch) {
		CallSiteLinker linked = CallSiteLinker.cells.get(63);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(63, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(63, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, ch);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 64: end-tag local name for r.
	 */
	private static StringBuffer site$63(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(64);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(64, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(64, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 65: the end tag's qualified name String passed to endElement.
	 */
	private static String site$64(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(65);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(65, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(65, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 66: message String for a parser error during the walk.
	 */
	private static String site$65(Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(66);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(66, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(66, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 67: given the parser's exception for that message.
	 */
	private static StringBuffer site$66(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(67);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(67, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(67, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 68: fresh buffer and leading text for that message.
	 */
	private static StringBuffer site$67(Object stringBuffer, Object n) {
		CallSiteLinker linked = CallSiteLinker.cells.get(68);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(68, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinker.keep(68, null, ex);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(stringBuffer, n);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Slot 69, the last one: given the parser exception before fatalError is called, and returns
	 * nothing.
	 */
	private static void site$68(Object ex) {
		CallSiteLinker linked = CallSiteLinker.cells.get(69);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(69, CallSiteLinker.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
			} catch (LinkageError ex2) {
				linked = CallSiteLinker.keep(69, null, ex2);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(ex);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * One Object in, nothing out; used by site$68 only.
	 */
	private static MethodType type$10() {
		Class<?>[] ptypes = {Object.class};
		return MethodType.methodType(void.class, ptypes);
	}


}
