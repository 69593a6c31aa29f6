/*
 * Turns XML text from a Reader into pull events, one per call, as a non-validating parser. Both
 * next and nextToken run through nextEvent, which reads chars through H into the growing buffer V,
 * gathers text in textBuffer and sends markup to readStartTag, readEndTag,
 * readProcessingInstruction, readComment, readCdata, F and readReference. Per-depth arrays hold
 * the open elements, a stack of namespace declarations is trimmed by stackDepths as elements
 * close, and the attribute arrays are refilled for each start tag. setInput comes first and clears
 * all parse state, including caller-defined entities. Each getter reads what the last event left,
 * so its answer changes with every call to next.
 */
package org.xmlpull.doctype;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A non-validating XML pull parser: reads the input into a growing buffer and
 * hands out one event at a time. Namespaces are processed when the feature is
 * set; the document type declaration is read over, not processed.
 */
public class BaseParser implements XmlPullParser {

    /**
     * Namespace name that getNamespace returns for the xml prefix; it is fixed and never looked up
     * among declarations.
     */
    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    /**
     * Property names answered by getProperty, from the version and standalone values of the xml
     * declaration.
     */
    private static final String PROPERTY_VERSION = "http://xmlpull.org/v1/doc/properties.html#xmldecl-version";
    private static final String PROPERTY_STANDALONE = "http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone";

    // features
    protected boolean processNamespaces;
    /**
     * When true, xmlns attributes are also kept as ordinary attributes of the start tag; when
     * false, readAttribute records only the binding.
     */
    protected boolean reportNamespaceAttributes;
    // set by subclasses that intern the strings they make
    protected boolean interning;
    // true when every name string is interned, so names may be compared by reference
    protected boolean i;

    // input
    protected Reader reader;
    /**
     * Set only by setInput(InputStream, String), to the given or detected name; it stays null
     * after setInput(Reader).
     */
    protected String inputEncoding;
    // input buffer, read position, end of the valid chars
    protected char[] V = new char[8 * 1024];
    /**
     * Index in V of the next char H hands out; chars from here up to bufEnd have been read from
     * the reader but not consumed.
     */
    protected int ab;
    protected int bufEnd;
    /**
     * Set once the reader gives no more chars; fill then returns false without reading again.
     */
    private boolean eof;
    // start and end of the current token in V
    protected int ac;
    protected int ad;
    private int lineNumber;
    private int columnNumber;
    /**
     * True when the last char was a carriage return, so a line feed right after it does not count
     * a second line.
     */
    private boolean afterCR;

    // current event, tokenizing (nextToken) or not
    protected int q;
    /**
     * True while the current call is nextToken; readReference and l then keep the replacement text
     * in ap for the ENTITY_REF event.
     */
    protected boolean ao;
    /**
     * False until the first char is read, so a leading U+FEFF and the xml declaration are
     * recognised only at the very start.
     */
    private boolean begun;
    /**
     * Set by the first start tag; a second start tag at depth zero is then rejected.
     */
    private boolean seenRoot;
    /**
     * True after a start tag closed with />, so the next call reports its END_TAG without reading
     * input.
     */
    private boolean emptyElement;

    // open elements, by depth: raw names and their lengths, local names, prefixes,
    // namespace names, line and column of the start tag, namespace count
    protected int depth;
    /**
     * Raw name chars of each open element by depth; slot 0 is never filled, because depth rises
     * before a tag is stored. readEndTag compares against these.
     */
    protected char[][] entities;
    protected int[] nameLengths;
    protected String[] names;
    protected String[] textValues;
    /**
     * Namespace name of the element at each depth, filled only when namespaces are processed.
     */
    protected String[] systemIds;
    protected int[] lineNumbers;
    protected int[] stackIndices;
    /**
     * Number of namespace declarations in scope once the element's own attributes are read, so
     * closing it trims namespaceCount back to the parent's value.
     */
    protected int[] stackDepths;

    // namespace declarations in scope
    protected String[] prefixes;
    protected String[] namespaces;
    /**
     * Declarations now in scope in prefixes and namespaces; getNamespace searches from the top
     * down, so an inner declaration hides an outer one with the same prefix.
     */
    private int namespaceCount;

    // attributes of the current start tag: names, prefixes, values, types,
    // namespace names and hashes of the raw names
    protected String[] attributeNames;
    protected String[] attributePrefixes;
    protected String[] attributeValues;
    protected String[] attributeTypes;
    /**
     * Namespace name of each attribute, filled only when namespaces are processed.
     */
    protected String[] ids;
    /**
     * Hash of each raw attribute name, checked before equals in the duplicate test used when
     * namespaces are off.
     */
    protected int[] attributeOffsets;
    /**
     * Stays -1 outside a start tag, and getAttributeCount passes that on.
     */
    private int attributeCount = -1;

    // text of the current event, attribute value being read, one resolved character
    protected char[] textBuffer = new char[256];
    private int textLength;
    protected char[] valueBuffer = new char[64];
    private int valueLength;
    /**
     * Two chars, because Character.toChars writes a code point above the basic plane as a
     * surrogate pair.
     */
    protected char[] nameBuffer = new char[2];

    // predefined entities: names and replacements
    protected char[][] nameChars = {
        "amp".toCharArray(), "lt".toCharArray(), "gt".toCharArray(), "quot".toCharArray(), "apos".toCharArray()
    };
    /**
     * Replacement text for the name at the same index in nameChars.
     */
    protected char[][] valueChars = {
        "&".toCharArray(), "<".toCharArray(), ">".toCharArray(), "\"".toCharArray(), "'".toCharArray()
    };

    // entities defined by the caller: count, names, name chars, replacements,
    // replacement chars, name hashes
    protected int K;
    /**
     * Entity names as strings, compared by reference in l when i is set.
     */
    protected String[] L = new String[8];
    protected char[][] M = new char[8][];
    protected String[] N = new String[8];
    protected char[][] O = new char[8][];
    /**
     * Hashes of the names in M, made by hash, so l can skip most entries before comparing chars.
     */
    protected int[] P = new int[8];

