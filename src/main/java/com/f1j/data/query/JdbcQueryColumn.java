/*
 * Column node under a JDBC query table. It keeps the column's SQL type, a uniqueness flag and a
 * name qualified by its table, and can load the column's distinct values from the database through
 * the owner query's metadata helper. Copies carry the loaded values, and equality compares only
 * the qualified name.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.Obj;
import com.calnodor.util.StringList;

public class JdbcQueryColumn extends QueryTableBase {

	// qualified table name, '!' and the column name
	private String absoluteName;

	/**
	 * Distinct values loaded by refresh; null when none are loaded, which getFieldCount reports as
	 * 0.
	 */
	private StringList fields;
	private short sqlTypeName;
	private boolean all;

	private boolean unique = false;

	private String tableCatalog;
	private String tableSchema;
	private String tableRemarks;

	/** The column's own name, without its table. */
	public String getBaseName()
	{
		return getName();
	}

	/** The name shown for the column: table and column. */
	public String getDisplayName()
	{
		return getAbsoluteName();
	}

	public String getAbsoluteName()
	{
		return absoluteName;
	}

	public String getField(int index)
	{
		return fields.get(index);
	}

	public int getFieldCount()
	{
		return fields == null ? 0 : fields.size();
	}

	public short getSqlType()
	{
		return sqlTypeName;
	}

	public JdbcQueryTable getTable()
	{
		return (JdbcQueryTable)getParent();
	}

	public boolean isAll()
	{
		return all;
	}

	public boolean isUnique()
	{

		((JdbcQueryTable)getParent()).refreshColumnStatus();
		// The parent table's refreshColumnStatus runs before this flag is returned.
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	public void refresh(int maxFields)
	{

		// Old values are dropped first, so a missing helper, an empty result or a failed query all
		// leave fields null.
		removeAllFields();

		JdbcMetadata d = getOwnerQuery().getNameHelper();
		if (d != null)
		{
			try
			{
				// The helper receives the table's SQL for the helper's driver, the column name and
				// the cap maxFields.
				fields = d.getDistinctValues(getTable().toSql(
						d.getDriverName()), getName(), maxFields);
				if (fields.size() < 1)
				{
					removeAllFields();
				}
			}
			catch (Exception e)
			{
				;
			}
		}
	}

	public void removeAllFields()
	{
		if (fields != null)
		{
			fields.clear();
			fields = null;
		}
	}

	void setTableCatalog(String catalog)
	{
		tableCatalog = catalog;
	}

	void setTableSchema(String schema)
	{
		tableSchema = schema;
	}

	void setTableRemarks(String remarks)
	{
		tableRemarks = remarks;
	}

	void setTable(JdbcQueryTable table)
	{
		// Only the parent changes; the qualified name keeps the old table's name.
		super.parent = table;
	}

	JdbcQueryColumn(JdbcQueryTable table, String name, short sqlType,
			boolean unique)
	{
		super(table.getOwnerQuery(), table, name);
		// Example: table qualified name Sales.Orders and column Total give Sales.Orders!Total; a
		// column named * marks all columns.
		absoluteName = new StringBuffer(table.getQualifiedName()).append('!').append(getName()).toString();
		all = getName().equals("*");
		sqlTypeName = sqlType;
		this.unique = unique;
	}

	public String toString()
	{
		return absoluteName;
	}
	// For copying purposes
	public Obj clone(CopyInfo info) throws F1Exception
	{
		JdbcQueryColumn copy = new JdbcQueryColumn((JdbcQueryTable)getParent(),
				getName(), sqlTypeName, unique);
		copy.copy(this, info);
		return copy;
	}

	public void copy(Obj obj, CopyInfo info) throws F1Exception
	{
		super.copy(obj, info);
		JdbcQueryColumn olda = (JdbcQueryColumn)obj;
		absoluteName = olda.absoluteName;
		sqlTypeName = olda.sqlTypeName;
		unique = olda.unique;
		removeAllFields();
		// Values are cloned only when the source has some; otherwise the copy keeps none.
		if (olda.getFieldCount() > 0)
		{
			fields = (StringList)olda.fields.clone(info);
		}
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof JdbcQueryColumn))
		{
			return false;
		}
		// SQL type, uniqueness and loaded values play no part in equality.
		return absoluteName.equals(((JdbcQueryColumn)other).absoluteName);
	}
}
