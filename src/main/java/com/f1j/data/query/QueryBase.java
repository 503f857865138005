/*
 * Base for queries bound to a data source and a workbook, holding the query's name, options,
 * handler choice, listening ranges, cached metadata and metadata mappers. Metadata comes from the
 * subclass's fetchMetaData through resolveMetaData into metaDataCache, and getMetaData picks the
 * entry at metaDataIndex and passes it through the first mapper. readFrom and writeMetaData share
 * one layout (count, metadata index, then each entry's fields and groups), and the mapper records
 * follow it. notifyChange and setValid(false) drop the cache so the next resolve fetches again,
 * while lastMetaData keeps the last array for fallback and persistence.
 */
package com.f1j.data.query;

import com.f1j.data.Constants;
import com.f1j.data.DataRange;
import com.f1j.data.DataSourceQueries;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.plugin.PlugInRangeEditor;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.Array;
import com.calnodor.util.CompactArray;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base implementation shared by data queries.
 */
public abstract class QueryBase extends IndexObj implements DataQuery, Constants
{
  /**
   * The workbook the query belongs to; it supplies the query pool and is passed when the handlers
   * are created.
   */
  protected BookImpl book;

  protected Source source;

  /**
   * Index into handlers for the selected handler; -1 means none, and getDataHandler then returns
   * null.
   */
  private int handlerType;
  private Handler handlers[];
  /**
   * Backed by DEFAULTS, so getProperty sees the defaults, but keys() and get() see only entries
   * set on this query.
   */
  protected Properties options;
  /**
   * Kept within -1 to 128 by setRefreshIndex.
   */
  private int refreshIndex;

  private String name;
  private int metaDataIndex;
  private boolean autoRefresh = true;
  private boolean caching;
  private CompactArray listeners;
  /**
   * Mapper slots by position; getMapper uses slot 0, and readFrom pairs slot i with metadata
   * definition i.
   */
  private MetaDataMapper mappers[];
  /**
   * Null means the query is invalid (see isValid); invalidation clears only this, not
   * lastMetaData.
   */
  protected MetaDataHolder metaDataCache[];
  /**
   * The last array resolved or read, kept after invalidation; used as the fallback in
   * writeMetaData and by getCachedMetaData.
   */
  protected MetaDataHolder lastMetaData[];

  /**
   * Shared by every query as the fallback for options it has not set itself.
   */
  private static final Properties DEFAULTS;

  static
  {
    DEFAULTS = new Properties();

    DEFAULTS.put("SchemaVersion", "930");
    DEFAULTS.put("IncludeColumnLabel", "true");
    DEFAULTS.put("IncludeTableName", "true");
    DEFAULTS.put("EnableGrouping", "true");
    DEFAULTS.put("EncodeFloatingPoint", "true");
    DEFAULTS.put("IncludeValueAttribute", "false");
  }

  public String getName()
  {
    return this.name;
  }

  public BookImpl getBook()
  {
    return this.book;
  }

  public Group getGroup()
  {
    return this.source.getGroup();
  }

  public int getMetaDataIndex()
  {
    return this.metaDataIndex;
  }

  public void setMetaDataIndex(int index)
  {
    this.metaDataIndex = index;
  }

  public boolean isRunning()
  {
    return false;
  }

  public int[] getGroupingColumns()
  {
    return null;
  }

  public void setGroupingColumns(int columns[]) throws F1Exception
  {
    // Grouping is not supported at this level; this always throws with code 45.
    throw new F1Exception((short) 45);
  }

  public boolean isAutoRefresh()
  {
    return this.autoRefresh;
  }

  public void setAutoRefresh(boolean autoRefresh)
  {
    this.autoRefresh = autoRefresh;
  }

  protected void invalidateMetaData()
  {
    this.metaDataCache = null;
  }

  /**
   * Marking the query invalid drops its cached metadata; marking it valid changes nothing.
   */
  public void setValid(boolean valid)
  {
    if (!valid)
    {
      invalidateMetaData();
    }
  }

  public boolean isCached()
  {
    return this.caching;
  }

  public boolean isValid()
  {
    return this.metaDataCache != null;
  }

  /**
   * Requires the source to be a SourceImpl; it is told that the query's settings changed.
   */
  protected void resetSource()
  {
    ((SourceImpl)this.source).notifyQueryChanged();
  }

  public String getIntermediateXmlOption(String name)
  {
    return this.options.getProperty(name);
  }

