/*
 * Presents a source QueryMetaData with some field names and types replaced. names and types are
 * arrays indexed by field position, where a null slot falls through to the source's value; groups
 * and field groups always come from the source. Changing a type override restarts the owning
 * query, while renames do not. The stream form lists index-name pairs ended by -1, then index-type
 * pairs ended by -1.
 */
package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class RenamedQueryMetaData extends Obj implements QueryMetaData {
    /**
     * Integer rather than int, so that null can mean no override.
     */
    private Integer[] types = null;
    private String[] names = null;
    private QueryMetaData source = null;
    private DataQuery query = null;

    public RenamedQueryMetaData(QueryMetaData data, DataQuery query) {
        setSource(data);
        this.query = query;
    }

    /** construct from binary stream */
    public RenamedQueryMetaData(QueryMetaData data, DataQuery query, BinaryReader br, int format) throws Exception {
        setSource(data);
        this.query = query;

        // setSource has already sized both arrays to the source's field count, so a stream index
        // at or past that count throws.
        int x = br.readInt();
        while(x != -1) { 
            names[x] = br.readString();
            x = br.readInt();
        }

        x = br.readInt();
        while(x != -1) { 
            types[x] = new Integer(br.readInt());
            x = br.readInt();
        }
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        // The source and both arrays are cloned, while the query object is shared with the
        // original.
        RenamedQueryMetaData copy = new RenamedQueryMetaData((QueryMetaData) source.clone(info), this.query);
        copy.names = this.names.clone();
        copy.types = this.types.clone();
        return copy;
    }

    //write to byte stream
    public void write(DataWriter dataWriter) throws Exception {
        // A 0 is written ahead of the name pairs. QueryBase.readFrom reads it and passes it to the
        // reading constructor as format, so that constructor starts at the first index.
        dataWriter.writeInt(0);
        // Only overridden slots are written; for example, names {null, Total} writes 1, Total, -1.
        for (int i=0, sz=names.length; i<sz; i++) {
            if (names[i] != null) {               
                dataWriter.writeInt(i);
                dataWriter.writeString(names[i]);
            }
        }
        dataWriter.writeInt(-1);

        for (int i=0, sz=types.length; i<sz; i++) {
            if (types[i] != null) {               
                dataWriter.writeInt(i);
                dataWriter.writeInt(types[i].intValue());
            }
        }
        dataWriter.writeInt(-1);
    }

    public QueryMetaData getSource() {
        return source;
    }

    public void setSource(QueryMetaData nsource) {
        // nsource must be non-null. Overrides follow fields by name: old fields A, B with B
        // renamed and new fields B, C give a rename at position 0. Fields new to the source start
        // without overrides, and overrides of dropped fields are lost; on the first call every
        // slot is null.
        int sz = nsource.getFieldCount();
        Integer tp[] = new Integer[sz];
        String nm[] = new String[sz];
        int found, i;
        if(this.source != null) {
            for(i = 0; i < sz; i++) {
                found = this.indexOfField(nsource.getFieldName(i));
                if(found >= 0) {
                    tp[i] = this.types[found];
                    nm[i] = this.names[found];
                }
            }
        }
        this.source = nsource;
        this.types = tp;
        this.names = nm;
    }

    public QueryFieldInfo[] getFields() {
        return source.getFields();
    }

    public QueryGroupInfo[] getGroups() {
        return source.getGroups();
    }

    public boolean isRenamed(int fieldPos){
        return names[fieldPos] != null;
    }

    public void setFieldName(int fieldPos, String nm){
        // A name equal to the source's, or null, clears the slot, so isRenamed reports only real
        // differences.
        if(nm != null && !nm.equals(source.getFieldName(fieldPos)))
            names[fieldPos] = nm;
        else
            names[fieldPos] = null;
    }
    
    public int renameField(String current, String nm) {
        int found = this.indexOfField(current);
        if (found>-1)
            setFieldName(found, nm);
        return found;  
    }

    public void setFieldType(int fieldPos, int tp){
        // A value of -1 or the source's own type clears the override. invalidate runs only on an
        // actual change: with source type 4, setting 7 restarts the query, setting 7 again does
        // nothing, and setting 4 restarts it once more.
        if(tp == -1 || tp == source.getFieldType(fieldPos)){
            if(types[fieldPos] != null) {
                invalidate();
            }
            types[fieldPos] = null;
        } else if (types[fieldPos] == null || tp != (types[fieldPos].intValue())) {
            invalidate();
            types[fieldPos] = new Integer(tp);
        }
    }

    private void invalidate() {
        if(this.query != null) {
            this.query.start();
        }
    }   

    /**
     * Returns the first exact match, or -1 when there is no source; name must be non-null.
     */
    private int indexOfField(String name) {
        if (source == null) {
            return -1;
        } else {
            for(int i = 0, sz = source.getFieldCount(); i < sz; i++)
                if (name.equals(source.getFieldName(i))) {
                    return i;
                } 
            return -1;
        }
    }

    public String getSourceFieldName(int i){
        return source.getFieldName(i);
    }

    public int getSourceFieldType(int i){
        return source.getFieldType(i);
    }

    public int getFieldCount() {
        if (source != null) 
            return source.getFieldCount();
        else
            return 0;
    }

    /**
     * Indexes are not range-checked here, unlike in QueryMetaDataCopy.
     */
    public String getFieldName(int index){
        if(names[index] != null){
            return names[index];
        }else
            return source.getFieldName(index);
    }

    public int getFieldType(int index){
        if(types[index] != null){
            return types[index].intValue();
        } else
            return source.getFieldType(index);
    }

    public int getFieldGroup(int index){
        return source.getFieldGroup(index);
    }

    public int getGroupCount() {
        return source.getGroupCount();
    }

    public String getGroupName(int index){
        return source.getGroupName(index);
    }
        
    public int getGroupIndex(int index){
        return source.getGroupIndex(index);
    }
}