    // text and name of the current entity reference
    protected String ap;
    /**
     * Name of the current entity reference, the text between & and ;, while ap holds its
     * replacement only when ao is set.
     */
    protected String aq;

    // values of the xml declaration: version, standalone, encoding
    protected String[] publicIds = new String[3];
    // line and column where the current event started
    protected int[] textOffsets = new int[2];

    public BaseParser() {
        // Gives fresh arrays and the START_DOCUMENT state, so getters answer before setInput; with
        // no reader, the first next returns END_DOCUMENT.
        resetInput();
    }

    /**
     * Drops all parse state, including the caller's entity count K, but keeps V and the feature
     * flags; V's old chars stay in place and are only marked unused by ab and bufEnd being zero.
     */
    private void resetInput() {
        ab = bufEnd = ac = ad = 0;
        eof = false;
        lineNumber = 1;
        columnNumber = 0;
        afterCR = false;
        q = START_DOCUMENT;
        ao = false;
        begun = false;
        seenRoot = false;
        emptyElement = false;
        depth = 0;
        entities = new char[8][];
        nameLengths = new int[8];
        names = new String[8];
        textValues = new String[8];
        systemIds = new String[8];
        lineNumbers = new int[8];
        stackIndices = new int[8];
        stackDepths = new int[8];
        prefixes = new String[8];
        namespaces = new String[8];
        namespaceCount = 0;
        attributeNames = new String[8];
        attributePrefixes = new String[8];
        attributeValues = new String[8];
        attributeTypes = new String[8];
        ids = new String[8];
        attributeOffsets = new int[8];
        attributeCount = -1;
        textLength = 0;
        // Entities defined before setInput are forgotten here, so define them after it.
        K = 0;
        ap = aq = null;
        publicIds = new String[3];
        inputEncoding = null;
    }

    // a copy reading on from the same place: the input buffer and the entity tables are its own
    protected Object clone() throws CloneNotSupportedException {
        // super.clone shares every array and the reader; only V, the entity tables, publicIds and
        // textOffsets are copied below.
        BaseParser copy = (BaseParser) super.clone();
        copy.V = V.clone();
        copy.L = L.clone();
        copy.M = M.clone();
        copy.N = N.clone();
        copy.O = O.clone();
        copy.P = P.clone();
        copy.publicIds = publicIds.clone();
        copy.textOffsets = textOffsets.clone();
        return copy;
    }

    protected String newString(char[] ch, int start, int length) {
        // Most name, prefix and value strings are made here, so a subclass that sets interning can
        // override this one place.
        return new String(ch, start, length);
    }

    // features and properties

    public void setFeature(String name, boolean state) throws XmlPullParserException {
        a(name, state);
    }

    public boolean getFeature(String name) {
        return a(name);
    }

    /**
     * The namespace features can be changed only while the event is START_DOCUMENT; doctype
     * processing and validation are accepted only as false, and any other name throws.
     */
    public void a(String name, boolean state) throws XmlPullParserException {
        if (name == null) throw new IllegalArgumentException("feature name must not be null");
        if (FEATURE_PROCESS_NAMESPACES.equals(name)) {
            if (q != START_DOCUMENT) {
                throw new XmlPullParserException("namespace processing may only be set before parsing", this, null);
            }
            processNamespaces = state;
        } else if (FEATURE_REPORT_NAMESPACE_ATTRIBUTES.equals(name)) {
            if (q != START_DOCUMENT) {
                throw new XmlPullParserException("namespace attribute reporting may only be set before parsing", this, null);
            }
            reportNamespaceAttributes = state;
        } else if (FEATURE_PROCESS_DOCDECL.equals(name) || FEATURE_VALIDATION.equals(name)) {
            // Turning either feature off has no effect, since neither is ever on.
            if (state) throw new XmlPullParserException("feature not supported: " + name, this, null);
        } else {
            throw new XmlPullParserException("unknown feature: " + name, this, null);
        }
    }

    public boolean a(String name) {
        if (name == null) throw new IllegalArgumentException("feature name must not be null");
        if (FEATURE_PROCESS_NAMESPACES.equals(name)) return processNamespaces;
        if (FEATURE_REPORT_NAMESPACE_ATTRIBUTES.equals(name)) return reportNamespaceAttributes;
        // Unknown names give false here, unlike the setter, which throws for them.
        return false;
    }

    public void setProperty(String name, Object value) throws XmlPullParserException {
        // Every property is refused, including the two that getProperty answers.
        throw new XmlPullParserException("unsupported property: " + name, this, null);
    }

    public Object getProperty(String name) {
        if (PROPERTY_VERSION.equals(name)) return publicIds[0];
        // True only when the declaration's value is exactly yes, false for any other value, and
        // null when it gave none.
        if (PROPERTY_STANDALONE.equals(name)) return publicIds[1] == null ? null : Boolean.valueOf("yes".equals(publicIds[1]));
        return null;
    }

    // input

    public void setInput(Reader in) throws XmlPullParserException {
        // A null reader is accepted: fill then finds nothing, and the first next returns
        // END_DOCUMENT.
        resetInput();
        reader = in;
    }

    public void setInput(InputStream in, String encoding) throws XmlPullParserException {
        if (in == null) throw new IllegalArgumentException("input stream must not be null");
        try {
            if (encoding == null) {
                // The wrapper lets detectEncoding mark and reset, and it must be what is read
                // afterwards, or the bytes it already buffered would be lost.
                BufferedInputStream buffered = new BufferedInputStream(in);
                encoding = detectEncoding(buffered);
                in = buffered;
            }
            setInput(new InputStreamReader(in, encoding));
            // Set after setInput, because setInput clears it through resetInput.
            inputEncoding = encoding;
        } catch (UnsupportedEncodingException e) {
            // Thrown when the given name, or the name found in the xml declaration, is not a
            // charset the platform knows.
            throw new XmlPullParserException("unsupported encoding: " + encoding, this, e);
        } catch (IOException e) {
            throw new XmlPullParserException("could not read input", this, e);
        }
    }

