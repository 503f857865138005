/*
 * Turns rows of query results into XML through an XmlWriter, with subclasses choosing the element
 * layout. A caller supplies metadata and a writer and calls begin to size the per-field arrays.
 * Each row is then filled field by field with setValue or setNumber and nextField, and written
 * with writeRow. When nesting is on, writeRow compares each group's key field with the previous
 * row, then closes and reopens group levels from the outermost changed one inward before writing
 * the row. The base class writes no fields itself: writeField and the element opened by startGroup
 * come from subclasses, while endGroup closes that element.
 */
package com.f1j.data.adapter;

import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.CharWeight;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.TextBuffer;
import com.f1j.xml.XmlWriter;

//adapts range to XML output

public class DataAdapter {
   
   XsltExportAdapter source = null;
   protected QueryMetaData metaData = null;

   /**
    * Column that setValue and setNumber write to; resetColumn sets it to 0 and nextField advances
    * it.
    */
   protected int fieldIndex = 0;
   /**
    * Per-level count of groups started; a level's counter is zeroed whenever an enclosing level
    * starts a new group.
    */
   protected int[] groupCounts = null;
   protected Group group;
   protected XmlWriter writer = null;
   TextBuffer buffer = new TextBuffer();
   /**
    * Values of the last written row, used to detect group breaks; null before the first writeRow,
    * so that every group level is opened then.
    */
   protected String[] previousValues = null;
   protected String[] values = null;
   protected String[] altValues = null; // formatted values kept when doubles are encoded
   protected boolean[] doubleFlags = null; // true if output as encoded double
   protected int openGroups = 0; // number of opened groups

   protected boolean nested = true;
   protected boolean showLabels = true;
   protected boolean emitExtra = true;
   protected boolean preserveDoubles = true;
   protected boolean exactDoubles = false;
   
   /**
    * Masks are tested in order and the first match wins: 0x100 gives boolean; 16 or 32 gives
    * double; another value with low-byte bits, such as 4, gives number; a value only in 0x3c000
    * gives number; anything else, including 0, gives text.
    */
   public static String typeName(int fieldType) {
      String tname = "text"; // default unknown type
      if ((fieldType & 0x300) != 0) {
         tname = "boolean";
      } else if ((fieldType & 0xff) != 0) {
         if (fieldType != 32 && fieldType != 16) {
            tname = "number";
         } else {
            tname = "double";
         }
      } else if ((fieldType & 0x3c000) != 0) {
         tname = "number";
      }
      return tname;
   }
   
   public DataAdapter(XsltExportAdapter adapter) {
      source = adapter;
      group = adapter.getGroup();
   }
   
   public void setNested(boolean state) {
      nested = state;
   }
   
   public void setPreserveDoubles(boolean state) {
      preserveDoubles = state;
   }
   
   public void setShowLabels(boolean state) {
      showLabels = state;
   }
   
   public void setEmitExtra(boolean state) {
      emitExtra = state;
   }
   
   public void setExactDoubles(boolean exact) {
      exactDoubles = exact;
   }
   
   public void setMetaData(QueryMetaData meta) {
      metaData = meta;
   }
   
   public void setWriter(XmlWriter xw) {
      writer = xw;
   }
   
   public void writeHeader() throws F1Exception { 
      writer.startDocument();
      writer.startElement("range");
   }
   
   public void endDocument() throws F1Exception {
      writer.endElement();
      writer.endDocument();
   }
   
   public void writeMetadata() throws F1Exception {}
   
   public void writeStructure() throws F1Exception {}
   
   public void endMetadata() throws F1Exception {}
   
   public void begin() throws F1Exception {
      int fcount = metaData.getFieldCount();
      previousValues = null;
      values = new String[fcount];
      doubleFlags = new boolean[fcount];
      for (int i = 0; i < fcount; i++) {
         int type = metaData.getFieldType(i);
         // Only types 16 and 32 are flagged, and only when preserveDoubles is on; setNumber
         // encodes flagged values and subclasses read these flags in writeField.
         doubleFlags[i] = ((type == 16 || type == 32) && preserveDoubles);
      }
      
      // prepare storage for formatted values of encoded doubles
      if (preserveDoubles && exactDoubles) {
         altValues = new String[fcount];
      }
      
      int gcount = metaData.getGroupCount();
      groupCounts = new int[gcount];
      for (int g = 0; g < gcount; g++) {
         groupCounts[g] = 0;
      }

      openGroups = 0;
   }
   
   public void end() throws F1Exception {
      if (nested) {
         // Closes every group still open after the last row; with nesting off no group was opened,
         // so none is closed.
         while (openGroups > 0) {
            endGroup();
         }
      }
   }
   
