/*
 * Writes XML to a Writer as calls arrive, keeping a stack of open elements and a stack of
 * namespace declarations. setOutput must come first, since it resets all state. startTag writes
 * the opening bracket, the name and any declarations queued since the last tag, then leaves the
 * tag open so attribute calls can add to it. The next content call or endTag closes it, and endTag
 * writes the short /> form when nothing came in between. Each element records where its
 * declarations begin, and endTag cuts the declaration stack back to that point, so bindings made
 * for an element go out of scope with it.
 */
package org.xmlpull.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a document as XML text: start tags with their namespace declarations
 * and attributes, escaped text, end tags, comments and the like.
 */
public class SerializerImpl implements XmlSerializer {

    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

    private Writer out;
    private String encoding;

    // open elements, by depth: namespace, name, qualified name, first namespace declaration
    private int depth;
    private String[] elementNamespaces = new String[8];
    private String[] elementNames = new String[8];
    private String[] qualifiedNames = new String[8];
    /**
     * Entries are stored at index depth after the increment, so index 0 is never used and index 1
     * is the outermost element.
     */
    private int[] declarationStarts = new int[8];

    // namespace declarations in scope, "" as the prefix of the default namespace
    private String[] prefixes = new String[8];
    private String[] namespaces = new String[8];
    private int namespaceCount;
    // first declaration not yet written
    private int pending;
    /**
     * Counter for generated prefixes. Only setOutput resets it, so names keep rising across
     * elements.
     */
    private int generated;

    // a start tag waiting for its closing >
    private boolean startTagOpen;

    public void setFeature(String name, boolean state) {
        throw new IllegalStateException("unsupported feature " + name);
    }

    public boolean getFeature(String name) {
        return false;
    }

    public void setProperty(String name, Object value) {
        throw new IllegalStateException("unsupported property " + name);
    }

    public Object getProperty(String name) {
        return null;
    }

    public void setOutput(OutputStream os, String encoding) throws IOException {
        if (os == null) throw new IllegalArgumentException("output stream must not be null");
        // With no encoding the writer uses UTF-8, but the field stays null, so startDocument
        // writes no encoding attribute unless one is passed to it. The field is set after the call
        // because setOutput(Writer) clears it.
        setOutput(encoding == null ? new OutputStreamWriter(os, "UTF-8") : new OutputStreamWriter(os, encoding));
        this.encoding = encoding;
    }

    public void setOutput(Writer writer) {
        out = writer;
        encoding = null;
        depth = 0;
        namespaceCount = 0;
        pending = 0;
        generated = 0;
        startTagOpen = false;
    }

    public void startDocument(String encoding, Boolean standalone) throws IOException {
        out.write("<?xml version=\"1.0\"");
        if (encoding == null) encoding = this.encoding;
        if (encoding != null) {
            out.write(" encoding=\"");
            out.write(encoding);
            out.write('"');
        }
        if (standalone != null) {
            out.write(" standalone=\"");
            out.write(standalone.booleanValue() ? "yes" : "no");
            out.write('"');
        }
        out.write("?>");
    }

    public void endDocument() throws IOException {
        while (depth > 0) endTag(elementNamespaces[depth], elementNames[depth]);
        flush();
    }

    public void setPrefix(String prefix, String namespace) {
        if (prefix == null) prefix = "";
        if (namespace == null) throw new IllegalArgumentException("namespace must not be null");
        if (namespaceCount == prefixes.length) {
            prefixes = grow(prefixes);
            namespaces = grow(namespaces);
        }
        // Appends without writing anything. The declaration goes out with the next start tag, or
        // at once when called from attribute.
        prefixes[namespaceCount] = prefix;
        namespaces[namespaceCount++] = namespace;
    }

    public String getPrefix(String namespace, boolean generatePrefix) {
        if (namespace == null) throw new IllegalArgumentException("namespace must not be null");
        String prefix = lookupPrefix(namespace, false);
        if (prefix == null && generatePrefix) {
            prefix = newPrefix();
            setPrefix(prefix, namespace);
        }
        return prefix;
    }

    // innermost prefix bound to the namespace and not bound again below, null if none
    private String lookupPrefix(String namespace, boolean namedOnly) {
        // The xml prefix is predeclared by the Namespaces standard and is never written as a
        // declaration.
        if (XML_URI.equals(namespace)) return "xml";
        for (int n = namespaceCount - 1; n >= 0; n--) {
            // With namedOnly the default namespace is passed over, because an unprefixed attribute
            // has no namespace under XML Namespaces.
            if (!namespace.equals(namespaces[n]) || (namedOnly && prefixes[n].length() == 0)) continue;
            // Skips prefixes rebound further in. For example, if a is bound to U1 at index 0 and
            // again to U2 at index 1, a search for U1 finds index 0, but lookupNamespace of a
            // gives 1, so a is rejected and the result is null.
            if (lookupNamespace(prefixes[n]) == n) return prefixes[n];
        }
        return null;
    }

    // index of the declaration in force for the prefix, -1 if none
    private int lookupNamespace(String prefix) {
        for (int n = namespaceCount - 1; n >= 0; n--) {
            if (prefix.equals(prefixes[n])) return n;
        }
        return -1;
    }

    private String newPrefix() {
        String prefix;
        do {
            prefix = "n" + generated++;
        } while (lookupNamespace(prefix) >= 0);
        return prefix;
    }

    public int getDepth() {
        return depth;
    }

    public String getNamespace() {
        return depth > 0 ? elementNamespaces[depth] : null;
    }

    public String getName() {
        return depth > 0 ? elementNames[depth] : null;
    }