  public Properties getIntermediateXmlOptions()
  {
    // Callers get a copy, so changes to it do not reach this query's options.
    return (Properties)(this.options.clone());
  }

  public void setIntermediateXmlOption(String name, String value)
    throws F1Exception
  {
    // Properties rejects null keys and values with a NullPointerException.
    this.options.put(name, value);
  }

  /**
   * Creates a query with the given name on the given source.
   * @exception       F1Exception if the source is null or the name is invalid
   */
  protected QueryBase(String name, Source source, BookImpl book) throws F1Exception
  {
    // Must provide a source
    if (source == null)
    {
      // Checked first, because the source's query collection is used below to validate the name.
      throwF1Exception((short) 31);
    }

    this.book = book;
    // A null name is accepted without validation.
    if (name != null)
    {
      DataSourceQueries queries =
        (DataSourceQueries)source.getDataQueryCollection();
      queries.validateName(name);
    }

    this.name = name;
    this.source = source;
    this.handlerType = -1;
    // Starts with no own options; every lookup falls back to DEFAULTS.
    this.options = new Properties(DEFAULTS);
    this.metaDataIndex = 0;
    this.refreshIndex = -1;
    this.listeners = new CompactArray(256);
    // One handler per type is created here; setDataHandlerType only chooses among them.
    this.handlers = Handler.createHandlers(this.source.getGroup(), this.book);
  }

  /**
   * Copies the query settings, options, mappers and cached metadata
   * from another query.
   */
  public void copyFrom(DataQuery source, CopyInfo info) throws F1Exception
  {
    // The other query must be a QueryBase, or the cast fails.
    QueryBase other = (QueryBase)source;
    CopyContext ctx = (CopyContext)info;

    // order independant fields
    this.handlerType = other.handlerType;
    this.refreshIndex = other.refreshIndex;

    // Copies only the other query's own options; options this query set that the other lacks stay
    // as they are.
    Object key;
    Enumeration e = other.options.keys();
    while (e.hasMoreElements())
    {
      key = e.nextElement();
      this.options.put(key, other.options.get(key));
    }
    this.metaDataIndex = other.metaDataIndex;

    // Mappers are cloned through the copy context and null slots stay null; if the other has none,
    // this query's mappers are left unchanged.
    if (other.mappers != null)
    {
      this.mappers = new MetaDataMapper[other.mappers.length];
      for (int i = 0; i < this.mappers.length; i++)
      {
        if (other.mappers[i] != null)
        {
          this.mappers[i] = (MetaDataMapper)other.mappers[i].clone(ctx);
        }
      }
    }

    // The cache is cloned entry by entry, but lastMetaData is not copied, so getCachedMetaData
    // keeps this query's own value.
    if (other.metaDataCache != null)
    {
      this.metaDataCache = new MetaDataHolder[other.metaDataCache.length];
      for (int i = 0; i < this.metaDataCache.length; i++)
      {
        this.metaDataCache[i] = other.metaDataCache[i] == null ? null:
          (MetaDataHolder)other.metaDataCache[i].clone(info);
      }
    }
  }

  public void copy(Obj obj, CopyInfo info) throws F1Exception
  {
    super.copy(obj, info);
    CopyContext ctx = (CopyContext)info;

    QueryBase other = (QueryBase)obj;

    // The name is taken afterwards and without validation against the query collection.
    copyFrom(other, info);
    this.name = other.getName();
  }

  public int compare(Obj other, CopyInfo info)
  {
    QueryBase q = (QueryBase)other;
    // Only tests exact, case-sensitive name equality: 0 when equal, otherwise 1; it gives no
    // ordering.
    return (this.name.equals(q.name) ? 0: 1);
  }

  /**
   * Sets every handler's code page to 0 and clears the handler choice, refresh index and own
   * options; metadata and mappers are kept.
   */
  protected void reset2()
  {
    for (int i = 0; i < this.handlers.length; i++)
    {
      if (this.handlers[i] != null)
      {
        this.handlers[i].setCodePage(0);
      }
    }
    this.handlerType = -1;
    this.refreshIndex = -1;
    this.options = new Properties(DEFAULTS);;
  }

  /**
   * Hook called last in readFrom with the definitions just read; the reader then sits after the
   * mapper records, so an override may read more data from there.
   */
  protected void applyMetaData(QueryMetaData data[], BinaryReader in)
    throws Exception
  {
  }

