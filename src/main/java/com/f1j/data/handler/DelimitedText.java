package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.DelimitedRowSource;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.calnodor.util.DelimiterSet;
import com.calnodor.util.Group;

import java.io.InputStream;

/**
 * DelimitedText handler provides io operations for processing delimited text files.
 */
public class DelimitedText extends Text {
	private DelimiterSet m_DelimiterSet = new DelimiterSet('\t');
	private boolean m_bTreatConsecutiveDelimitersAsOne = false;
	/**
	 * Zero means no text qualifier character is set.
	 */
	private char   m_cTextQualifierCharacter = (char)0;
	
	public DelimitedText(Group group) {
		this.group = group;
	}
	
	public short getType()
	{
 		return kDelimitedText;
	}

	/** 
	 * Get the delimiter character.
	 * @see #setDelimiter
	 */
	public char getDelimiter() {
		// Returns only the first character of the set; a set built from several delimiters reports
		// just one here.
		return m_DelimiterSet.toString().charAt(0);
	}

	/** 
	 * Get the delimiter characters.
	 * @see #setDelimiters
	 * @return String
	 */
	public String getDelimiters() {
		return m_DelimiterSet.toString();
	}

	/** 
	 * @return char
	 * @see #setTextQualifier
	 */
	public char getTextQualifier() {
		return m_cTextQualifierCharacter;
	}

	/** 
	 * @return true if runs of delimiters should be collapsed to one.
	 * @see #setTreatConsecutiveDelimitersAsOne
	 */
	public boolean isTreatConsecutiveDelimitersAsOne() {
		return m_bTreatConsecutiveDelimitersAsOne;
	}


	/** 
	 * Read data from a stream into a DataRange.
	 * @param qd QueryMetaData
	 * @param is InputStream
	 * @param adapter CellAdapter
	 * @param ranges DataRange[]
	 * @throws Exception Any exception
	 */
	public void refresh(QueryMetaData qd, 
							 InputStream is,
							 CellAdapter adapter,
							 DataRange[] ranges /* range info */
							) throws Exception {

		RowSource rs = null;
				
		rs = getRowSource(qd, is);
		refresh(qd, rs, adapter, ranges);

	}

	/**
	 * Captures the current settings at call time; later setter calls do not affect a row source
	 * already created.
	 */
	public RowSource getRowSource(QueryMetaData qd, InputStream is) throws Exception {
		return new DelimitedRowSource(qd, is, codePage, m_DelimiterSet, m_bTreatConsecutiveDelimitersAsOne, m_cTextQualifierCharacter, lineLimit, startRow);
	}		

	/** Set the delimiter character.  The data will be separated into cells using this character.
	 * @param c char
 	 * @see #getDelimiter
	 */
	public void setDelimiter(char c) {
		StringBuffer sb = new StringBuffer(1);
		sb.append(c);
		setDelimiters(sb.toString());		
	}

	/** 
	 * Set the delimiter characters.  The data will be separated into cells along any of these characters.
	 * @param delimiters String 
	 * @see #getDelimiters
	 */
	public void setDelimiters(String delimiters) {
		// A null string leaves the current delimiters unchanged rather than clearing them.
		if (delimiters == null)
			return;
		
		// Clearing first makes the new string replace the set instead of adding to it.
		m_DelimiterSet.clear();
		m_DelimiterSet.add(delimiters);
	}

	/** 
	  * Set to true if runs of delimiters should be collapsed to one.
	  * @see #isTreatConsecutiveDelimitersAsOne
	  */
	public void setTreatConsecutiveDelimitersAsOne(boolean c) {
		m_bTreatConsecutiveDelimitersAsOne = c;
	}

	/** 
	 * Set the text qualifier character.
	 * @see #getTextQualifier
	 */
	 public void setTextQualifier(char c) {
		 m_cTextQualifierCharacter = c;
	 }

}
