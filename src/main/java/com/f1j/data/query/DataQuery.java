/*
 * Declares what every data query in a workbook offers: a name, handler type and grouping columns,
 * intermediate XML options, raw, mapped and cached metadata, checks on listened ranges and
 * parameters, refresh into a cell adapter, a start/stop and validity state, copying, and binary
 * read and write. DomQuery, FileQuery and InputStreamQuery implement it by extending
 * RefreshableQuery.
 */
package com.f1j.data.query;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.plugin.PlugInRangeEditor;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.util.Properties;

public interface DataQuery {
	int getDataHandlerType();
	int[] getGroupingColumns();
	String getIntermediateXmlOption(String name);
	Properties getIntermediateXmlOptions();
	MetaDataMapper getMapper();
	QueryMetaData getMetaData(boolean useCache) throws Exception;
	QueryMetaData getRawMetaData(boolean useCache) throws Exception;
	String getName();
	int getRefreshIndex();
	void copyFrom(DataQuery source, CopyInfo info) throws F1Exception;
	boolean isListening(DataRange range);
	boolean isListening(String name);
	boolean isParameterUsed(String name);
	boolean isParameterRequired(String name);
	void refresh(CellAdapter adapter) throws Exception;
	void refreshParameters();
	void setGroupingColumns(int[] columns) throws F1Exception;
	void setDataHandlerType(int type) throws F1Exception;
	void setIntermediateXmlOption(String name, String value) throws F1Exception;
	void setMapper(RenamedQueryMetaData mapper);
	void setName(String name) throws F1Exception;
	void setRefreshIndex(int index);
	void reset();
	/**
	 * The implementations shown here return 6 for a DOM query, 2 for a file query and 5 for an
	 * input stream query.
	 */
	short getType();
	void invalidate();
	void start();
	void stop();
	boolean isRunning();
	boolean isValid();
	void setValid(boolean valid);
	boolean isCached();
	void setFlag(boolean flag);
	void readFrom(BinaryReader in) throws Exception;
	/**
	 * FileQuery writes one extra byte after its superclass's data, so an implementation that adds
	 * to the written form must read the same bytes back in the same order.
	 */
	void writeTo(DataWriter out) throws Exception;
	String getDescription();
	QueryMetaData getCachedMetaData();
	public abstract PlugInRangeEditor getRangeEditor(DataRange range) throws F1Exception;
	
	Group getGroup();
	Source getDataSource();
	Handler getDataHandler();
	DataRange[] getDataRanges();
	void setDirty(boolean dirty);
}
