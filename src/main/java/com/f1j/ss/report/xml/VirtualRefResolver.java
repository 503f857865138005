/*
 * Drives the calculation engine's virtual reference pass for a report sheet and stores each
 * resolved reference in a ReportBindings. resolveRefs sets the position, wraps the current
 * grouping and name sources and starts the pass. Results arrive in a callback and are keyed by
 * their resolved grouping and name text. endResolution resets the bindings and ends the pass, so
 * the two calls go in pairs. Formulas are parsed at the shared position and cached by their text.
 */
package com.f1j.ss.report.xml;

import com.grid.calc.CalcEngineCallback;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.CalcEngine;
import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VirtualReference;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.util.HashMap;
import java.util.List;

public class VirtualRefResolver 
{ private final SheetImpl sheet;
  /**
   * Shared and mutable: setPosition copies into it, and getPosition hands out this same object.
   */
  private final CellPoint origin= new CellPoint(0, 0);
  private final ReportBindings nameSource;
  private final HashMap parsed= new HashMap();
  private NameSource groupingSource= null;
  /**
   * Set by resolveRefs and kept after endResolution; while they are null, the getters fall back to
   * the bindings' own sources.
   */
  private NameSource virtualNameSource= null;
  
  public VirtualRefResolver(Sheet mysheet, List originalGroupElements )
  { sheet = (SheetImpl) mysheet;
    nameSource= new ReportBindings(getSheet(), originalGroupElements); }
  
  public void resolveRefs(CellPoint point)
  { setPosition(point);
    CalcEngineCallback callback= new CalcEngineCallback()
    { private final VirtualRefResolver owner= VirtualRefResolver.this;
      public void onResult(VirtualReference reference)
      { String groupingValue= reference.resolve(owner.getGroupingSource()).toString();
        String nameValue= reference.resolveAlt(owner.getNameSource()).toString();
        owner.nameSource.setValue(groupingValue, nameValue, reference); }
    };
    // The sources are wrapped before beginVirtualRefResolution, so the pass and the callback use
    // the same ones.
    getCalcEngine().invalidateAllDataExtensions();
    groupingSource= getCalcEngine().makeNewGroupingSource(getGroupingSource());
    virtualNameSource= getCalcEngine().makeNewVirtualNameSource(getNameSource());
    getCalcEngine().beginVirtualRefResolution(callback,groupingSource,virtualNameSource); }
  
  public void endResolution(){
    nameSource.reset();
    getCalcEngine().endVirtualRefResolution(); }
  
  protected CachedRange parseFormula(CellPoint dom, String formula) throws F1Exception
  { Group group = getBook().getGroup();
    return getCalcEngine().parse( formula, getBook(),
      getSheet(), getPosition().getCol(), getPosition().getRow(), 131, 
      group.getBasicLocaleInfo(536870913)); }

  protected BookImpl getBook()
  { return ( BookImpl)getSheet().getBook(); }
  
  protected CalcEngine getCalcEngine()
  { return getBook().getCalcEngine(); }
  
  protected NameSource getGroupingSource()
  { return groupingSource != null ? groupingSource : nameSource.getGroupingSource(); }

  protected NameSource getNameSource()
  { return virtualNameSource != null ? virtualNameSource : nameSource.getNameSource(); }

  protected SheetImpl getSheet()
  { return sheet; }

  protected CachedRange parseCached(CellPoint dom, String formula) throws F1Exception
  { CachedRange range = (CachedRange)parsed.get(formula);
    // The key is the formula text alone, so text parsed at one position is reused at any later
    // one; callers always get a duplicate, never the cached range.
    if (range == null) { 
      range= parseFormula(dom, formula);
      parsed.put(formula, range); }
    return range.duplicate(); }
 
  /** The cells the name took so far in the group. */
  public NameExpression getRanges(String group, String name)
  { ReportElementGroup binding= nameSource.bindingFor(group);
    // Null when the group is unknown or has no such entry.
    return binding == null ? null : binding.getEntryRanges(name); }

  public void registerRef(CellPoint dom, String formula) 
  { nameSource.refresh(dom, formula); }
  
  public CachedRange getFormula(CellPoint dom, String formula) throws F1Exception
  { return parseCached(dom, formula); }
   
  public void renameName(String oldName, String newName)
  { if (nameSource.expandRows(oldName, newName))
      getCalcEngine().invalidateAllDataExtensions(); }
    
  public void replaceName(String oldName, String newName)
  { if (nameSource.collapseRows(oldName, newName))
      getCalcEngine().invalidateAllDataExtensions(); }

  public void addNameSource(String name)
  { nameSource.showSection(name); }
      
  public void removeName(String name)
  { nameSource.hideSection(name); }

  public CellPoint getPosition()
  { return origin; }
  
  public void setPosition(CellPoint position)
  { origin.assign(position); }
}
