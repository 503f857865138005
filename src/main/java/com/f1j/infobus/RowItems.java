/*
 * Binds an InfoBus scrollable rowset to a sheet range in both directions. displayData copies each
 * rowset row into consecutive sheet rows, one sheet column per field, and then caches the range's
 * values in a FormulaCells. Once attachListener has registered the recalc listener, each finished
 * recalculation calls syncRowset, which compares the sheet against that cache and writes changed
 * cells back to the rowset, adding or deleting rows when the range's height changed. syncRowset
 * and writeRows use range and sheet, which only displayData sets, so displayData must run first.
 */
package com.f1j.infobus;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookListener;
import com.f1j.spreadsheet.BookViewListener;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import java.sql.SQLException;

import javax.infobus.ColumnNotFoundException;
import javax.infobus.DataItem;
import javax.infobus.DbAccess;
import javax.infobus.DuplicateColumnException;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusEventListener;
import javax.infobus.RowsetAccess;
import javax.infobus.RowsetValidationException;
import javax.infobus.ScrollableRowsetAccess;

class RowItems implements DataItem {

   ScrollableRowsetAccess 	rowset;
   SheetImpl 			sheet;
   BookImpl 			book;
   String			name;
   String			formula;
   FormulaCells			formulaState = new FormulaCells();
   NameExpression		range;
   InfoBusBook			busBook;
   InfoBus			bus;
   /**
    * Both buffers are static, so every instance shares them; matchesCell and writeCell clear and
    * refill cellBuffer on each call, and writeCell reuses textBuffer.
    */
   static Cell			cellBuffer = new Cell();
   static TextBuffer		textBuffer = new TextBuffer();
   RowRecalcListener		listener = new RowRecalcListener();
   /**
    * Only the value 1 lets syncRowset write back to the rowset; any other value keeps the binding
    * read-only.
    */
   int				updateMode;


   public RowItems(ScrollableRowsetAccess row, String name, String formula, int update, InfoBusBook busBook, InfoBus bus) {
   
      rowset = row;
      this.name = name;
      this.formula = formula;
      this.bus = bus;
      this.busBook = busBook;
      this.book = (BookImpl)busBook.getBook();
      this.updateMode = update;
   }
   

   protected void displayData(NameExpression ofRange, String formula ) throws RowsetValidationException, SQLException, DuplicateColumnException, ColumnNotFoundException  {
 	  			
      range = ofRange;
      sheet = ofRange.sheet;
      // Rowset row n lands on sheet row top + n - 1 and field k on sheet column left + k - 1; e.g.
      // top 4 and left 2 put field 2 of the third row at row 6, column 3.
      int aktRow = ofRange.rangeAt(0).getTop();
      int lastRow = ofRange.rangeAt(0).getBottom();
      int startRow = 1;

      // Holding the rowset's monitor keeps other code that synchronizes on it, such as syncRowset
      // and writeRows, from moving its cursor during this walk from first().
      synchronized(rowset) {
      	 rowset.first();
       	 do {
            int aktCol = ofRange.rangeAt(0).getLeft();
	          int columns = rowset.getColumnCount();
	          
            for (int col = 1; col <= columns; col++) {
 					// A field that is not ImmediateAccess stops the fill at once, and formulaState
 					// then gets no fresh cache.
 					if (fillCell(col,aktRow,aktCol++) == false) {
 						return;
 					}
 			}
         aktRow++;
      } while (rowset.next());
      }
      // The cache is taken after the fill, so the next syncRowset treats only later edits as
      // changes.
      formulaState.setFormula(sheet, formula);			
   }
	
   public void attachListener() {
   
      book.addBookListener(listener);
   
   }

   public void detachListener() {
   
      book.removeBookListener(listener);
   
   }	

