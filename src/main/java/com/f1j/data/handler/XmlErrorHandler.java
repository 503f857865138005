package com.f1j.data.handler;

import com.calnodor.util.CodeMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors of a validating parse. report() adds one message per error to the
 * message list, with the text of the line it was found on.
 */
public class XmlErrorHandler implements ErrorHandler {

	private final Vector messages;
	private final Vector errors = new Vector();

	public XmlErrorHandler(Vector messages) {
		this.messages = messages;
	}

	/**
	 * Warnings are ignored and never reported.
	 */
	public void warning(SAXParseException e) {
	}

	public void error(SAXParseException e) {
		errors.addElement(e);
	}

	public void fatalError(SAXParseException e) {
		errors.addElement(e);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public void report(InputStream is) {
		// Decodes with the platform's default charset.
		report(is == null ? null : new InputStreamReader(is));
	}

	/**
	 * Adds the recorded errors to the messages, reading the lines of the document from the
	 * reader, which must start at the beginning of the parsed text.
	 */
	public void report(Reader reader) {
		Vector lines = new Vector();
		if (reader != null) {
			try {
				BufferedReader in = new BufferedReader(reader);
				String line;
				while ((line = in.readLine()) != null)
					lines.addElement(line);
			} catch (IOException e) {
			}
		}
		for (int i = 0; i < errors.size(); i++) {
			SAXParseException e = (SAXParseException) errors.elementAt(i);
			StringBuffer text = new StringBuffer();
			// Each message reads as "line:column message [line text]".
			text.append(e.getLineNumber()).append(':').append(e.getColumnNumber()).append(' ');
			text.append(e.getMessage());
			// SAX line numbers start at 1; an unknown line, or one past the read text, gets no
			// line text.
			int n = e.getLineNumber() - 1;
			if (n >= 0 && n < lines.size())
				text.append(" [").append(((String) lines.elementAt(n)).trim()).append(']');
			messages.addElement(new CodeMessage((short) 4, text.toString()));
		}
		// Cleared so a second report does not repeat the same errors.
		errors.removeAllElements();
	}
}
