package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;
import com.f1j.ss.report.CellView;
import com.f1j.ss.report.ReportGroup;
import com.f1j.xml.XmlIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class defines application of group substitution templates for XSL.
 * The ApplyTemplatesWriter class defines statements that group collections of
 * rows or collections of collections of rows
 */
public class ApplyTemplatesWriter extends XslWriter
{
   public DocumentFragment build(Document outputDocument, CellRecord groupOrigin)
   {
      super.build(outputDocument,groupOrigin);

      ReportGroup group = groupOrigin.getGroup();

      String path = "";

      // a band right under the root selects from the document's data
      if (group.getFirstParam().isSentinel())
         path += "rsml/data/";

      path += group.isRow() ? "row":"group";

      Element applyTemplates = xmlDocument.createElement("xsl:apply-templates");
      fragment.appendChild(applyTemplates);

      applyTemplates.setAttribute("select", path);

      if (!group.isRow())
         applyTemplates.setAttribute("mode", XmlIdentifier.makeValid(group.getName().toString()));

	  // with-param for each field path
      CellView view = group.getFirstParam();

      while(!view.isSentinel())
      {
		 String fieldPath  = XmlIdentifier.makeValid(view.getName().toString()+"_fields");

         Element param = xmlDocument.createElement("xsl:with-param");
         applyTemplates.appendChild(param);
         param.setAttribute("name", fieldPath);
         param.setAttribute("select", "$"+fieldPath);

         view = view.getPrevious();
      }

      return fragment;
   }
}
