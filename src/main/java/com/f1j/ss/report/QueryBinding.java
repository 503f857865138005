/*
 * Keeps a query's field list and group list for a report, fills them lazily from the query's
 * metadata, and serializes them to a binary stream. Most accessors go through ensureMetaData. It
 * loads fields only while the field list is empty and groups only while the group array is null,
 * so stored or copied values are not replaced by a later fetch. When the query is absent or its
 * metadata cannot be read, fetchMetaData falls back to cached or empty metadata. Each ReportField
 * is an inner object tied to its binding: it builds its key from the binding's group and fills an
 * unset type or group from the binding's query on first read.
 */
package com.f1j.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.QueryFieldInfo;
import com.f1j.data.query.QueryGroupInfo;
import com.f1j.data.query.BaseQueryMetaData;
import com.f1j.data.query.GroupDefinition;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.spreadsheet.NameSource;
import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;
import com.calnodor.util.CompactArray;
import com.calnodor.util.TextBuffer;

import java.util.ArrayList;
import java.util.List;

public class QueryBinding extends Obj implements QueryMetaData
{

    private final Group group;

	  private final DataQuery dataQuery;

	  /**
	   * Holds ReportField objects in query order; an empty array is what makes loadMetaData fetch
	   * the field list.
	   */
	  private final CompactArray fields = new CompactArray();
	  private QueryGroupInfo[] groups;
	  /**
	   * Built on the first getFields call and reused on every later call.
	   */
	  private QueryFieldInfo[] fieldsCache;


    public QueryBinding(final Group group, final DataQuery qry)
    {
        this.group = group;
        dataQuery = qry;
    }

    /**
     * The header mask is read first. Bit 0x2 means groups are stored as label and index pairs.
     * Otherwise bit 0x1 means only labels are stored, and their indexes come from groupIndexes or
     * from a name lookup once the fields are read. With neither bit, groups stay null for
     * loadMetaData to fill.
     */
    QueryBinding(final Group group, final DataQuery qry, final BinaryReader reader, int[] groupIndexes) throws Exception
    {
        this(group, qry);
        int mask = reader.readInt();
        int len;
        String[] groupNames = null;
        if ((mask & 0x2) != 0)
        {
            groups = new QueryGroupInfo[reader.readInt()];
            for (int i = 0; i < groups.length; i++)
            {
                String name = reader.readString();
                int index = reader.readInt();
                groups[i] = new GroupDefinition(name, index);
            }
        }else if ((mask & 0x1) != 0)
		    {
            groupNames = new String[reader.readInt()];
            for (int i = 0; i < groupNames.length; i++) groupNames[i] = reader.readString();
        }

        // In every layout the fields follow the group header, and each field is read by the
        // ReportField reading constructor.
        len = reader.readInt();
        fields.setSize(len, true);
        for (int i = 0; i < len; i++) {
            fields.setObject(i, new ReportField(reader));
        }
        if (groupNames != null)
		    {
            // The array is assigned before the lookups so that indexOfField, which goes through
            // ensureMetaData, sees non-null groups and does not load groups from the query.
            groups = new QueryGroupInfo[groupNames.length];
            for (int i = 0; i < groupNames.length; i++)
            {
                final String feedItem = groupNames[i];
                int index;
                // Indexes are taken by position from groupIndexes while it has entries. Past its
                // end, the label is matched against the field names, which gives -1 when no field
                // has that name.
                if ((groupIndexes != null) && (i < groupIndexes.length))
                         index = groupIndexes[i];
                else
                         index = indexOfField(feedItem);
                groups[i] = new GroupDefinition(feedItem, index);
            }
        }
    }

	  /**
	   * Reads a count followed by that many ints, the layout that writeGroups and writeData
	   * produce; the result fits the groupIndexes argument of the reading constructor.
	   */
	  public static int[] readIntArray( final BinaryReader reader ) throws Exception {
        int len = reader.readInt();
        int[] values = new int[len];
        for ( int i = 0; i < len; i++ ) values[i] = reader.readInt();
        return values;
    }

