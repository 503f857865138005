/*
 * Writes RSML: an rsml root, a metadata section describing groups and fields, and a data section
 * of nested group elements with rows. writeStructure nests each group's description inside the one
 * before it, with the ungrouped fields in a row element at the innermost level. Field values are
 * written as text, and encoded doubles also carry their formatted value.
 */
package com.f1j.data.adapter;

import com.calnodor.util.F1Exception;

public class RsmlWriter extends DataAdapter {
   
   public RsmlWriter(XsltExportAdapter source) {
      super(source);
   }

   public void writeHeader() throws F1Exception { 
      writer.startDocument();
      writer.startElement("rsml");
      writer.addAttribute("version", "10.0.0");
   }
   
   public void writeMetadata() throws F1Exception {
      writer.startElement("metadata");
   }
   
   public void writeStructure() throws F1Exception {
      int gcount = metaData.getGroupCount();
      int fcount = metaData.getFieldCount();
      
      if (gcount > 0) {
         for (int g = 0; g < gcount; g++) {
            writer.startElement("group");
            writer.addAttribute("name", metaData.getGroupName(g));
            writer.addAttribute("field", metaData.getFieldName(metaData.getGroupIndex(g)));

            for(int f = 0; f < fcount; f++) {
               if (fieldGroup(f) == g) {
                  writer.startElement("field");
                  writer.addAttribute("name", metaData.getFieldName(f));
                  writer.addAttribute("type", typeName(metaData.getFieldType(f)));
                  writer.endElement();
               }
            }
         }
      }
      writer.startElement("row");

      // output ungrouped fields as single row elements
      for(int f = 0; f < fcount; f++) {
         if (fieldGroup(f) == -1) {
            writer.startElement("field");
            writer.addAttribute("name", metaData.getFieldName(f));
            writer.addAttribute("type", typeName(metaData.getFieldType(f)));
            writer.endElement();
         }
      }
      writer.endElement();
      
      // emit closing tags for groups
      for (int g = 0; g < gcount; g++) {
         // Closes the gcount group elements left open above; this comes after the row, so the row
         // sits inside the innermost group.
         writer.endElement();
      }
   }

   public void endMetadata() throws F1Exception {
      writer.endElement();
   }
   
   public void begin() throws F1Exception {
      super.begin();
      
      // The data element opens after the base state is reset, and end closes it only after every
      // open group has been closed.
      writer.startElement("data");
   }
   
   public void end() throws F1Exception {
      super.end();
      
      writer.endElement();
   }

   protected void writeField(int f) throws F1Exception {
      writer.startElement("field");
      if (doubleFlags[f] && exactDoubles && values[f] != null) {
         // The formatted value goes in an attribute while the encoded form stays as text; NaN is
         // written when no formatted value was recorded.
         writer.addAttribute("value", altValues[f] != null ? altValues[f] : String.valueOf(Double.NaN));
      }
      writer.addText(values[f]);
      writer.endElement();
   }
   
   protected void startGroup(int g, String value) throws F1Exception {
      super.startGroup(g, value);
      writer.startElement("group");
   }
}
