/*
 * Lets the user check the fields of each result set of the JDBC query and set, for each field, a
 * data-type flag (column 2) and an output name (column 3), which are stored in that result set's
 * MetaDataMapper. load keeps one mapper for each result set, fills the combo with 1-based result
 * numbers and shows the fields of the query's current index. Picking another number in the combo
 * records the edits into the mapper on screen and then shows the new set. The mapper field is the
 * state they share: updateFieldTypes writes into whichever mapper it holds, so edits must be
 * recorded before it is replaced.
 */
package com.f1j.swing.data;

import com.f1j.data.query.FieldDescriptor;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.MetaDataMapper;
import com.f1j.data.query.QueryBase;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.SelectedQueryMetaData;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.StringList;

import java.awt.event.ActionEvent;
import java.sql.Types;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

class FieldMappingPage2 extends QueryPanelBase
{
	private JComboBox			resultIndexCombo;
	private LabelControl		comboLabel;
	private EditableTable		grid;
	private ColumnEditTableModel fieldModel;
	private String[]			flagNames;
	private MetaDataMapper		mapper;
	private JScrollPane			scrollPane;
	private static String[]		typeNames = null;
	boolean						updating = false;

	FieldMappingPage2(DataQueryDlg owner)
	{
		super(owner, 884);
	}

	@Override
	protected void init()
	{
		super.init();
		resultIndexCombo = getComboBox(779);
		comboLabel = getLabel(778);
	}

	@Override
	public JComponent createCustomControl(ControlInfo info)
	{
		switch (info.id)
			{
			// Column 2 edits through a drop-down list of the flag names and column 3 through a
			// plain text field; columns 0 and 1 get their item lists in loadFields.
			case 710 :
				String[] columns = getResourceArray(857);
				fieldModel = new ColumnEditTableModel(columns);
				grid = new EditableTable(fieldModel, false);
				flagNames = getResourceArray(860);
				grid.setColumnEditor(EditableTable.createListEditor(flagNames, false, this), 2);
				grid.setColumnItems(2, flagNames, 20);
				grid.setColumnEditor(new JTextField(), 3);
				scrollPane = new JScrollPane(grid);
				grid.setScrollPane(scrollPane);
				grid.refresh();
				return scrollPane;
			default :
				return super.createCustomControl(info);
			}
	}

	private String[] getResourceArray(int id)
	{
		String s = getResourceString(id);
		return splitItems(s);
	}

	/**
	 * Turns a flag name from column 2 into a field type code by its position in flagNames:
	 * positions 0 to 5 map to text, number, double, date, time and timestamp. Any other string,
	 * including flagNames[6], gives boolean.
	 */
	private int flagFor(String s)
	{                       // reverse of flagName
		int fieldType = QueryMetaData.kTypeBoolean;
		if (s.equals(flagNames[0]))
			fieldType = QueryMetaData.kTypeText;
		else if (s.equals(flagNames[1]))
			fieldType = QueryMetaData.kTypeNumber;
		else if (s.equals(flagNames[2]))
			fieldType = QueryMetaData.kTypeDouble;
		else if (s.equals(flagNames[3]))
			fieldType = QueryMetaData.kTypeDate;
		else if (s.equals(flagNames[4]))
			fieldType = QueryMetaData.kTypeTime;
		else if (s.equals(flagNames[5]))
			fieldType = QueryMetaData.kTypeTimeStamp;
		return fieldType;
	}

	/**
	 * Maps a java.sql.Types code to a label from resource 859. The list is split once and kept in
	 * the static field, so every page of this class shares it, and it must hold at least 26 items.
	 * For example, Types.INTEGER gives typeNames[3]. Any code not listed gets typeNames[10], the
	 * same label as CHAR.
	 */
	private String typeLabel(int type)
	{
		if (typeNames == null)
			{
			typeNames = getResourceArray(859);
			}
		switch (type)
			{
			case Types.BIT :
				return typeNames[0];
			case Types.TINYINT :
				return typeNames[1];
			case Types.BIGINT :
				return typeNames[4];
			case Types.LONGVARBINARY :
				return typeNames[18];
			case Types.VARBINARY :
				return typeNames[17];
			case Types.BINARY :
				return typeNames[16];
			case Types.LONGVARCHAR :
				return typeNames[12];
			case Types.NULL :
				return typeNames[19];
			case Types.CHAR :
				return typeNames[10];
			case Types.NUMERIC :
				return typeNames[8];
			case Types.DECIMAL :
				return typeNames[9];
			case Types.INTEGER :
				return typeNames[3];
			case Types.SMALLINT :
				return typeNames[2];
			case Types.FLOAT :
				return typeNames[5];
			case Types.REAL :
				return typeNames[6];
			case Types.DOUBLE :
				return typeNames[7];
			case Types.VARCHAR :
				return typeNames[11];
			case Types.DATE :
				return typeNames[13];
			case Types.TIME :
				return typeNames[14];
			case Types.TIMESTAMP :
				return typeNames[15];
			case Types.OTHER :
				return typeNames[20];
			case Types.JAVA_OBJECT :
				return typeNames[21];
			case Types.ARRAY :
				return typeNames[22];
			case Types.BLOB :
				return typeNames[23];
			case Types.CLOB :
				return typeNames[24];
			case Types.REF :
				return typeNames[25];
			default :
				return typeNames[10];
			}
	}

