/*
 * Writes nested group elements that carry the grouping field's label, name and value and a level
 * path. Every field is written as a field element inside the row, because fieldGroup always
 * returns -1. Doubles are always written as formatted text, because preserveDoubles is forced off.
 */
package com.f1j.data.adapter;

import com.calnodor.util.F1Exception;

//adapts range to XML output with group level attributes

public class GroupLevelWriter extends DataAdapter {
   
   public GroupLevelWriter(XsltExportAdapter adapter) {
      super(adapter);
      preserveDoubles = false;
   }
   
   public void setPreserveDoubles(boolean state) {
      // this class always outputs doubles as formatted text
   }
   
   protected void writeField(int f) throws F1Exception {
      writer.startElement("field");
      if (showLabels && metaData.getFieldName(f) != null)
        writer.addAttribute("label", metaData.getFieldName(f));
      writer.addAttribute("name", metaData.getFieldName(f));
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
   
   protected void startGroup(int g, String value) throws F1Exception {
      super.startGroup(g, value);
      
      writer.startElement("group");
      if (showLabels && metaData.getFieldName(metaData.getGroupIndex(g)) != null)
        writer.addAttribute("label", metaData.getFieldName(metaData.getGroupIndex(g)));
      // level path built from the counters of this and all enclosing groups
      StringBuffer sb = new StringBuffer();
      // Builds a path of the counters from the outermost level down to this one. The first child
      // at level 1 inside the second group at level 0 gets the path _2_1.
      for (int slot = 0; slot <= g; ++slot) {
         sb.append('_');
         sb.append(String.valueOf(groupCounts[slot]));
      }
      writer.addAttribute("level", sb.toString());
      writer.addAttribute("name", metaData.getFieldName(metaData.getGroupIndex(g)));
      writer.addAttribute("value", value);
   }
   
   protected int fieldGroup(int f) {
      return -1;
   }
}
