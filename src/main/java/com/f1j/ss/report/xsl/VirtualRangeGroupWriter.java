/*
 * Writes a "groups" element holding one group element per view, from the root view outward, each
 * nested in the previous one. It then walks the designer sheet's reference pairs through
 * allReferencesMatch. Each pair is added to its own group's virtual-range-references list. The
 * pair is also added to the virtual-ranges list of whichever group is bound at the pair's top-left
 * cell. Each pair is recorded in rangeNames by its offset from the target selection, which
 * getRangeNames exposes after build.
 */
package com.f1j.ss.report.xsl;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CellReference;
import com.f1j.ss.report.CellRecord;
import com.f1j.ss.report.CellView;
import com.f1j.ss.report.ReportSheet;
import com.f1j.ss.report.ReferencePairPredicate;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class defines virtual range groups from a report sheet.
 *	VirtualRangeGroupWriter writes the virtual ranges into the report document
 */
public class VirtualRangeGroupWriter extends XslWriter
{
   // source designer sheet
   private ReportSheet source;

   // array of virtual range names
   private String[][] rangeNames;

   /**
    *  create virtual range writer for given designer sheet
    */
   VirtualRangeGroupWriter(ReportSheet _source)
   {
      source = _source;
      rangeNames = null;
   }

   /**
    * create virtual range groups from designer sheet
    */
   public DocumentFragment build(Document outputDocument, CellRecord groupOrigin)
   {
      super.build(outputDocument,groupOrigin);

      CellRange virtualRange = source.getTargetSelection();
      // Reallocated on each build, sized from the target selection's column and row counts.
      rangeNames = new String[virtualRange.getColumnCount()][virtualRange.getRowCount()];

      Element vg = xmlDocument.createElement("groups");
      fragment.appendChild(vg);

      CellView view = groupOrigin.getGroup().getRootView();

      // map group element to group name
      final HashMap elementsByName = new HashMap();

      // go from outside in and create
      // all groups, add virtual ranges later
      Element parentElement = vg;

      // Each view, followed through getNext, becomes a group element inside the previous one; a
      // repeated name leaves the map pointing at the later element.
      do
      {
         String groupName = view.getName().toString();
         Element groupElement = xmlDocument.createElement("group");
         parentElement.appendChild(groupElement);
         groupElement.setAttribute("name", groupName);
         elementsByName.put(groupName, groupElement);

         view = view.getNext();
         parentElement = groupElement;
      }
      while(view != null);

      // The predicate gets a group name and a reference pair; a pair whose group has no element is
      // ignored, and accept returns true in every case.
      source.allReferencesMatch(new ReferencePairPredicate()
      {
         // top left of target range
         final int firstColumn = source.getTargetSelection().getTop();
         final int firstRow = source.getTargetSelection().getLeft();

         public boolean accept(String groupName, String refPair)
         {
            Element groupElement = (Element) elementsByName.get(groupName);

            if (groupElement != null)
            {
               // add virtual-range-references
               StringBuffer refListBuf = new StringBuffer(groupElement.getAttribute("virtual-range-references"));

               // The attribute is a comma-separated list; getAttribute gives an empty string when
               // it is unset, so the first pair goes in without a comma, e.g. A1:B2, then
               // A1:B2,C3:D4.
               if (refListBuf.length() > 0)
                  refListBuf.append(',');

               refListBuf.append(refPair);
               groupElement.setAttribute("virtual-range-references", refListBuf.toString());

               // add to individual virtual range list
               CellReference topLeftRef = new CellReference();
               topLeftRef.parse(source.getSheet().getBook().getGroup().
                                getStringParser(refPair), true);

               // The pair's top-left cell is looked up in the sheet binding, and the group bound
               // there gets the pair; that can be a different element from the one for groupName.
               Element virtualRanges = (Element) elementsByName.get(findGroupName(topLeftRef.getColumn(), topLeftRef.getRow()));

               if (virtualRanges != null)
               {
                  String list = virtualRanges.getAttribute("virtual-ranges");

                  // A pair already in the list, compared without regard to case, is not added
                  // twice.
                  if (!containsRange(refPair, list))
                  {
                     refListBuf.setLength(0);
                     refListBuf.append(list);

                     if (refListBuf.length() > 0)
                        refListBuf.append(',');

                     refListBuf.append(refPair);
                     virtualRanges.setAttribute("virtual-ranges", refListBuf.toString());
                  }
               }

               // save list of virtual ranges
               rangeNames[topLeftRef.getRow() - firstRow]
                         [topLeftRef.getColumn() - firstColumn] = refPair;
            }

            return true;
         }

         private boolean containsRange(String rangeName, String list)
         {
            boolean result = false;
            // Tokens split on commas and spaces, so for list "A1:B2,c3:d4" and rangeName "C3:D4"
            // the result is true.
            StringTokenizer tokeniser = new StringTokenizer(list, ", ");

            while(tokeniser.hasMoreElements())
            {
               if (((String) tokeniser.nextElement()).equalsIgnoreCase(rangeName))
               {
                  result = true;
                  break;
               }
            }

            return result;
         }

         private String findGroupName(int col, int row)
         {
            String result = null;

            // No bound cell gives null, and a null name finds no element in the map, so the caller
            // skips the virtual-ranges update.
            CellRecord cell = source.getBinding().getCell(col, row);

            if (cell != null)
               result = cell.getName();

            return result;
         }
      });

      return fragment;
   }

   /**
    * get array that maps grid positions to virtual range names
    */
   public String[][] getRangeNames()
   {
      // Null until build has run.
      return rangeNames;
   }
}