   public void resetColumn() throws F1Exception {
      fieldIndex = 0;
   }

   public void writeRow() throws F1Exception {
      int gdiff = -1;
      
      int gcount = metaData.getGroupCount();
      int fcount = metaData.getFieldCount();
      
      // if no header row no chance of grouping
      if (previousValues == null) {
         // normal group starts
         if (nested && gcount > 0) {
            // start top level group first;
            for (int g = 0; g < gcount; g++) {
               // First row: opens every level from the outermost inward, each followed by the
               // fields that belong to that group.
               startGroup(g, values[metaData.getGroupIndex(g)]);
               for(int f = 0; f < fcount; f++) {
                  if (fieldGroup(f) == g) {
                     writeField(f);
                  }
               }
            }
         }
         
         // always write row
         writer.startElement("row");

         for(int f = 0; f < fcount; f++) {
            // With nesting on, fields tied to a group were already written inside that group; with
            // nesting off, every field goes in the row.
            if (fieldGroup(f) == -1 || !nested) {
               writeField(f);
            }
         }
         writer.endElement();
      } else {
         // case nested - determine grouping
         if (nested && gcount > 0) {
            // look for group change in reverse order
            int gindex = 0;
            // Scanning from the innermost to the outermost level leaves gdiff at the outermost
            // level whose key changed. Group keys must be non-null, since equals is called on the
            // previous value. With three levels and only level 1 changing, gdiff is 1.
            for (int g = gcount-1; g >= 0; --g) {
               gindex = metaData.getGroupIndex(g);
               if(!previousValues[gindex].equals(values[gindex])) {
                  gdiff = g;
               }
            }
            
            // if there was grouping - end groups first (reverse order)
            if (gdiff != -1) {
               // Closes the innermost level first: with gdiff 1 and three levels this closes
               // levels 2 and 1, and the loop below reopens 1 and 2 with the new keys.
               for (int g = gcount-1; g >= gdiff; --g) {
                  endGroup();
               }
               
               // start same groups again
               for (int g = gdiff; g < gcount; g++) {
                  startGroup(g, values[metaData.getGroupIndex(g)]);
                  for(int f = 0; f < fcount; f++) {
                     if (fieldGroup(f) == g) {
                        writeField(f);
                     }
                  }
               }
            }
         }
         
         // always write row
         writer.startElement("row");
         for(int f = 0; f < fcount; f++) {
            if (fieldGroup(f) == -1 || !nested) {
               writeField(f);
            }
         }
         writer.endElement();
      }
      
      // The next row starts with a fresh array, so any field not set for it stays null.
      previousValues = values;
      values = new String[fcount];
   }
   
   public void endRow() throws F1Exception {
   }
   
   public void setNumber(double d) throws F1Exception {
      buffer.clear();
      // Formatted text is needed when the field is not encoded, or when exactDoubles asks for both
      // forms. The shared formatter is built once and used only under the group lock.
      if(!doubleFlags[fieldIndex] || exactDoubles) {
         group.getLock();
         try { // format under the group lock
            if (formatter == null) {
               formatter = new CharWeight(group, 536870913, '.');
            }
            group.append(d, buffer, formatter);
         } finally {
            group.releaseLock();
         }
         if (!doubleFlags[fieldIndex]) {
            values[fieldIndex] = buffer.toString();
         } else { // stow it and continue (encoded value takes place)
            altValues[fieldIndex] = buffer.toString(); 
         }
      }

      if (doubleFlags[fieldIndex]) {
         buffer.clear();
         buffer.appendEncodedDouble(d);
         values[fieldIndex] = buffer.toString();
      }
   }
   private CharWeight formatter = null;
   
   public void setValue(String s) throws F1Exception {
      values[fieldIndex] = s;
   }
   
   public void nextField() throws F1Exception {
      ++fieldIndex;
   }
   
   protected void startGroup(int g, String value) throws F1Exception {
      ++openGroups;
      // Zeroing the deeper counters makes child groups count from 1 again within each new parent.
      ++groupCounts[g];
      for (int cg = g+1; cg < groupCounts.length; ++cg) {
         groupCounts[cg] = 0;
      }
   }
   
   protected void endGroup() throws F1Exception {
      --openGroups;
      // Closes the element the subclass opened in startGroup; the base startGroup opens none.
      writer.endElement();
   }
   /** Method called when fields need to be output. */
   protected void writeField(int f) throws F1Exception {}
   
   /** Method can be redefined in subclasses to return -1 if grouping not required. */
   protected int fieldGroup(int f) {
      return metaData.getFieldGroup(f);
   }
}
