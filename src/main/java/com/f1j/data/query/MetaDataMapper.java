package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * The field names and types a user gave to one result of a query, laid over its metadata.
 */
public class MetaDataMapper extends RenamedQueryMetaData {

    private final DataQuery owner;

    public MetaDataMapper(QueryMetaData data, DataQuery query) {
        super(data, query);
        owner = query;
    }

    /**
     * A mapper with the names and types of the renaming, over the same source.
     */
    public MetaDataMapper(RenamedQueryMetaData renaming, DataQuery query) {
        // Starts from the renaming's source and copies only the differences: names marked renamed,
        // and types unlike the source's.
        this(renaming.getSource(), query);
        for (int i = 0; i < getFieldCount(); i++) {
            if (renaming.isRenamed(i))
                setFieldName(i, renaming.getFieldName(i));
            // A type equal to the source's is not set as an override.
            if (renaming.getFieldType(i) != renaming.getSourceFieldType(i))
                setFieldType(i, renaming.getFieldType(i));
        }
    }

    /**
     * Reads the renames written by {@link #write}; format is the number written before them.
     */
    public MetaDataMapper(QueryMetaData data, DataQuery query, BinaryReader in, int format) throws Exception {
        super(data, query, in, format);
        owner = query;
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        // The source is cloned through its own clone, and the renames are laid over it again. The
        // owner query is shared, not cloned.
        MetaDataMapper copy = new MetaDataMapper((QueryMetaData) ((Obj) getSource()).clone(info), owner);
        for (int i = 0; i < getFieldCount(); i++) {
            if (isRenamed(i))
                copy.setFieldName(i, getFieldName(i));
            if (getFieldType(i) != getSourceFieldType(i))
                copy.setFieldType(i, getFieldType(i));
        }
        return copy;
    }
}
