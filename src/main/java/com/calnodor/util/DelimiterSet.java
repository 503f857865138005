package com.calnodor.util;

/**
 * Class   DelimiterSet   A set of delimiter characters held in a string.
 */
public class DelimiterSet {
      	  private String text = "";

/**
 * Default constructor
 */
public DelimiterSet() {
    	text = new String ("");
    }
       

/**
 * Create a DelimiterSet with a single character as start character
 */
public DelimiterSet(char c) {
  	 char[] chars = new char[1];
  	 chars[0] = c;
  	 text = new String(chars);
   }


/**
 *  Create a DelimiterSet with the specified character set
 */
public DelimiterSet(String text) {
    	 this.text = text;
}
    
/**
 * Add a character if it does not already exist
 */
public void addChar(char c) {
  	 if(this.text.indexOf(c) == -1) {
   		  char[] chars = new char[1];
    	    chars[0] = c;
           String temp = new String(chars);
   		    text = text + temp;
   	}
}
/**
 * Append the characters of a string to the set
 */
 public void append(String chars) {
 	 text = text + chars;
}

/**
 * Test whether a character is contained in the DelimiterSet
 */
public boolean contains(char c) {
	if(this.text.indexOf (c) == -1)  return false;
 	else    return true;
}

/**
 * Remove a character if it exists
 * 
 */
public void removeChar(char c) {
	int idx = this.text.indexOf (c);
	int len = this.text.length();
	if(idx != -1) {
		if (len == 1) {  //removing from a single character string
			this.text = "";
		} else if (idx == 0) { //removing character at the begining of the string.
			text = text.substring (1, len);
		} else if (idx == (len - 1)) {//removing end character
			text = text.substring (0, len-1);
		} else {
		    text = text.substring (0, idx) + text.substring (idx + 1, len);
	    }
   }
 }
 
 /**
  * Clear the character set
  */
 public void clear() {
     this.text = "";
 }

/**
 * Check whether delimiter set is empty.
 */
public boolean isEmpty() {
	return (this.text.length() == 0);
}

/**
 * To string
 */
public String toString() {
    return text;
}

public void add(char c) {
    addChar(c);
}

public void add(String s) {
    append(s);
}

public void addAll(String s) {
    append(s);
}

public void remove(char c) {
    removeChar(c);
}
}