    // looks at the byte order mark or the xml declaration, leaving the stream where it was
    private static String detectEncoding(BufferedInputStream in) throws IOException {
        // The mark limit matches the 256 bytes read below, so the reset stays valid.
        in.mark(256);
        byte[] head = new byte[256];
        int count = 0;
        // Reads until 256 bytes are in, the stream ends or a read gives nothing.
        for (int n; count < head.length && (n = in.read(head, count, head.length - count)) > 0; ) count += n;
        in.reset();
        // A UTF-16 byte order mark stays in the stream; the reader turns it into U+FEFF, which
        // nextEvent drops as the first char.
        if (count >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) return "UTF-16BE";
        if (count >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) return "UTF-16LE";
        if (count >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            // The UTF-8 mark is skipped after the reset, so the reader never sees it.
            in.skip(3);
            return "UTF-8";
        }
        // ISO-8859-1 maps each byte to one char, so indexes in start equal byte offsets and an
        // ASCII declaration reads the same.
        String start = new String(head, 0, count, "ISO-8859-1");
        if (start.startsWith("<?xml")) {
            int end = start.indexOf("?>");
            int at = start.indexOf("encoding");
            // The attribute must follow the start, and it must come before ?> if that was found
            // within the 256 bytes.
            if (at > 0 && (end < 0 || at < end)) {
                // indexOf gives -1 when there is no '=', so at becomes 0 and the checks below
                // fail; for <?xml encoding = 'x'?> the name is at 6, '=' at 15, spaces skip at to
                // the quote at 17, and "x" is returned.
                at = start.indexOf('=', at) + 1;
                while (at > 0 && at < count && Character.isWhitespace(start.charAt(at))) at++;
                if (at > 0 && at < count && (start.charAt(at) == '"' || start.charAt(at) == '\'')) {
                    int close = start.indexOf(start.charAt(at), at + 1);
                    if (close > at) return start.substring(at + 1, close);
                }
            }
        }
        // UTF-8 is used when neither a mark nor a quoted encoding is found.
        return "UTF-8";
    }

    public String getInputEncoding() {
        return inputEncoding;
    }

    public void defineEntityReplacementText(String name, String text) throws XmlPullParserException {
        // All five tables grow together, doubling from 8 to 16 and so on; names are not checked
        // for duplicates, and l finds the newest first.
        if (K == L.length) {
            int size = 2 * K;
            L = copy(L, size);
            N = copy(N, size);
            M = copy(M, size);
            O = copy(O, size);
            P = copy(P, size);
        }
        char[] key = name.toCharArray();
        // Made through newString, so an interning subclass can compare it by reference in l.
        L[K] = newString(key, 0, key.length);
        M[K] = key;
        N[K] = text;
        O[K] = text.toCharArray();
        P[K] = hash(key, 0, key.length);
        K++;
    }

    // namespaces

    public int getNamespaceCount(int depth) throws XmlPullParserException {
        // Zero when namespaces are off or for depth 0; a depth beyond the current one throws.
        if (!processNamespaces || depth == 0) return 0;
        if (depth < 0 || depth > this.depth) throw new IllegalArgumentException("no depth " + depth);
        // Counts the declarations of this element and of every outer one, so the value at d minus
        // the value at d - 1 is the number declared at d.
        return stackDepths[depth];
    }

    public String getNamespacePrefix(int pos) throws XmlPullParserException {
        // Positions are indexes into the declarations now in scope, from 0 to namespaceCount - 1.
        if (pos < 0 || pos >= namespaceCount) throw new XmlPullParserException("no namespace at " + pos, this, null);
        return prefixes[pos];
    }

    public String getNamespaceUri(int pos) throws XmlPullParserException {
        if (pos < 0 || pos >= namespaceCount) throw new XmlPullParserException("no namespace at " + pos, this, null);
        return namespaces[pos];
    }

    public String getNamespace(String prefix) {
        // The xml and xmlns prefixes map to fixed names; other prefixes are searched newest first,
        // and a null prefix finds a plain xmlns declaration.
        if ("xml".equals(prefix)) return XML_URI;
        if ("xmlns".equals(prefix)) return XMLNS_URI;
        for (int n = namespaceCount - 1; n >= 0; n--) {
            if (prefix == null ? prefixes[n] == null : prefix.equals(prefixes[n])) return namespaces[n];
        }
        return null;
    }

    // position

    public int getDepth() {
        return depth;
    }

