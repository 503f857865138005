package com.f1j.data.query;

/**
 * A cached copy of query metadata, kept by a query between refreshes.
 */
public class MetaDataHolder extends QueryMetaDataCopy {

    public MetaDataHolder(QueryMetaData data) {
        // All state is kept by QueryMetaDataCopy; this class adds none.
        super(data);
    }
}
