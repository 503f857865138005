package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.TextQueryReader;
import com.calnodor.util.Group;

import java.io.InputStream;

/**
 * PositionalText handler provides IO operations to process text files with positional data models.
 */
public class PositionalText extends Text {

	private int[] m_nDataPositions = null;

	public PositionalText(Group group) {
		this.group = group;
	}
	
	/** @return A array of integers specifying where the fields begin and end.
	 * @see #setDataPositions
	 */
	public int[] getDataPositions() {
		return m_nDataPositions;
	}

	public short getType()
	{
 		return kPositionalText;
	}
	
	
	/** Read data from a stream into a DataRange.
	 * @param qd The QueryMetaData object that describes the data
	 * @param is The stream that contains the data in positional-text format
	 * @param adapter CellAdapter
	 * @param ranges DataRange[]
	 * @throws Exception Any exception error.
	 */	
	public void refresh(QueryMetaData qd, InputStream is, CellAdapter adapter, DataRange [] ranges) throws Exception {

		RowSource rs = null;
 		rs = getRowSource(qd, is);
		refresh(qd, rs, adapter, ranges);
	}

	/** Set the field positions for positional fields.
	 * @param fieldPositions A array of integers specifying where the positions begin and end.
	 * @see #getDataPositions
	 */
	public void setDataPositions(int[] fieldPositions) {
		// setup for a quick sort across the data positions
		if (fieldPositions.length > 0) {
		 	// The caller's array is sorted in place before the sorted copy is kept.
		 	quickSort(fieldPositions, 0,fieldPositions.length - 1);
			m_nDataPositions = new int[fieldPositions.length];
			System.arraycopy(fieldPositions, 0, m_nDataPositions, 0, fieldPositions.length);
		}
	}

	public RowSource getRowSource(QueryMetaData qd, InputStream is) throws Exception {
		return new TextQueryReader(qd, is, codePage, m_nDataPositions, lineLimit, startRow);
	}	

	private int compare(int x, int y) {
		return (x < y) ? -1 : ((x > y) ? 1 : 0);
	}

	/**
	 * Sorts numbers between the two indices, both inclusive, in ascending order around the middle
	 * element.
	 */
	private void quickSort(int[] numbers, int array_size,int last) {
		int i = array_size;  // index of left-to-right scan
		int j = last;        // index of right-to-left scan
		int k = (array_size + last) / 2;
		int pivot_number = numbers[k];  // pivot_number = number being positioned
		int t;
	 
	 	do {
			while ((i < last) && (compare(numbers[i],pivot_number)<0))
				i++;
			while((j>array_size) && (compare(numbers[j],pivot_number)>0))
				j--;
			// Swapping equal elements too keeps the scans moving past runs of duplicates.
			if (i<=j) {
				t = numbers[i];
				numbers[i] = numbers[j];
				numbers[j] = t;
				i++;
				j--;
			}
		} while (i <= j);
	 
		if (array_size < j)
			quickSort(numbers,array_size,j);
		if (i < last)
			quickSort(numbers,i,last);
	}

}
