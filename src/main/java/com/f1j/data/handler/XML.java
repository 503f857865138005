package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.adapter.XsltExportAdapter;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.io.InputStream;
import java.io.Reader;

/**
 * XML handler provides IO operations for reading XML data.
 */
public class XML extends Handler {
	/** Local Engine */
	protected XMLEngine m_Engine;
	
 	/**
	 * Create the data handler with
	 * the library handles
	 * @param group Group
	 */
	public XML(Group group) {
		try
		{
			// Any failure to load the engine, including missing XML libraries, leaves it null
			// rather than failing construction.
			m_Engine = (XMLEngine)Obj.getMapperInstance((short) 50, new Object[0]);
		}
		catch (Throwable e)
		{
			m_Engine = null;
		}

		this.group = group;
	}
	
	
	public short getType()
	{
		return kXML;
 	}

	/** Read data from a stream into a DataRange.
	 * @param is InputStream
	 * @param adapter CellAdapter
	 * @throws Any exception error.
	 */
	public void refresh(InputStream is, CellAdapter adapter, DataRange [] ranges) throws Exception {
		// We don't transform if transformation is not required.
		refresh(is, false, adapter, ranges);
	}

	/** 
	 * Read data from a reader into a DataRange.
	 * @param reader Reader
	 * @param adapter CellAdapter	
	 * @throws Any exception error.
	 */
	public void refresh(Reader reader, CellAdapter adapter, DataRange [] ranges) throws Exception {
		// We don't transform if transformation is not required.
		refreshFromReader(reader, false, adapter, ranges);
	}

	/** Read data from a stream into a DataRange.
	 * @param is InputStream
	 * @param doTransform true to transform
	 * @param adapter CellAdapter
	 * @param ranges DataRange[]	 
	 * @throws Any exception error.
	 */
	public void refresh(InputStream is, boolean doTransform, CellAdapter adapter, DataRange [] ranges) throws Exception
	{
		// Without an engine, both plain and transforming reads raise error 58.
		if (m_Engine != null)
		{
			if (doTransform)
			{
				// Transforming is only possible through an XSLT export adapter; other adapters
				// raise error 58.
				if (adapter instanceof XsltExportAdapter)
					((XsltExportAdapter) adapter).readAndTransform(is, null, ranges);
				else
					throw new F1Exception((short) 58);
			}
			else
			{
				m_Engine.process(adapter, is, null, null, ranges, false);
				// Errors from a validating parse are reported after processing; the reader path is
				// used since no stream is passed.
				m_Engine.reportErrors(null, null);
			}
		}
		else
		{
			throw new F1Exception((short) 58);
		}
	}
	
	/** 
	 * Read data from a reader into a DataRange.
	 * @param reader Reader
	 * @param doTransform boolean
	 * @param adapter CellAdapter	
	 * @throws Any exception error.
	 */
	public void refreshFromReader(Reader reader, boolean doTransform, CellAdapter adapter, DataRange [] ranges) throws Exception {		
		if (m_Engine != null)
		{
			if (doTransform)
			{
				if (adapter instanceof XsltExportAdapter)
					((XsltExportAdapter) adapter).readAndTransform(null, reader, ranges);
				else
					throw new F1Exception((short) 58);
			}
			else
			{
				m_Engine.process(adapter, null, reader, null, ranges, false);
				m_Engine.reportErrors(null, null);
			}
		}
		else
		{
			throw new F1Exception((short) 58);
		}
	}

}
