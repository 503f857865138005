/*
 * Pairs a name with a set of conditional formats, writes them as a conditional element holding one
 * condition element per format, and compares two such sets by content.
 */
package com.f1j.ss.report;

import com.f1j.data.FormatXmlWriter;
import com.f1j.spreadsheet.ConditionalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class NamedConditionalFormat
{ private ConditionalFormat[] conditions;
  private String name;

  public NamedConditionalFormat(String mname, ConditionalFormat[] myconds)
  { this.name= mname;
    this.conditions= myconds; }
    
  public String getName()
  { return name; }

  public DocumentFragment toXml(Document doc)
  { DocumentFragment frag= doc.createDocumentFragment();
    Element catele= doc.createElement("conditional");
    frag.appendChild(catele);
    catele.setAttribute("name", name);
    // Conditions keep their array order in the XML.
    for (int n= 0; n < conditions.length; n++)
    { Element condition= doc.createElement("condition");
      catele.appendChild(condition);
      FormatXmlWriter.writeCondition(conditions[n], condition); }
    return frag; }

  /**
   * The name plays no part, so a nameless probe finds a stored entry with the same formats in the
   * same order; an object whose array is null never matches.
   */
  public boolean equals(Object that)
  { if (!(that instanceof NamedConditionalFormat)) return false;
    NamedConditionalFormat other= (NamedConditionalFormat)that;
    if (other.conditions == null) return false;
    if (conditions.length != other.conditions.length) return false;
    for (int i= 0; i < conditions.length; i++)
    { if (!conditions[i].equals(other.conditions[i]))
        return false; }
    return true; }
}
