package com.calnodor.util;

/**
 * The <b>TextTokens</b> class extracts tokens from a text source.
 */
public class TextTokens extends Obj
{
	public CharWeight source;
	public char[] chars = null;
	WeightTable weights;

	/**
	 * Releases key references.
	 */
	public void clear()
	{
		chars = null;
	}

	/**
	 * Tests if the token at the given index matches the given text.
	 */
	public boolean matchesAt(TextBuffer tokens, int at) throws F1Exception
	{
		// Compares the lengths first, then the characters from last to first.
		int i = tokenStart(at), n = tokenLength(i);
		if (tokens.length() != n)
			return false; // different length
		while (--n >= 0) // chars same ?
		{
			if (tokens.charAt(n) != chars[i + n])
				return false;
		}
		return true;
	}

	public String tokenAt(int at) throws F1Exception
	{
		int i = tokenStart(at), n = tokenLength(i);
		return new String(chars, i, n);
	}

	public int tokenLength(int i)
	{
		int n = i;
		// A token ends at the next character whose parse weight equals source.weight, or at the
		// end of chars.
		for (; n < chars.length && weights.getParseWeight(chars[n]) != source.weight; n++)
			;
		return n - i;
	}

	/**
	 * Returns the index of the at-th token.
	 */
	public int tokenStart(int at) throws F1Exception
	{
		// Token 0 always starts at index 0. With ',' as the separator, "a,b" gives tokenStart(1) =
		// 2 and tokenLength(2) = 1.
		if (chars != null)
			for (int i = 0; i < chars.length;)
			{
				if (at-- == 0)
					return i; // at 1st ?
				while (i < chars.length && weights.getParseWeight(chars[i++]) != source.weight)
					;
				if (at == 0 && i < chars.length)
					return i;
			}
		// Thrown when chars is null or the requested token is not reached.
		throw new F1Exception((short)2);
	}

	/**
	 * Returns the number of tokens.
	 */
	public int countTokens()
	{
		int n = 0;
		// A trailing separator adds no empty token. "a," counts 1, "a,b" counts 2, and null chars
		// counts 0.
		if (chars != null)
			for (int i = 0; i < chars.length; n++)
			{
				while (i < chars.length && weights.getParseWeight(chars[i++]) != source.weight)
					;
			}
		return n;
	}

	public TextTokens(WeightTable weights1, CharWeight weight)
	{
		weights = weights1;
		source = weight;
	}

	public void setChars(char[] chars1)
	{
		chars = chars1;
	}

	public void setText(String string)
	{
		// Empty text clears chars, so countTokens returns 0 and tokenStart throws.
		if (string == null || string.length() == 0)
			clear();
		else setChars(string.toCharArray());
	}
}