    public String getPositionDescription() {
        // TYPES[q] names the event; for <p> as the first input it gives START_TAG <p> @1:3 (from
        // 1:0).
        StringBuffer description = new StringBuffer(TYPES[q]);
        if (q == START_TAG || q == END_TAG) {
            // On END_TAG depth still points at the closed element, because nextEvent lowers it
            // only on the following call.
            description.append(q == START_TAG ? " <" : " </").append(entities[depth], 0, nameLengths[depth]).append('>');
        }
        description.append(" @").append(lineNumber).append(':').append(columnNumber);
        description.append(" (from ").append(textOffsets[0]).append(':').append(textOffsets[1]).append(')');
        return description.toString();
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Chars read on the current line, reset by each line end; after reading <p> it is 3.
     */
    public int getColumnNumber() {
        return columnNumber;
    }

    // current event

    public boolean isWhitespace() throws XmlPullParserException {
        if (q == IGNORABLE_WHITESPACE) return true;
        // Only space, tab, CR and LF count, as isSpace decides; events other than TEXT and CDSECT
        // throw.
        if (q != TEXT && q != CDSECT) throw new XmlPullParserException("no text to look at", this, null);
        for (int n = 0; n < textLength; n++) {
            if (!isSpace(textBuffer[n])) return false;
        }
        return true;
    }

    public String getText() {
        if (q == START_DOCUMENT || q == END_DOCUMENT || q == START_TAG || q == END_TAG) return null;
        // ap is kept only while tokenizing, so after next this gives null; the DOCDECL text is the
        // span in V between DOCTYPE and the closing >.
        if (q == ENTITY_REF) return ap;
        if (q == DOCDECL) return newString(V, ac, ad - ac);
        return new String(textBuffer, 0, textLength);
    }

    public char[] getTextCharacters(int[] holder) {
        // Text of ENTITY_REF and DOCDECL comes back as a fresh array; a null ENTITY_REF text falls
        // through to the -1 case.
        String text = q == ENTITY_REF || q == DOCDECL ? getText() : null;
        if (text != null) {
            holder[0] = 0;
            holder[1] = text.length();
            return text.toCharArray();
        }
        if (q == START_DOCUMENT || q == END_DOCUMENT || q == START_TAG || q == END_TAG || q == ENTITY_REF || q == DOCDECL) {
            holder[0] = holder[1] = -1;
            return null;
        }
        holder[0] = 0;
        holder[1] = textLength;
        // The live textBuffer itself, whose contents change on the next event.
        return textBuffer;
    }

    public String getNamespace() {
        // With namespaces off every tag is in NO_NAMESPACE.
        if (q == START_TAG || q == END_TAG) return processNamespaces ? systemIds[depth] : NO_NAMESPACE;
        return null;
    }

    public String getName() {
        // The local name when namespaces are on, the whole raw name with any colon when off; on
        // ENTITY_REF, the entity name.
        if (q == START_TAG || q == END_TAG) return names[depth];
        if (q == ENTITY_REF) return aq;
        return null;
    }

    public String getPrefix() {
        if (q == START_TAG || q == END_TAG) return textValues[depth];
        return null;
    }

    public boolean isEmptyElementTag() throws XmlPullParserException {
        if (q != START_TAG) throw new XmlPullParserException("not at a start tag", this, null);
        return emptyElement;
    }

    public int getAttributeCount() {
        return q == START_TAG ? attributeCount : -1;
    }

    public String getAttributeNamespace(int index) {
        checkAttribute(index);
        return processNamespaces ? ids[index] : NO_NAMESPACE;
    }

    public String getAttributeName(int index) {
        checkAttribute(index);
        return attributeNames[index];
    }

    public String getAttributePrefix(int index) {
        checkAttribute(index);
        return attributePrefixes[index];
    }

    public String getAttributeType(int index) {
        checkAttribute(index);
        return attributeTypes[index];
    }

    public boolean isAttributeDefault(int index) {
        checkAttribute(index);
        // Always false, since attribute defaults from a doctype are never applied.
        return false;
    }

    public String getAttributeValue(int index) {
        checkAttribute(index);
        return attributeValues[index];
    }

    public String getAttributeValue(String namespace, String name) {
        // The name is matched against local names; with a null namespace, or namespaces off, the
        // first attribute with that name wins.
        if (q != START_TAG) throw new IndexOutOfBoundsException("not at a start tag");
        for (int n = 0; n < attributeCount; n++) {
            if (!name.equals(attributeNames[n])) continue;
            if (namespace == null || !processNamespaces || namespace.equals(ids[n])) return attributeValues[n];
        }
        return null;
    }

    private void checkAttribute(int index) {
        if (q != START_TAG) throw new IndexOutOfBoundsException("not at a start tag");
        if (index < 0 || index >= attributeCount) throw new IndexOutOfBoundsException("no attribute " + index);
    }

    public int getEventType() throws XmlPullParserException {
        return q;
    }

    // moving on

    public int next() throws XmlPullParserException, IOException {
        // With next, text, references and CDATA merge into TEXT events, and comments, processing
        // instructions and the doctype are read over.
        return nextEvent(false);
    }

    public int nextToken() throws XmlPullParserException, IOException {
        // nextToken reports each of those as its own event instead.
        return nextEvent(true);
    }

    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
        // A null namespace or name matches anything; only the type must always equal.
        if (type != q
                || (namespace != null && !namespace.equals(getNamespace()))
                || (name != null && !name.equals(getName()))) {
            throw new XmlPullParserException("expected " + TYPES[type]
                    + (name != null ? " " + name : "") + (namespace != null ? " {" + namespace + "}" : "")
                    + " but found " + getPositionDescription(), this, null);
        }
    }

    public String nextText() throws XmlPullParserException, IOException {
        if (q != START_TAG) throw new XmlPullParserException("text can only be read from a start tag", this, null);
        // An empty element gives "" because its END_TAG comes straight after; on success the
        // parser is left on the END_TAG.
        int event = next();
        if (event == TEXT) {
            String text = getText();
            if (next() != END_TAG) throw new XmlPullParserException("end tag expected after text", this, null);
            return text;
        }
        if (event == END_TAG) return "";
        throw new XmlPullParserException("text or end tag expected", this, null);
    }

    public int nextTag() throws XmlPullParserException, IOException {
        int event = next();
        // One whitespace-only TEXT is skipped; any other text throws.
        if (event == TEXT && isWhitespace()) event = next();
        if (event != START_TAG && event != END_TAG) {
            throw new XmlPullParserException("start or end tag expected", this, null);
        }
        return event;
    }

    // reading the input

