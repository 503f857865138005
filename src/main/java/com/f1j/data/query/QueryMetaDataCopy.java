/*
 * Snapshots the field and group descriptions of another QueryMetaData into its own QueryField and
 * QueryGroup objects, so later reads no longer go to the source. The index getters return null or
 * -1 instead of throwing when an index is out of range.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/** replicates a QueryMetaData object
 */
public class QueryMetaDataCopy extends Obj implements QueryMetaData {
    private QueryField[] fields = null;
    private QueryGroup[] groups = null;

    /**
     * With null data both arrays stay null, and the counts report 0.
     */
    public QueryMetaDataCopy(QueryMetaData data) { 
        super();
        if (data == null)
            return;
        int i, sz; 
        // Each field is read once through the source's index getters; a count of 0 still leaves an
        // empty, non-null array.
        sz = data.getFieldCount();
        fields = new QueryField[sz];
        if(sz > 0) {
            for(i = 0; i < sz; i++)
                fields[i] = new QueryField(this, data.getFieldName(i), data.getFieldGroup(i), data.getFieldType(i));
        }
        sz = data.getGroupCount();
        groups = new QueryGroup[sz];
        if(sz > 0) {
            for(i = 0; i < sz; i++)
                groups[i] = new QueryGroup(this, data.getGroupName(i), data.getGroupIndex(i));
        }
    }

    /**
     * Builds new QueryField and QueryGroup objects owned by this copy, so the two copies share no
     * element objects.
     */
    public QueryMetaDataCopy(QueryMetaDataCopy B) {
        super();
        if (B != null) {
            if (B.fields != null) {
                fields = new QueryField[B.fields.length];
                for (int i = 0; i<fields.length; i++) 
                    fields[i] = new QueryField(this, B.fields[i]);
            }
            if (B.groups != null) {
                groups = new QueryGroup[B.groups.length];                
                for (int i = 0; i<groups.length; i++) 
                    groups[i] = new QueryGroup(this, B.groups[i]);
            }
        }
    }

    public int getFieldCount() { return(fields ==null)? 0 : fields.length; } 
    public String getFieldName(int index){ return (index >= 0 && index < getFieldCount())? fields[index].getName() : null; }
    public int getFieldType(int index){ return (index >= 0 && index < getFieldCount())? fields[index].getType() : -1; }

    public int getFieldGroup(int index){ return (index >= 0 && index < getFieldCount())? fields[index].getGroup() : -1; }

    public int getGroupCount() { return(groups == null)? 0 : groups.length; }
    public String getGroupName(int index){ return(index >= 0 && index < getGroupCount())? groups[index].getName() : null; }
    public int getGroupIndex(int index){ return(index >= 0 && index < getGroupCount())? groups[index].getIndex() : -1; }

    /**
     * Returns the internal array itself, which is null when the copy was built from null data.
     */
    public QueryFieldInfo[] getFields() { return fields; }
    public QueryGroupInfo[] getGroups() { return groups; }

    /**
     * CopyInfo is not used here; the copy constructor does all the work.
     */
    public Obj clone(CopyInfo info) throws F1Exception {
        return new QueryMetaDataCopy(this);
    }
}