	  /**
	   * Rebuilds groups as new GroupDefinitions and fields as new ReportFields owned by this
	   * binding; reading the other binding's field count may first load its metadata. Groups are
	   * left as they were when the other binding has none.
	   */
	  @Override
	  public void copy( final Obj obj, final CopyInfo info ) throws F1Exception
	  {
		    super.copy(obj, info);
        QueryBinding other = (QueryBinding)obj;
		    if (other.groups != null) {
            groups = new QueryGroupInfo[other.getGroupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new GroupDefinition(other.groups[i].getLabel(), other.groups[i].getIndex());
            }
        }
        int len = other.getFieldCount();
        fields.setSize(len, true);
        for (int i = 0; i < len; i++) {
            fields.setObject(i, copyField(other.getField(i)));
        }
	  }

	  /**
	   * Writes what the reading constructor reads, with the groups as label and index pairs.
	   */
	  void write( final DataWriter writer ) throws Exception
	  {
        QueryGroupInfo[] g = getGroups();
        // getGroups loads metadata first, so the groups written here include any that were fetched
        // from the query.
        writer.writeInt(g != null ? 0x2 : 0);
        if (g != null)
        {
            writer.writeInt(g.length);
            for (int i = 0; i < g.length; i++)
            {
                writer.writeStringValue(g[i].getLabel());
                writer.writeInt(g[i].getIndex());
            }
        }
        int len = fields.getSize();
        writer.writeInt(len);
        for (int i = 0; i < len; i++)
            ((ReportField) fields.getObject(i)).writeTo(writer);
    }

	  /**
	   * Writes the group indexes as readIntArray reads them.
	   */
	  void writeData( final DataWriter writer ) throws Exception
	  {
        QueryGroupInfo[] g = getGroups();
        int len = g == null ? 0 : g.length;
        writer.writeInt(len);
        for (int i = 0; i < len; i++)
            writer.writeInt(g[i].getIndex());
    }

	  public ReportField getField( final int index )
	  {
        return (ReportField) getFieldList().getObject(index);
	  }

	  /**
	   * Every field accessor comes through here, so reading a field can trigger a metadata fetch
	   * while the list is empty.
	   */
	  public CompactArray getFieldList()
	  {
        ensureMetaData();
        return fields;
    }

	  public int getFieldCount()
	  {
        return getFieldList().getSize();
	  }

	  public NameSource createCursor()
	  {
        return new ReportQueryCursor(this);
    }

	  public Group getGroup()
	  {
        return group;
	  }

	  public QueryMetaData ensureMetaData()
    {
        loadMetaData();
		    return this;
	  }

	  /**
	   * Writes the 0x1 layout, labels only, followed by the fields; writeGroups writes the
	   * matching indexes separately. It reads groups directly rather than through getGroups, so
	   * groups must already be set.
	   */
	  void writeTo( final DataWriter writer ) throws Exception
	  {
        writer.writeInt(1);
        writer.writeInt(groups.length);
        for (int i = 0; i < groups.length; i++) {
            writer.writeStringValue(groups[i].getLabel());
        }
        int len = getFieldCount();
        writer.writeInt(len);
        for (int i = 0; i < len; i++)
            getField(i).writeTo(writer);
	  }

	  /**
	   * Writes a count and then each group's index, the layout readIntArray reads.
	   */
	  void writeGroups( final DataWriter writer ) throws Exception
	  {
        writer.writeInt(groups.length);
        for (int i = 0; i < groups.length; i++)
            writer.writeInt(groups[i].getIndex());
	  }

	private ReportField newField(final String name, final int type, final int groupIndex) {
		return new ReportField(name, type, groupIndex);
	}

	/**
	 * Passes the resolved type and group in constructor order, so a copy looks up any unset values
	 * through the source's query before copying them.
	 */
	private ReportField copyField(ReportField f) {
		return new ReportField(f.getName(), f.getGroupIndex2(),f.getType());
	}