  /**
   * Reads from the metadata count onward; the name, source name and type that writeTo writes first
   * are not read here.
   */
  public void readFrom(BinaryReader in) throws Exception
  {
    MetaDataDefinition[] defs = null;

    int len = in.readInt();
    if (len > 0)
    {
      Vector holders = new Vector();
      Vector definitions = new Vector();
      // The metadata index is present only when the count is positive, as in writeMetaData.
      setMetaDataIndex(in.readInt());
      for (int i = 0; i < len; i++)
      {
        MetaDataDefinition def = null;
        MetaDataHolder holder = null;
        final int fcnt = in.readInt();
        // A field count of 0 leaves both the definition and the holder null; the null still takes
        // a slot so later positions stay aligned.
        if (fcnt > 0)
        {
          Vector fields = new Vector();

          for (int j = 0; j < fcnt; j++)
          {
            final String fieldName = in.readString();
            final int ntp = in.readInt();
            final int ngp = in.readInt();

            // Each field becomes an immutable record that holds the values just read.
            fields.addElement(new QueryFieldInfo()
            {
              private final int type = ntp;
              private final int groupIndex = ngp;
              private final String name = fieldName;

              public int getType()
              {
                return type;
              }

              public int getGroupIndex2()
              {
                return groupIndex;
              }

              public String getName()
              {
                return name;
              }
            });
          }
          final QueryFieldInfo arr[] = new QueryFieldInfo[fields.size()];
          fields.copyInto(arr);

          final int gc = in.readInt();
          Vector groups = new Vector();

          for (int j = 0; j < gc; j++)
          {
            final String groupName = in.readString();
            final int groupIndex = in.readInt();

            groups.addElement(new QueryGroupInfo()
            {
              private final int index = groupIndex;
              private final String label = groupName;

              public int getIndex()
              {
                return this.index;
              }

              public String getLabel()
              {
                return this.label;
              }
            });
          }
          QueryGroupInfo gi[] = new QueryGroupInfo[groups.size()];
          groups.copyInto(gi);
          def = new MetaDataDefinition(arr, gi);
          holder = new MetaDataHolder(def);
        }
        definitions.addElement(def);
        holders.addElement(holder);
      }
      defs = new MetaDataDefinition[definitions.size()];
      definitions.copyInto(defs);
      this.metaDataCache = new MetaDataHolder[holders.size()];
      holders.copyInto(this.metaDataCache);
    }
    // Points at the cache, whether it was just read or, with a count of 0, left as it was.
    this.lastMetaData = this.metaDataCache;

    len = in.readInt();
    if (len > 0)
    {
      Vector maps = new Vector();
      for (int i = 0; i < len; i++)
      {
        MetaDataMapper mapper = null;
        int index = in.readInt();
        // -1 marks an empty mapper slot, as written by writeTo; otherwise a mapper is built only
        // when a definition exists at the same position.
        if (index != -1)
        {
          mapper = (defs == null || i >= defs.length ||
            defs[i] == null)
            ? null: new MetaDataMapper(defs[i], this, in, index);
        }
        maps.addElement(mapper);
      }
      this.mappers = new MetaDataMapper[maps.size()];
      maps.copyInto(this.mappers);
    }
    applyMetaData(defs, in);
  }

  /**
   * Layout: name, source name, type, the metadata block, the mapper count, then each mapper's own
   * record or -1 for an empty slot.
   */
  public void writeTo(DataWriter out) throws Exception
  {
    out.writeStringValue(getName());
    out.writeStringValue(getDataSource().getName());
    out.writeShort(getType());
    writeMetaData(out);
    int len = this.mappers == null ? 0 : this.mappers.length;
    out.writeInt(len);

    for (int i = 0; i < len; i++)
    {
      if (this.mappers[i] == null)
      {
        out.writeInt( -1);
      }
      else
      {
        this.mappers[i].write(out);
      }
    }
  }

