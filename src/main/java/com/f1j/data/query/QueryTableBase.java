package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * Class for representing the base columns and tables
 */
public class QueryTableBase extends Obj
{

  protected QueryContext owner;

  protected String name;

  protected QueryTableBase parent;

  /** Array of items */
  protected Array items;

  QueryTableBase(QueryContext owner, QueryTableBase parent, 
                 BinaryReader in) throws Exception
  {
    // Only the name is read; items are loaded later on demand.
    name = in.readString();
    this.parent = parent;
    this.owner = owner;
  }

  QueryTableBase(QueryContext owner, QueryTableBase parent, String name)
  {
    this.name = name;
    this.parent = parent;
    this.owner = owner;
  }

  public QueryTableBase getParent()
  {
    return this.parent;
  }

  public String getName()
  {
    return this.name;
  }

  public void setOwner(QueryContext owner)
  {
    this.owner = owner;
  }

  public String getInstanceName()
  {
    return this.name;
  }

  /** The name as the query uses it. */
  public String getAppliedName()
  {
    return this.name;
  }

  public String toString()
  {
    return this.name;
  }

  public Obj clone(CopyInfo info) throws F1Exception
  {
    // Built with the same fields, then copy sets everything again, including items.
    QueryTableBase qtb = new QueryTableBase(owner, parent, name);
    qtb.copy(this, info);
    return qtb;
  }

  public void copy(Obj obj, CopyInfo info) throws F1Exception
  {
    QueryTableBase qtb = (QueryTableBase)obj;
    this.name = qtb.name;
    this.owner = qtb.owner;
    this.parent = qtb.parent;
    // Dropped first, so a source with no items leaves this one unloaded.
    clearChildren();
    if (qtb.items != null)
    {
      // Children are cloned through info; owner and parent are shared with the source.
      this.items = (Array)qtb.items.clone(info);
    }
  }

  QueryContext getOwner()
  {
    return this.owner;
  }

  /**
   * Get the number of items, loading them first if needed
   */
  protected int getChildCount()
  {
    ensureLoaded();
    return (items == null) ? 0 : items.size;
  }

  /**
   * Make sure the tree is filled
   */
  public void ensureLoaded()
  {
    // Null items means not loaded. The base load adds nothing, so it is retried on every call
    // and the count stays 0.
    if (items == null)
    {
      load();
    }
  }

  protected void writeTo(DataWriter out) throws Exception
  {
    out.writeStringValue(name == null ? "" : name);
  }

  protected void load()
  {
  }

  protected void clearChildren()
  {
    if (items != null)
    {
      items.clear();
      items = null;
    }
  }

  protected void addChild(QueryTableBase node)
  {
    if (items == null)
    {
      items = new Array();
    }
    items.add(node);
  }

  protected Array getChildren()
  {
    ensureLoaded();
    return items;
  }

  protected Obj getChildAt(int n)
  {
    ensureLoaded();
    if (items == null)
      return null;

    // An index past the end gives null instead of throwing.
    if (n < items.size)
    {
      return items.getObject(n);
    }
    return null;
  }

  protected void removeChild(QueryTableBase child)
  {
    // Children must already be loaded; this does not load them.
    items.remove(child);
  }

  protected int indexOfChild(String full, boolean ensureLoaded)
  {
    if (items == null && ensureLoaded)
    {
      load();
    }
    if (items == null)
    {
      return -1;
    }

    for (int i = 0; i < items.size; i++)
    {
      // Exact, case-sensitive match; with ensureLoaded false, only already-loaded items are
      // searched.
      if (((QueryTableBase)items.getObject(i)).getName().equals(full))
      {
        return i;
      }
    }
    return -1;
  }

  protected QueryTableBase findChild(String full, boolean ensureLoaded)
  {
    int index = indexOfChild(full, ensureLoaded);
    if (index == -1)
      return null;
    else
      return (QueryTableBase)items.getObject(index);

  }

  // the names the tables and columns use for the same members

  protected Obj getItem(int n)
  {
    return getChildAt(n);
  }

  protected int getItemCount()
  {
    return getChildCount();
  }

  protected Array getItems()
  {
    return getChildren();
  }

  protected void addItem(QueryTableBase node)
  {
    addChild(node);
  }

  protected QueryTableBase findItem(String full, boolean ensureLoaded)
  {
    return findChild(full, ensureLoaded);
  }

  protected QueryTableBase findByName(String full, boolean ensureLoaded)
  {
    return findChild(full, ensureLoaded);
  }

  protected void clearItems()
  {
    clearChildren();
  }

  protected int indexOf(String full, boolean ensureLoaded)
  {
    return indexOfChild(full, ensureLoaded);
  }

  protected void ensureItems()
  {
    ensureLoaded();
  }

  protected void write(DataWriter out) throws Exception
  {
    writeTo(out);
  }

  QueryContext getQueryState()
  {
    return this.owner;
  }

  QueryContext getOwnerQuery()
  {
    return this.owner;
  }
}
