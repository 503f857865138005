/*
 * Writes each row as a row element with one child per field, named after the field and tagged with
 * its type. Double types are reported as number, and text gets no type attribute. Grouping and
 * double encoding are switched off in the constructor, and their setters ignore changes.
 */
package com.f1j.data.adapter;

import com.calnodor.util.F1Exception;

//adapts range to flat XML output

public class FlatXmlWriter extends DataAdapter {
   
   public FlatXmlWriter(XsltExportAdapter adapter) {
      super(adapter);
      nested = false;
      preserveDoubles = false;
   }
   
   public void setPreserveDoubles(boolean state) {
      // format option not supported
   }
   
   public void setNested(boolean state) {
      // format option not supported
   }
   
   protected void writeField(int f) throws F1Exception {
      writer.startElement(metaData.getFieldName(f));
      String type = typeName(metaData.getFieldType(f));
      if (!type.equals("text")) {
         if (type.equals("double")) {
            writer.addAttribute("type", "number");
         } else {
            writer.addAttribute("type", type);
         }
      }
      writer.addText(values[f]);
      writer.endElement();
   }
   
   protected int fieldGroup(int f) {
      return -1;
   }
}