  protected void writeMetaData(DataWriter out) throws Exception
  {
    QueryMetaData metaDataRes[] = null;
    try
    {
      // Resolving uses the cache; any failure falls back to lastMetaData, and if that is null the
      // block is just a count of 0.
      metaDataRes = resolveMetaData(true);
    }
    catch (Exception exc)
    {
      // fall back to the last known metadata
      metaDataRes =  this.lastMetaData;
    }
    final QueryMetaData meta[] = metaDataRes;
    if (meta == null || meta.length == 0)
    {
      out.writeInt(0);
    }
    else
    {
      out.writeInt(meta.length);

      // Written only when there is at least one entry, matching readFrom.
      out.writeInt(getMetaDataIndex());
      for (int i = 0; i < meta.length; i++)
      {
        final QueryMetaData q = meta[i];
        if (q == null)
        {
          // A null entry is written as zero fields, and readFrom reads it back as a null
          // definition.
          out.writeInt(0);
          continue;
        }

        final int fcnt = q.getFieldCount();
        out.writeInt(fcnt);
        if (fcnt > 0)
        {
          for (int j = 0; j < fcnt; j++)
          {
            String nm = q.getFieldName(j);
            // Null names are written as empty strings, so readFrom gets "" and not null.
            if (nm == null)
            {
              nm = "";
            }
            out.writeStringValue(nm);
            out.writeInt(q.getFieldType(j));
            out.writeInt(q.getFieldGroup(j));
          }
          final int gc = q.getGroupCount();
          out.writeInt(gc);
          for (int j = 0; j < gc; j++)
          {
            String sss = q.getGroupName(j);
            if (sss == null)
            {
              sss = "";
            }
            out.writeStringValue(sss);
            out.writeInt(q.getGroupIndex(j));
          }
        }
      }
    }
  }

  public boolean isListening(DataRange range)
  {
    // Compares by identity, not equals, so only the registered object itself matches.
    final Obj[] items = ((Array)this.listeners).items;
    final int size = this.listeners.getSize();
    for (int i = 0; i < size; ++i)
    {
      if ((DataRange)items[i] == range)
      {
        return true;
      }
    }
    return false;
  }

