package com.f1j.data.query;

/**
 * Query metadata built from fields and groups known in advance, as for a text file.
 */
public class SimpleQueryMetaData extends BaseQueryMetaData {

    /**
     * The arrays are passed as given to the base class, which builds the metadata.
     */
    public SimpleQueryMetaData(QueryFieldInfo[] fields, QueryGroupInfo[] groups) {
        super(fields, groups);
    }
}