   /**
    * Writes one rowset field of the current row into one sheet cell, choosing the setter by the
    * column's SQL type. It returns false only when the field is not ImmediateAccess; an
    * unsupported type is printed and still returns true, so the remaining fields are filled.
    */
   synchronized boolean fillCell(int column, int row, int col) throws DuplicateColumnException, ColumnNotFoundException, SQLException {
   
      // Get all the info about access
      int currentColumn = column;
      Object item = rowset.getColumnItem(column);
     
      if (!(item instanceof ImmediateAccess)){
   
         return false;
      }
      else {
   
         TextBuffer tb = new TextBuffer();
         int dbls = 0;
         try {	
	    int Type = rowset.getColumnDatatypeNumber(column); 
	    ImmediateAccess immed = (ImmediateAccess)item;
	    switch (Type) {
               case java.sql.Types.VARCHAR :
                 	sheet.setText(row,col,immed.getValueAsString());
		 	break;
               case java.sql.Types.CHAR :
                    sheet.setText(row,col,immed.getValueAsString());
		 	break;
               case java.sql.Types.LONGVARCHAR :
                 	sheet.setText(row,col,immed.getValueAsString());
		 	break;
               case java.sql.Types.BIT :
                    sheet.setText(row,col,immed.getValueAsString());
 		    break;
               case java.sql.Types.TINYINT :
 		    immed.getValueAsObject();
		    // Numeric columns must yield a java.lang.Number; a null value leaves the sheet cell as
		    // it was.
		    if (immed.getValueAsObject() != null)
  			sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.SMALLINT :
 		    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
  			sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.INTEGER :
  		    immed.getValueAsObject();
 		    if (immed.getValueAsObject() != null)
  		    	sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.BIGINT :
 		    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
 			sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.NUMERIC :
 		    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
 			sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.DECIMAL :
 		    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
 			sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.FLOAT :
 		    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
 		    	sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.REAL :
                    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
  		    	sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.DOUBLE :
 		    immed.getValueAsObject();
		    if (immed.getValueAsObject() != null)
  		    	sheet.setNumber(row, col, ((java.lang.Number)immed.getValueAsObject()).doubleValue());
		    break;
               case java.sql.Types.DATE :
                    
                    tb.clear();
                    tb.appendString(immed.getValueAsString());
		    sheet.setEntry(row, col, tb.toString());
                    break;
               case java.sql.Types.TIME :
                    tb.clear();
                    tb.appendString(immed.getValueAsString());
		    sheet.setEntry(row, col, tb.toString());
                    break;
               case java.sql.Types.TIMESTAMP :
                    tb.clear();
                    tb.appendString(immed.getValueAsString());
		    sheet.setEntry(row, col, tb.toString());
                    break;
               default :
		    // The exception is caught just below, so an unknown type only skips this field.
		    throw new F1Exception((short) 48);
         
            }
         
         }
         catch(F1Exception e) {
         
            System.out.println("Unsupported SQL Type. Unable to display data in field " + currentColumn);
   
         }
      }
      return true;
   
   }

   /**
    * Runs after each uncancelled recalc. It takes the book lock and then the rowset monitor, and
    * releases the lock in finally even when a rowset call throws. Write-back needs update mode 1
    * and at least one of update, insert or delete rights.
    */
   void syncRowset() throws RowsetValidationException, SQLException {
    
      book.getLock();

      synchronized(rowset) {   
         try {
	    if (updateMode == 1 && (rowset.canUpdate() || rowset.canInsert() || rowset.canDelete())){
            
	       // When the shape is unchanged, every changed cell is written back.
	       if (formulaState.sizeMatches(sheet, range)){    	   
                  if (!formulaState.valuesMatch(range, sheet)) {
                
		     writeRows(false);
	             
                  }
              }		
	      else {
        	              
		     // A taller range means rows were added: e.g. a cache of 3 rows and a range of 5 rows
		     // gives i = 1 and 2, so two newRow calls before writeRows.
		     if (formulaState.cells.getRows() < range.rangeAt(0).getRowCount()) {
              		     
			// Without insert rights the extra sheet rows are neither written nor re-cached.
			if (rowset.canInsert()) {
			   
                     	 	for (int i = 1; i < (range.rangeAt(0).getRowCount() - formulaState.cells.getRows() + 1); i++) {
                        	 
				    rowset.newRow();
		       		}
                        	 
			    writeRows(false);	
                    			 
                	}
             	     }
             	     else{
             		  // A shorter range drops the surplus: a cache of 5 rows and a range of 3 rows
             		  // gives two deleteRow calls.
             		  if (rowset.canDelete()){ 
             		    
			      for (int i = 1; i < formulaState.cells.getRows() - range.rangeAt(0).getRowCount() +1; i++) {
		       	 		 
				  rowset.deleteRow();
		       		}
		       	                 	    
                     		writeRows(false);
                 	  }
              	     }      
          	   
             }
	 }
        }
        finally {
                        
           book.releaseLock();
        }
     }
   }	
	
