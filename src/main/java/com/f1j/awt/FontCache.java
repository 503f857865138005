/*
 * Caches fonts with their metrics in an array of sixteen entries ordered from most to least
 * recently used, keyed by name, pixel size, bold and italic.
 */
package com.f1j.awt;

import com.calnodor.util.Obj;

import java.awt.Font;
import java.awt.Toolkit;

public class FontCache extends Obj
{
	// A FontCache maintains a cache of awt.Font objects.
	// KnownBugs: Not multithread safe. Cache is not Locale sensitive.

	FontEntry entries[] = new FontEntry[16];

	int lastUsed = -1;

	int size = 0;

	public FontEntry getFont(String name, int size, boolean bold, boolean italic)
	{
		for (int j = 0; j < this.size; ++j)
		{
			FontEntry entry = entries[j];

			if ((size == entry.size) && (bold == entry.bold) && (italic == entry.italic) && name.equals(entry.name))
			{
				// A hit moves to the front: when found at index 3, entries 0 to 2 shift up one
				// place and it becomes entry 0.
				for (int k = j; k-- > 0;)
					entries[k + 1] = entries[k];

				entries[0] = entry;
				return entry;
			}
		}
		FontEntry entry;
		// Once all sixteen slots are used, the last, least recently used entry is reused and
		// rebuilt for the new key.
		if (this.size < entries.length)
		{
			entry = new FontEntry();
			++this.size;
		}
		else
			entry = entries[this.size - 1];
		for (int j = this.size - 1; j-- > 0;)
			entries[j + 1] = entries[j];
		entries[0] = entry;
		entry.name = name;
		entry.size = size;
		entry.bold = bold;
		entry.italic = italic;
		int attrs = 0;

		if (bold)
			attrs |= Font.BOLD;
		if (italic)
			attrs |= Font.ITALIC;
		entry.font = new Font(name, attrs, size);
		entry.metrics = Toolkit.getDefaultToolkit().getFontMetrics(entry.font);
		return entry;
	}
}