  public boolean isListening(String name)
  {
    Obj obj[] = ((Array)this.listeners).items;
    int size = this.listeners.getSize();
    for (int i = 0; i < size; i++)
    {
      // Matches names with the group's equalsSafeIgnoreCase, the same comparison that addListener
      // uses for uniqueness.
      if (getGroup().equalsSafeIgnoreCase(((DataRange)obj[i]).getName(),
        name))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isParameterUsed(String name)
  {
    return false;
  }

  public boolean isParameterRequired(String name)
  {
    return false;
  }

  /**
   * Registers a range as a listener of this query.
   */
  public void addListener(DataRange range) throws F1Exception
  {
    // Throws before adding if any listener already has this name, so the same range cannot be
    // added twice either.
    checkNameUnique(range.getName());
    this.listeners.add((Obj)range);
  }

  public void removeListenerByName(String parameterRange)
  {
    if (isListening(parameterRange))
    {
      Array listeners = (Array)this.listeners;
      Obj obj[] = listeners.items;
      int size = this.listeners.getSize();
      for (int i = 0; i < size; i++)
      {
        // Removes only the first match and returns at once, before the items array shifts under
        // the loop.
        if (getGroup().equalsSafeIgnoreCase(((DataRange)obj[i]).getName(),
          parameterRange))
        {
          this.listeners.remove(obj[i]);
          return;
        }
      }
    }
  }

  public void removeListener(DataRange range)
  {
    if (isListening(range))
    {
      this.listeners.remove((Obj)range);
    }
  }

  public PlugInRangeEditor getRangeEditor(DataRange range) throws F1Exception
  {
    return null;
  }

  /**
   * Returns the raw metadata, passed through the first mapper if one is set.
   */
  public QueryMetaData getMetaData(boolean useCache) throws Exception
  {
    // The first mapper is shared: setSource rebinds it on every call and it is returned itself, so
    // an earlier result follows the latest call.
    QueryMetaData ret = getRawMetaData(useCache);
    final MetaDataMapper map = getMapper();
    if (map != null)
    {
      map.setSource(ret);
      return ret = map;
    }
    return ret;
  }

  public QueryMetaData getCachedMetaData()
  {
    // Always entry 0, whatever metaDataIndex is; it never fetches.
    if (this.lastMetaData != null && this.lastMetaData.length > 0)
    {
      return this.lastMetaData[0];
    }
    return null;
  }

  public QueryMetaData getRawMetaData(boolean useCache) throws Exception
  {
    // metaDataIndex must lie within the resolved array; an empty result makes the lookup throw
    // ArrayIndexOutOfBoundsException.
    return this.resolveMetaData(useCache)[this.getMetaDataIndex()];
  }

  abstract public QueryMetaData[] fetchMetaData() throws Exception;

  public QueryMetaData[] resolveMetaData(boolean useCache) throws Exception
  {
    // Also fetches when the cache is empty, so a query whose fetch returns nothing or null fetches
    // again on every call.
    if (!useCache || metaDataCache == null || metaDataCache.length <= 0)
    {
      QueryMetaData meta[] = fetchMetaData();
      if (meta == null)
      {
        meta = new QueryMetaData[0];
      }
      // The array is reused when its length matches and replaced otherwise: a cache of 2 and a
      // fetch of 3 gives a new array of 3, each slot a new holder.
      if (metaDataCache == null || metaDataCache.length != meta.length)
      {
        metaDataCache = new MetaDataHolder[meta.length];
      }
      for (int i = 0; i < meta.length; i++)
      {
        metaDataCache[i] = new MetaDataHolder(meta[i]);
      }
      lastMetaData = metaDataCache;
    }
    else
    {
      lastMetaData = metaDataCache;
    }

    return metaDataCache;
  }

  public void refreshParameters()
  {
  }

  public Handler getDataHandler()
  {
    // Relies on Handler.isValidType accepting only types that index the handlers array.
    return (this.handlerType == -1) ? null: this.handlers[this.handlerType];
  }

  protected boolean isValidHandlerType(int type)
  {
    return Handler.isValidType(type);
  }

  public void setDataHandlerType(int type) throws F1Exception
  {
    // An invalid type throws before any state changes; a valid one is stored and the source is
    // notified.
    if (!isValidHandlerType(type))
    {
      Obj.throwF1BadArgument();
    }
    this.handlerType = type;
    resetSource();
  }

  protected QueryPool getPool()
  {
    return getBook().getQueryPool();
  }

  public void setQueued(boolean queued, JdbcQueryClosure6 callback)
  {
    if (queued)
    {
      // The same callback passed here is the one passed to dequeue, so queued work is registered
      // and withdrawn per callback.
      getPool().enqueue(this, callback);
    }
    else
    {
      getPool().dequeue(this, callback);
    }
  }

  /**
   * Runs the query: queued on the book's pool, or at once on this thread. The callback hears
   * begin, then done, or failed with the error, which is then thrown on.
   */
  public void execute(boolean queued, JdbcQueryClosure6 callback) throws Exception
  {
    if (queued)
    {
      // Returns at once; the callback hears from the pool's run of the query.
      setQueued(true, callback);
      return;
    }
    try
    {
      // In this base class nothing runs between begin and done; an exception from either goes to
      // failed and is then rethrown.
      callback.begin();
      callback.done(null);
    }
    catch (Exception e)
    {
      callback.failed(e);
      throw e;
    }
  }

  public int getRefreshIndex()
  {
    return refreshIndex;
  }

  public void setRefreshIndex(int index)
  {
    // Clamps to -1 through 128: 200 becomes 128, -5 becomes -1, 50 stays 50.
    refreshIndex = Math.max(Math.min(index, 128), -1);
  }

  /**
   * Get the code number corresponding to the DataHandlerType of this Query.
   * <p>
   * @return The code number for the DataHandlerType of this Query.
   */
  public int getDataHandlerType()
  {
    return this.handlerType;
  }

  public MetaDataMapper getMapper()
  {
    // Null when no mapper array exists; slot 0 may itself be null.
    return mappers == null ? null: mappers[0];
  }

  /**
   * Sets the MetaDataMapper at index 0.
   * @param mapper The MetaDataMapper
   */
  public void setMapper(MetaDataMapper mapper)
  {
    setMapperAt(mapper, 0);
  }

  /**
   * Sets the mapper at index 0 from any renaming; one that is not a MetaDataMapper is copied into
   * one.
   */
  public void setMapper(RenamedQueryMetaData mapper)
  {
    setMapperAt(mapper == null || mapper instanceof MetaDataMapper ? (MetaDataMapper)mapper
      : new MetaDataMapper(mapper, this), 0);
  }

  public void setMappers(MetaDataMapper[] maps)
  {
    // Stores the caller's array itself, so later changes the caller makes to it show here.
    mappers = maps;
  }

  public MetaDataMapper getMapperAt(int index)
  {
    if (mappers == null)
    {
      return null;
    }
    // Only a missing array is handled; an index outside the array throws.
    return mappers[index];
  }

  public MetaDataMapper[] getMappers()
  {
    return mappers;
  }

  public void invalidate()
  {
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  public void setFlag(boolean flag)
  {
    this.caching = flag;
  }

  public abstract void applyChange(Object change);

  public void setMapperAt(MetaDataMapper mapping, int index)
  {
    // Grows the array to index + 1, keeping existing slots: with length 1 and index 3 the new
    // array has length 4, and slots 1 and 2 are null.
    if (mappers == null)
    {
      mappers = new MetaDataMapper[index + 1];
    }
    else if (mappers.length <= index)
    {
      MetaDataMapper tmp[] = new MetaDataMapper[index + 1];
      System.arraycopy(mappers, 0, tmp, 0, mappers.length);
      mappers = tmp;
    }
    mappers[index] = mapping;
  }

  public void notifyChange(Object change)
  {
    // The cache is dropped before the subclass applies the change, so the next resolve fetches
    // again; lastMetaData survives.
    metaDataCache = null;
    applyChange(change);
  }

  public void setName(String name) throws F1Exception
  {
    // Validation runs only when the name differs under the group's comparison, so a change in
    // letter case alone skips it; the source is notified either way.
    boolean changed = !getGroup().equalsSafeIgnoreCase(name, this.name);
    if (changed)
    {
      DataSourceQueries queries =
        (DataSourceQueries)source.getDataQueryCollection();
      queries.validateName(name);
    }

    this.name = name;
    resetSource();
  }

  public void reset()
  {
    setNewIndexToUsed();
    // The data source is then reset as well.
    source.reset();
  }

  public CompactArray getListeners()
  {
    return listeners;
  }

  public DataRange[] getDataRanges()
  {
    // A snapshot: listeners added or removed later do not change the returned array.
    DataRange[] arr = new DataRange[listeners.getSize()];
    for (int i = 0; i < arr.length; i++)
    {
      arr[i] = (DataRange)((Array)listeners).items[i];
    }
    return arr;
  }

  public Source getDataSource()
  {
    return this.source;
  }

  /**
   * Whether a report range shows the query's rows.
   */
  public boolean isReportBased()
  {
    DataRange[] ranges = getDataRanges();
    for (int i = 0; i < ranges.length; i++)
    {
      if (ranges[i].isReportRange())
      {
        return true;
      }
    }
    return false;
  }

  public boolean isLinked()
  {
    return false;
  }

  public void checkNameUnique(String name) throws F1Exception
  {
    final Obj objs[] = ( (Array)this.listeners).items;
    final int size = this.listeners.getSize();
    for (int i = 0; i < size; ++i)
    {
      final DataRange range = (DataRange)objs[i];
      if (getGroup().equalsSafeIgnoreCase(range.getName(), name))
      {
        // Code 57 reports a listener name that is already taken.
        throw new F1Exception((short) 57);
      }
    }
  }

  public void setDirty(boolean dirty)
  {
  }

  //=======================================
  // protected methods
  //=======================================
  protected void validateColumns(int columns[]) throws F1Exception
  {
    for (int i = 0; i < columns.length; i++)
    {
      // Column numbers start at 1; 0 or a negative value throws with code 2.
      if (columns[i] < 1)
      {
        throw new F1Exception((short) 2);
      }
    }
  }

  protected void storeGroupingColumns(int columns[]) throws F1Exception
  {
    if (columns == null || columns.length == 0)
    {
      // Removes only this query's own entry; DEFAULTS has no GroupingColumns, so it then reads
      // back as null.
      this.options.remove("GroupingColumns");
      return;
    }
    validateColumns(columns);
    StringBuffer buf = new StringBuffer();

    // Joins the numbers with colons: {2, 5, 7} becomes "2:5:7".
    for (int i = 0; i < columns.length; i++)
    {
      if (i > 0)
      {
        buf.append(':');
      }
      buf.append(columns[i]);
    }
    setIntermediateXmlOption("GroupingColumns", buf.toString());
  }

  protected String normalizeName(String name)
  {
    // Trims, then replaces each '!': " Sheet!A " becomes "Sheet_A".
    String ret = name.trim();
    ret = ret.replace('!', '_');
    return ret;
  }

  protected int[] loadGroupingColumns() throws NumberFormatException
  {
    String opt = getIntermediateXmlOption("GroupingColumns");
    if (opt != null && opt.length() != 0)
    {
      // Reverses storeGroupingColumns: "2:5:7" gives {2, 5, 7}; StringTokenizer skips empty
      // tokens, so "2::5" gives {2, 5}, and values are not checked against validateColumns.
      StringTokenizer st = new StringTokenizer(opt, ":");
      int columns[] = new int[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens())
      {
        // Non-numeric text throws NumberFormatException to the caller.
        columns[i] = Integer.parseInt(st.nextToken());
        ++i;
      }
      return columns;
    }
    return null;
  }
  // the virtual methods
  public abstract void refresh(CellAdapter adapter) throws Exception;
  public abstract short getType();
  public abstract String getDescription();
}
