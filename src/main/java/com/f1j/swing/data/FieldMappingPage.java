/*
 * Shows one row per imported field so the user can change each field's type and name, then writes
 * the changes as a mapper on the import query. On activation the wizard loads the results query's
 * metadata into its metadata model, which fills the table: columns 0 and 1 hold the source name
 * and type read-only, columns 2 and 3 the editable target type and name. syncMappings copies
 * edited rows back into a freshly reset model, and saveSettings keeps that model as the query's
 * mapper only when some row differs from its source.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RenamedQueryMetaData;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.StringList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class FieldMappingPage extends WizardPage {
	private EditableTable tablePanel;
	private ParameterTableModel fieldTable;
	private String [] typeNames;
	private JScrollPane scrollPane;
	
	private ImportWizard wizard;
	
	public FieldMappingPage(ImportWizard wizard) {
		super(wizard, 829);
		
		this.wizard = wizard;
	}

	protected void initControls() {
		super.initControls();

		// A saved mapper's renames and retypes are replayed onto the reset model, only where they
		// differ from the source, so an existing query reopens with its earlier choices.
		RenamedQueryMetaData mapper = getQuery().getMapper();

		if (mapper != null) {
			
			wizard.resetMetaData();

			for (int field = 0, fieldCount = mapper.getFieldCount(); field < fieldCount; field++) {
				
				if (!mapper.getFieldName(field).equals(mapper.getSourceFieldName(field)))
					wizard.getMetaDataModel().setFieldName(field, mapper.getFieldName(field));
				
				if (mapper.getFieldType(field) != mapper.getSourceFieldType(field))
					wizard.getMetaDataModel().setFieldType(field, mapper.getFieldType(field));
				
			}
			
		} 
		
	}
	
	public JComponent createCustomControl(ControlInfo info) {
		switch (info.id) {
			case 710:

				// Resource 830 supplies the column titles; columns 0 and 1 are locked, 2 and 3
				// editable, and other indexes defer to the base model.
				String columnNames[] = getResourceStrings(830);
				
				fieldTable = new ParameterTableModel(columnNames) {

					public boolean isCellEditable(int rowIndex, int columnIndex) {
						switch (columnIndex) {
							case 0:
							case 1:
								return false;
							case 2:
							case 3:
								return true;
							default:
								return super.isCellEditable(rowIndex, columnIndex);
						}
					}
					
				};
				
				tablePanel = new EditableTable(fieldTable, false);
				
				// Type names indexed as 0 text, 1 number, 2 double, 3 date, 4 time, 5 timestamp, 6
				// boolean, the order typeFlagFor and typeNameFor rely on.
				typeNames = getResourceStrings(860);
				
				tablePanel.setColumnEditor(EditableTable.createComboEditor(typeNames, false, this), 2);
				tablePanel.fitColumn(2, typeNames, 20);

				tablePanel.setColumnEditor(new JTextField(), 3);
			
				scrollPane = new JScrollPane(tablePanel);
				tablePanel.setScrollPane(scrollPane);
				
				tablePanel.resizeColumns();
				
				return scrollPane;
				
		}
		
		return super.createCustomControl(info);
	}
	
	private String [] getResourceStrings(int id) {
		return toStringArray(getString(id));
	}

	private void refreshFieldTable() {
		
		fieldTable.clearRows();
		
		RenamedQueryMetaData mapping = wizard.getMetaDataModel();

		Object [] row = new Object[4];
		
		// Source names and types are gathered to size columns 0 and 1 to their widest entries.
		StringList fields = new StringList();
		StringList datapos = new StringList();
		
		for (int field = 0, fieldCount = mapping.getFieldCount(); field < fieldCount; field++) {
			
			row[0] = mapping.getSourceFieldName(field);
			
			row[1] = typeNameFor(mapping.getSourceFieldType(field));
			
			row[2] = typeNameFor(mapping.getFieldType(field));

			row[3] = mapping.getFieldName(field);
			
			fieldTable.appendRow(row);
			
			fields.add((String)row[0]);
			
			datapos.add((String)row[1]);
						
		}

		tablePanel.fitColumnTo(0, fields.toArray2(), 0, false);
		tablePanel.fitColumn(1, datapos.toArray2(), 0);
		
		tablePanel.resizeColumns();
		
	}
	
	protected void saveSettings() throws Throwable {
		super.saveSettings();
		
		if (syncMappings()) {
			getQuery().setMapper(wizard.getMetaDataModel());
		} else {
			getQuery().setMapper(null);
		}
		
	}
	
	/**
	 * Resets the model, then for each row sets the type when column 2 differs from column 1 and
	 * the name when column 3 differs from column 0; returns true if any row changed. Comparison is
	 * by display text, so a long text field left showing text keeps its source type.
	 */
	private boolean syncMappings() {
		int count = fieldTable.getRowCount();
		
		wizard.resetMetaData();
		
		boolean changed = false;
		
		for (int row = 0; row < count; row++) {
			
			if (!fieldTable.getStringValue(row, 1).equals(fieldTable.getStringValue(row, 2))) {
				wizard.getMetaDataModel().setFieldType(row, typeFlagFor(fieldTable.getStringValue(row, 2)));
				changed = true;
			}
			
			if (!fieldTable.getStringValue(row, 0).equals(fieldTable.getStringValue(row, 3))) {
				wizard.getMetaDataModel().setFieldName(row, fieldTable.getStringValue(row, 3));
				changed = true;
			}
			
		}
		
		return changed;
	}
	

	/**
	 * Any name not matched falls through to boolean, so typeNames[6] needs no test of its own.
	 */
	private int typeFlagFor(String name) {
		if (name.equals(typeNames[0]))
			return QueryMetaData.kTypeText;

		if (name.equals(typeNames[1]))
			return QueryMetaData.kTypeNumber;

		if (name.equals(typeNames[2]))
			return QueryMetaData.kTypeDouble;

		if (name.equals(typeNames[3]))
			return QueryMetaData.kTypeDate;

		if (name.equals(typeNames[4]))
			return QueryMetaData.kTypeTime;

		if (name.equals(typeNames[5]))
			return QueryMetaData.kTypeTimeStamp;

		return QueryMetaData.kTypeBoolean;
	}

	/**
	 * Long text and unknown types both show as text, so saving such a row unchanged adds no
	 * override.
	 */
	private String typeNameFor(int type) {
		switch(type) {

			case QueryMetaData.kTypeDouble:
				return typeNames[2];

			case QueryMetaData.kTypeNumber:
				return typeNames[1];

			case QueryMetaData.kTypeBoolean:
				return typeNames[6];

			case QueryMetaData.kTypeText:
			case QueryMetaData.kTypeLongText:
				return typeNames[0];

			case QueryMetaData.kTypeDate:
				return typeNames[3];

			case QueryMetaData.kTypeTime:
				return typeNames[4];

			case QueryMetaData.kTypeTimeStamp:
				return typeNames[5];
				
			default:
				return typeNames[0];
				
		}
		
	}

	/**
	 * Copies table edits into the model before the base class commits, ignoring whether anything
	 * changed.
	 */
	protected boolean commitEdits() {
		syncMappings();
		
		return super.commitEdits();
	}
	
	/**
	 * Loads metadata for the type 2 results source and attaches the model as the results query's
	 * mapper before refilling the table; an error is shown, yet activation still succeeds.
	 */
	protected boolean activatePage() {
		if (!super.activatePage())
			return false;
		
		try {
			
			wizard.getResultsSource(2);
			
			DataQuery query = wizard.getResultsQuery();
			
			wizard.loadMetaData();
			
			query.setMapper(wizard.getMetaDataModel());
			
			refreshFieldTable();

		} catch (Throwable e) {
			showError(e);
		}
		
		return true;
	}
	
}