    // next char of the input
    protected char H() throws IOException, XmlPullParserException {
        // Every char passes through here so the line and column stay right; it throws at end of
        // input, so readers inside markup need no checks of their own.
        if (ab >= bufEnd && !fill()) throw new XmlPullParserException("unexpected end of input", this, null);
        char ch = V[ab++];
        if (ch == '\n') {
            if (!afterCR) {
                lineNumber++;
            }
            columnNumber = 0;
        } else if (ch == '\r') {
            lineNumber++;
            columnNumber = 0;
        } else {
            columnNumber++;
        }
        afterCR = ch == '\r';
        return ch;
    }

    private boolean more() throws IOException {
        return ab < bufEnd || fill();
    }

    private boolean fill() throws IOException {
        if (eof || reader == null) return false;
        // V doubles only when full to its end, say from 8192 to 16384 chars; otherwise the reader
        // fills the free tail.
        if (bufEnd == V.length) V = copy(V, 2 * V.length);
        int count = reader.read(V, bufEnd, V.length - bufEnd);
        if (count <= 0) {
            eof = true;
            return false;
        }
        bufEnd += count;
        return true;
    }

    // drops the chars already read: only between events, when no span points into the buffer
    private void compact() {
        // Only when the read position is past half the buffer: with 8192 chars, ab 5000 and bufEnd
        // 8192, the 3192 unread chars move to 0 and both indexes drop by 5000.
        if (ab > 0 && ab > V.length / 2) {
            System.arraycopy(V, ab, V, 0, bufEnd - ab);
            bufEnd -= ab;
            ab = 0;
        }
    }

    private int nextEvent(boolean tokenize) throws XmlPullParserException, IOException {
        // END_DOCUMENT is returned again on every later call.
        if (q == END_DOCUMENT) return q;
        // An empty element gets an END_TAG at the same depth without reading input.
        if (q == START_TAG && emptyElement) {
            emptyElement = false;
            attributeCount = -1;
            return q = END_TAG;
        }
        if (q == END_TAG) {
            depth--;
            // Ending an element drops its namespace declarations by going back to the parent's
            // count.
            namespaceCount = depth > 0 && processNamespaces ? stackDepths[depth] : 0;
        }
        attributeCount = -1;
        ao = tokenize;
        ap = aq = null;
        textLength = 0;
        // Compacting here is safe because no span of the previous event is read after this point;
        // textOffsets record where the new event starts.
        compact();
        textOffsets[0] = lineNumber;
        textOffsets[1] = columnNumber;
        boolean onlySpace = true;
        while (true) {
            if (!more()) {
                if (depth > 0) throw new XmlPullParserException("unexpected end of input in element", this, null);
                if (textLength > 0 && tokenize) return q = IGNORABLE_WHITESPACE;
                return q = END_DOCUMENT;
            }
            // Saved before each char so that a text event can rewind to it.
            int line = lineNumber, column = columnNumber, start = ab;
            boolean cr = afterCR;
            boolean atStart = !begun;
            begun = true;
            char ch = H();
            // U+FEFF is dropped only as the first char, and begun is reset so an xml declaration
            // right after it still counts as at the start.
            if (atStart && ch == '\uFEFF') {
                begun = false;
                continue;
            }
            if (ch == '<') {
                ch = H();
                boolean tag = ch == '/' || isNameStart(ch);
                // With next, white space around the root element is dropped rather than reported.
                if (textLength > 0 && !tokenize && depth == 0) {
                    // white space before or after the root element
                    textLength = 0;
                }
                // Pending text ends at a tag, or at any markup when tokenizing; the rewind makes
                // the following call read the '<' again.
                if (textLength > 0 && (tag || tokenize)) {
                    // hand out the text first, then read the markup again
                    ab = start;
                    lineNumber = line;
                    columnNumber = column;
                    afterCR = cr;
                    return q = textEvent(onlySpace);
                }
                if (ch == '/') {
                    return q = readEndTag();
                } else if (tag) {
                    return q = readStartTag(ch);
                } else if (ch == '?') {
                    // Reported only when tokenizing and not the xml declaration; otherwise the
                    // loop reads on, so with next the text around it joins into one event.
                    if (readProcessingInstruction(tokenize, atStart) && tokenize) return q = PROCESSING_INSTRUCTION;
                } else if (ch == '!') {
                    ch = H();
                    if (ch == '-') {
                        if (H() != '-') throw new XmlPullParserException("comment expected", this, null);
                        readComment(tokenize);
                        if (tokenize) return q = COMMENT;
                    } else if (ch == '[') {
                        // CDATA goes into textBuffer, and with next it merges with the text around
                        // it; onlySpace is cleared, so even spaces in CDATA make TEXT.
                        readCdata();
                        onlySpace = false;
                        if (tokenize) return q = CDSECT;
                    } else if (ch == 'D') {
                        F();
                        if (tokenize) return q = DOCDECL;
                    } else {
                        throw new XmlPullParserException("unexpected markup <!" + ch, this, null);
                    }
                } else {
                    throw new XmlPullParserException("unexpected character after <: " + ch, this, null);
                }
            } else if (ch == '&') {
                // References are allowed only inside the root element.
                if (depth == 0) throw new XmlPullParserException("entity reference outside of the root element", this, null);
                if (textLength > 0 && tokenize) {
                    ab = start;
                    lineNumber = line;
                    columnNumber = column;
                    afterCR = cr;
                    return q = textEvent(onlySpace);
                }
                char[] replacement = readReference();
                // nextToken reports ENTITY_REF even for an unknown entity; getText is then null.
                if (tokenize) return q = ENTITY_REF;
                if (replacement == null) {
                    throw new XmlPullParserException("could not resolve entity named " + aq, this, null);
                }
                // With next the replacement joins the text, and an unknown entity throws just
                // above.
                for (int n = 0; n < replacement.length; n++) appendText(replacement[n]);
                onlySpace = false;
            } else {
                if (!isSpace(ch)) {
                    if (depth == 0) throw new XmlPullParserException("text outside of the root element", this, null);
                    onlySpace = false;
                }
                // CR becomes LF and an LF right after a CR is dropped, so CRLF and lone CR both
                // end up as one LF.
                if (ch == '\r') {
                    appendText('\n');
                } else if (ch != '\n' || !cr) {
                    appendText(ch);
                }
            }
        }
    }

