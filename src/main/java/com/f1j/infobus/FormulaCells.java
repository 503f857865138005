package com.f1j.infobus;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

/**
	*
	*  Helper class to hold parsed formula cells from an InfoBusBook
	*  
	*/
class FormulaCells {

	/**
 	* A cached version of the parsed formula
 	*/
	public CachedRange parsedFormula = null;

	/**
 	* The cached values of the cells that the formula yields
 	*/
	public CellGrid cells = new CellGrid();

	private Cell scratch = new Cell();
	  
	public FormulaCells() {
		   
	}
	
	/**
	 * Parses the formula and caches the values of the range it yields. Any F1Exception is
	 * swallowed. If range parsing fails, the old cache stays; if a later step fails, the cache may
	 * already be cleared.
	 */
	public void setFormula(SheetImpl sheet, java.lang.String formulaText) {
		
		try{
		 
		  NameExpression ranges = new FormulaRangeParser().parseRange(sheet, formulaText, sheet.getBook().getGroup().getBasicLocaleInfo(536870912));
		
		   if (ranges == null) { 
		     return;
		   }
		   
		   TextBuffer formula = new TextBuffer(formulaText);
		   
		   parseFormula(sheet.book, sheet, ranges, formula);

		}
		catch (F1Exception f1e){
		
		}
	}


	
   private void clearFormula() {
   
      this.parsedFormula = null;
      this.cells.clear();
	
   }

   private void parseFormula(BookImpl book, SheetImpl sheet, NameExpression range, TextBuffer formula) throws F1Exception {
      // Clearing first means a stale grid never outlives a new formula.
      clearFormula();
      parsedFormula = book.getCalcEngine().parse(formula, book, sheet, 0, 0, 0, book.getGroup().getBasicLocaleInfo(536870912));
      // The grid is sized to the range, so rows 3 to 7 over two columns give a 5 x 2 grid.
      cells.resize(range.rangeAt(0).getRowCount(), range.rangeAt(0).getColumnCount());
      storeValues(sheet, range);
   
   }


	/**
 	* Loops over the cells of the range, storing their values
 	*/
	private void storeValues(SheetImpl sheet, NameExpression range) {
	
	  int row = range.rangeAt(0).getTop();
	  int col = range.rangeAt(0).getLeft();
       
          int rows = range.rangeAt(0).getRowCount();
          int cols = range.rangeAt(0).getColumnCount();
          int r, c;  
	  
	  // Despite the names, c walks rows and r walks columns; cells is indexed [row][col].
	  for (c = 0; c < rows; c++) {	 
	    int k = col;			
	    for (r = 0; r < cols; r++) {
	      scratch.clear();
	      sheet.getCellValue(row, k++, scratch);
	      this.cells.cells[c][r].copyFrom(scratch);	
	    }		
	    row++;
	  }
	}

	/**
 	* Is the range to be filled equal in size to the range in the formula's result
 	* 
 	* @param NameExpression range the range that the formula was to be filled into
 	* @return  boolean true iff both ranges have the same size
 	*
 	*/  
	boolean sizeMatches(SheetImpl sheet, NameExpression range) {
		try{
	           // Re-evaluates the cached parse, so a result range that moved or resized after a
	           // recalc reports a mismatch. Any evaluation error also counts as a mismatch.
	           NameExpression evaluation= evaluateRange(sheet, parsedFormula);
		   if (range.rangeAt(0).getRowCount() == evaluation.rangeAt(0).getRowCount() && range.rangeAt(0).getColumnCount() == evaluation.rangeAt(0).getColumnCount() ) {
		      return true;
		   }
		   return false;
		}
		catch (F1Exception f1e){ return false; }
	}  

	/**
 	* Do all cells still hold their cached values?
 	* 
 	* @param NameExpression range the range that the formula was to be filled into
 	* @return  boolean true iff no cell has changed its value
 	*
 	*/  
	boolean valuesMatch(NameExpression range, SheetImpl sheet) {
	   int rows = this.cells.getRows();
	   int cols = this.cells.getCols();
	   int col = range.rangeAt(0).getLeft();
	   int row = range.rangeAt(0).getTop();
		
	   boolean ret = true;
	   // Every cell is compared with no early exit, in the same [row][col] order as storeValues.
	   for (int c = 0; c < rows; c++) {	 
	      int k = col;			
	      for (int r = 0; r < cols; r++) { 
		 scratch.clear();
		 sheet.getCellValue(row, k++, scratch);	     
	         if (scratch.compare(this.cells.getCell(c, r)) != 0) {
            	    ret = false;			      
		 }
              }						
              row++;
              
	}
	return ret;     
     }

   
	public Cell getCell(int row, int col) {
	
	   return cells.getCell(row, col);	
	}   
   
   NameExpression evaluateRange(SheetImpl sheet, CachedRange formula) throws F1Exception {
      BookImpl book = sheet.book;

      EvalResult evaluation = null;
      NameExpression range = null;
        
      evaluation = book.getCalcEngine().evaluate(formula,sheet,0,0,false);
      range = new NameExpression();
      // a single cell's result holds only its first corner
      if (!evaluation.isCell())
         range.setSingleRange(evaluation.getSheet(), evaluation.getCol1(), evaluation.getRow1(), evaluation.getCol2(), evaluation.getRow2());
      else
         range.setSingleRange(evaluation.getSheet(), evaluation.getCol1(), evaluation.getRow1(), evaluation.getCol1(), evaluation.getRow1());
      return range;
   }	
   			
}
