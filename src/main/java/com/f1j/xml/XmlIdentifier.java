package com.f1j.xml;

/**
 * XML names.
 */
public class XmlIdentifier {
    /**
     * s as a valid XML name: characters that may not stand in a name become '_', and a name that
     * would not start with a letter or '_' gets a '_' in front.
     */
    public static String makeValid(String s) {
        if (s == null || s.length() == 0)
            return "_";
        StringBuffer sb = new StringBuffer(s.length() + 1);
        char first = s.charAt(0);
        // A digit, '-' or '.' may follow the first character of a name but not begin it, so "1a"
        // becomes "_1a".
        if (!Character.isLetter(first) && first != '_')
            sb.append('_');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return sb.toString();
    }
}
