package com.f1j.data.handler;

import com.calnodor.util.F1Exception;
import com.f1j.xml.SaxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes the events of a SAX parser on to a SaxHandler: each element start is followed by one
 * attribute call per attribute.
 */
public class SaxAdapter extends DefaultHandler {

	private final SaxHandler listener;

	public SaxAdapter(SaxHandler listener) {
		this.listener = listener;
	}

	public void startDocument() throws SAXException {
		try {
			listener.startDocument();
		} catch (F1Exception e) {
			// Wrapped so the error can pass through the SAX parser to its caller as the cause.
			throw new SAXException(e);
		}
	}

	public void endDocument() throws SAXException {
		try {
			listener.endDocument();
		} catch (F1Exception e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			// Only the qualified name is passed on; the namespace URI and local name are dropped.
			listener.startElement(qName);
			for (int i = 0; i < attributes.getLength(); i++)
				listener.attribute(attributes.getQName(i), attributes.getValue(i));
		} catch (F1Exception e) {
			throw new SAXException(e);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			listener.endElement();
		} catch (F1Exception e) {
			throw new SAXException(e);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			// A parser may split one run of text over several calls, so the listener can receive
			// text in pieces.
			listener.text(new String(ch, start, length));
		} catch (F1Exception e) {
			throw new SAXException(e);
		}
	}
}