    private int textEvent(boolean onlySpace) {
        return depth == 0 && onlySpace ? IGNORABLE_WHITESPACE : TEXT;
    }

    private void appendText(char ch) {
        // The text buffer doubles when full, from 256 to 512 chars first.
        if (textLength == textBuffer.length) textBuffer = copy(textBuffer, 2 * textLength);
        textBuffer[textLength++] = ch;
    }

    private void appendValue(char ch) {
        if (valueLength == valueBuffer.length) valueBuffer = copy(valueBuffer, 2 * valueLength);
        valueBuffer[valueLength++] = ch;
    }

    private int readStartTag(char ch) throws XmlPullParserException, IOException {
        if (depth == 0 && seenRoot) throw new XmlPullParserException("only one root element is allowed", this, null);
        seenRoot = true;
        depth++;
        // Slot 0 is unused, so entering depth 8 with 8 slots grows every element array to 16.
        if (depth == names.length) growElements();
        int line = lineNumber, column = columnNumber;
        // The first name char was already consumed by nextEvent, so the name starts one back.
        int start = ab - 1;
        ch = readName(ch);
        // readName consumes the char after the name; for <item> that is '>', so ab - 1 is its
        // index and the length is 4.
        int length = ab - 1 - start;
        // Copied out of V so that compact and buffer growth do not change it while the element is
        // open.
        entities[depth] = copy(V, start, length);
        nameLengths[depth] = length;
        lineNumbers[depth] = line;
        stackIndices[depth] = column;
        attributeCount = 0;
        emptyElement = false;
        while (true) {
            ch = skipSpace(ch);
            if (ch == '>') break;
            if (ch == '/') {
                if (H() != '>') throw new XmlPullParserException("> expected after /", this, null);
                emptyElement = true;
                break;
            }
            ch = readAttribute(ch);
        }
        // Set after the attributes, so it includes this element's own declarations.
        stackDepths[depth] = namespaceCount;
        // Split and resolved after the attributes, so the element's own xmlns declarations apply
        // to its prefix.
        splitName(entities[depth], length);
        if (processNamespaces) {
            String uri = getNamespace(textValues[depth]);
            if (uri == null) {
                if (textValues[depth] != null) {
                    throw new XmlPullParserException("undeclared prefix " + textValues[depth], this, null);
                }
                uri = NO_NAMESPACE;
            }
            systemIds[depth] = uri;
            for (int n = 0; n < attributeCount; n++) {
                String prefix = attributePrefixes[n];
                // Unprefixed attributes get no namespace, even under a default namespace.
                if (prefix == null) {
                    ids[n] = NO_NAMESPACE;
                } else if ((ids[n] = getNamespace(prefix)) == null) {
                    throw new XmlPullParserException("undeclared prefix " + prefix, this, null);
                }
            }
            // Duplicates are judged by local name and namespace name, so a:x and b:x clash when a
            // and b are bound to the same name.
            for (int n = 1; n < attributeCount; n++) {
                for (int k = 0; k < n; k++) {
                    if (attributeNames[n].equals(attributeNames[k]) && ids[n].equals(ids[k])) {
                        throw new XmlPullParserException("duplicate attribute " + attributeNames[n], this, null);
                    }
                }
            }
        }
        return START_TAG;
    }

    // local name and prefix of the raw name at the current depth
    private void splitName(char[] raw, int length) {
        int colon = -1;
        if (processNamespaces) {
            for (int n = 0; n < length; n++) {
                if (raw[n] == ':') {
                    colon = n;
                    break;
                }
            }
        }
        // Only colon > 0 makes a prefix: x:y gives prefix x and name y, while :a gives no prefix
        // and name a.
        textValues[depth] = colon > 0 ? newString(raw, 0, colon) : null;
        names[depth] = newString(raw, colon + 1, length - colon - 1);
    }

    private char readAttribute(char ch) throws XmlPullParserException, IOException {
        if (!isNameStart(ch)) throw new XmlPullParserException("attribute name expected, found " + ch, this, null);
        int start = ab - 1;
        ch = readName(ch);
        int length = ab - 1 - start;
        int hash = hash(V, start, length);
        String raw = newString(V, start, length);
        ch = skipSpace(ch);
        if (ch != '=') throw new XmlPullParserException("= expected after attribute " + raw, this, null);
        // Spaces are allowed between '=' and the opening quote.
        char quote = skipSpace(H());
        if (quote != '"' && quote != '\'') throw new XmlPullParserException("quote expected for attribute " + raw, this, null);
        valueLength = 0;
        while ((ch = H()) != quote) {
            if (ch == '<') throw new XmlPullParserException("< in attribute value", this, null);
            if (ch == '&') {
                char[] replacement = readReference();
                if (replacement == null) throw new XmlPullParserException("could not resolve entity named " + aq, this, null);
                for (int n = 0; n < replacement.length; n++) appendValue(replacement[n]);
            } else {
                // Tab, LF and CR in the value become spaces; chars from references are kept as
                // they are.
                appendValue(ch == '\t' || ch == '\n' || ch == '\r' ? ' ' : ch);
            }
        }
        // Clears what readReference set, so no reference inside a value shows up as the event's
        // entity.
        aq = ap = null;
        String value = newString(valueBuffer, 0, valueLength);
        // Exactly xmlns or xmlns: followed by a prefix; a name like xmlnsa is an ordinary
        // attribute.
        if (processNamespaces && raw.startsWith("xmlns") && (length == 5 || raw.charAt(5) == ':')) {
            if (namespaceCount == prefixes.length) {
                prefixes = copy(prefixes, 2 * namespaceCount);
                namespaces = copy(namespaces, 2 * namespaceCount);
            }
            // start + 6 skips past xmlns and its colon.
            prefixes[namespaceCount] = length == 5 ? null : newString(V, start + 6, length - 6);
            namespaces[namespaceCount++] = value;
            // When not reported, the binding is kept but no attribute is stored.
            if (!reportNamespaceAttributes) return H();
        }
        if (attributeCount == attributeNames.length) growAttributes();
        int colon = processNamespaces ? raw.indexOf(':') : -1;
        attributePrefixes[attributeCount] = colon > 0 ? newString(V, start, colon) : null;
        attributeNames[attributeCount] = colon > 0 ? newString(V, start + colon + 1, length - colon - 1) : raw;
        attributeValues[attributeCount] = value;
        attributeTypes[attributeCount] = "CDATA";
        attributeOffsets[attributeCount] = hash;
        // With namespaces off duplicates are found here by raw name; with them on, readStartTag
        // checks once namespace names are known.
        if (!processNamespaces) {
            for (int n = 0; n < attributeCount; n++) {
                if (attributeOffsets[n] == hash && attributeNames[n].equals(raw)) {
                    throw new XmlPullParserException("duplicate attribute " + raw, this, null);
                }
            }
        }
        attributeCount++;
        return H();
    }

