/*
 * Keeps a list of conditional formats together with a region and fill bounds. setFormats stores
 * clones of the given formats and recomputes hasType2Format, and copy reuses it after copying the
 * region and bounds. formats stays null until setFormats or copy has run, so the count, lookup,
 * comparison and marking methods need one of those called first.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.paint.Rgn;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * Groups a set of conditional formats together with a region.
 */

public class ConditionalFormatSet extends Obj
{
	public Bounds fillInfo = new Bounds();

	public Rgn region = new Rgn();

	// Whether any format is of type 2.
	//
	boolean hasType2Format;

	ConditionalFormat[] formats;

	ConditionalFormatSet()
	{
	}

	public Obj clone( CopyInfo copyInfo )
			throws F1Exception
	{
		ConditionalFormatSet clone = new ConditionalFormatSet();

		clone.copy( this, copyInfo );
		return clone;
	}

	public void copy( Obj obj, CopyInfo copyInfo )
			throws F1Exception
	{
		// Both casts throw ClassCastException unless the arguments are a ConditionalFormatSet and
		// a CopyContext.
		ConditionalFormatSet source = (ConditionalFormatSet)obj;
		CopyContext context = (CopyContext)copyInfo;

		hasType2Format = source.hasType2Format;
		fillInfo.copyFrom( source.fillInfo );
		region.copy( source.region );

		setFormats( source.formats, context );
	}

	public boolean equalsFormats( ConditionalFormat[] newFormats )
	{
		ConditionalFormat newFormat, oldFormat;

		// Compare the first three formats.  Two present formats must be
		// "equals()"; a format present on only one side must be empty.
		//
		for( int i = 0; i < 3; i++ )
		{
			// A position past either array's end counts as null. For example, two arrays of
			// lengths 2 and 3 compare equal when their first two entries match and the third entry
			// is empty. Entries from index 3 on are never compared.
			newFormat = ( i < newFormats.length ) ? newFormats[i] : null;
			oldFormat = ( i < formats.length ) ? formats[i] : null;

			if( newFormat != null
				&& oldFormat != null )
			{
				if( newFormat.equals( oldFormat ) == false )
				{
					return false;
				}
			}
			else if( ( newFormat != null && !newFormat.isEmpty() )
				|| ( oldFormat != null && !oldFormat.isEmpty() ) )
			{
				return false;
			}
		}

		return true;
	}

	public String toString()
	{
		return super.toString();
	}

	public void markFormulasAsUsed()
	{
		for( int i = formats.length; i-- > 0; )
		{
			formats[i].setFormulasAsUsed();
		}
	}

	public int getFormatCount()
	{
		return formats.length;
	}

	public ConditionalFormat getFormat( int index )
	{
		return formats[index];
	}

	public void setFormats( ConditionalFormat[] newFormats, CopyContext loadState )
	{
		// Resetting the flag keeps a type-2 result from an earlier call from surviving. newFormats
		// and each of its entries must be non-null.
		formats = new ConditionalFormat[newFormats.length];
		hasType2Format = false;

		for( int i = 0; i < newFormats.length; i++ )
		{
			ConditionalFormat newFormat = newFormats[i];

			if( newFormat.getType() == 2 )
			{
				hasType2Format = true;
			}

			formats[i] = (ConditionalFormat)newFormat.clone( loadState );
		}
	}

}