   /**
    * Walks the range row by row from the rowset's first row, writing each cell that differs from
    * the cache into its field, each write in its own transaction when the rowset's DbAccess
    * supports one. Afterwards it moves the cursor back to where it started and re-caches the
    * range, so the next compare starts from what was written. With isModified true it stops after
    * the first written cell.
    */
   synchronized void writeRows(boolean isModified) {
      int aktRow = range.rangeAt(0).getTop();
      int aktCol = 0;
      int startRow = 1;
      DbAccess dbac = null;
      boolean writeSuccess;
      boolean finished = false;
      try{

	 // A getRow() of 0 is treated as no current row, so the cursor is later restored to row 1.
	 if (rowset.getRow() == 0){
	   startRow = 1;
	 }
	 else{
	   startRow = rowset.getRow();
	 }
    	 rowset.first();
      	 // Only columns present in both the rowset and the range are written; e.g. 6 fields over a
      	 // 4-column range writes fields 1 to 4.
      	 int columns = Math.min(rowset.getColumnCount(), range.rangeAt(0).getColumnCount());
    	 
	 synchronized (rowset){ 
      		 
	    while (true) {
	  // go through columns of row
               
		aktCol = range.rangeAt(0).getLeft();
	      	 
		for (int col = 1; col <= columns; col++) {
		  
		  rowset.lockRow();
		  
		  if (!matchesCell(aktRow, aktCol)){
		    aktCol++;
		    continue;
		  }
		  boolean trans = false;
		  dbac = rowset.getDb();
		  if (dbac != null){   
		    try{
		      dbac.beginTransaction();
		      trans = true;
		    }
		    catch (javax.infobus.UnsupportedOperationException e){
		      // A Db that cannot begin a transaction still gets the write, just without commit or
		      // rollback.
		      trans = false;
		    }
		  }
		  writeSuccess = writeCell(aktRow, aktCol, col, rowset);
		  if (dbac != null && trans == true){
      		    
		    // A false from writeCell, e.g. a type mismatch, rolls back instead of validating.
		    if (writeSuccess){
		      dbac.validate();
		      dbac.commitTransaction();	
		    }
		    else{
		       dbac.rollbackTransaction();
		    }  	 
		  }
		  if (isModified){
		    // a single changed cell was written, stop here
		    finished = true;
		    break;
                  }				
		  aktCol++;
		}
		aktRow++;
		// The walk ends when the rowset or the range (the rows its cache holds) runs out of rows or
		// a single-cell write has finished.
		if (aktRow <= range.rangeAt(0).getBottom() && rowset.next()){
		  if (!finished){
		    continue;
		  }
		}
		break;	 
	    	   
            }
	    // Restoring startRow returns the cursor to the row it was on before first() was called.
	    rowset.absolute(startRow);      
         }
	 formulaState.setFormula(sheet, formula);
      }
      catch (RowsetValidationException e) {
	// On failure the last DbAccess seen is rolled back, a rollback error is only printed, and the
	// cache is not refreshed.
	try{
	  if (dbac != null){
	      dbac.rollbackTransaction();
	  }
	}
        catch (RowsetValidationException e1){
	  System.out.println("Unable to rollBack the transaction " + e1.getMessage());
	}
	catch (SQLException e1){
	  System.out.println("Unable to rollBack the transaction " + e1.getMessage());
	}
	
	e.printStackTrace();
      }
      catch (SQLException e) {
        try{
	   if (dbac != null){
	     dbac.rollbackTransaction();
	   }
	}
	catch (RowsetValidationException e1){
	  System.out.println("Unable to rollBack the transaction " + e1.getMessage());
	}
	catch (SQLException e1){
	  System.out.println("Unable to rollBack the transaction " + e1.getMessage());
	}
	e.printStackTrace();
      }
      
      
   }	

   // true if the cell differs from its cached value
   boolean matchesCell(int aktRow, int aktCol) {
   	
      // Sheet coordinates become cache offsets: with top 4 and left 2, sheet cell (6, 3) reads
      // cache cell (2, 1).
      int row = aktRow - range.rangeAt(0).getTop();
      int col = aktCol - range.rangeAt(0).getLeft();
   	
      Cell cell = formulaState.getCell(row, col);
      cellBuffer.clear();
      sheet.getCellValue(aktRow, aktCol, cellBuffer);
   	
      if (cellBuffer.compare(cell) == 0) { 
      
         return false;
   			      
      }	
      return true;   
   } 
    
