/*
 * Buffers characters and returns a copy with a default namespace declaration inserted into the
 * first start tag and a line separator placed between each adjacent closing and opening angle
 * bracket.
 */
package com.f1j.data.adapter;

import java.io.CharArrayWriter;

class NamespaceCharWriter extends CharArrayWriter {

	private static final String NAMESPACE = " xmlns=\"http://www.vendor.example/drml\"";

	public synchronized char[] toCharArrayWithNamespace() {
		final char END = '>';
		final char BEGIN = '<';
		final char[] separator = System.getProperty("line.separator").toCharArray();
		int resultLength = 0;
		int added = 0;
		int bufLength = count - 1;
		
		//find extra length needed for separators
		for (int i = 0; i < bufLength; i++) {
			if (buf[i] == END && buf[i + 1] == BEGIN) {
				resultLength = resultLength + separator.length;
			}
		}
		char[] result = new char[resultLength + count + NAMESPACE.length()];
		
		//build result and add namespace
		int current = 0;
		for (int i = 0; i < bufLength; i++) {
			// Skips a '>' that ends a processing instruction such as the XML declaration, so the
			// namespace goes just before the '>' of the first element tag; the added flag ensures
			// it is inserted once.
			if (i > 1 && buf[i] == END && buf[i - 1] != '?' && added == 0) {
				for (int j = 0; j < NAMESPACE.length(); j++) {
					result[current++] = NAMESPACE.charAt(j);
				}
				added = 1;
			}

			result[current++] = buf[i];

			if (buf[i] == END && buf[i + 1] == BEGIN) {
				for (int j = 0; j < separator.length; j++) {
					result[current++] = separator[j];
				}
			}
		}
		//append last character
		result[current++] = buf[bufLength];
		
		return result;
	}
}
