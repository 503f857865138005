/*
 * Wraps one value, such as a Cell that CellArray reads, as an InfoBus immediate-access data item
 * of a book. Readers get it as an object, where logical and numeric cells become Boolean and
 * Double and anything else falls back to text, or as a string formatted with the book's group
 * settings. The book and sheet are fixed at construction, and change listeners are only
 * registered, as nothing here fires events.
 */
package com.f1j.infobus;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.FormatBuffer;

import java.util.Locale;

import javax.infobus.DataItem;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemChangeManagerSupport;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBusEventListener;

class CellValue implements ImmediateAccess, DataItem, DataItemChangeManager{

   private     DataItemChangeManagerSupport  changeSupport;         
   private     InfoBusBook		     busBook;
   private     BookImpl			     book;
   private     Object		  	     value;
   private     SheetImpl		     sheet;
   
   CellValue(Object value, InfoBusBook busBook, SheetImpl sh){
   	this.value = value;
   	this.busBook = busBook;
   	this.book = (BookImpl)busBook.getBook();
	this.sheet = sh;
   	changeSupport = new DataItemChangeManagerSupport(this);
   }
   
   public void setValue(Object value) {
   
   }
    
   public Object getValueAsObject() {
   	
   	if (this.value != null) {
   	
   		if (this.value instanceof Cell) {
   			Cell cell = (Cell)(this.value);
   			short type = cell.getType(); 
    
   			// 3: logical cell, 1: numeric cell
   			switch (type) {
   			
   			case 3:
   				return (new Boolean(cell.getBoolean()));
   			
   			case 1:
   				return (new Double(cell.getNumber()));
   			
   			default:
   				// Any cell type code other than 3 or 1 is returned as its formatted string, not as
   				// a typed object.
   				return this.getValueAsString();
   			}
   			
   		}	
   		else {
   		 	
   			return this.getValueAsString();
   		}	  	
   	}
   	return null;
   }
   
   public String getValueAsString() {
   	
   	if (this.value != null) {
   	
   		if (this.value instanceof Cell) {
   			FormatBuffer fb = new FormatBuffer();
   			((Cell)this.value).formatTo(fb, book.getGroup());
   			return fb.toString();
   		}
   		else {
   			
   			return this.value.toString();
   		}	   
   	}	
   	// A null value reads as an empty string here but as null from getValueAsObject.
   	return new String("");
   }
   
   public String getPresentationString(Locale locale) {
   
   	// The locale is ignored, so the text comes from the book's group formatting or from toString.
   	return getValueAsString();
   }
   
   public void addDataItemChangeListener( DataItemChangeListener listener) {
   
   	changeSupport.addDataItemChangeListener(listener);
   }
   
   public void removeDataItemChangeListener( DataItemChangeListener listener) {
   
   	changeSupport.removeDataItemChangeListener(listener);
   }
   
   public InfoBusEventListener getSource() {
   
   	return busBook;
   }
   
   public Object getProperty(String name) {
   
   	return null;
   }
   
   public void release() {
   
   }
   }
