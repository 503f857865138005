package com.f1j.infobus;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookListener;
import com.f1j.spreadsheet.BookViewListener;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItem;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemChangeManagerSupport;
import javax.infobus.InfoBusEventListener;

/**
 * An InfoBus array view over a sheet range. The name doubles as the formula whose values are
 * cached for change detection.
 */
class CellArray implements ArrayAccess, DataItem, DataItemChangeManager {


   String name;
   InfoBusBook busBook;
   BookImpl book;
   NameExpression range;
   SheetImpl sheet;
   DataItemChangeManagerSupport  changeSupport;     
   /**
    * This instance's cache of its formula's values. The constructor and each refresh re-parse it
    * with the name.
    */
   FormulaCells formulaHolder = new FormulaCells(); 
   RangeRecalcListener listener = new RangeRecalcListener(); 
   java.util.Vector listening = new java.util.Vector();
    
   CellArray(String name, InfoBusBook busBook, int sheetNumber, NameExpression range) {
  
      this.name = name;
      this.busBook = busBook;
      this.book = (BookImpl)busBook.getBook();
      this.range = range;
      this.sheet = (SheetImpl)book.getSheet(sheetNumber);
      formulaHolder.setFormula(sheet, this.name);
      changeSupport = new DataItemChangeManagerSupport(this);
   
   }
    
   public Object getItemByCoordinates(int[] coordinates) {
   
      // Each call reads into a Cell of its own, so an item keeps its value when others are read.
      Cell cellBuffer = new Cell();
      try {
      	 	
         // Cell auf Daten pruefen
         // coordinates[0] is the row offset and coordinates[1] the column offset from the range's
         // top-left. Any failure still returns a value over the blank cell.
         sheet.getCellValue(range.rangeAt(0).getTop() + coordinates[0],range.rangeAt(0).getLeft() + coordinates[1], cellBuffer);
      }
      catch (Throwable t) {
            
        return new CellValue(cellBuffer, busBook, sheet);      	
      }   	
      return new CellValue(cellBuffer, busBook, sheet);
   }
    
   public void setItemByCoordinates(int[] coordinates, Object value) {
      coordinates[0] = ((NameExpression)value).rangeAt(0).getTop();
      coordinates[1] = ((NameExpression)value).rangeAt(0).getLeft();
   }
   
   public ArrayAccess subdivide(int[] lowerBounds, int[] upperBounds) {
   
      NameExpression ranges = new NameExpression();
      // The bounds are inclusive offsets from the top-left. A range at row 10, col 2 with lower
      // {0,1} and upper {2,3} gives rows 10 to 12 and cols 3 to 5.
      ranges.setSingleRange(sheet, range.rangeAt(0).getLeft() + lowerBounds[1], range.rangeAt(0).getTop() + lowerBounds[0], range.rangeAt(0).getLeft() + upperBounds[1], range.rangeAt(0).getTop() + upperBounds[0]);

      return new CellArray(name, busBook, sheet.getSheetNumber(), ranges);
   }
   
   public int[] getDimensions() {
   
      int[] ret = new int[2];
      // The bounds are inclusive, so rows 5 to 9 give 5.
      ret[0] = range.rangeAt(0).getBottom() - range.rangeAt(0).getTop() + 1; 
      ret[1] = range.rangeAt(0).getRight() - range.rangeAt(0).getLeft() + 1;
      
      return ret;
   }
    
   public void addDataItemChangeListener( DataItemChangeListener li) {
      changeSupport.addDataItemChangeListener(li);
      // The recalc listener is added to the book with the first change listener, so recalcs reach
      // refreshValues only once someone listens.
      if (listening.isEmpty())
         book.addBookListener(listener);
      listening.addElement(li);
   }
   
   public void removeDataItemChangeListener( DataItemChangeListener li) { 
      changeSupport.removeDataItemChangeListener(li);
      // only a listener really held counts, so the recalc listener goes with the last of them
      if (listening.removeElement(li) && listening.isEmpty())
         book.removeBookListener(listener);
   
   }
    
   public InfoBusEventListener getSource() {
   
      return busBook;
   
   }
   
   public Object getProperty(String name) {
   
      if (name.equalsIgnoreCase("NAME")) {
      
         return this.name;
      
      }
      return null;
   }
   
   public void release() {
   
   }
   
   /**
    * Listeners are told only when the range changed shape or a value differs from the cache. The
    * cache is refreshed before the event fires, and the event carries no detail.
    */
   public void refreshValues() {
       
      if (formulaHolder.sizeMatches(sheet, range)) {
      
         if (!formulaHolder.valuesMatch(range, sheet)) {
            formulaHolder.setFormula(sheet, this.name);
	    changeSupport.fireItemValueChanged(this, null);
         }
      }
      else {
         formulaHolder.setFormula(sheet, this.name);
	 changeSupport.fireItemValueChanged(this, null);
      
      }    
   
   }
	
   public class RangeRecalcListener extends BookViewListener implements BookListener {
   
   private final CellArray owner;
   
      public RangeRecalcListener(){
      
         owner = CellArray.this;
      }
   
   	 public void endRecalc(boolean cancelled) {
   	
   		if (!cancelled)
   		   owner.refreshValues();
   	
   	}

   
   }

}
