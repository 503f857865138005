package com.f1j.swing.data;

import com.f1j.data.query.QueryTableBase;
import com.f1j.data.query.QueryContext;

import javax.swing.table.DefaultTableCellRenderer;

//renderer for query field names
class QEFieldNameRenderer extends DefaultTableCellRenderer
{
	//query engine needed to get actual applied name
	private QueryContext queryEngine;

	//constructor
	public QEFieldNameRenderer(QueryContext qe)
	{
		super();
		queryEngine = qe;
	}

	//overriden to show applied name
	protected void setValue(Object value)
	{
		if (value != null)
		{
			String val = value.toString();
			// The value is trimmed before lookup; if no table matches, the raw text is shown
			// unchanged.
			QueryTableBase qtb = queryEngine.findTable(val.trim());
			if (qtb != null)
			{
				val = qtb.getAppliedName();
			}
			setText(val);
		}
	}
}
