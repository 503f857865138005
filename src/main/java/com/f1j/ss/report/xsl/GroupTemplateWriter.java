/*
 * Builds the xsl:template that matches one report group. The template matches row elements for a
 * row band, or group elements with a mode named after the group. It declares one xsl:param per
 * parameter view and a variable that copies the group's own fields. For each nested child view it
 * adds FIRST_ and LAST_ variables pointing at the fields of the first and last descendant. A
 * group, but not a row, also gets a begin-group marker. The template built is kept for
 * getTemplateElement.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;
import com.f1j.ss.report.CellView;
import com.f1j.ss.report.ReportGroup;
import com.f1j.xml.XmlIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class defines template for group substitution in XSL.
 * GroupTemplateWriter creates definitions used to group collections of
 * rows or collections of collections of rows
 */
public class GroupTemplateWriter extends XslWriter
{
   /**
    * Set by build to the template it creates; null until build has run, and replaced on each later
    * build.
    */
   private Element templateElement; // the template element

   public GroupTemplateWriter()
   {
      templateElement = null;
   }

   public DocumentFragment build(Document outputDocument, CellRecord groupOrigin)
   {
      super.build(outputDocument,groupOrigin);

      ReportGroup group = groupOrigin.getGroup();
      boolean isRow = group.isRow();

      String path = "";
      Element xslTemplate = xmlDocument.createElement("xsl:template");
      fragment.appendChild(xslTemplate);
      templateElement = xslTemplate;
      // A group template also gets a mode taken from the group name, the same mode
      // ApplyTemplatesWriter puts on the xsl:apply-templates for that group, so only that call
      // reaches this template.
      xslTemplate.setAttribute("match", isRow? "row": "group");

      if (!isRow)
         xslTemplate.setAttribute("mode", XmlIdentifier.makeValid(group.getName().toString()));

	  // Add field paths as parameters
      CellView view = group.getFirstParam();

      // Walks the parameter views backwards from getFirstParam through getPrevious until the
      // sentinel; each name plus _fields matches a with-param that ApplyTemplatesWriter writes by
      // the same walk.
      while(!view.isSentinel())
      {
         Element param = xmlDocument.createElement("xsl:param");
         xslTemplate.appendChild(param);
	     param.setAttribute("name", XmlIdentifier.makeValid(view.getName().toString()+"_fields"));

         view = view.getPrevious();
      }

	  // make copy of input field paths for iteration
      Element var = xmlDocument.createElement("xsl:variable");
      xslTemplate.appendChild(var);
      var.setAttribute("name", XmlIdentifier.makeValid(group.getName().toString()+"_fields"));
      var.setAttribute("select", "field");

	  // add group template
      view = group.getFirstChild();

      String previousPath = "";
      String previousParentPath = "";

      // Each child view extends the paths one level, e.g. children A (group) then B (row) give
      // FIRST_A_fields = group[1]/field, LAST_A_fields = group[last()]/field, then FIRST_B_fields
      // = group[1]/row[1]/field and LAST_B_fields = group[last()]/row[last()]/field.
      while(view != null)
      {
         path = previousPath + (view.isRow() ? "row[1]" : "group[1]");
         String parentPath = previousParentPath + (view.isRow() ? "row[last()]" : "group[last()]");

         Element variable = xmlDocument.createElement("xsl:variable");
         xslTemplate.appendChild(variable);
		 variable.setAttribute("name", "FIRST_" + XmlIdentifier.makeValid(view.getName().toString()+"_fields"));
         variable.setAttribute("select", path+ "/field");

         variable = xmlDocument.createElement("xsl:variable");
         xslTemplate.appendChild(variable);
		 variable.setAttribute("name", "LAST_" + XmlIdentifier.makeValid(view.getName().toString()+"_fields"));
         variable.setAttribute("select", parentPath + "/field");

         view = view.getNext();

         previousPath = path + "/";
         previousParentPath = parentPath + "/";
      }

	  // add begin group at body
      if (!isRow)
      {
         // Carries the raw group name, not the makeValid form used for the mode and variable
         // names.
         Element begin = xmlDocument.createElement("begin-group");
         xslTemplate.appendChild(begin);
         begin.setAttribute("name", group.getName().toString());
      }

	  return fragment;
   }

   /**
    * get the xml for the template
    */
   public Element getTemplateElement()
   {
      return templateElement;
   }
}