    private int readEndTag() throws XmlPullParserException, IOException {
        if (depth == 0) throw new XmlPullParserException("end tag without start tag", this, null);
        char ch = H();
        int start = ab - 1;
        ch = readName(ch);
        int length = ab - 1 - start;
        char[] open = entities[depth];
        boolean same = length == nameLengths[depth];
        // The raw chars must match the start tag exactly, so a different prefix for the same
        // namespace does not match.
        for (int n = 0; same && n < length; n++) same = V[start + n] == open[n];
        if (!same) {
            throw new XmlPullParserException("end tag " + new String(V, start, length) + " does not match start tag "
                    + new String(open, 0, nameLengths[depth]), this, null);
        }
        // Spaces are allowed before the closing >.
        if (skipSpace(ch) != '>') throw new XmlPullParserException("> expected in end tag", this, null);
        return END_TAG;
    }

    // reads up to ?>, keeping the text when asked; false for the xml declaration, which makes no event
    private boolean readProcessingInstruction(boolean keep, boolean atStart) throws XmlPullParserException, IOException {
        // Text is also collected at the start of the document, to check for the xml declaration.
        boolean collect = keep || atStart;
        if (collect) textLength = 0;
        boolean question = false;
        while (true) {
            char ch = H();
            if (question && ch == '>') break;
            // A '?' not followed by '>' is put back, so a?b?> collects a?b.
            if (question && collect) appendText('?');
            question = ch == '?';
            if (!question && collect) appendText(ch);
        }
        if (atStart) {
            String text = new String(textBuffer, 0, textLength);
            if (!keep) textLength = 0;
            // Only xml followed by a space or the end counts, so xml-stylesheet stays a processing
            // instruction.
            if (text.startsWith("xml") && (text.length() == 3 || isSpace(text.charAt(3)))) {
                publicIds[0] = pseudoAttribute(text, "version");
                publicIds[1] = pseudoAttribute(text, "standalone");
                publicIds[2] = pseudoAttribute(text, "encoding");
                textLength = 0;
                return false;
            }
        }
        return true;
    }

    private static String pseudoAttribute(String declaration, String name) {
        // Finds the first occurrence of the name and returns the text between the quotes after its
        // '='; for xml version="1.0" it gives 1.0.
        int at = declaration.indexOf(name);
        if (at < 0) return null;
        at = declaration.indexOf('=', at) + 1;
        while (at > 0 && at < declaration.length() && isSpace(declaration.charAt(at))) at++;
        if (at <= 0 || at >= declaration.length()) return null;
        char quote = declaration.charAt(at);
        int end = declaration.indexOf(quote, at + 1);
        return end > at ? declaration.substring(at + 1, end) : null;
    }

    // reads up to -->, keeping the text when asked
    private void readComment(boolean keep) throws XmlPullParserException, IOException {
        int dashes = 0;
        if (keep) textLength = 0;
        while (true) {
            char ch = H();
            // Counts the dashes in a row, so a '>' after two or more ends the comment; for
            // <!--ab--> the kept text ab-- loses its last two chars.
            if (ch == '>' && dashes >= 2) {
                if (keep) textLength -= 2;
                return;
            }
            dashes = ch == '-' ? dashes + 1 : 0;
            if (keep) appendText(ch);
        }
    }

    private void readCdata() throws XmlPullParserException, IOException {
        String open = "CDATA[";
        for (int n = 0; n < open.length(); n++) {
            if (H() != open.charAt(n)) throw new XmlPullParserException("CDATA section expected", this, null);
        }
        int brackets = 0;
        while (true) {
            char ch = H();
            // The closing brackets were appended too and are cut off here, so <![CDATA[x]]> gives
            // x.
            if (ch == '>' && brackets >= 2) {
                textLength -= 2;
                return;
            }
            brackets = ch == ']' ? brackets + 1 : 0;
            appendText(ch);
        }
    }

