package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/*
	This class supports methods for manipulating a list of character-delimited values. Null values
	in the list are not supported.
*/
class DelimitedList extends Obj
{
	char[] chars;
	char	delimiter;
	
	DelimitedList( char delim )
	{
		delimiter = delim;
	}

	DelimitedList( DelimitedList that )
	{
		if (that.chars != null)
		{
			chars = new char[that.chars.length];
			System.arraycopy(that.chars, 0, chars, 0, chars.length);
		}
		delimiter = that.delimiter;
	}

	void clear2()
	{
		chars = null;
	}

	/*
	 * Replace the item at 'index' with newItem.
	 */
	void replaceItem(int index, String newItem) throws F1Exception
	{
		// Replace is a remove followed by an insert, so it throws for any index the list does not
		// hold.
		removeItemAt(index);
		insertItemAt(index, newItem);
	}

	// Obtain the item at 'index', as a String
	String itemAt(int index) throws F1Exception
	{
		int start = itemStart(index);
		int length = itemLength(start);
		return new String(chars, start, length);
	}

	/*
	 * Append an item to the end of the list. This is just a special case of
	 * InsertItemAt.
	 */
	void appendItem(String item) throws F1Exception
	{
		insertItemAt(itemCount(), item);
	}

	// Insert the item as 'index'. The index must be valid.
	void insertItemAt(int index, String item) throws F1Exception
	{
		int count = itemCount();
		if (index < 0 || index > count)
			throwF1BadArgument();
		int srcLen = chars != null ? chars.length : 0;
		int start = index < count ? itemStart(index) : srcLen;
		// include delimiter on the destination (last) character if inserted as
		// the last item
		int len = item.length();
		// One delimiter slot is added only when the list already holds items. Example: "a;b" with
		// "x" inserted at 1 gives "a;x;b", 5 chars.
		char[] newChars = new char [srcLen + len + (count > 0 ? 1 : 0)];
		if (start > 0)
 			System.arraycopy(chars, 0, newChars, 0, start);
		int dest = start;
		// When appending to a non-empty list the delimiter goes in front of the item; for any
		// other position it goes after the item.
		if (count > 0 && index == count)
			newChars[dest++] = delimiter;
		item.getChars(0, len, newChars, dest);
		
		dest += len;
		if (index < count)
			newChars[dest++] = delimiter;
		// copy saved chars if needed
		if (srcLen > start)			
			System.arraycopy(chars, start, newChars, dest, srcLen - start);
		
		setChars( newChars );
	}

	// Remove the item at 'index'. The index must be valid.
	void removeItemAt(int index)
			  throws F1Exception
	{		
		int start = itemStart(index);
		int end = start;

		// remove starting delimiter if item is at end of list
		if (index != 0 && index == itemCount() - 1)
			--start;

		// end moves past the item's own delimiter, if any, so that delimiter is removed along with
		// the item.
		while (end < chars.length && chars[end++] != delimiter) { }

		char[] newStr = new char[chars.length - (end - start)];
		System.arraycopy(chars, 0, newStr, 0, start);
		System.arraycopy(chars, end, newStr, start, chars.length - end);

		setChars( newStr );
	}

	// an empty or null value clears the list
	void setText(String value)
	{
		// An empty string cannot stand for one empty item; it clears the list, so the count
		// becomes 0.
		if (value == null || value.length() == 0)
			clear2();
		else
		{
			setChars( value.toCharArray());
		}
	}

	String getText()
	{
		return chars != null ? new String( chars)
						: "";
	}

	int itemLength(int start)
	{
		int end = start;
		while (end < chars.length && chars[end] != delimiter)
			++end;
		return end - start;
	}

	// Obtain the start of the item at 'index'; 0 is the first element.
	int itemStart(int index) throws F1Exception
	{
		if (chars != null) 
		{ 
			int start = 0;
			int clen = chars.length;
			while (start < clen) 
			{
				if (index-- == 0)
					return start;
				while (start < clen && (chars[start++] != delimiter) )
					{ }
				// Handles a target right after a delimiter at the very end of the text; other
				// targets past the end fall through to the exception.
				if (index == 0 && chars[start - 1] == delimiter)
					return start;
			}
		}

		// Any index the list does not hold, including any index on a null list, raises
		// bad-argument error code 2.
		throw new F1Exception((short) 2);
	}

	// Obtain the number of items in the set of delimited values in text
	int itemCount()
	{
		int count = 0;
		
		if (chars != null) 
		{
			int start = 0;
			while (start < chars.length) 
			{
				++count;
				while (start < chars.length && chars[start++] != delimiter)
					{ }			
			}
		}
		
		return count;
	}

	void setChars( char[] buf )
	{
		chars = buf;
	}
}