	/**
	 * Turns a field type code into a flag name. Both text and long text give flagNames[0], so a
	 * long text field saved through flagFor comes back as text. An unknown code also shows
	 * flagNames[0].
	 */
	private String flagName(int field)
	{                       // reverse of flagFor
		String s = flagNames[0];
		switch (field)
			{
			case QueryMetaData.kTypeText :
			case QueryMetaData.kTypeLongText :
				s = flagNames[0];
				break;
			case QueryMetaData.kTypeNumber :
				s = flagNames[1];
				break;
			case QueryMetaData.kTypeDouble :
				s = flagNames[2];
				break;
			case QueryMetaData.kTypeDate :
				s = flagNames[3];
				break;
			case QueryMetaData.kTypeTime :
				s = flagNames[4];
				break;
			case QueryMetaData.kTypeTimeStamp :
				s = flagNames[5];
				break;
			case QueryMetaData.kTypeBoolean :
				s = flagNames[6];
				break;
			}
		return s;
	}

	/**
	 * For each row, renames the field named in column 0 to the name in column 3. When renameField
	 * finds it (index 0 or more), that field's type is set from the column 2 flag. Nothing happens
	 * before the first loadFields has set mapper.
	 */
	void updateFieldTypes()
	{                       // record any changes
		if (mapper != null)
			{
			int numRows = fieldModel.getRowCount();
			for (int row = 0; row < numRows; row++)
				{
				int n = mapper.renameField(fieldModel.getCellString(row, 0), fieldModel.getCellString(row, 3));
				if (n > -1)
					mapper.setFieldType(n, flagFor(fieldModel.getCellString(row, 2)));
				}
			}
	}

	@Override
	protected void load()
		throws Throwable
	{
		int i;

		resultIndexCombo.removeAllItems();
		JdbcQuery query = getJdbcQuery();
		if (query != null && trimToNull(query.getQuery()) != null)
			{
			QueryMetaData[] metaDataArray = getMetaDataArray();
			if (metaDataArray != null)
				{
				// If the stored mappers do not match the number of result sets, the whole array is
				// replaced with empty slots. For example, one saved mapper and two result sets
				// give a new array of two nulls, so both mappers are built fresh and the earlier
				// settings are dropped.
				MetaDataMapper[] mappers = getJdbcQuery().getMappers();
				if (mappers == null || mappers.length != metaDataArray.length)
					{
					mappers = new MetaDataMapper[metaDataArray.length];
					getJdbcQuery().setMappers(mappers);
					}
				for (i = 0; i < metaDataArray.length; i++)
					{
					resultIndexCombo.addItem(Integer.toString(i + 1));
					if (mappers[i] == null)
						{
						mappers[i] = new MetaDataMapper(metaDataArray[i], query);
						}
					else   // make sure it's up-to-date
						{
						// An existing mapper keeps its settings but is pointed at the current
						// metadata.
						mappers[i].setSource(metaDataArray[i]);
						}
					}
				}
			loadFields(query.getMetaDataIndex());
			}
		else
			{
			// With no query text, the grid is emptied and the combo stays empty, so the grid is
			// disabled below.
			fieldModel.clear();
			}

		// The combo and its label appear only when there is more than one result set; the grid is
		// enabled when there is at least one.
		boolean multipleResults = resultIndexCombo.getItemCount() > 1;
		resultIndexCombo.setVisible(multipleResults);
		comboLabel.setVisible(multipleResults);

		grid.setEnabled(resultIndexCombo.getItemCount() > 0);
	}

	@Override
	protected void apply()
		throws Throwable
	{
		QueryBase query = getJdbcQuery();
		int index = resultIndexCombo.getSelectedIndex();
		// An empty combo gives -1, which is stored as result set 0.
		if (index < 0)
			{
			index = 0;
			}
		query.setMetaDataIndex(index);
		updateFieldTypes();
	}

	// Shows the fields of the result set at the given index,
	// after recording the edits made for the previous one
	private void loadFields(int which)
	{
		// The index is set first so getMapper and getMetaData below return the new result set.
		// updateFieldTypes must still run before mapper is reassigned, because until then mapper
		// holds the previous set's mapper and that is where the edits belong.
		getJdbcQuery().setMetaDataIndex(which);
		try
			{
			updateFieldTypes();   // record changes for this mapper, if any
			fieldModel.clear();
			mapper = getJdbcQuery().getMapper();
			if (mapper != null)
				{
				SelectedQueryMetaData selected = (SelectedQueryMetaData)getMetaData();
				if (selected != null)
					{
					FieldDescriptor[] fieldList = selected.getFieldDescriptors();
					Object[] row = new Object[4];
					StringList fieldNames = new StringList();    // collect column/field names
					StringList typeLabels = new StringList();    // collect column type strings
					int i;
					for (i = 0; i < fieldList.length; i++)
						{
						// The same four-item row array is filled again on each pass; columns 0 and
						// 1 are also collected as the item lists of their columns.
						row[0] = fieldList[i].getQualifiedName();
						row[1] = typeLabel(fieldList[i].getSqlType());
						row[2] = flagName(mapper.getFieldType(i));
						row[3] = mapper.getFieldName(i);
						fieldModel.addRow(row);
						fieldNames.add((String)row[0]);
						typeLabels.add((String)row[1]);
						}
					grid.setColumnItems(0, fieldNames.toArray2(), 0, false);
					grid.setColumnItems(1, typeLabels.toArray2(), 0);
					grid.refresh();
					}
				}
			}
		catch (Throwable e)
			{
			}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// While one combo change is being handled, further events skip the reload, so the fields
		// are not loaded twice for a single change. Every event still goes on to the base class.
		if (!updating)
			{
			updating = true;
			if (e.getSource() == resultIndexCombo)
				{
				loadFields(resultIndexCombo.getSelectedIndex());
				resetQuery();
				}
			updating = false;
			}
		super.actionPerformed(e);
	}
}
