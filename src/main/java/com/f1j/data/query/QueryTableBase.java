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

  /** Array of children */
  protected Array children;

  QueryTableBase(QueryContext owner, QueryTableBase parent, 
                 BinaryReader in) throws Exception
  {
    // Only the name is read; children are loaded later on demand.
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

  public String toString()
  {
    return this.name;
  }

  public Obj clone(CopyInfo ctx) throws F1Exception
  {
    // Built with the same fields, then copy sets everything again, including children.
    QueryTableBase qtb = new QueryTableBase(owner, parent, name);
    qtb.copy(this, ctx);
    return qtb;
  }

  public void copy(Obj obj, CopyInfo ctx) throws F1Exception
  {
    QueryTableBase qtb = (QueryTableBase)obj;
    this.name = qtb.name;
    this.owner = qtb.owner;
    this.parent = qtb.parent;
    // Dropped first, so a source with no children leaves this one unloaded.
    clearChildren();
    if (qtb.children != null)
    {
      // Children are cloned through ctx; owner and parent are shared with the source.
      this.children = (Array)qtb.children.clone(ctx);
    }
  }

  QueryContext getOwner()
  {
    return this.owner;
  }

  /**
   * Get the number of children, loading them first if needed
   */
  protected int getChildCount()
  {
    ensureLoaded();
    return (children == null) ? 0 : children.size;
  }

  /**
   * Make sure the tree is filled
   */
  public void ensureLoaded()
  {
    // Null children means not loaded. The base load adds nothing, so it is retried on every call
    // and the count stays 0.
    if (children == null)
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
    if (children != null)
    {
      children.clear();
      children = null;
    }
  }

  protected void addChild(QueryTableBase node)
  {
    if (children == null)
    {
      children = new Array();
    }
    children.add(node);
  }

  protected Array getChildren()
  {
    ensureLoaded();
    return children;
  }

  protected Obj getChildAt(int n)
  {
    ensureLoaded();
    if (children == null)
      return null;

    // An index past the end gives null instead of throwing.
    if (n < children.size)
    {
      return children.getObject(n);
    }
    return null;
  }

  protected void removeChild(QueryTableBase child)
  {
    // Children must already be loaded; this does not load them.
    children.remove(child);
  }

  protected int indexOfChild(String full, boolean ensureLoaded)
  {
    if (children == null && ensureLoaded)
    {
      load();
    }
    if (children == null)
    {
      return -1;
    }

    for (int i = 0; i < children.size; i++)
    {
      // Exact, case-sensitive match; with ensureLoaded false, only already-loaded children are
      // searched.
      if (((QueryTableBase)children.getObject(i)).getName().equals(full))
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
      return (QueryTableBase)children.getObject(index);

  }
}