	/**
	 * Fetches metadata at most once per call and reuses it for the groups when the field list was
	 * loaded in the same call. If the metadata reports no fields, the list stays empty and the
	 * next access fetches again.
	 */
	private void loadMetaData() {
        int fieldCount;
        int i;
        QueryMetaData meta = null;
        if (fields.isEmpty()) {
            meta = fetchMetaData();
            fieldCount = meta.getFieldCount();
            fields.setSize(fieldCount, true);
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++)
		    {
                fields.setObject(fieldIndex, newField(meta.getFieldName(fieldIndex), meta.getFieldType(fieldIndex), meta.getFieldGroup(fieldIndex)));
            }
        }
        if (groups == null) {
            meta = (meta == null) ? fetchMetaData() : meta;
            groups = new QueryGroupInfo[meta.getGroupCount()];
            for (i = 0; i < groups.length; i++) {
                groups[i] = new GroupDefinition(meta.getGroupName(i), meta.getGroupIndex(i));
            }
        }
	}

	/**
	 * Never returns null. With no query it returns a BaseQueryMetaData built from nulls. A failed
	 * live fetch falls back to the query's cached metadata, and a null result from either is
	 * replaced the same way.
	 */
	protected QueryMetaData fetchMetaData() {
        QueryMetaData q = null;
        if (dataQuery == null) {
            q = null;
		} else {
            try {
                q = dataQuery.getMetaData(true);
            } catch (Exception e) {
                q = dataQuery.getCachedMetaData();
            }
        }
        return q == null ? new BaseQueryMetaData(null, null) : q;
	}

	  /**
	   * Scans from the last field down, so with duplicate names the highest index wins; when no
	   * name is equal the loop ends at -1.
	   */
	  public int indexOfField( final String name )
	  {
        int i = getFieldCount();
        while (--i >= 0) {
            ReportField f = (ReportField) getFieldList().getObject(i);
            if (f.getName().equals(name)) {
                break;
            }
        }
        return i;
	  }

	/**
	 * Uses the same backward scan as indexOfField but compares each field's key with the reference
	 * through matches.
	 */
	public int indexOfName(final CellReference name) {
		int i = getFieldCount();
		while (--i >= 0) {
			ReportField f = (ReportField) getFieldList().getObject(i);
			if (f.getKey().matches(name)) {
				break;
			}
		}
		return i;
	}

	public boolean containsName(final CellReference name) {
		int i = indexOfName(name);
		return i != -1;
	}


	  public String[] getFieldNames()
	  {
        int len = getFieldCount();
        String[] names = new String[len];
        for (int i = 0; i < names.length; i++) {
            names[i] = getField(i).getName().toString();
        }
        return names;
	  }

	  public String getFieldName( final int index )
	  {
        return getField(index).getName();
	  }

	  /**
	   * Returns the field's type through getGroupIndex2, which fills an unset type from the
	   * query's metadata.
	   */
	  public int getFieldType( final int index )
	  {
        return getField(index).getGroupIndex2();
	  }

	  /**
	   * Returns the field's group through getType, which fills an unset group from the query's
	   * metadata.
	   */
	  public int getFieldGroup( final int index )
	  {
        return getField(index).getType();
	  }

	  public int getGroupCount()
	  {
        return getGroups().length;
	  }

	  public String getGroupName( final int index )
	  {
        return getGroups()[index].getLabel();
	  }

	  public int getGroupIndex( final int index )
	  {
        return getGroups()[index].getIndex();
	  }

	  /**
	   * The array holds the same ReportField objects as the field list.
	   */
	  public QueryFieldInfo[] getFields()
	  {
        if (fieldsCache == null) {
            fieldsCache = new QueryFieldInfo[getFieldCount()];
            for (int i = 0; i < fieldsCache.length; i++) {
                fieldsCache[i] = ((QueryFieldInfo) (getField(i)));
		    }
        }
		    return fieldsCache;
	  }

	  public QueryGroupInfo[] getGroups()
	  {
        ensureMetaData();
        return groups;
    }

	/**
	 * Returns one CellReference key per group, in group order, taken from the field at each
	 * group's index in the metadata.
	 */
	protected List getGroupKeys() {
        ArrayList<CellReference> l = new ArrayList<>();
        QueryMetaData m = ensureMetaData();
        int i, len = m.getGroupCount();
        for (i = 0; i < len; i++) {
            ReportField field = getField(m.getGroupIndex(i));
            l.add(field.getKey());
        }
        return l;
	}

	static Group groupOf(final QueryBinding binding) {
		return binding.group;
	}

	static DataQuery queryOf(final QueryBinding binding) {
		return binding.dataQuery;
	}

	/**
	 * A field entry bound to its enclosing binding. A type of 0 and a group of -1 mean unset, and
	 * each is looked up from the query's live metadata on first read, at this field's position in
	 * the binding.
	 */
	public class ReportField extends IndexObj implements TextSerializable, QueryFieldInfo {

        private final CellReference key;

        private final String name;

        private int type;

        private int group;

        private final QueryBinding owner;

        ReportField(final String name, final int typeIndex, final int groupIndex) {
            owner = QueryBinding.this;
            type = typeIndex;
            group = groupIndex;
            this.name = name;
            key = new CellReference(groupOf(QueryBinding.this), this.name);
        }

        /**
         * When bit 0x1 of the flag is clear, only the name follows, and type and group start at 0
         * and -1 for lazy lookup.
         */
        ReportField(final BinaryReader reader) throws Exception {
            owner = QueryBinding.this;
            int set = reader.readInt();
            this.type = (set & 0x1) != 0 ? reader.readInt() : 0;
            this.group = (set & 0x1) != 0 ? reader.readInt() : -1;
            this.name = reader.readString();
            this.key = new CellReference(groupOf(QueryBinding.this), this.name);
        }

        /**
         * Always sets bit 0x1, so the reading constructor gets type, group and name back in that
         * order.
         */
        void writeTo(DataWriter writer) throws Exception {
            writer.writeInt(1);
            writer.writeInt(this.type);
            writer.writeInt(this.group);
            writer.writeStringValue(name);
        }

        /**
         * Uses the resolved type, so computing the hash may query metadata when the type is still
         * unset.
         */
        @Override
        public int hashCode() {
            return 29 * name.hashCode() + getGroupIndex2();
        }

        public String getName() {
            return name;
        }

        public CellReference getKey() {
            return key;
        }

        /**
         * Lookup failures are ignored and leave -1, so the next call tries again. Example: a field
         * read without bit 0x1 whose key matches position 2 asks the metadata for getFieldGroup(2)
         * and keeps that value.
         */
        public int getType() {
            if ((group == -1) && (queryOf(this.owner) != null)) {
                try {
                    group = queryOf(this.owner).getMetaData(true).getFieldGroup(this.owner.indexOfName(getKey()));
                } catch (Exception e) {
                }
            }
            return group;
        }

        /**
         * Follows the same lazy scheme as getType but for the type, with 0 as the unset marker; if
         * the metadata itself reports 0, the lookup runs again on every call.
         */
        @Override
        public int getGroupIndex2() {
            if ((type == 0) && (queryOf(this.owner) != null)) {
                try {
                    type = queryOf(this.owner).getMetaData(true).getFieldType(this.owner.indexOfName(getKey()));
                } catch (Exception e) {
                }
            }
            return type;
        }

        @Override
        public void writeText(TextBuffer buffer) {
            buffer.appendSlice(key);
        }

        public CellReference getReference() {
            return key;
        }

        /** A field stands alone; nothing follows it. */
        public TextSerializable next() {
            return null;
        }

        public CellReference getKeyRef() {
            return key;
        }

        /**
         * Returns this field only when the binding has a field whose key matches its own, and null
         * otherwise.
         */
        public TextSerializable getIfGrouped() {
            return owner.containsName(getKey()) ? this : null;
        }

        protected boolean matchesKey(CellReference ref) {
            return getKeyRef().matches(ref);
        }

    }
}
