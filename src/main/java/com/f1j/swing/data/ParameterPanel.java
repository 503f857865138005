/*
 * Builds a dialog panel that shows the book's report parameters in two tables: system parameters,
 * where only the value columns can be edited, and user parameters, which can be edited freely.
 * `loadParameters` rebuilds the book's parameter collection from its data sources and fills both
 * table models. It also records each user parameter's name, value and original descriptor.
 * `validateRequired` and `applyParameters` depend on the `book` and `paramCollection` set there,
 * so `loadParameters` must run first. `applyParameters` writes edits back by adding, updating and
 * deleting parameters, and invalidates running JDBC queries whose parameters were removed or
 * changed. In extended mode a fourth boolean column appears, and a trailing blank row lets users
 * add parameters.
 */
package com.f1j.swing.data;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.ParameterDescriptor;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameters;
import com.f1j.ss.report.ReportParameters;
import com.f1j.swing.ComponentSizer;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.DialogBuilder;
import com.calnodor.util.F1Exception;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class ParameterPanel extends JPanel
{
  private final Dialog dialog;

  private final BookModel bookModel;
  /**
   * Type names taken from the user section panel; both type columns build their `CellValue`
   * choices from this array.
   */
  private final String[] typeNames;
  /**
   * Resource headers; outside extended mode the last header is dropped, leaving three columns.
   */
  private final String[] columnNames;

  private final ParameterTableModel systemParamModel;
  private final EditableTable systemTable;

  private final ParameterTableModel userParamModel;
  private final ParameterSectionPanel userTable;

  private final boolean extended;
  /**
   * Maps each loaded user parameter name to a `ParameterDescriptor` of its original type and
   * value, so `applyParameters` can tell whether only column 3 changed.
   */
  private final Hashtable originalParams = new Hashtable();

  /**
   * Set by `loadParameters`; every later call reads parameters through it.
   */
  private ReportParameters paramCollection;
  private BookImpl book;

  /**
   * Parallel lists of user parameter names and values as loaded; index i of one matches index i of
   * the other.
   */
  private StringList existingNames = new StringList();
  private StringList existingValues = new StringList();
  
  
  /**
   * `singleSection` shows only the user table; otherwise the user and system tables are placed on
   * two tabs titled by resource 645.
   */
  public ParameterPanel(Dialog dialog, BookModel bookModel, boolean bExtended, boolean singleSection)
  {
    String[] allColumns;

    this.extended = bExtended;
    this.dialog = dialog;
    this.bookModel = bookModel;
    allColumns = DialogBuilder.splitItems(dialog.getString(644));
    if (extended)
      columnNames = allColumns;
    else {
      columnNames = new String[allColumns.length - 1];
      System.arraycopy(allColumns, 0, columnNames, 0, columnNames.length);
    }

    // System rows keep name and type fixed and allow editing of the value and column 3 only.
    systemParamModel = new ParameterTableModel(columnNames) {
      public boolean isCellEditable(int row, int col)
      {
        switch (col) {
        case 0:
          return false;
        case 1:
          return false;
        case 2:
          return true;
        case 3:
          return true;
        }
        return super.isCellEditable(row, col);
      }

      public void setValueAt(Object aValue, int row, int col)
      {
        super.setValueAt(aValue, row, col);
        fireTableRowsUpdated(row, row);
      }
    };
    systemTable = new EditableTable(systemParamModel, false);
    systemTable.setColumnEditor(new JTextField(), 2);

    // Wraps the table in a 540x200 scroll pane with scaled insets; the scroll pane is the panel's
    // only child, which the line after the block relies on.
    JPanel systemPanel = new JPanel() {

      private JScrollPane scrollPane;
      private Insets insets;


      public Insets getInsets()
      {
        return insets;
      }

      JScrollPane getScrollPane()
      {
        return scrollPane;
      }

      {
        Dimension maxSize = new Dimension(540, 200);
        setPreferredSize(maxSize);
        setMinimumSize(maxSize);
        scrollPane = new JScrollPane(systemTable);
        scrollPane.setPreferredSize(maxSize);
        scrollPane.setMinimumSize(maxSize);
        setLayout(new BorderLayout());
        add(scrollPane, "Center");
        insets = ComponentSizer.componentScaleInsets(this, new Insets(6, 6, 7, 7));
      }
    };
    systemTable.setScrollPane((JScrollPane) systemPanel.getComponent(0));

    // A value, type or column 3 cell is editable only once the row has a name or a value, and
    // names and types only in extended mode. On the blank trailing row both trim to null, so only
    // the name cell opens.
    userParamModel = new ParameterTableModel(columnNames) {
      public boolean isCellEditable(int row, int col)
      {
        switch (col) {
        case 0:
          return extended;
        case 1:
          return extended && (getStringValue(row, 0) != null || getStringValue(row, 2) != null);
        case 2:
          return getStringValue(row, 0) != null || getStringValue(row, 2) != null;
        case 3:
          return getStringValue(row, 0) != null || getStringValue(row, 2) != null;
        }
        return super.isCellEditable(row, col);
      }

      public void setValueAt(Object aValue, int row, int col)
      {
        super.setValueAt(aValue, row, col);
        // Applies only when an edit of the name or value passes validation on a row other than the
        // last one; edits to the last row fall through to the trailing-row check below.
        if (ParameterPanel.getUserTable(ParameterPanel.this).isEditValid() && (col == 0 || col == 2) && row != getRowCount() - 1) {
          if (getStringValue(row, 0) == null) {
            // A row whose name was cleared is removed by shifting the following rows up
            setCellType(row, 1, 0);
            if (extended)
              setValueAt(new Boolean(false), row, 3);
            // Copies each later row onto the one above it, so the last row ends up duplicated and
            // is then deleted.
            for (int i = row + 1; i < getRowCount(); i++) {
              super.setValueAt(getValueAt(i, 0), i - 1, 0);
              super.setValueAt(getValueAt(i, 1), i - 1, 1);
              super.setValueAt(getValueAt(i, 2), i - 1, 2);
              if (extended)
                super.setValueAt(getValueAt(i, 3), i - 1, 3);
              fireTableRowsUpdated(i, i);
            }

            fireTableRowsUpdated(row, getRowCount() - 1);
            deleteRow(getRowCount() - 1);
            ParameterPanel.resizeTables(ParameterPanel.this);
          } else {
            fireTableRowsUpdated(row, row);
          }
        } else {
          fireTableRowsUpdated(row, row);
        }
        // Once the final row gets a name in extended mode, a fresh blank row is appended and
        // scrolled into view, so one empty entry row always follows the data.
        if (row == getRowCount() - 1 && getStringValue(row, 0) != null && extended) {
          // Keep an empty row at the end for entering a new parameter
          Object args[] = new Object[4];
          args[0] = "";
          args[1] = new CellValue(typeNames, typeNames[0]);
          args[2] = "";
          args[3] = new Boolean(false);
          appendRow(args);
          ParameterPanel.resizeTables(ParameterPanel.this);
          Rectangle rect = getTable().getCellRect(getRowCount() - 1, col, false);
          if (rect != null)
            getTable().scrollRectToVisible(rect);
        }
      }
    };
    userTable = new ParameterSectionPanel(userParamModel, true, 2, 1, dialog, bookModel, extended);
    // Must come after `userTable` is built; the type editor and every new row's `CellValue` use
    // this array.
    typeNames = userTable.getTypeNames();
    userTable.setColumnEditor(new JTextField(), 0);
    userTable.setColumnEditor(new TypeComboEditor(typeNames, false), 1);
    userTable.setColumnEditor(new JTextField(), 2);

    JPanel userPanel = new JPanel() {

      private JScrollPane scrollPane;
      private Insets insets;


      public Insets getInsets()
      {
        return insets;
      }

      JScrollPane getScrollPane()
      {
        return scrollPane;
      }

      {
        Dimension maxSize = new Dimension(540, 200);
        setPreferredSize(maxSize);
        setMinimumSize(maxSize);
        scrollPane = new JScrollPane(userTable);
        scrollPane.setPreferredSize(maxSize);
        scrollPane.setMinimumSize(maxSize);
        setLayout(new BorderLayout());
        add(scrollPane, "Center");
        insets = ComponentSizer.componentScaleInsets(this, new Insets(6, 6, 7, 7));
      }
    };
    userTable.setScrollPane((JScrollPane) userPanel.getComponent(0));

    // Column 0 has a minimum of its header width plus 10 and a preferred width grown to the widest
    // system parameter name. For example, a 40 px header and a 90 px widest name give a minimum of
    // 50 and a preferred 100. Column 2 reuses that preferred width.
    FontMetrics fm = systemTable.getFontMetrics(systemTable.getFont());
    int newWidth = fm.stringWidth(columnNames[0]) + 10;
    userTable.setColumnWidth(0, newWidth);
    systemTable.setColumnWidth(0, newWidth);
    String systemParameterNames[] = ReportParameters.SYSTEM_PARAMETER_NAMES;
    if (systemParameterNames != null) {
      for (int i = 0; i < systemParameterNames.length; i++) {
        int w = fm.stringWidth(systemParameterNames[i]) + 10;
        if (w > newWidth)
          newWidth = w;
      }

    }
    userTable.setPreferredColumnWidth(0, newWidth);
    systemTable.setPreferredColumnWidth(0, newWidth);
    userTable.setPreferredColumnWidth(2, newWidth);
    systemTable.setPreferredColumnWidth(2, newWidth);
    // Column 1 has a minimum of its header width, while its preferred and maximum widths fit the
    // widest type name plus a combo's height as room for the arrow button, plus 10.
    newWidth = fm.stringWidth(columnNames[1]) + 10;
    userTable.setColumnWidth(1, newWidth);
    systemTable.setColumnWidth(1, newWidth);
    JComboBox combo = new JComboBox();
    int offset = combo.getPreferredSize().height;
    for (int i = 0; i < typeNames.length; i++) {
      int w = fm.stringWidth(typeNames[i]) + offset + 10;
      if (w > newWidth)
        newWidth = w;
    }

    userTable.setPreferredColumnWidth(1, newWidth);
    systemTable.setPreferredColumnWidth(1, newWidth);
    userTable.setMaxColumnWidth(1, newWidth);
    systemTable.setMaxColumnWidth(1, newWidth);
    newWidth = fm.stringWidth(columnNames[2]) + 10;
    userTable.setColumnWidth(2, newWidth);
    systemTable.setColumnWidth(2, newWidth);
    // Column 3 is fixed at its header width, with minimum, preferred and maximum all equal.
    if (extended) {
      newWidth = fm.stringWidth(columnNames[3]) + 10;
      userTable.setColumnWidth(3, newWidth);
      systemTable.setColumnWidth(3, newWidth);
      userTable.setPreferredColumnWidth(3, newWidth);
      systemTable.setPreferredColumnWidth(3, newWidth);
      userTable.setMaxColumnWidth(3, newWidth);
      systemTable.setMaxColumnWidth(3, newWidth);
    }
    resizeTables();
    if (singleSection)
      add(userPanel);
    else {
      JTabbedPane tabPane = new JTabbedPane();
      String s[] = DialogBuilder.splitItems(dialog.getString(645));
      tabPane.add(s[0], userPanel);
      tabPane.add(s[1], systemPanel);
      add(tabPane);
    }
  }


  /**
   * Resets the collection and re-adds parameters declared by the data sources before reading. One
   * `args` array is refilled and passed to `appendRow` for every row.
   */
  void loadParameters()
    throws Throwable
  {
    book = (BookImpl)bookModel.getBook();
    Object args[] = new Object[extended ? 4 : 3];
    ReportParameter params[];
    paramCollection = (ReportParameters) book.getReportParameterCollection();
    paramCollection.reset();
    paramCollection.addFromDataSources(book.getDataSourceCollection());
    params = paramCollection.get();
    StringList names = new StringList();
    try {
      for (int i = 0; i < params.length; i++) {
        String p = params[i].getValue();
        args[0] = params[i].getName();
        // The stored type code is mapped to its display name so the combo cell selects it.
        args[1] = new CellValue(typeNames, userTable.typeNameForCode(params[i].getType()));
        args[2] = p == null ? "" : p;
        if (extended)
          args[3] = new Boolean(!params[i].isStrippedInXLS());
        // System parameters go to the system table only, internal parameters are left out
        // entirely, and every other parameter is recorded for change tracking.
        if (paramCollection.isSystemParameter(params[i]))
          systemParamModel.appendRow(args);
        else if (!params[i].isInternal()) {
          existingNames.append((String)args[0]);
          names.append((String)args[0]);
          existingValues.append((String)args[2]);
          userParamModel.appendRow(args);
          originalParams.put(params[i].getName(), new ParameterDescriptor(0, params[i].getName(), params[i].getType(), params[i].getValue()));
        }
      }

      userTable.setEditHandler(names);
    }
    catch (F1Exception ex) { }
    // The blank entry row is appended even after a failed load.
    if (extended) {
      args[0] = "";
      args[1] = new CellValue(typeNames, typeNames[0]);
      args[2] = "";
      args[3] = new Boolean(false);
      userParamModel.appendRow(args);
    }
    resizeTables();
  }


  /**
   * Finishes the active edit first so that a value still being typed is checked. Rows without a
   * name, such as the blank trailing row, are skipped. The first named row with a blank value
   * (whitespace trims to null) that the data sources mark as required shows message 649 with that
   * name and returns false.
   */
  boolean validateRequired()
  {
    DataSourceCollection dsm = book.getDataSourceCollection();
    boolean valid = true;
    userTable.finishEdit();
    for (int i = 0; i < userParamModel.getRowCount(); i++) {
      String name = userParamModel.getStringValue(i, 0);
      if (name != null) {
        String value = userParamModel.getStringValue(i, 2);
        if (value == null) {
          if (dsm.isParameterRequired(name))
            valid = false;
        } else if (value.length() == 0 && dsm.isParameterRequired(name))
          valid = false;
        if (!valid) {
          MessageBox.showMessageDialog(dialog, RscBase.format(dialog.getString(649), name), dialog.getTitle(), 0);
          return false;
        }
      }
    }

    return valid;
  }


  void applyParameters(BookModel bookModel)
    throws Throwable
  {
    // An invalid pending edit is reported against the user table before anything is written.
    if (userTable.isEditing()) {
      userTable.stopEditing();
      if (!userTable.isEditValid())
        throw new ComponentException(userTable, -1);
    }
    // Names must be unique across both tables together, so a user row named like a system
    // parameter is rejected with message 922.
    StringList userNames = new StringList();
    for (int i = 0; i < systemParamModel.getRowCount(); i++) {
      String name = systemParamModel.getStringValue(i, 0);
      if (userNames.find(name) >= 0)
        throw new ComponentException(systemTable, new Throwable(RscBase.format(dialog.getString(922), name)));
      userNames.append(name);
    }

    for (int i = 0; i < userParamModel.getRowCount(); i++) {
      String name = userParamModel.getStringValue(i, 0);
      if (userNames.find(name) >= 0)
        throw new ComponentException(userTable, new Throwable(RscBase.format(dialog.getString(922), name)));
      userNames.append(name);
    }

    // System parameters are only updated, never added; a name that is no longer found is skipped.
    userNames.clear();
    for (int i = 0; i < systemParamModel.getRowCount(); i++) {
      String name = systemParamModel.getStringValue(i, 0);
      String type = systemParamModel.getStringValue(i, 1);
      String value = systemParamModel.getStringValue(i, 2);
      if (value == null)
        value = "";
      boolean strip = false;
      if (extended)
        strip = systemParamModel.getBooleanValue(i, 3);
      try {
        ReportParameter param = paramCollection.findParameter(name);
        if (param != null)
          param.update(value, (short)userTable.typeCodeForName(type), false, !strip);
      }
      catch (F1Exception ex) {
        // Error 31 gets message 646; any other error is rethrown carrying just the parameter name.
        if (ex.getError() == 31)
          throw new Throwable(RscBase.format(dialog.getString(646), name));
        throw new Throwable(name);
      }
    }
    // First pass over user rows: it adds new names and updates existing ones, and `strip` keeps
    // each row's column 3 value by model row index for the second pass.
    StringList userValues = new StringList();
    boolean strip[] = new boolean[userParamModel.getRowCount()];
    for (int i = 0; i < userParamModel.getRowCount(); i++) {
      String name = userParamModel.getStringValue(i, 0);
      if (name != null) {
        String type = userParamModel.getStringValue(i, 1);
        String value = userParamModel.getStringValue(i, 2);
        if (value == null)
          value = "";
        boolean rowStrip = false;
        if (extended)
          rowStrip = userParamModel.getBooleanValue(i, 3);
        try {
          ReportParameter param = paramCollection.findParameter(name);
          if (param == null)
            paramCollection.addParameter(name, (short)userTable.typeCodeForName(type), value, false, false, !rowStrip, true);
          else {
            // Without column 3 the parameter keeps its current stripped state, expressed in the
            // column's negated form.
            if (!extended)
              rowStrip = !param.isStrippedInXLS();
            Object o = originalParams.get(name);
            if (o instanceof ParameterDescriptor) {
              ParameterDescriptor pd = (ParameterDescriptor)o;
              short nType = (short)userTable.typeCodeForName(type);
              // If both value and type equal the loaded descriptor, only the stripped flag is
              // written. For example, original value "10" kept as "10" with only column 3 toggled
              // calls `updateStripped`, while changing it to "20" calls `update`.
              if (pd.getValue() != null) {
                if (pd.getValue().equals(value) && pd.getType() == nType)
                  param.updateStripped(!rowStrip);
                else
                  param.update(value, (short)userTable.typeCodeForName(type), false, !rowStrip);
              } else {
                param.update(value, (short)userTable.typeCodeForName(type), false, !rowStrip);
              }
            } else {
              param.update(value, (short)userTable.typeCodeForName(type), false, !rowStrip);
            }
          }
        }
        catch (F1Exception ex) {
          if (ex.getError() == 31)
            throw new Throwable(RscBase.format(dialog.getString(646), name));
          if (ex.getError() == 73)
            throw new Throwable(RscBase.format(dialog.getString(648), name));
          throw ex;
        }
        // Records the applied names and values so that the invalidation loop below can compare
        // them with the loaded ones.
        userNames.append(name);
        userValues.append(value);
        strip[i] = rowStrip;
      }
    }

    // Invalidate queries using parameters that were removed or whose value changed
    for (int i = 0; i < existingNames.count(); i++) {
      String name = existingNames.getString(i);
      int pos = userNames.find(name);
      // Values are compared with `namesEqual`, so "EU" and " EU " count as unchanged. The inner
      // loop repeats the search until it finds nothing, so it ends only if an invalidated query no
      // longer reports `isRunning`.
      if (pos < 0 || !namesEqual(existingValues.getString(i), userValues.getString(pos))) {
        for (JdbcQuery query = findQueryForParameter(name); query != null; query = findQueryForParameter(name))
          query.invalidate();

      }
    }

    // Second pass re-sets value and type on every named row, adding any that are missing. Errors
    // are ignored here because the first pass already reported them.
    userNames.clear();
    for (int i = 0; i < userParamModel.getRowCount(); i++) {
      String name = userParamModel.getStringValue(i, 0);
      if (name != null) {
        userNames.append(name);
        String type = userParamModel.getStringValue(i, 1);
        String value = userParamModel.getStringValue(i, 2);
        if (value == null)
          value = "";
        boolean rowStrip = strip[i];
        try {
          ReportParameter param = paramCollection.findParameter(name);
          if (param == null)
            paramCollection.addParameter(name, (short)userTable.typeCodeForName(type), value, false, false, !rowStrip, true);
          else {
            param.setValue(value);
            param.setType((short)userTable.typeCodeForName(type));
          }
        }
        catch (F1Exception ex) { }
      }
    }

    // Deletes each loaded parameter whose name no longer appears in the table, walking the list
    // from the end.
    for (int i = existingNames.count() - 1; i >= 0; i--)
      if (userNames.find(existingNames.getString(i)) == -1)
        paramCollection.delete(existingNames.getString(i));

  }


  /**
   * Returns the first running query of type code 0, cast to `JdbcQuery`, that has a parameter
   * whose name matches under `namesEqual`, or null. Missing collections, and failures reading a
   * query's parameters, skip that source or query.
   */
  private JdbcQuery findQueryForParameter(String name)
  {
    DataSourceCollection dsc;
    Source sources[];
    dsc = book.getDataSourceCollection();
    if (dsc == null)
      return null;
    sources = dsc.get();
    if (sources == null)
      return null;
    for (int i = 0; i < sources.length; i++) {
      DataQueryCollection qc = sources[i].getDataQueryCollection();
      if (qc == null)
        continue;
      DataQuery queries[] = qc.get();
      if (queries == null)
        continue;
      for (int j = 0; j < queries.length; j++) {
        if (queries[j].getType() != 0 || !queries[j].isRunning())
          continue;
        JdbcQuery query = (JdbcQuery)queries[j];
        DatabaseQueryParamCollection pc = query.getParameterCollection();
        if (pc == null)
          continue;
        DatabaseQueryParameter qparams[] = null;
        try {
          qparams = pc.get();
        }
        catch (Throwable t) {
          qparams = null;
        }
        if (qparams == null)
          continue;
        for (int k = 0; k < qparams.length; k++)
          if (namesEqual(qparams[k].getName(), name))
            return query;

      }

    }

    return null;
  }


  // Compares two strings after trimming, treating empty strings as null
  private static boolean namesEqual(String s1, String s2)
  {
    // Covers both arguments null or the same reference before any trimming.
    if (s1 == s2)
      return true;
    if (s1 != null) {
      s1 = s1.trim();
      if (s1.length() < 1)
        s1 = null;
    }
    if (s2 != null) {
      s2 = s2.trim();
      if (s2.length() < 1)
        s2 = null;
    }
    // After trimming, "  " and null both become null and so compare equal; " a " and "a" reach
    // `equals` as "a".
    if (s1 == s2)
      return true;
    if (s1 == null || s2 == null)
      return false;
    else
      return s1.equals(s2);
  }


  private void resizeTables()
  {
    if (systemTable != null)
      systemTable.updateLayout();
    if (userTable != null)
      userTable.updateLayout();
  }


  /**
   * Static accessors let the anonymous table model reach the enclosing panel's state.
   */
  static boolean isExtended(ParameterPanel panel)
  {
    return panel.extended;
  }


  static ParameterSectionPanel getUserTable(ParameterPanel panel)
  {
    return panel.userTable;
  }


  static void resizeTables(ParameterPanel panel)
  {
    panel.resizeTables();
  }


  static String[] getTypeNames(ParameterPanel panel)
  {
    return panel.typeNames;
  }
}
