/*
 * Keeps the named entries of one report group, keyed by a string, and records for each entry the
 * cells it was applied to. Each entry is an EntryListener registered with the group's CellView.
 * applyNames splits a list of names and adds the focus cell to every entry it finds, and
 * notifyRemoved unregisters them all. Entries and groups compare equal to their own name or key
 * given as a String, which lets the lookups below pass a plain name.
 */
package com.f1j.ss.report.xml;

import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VirtualReference;
import com.f1j.ss.report.BoundName;
import com.f1j.ss.report.CellView;
import com.f1j.ss.report.NameCollector;
import com.f1j.ss.report.ReferenceTarget;
import com.f1j.ss.report.ReportNodeListener;
import com.f1j.ss.report.ReportTarget;
import com.calnodor.util.CellReference;
import com.calnodor.util.Group;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReportElementGroup 
{ // Searches call equals on the stored element, so an entry can be found by its name.
  private final Vector entries= new Vector()
  { public synchronized int indexOf(Object obj, int startIndex)
    { if (obj == null)
      { for (int i= startIndex; i < elementCount; i++)
          if(elementData[i] == null)
            return i; }
      else
      { for (int i= startIndex; i < elementCount; i++)
          if (elementData[i]!=null && elementData[i].equals(obj))
            return i; }
      return -1; }
    
    // As in Vector, a start at or past the end throws rather than returning -1.
    public synchronized int lastIndexOf(Object obj, int startIndex)
    { if (startIndex >= elementCount) 
        throw new IndexOutOfBoundsException(new StringBuffer().append(startIndex).append(" >= ").append(elementCount).toString());
      if (obj == null) 
      { for (int i= startIndex; i >= 0; i--)
          if(elementData[i] == null) 
            return i; }
      else 
      { for (int i= startIndex; i >= 0; i--)
        if(elementData[i] != null && elementData[i].equals(obj))
          return i; }
      return -1; }
  };
  
  private final SheetImpl sheet;
  private final String key;
 
  private final CellView listener;
  public CellView getListener()
  { return listener; }
  
  public ReportElementGroup(SheetImpl mysheet, String mykey, CellView mylistener)
  { this.sheet= mysheet;
    this.key= mykey;
    this.listener= mylistener; }

  public int hashCode()
  { return key.hashCode(); }
  
  /**
   * Equal to another group with the same key, or to a String equal to the key.
   */
  public boolean equals(Object obj)
  { return (obj == this) ||
      ((obj instanceof ReportElementGroup) &&
      (key.equals(((ReportElementGroup)obj).key))) ||
      ((obj instanceof String) &&
      ((key == obj) || key.equals((String)obj)));
  }

  class EntryListener implements ReportNodeListener, ReportElementGroupEntry
  {
    private final String name;
    private final ReportTarget target;
    /**
     * Replaced by an empty collector on each change, so only cells applied since the last change
     * are kept.
     */
    private NameCollector collector;
    private VirtualReference value;

    EntryListener(String entryName)
    {
      collector = new NameCollector(sheet);
      value = null;
      name = entryName;
      Group group= sheet.getBook().getGroup();
      // The entry name is read as a cell reference in the book's group.
      target= new ReferenceTarget(new CellReference(group, entryName));
    }

    public int hashCode() { return name.hashCode(); }

    public boolean equals(Object obj)
    { return (obj == this) ||
        ((obj instanceof EntryListener) &&
        (name.equals(((EntryListener)obj).name))) ||
        ((obj instanceof String) &&
        ((name == obj) || name.equals((String)obj)));
    }

    public ReportTarget getTarget() 
    { return target; }

    public BoundName getBoundName()
    { return (BoundName) target; }

    public void applyTo(CellPoint focus)
    { collector.addCell(focus); }

    public void setValue( VirtualReference values ) 
    { value = values; }

    public void onChanged()
    {
      collector = new NameCollector(sheet);
    }

    public void onRemoved()
    {
      // Without a value given through setValue nothing happens; otherwise the value is swapped for
      // one carrying the cells gathered so far.
      if (value != null)
      {
        NameExpression name = collector.toExpression();
        value = value.withRanges(name);
      }
    }
  }
      
  public void addEntry(String entryName)
	{
		// A name already present is ignored, so each name gets one listener, registered once.
		if (!entries.contains(entryName))
		{
			EntryListener nodeListener= new EntryListener(entryName);
			
			entries.add(nodeListener);
			listener.addListener(nodeListener);
		}
	}

	public void setEntryValue(String name, VirtualReference value) 
	{ int index= entries.indexOf(name);
		// An unknown name is ignored.
		if (index != -1)
			((EntryListener) entries.elementAt(index)).setValue(value); }

  /** The cells gathered so far for the entry, or null without one. */
  public NameExpression getEntryRanges(String name)
  { int index= entries.indexOf(name);
    return index == -1 ? null : ((EntryListener) entries.elementAt(index)).collector.toExpression(); }

  /**
   * Splits on commas and spaces and drops empty pieces: "a, b" gives a and b.
   */
  protected Enumeration tokenize(String ref)
  { return new StringTokenizer(ref, ", "); }
    
  protected Enumeration getEntries()
  { return entries.elements(); }
    
  /**
   * Compares by identity, not by equals.
   */
  public boolean accepts(CellView groupListener)
  { return listener == groupListener; }
    
  public void applyNames(CellPoint focus, String enumeratedNames)
  { applyEnumerated(focus, tokenize(enumeratedNames)); }
  
  public void applyEnumerated(CellPoint focus, Enumeration itr)
  { while (itr.hasMoreElements())
    { int index = entries.indexOf(itr.nextElement());
      // Unknown names are skipped; a name listed twice is applied twice.
      if (index != -1)
      { EntryListener nodeListener= (EntryListener)entries.get(index);
        applyTo(focus, nodeListener); } 
    } }

  public void applyTo(CellPoint focus, EntryListener nodeListener)
  { nodeListener.applyTo(focus); }

  /**
   * Only unregisters; onRemoved is not called here.
   */
  public void notifyRemoved()
  { for (Enumeration itr= getEntries(); itr.hasMoreElements(); )
    { ReportNodeListener nodeListener= (EntryListener)itr.nextElement();
      listener.removeListener(nodeListener); } }
}
