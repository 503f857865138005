/*
 * Splits lines of text into fixed-width columns for the query reader. tokens holds the column
 * start positions in bytes; in encodings other than the three named below, a character with a
 * non-zero high byte counts as two. Each next call skips lines before startRow, reads one line,
 * hands each column to addValue after resetRow, pads missing columns with empty values, and
 * returns whether a line was taken.
 */
package com.f1j.data.query;

import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import java.io.InputStream;

public class TextQueryReader extends QueryReader {
    private final TextBuffer buf = new TextBuffer();
    private int maxRows = -1;
    private int startRow = 0;
    private int row = 1; //one based

    private int[] tokens = null;
    private final boolean unicode;

    private int token;
    private boolean skip_byte;    


    public TextQueryReader(QueryMetaData qmd, InputStream source, short encoding, int [] tokens, int maxrows, int minrows) {
        super(qmd, encoding, source);

        this.tokens = tokens; 
        maxRows = maxrows;
        startRow = minrows;

        // encodings whose characters are not counted as two bytes
        unicode = encoding == 1201 || encoding == 1200 || encoding == -535;
    }    

    public boolean next() throws F1Exception { //read a row of data
        char c;
        boolean finished = false;
        boolean line_break = false;
        int bytes = 0; //number of bytes returned so far

    
        buf.clear();
            
        if(row > 0)
            while (true) {  // ignore empty lines.
                c = super.parser.readChar();
                if (c != '\r' && c != '\n') 
                    break;
            }
        else
            c = super.parser.readChar();

        // A boundary at position 0 is passed over at once, because matchColumn never matches
        // position 0.
        token = (tokens.length == 0)? 0 : ((tokens[0] == 0)? 1 : 0);
        skip_byte = false;
        
        // Example: startRow 2 and maxRows 3 let rows 1 to 4 pass this test; row 1 is read and
        // dropped, and rows 2 to 4 are returned by successive calls. A maxRows of -1 sets no cap.
        while (!finished && c != '\0' && (maxRows == -1 || (maxRows != -1 && row < (maxRows + startRow)))) {
            token = (tokens.length == 0)? 0 : ((tokens[0] == 0)? 1 : 0);
            skip_byte = false;
            if (startRow <= row) 
                resetRow();
                         
            while (!line_break) {
                if (c == '\r' || c == '\n' || c == '\0') { //linebreak or eof
                    line_break = true;
                } 
                // The boundary test runs before c is appended, so the character at byte position
                // tokens[token] opens the next column; for example, tokens {0,3} puts bytes 0 to 2
                // in the first value.
                if (line_break || matchColumn(bytes)) {
                    if (startRow <= row) 
                        addValue(buf.toString());
                    buf.clear();
                }
                if (!line_break) {
                    buf.appendChar(c); 
                    skip_byte = false;
                    if (!unicode) {
                        skip_byte = (c & 0xff00) != 0;
                    }
                    //byte count
                    if (skip_byte)
                        bytes++;
                    bytes++;
                }
                if (c != '\0' && !line_break) {
                    c = super.parser.readChar();
                }
            } //pumped out a record

            if (startRow <= row) 
                finished = true; 
            else {
                // row skipped..
                while(true) {  // ignore empty lines.
                    c = super.parser.readChar();
                    if (c != '\r' && c != '\n') 
                        break;
                }
            }
            
            row++;
            line_break = false;
            bytes = 0; 
           
        }
        // fill the remaining columns with empty cells
        while (token++ < tokens.length) {
            addValue("");
        }

        return finished;
    }

    private boolean matchColumn(int pos) { //returns true if position is a column start or end
        // A boundary that falls inside a two-byte character, at pos-1, still splits there.
        if (pos > 0 && token < tokens.length && (pos == tokens[token] || (skip_byte && (pos-1 == tokens[token])))) {
            token++;
            return true;        
        }
        else
            return false;
    }

}