    public XmlSerializer startTag(String namespace, String name) throws IOException {
        closeStartTag();
        String prefix = "";
        if (namespace != null) {
            // An empty namespace asks for no namespace. If the default namespace is currently
            // bound to a non-empty URI, an xmlns="" declaration is queued to undo it. A null
            // namespace queues nothing and writes the name unprefixed.
            if (namespace.length() == 0) {
                int bound = lookupNamespace("");
                if (bound >= 0 && namespaces[bound].length() > 0) setPrefix("", "");
            } else {
                // May bind a new generated prefix, which writeDeclarations then emits on this tag.
                prefix = getPrefix(namespace, true);
            }
        }
        depth++;
        // Growing when depth reaches the length keeps index depth inside every array.
        if (depth == elementNames.length) {
            elementNamespaces = grow(elementNamespaces);
            elementNames = grow(elementNames);
            qualifiedNames = grow(qualifiedNames);
            int[] starts = new int[2 * declarationStarts.length];
            System.arraycopy(declarationStarts, 0, starts, 0, declarationStarts.length);
            declarationStarts = starts;
        }
        String qualifiedName = prefix.length() > 0 ? prefix + ":" + name : name;
        elementNamespaces[depth] = namespace;
        elementNames[depth] = name;
        qualifiedNames[depth] = qualifiedName;
        // Taken before the declarations are written, so bindings queued by setPrefix before this
        // call belong to this element and are dropped at its endTag.
        declarationStarts[depth] = pending;
        out.write('<');
        out.write(qualifiedName);
        writeDeclarations();
        startTagOpen = true;
        return this;
    }

    private void writeDeclarations() throws IOException {
        for (; pending < namespaceCount; pending++) {
            out.write(prefixes[pending].length() > 0 ? " xmlns:" + prefixes[pending] + "=\"" : " xmlns=\"");
            writeEscaped(namespaces[pending], true);
            out.write('"');
        }
    }

    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        // Attributes are only legal while the start tag is open, that is before any text, child or
        // end tag.
        if (!startTagOpen) throw new IllegalStateException("attribute written outside of a start tag");
        String prefix = null;
        if (namespace != null && namespace.length() > 0) {
            prefix = lookupPrefix(namespace, true);
            if (prefix == null) {
                prefix = newPrefix();
                setPrefix(prefix, namespace);
                // Writes the new declaration straight into the open start tag, ahead of the
                // attribute that uses it.
                writeDeclarations();
            }
        }
        out.write(' ');
        if (prefix != null) {
            out.write(prefix);
            out.write(':');
        }
        out.write(name);
        out.write("=\"");
        writeEscaped(value, true);
        out.write('"');
        return this;
    }

    public XmlSerializer endTag(String namespace, String name) throws IOException {
        if (depth == 0) throw new IllegalStateException("end tag without start tag");
        // A null name skips the name check, but the namespace must match exactly, with null
        // matching only null.
        if ((name != null && !name.equals(elementNames[depth]))
                || (namespace == null ? elementNamespaces[depth] != null : !namespace.equals(elementNamespaces[depth]))) {
            throw new IllegalArgumentException("end tag " + name + " does not match start tag " + elementNames[depth]);
        }
        if (startTagOpen) {
            out.write("/>");
            startTagOpen = false;
        } else {
            out.write("</");
            out.write(qualifiedNames[depth]);
            out.write('>');
        }
        // Drops this element's declarations and any added through its attributes. Setting pending
        // to the same point means none of them is written again.
        namespaceCount = pending = declarationStarts[depth];
        depth--;
        return this;
    }

    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            out.write('>');
            startTagOpen = false;
        }
    }

    public XmlSerializer text(String text) throws IOException {
        closeStartTag();
        writeEscaped(text, false);
        return this;
    }

    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        // Throws if start and len fall outside buf.
        return text(new String(buf, start, len));
    }

    public void cdsect(String text) throws IOException {
        closeStartTag();
        out.write("<![CDATA[");
        out.write(text);
        out.write("]]>");
    }

    public void entityRef(String text) throws IOException {
        closeStartTag();
        out.write('&');
        out.write(text);
        out.write(';');
    }

    public void processingInstruction(String text) throws IOException {
        closeStartTag();
        out.write("<?");
        out.write(text);
        out.write("?>");
    }

    public void comment(String text) throws IOException {
        closeStartTag();
        out.write("<!--");
        out.write(text);
        out.write("-->");
    }

    public void docdecl(String text) throws IOException {
        // No space is added after DOCTYPE, so the text needs its own leading space.
        out.write("<!DOCTYPE");
        out.write(text);
        out.write('>');
    }

    public void ignorableWhitespace(String text) throws IOException {
        closeStartTag();
        out.write(text);
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void writeEscaped(String text, boolean attribute) throws IOException {
        for (int n = 0; n < text.length(); n++) {
            char ch = text.charAt(n);
            switch (ch) {
                case '&': out.write("&amp;"); break;
                case '<': out.write("&lt;"); break;
                case '>': out.write("&gt;"); break;
                // Quotes, tabs and newlines are escaped only in attributes, because
                // attribute-value normalization would otherwise turn tabs and newlines into
                // spaces. A carriage return is escaped everywhere, since parsers normalize line
                // ends.
                case '"': out.write(attribute ? "&quot;" : "\""); break;
                case '\n': out.write(attribute ? "&#10;" : "\n"); break;
                case '\r': out.write("&#13;"); break;
                case '\t': out.write(attribute ? "&#9;" : "\t"); break;
                default: out.write(ch);
            }
        }
    }

    private static String[] grow(String[] from) {
        // Doubles the capacity and copies the old entries to the same indexes.
        String[] to = new String[2 * from.length];
        System.arraycopy(from, 0, to, 0, from.length);
        return to;
    }
}
