package com.f1j.swing.data;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Grid of the data dialogs: per-column editors, column widths fitted to their items, and guards
 * that may refuse an edited value.
 */
public class EditableTable extends JTable
{
	private final boolean omitEmptyLastRow;
	private CellEditGuard[] editGuards;
	private JScrollPane scrollPane;
	private boolean editValid = true;

	public EditableTable(TableModel model, boolean omitEmptyLastRow)
	{
		super(model);
		this.omitEmptyLastRow = omitEmptyLastRow;
		// A parameter model gets a reference back to the table that shows it.
		if (model instanceof ParameterTableModel)
			((ParameterTableModel)model).setTable(this);
	}

	boolean isEmptyLastRowOmitted()
	{
		return omitEmptyLastRow;
	}

	/** A combo editor of the items; the listener, if any, gets its action events. */
	public static TypeComboEditor createEditor(String[] items, boolean editable, Object listener)
	{
		TypeComboEditor combo = new TypeComboEditor(items, editable);
		// A listener that is not an ActionListener, null included, is ignored.
		if (listener instanceof ActionListener)
			combo.addActionListener((ActionListener)listener);
		return combo;
	}

	public static TypeComboEditor createListEditor(String[] items, boolean editable, Object listener)
	{
		return createEditor(items, editable, listener);
	}

	public static TypeComboEditor createComboEditor(String[] items, boolean editable, Object listener)
	{
		return createEditor(items, editable, listener);
	}

	public static TypeComboEditor createTypeCombo(String[] items, boolean editable, Object listener)
	{
		return createEditor(items, editable, listener);
	}

	public static JTextField createTextEditor(Object listener)
	{
		JTextField field = new JTextField();
		if (listener instanceof ActionListener)
			field.addActionListener((ActionListener)listener);
		return field;
	}

	/** Font metrics of the given component, for applyLayout. */
	public static FontMetrics layoutInfo(Component c)
	{
		return c.getFontMetrics(c.getFont());
	}

	/**
	 * Sets the row height from the metrics and fits every column but fillColumn to its header;
	 * fillColumn takes the remaining width.
	 */
	public void applyLayout(FontMetrics fm, int fillColumn)
	{
		// Font height plus 4 pixels: a font 16 pixels high gives rows 20 pixels high.
		setRowHeight(fm.getHeight() + 4);
		for (int i = 0; i < getColumnCount(); i++) {
			// Fixed fit with padding 10: a header 40 pixels wide gives a column of exactly 60
			// pixels, with minimum, preferred and maximum width all equal.
			if (i != fillColumn)
				fitColumn(i, new Object[] { getColumnName(i) }, 10);
		}
	}

	/**
	 * A JComboBox, JTextField or JCheckBox is wrapped in a cell editor; a TableCellEditor is used
	 * as it is.
	 */
	public void setColumnEditor(Object editor, int column)
	{
		TableCellEditor cellEditor;
		if (editor instanceof TableCellEditor)
			cellEditor = (TableCellEditor)editor;
		else if (editor instanceof JComboBox)
			cellEditor = new DefaultCellEditor((JComboBox)editor);
		else if (editor instanceof JCheckBox)
			cellEditor = new DefaultCellEditor((JCheckBox)editor);
		else
			cellEditor = new DefaultCellEditor((JTextField)editor);
		getColumnModel().getColumn(column).setCellEditor(cellEditor);
	}

	public void setEditGuards(CellEditGuard[] guards)
	{
		editGuards = guards;
	}

	/** A value that any guard refuses is not stored. */
	public void setValueAt(Object value, int row, int column)
	{
		// Reset on each call, so isEditValid reports only the latest edit.
		editValid = true;
		if (editGuards != null) {
			for (int i = 0; i < editGuards.length; i++) {
				// The first guard that refuses ends the check; later guards are not asked.
				if (!editGuards[i].validate(row, column, value)) {
					editValid = false;
					return;
				}
			}
		}
		super.setValueAt(value, row, column);
	}

