package com.f1j.xml;

import com.calnodor.util.F1Exception;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;

/**
 * Writes an XML document in UTF-8, element by element; with indent each element starts on a line
 * of its own.
 */
public class XmlWriter {
    private final Writer out;
    private final boolean indent;
    private final Stack open = new Stack();
    /**
     * The innermost start tag is written without its '>', so attributes can still follow and an
     * element with no content can end as "/>".
     */
    private boolean tagOpen;
    /**
     * True only when text came last; after a child ends it is false again, and the parent's end
     * tag then starts on a new line.
     */
    private boolean hasText;

    public XmlWriter(OutputStream out, boolean indent) {
        try {
            this.out = new OutputStreamWriter(out, "UTF-8");
        } catch (IOException e) {
            // The Java platform always supports UTF-8, so this is not expected.
            throw new IllegalStateException(e.toString());
        }
        this.indent = indent;
    }

    private void write(String s) throws F1Exception {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new F1Exception((short) 12, e.getMessage());
        }
    }

    private static String escape(String s, boolean attribute) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                // A double quote needs escaping only in an attribute value, which is written
                // between double quotes.
                sb.append(attribute ? "&quot;" : "\"");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void closeTag() throws F1Exception {
        if (tagOpen) {
            write(">");
            tagOpen = false;
        }
    }

    private void newLine() throws F1Exception {
        if (indent) {
            write("\n");
            // Two spaces for each element still open.
            for (int i = 0; i < open.size(); i++)
                write("  ");
        }
    }

    public void startDocument() throws F1Exception {
        // Written with no line break; with indent the first element's newLine supplies it.
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public void startElement(String name) throws F1Exception {
        closeTag();
        newLine();
        write("<" + name);
        open.push(name);
        tagOpen = true;
        hasText = false;
    }

    public void addAttribute(String name, String value) throws F1Exception {
        // Only valid right after startElement, while its start tag is still open. A null value is
        // written as empty.
        write(" " + name + "=\"" + escape(value == null ? "" : value, true) + "\"");
    }

    public void addText(String text) throws F1Exception {
        closeTag();
        write(escape(text == null ? "" : text, false));
        hasText = true;
    }

    public void endElement() throws F1Exception {
        String name = (String) open.pop();
        if (tagOpen) {
            write("/>");
            tagOpen = false;
        } else {
            if (!hasText) {
                open.push(name);
                newLine();
                open.pop();
            }
            write("</" + name + ">");
        }
        hasText = false;
    }

    public void endDocument() throws F1Exception {
        // Closes the elements left open, innermost first.
        while (!open.isEmpty())
            endElement();
        if (indent)
            write("\n");
        try {
            out.flush();
        } catch (IOException e) {
            throw new F1Exception((short) 12, e.getMessage());
        }
    }
}