    // reads the document type declaration up to its closing >, after <!D
    protected void F() throws IOException, XmlPullParserException {
        // Called after <!D, so only OCTYPE must follow; ac marks the first char after it.
        String rest = "OCTYPE";
        for (int n = 0; n < rest.length(); n++) {
            if (H() != rest.charAt(n)) throw new XmlPullParserException("DOCTYPE expected", this, null);
        }
        ac = ab;
        int brackets = 0;
        char quote = 0;
        while (true) {
            char ch = H();
            // A '>' inside quotes or inside the brackets of an internal subset does not end the
            // declaration.
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '[') {
                brackets++;
            } else if (ch == ']') {
                brackets--;
            } else if (ch == '>' && brackets == 0) {
                break;
            }
        }
        // The closing '>' is left out, so <!DOCTYPE a> gives the text " a".
        ad = ab - 1;
    }

    // reads a reference after &: the replacement chars, or null when the entity is unknown
    private char[] readReference() throws XmlPullParserException, IOException {
        ac = ab;
        char ch = H();
        if (ch == '#') {
            int code = 0;
            ch = H();
            // Only a lowercase x marks a hexadecimal reference.
            boolean hex = ch == 'x';
            if (hex) ch = H();
            if (ch == ';') throw new XmlPullParserException("empty character reference", this, null);
            for (; ch != ';'; ch = H()) {
                int digit = Character.digit(ch, hex ? 16 : 10);
                if (digit < 0) throw new XmlPullParserException("bad character reference", this, null);
                code = code * (hex ? 16 : 10) + digit;
                // Checking after each digit stops the code from growing past the last code point
                // or overflowing; &#x41; gives 65, the char A.
                if (code > 0x10ffff) throw new XmlPullParserException("character reference out of range", this, null);
            }
            ad = ab - 1;
            aq = newString(V, ac, ad - ac);
            int count = Character.toChars(code, nameBuffer, 0);
            // A code point above the basic plane fills both chars of nameBuffer, which is returned
            // itself; a single char is copied out.
            char[] replacement = count == nameBuffer.length ? nameBuffer : copy(nameBuffer, 0, count);
            if (ao) ap = new String(replacement);
            return replacement;
        }
        while (ch != ';') {
            if (!isNameChar(ch)) throw new XmlPullParserException("bad entity reference", this, null);
            ch = H();
        }
        ad = ab - 1;
        int length = ad - ac;
        if (length == 0) throw new XmlPullParserException("empty entity reference", this, null);
        aq = newString(V, ac, length);
        // The predefined names are compared against V directly, before any caller-defined entity.
        for (int n = 0; n < nameChars.length; n++) {
            char[] name = nameChars[n];
            boolean same = name.length == length;
            for (int k = 0; same && k < length; k++) same = V[ac + k] == name[k];
            if (same) {
                if (ao) ap = new String(valueChars[n]);
                return valueChars[n];
            }
        }
        return l(length);
    }

    // replacement of the entity named in V[ac..ad), null if none is defined
    protected char[] l(int length) {
        // The hash, then the length, then each char is compared, newest definition first; with i
        // set, the interned name is compared by reference instead.
        if (!i) {
            int hash = hash(V, ac, length);
            for (int n = K - 1; n >= 0; n--) {
                if (hash != P[n] || length != M[n].length) continue;
                int k = 0;
                while (k < length && V[ac + k] == M[n][k]) k++;
                if (k == length) {
                    if (ao) ap = N[n];
                    return O[n];
                }
            }
        } else {
            aq = newString(V, ac, length);
            for (int n = K - 1; n >= 0; n--) {
                if (aq == L[n]) {
                    if (ao) ap = N[n];
                    return O[n];
                }
            }
        }
        return null;
    }

    private char readName(char ch) throws XmlPullParserException, IOException {
        // Returns the first char after the name, which has already been consumed.
        if (!isNameStart(ch)) throw new XmlPullParserException("name expected, found " + ch, this, null);
        do {
            ch = H();
        } while (isNameChar(ch));
        return ch;
    }

    private char skipSpace(char ch) throws XmlPullParserException, IOException {
        while (isSpace(ch)) ch = H();
        return ch;
    }

    private void growElements() {
        int size = 2 * names.length;
        entities = copy(entities, size);
        nameLengths = copy(nameLengths, size);
        names = copy(names, size);
        textValues = copy(textValues, size);
        systemIds = copy(systemIds, size);
        lineNumbers = copy(lineNumbers, size);
        stackIndices = copy(stackIndices, size);
        stackDepths = copy(stackDepths, size);
    }

    private void growAttributes() {
        int size = 2 * attributeNames.length;
        attributeNames = copy(attributeNames, size);
        attributePrefixes = copy(attributePrefixes, size);
        attributeValues = copy(attributeValues, size);
        attributeTypes = copy(attributeTypes, size);
        ids = copy(ids, size);
        attributeOffsets = copy(attributeOffsets, size);
    }

    private static boolean isSpace(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
    }

    private static boolean isNameStart(char ch) {
        // Letters, '_', ':' and any char above 0x7f start a name; digits, '-' and '.' may only
        // follow.
        return Character.isLetter(ch) || ch == '_' || ch == ':' || ch > 0x7f;
    }

    private static boolean isNameChar(char ch) {
        return isNameStart(ch) || Character.isDigit(ch) || ch == '-' || ch == '.';
    }

    private static int hash(char[] ch, int start, int length) {
        int hash = 0;
        // The same sum as String.hashCode over the same chars, with the same int overflow.
        for (int n = 0; n < length; n++) hash = 31 * hash + ch[start + n];
        return hash;
    }

    private static char[] copy(char[] from, int size) {
        char[] to = new char[size];
        // A smaller size keeps only the leading elements.
        System.arraycopy(from, 0, to, 0, Math.min(from.length, size));
        return to;
    }

    private static char[] copy(char[] from, int start, int length) {
        char[] to = new char[length];
        System.arraycopy(from, start, to, 0, length);
        return to;
    }

    private static char[][] copy(char[][] from, int size) {
        char[][] to = new char[size][];
        System.arraycopy(from, 0, to, 0, Math.min(from.length, size));
        return to;
    }

    private static int[] copy(int[] from, int size) {
        int[] to = new int[size];
        System.arraycopy(from, 0, to, 0, Math.min(from.length, size));
        return to;
    }

    private static String[] copy(String[] from, int size) {
        String[] to = new String[size];
        System.arraycopy(from, 0, to, 0, Math.min(from.length, size));
        return to;
    }
}