	public void cancelEditing()
	{
		if (isEditing())
			getCellEditor().cancelCellEditing();
	}

	/** Ends any edit, keeping its value; false if the editor refuses the value. */
	public boolean stopEditing()
	{
		// No edit in progress counts as success.
		return !isEditing() || getCellEditor().stopCellEditing();
	}

	public boolean finishEdit()
	{
		return stopEditing();
	}

	/** False when a guard refused the last edited value. */
	public boolean isEditValid()
	{
		return editValid;
	}

	/** Ends any edit and clears the selection. */
	public void clear()
	{
		stopEditing();
		clearSelection();
	}

	public void setScrollPane(JScrollPane pane)
	{
		scrollPane = pane;
		// The viewport takes the table's background, so the area below the last row matches.
		pane.getViewport().setBackground(getBackground());
	}

	public void attachTo(JScrollPane pane)
	{
		setScrollPane(pane);
	}

	public JScrollPane getScrollPane()
	{
		return scrollPane;
	}

	public void setColumnWidth(int column, int width)
	{
		TableColumn c = getColumnModel().getColumn(column);
		c.setPreferredWidth(width);
		// The current width is set as well as the preferred width, so the change shows without a
		// new layout.
		c.setWidth(width);
	}

	public void setPreferredColumnWidth(int column, int width)
	{
		getColumnModel().getColumn(column).setPreferredWidth(width);
	}

	public void setColumnPrefWidth(int column, int width)
	{
		setPreferredColumnWidth(column, width);
	}

	public void setMaxColumnWidth(int column, int width)
	{
		getColumnModel().getColumn(column).setMaxWidth(width);
	}

	public void setColumnMaxWidth(int column, int width)
	{
		setMaxColumnWidth(column, width);
	}

	public void setColumnMinWidth(int column, int width)
	{
		getColumnModel().getColumn(column).setMinWidth(width);
	}

	/**
	 * Sizes the column to its widest item or header plus padding; a fixed column cannot grow
	 * wider.
	 */
	public void fitColumn(int column, Object[] items, int padding, boolean fixed)
	{
		FontMetrics fm = getFontMetrics(getFont());
		// The header text is measured in the header's font, and the items in the table's font.
		int width = getTableHeader().getFontMetrics(getTableHeader().getFont()).stringWidth(getColumnName(column));
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null)
					width = Math.max(width, fm.stringWidth(items[i].toString()));
			}
		}
		// 10 pixels are added on top of padding: a widest text of 50 pixels with padding 5 gives
		// 65.
		width += padding + 10;
		// The minimum is set too, so the column never gets narrower than its text. Fixed columns
		// also get a maximum.
		setColumnMinWidth(column, width);
		setPreferredColumnWidth(column, width);
		if (fixed)
			setMaxColumnWidth(column, width);
	}

	public void fitColumn(int column, Object[] items, int padding)
	{
		fitColumn(column, items, padding, true);
	}

	public void fitColumnTo(int column, Object[] items, int padding, boolean fixed)
	{
		fitColumn(column, items, padding, fixed);
	}

	public void setColumnItems(int column, Object[] items, int padding, boolean fixed)
	{
		fitColumn(column, items, padding, fixed);
	}

	public void setColumnItems(int column, Object[] items, int padding)
	{
		fitColumn(column, items, padding, true);
	}

	public void setupColumns(int column, Object[] items, int padding, boolean fixed)
	{
		fitColumn(column, items, padding, fixed);
	}

	/** Lays the grid out again after its rows or column widths changed. */
	public void refresh()
	{
		// resizeAndRepaint covers only the table. The scroll pane is revalidated so its scroll
		// bars follow the new size.
		resizeAndRepaint();
		if (scrollPane != null) {
			scrollPane.revalidate();
			scrollPane.repaint();
		}
	}

	public void finishLayout()
	{
		refresh();
	}

	public void updateLayout()
	{
		refresh();
	}

	public void resizeColumns()
	{
		refresh();
	}

	public void initialize()
	{
		refresh();
	}
}