   /**
    * Formats the sheet cell as text with the book's group settings and hands that string to the
    * rowset field once isValidType accepts the cell. Mismatches and rowset errors are printed; the
    * result tells writeRows whether to commit or roll back.
    */
   boolean writeCell(int aktRow, int aktCol, int column, ScrollableRowsetAccess rowset) {		
   				
      boolean ret = false;
    
      // get cell value
      cellBuffer.clear();
      sheet.getCellValue(aktRow, aktCol, cellBuffer);
      try {
   	    	
         if (isValidType(column, rowset, cellBuffer)) { 
         
            textBuffer.clear();
            cellBuffer.format(textBuffer, book.getGroup());
            ret = true;
            
            rowset.setColumnValue(column, new String(textBuffer.toString()));
         } 
         else {
      
            System.out.println("Invalid data type for row: " + aktRow + " column: " + aktCol); 	
         }
      }
      catch (RowsetValidationException e) {
      
         e.printStackTrace();
      } 
      catch(SQLException e) {
   
	 e.printStackTrace();
	}
	
      return ret;
   }
   
   /**
    * Checks a cell against the field's SQL type: text types need a text cell, BIT a logical one,
    * the floating and decimal types a number, and DATE, TIME and TIMESTAMP a number that
    * DateTime.numberToDateTime accepts. Any SQL type not listed here is rejected.
    */
   boolean isValidType(int col, ScrollableRowsetAccess rowset, Cell cell){	 	     
     
      boolean vt = false;
      int type = rowset.getColumnDatatypeNumber(col);
      switch (type) {
             
         case java.sql.Types.VARCHAR :
            
            if (cell.isText()) {
               vt = true;
            }
            break;
         case java.sql.Types.CHAR :
            if (cell.isText()){
               vt = true;
            }
            break;

	 case java.sql.Types.BIT :

            if (cell.isLogical()) {
               vt = true;	
            }
            break;
         case java.sql.Types.TINYINT :
         case java.sql.Types.SMALLINT :
         case java.sql.Types.INTEGER :
         case java.sql.Types.BIGINT :
            {
               // integer columns accept any cell value
               TextBuffer number = new TextBuffer();
               cell.format(number, book.getGroup());
               for (int i = 0; i < number.length(); i++) {
                  if (number.charAt(i) == '.') {
                     int fraction = 0;
                  }
               }
               vt = true;
               break;
            }
         case java.sql.Types.NUMERIC :
            if (cell.isNumber()) {
               vt = true;	
            }	
            break;
         case java.sql.Types.DECIMAL :
            if (cell.isNumber()) {
               vt = true;	
            }	
            break;
         case java.sql.Types.FLOAT :
            if (cell.isNumber()) {
               vt = true;	
            }	
            break;
         case java.sql.Types.REAL :
            if (cell.isNumber()) {
               vt = true;	
            }	
            break;
         case java.sql.Types.DOUBLE :
            if (cell.isNumber()) {
               vt = true;	
            }	
            break;
         case java.sql.Types.LONGVARCHAR :
            if (cell.isText()) {
               vt = true;	
            }	
            break;
         case java.sql.Types.DATE :
            if ((new DateTime()).numberToDateTime(cell.getNumber(), 3)) {
               vt = true;	
            }	
            break;
         case java.sql.Types.TIME :
            if ((new DateTime()).numberToDateTime(cell.getNumber(), 3)) {
               vt = true;	
            }	
            break;
         case java.sql.Types.TIMESTAMP :
            if ((new DateTime()).numberToDateTime(cell.getNumber(), 3)) {
               vt = true;	
            }	
            break;

      }
   				
   	return vt;
   		
   }

   public InfoBusEventListener getSource() {
   
      return null;
   
   }

   public Object getProperty(String name) {
   
      // Only the NAME property is known, matched without regard to case; any other name gives
      // null.
      if (name.equalsIgnoreCase("NAME")) {
      
         return this.name;
      
      }
      return null;
   
   }

   public void release(){
   
   }

   public class RowRecalcListener extends BookViewListener implements BookListener {
   
      private final RowItems owner;
   
      public RowRecalcListener(){
      
         owner = RowItems.this;
      }
   	
   	/**
   	 * Cancelled recalcs are ignored, and errors from syncRowset are printed and never reach the
   	 * book.
   	 */
   	public void endRecalc(boolean cancelled) {
   	
           if (cancelled)
              return;
   		try{
   		  owner.syncRowset();
   		}
   		catch(RowsetValidationException e){
   		   
   		   System.out.println(e.getMessage());
                }
                catch(SQLException e){
   		   
		   System.out.println(e.getMessage());
		}
   	
   
   	}
   
   
   }

}
