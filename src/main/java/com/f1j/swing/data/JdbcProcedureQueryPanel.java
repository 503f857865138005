/*
 * Lets the user build a query that calls a stored procedure over JDBC by picking a catalog, a
 * schema, a procedure and one of its call forms from four linked combo boxes. Database metadata is
 * read lazily and cached in procedureEntries: schemas once, the procedures of each schema on first
 * use, and the parameter columns of each procedure when it is first selected. A change in one box
 * refills the boxes after it, and the loading flag stops the action events those refills fire from
 * starting further updates. The selection is turned into call text and applied to the shared
 * JdbcQuery, and validation asks before the query's text is replaced by one built from a different
 * selection.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryBase;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.WrappedConnection;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.StringList;

import java.awt.event.ActionEvent;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JComboBox;

class JdbcProcedureQueryPanel extends QueryPanelBase
{
   /**
    * The catalog and schema boxes start with the two labels from resource 846; the procedure and
    * parameter boxes hold only names.
    */
   private JComboBox catalogBox;
   private JComboBox schemaBox;
   private JComboBox procedureBox;
   private JComboBox parameterBox;
   private TextControl remarksField;
   private LabelControl catalogLabel;
   private LabelControl schemaLabel;
   private LabelControl procedureLabel;
   private LabelControl parameterLabel;
   private LabelControl remarksLabel;
   /**
    * Two labels that fill indexes 0 and 1 of the catalog and schema boxes; selectedValue maps them
    * to null and the empty string.
    */
   private String[] choiceLabels;
   /**
    * Null until loadSchemas runs, which also marks that the first page load has been done.
    */
   private Vector procedureEntries = null;
   /**
    * The first schema whose name equals the connection's user name, ignoring case; updateSchemas
    * preselects it.
    */
   private String userSchema = null;
   // schemas whose procedures have already been read
   StringList nameSet = new StringList(null, true, false, false);
   /**
    * Set while boxes are filled in code, so actionPerformed ignores the events this fires.
    */
   private boolean loading = false;
   
   JdbcProcedureQueryPanel(DataQueryDlg owner)
   {
      super(owner, 877);
   }
   
   protected void createControls()
   {
      super.createControls();
      catalogBox   = getComboBox(766);
      schemaBox    = getComboBox(768);
      procedureBox = getComboBox(770);
      parameterBox = getComboBox(772);
      
      catalogLabel   = getLabel(765);
      schemaLabel    = getLabel(767);
      procedureLabel = getLabel(769);
      parameterLabel = getLabel(771);
      remarksLabel   = getLabel(773);
      remarksField   = getTextControl(774);
      // Disabled, so the remarks are only shown and cannot be typed into.
      remarksField.setEnabled(false);
      choiceLabels = DialogBuilder.splitItems(getResourceText(846));
   }
    
   boolean isQueryCurrent()
   {
      // With no query text there is nothing to compare, so the query counts as current.
      if (trimToNull(getJdbcQuery().getQuery()) == null)
         return true;
      if (!hasSelection())
         return false;
      // Compares ignoring surrounding whitespace, with blank and null treated alike.
      return sameText(getJdbcQuery().getQuery(), selectedQueryText());
   }
   
   /**
    * Adds one StoredProcedure per schema row, built from its schema and, when the result has a
    * second column, its catalog. Any exception ends the read quietly; the finally block closes
    * whatever is still open.
    */
   private void loadSchemas()
   {
      WrappedConnection con = null;
      ResultSet rs = null;
      QueryBase query = getJdbcQuery();
      try
      {
         JDBC source = (JDBC)query.getDataSource();
         String user = source.getUserName();
         if (source != null)
         {
            if ((con = source.getConnection()) != null)
            {
               DatabaseMetaData md = con.getMetaData();
               if (md != null)
               {
                  // try to load schema list
                  if ((rs = md.getSchemas()) != null)
                  {
                     if (procedureEntries == null)
                        procedureEntries = new Vector();
                     while (rs.next())
                     {
                        String schema = rs.getString(1);
                        // Catalog is taken only when the result set has more than one column,
                        // otherwise left null.
                        String catalog = rs.getMetaData().getColumnCount() > 1 ? rs.getString(2) : null;
                        if (userSchema == null && user != null && user.equalsIgnoreCase(schema))
                           userSchema = schema;
                        procedureEntries.addElement(new StoredProcedure(catalog, schema));
                     }
                     rs.close();
                     rs = null;
                  }
               }
               // Closed here on success; on an exception the finally block closes it instead.
               con.close();
               con = null;
            }
         }
      }
      catch (Exception e)
      {
         // do nothing
      }
      finally
      {
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (Exception e)
            {
               // ignore
            }
            rs = null;
         }
         if (con != null)
         {
            try
            {
               con.close();
            }
            catch (Exception e)
            {
               // ignore
            }
            con = null;
         }
      }
   }
   
   private void loadProcedures(String schema)
   {
      // Reads each schema only once per panel.
      if (nameSet.indexOf(schema) < 0)
      {
         // not read yet
         nameSet.add(schema);
         
         // remove all old entries for this schema
         for (int i=entryCount()-1; i>=0; i--)
         {
            StoredProcedure sp = entryAt(i);
            if (sp.matchesNames(null, schema))
               procedureEntries.removeElementAt(i);
         }
         
         WrappedConnection con = null;
         ResultSet rs = null;
         QueryBase query = getJdbcQuery();
         try
         {
            JDBC source = (JDBC)query.getDataSource();
            if (source != null)
            {
               if ((con = source.getConnection()) != null)
               {
                  DatabaseMetaData md = con.getMetaData();
                  if (md != null)
                  {
                     // try to load the procedures of this schema
                     if ((rs = md.getProcedures(null, schema, "%")) != null)
                     {
                        while (rs.next())
                        {
                           // Each procedure row becomes its own StoredProcedure entry.
                           StoredProcedure sp = new StoredProcedure(rs);
                           procedureEntries.addElement(sp);
                        }
                        rs.close();
                        rs = null;
                     }
                  }
                  con.close();
                  con = null;
               }
            }
         }
         catch (Exception e)
         {
            // do nothing
         }
         finally
         {
            if (rs != null)
            {
               try
               {
                  rs.close();
               }
               catch (Exception e)
               {
                  // ignore
               }
               rs = null;
            }
            if (con != null)
            {
               try
               {
                  con.close();
               }
               catch (Exception e)
               {
                  // ignore
               }
               con = null;
            }
         }
      }
   }
   
   private void selectItemAt(JComboBox box, int pos)
   {
      // An index past the end, for example in an empty box, is ignored.
      if (box != null && box.getItemCount() > pos)
         box.setSelectedIndex(pos);
   }
   
   protected void loadPage() throws Throwable
   {
      // Set before any box is filled and reset in finally, so events fired during the load never
      // trigger updates, even when the load throws.
      loading = true;
      getOwner().setMessageTabVisible(true);
      // The book's lock is held for the whole load and released in finally.
      getApp().getLock();
      try
      {
         // Only the first load reads schemas and fills the catalog and schema boxes; later loads
         // reuse the cache.
         if (procedureEntries == null)
         {
            loadSchemas();
            populateBox(catalogLabel, catalogBox, catalogNames(), 2);
            updateSchemas();
         }

         StoredProcedure sp;
         JdbcQuery query = getJdbcQuery();
         String proc = query.getProcedureName();
         // A query without a procedure name marks the page invalid and skips restoring the
         // selection.
         if (proc == null)
            setInvalid(true);
         else
         {
            String catalog      = query.getCatalogName();
            String schema       = query.getSchemaName();
            String parameter    = query.getProcedureCall();

            // verify if such a procedure exists in this database
            if (!isBlank(schema))
               loadProcedures(schema);
            // Found only when an entry matches catalog, schema and procedure name.
            sp = findProcedure(catalog, schema, proc);
            if (sp == null)
            {
               MessageBox.showMessageDialog(this, getMessages().format(848, proc), 
                  getResourceText(849), 0);
               
               // Index 0 is the first entry of each box. An empty box, for example when no
               // metadata could be read, is left unselected.
               selectItemAt(catalogBox, 0);
               selectItemAt(schemaBox, 0);
               selectItemAt(procedureBox, 0);
               selectItemAt(parameterBox, 0);
            }
            else
            {
               // A blank catalog or schema selects index 1, which selectedValue returns as the
               // empty string.
               if (isBlank(catalog))
                  selectItemAt(catalogBox, 1);
               else
                  catalogBox.setSelectedItem(catalog);
               if (isBlank(schema))
                  selectItemAt(schemaBox, 1);
               else
                  schemaBox.setSelectedItem(schema);
               // loading keeps the schema box's own event from refilling the procedures
               updateProcedures();
               if (isBlank(proc))
                  selectItemAt(procedureBox, 0);
               else
                  procedureBox.setSelectedItem(proc);
               // Refills the parameter box for the restored procedure before its call text is
               // selected.
               loadParameters();
               
               if (isBlank(parameter))
                  selectItemAt(parameterBox, 0);
               else
               {
                  parameterBox.setSelectedItem(parameter);
                  // The query's named parameter values become the aliases of the call builder's
                  // parameters with the same names.
                  ProcedureCallBuilder pcb = findParameter(catalog, schema, proc, parameter);
                  if (pcb != null)
                  {
                     DatabaseQueryParamCollection params = query.getParameterCollection();
                     if (params != null)
                     {
                        // add values for existing parameters
                        for (int i=0; i<pcb.getParamCount(); i++)
                        {
                           DatabaseQueryParameter param = params.getNamedParameter(pcb.getParam(i).getName());
                           if (param != null)
                              pcb.getParam(i).setAlias(param.getValue());
                        }
                     }
                  }
               }
            }
            // The base page load runs even when the procedure could not be found.
            onParametersChanged();
         }
         super.loadPage();
      }
      finally
      {
         getApp().releaseLock();
         loading = false;
      }
   }
   
   private int entryCount()
   {
      // Zero when no metadata has been read.
      return (procedureEntries == null) ? 0 : procedureEntries.size();
   }
   
   private StoredProcedure entryAt(int pos)
   {
      return (StoredProcedure)procedureEntries.elementAt(pos);
   }
   
   /**
    * Collects the non-blank catalog names of all entries; null when there are none, which makes
    * populateBox disable the box.
    */
   private String[] catalogNames()
   {
      int size = entryCount();
      if (size == 0)
         return null;
      
      StringList names = new StringList(null, true, false, false);
      for (int i=0; i<size; i++)
      {
         String name = entryAt(i).getCatalog();
         if (!isBlank(name))
            names.add(name);
      }
      return (names.size() == 0) ? null : names.toArray2();
   }
   
   /**
    * Schema names of the entries matchesNames accepts for the catalog; null when there are none.
    */
   private String[] schemaNames(String catalog)
   {
      int size = entryCount();
      if (size == 0)
         return null;
      
      StringList names = new StringList(null, true, false, false);
      for (int i=0; i<size; i++)
      {
         StoredProcedure sp = entryAt(i);
         if (sp.matchesNames(catalog, null))
         {
            String name = sp.getSchema();
            if (!isBlank(name))
               names.add(name);
         }
      }
      return (names.size() == 0) ? null : names.toArray2();
   }
   
   private String[] procedureNames(String catalog, String schema)
   {
      // Makes sure the schema's procedures are read before the names are collected.
      loadProcedures(schema);
      
      int size = entryCount();
      if (size == 0)
         return null;
      
      StringList names = new StringList(null, true, false, false);
      for (int i=0; i<size; i++)
      {
         StoredProcedure sp = entryAt(i);
         if (sp.matchesNames(catalog, schema))
         {
            String name = sp.getProcedureName();
            if (!isBlank(name))
               names.add(name);
         }
      }
      return (names.size() == 0) ? null : names.toArray2();
   }
   
   /**
    * One item per call builder of the procedure, using its call text; null when the procedure is
    * unknown or has no builders.
    */
   private String[] parameterNames(String catalog, String schema, String procedure)
   {
      StoredProcedure sp = findProcedure(catalog, schema, procedure);
      if (sp == null)
         return null;
      
      int size = sp.getStatementCount();
      if (size <= 0)
         return null;
      
      StringList names = new StringList(null, false, false, false);
      for (int i=0; i<size; i++)
      {
         names.add(sp.getStatementAt(i).getCallText());
      }
      return (names.size() == 0) ? null : names.toArray2();
   }
   
   private ProcedureCallBuilder findParameter(String catalog, String schema, String procedure, String param)
   {
      StoredProcedure sp = findProcedure(catalog, schema, procedure);
      if (sp != null)
      {
         int size = sp.getStatementCount();
         // A procedure with a single call builder returns it whatever the param text is; otherwise
         // the call text must match.
         if (size == 1)
            return sp.getStatementAt(0);
         for (int i=0; i<size; i++)
         {
            ProcedureCallBuilder pcb = sp.getStatementAt(i);
            if (sameText(param, pcb.getCallText()))
               return pcb;
         }
      }
      return null;
   }
   
   private StoredProcedure findProcedure(String catalog, String schema, String procedure)
   {
      // A null procedure name never matches.
      if (procedure != null)
      {
         for (int i=0; i<entryCount(); i++)
         {
            StoredProcedure sp = entryAt(i);
            // The first entry in cache order wins when several match.
            if (sp.matchesNames(catalog, schema) && sameText(procedure, sp.getProcedureName()))
               return sp;
         }
      }
      return null;
   }
   
   /**
    * Empty or null values clear the box and disable it with its label. Option 1 puts an empty item
    * first, option 2 the two choice labels, and 0 adds nothing; index 0 is then selected. Example:
    * values {"A"} with option 2 give items label0, label1, "A", with label0 selected, and the box
    * stays disabled because there is only one value.
    */
   private void populateBox(LabelControl label, JComboBox combo, String[] values, int option)
   {
      combo.removeAllItems();
      if (values == null || values.length == 0)
      {
         combo.setEnabled(false);
         label.setEnabled(false);
         return;
      }

      combo.setEnabled(true);
      label.setEnabled(true);

      switch (option)
      {
         case 1 : combo.addItem("");
                  break; 
         case 2 : combo.addItem(choiceLabels[0]);
                  combo.addItem(choiceLabels[1]);
      }

      for (int i=0; i<values.length; i++)
         combo.addItem(values[i]);
      combo.setSelectedIndex(0);
      
      // A single value leaves nothing to choose, so the box is shown but disabled.
      if (values.length == 1)
      {
         combo.setEnabled(false);
         label.setEnabled(false);
      }
   }
   
   private static final String selectedValue(JComboBox combo)
   {
      if (combo == null)
         return null;
      // Index 0 means no restriction (null), index 1 means empty (""), and higher indexes are real
      // names; -1 falls to the default and gives the null selected item.
      switch (combo.getSelectedIndex())
      {
         case 0 : return null;
         case 1 : return "";
         default: return (String)combo.getSelectedItem();
      }
   }
   
   private static final String selectedText(JComboBox combo)
   {
      // Unlike selectedValue, index positions have no special meaning here.
      return (combo == null) ? null : trimToNull((String)combo.getSelectedItem());
   }
   
   private void onParametersChanged()
   {
   }
   
   /**
    * Shows the selected procedure's remarks, reads its parameter columns the first time it is
    * selected, then refills the parameter box with the call forms found.
    */
   private void loadParameters()
   {
      // find selected procedure
      StoredProcedure sp = findProcedure(selectedValue(catalogBox), 
                           selectedValue(schemaBox), 
                           (String)procedureBox.getSelectedItem());
      if (sp != null)
      {
         // check if there is a remark
         if (isBlank(sp.getRemarks()))
         {
            remarksLabel.setEnabled(false);
            remarksField.setText("");
         }
         else
         {
            remarksLabel.setEnabled(true);
            remarksField.setText(sp.getRemarks());
         }
         
         // check if we have to read parameter descriptions
         if (!sp.hasStatements())
         {
            // Set before the read, so a failed read is not attempted again for this procedure.
            sp.setHasStatements(true);

            // read parameter descriptions for this procedure and store in StoredProcedure
            getApp().getLock();
            WrappedConnection con = null;
            ResultSet rs = null;
            try
            {
               JDBC source = (JDBC)getJdbcQuery().getDataSource();
               if (source != null)
               {
                  if ((con = source.getConnection()) != null)
                  {
                     DatabaseMetaData md = con.getMetaData();
                     if (md != null)
                     {
                        // try to load the parameter columns
                        if ((rs = md.getProcedureColumns(sp.getCatalog(), sp.getSchema(), sp.getProcedureName(), null)) != null)
                        {
                           while (rs.next())
                           {
                              ProcedureParameter param = new ProcedureParameter(sp, rs);
                              sp.addStatement(param);
                           }
                           rs.close();
                           rs = null;
                           // Builds the call forms from the columns just read; resource texts 854
                           // and 855 are passed to it.
                           sp.bindParameters(getJdbcQuery(), getResourceText(854), getResourceText(855));
                        }
                     }
                  }
               }
            }
            catch (Exception e)
            {
               // do nothing
            }
            finally
            {
               if (rs != null)
               {
                  try
                  {
                     rs.close();
                  }
                  catch (Exception e)
                  {
                     // ignore
                  }
                  rs = null;
               }
               if (con != null)
               {
                  try
                  {
                     con.close();
                  }
                  catch (Exception e)
                  {
                     // ignore
                  }
                  con = null;
               }
               getApp().releaseLock();
            }
            
            // update parameter box
            populateBox(parameterLabel, parameterBox, parameterNames(selectedValue(catalogBox), 
                        selectedValue(schemaBox), 
                        (String)procedureBox.getSelectedItem()), 0);
            onParametersChanged();
            // Returns early because the box was already refilled above for the newly read
            // procedure.
            return;
         }
      }
      
      // update parameter box
      populateBox(parameterLabel, parameterBox, parameterNames(selectedValue(catalogBox), 
                  selectedValue(schemaBox), 
                  (String)procedureBox.getSelectedItem()), 0);
      onParametersChanged();
   }
   
   private void updateProcedures()
   {
      // Refilling the procedure box selects its first name, and the parameter box then follows
      // that procedure.
      populateBox(procedureLabel, procedureBox, procedureNames(selectedValue(catalogBox), 
                                                               selectedValue(schemaBox)), 0);
      loadParameters();
   }
   
   private void updateSchemas()
   {
      // Option 2 yields either an empty box or at least three items, the two labels and one
      // schema.
      populateBox(schemaLabel, schemaBox, schemaNames(selectedValue(catalogBox)), 2);
      if (schemaBox.getItemCount() > 0)
      {
         int initialIndex = 0;
         // With more than one item, index 2 picks the first real schema after the two labels; the
         // user's own schema replaces it when present. Example: items label0, label1, "A", "SCOTT"
         // with userSchema "SCOTT" select index 3.
         if (schemaBox.getItemCount() > 1)
            initialIndex = 2;
         if (userSchema != null)
         {
            for (int i=0; i<schemaBox.getItemCount(); i++)
            {
               if (userSchema.equals(schemaBox.getItemAt(i)))
               {
                  initialIndex = i;
                  break;
               }
            }
         }
         schemaBox.setSelectedIndex(initialIndex);
      }
      updateProcedures();
   }
   
   public void actionPerformed(ActionEvent ev)
   {
      // Refilling a box fires action events; the flag lets only the user's change drive the
      // cascade.
      if (!loading)
      {
         loading = true;
         Object src = ev.getSource();
         if (src == catalogBox)
            updateSchemas();
         else if (src == schemaBox)
            updateProcedures();
         else if (src == procedureBox)
            loadParameters();
         else if (src == parameterBox)
            onParametersChanged();
         loading = false;
      }
      // The base class sees every event, also those ignored here.
      super.actionPerformed(ev);
   }
   
   public static final boolean isBlank(String text)
   {
      // The text "null" in any case counts as blank, like null and the empty string.
      return (text == null || text.length() == 0 || text.equalsIgnoreCase("null"));
   }
   
   ProcedureCallBuilder getBuilder()
   {
      return findSelectedParameter();
   }

   ProcedureCallBuilder getCallBuilder()
   {
      return findSelectedParameter();
   }

   /** Whether the selected call has parameters. */
   boolean hasParameters()
   {
      ProcedureCallBuilder pcb = findSelectedParameter();
      return pcb != null && pcb.getParamCount() > 0;
   }

   ProcedureCallBuilder findSelectedParameter()
   {
      // Resolves the four boxes to a call builder by the same rules as findParameter.
      return findParameter(selectedValue(catalogBox), selectedValue(schemaBox), 
         selectedText(procedureBox), selectedText(parameterBox));
   }
   
   /**
    * Prepares the query from the selected call, or from a procedure that has no call builders, and
    * loads its metadata; with no usable selection it does nothing. The lock is released in finally
    * on every path.
    */
   protected void prepareMetaData() throws Throwable 
   {
      getApp().getLock();
      try
      {
         ProcedureCallBuilder pcb = findSelectedParameter();
         if (pcb != null)
         {
            pcb.prepareQuery(getJdbcQuery());
            getMetaDataArray();
            return;
         }
         else
         {
            StoredProcedure sp = findProcedure(selectedValue(catalogBox), selectedValue(schemaBox), 
               selectedText(procedureBox));
            if (sp != null && sp.getStatementCount() == 0)
            {
               sp.prepareQuery(getJdbcQuery());
               getMetaDataArray();
               return;
            }
         }
      }
      finally
      {
         getApp().releaseLock();
      }
   }
   
   private String selectedQueryText()
   {
      // Whether the call text carries values follows the query's own setting.
      boolean withValues = getJdbcQuery().usesValues();
      String catalog = selectedValue(catalogBox);
      String schema = selectedValue(schemaBox);
      String procedure = selectedText(procedureBox);
      ProcedureCallBuilder pcb = findParameter(catalog, schema, 
         procedure, selectedText(parameterBox));
      // A call builder wins; a procedure with no call builders builds its own call; anything else
      // gives null.
      if (pcb != null)
         return pcb.buildStatement(withValues);
      else
      {
         StoredProcedure sp = findProcedure(catalog, schema, procedure);
         if (sp != null && sp.getStatementCount() == 0)
            return sp.buildCallSql(withValues);
      }
      return null;
   }
   
   protected boolean applyPage()
   {
      try
      {
         // The text is set first; setupQuery or applyToQuery then adds the rest of the call's
         // settings to the query.
         setQueryText(selectedQueryText());

         ProcedureCallBuilder pcb = findSelectedParameter();
         if (pcb != null)
            pcb.setupQuery(getJdbcQuery());
         else
         {
            StoredProcedure sp = findProcedure(selectedValue(catalogBox), selectedValue(schemaBox), 
               selectedText(procedureBox));
            if (sp != null && sp.getStatementCount() == 0)
               sp.applyToQuery(getJdbcQuery());

         }
      }
      catch (Throwable t)
      {
         // On any failure the query text is cleared, and the base applyPage still runs.
         setQueryText(null);
      }
      return super.applyPage();
   }
   
   /**
    * True exactly when selectedQueryText can build a call from the boxes.
    */
   private boolean hasSelection()
   {
      String catalog = selectedValue(catalogBox);
      String schema = selectedValue(schemaBox);
      String procedure = selectedText(procedureBox);
      ProcedureCallBuilder pcb = findParameter(catalog, schema, 
         procedure, selectedText(parameterBox));
      if (pcb != null)
         return true;
      else
      {
         StoredProcedure sp = findProcedure(catalog, schema, procedure);
         if (sp != null && sp.getStatementCount() == 0)
            return true;
      }
      return false;
   }
   
   protected boolean validatePage()
   {
      boolean changed = isModified();
      // An unchanged page is reloaded from the query first, so the comparison below uses the
      // query's own procedure.
      if (!changed)
         reloadPage();

      // check if we have to use different query
      if (!isQueryCurrent())
      {
         // ask user
         if (0 != MessageBox.showConfirmDialog(this, getResourceText(
             changed ? 875 : 876),
             getApp().getApplicationName(), 0, 3))
            return false;
         // set new query
         setQueryText(selectedQueryText());
      }

      if (!super.validatePage())
         return false;

      // A query still without a procedure name marks the page invalid, but validation passes.
      if (getJdbcQuery().getProcedureName() == null)
         setInvalid(true);
      return true;
   }
}
