/*
 * Holds a named cell style together with the group and palette needed to write it, and renders it
 * as a named style element.
 */
package com.f1j.ss.report;

import com.f1j.data.FormatXmlWriter;
import com.f1j.paint.Palette;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.StyleFormat;
import com.calnodor.util.Group;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public final class NamedStyle  
{ private String styleName;
  private StyleFormat format;
  private Group group;
  private Palette colors;
  
  /**
   * All four values are kept as given, with no null checks.
   */
  public NamedStyle(String name, StyleFormat cellformat, Group group1, Palette palette) 
  { this.styleName=name;
    this.format= cellformat;
    this.group= group1;
    this.colors= palette; }
    
  public String getName() 
  { return styleName; }

  public StyleFormat getFormat() 
  { return format; }
  
  public DocumentFragment toDocumentFragment(Document document)
  { DocumentFragment fragment= document.createDocumentFragment();
    Element element= document.createElement("style");
    fragment.appendChild(element);
    element.setAttribute("name", styleName);
    // The XML writer takes a CellFormat, so one is built from the stored StyleFormat each time a
    // fragment is made.
    CellFormat attributes= new CellFormat();
    attributes.loadFromXf(format, true);
    FormatXmlWriter.writeStyle(group, attributes, element, colors);
    return fragment; }
}
