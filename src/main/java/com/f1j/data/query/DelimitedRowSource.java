package com.f1j.data.query;

import com.calnodor.util.F1Exception;
import com.calnodor.util.DelimiterSet;
import com.calnodor.util.TextBuffer;

import java.io.InputStream;

/**
 * Read CSV/tab delimited query data from a stream
 *  
 */
public class DelimitedRowSource extends QueryReader
{

  private TextBuffer buffer = new TextBuffer();

  private DelimiterSet tokenizer;
  private boolean trimFields;
  private char quoteChar;
  private int rowNumber;

  private int rowLimit = -1;
  private int skipRows = 0;

  private StringBuffer rawText = null;

  public DelimitedRowSource(QueryMetaData metaData, InputStream in,
    short encoding, DelimiterSet tokens, boolean trimFields, char quoteChar,
    int rowLimit, int skipRows)
  {
    super(metaData, encoding, in);
    tokenizer = tokens;
    // Rows are numbered from 1, and a row is returned only once rowNumber reaches skipRows, so
    // skipRows 3 drops two rows.
    rowNumber = 1;
    this.trimFields = trimFields;
    this.quoteChar = quoteChar;
    this.rowLimit = rowLimit;
    this.skipRows = skipRows;
  }

  public boolean next() throws F1Exception
  {
    char lastC = 0;
    int fields = 0;
    char currentC = 0;

    /*
     * If we're in the middle of a quoted token (where we've seen a quote
     * and must not break tokens at tab or EOL) then set flag... 
     */
    boolean inQuote = false;
    /*
     * set rowFound once a row past the skipped rows has been read
     */
    boolean rowFound = false;
    /*
     * remove any pre-existing tokens
     */
    buffer.clear();

    /*
     * clear out optional empty lines
     */
    if (rowNumber > 0)
    {
      do
      {
        // Runs of CR and LF before a row are skipped, so CRLF endings and blank lines give no
        // empty rows.
        currentC = super.parser.readChar();
      }
      while (currentC == '\r' || currentC == '\n');
    }
    else
    {
      currentC = super.parser.readChar();
    }

    /*
     * read until a row is found, EOF is reached or the row limit is hit
     */
    while (!(rowFound) && currentC != 0 && 
           (rowLimit == -1 || (rowLimit != -1 && rowNumber < (rowLimit + skipRows))))
    {
      // A char of 0 means end of input, so an embedded NUL also ends the data. With rowLimit 5 and
      // skipRows 3, reading stops once rowNumber reaches 8, so rows 3 to 7 are returned.
      if(rawText != null) rawText.append(currentC);
      
      if (skipRows <= rowNumber)
        resetRow();
      boolean endOfLine = false;
      while (!endOfLine)
      {
        /*
         * If we get an EOL (including the case where we find EOF at the
         * end) then grab the last value and indicate that we're done with
         * this
         */
        if (currentC == '\r' || currentC == '\n'  || currentC == 0)
        {
          // An EOL ends the row even inside quotes, so quoted values cannot span lines.
          endOfLine = true;
        }
        
        /*
         * If we find a quote flag the start/end of a quoted string
         */
        if (currentC == quoteChar && currentC != 0)
        {
          // The quote char is never kept, so a doubled quote adds nothing: "say ""hi""" reads as
          // say hi. A quoteChar of 0 disables quoting.
          if (inQuote == false)
          {
            inQuote = true;
          }
          else
          {
            inQuote = false;
          }
        }
        /*
         * otherwise, take the buffer as a value when we see any
         * of the delimiters outside of quotes, or at the end of the line
         */
        else if (!inQuote && 
        		 //If I'm not in quotes && if I'm trimming & if I had a delimiter already
        		 this.trimFields && tokenizer.contains(currentC) && tokenizer.contains(lastC))
        {
        	//just don't append 
        }
        else if ((tokenizer.contains(currentC) && inQuote == false) ||
                  endOfLine)
        {
          // With trimFields, a delimiter right after another outside quotes is dropped, so a,,,b
          // yields a and b. Otherwise each delimiter closes a value.
          if (skipRows <= rowNumber)
          {
            addValue(buffer.toString());
          }
          buffer.clear();
          fields++;
        }
        else
        {
          buffer.appendChar(currentC);
        }

        /*
         * remember the last character so we can check for "C,,,C" pattern
         */
        lastC = currentC;

        /*
         * go to the next character
         */
        if (currentC != 0 && !endOfLine)
        {
          currentC = super.parser.readChar();
        }
      }
      if (skipRows <= rowNumber)
      {
        rowFound = true;
      }
      else
      {
        /*
         * clear out optional empty lines
         */
        do
        {
          // After a skipped row, blank lines are consumed so the loop resumes at the next row's
          // first char.
          currentC = super.parser.readChar();
        }
        while (currentC == '\r' || currentC == '\n');
      }

      rowNumber++;
      endOfLine = false;
      inQuote = false;
    }

    return rowFound;
  }
}
