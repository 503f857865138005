/*
 * Gathers the distinct sets of conditional formats found on a report sheet's cells and names them
 * C1, C2 and so on in the order first met. The sets can then be written out as a conditionals
 * element, or one can be looked up by its formats.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ConditionalFormat;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class ReportSnapshot
{ private Vector entries= new Vector();
    
  ReportSnapshot(ReportSheet reportSheet)
  { reportSheet.matches(new ReportVisitor() 
    { int index= 1;
      private final ReportSheet sheet= reportSheet;
      private final ReportSnapshot snapshot= ReportSnapshot.this;
      
      public boolean visitRow(int row)
      { return true; }
         
      public boolean visitColumn(int column)
      { return true; }
                
      // Empty cells are skipped; every other cell is queried as a one-cell range.
      public boolean visitCell(int row, int col, FormulaCell2 cell)      
      { if (cell == null) return true;
        ConditionalFormat[] conditions;
        CellRange[] ranges= { new CellRange(row, col, row, col) };
        conditions= sheet.getSheet().getConditionalFormats(ranges);
        if (conditions.length > 0) 
        { NamedConditionalFormat conditional= 
            new NamedConditionalFormat(
                new StringBuffer().append("C").append(Integer.toString(index)).toString(),
                conditions);
          // Matching ignores names, so a set already stored from another cell is not added again,
          // and index grows only on an add, which keeps the names free of gaps.
          if (!snapshot.entries.contains(conditional)) 
          { snapshot.entries.add(conditional);
            index++; } 
        }
        return true; }
    }); }

    public DocumentFragment toXml(Document doc)
    { DocumentFragment frag= doc.createDocumentFragment();  
      Node node= doc.createElement("conditionals"); 
      frag.appendChild(node); 
      for (Enumeration rows= entries.elements(); rows.hasMoreElements();)
        node.appendChild(((NamedConditionalFormat) rows.nextElement()).toXml(doc));
      return frag; }
     
    public NamedConditionalFormat find(ConditionalFormat[] myconditions)
    { NamedConditionalFormat mycond= 
        new NamedConditionalFormat(null, myconditions);
      int index= entries.indexOf(mycond);
      return index == -1 ? null : (NamedConditionalFormat)entries.get(index); }
}
