package com.f1j.data.query;

/**
 * Query metadata read back from a workbook: the fields and groups saved with the query.
 */
public class MetaDataDefinition extends BaseQueryMetaData {

    /**
     * The fields and groups come from the saved workbook, not from a live result.
     */
    public MetaDataDefinition(QueryFieldInfo[] fields, QueryGroupInfo[] groups) {
        super(fields, groups);
    }
}
