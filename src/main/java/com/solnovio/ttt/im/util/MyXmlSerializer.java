/*
 * Turns startTag, attribute, text and endTag calls into XML on a Writer. It keeps a stack of open
 * tag names and a flag for a start tag whose '>' is still pending. text, cdsect, entityRef,
 * comment, processingInstruction and flush first close that pending start tag. endTag on a start
 * tag that is still open writes the short form, so an element without content becomes <a b="1" />.
 * setOutput must come first and resets both the stack and the flag.
 */
package com.solnovio.ttt.im.util;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A small namespace-free XmlSerializer for the chat message XML. Unlike the platform one it
 * tolerates null: an attribute with a null value is skipped and text(null) writes nothing. Text is
 * written as is (no numeric character references), only characters XML 1.0 forbids are dropped.
 * endDocument closes the tags still open and flushes.
 */
public class MyXmlSerializer implements XmlSerializer {

    private Writer out;
    /**
     * Open element names with the innermost last; getDepth returns its size and getName returns
     * its top.
     */
    private final ArrayList<String> tags = new ArrayList<String>();
    // true while a start tag is still open for attributes ('>' not yet written)
    private boolean startOpen;

    public MyXmlSerializer() {
    }

    @Override
    public void setOutput(Writer writer) {
        out = writer;
        tags.clear();
        startOpen = false;
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        setOutput(new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding));
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        // For example, startDocument(null, true) writes <?xml version='1.0' encoding='UTF-8'
        // standalone='yes' ?>, and a null standalone leaves that attribute out.
        out.write("<?xml version='1.0' encoding='" + (encoding == null ? "UTF-8" : encoding) + "'"
                + (standalone == null ? "" : " standalone='" + (standalone ? "yes" : "no") + "'") + " ?>");
    }

    @Override
    public void endDocument() throws IOException {
        // Pops the stack innermost first: with <a><b still open this writes <a><b /></a>.
        while (!tags.isEmpty()) {
            endTag(null, tags.get(tags.size() - 1));
        }
        flush();
    }

    private void closeStart() throws IOException {
        if (startOpen) {
            out.write('>');
            startOpen = false;
        }
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        // A child means the parent has content, so the parent's pending '>' is written first.
        closeStart();
        out.write('<');
        out.write(name);
        tags.add(name);
        // The '>' is left unwritten so that attributes can follow and an empty element can still
        // end as ' />'.
        startOpen = true;
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        // A null value is skipped before the state check, so attribute(ns, n, null) is accepted
        // anywhere.
        if (value == null) {
            return this;
        }
        if (!startOpen) {
            throw new IllegalStateException("attribute '" + name + "' outside a start tag");
        }
        out.write(' ');
        out.write(name);
        out.write("=\"");
        escape(value, true);
        out.write('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // Pops the stack top whatever 'name' is, so tags must be closed in order; on an empty
        // stack this throws IndexOutOfBoundsException.
        tags.remove(tags.size() - 1);
        if (startOpen) {
            out.write(" />");
            startOpen = false;
        } else {
            out.write("</");
            out.write(name);
            out.write('>');
        }
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        closeStart();
        // A pending start tag is closed even for null, so startTag a, text(null), endTag a gives
        // <a></a> instead of <a />.
        if (text != null) {
            escape(text, false);
        }
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        return text(new String(buf, start, len));
    }

    private void escape(String s, boolean inAttribute) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // For example, a<b & "c" becomes a&lt;b &amp; "c" as text and a&lt;b &amp;
                // &quot;c&quot; as an attribute value.
                case '&': out.write("&amp;"); break;
                case '<': out.write("&lt;"); break;
                case '>': out.write("&gt;"); break;
                case '"': out.write(inAttribute ? "&quot;" : "\""); break;
                case '\n': case '\r': case '\t':
                    // attribute value normalisation would turn these into spaces
                    if (inAttribute) {
                        // For example, a tab in an attribute value becomes &#9; and a newline
                        // becomes &#10;.
                        out.write("&#" + (int) c + ";");
                    } else {
                        out.write(c);
                    }
                    break;
                default:
                    // chars XML 1.0 does not allow are dropped; surrogate pairs pass through
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
                        out.write(c);
                    }
            }
        }
    }

    @Override
    public void cdsect(String text) throws IOException {
        closeStart();
        out.write("<![CDATA[" + text + "]]>");
    }

    @Override
    public void entityRef(String text) throws IOException {
        closeStart();
        out.write("&" + text + ";");
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        closeStart();
        out.write("<?" + text + "?>");
    }

    @Override
    public void comment(String text) throws IOException {
        closeStart();
        out.write("<!--" + text + "-->");
    }

    @Override
    public void docdecl(String text) throws IOException {
        // The text follows DOCTYPE directly, so it must begin with a space: " html" gives
        // <!DOCTYPE html>.
        out.write("<!DOCTYPE" + text + ">");
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        // Whitespace is routed through text, so it is escaped like any other content.
        text(text);
    }

    @Override
    public void flush() throws IOException {
        // Closing the pending start tag here means an element left empty at a flush later ends as
        // <a></a>, not <a />.
        closeStart();
        out.flush();
    }

    @Override
    public int getDepth() {
        return tags.size();
    }

    @Override
    public String getName() {
        return tags.isEmpty() ? null : tags.get(tags.size() - 1);
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public void setPrefix(String prefix, String namespace) {
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return null;
    }

    @Override
    public void setFeature(String name, boolean state) {
    }

    @Override
    public boolean getFeature(String name) {
        return false;
    }

    @Override
    public void setProperty(String name, Object value) {
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }
}
