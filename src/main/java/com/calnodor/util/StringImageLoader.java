package com.calnodor.util;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Builds images from image file data stored in strings.
 */
public class StringImageLoader {
    /**
     * Creates and returns an instance of the Image class from the provided
     * String. A string whose first character is below 256 holds one byte per
     * character, with characters 19 to 23 standing for the bytes 0x00, 0x80,
     * 0xC0, 0xF9 and 0xFF; otherwise each character holds two bytes, low
     * byte first.
     * @param theData String the data used to create the image.
     * @return is the image
     */
    public static Image createImage(String theData) {
	byte brr[];
	if (theData.charAt(0) >= 256) {
	    int len = theData.length();
	    brr = new byte[2 * len];
	    int k = 0;
	    for (int i = 0; i < len; i++) {
		char r = theData.charAt(i);
		brr[k++] = (byte) (r & 0xff);
		brr[k++] = (byte) ((r & 0xff00) >> 8);
	    }
	} else {
	    brr = new byte[theData.length()];
	    for (int i = 0; i < brr.length; i++) {
		int b = theData.charAt(i);
		switch (b) {
		case 19:
		    b = 0x00;
		    break;
		case 20:
		    b = 0x80;
		    break;
		case 21:
		    b = 0xC0;
		    break;
		case 22:
		    b = 0xF9;
		    break;
		case 23:
		    b = 0xFF;
		}
		brr[i] = (byte) b;
	    }
	}
	return Toolkit.getDefaultToolkit().createImage(brr);
    }
}
