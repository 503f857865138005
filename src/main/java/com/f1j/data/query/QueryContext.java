/*
 * Turns a visual query design into SQL SELECT text and stores that design in a binary stream. The
 * design is made of selected criteria, tables grouped by schema, join relationships, sorts, and
 * filters held by each criterion. Tables and groups are loaded lazily through a JdbcMetadata
 * helper, and while a group is current every table lookup goes through that group instead of the
 * flat list. buildSql first reorders the criteria to follow the sorts, then writes SELECT, FROM,
 * WHERE, GROUP BY, HAVING and ORDER BY, collecting parameter descriptors as it goes. load must
 * read exactly what writeTo writes, in this order: flags, groups or flat tables, criteria,
 * relationships, sorts.
 */
package com.f1j.data.query;

import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.StringList;

import java.sql.Types;
import java.util.Vector;

/**
 * Each Array field stays null while empty and is created on the first add, so every count getter
 * maps null to zero and the remove helpers set the field back to null when it empties.
 */
public class QueryContext extends Obj {
  private JdbcQuery query;
  /**
   * Parameter descriptors gathered by buildFilterClause; buildSql replaces this with a new Vector
   * on every build, and it stays null until the first build.
   */
  private Vector parameters;
  /**
   * Driver class name taken from the query's JDBC data source; it is handed to appendQualified and
   * to each table's toSql when names are written into SQL.
   */
  private String driverName;
  private String alias;

  /**
   * Makes buildSql start with SELECT DISTINCT; writeTo stores it as flag bit 2.
   */
  private boolean distinct = false;
  /**
   * Turns on the GROUP BY and HAVING parts of buildSql and sends filters on criteria with a
   * function to HAVING; writeTo stores it as flag bit 1.
   */
  private boolean grouping = false;

  /**
   * Created on first use by getNameHelper; resetNameHelper closes its connection and drops it so
   * the next use builds a new one.
   */
  private JdbcMetadata nameHelper = null;
  /**
   * Flat table list used while no group is current; rebuildTables fills it from all groups in
   * order, or from metadata when there are no groups.
   */
  private Array tables;
  /**
   * One QueryTableList per schema name reported by the metadata helper, built lazily by
   * buildTableGroups.
   */
  private Array tableGroups;
  /**
   * Selected columns or expressions in SELECT order; each criterion keeps its own filters, sorted
   * by level.
   */
  private Array criteria;
  /**
   * Joins between two columns, stored by absolute column name rather than by column object.
   */
  private Array relationships;
  private Array sorts;

  /**
   * When set, getTable and getTableCount read from this group and ignore the flat list.
   */
  private QueryTableList currentGroup;

  public QueryContext(JdbcQuery q) {
    setQuery(q);
  }

  /**
   * The metadata helper was created for the previous query, so it is closed here and recreated on
   * next use.
   */
  public void setQuery(JdbcQuery q) {
    query = q;
    // The cast requires the query's data source to be a JDBC source; any other source throws
    // ClassCastException here.
    driverName = ((JDBC)q.getDataSource()).getDriverName();
    resetNameHelper();
  }

  /**
   * resolves a full column name into a JdbcQueryColumn
   */
  public JdbcQueryColumn resolveColumn(String columnName) {
    // Null or empty names resolve to nothing without touching the metadata.
    if (columnName == null || columnName.length() == 0)
      return null;

    String catalog = null;
    String schema = null;
    String table = null;
    String column = null;

    catalog = JdbcMetadata.getCatalogPart(columnName);
    schema = JdbcMetadata.getSchemaPart(columnName);
    // Without a schema part, the whole name is passed on and searched as a column name.
    table = schema != null ? JdbcMetadata.getTablePart(columnName) : columnName;

    column = table;

    // findColumnWithTable takes (group, table, column), so the catalog part selects the group, the
    // schema part the table, and the remaining part the column.
    return findColumnWithTable(catalog, schema, column);
  }

  /**
   * finds an already loaded column by name
   * 
   * @return the column, or null if none was found
   */
  private JdbcQueryColumn findLoadedColumn(String schema, String table, String columnName) {
    // With a group name the search stays inside that group; a miss there returns null and no other
    // group is tried.
    if (schema != null) {
      // find schema
      QueryTableList tableGroup = findTableGroup(schema);

      if (tableGroup != null) {
        // find table
        JdbcQueryTable queryTable = (JdbcQueryTable)tableGroup.findChild(table, false);
        if (queryTable != null) {
          // find column
          return queryTable.getLoadedColumn(columnName);
        }
      }

      // no column found
      return null;
    }

    // With neither group nor table, the first table in getTable order that has a loaded column of
    // that name wins.
    if (table == null) {
      // schema and table are null -> look for the column in all tables
      for (int i = 0, tableCount = getTableCount(); i < tableCount; i++) {
        JdbcQueryColumn col = this.getTable(i).getLoadedColumn(columnName);
        if (col != null) {
          return col;
        }
      }
      // nothing was found
      return null;
    }
    else {
      // table was provided, schema wasn't.
      JdbcQueryTable queryTable = findTable(table);
      // findTable only sees tables visible through getTable, which means the current group when
      // one is set.
      return queryTable == null ? null : queryTable.getColumn(columnName);
    }

  }

  /**
   * Replaces '.' separators by '!', unless the name already contains a '!'.
   */
  public String normalizeName(String a_Name) {
    // names already using the '!' separator are left untouched
    if (a_Name.indexOf('!') < 0 && a_Name.indexOf('.') > 0) {
      // Example: "sales.orders" becomes "sales!orders"; ".x" stays as it is because a leading dot
      // sits at index 0; "a!b.c" stays because it already holds '!'. The name must not be null.
      a_Name = a_Name.replace('.', '!');
    }
    return a_Name;
  }

  /**
   * Tries the '!'-separated form first, then the name exactly as given, and returns the first
   * column found.
   */
  public JdbcQueryColumn findColumn(String a_ColumnName) {
    JdbcQueryColumn itemFound = null;
    String alphaName = normalizeName(a_ColumnName);

    // Comparing references works here: normalizeName returns the same String object when nothing
    // is replaced, and String.replace returns a new one when a '.' was changed.
    if (alphaName != a_ColumnName) {
      itemFound = findColumnParts(alphaName);
      if (itemFound != null)
        return itemFound;
    }
    return findColumnParts(a_ColumnName);

  }

  /**
   * Splits the name with the metadata helpers and passes the catalog part of the table part as the
   * group, the schema part as the table, and the table part as the column, in findLoadedColumn's
   * parameter order.
   */
  private JdbcQueryColumn findColumnParts(String columnName) {
    String schema = null;
    String table = null;

    schema = JdbcMetadata.getSchemaPart(columnName);
    table = schema != null ? JdbcMetadata.getTablePart(columnName) : columnName;

    return findLoadedColumn(JdbcMetadata.getCatalogPart(table), schema, table);

  }

  /**
   * Same two-step lookup as findColumn, but through resolveColumn and findColumnWithTable, which
   * ask tables with getColumn instead of getLoadedColumn.
   */
  public JdbcQueryColumn findNamedColumn(String name) {
    JdbcQueryColumn itemFound = null;
    String alphaName = normalizeName(name);
    // When normalization changed nothing, itemFound stays null and only the plain lookup below
    // runs.
    if (alphaName != name)
      itemFound = resolveColumn(alphaName);
    if (itemFound != null)
      return itemFound;
    return resolveColumn(name);
  }

  public Vector getColumnNames(JdbcQueryTable queryTable, boolean includeStar) {
    if (queryTable instanceof JdbcQueryTable)
      // return columns from one table only
      return queryTable.getColumnNameVector(true, includeStar);

    // Makes sure the table groups exist before the tables are walked.
    if (this.tableGroups == null)
      buildTableGroups();

    Vector names = new Vector();

    // return all columns
    for (int i = 0; i < getTableCount(); i++) {
      JdbcQueryTable tab = getTable(i);
      // Only shown tables contribute their columns to the full list.
      if (tab.isShown()) {
        Array columns = tab.getChildren();
        for (int j = 0; j < columns.getSize(); j++) {
          // With includeStar the qualified form from toQualifiedName is added; otherwise the raw
          // absolute name is added.
          if (includeStar) {
            names.addElement(JdbcMetadata.toQualifiedName(((JdbcQueryColumn)columns.getObject(j)).getAbsoluteName()));
          }
          else {
            // get absolute name
            names.addElement(((JdbcQueryColumn)columns.getObject(j)).getAbsoluteName());
          }
        }
      }
    }
    return names;
  }

  /**
   * A position above 0 stores the criterion at that index with setObject; 0 or any negative value
   * appends, so index 0 can never be targeted this way.
   */
  public void addCriteria(QueryColumn criterion, int a_Position) {
    if (criteria == null)
      criteria = new Array();
    if (a_Position > 0)
      criteria.setObject(a_Position, criterion);
    else
      criteria.add(criterion);
  }

  public QueryColumn getCriteria(int index) {
    // The index must be below getCriteriaCount; the list is null when there are no criteria.
    return (QueryColumn)this.criteria.getObject(index);
  }

  public int getCriteriaCount() {
    return this.criteria == null ? 0 : this.criteria.getSize();
  }

  public int countAllFilters() {
    // Sums countFilters over all criteria; buildSql runs its filter pass only when this is above
    // zero.
    int total = 0;
    int c = getCriteriaCount();
    for (int i = 0; i < c; i++)
      total += getCriteria(i).countFilters();
    return total;
  }

  /**
   * used for setting the GROUP BY clause.
   * 
   * @return names of the grouped sort columns, each followed by "1", or null if there are none.
   */
  public String[] getGroupingColumnNames() {
    // Two passes over the sorts: the first counts grouped ones so the array is sized exactly, the
    // second fills it.
    int count = this.getSortCount();
    if (count <= 0)
      return null;

    // count the number of groupings we have
    int groups = 0;
    for (int i = 0; i < count; i++)
      if (getSort(i).isGrouped())
        groups++;
    // no grouping
    if (groups <= 0)
      return null;

    String[] names = new String[groups];
    int g = 0;
    // collect all names where the grouping flag is set
    for (int i = 0; i < count; i++) {
      if (getSort(i).isGrouped()) {
        // Example: grouped sorts on columns A and C, with B ungrouped between them, give {"A1",
        // "C1"}.
        names[g++] = getSort(i).getColumnName() + "1";
      }
    }
    return names;
  }

  /**
   * used for setting the GROUP BY clause through query.setGroupingColumns().
   * 
   * @return 1-based indexes of the visible criteria of the grouped sorts, or null if there are none.
   */
  private int[] getGroupingColumnIndexes() {
    // Uses the same count-then-fill passes as getGroupingColumnNames, but produces positions
    // instead of names.
    int count = this.getSortCount();
    if (count <= 0)
      return null;

    // count the number of groupings we have
    int groups = 0;
    for (int i = 0; i < count; i++)
      if (getSort(i).isGrouped())
        groups++;
    // no grouping
    if (groups <= 0)
      return null;

    int[] indexes = new int[groups];
    int g = 0;
    // collect the indexes where the grouping flag is set
    for (int i = 0; i < count; i++) {
      if (getSort(i).isGrouped())
        indexes[g++] = indexOfVisibleCriteria(getSort(i).findColumn(), true) + 1;
    }
    return indexes;
  }

  /**
   * Both branches set the EnableGrouping option together with the grouping columns, so the two are
   * always updated as a pair.
   */
  public void applyGrouping() throws Throwable {
    int[] groupIndexes = getGroupingColumnIndexes();
    if (groupIndexes == null) {
      query.setIntermediateXmlOption("EnableGrouping", "false");
      query.setGroupingColumns(new int[0]);
    }
    else {
      query.setIntermediateXmlOption("EnableGrouping", "true");
      query.setGroupingColumns(groupIndexes);
    }
  }

  public void setDistinct(boolean isDistinct) {
    this.distinct = isDistinct;
  }

  private int getMaxLevel() {
    // Starts at -1, so with no criteria buildSql's level loop runs zero times.
    int max = -1;
    int cCount = getCriteriaCount();
    for (int i = 0; i < cCount; i++)
      max = Math.max(max, getCriteria(i).getMaxLevel());
    return max;
  }

  public void setAlias(String aliasName) {
    this.alias = aliasName;
  }

  public Vector getParameters() {
    return parameters;
  }

  /**
   * Compares the schema parts of each relationship's two column names in both orders, so swapping
   * table1 and table2 gives the same answer.
   */
  private boolean hasRelationship(String table1, String table2) {
    int count = this.getRelationshipCount();
    String leftTable = null;
    String rightTable = null;

    for (int i = 0; i < count; i++) {
      JdbcQueryRelationship rel = this.getRelationship(i);

      leftTable = JdbcMetadata.getSchemaPart(rel.getLeftColumn());
      rightTable = JdbcMetadata.getSchemaPart(rel.getRightColumn());

      if (leftTable.equals(table1) && rightTable.equals(table2)) {
        return true;
      }
      if (leftTable.equals(table2) && rightTable.equals(table1)) {
        return true;
      }
    }
    return false;
  }

  public JdbcQueryRelationship getRelationship(int idx) {
    // The list is null when empty; callers loop only up to getRelationshipCount.
    return (JdbcQueryRelationship)relationships.getObject(idx);
  }

  public int getRelationshipCount() {
    return this.relationships == null ? 0 : relationships.getSize();
  }

  public void setGrouping(boolean isGrouping) {
    this.grouping = isGrouping;
  }

  public boolean isGrouping() {
    return this.grouping;
  }

  public JdbcQuerySort getSort(int index) {
    return (JdbcQuerySort)this.sorts.getObject(index);
  }

  public int getSortCount() {
    if (sorts == null)
      return 0;
    return sorts.getSize();
  }

  /**
   * Reads from the current group when one is set; otherwise from the flat list, which is built on
   * first use.
   */
  public JdbcQueryTable getTable(int index) {
    if (this.currentGroup != null)
      return this.currentGroup.getTable(index);
    if (tables == null)
      rebuildTables();
    return (JdbcQueryTable)tables.getObject(index);
  }

  public int getTableGroupCount() {
    // Groups are built here only when neither groups nor flat tables exist; once flat tables are
    // loaded without groups, no metadata call is made and the count is 0.
    if (this.tableGroups == null && this.tables == null) {
      buildTableGroups();
    }
    return this.tableGroups == null ? 0 : this.tableGroups.size;
  }

  public QueryTableList getTableGroup(int index) {
    if (tableGroups == null)
      buildTableGroups();
    // Null only when buildTableGroups failed before it stored a new list.
    return tableGroups == null ? null : (QueryTableList)tableGroups.getObject(index);
  }

  private int indexOfTableGroup(String name) {
    if (tableGroups == null)
      buildTableGroups();
    if (tableGroups == null)
      return -1;
    // Exact, case-sensitive match on the group name; the first match wins.
    for (int i = 0; i < tableGroups.size; i++)
      if (((QueryTableList)tableGroups.getObject(i)).getName().equals(name))
        return i;
    return -1;
  }

  private QueryTableList findTableGroup(String name) {
    int idx = indexOfTableGroup(name);
    if (idx == -1)
      return null;
    return (QueryTableList)tableGroups.getObject(idx);
  }

  private void rebuildTables() {

    // Any exception ends the method quietly, leaving tables with whatever had been added before
    // the failure.
    try {
      // Reuses the existing Array object when there is one, so anyone holding it sees the new
      // contents.
      if (tables != null)
        tables.clear();
      else
        tables = new Array();
      // tables is already non-null at this point, so getTableGroupCount does not build groups
      // here; it only counts groups that already exist.
      int cGrp = this.getTableGroupCount();
      if (cGrp > 0) {
        for (int i = 0; i < cGrp; i++) {
          QueryTableList grp = this.getTableGroup(i);
          int tabCount = grp.getTableCount();
          for (int j = 0; j < tabCount; j++)
            tables.add(grp.getTable(j));
        }
        return;
      }

      // bring on the non-schema case
      Vector tabs = getNameHelper().getTables(null, new int[] { 0, 1 });
      TableRecord tr = null;
      if (tabs != null) {
        for (int i = 0; i < tabs.size(); i++) {
          tr = (TableRecord)tabs.elementAt(i);
          tables.add(new JdbcQueryTable(this, tr.getName(), null, tr.getType()));
        }
        return;
      }

    }
    catch (Exception e) {
    }
  }

  public JdbcQueryTable findTable(String name) {
    // Exact name match, limited to the tables visible through getTable.
    int idx = indexOfTable(name);
    return idx < 0 ? null : getTable(idx);
  }

  public int getTableCount() {
    // Does not build the flat list: returns 0 while tables is null and no group is current.
    if (currentGroup != null)
      return currentGroup.getTableCount();
    return this.tables == null ? 0 : tables.getSize();
  }

  public Vector getTablesByType(boolean adHoc, boolean parameterized, boolean mappedTables, boolean shownOnly) {
    JdbcQueryTable table = null;
    Vector list = new Vector();
    int cnt = getTableCount();
    for (int i = 0; i < cnt; i++) {
      table = getTable(i);
      // Types 0, 1 and 2 are each admitted by the flag of the same position; shownOnly then drops
      // tables that are not shown.
      if (adHoc && table.getType() == 0 || parameterized && table.getType() == 1
          || mappedTables && table.getType() == 2)
        if (shownOnly) {
          if (table.isShown())
            list.add(table);
        }
        else
          list.add(table);
    }
    return list;
  }

  /**
   * Returns true as soon as any criterion is not a plain column without alias or function, or
   * resolves to a '*' column; otherwise it requires every collected table-group name to have a
   * relationship to at least one other entry.
   */
  public boolean hasDisconnectedTables() {
    StringList tableGroupNames = new StringList();
    tableGroupNames.setUnique(false);
    int cnt = this.getCriteriaCount();
    String name = null;
    boolean found = false;
    QueryColumn qc = null;
    for (int i = 0; i < cnt; i++) {
      qc = this.getCriteria(i);
      if (qc.getKind() != 0 || qc.getAlias() != null || qc.getFunction() != 0)
        return true;
      name = qc.getFieldName();
      JdbcQueryColumn named = this.findNamedColumn(name);
      if (named != null && named.getName().equals("*"))
        return true;
      // The schema part of the field name is the group key that hasRelationship compares against.
      name = JdbcMetadata.getSchemaPart(name);
      tableGroupNames.add(name);
    }
    int numNames = tableGroupNames.size();
    // A single name needs no relationship; with no criteria at all, the loop below does not run
    // and the result is false.
    if (numNames == 1)
      return false;
    String schema1;
    for (int i = 0; i < numNames; i++) {
      schema1 = tableGroupNames.get(i);
      found = false;
      for (int j = 0; j < numNames; j++) {
        if (i == j)
          continue;
        if (hasRelationship(schema1, tableGroupNames.get(j)))
          found = true;
      }
      // One name without a relationship to any other entry is enough to report disconnected
      // tables.
      if (!found)
        return true;
    }
    return false;
  }

  public JdbcQueryTable addTable(JdbcQueryTable tmpl, String alias) {
    // The new table is built from the template and the alias; the template itself is not added.
    JdbcQueryTable retval = new JdbcQueryTable(tmpl, alias);
    JdbcQueryTable xTab = tmpl;
    // A template without a parent goes into the flat list; otherwise the copy becomes another
    // child of the template's parent.
    if (xTab.getParent() == null) {
      // Building the flat list first keeps the tables that rebuildTables would load, instead of
      // starting a list holding only the new table.
      if (tables == null)
        rebuildTables();
      tables.add(retval);
    }
    else
      xTab.getParent().addChild(retval);

    return retval;
  }

  public JdbcQueryFilter addFilter(QueryColumn criterion, int type, String label, int operator, short level) {
    // The filter is attached to the criterion; the context keeps no filter list of its own, and
    // countAllFilters reads them back from the criteria.
    JdbcQueryFilter retval = new JdbcQueryFilter(type, label, operator, level);
    criterion.addFilter(retval);
    return retval;
  }

  public JdbcQueryRelationship addRelationship(int type, String left, String right, int operator) {
    // Both names must resolve to columns, because addRelationshipBetween reads their absolute
    // names.
    JdbcQueryColumn leftColumn = this.findNamedColumn(left);
    JdbcQueryColumn rightColumn = this.findNamedColumn(right);
    return addRelationshipBetween(type, leftColumn, rightColumn, operator);
  }

  public JdbcQuerySort addSort(String name, int pos, int order, boolean quotes) {
    if (sorts == null)
      sorts = new Array();
    JdbcQuerySort retval = new JdbcQuerySort(this, name, pos, order, quotes);
    // A criterion whose label or field name equals name must exist, since findCriteria returns
    // null when none matches.
    QueryColumn col = this.findCriteria(name);
    col.setPosition(order);
    col.setDescending(quotes);
    sorts.add(retval);
    return retval;
  }

  public Obj clone(CopyInfo info) throws F1Exception {
    // The new context is bound to the same query and starts with its own, not yet created,
    // metadata helper.
    QueryContext retval = new QueryContext(query);
    retval.copy(this, info);
    return retval;
  }

  public void copy(Obj obj, CopyInfo info) throws F1Exception {
    // Each part is first cleared on this context, then replaced by a clone made through CopyInfo,
    // with owner or query-state links pointed at this context.
    QueryContext src = (QueryContext)obj;
    this.driverName = src.driverName;
    this.grouping = src.grouping;
    this.distinct = src.distinct;
    this.distinct = src.distinct;
    this.alias = src.alias;

    // ready tables
    clearTables();
    // Both checks are needed: with a current group getTableCount counts that group, while
    // src.tables may still be null.
    if (src.getTableCount() > 0 && src.tables != null) {
      this.tables = (Array)src.tables.clone(info);
      for (int i = 0; i < this.getTableCount(); i++) {
        this.getTable(i).setOwner(this);
      }
    }
    // ready table groups & current one
    clearTableGroups();
    // On a source that has neither groups nor flat tables, this call builds the source's groups
    // from metadata.
    if (src.getTableGroupCount() > 0) {
      this.tableGroups = (Array)src.tableGroups.clone(info);
      for (int i = 0; i < this.getTableGroupCount(); i++) {
        this.getTableGroup(i).setOwner(this);
      }
    }
    if (src.currentGroup != null) {
      // The current group is found again by name among the cloned groups, so it points into this
      // context's copies.
      this.currentGroup = this.findTableGroup(src.currentGroup.getName());
    }
    else
      this.currentGroup = null;

    // relationships
    clearRelationships();
    if (src.getRelationshipCount() > 0) {
      relationships = (Array)src.relationships.clone(info);
      for (int i = 0; i < this.getRelationshipCount(); i++)
        this.getRelationship(i).setQueryState(this);
    }
    // criteria
    clearFilters();
    if (src.getCriteriaCount() > 0) {
      criteria = (Array)src.criteria.clone(info);
    }
    // sorts
    clearSorts();
    if (src.getSortCount() > 0) {
      sorts = (Array)src.sorts.clone(info);
      // Each cloned sort is re-pointed at this context so its column lookups use the copied
      // criteria.
      for (int i = 0; i < this.getSortCount(); i++)
        getSort(i).setQueryState(this);
    }

  }

  public QueryColumn findCriteria(String nameOrAlias) {
    // case sensitive
    int cCount = getCriteriaCount();
    QueryColumn current = null;
    for (int i = 0; i < cCount; i++) {
      current = getCriteria(i);
      // The first criterion whose label or field name equals the text wins, with the label tested
      // first; the match is case-sensitive and the text must not be null.
      if (nameOrAlias.equals(current.getLabel()) || nameOrAlias.equals(current.getFieldName()))
        return current;
    }
    return null;
  }

  public String getSql() throws F1Exception {
    return buildSql(false);
  }

  String quoteColumnName(String a_ColumnName) {
    return JdbcMetadata.quoteName(a_ColumnName, this.query.isOracle());
  }

  public String buildSql(boolean excludeFilter) throws F1Exception {
    // Runs first so the SELECT list, the GROUP BY and the criterion indexes that buildFilterClause
    // records for parameters all follow sort order.
    reorderCriteria();
    // A fresh list on each build, so parameters from an earlier build do not pile up.
    parameters = new Vector();

    // assemble the SELECT and FROM clauses from the criteria

    // select clause
    int selectCount = 0;
    StringBuffer sql = new StringBuffer();
    QueryColumn criterion;
    sql.append(this.distinct ? "SELECT DISTINCT " : "SELECT ");

    int cCount = this.getCriteriaCount();

    // at least one criterion is required for a select statement at all.
    if (cCount > 0) {
      int count = getCriteriaCount();
      // Only criteria whose isSorted() is true go into the SELECT list; the same test defines the
      // visible positions used by getGroupingColumnIndexes.
      for (int i = 0; i < count; i++) {
        criterion = getCriteria(i);
        if (criterion.isSorted()) {
          if (selectCount > 0)
            sql.append(", ");
          sql.append(criterion.getSelectExpression());
          selectCount++;
        }
      }

      // From clause
      sql.append("\nFROM ");
      // table names referenced by the criteria
      StringList tableNames = collectColumnNames();

      // the next list contains where terms
      StringList whereList = new StringList();

      // tables that take part in outer joins
      StringList ojList = new StringList();

      // outer join clauses
      StringList columnList = new StringList();

      // Each relationship first takes its two tables out of the FROM list; appendJoinClause then
      // adds them back for inner joins or records them in ojList for outer joins.
      int relationshipCount = getRelationshipCount();

      // relationships connect different tables
      if (relationshipCount > 0) {
        JdbcQueryRelationship relationship;
        for (int i = 0; i < relationshipCount; i++) {
          relationship = getRelationship(i);
          if (tableNames != null) {
            // direct joins add these tables back in appendJoinClause()
            tableNames.remove(JdbcMetadata.getSchemaPart(relationship.getLeftColumn()));
            tableNames.remove(JdbcMetadata.getSchemaPart(relationship.getRightColumn()));
          }
          appendJoinClause(relationship, tableNames, whereList, columnList, ojList);
        } // for (relationships)
      } // if (relationship-count > 0)

      // tables of outer joins are only listed within their join clause
      if (tableNames != null) {
        tableNames.setUnique(false);
        // Example: criteria on tables A and B with a left outer join from A to B leave tableNames
        // empty and columnList holding the single {oj ...} clause.
        if (ojList.size() > 0) {
          for (int n = 0; n < ojList.size(); n++) {
            tableNames.remove(ojList.get(n));
          }
        }
      }

      if (tableNames != null && tableNames.size() > 0) {
        // first table

        sql.append(getTableAlias(tableNames.get(0)));

        for (int t = 1; t < tableNames.size(); t++) {
          sql.append(", ");
          sql.append(getTableAlias(tableNames.get(t)));
        }

      }

      // Outer-join clauses follow the plain tables and get a leading comma only when plain tables
      // were written.
      if (columnList.size() > 0) {
        if (tableNames != null && tableNames.size() > 0) {
          sql.append(", ");
        }
        sql.append(columnList.get(0));

        for (int t = 1; t < columnList.size(); t++) {
          sql.append(", ");
          sql.append(columnList.get(t));
        }
      }

      /*
       * filters: filters on plain columns go into the WHERE clause, filters on criteria with a
       * group function into the HAVING clause. Filters of one level are connected by AND, the
       * levels are connected by OR.
       */

      StringBuffer having = new StringBuffer();
      // excludeFilter skips the user filters, but join terms in whereList still produce a WHERE
      // clause.
      int countTotalFilters = excludeFilter ? 0 : countAllFilters();

      if (countTotalFilters > 0 || whereList != null && whereList.size() > 0) {
        int f = 0;
        boolean firstWhere = true;
        boolean firstHaving = true;
        boolean firstWhereInLevel = true;
        boolean firstHavingInLevel = true;

        boolean addBracket = false;

        // Inner-join terms come first and are joined with AND.
        if (whereList != null && whereList.size() > 0) {
          sql.append("\nWHERE ");
          whereList.setUnique(false);
          sql.append(JdbcMetadata.toQualifiedName(whereList.get(0)));
          for (int i = 1; i < whereList.size(); i++) {
            sql.append(" AND ");
            sql.append(JdbcMetadata.toQualifiedName(whereList.get(i)));
          }
        }

        if (countTotalFilters > 0) {
          cCount = getCriteriaCount();
          if (cCount > 0) {
            int lvl = 0;
            int countFilters, c;

            int maxLevel = getMaxLevel();
            int totalCount = cCount;
            // Levels are joined with OR and filters within one level with AND. Example: X with
            // filter f1 on level 0 and Y with f2 on level 1 give WHERE (X f1) OR (Y f2); with join
            // terms J it becomes WHERE J AND ((X f1) OR (Y f2)).
            for (lvl = 0; lvl <= maxLevel; lvl++) {
              // reset level state
              firstWhereInLevel = true;
              firstHavingInLevel = true;

              for (c = 0; c < totalCount; c++) {
                criterion = getCriteria(c);

                // A criterion goes to HAVING only while grouping is on and its function is neither
                // 0 nor 6; all other criteria are filtered in WHERE.
                boolean hasFunction = this.grouping && criterion.getFunction() != 0 && criterion.getFunction() != 6;

                // does the column have a filter at this level?
                Vector filters = criterion.getFilters(lvl);
                if (filters != null) {
                  countFilters = filters.size();
                  // HAVING keeps its own first and first-in-level flags, so its OR and AND joining
                  // is independent of the WHERE text.
                  if (hasFunction) {
                    // this one goes into the HAVING clause
                    if (firstHaving) {
                      firstHaving = false;
                      firstHavingInLevel = false;
                    }
                    else {
                      // The first filtered criterion of a new level opens with OR; later criteria
                      // in the same level join with AND.
                      if (firstHavingInLevel) {
                        having.append(" OR ");
                        firstHavingInLevel = false;
                      }
                      else
                        having.append(" AND ");
                    }
                    if (countFilters > 1)
                      having.append("(");

                    for (f = 0; f < countFilters; f++) {
                      if (f > 0)
                        having.append(" AND ");
                      // HAVING filters compare against the criterion's SQL expression from
                      // toSql(false), WHERE filters against its plain field name.
                      having.append(buildFilterClause(c, (JdbcQueryFilter)filters.elementAt(f), criterion.toSql(false)));
                    }
                    if (countFilters > 1)
                      having.append(")");

                  }
                  else { // filter applies to where clause
                    if (firstWhere) {
                      firstWhere = false;

                      if (whereList != null && whereList.size() > 0) {
                        // the join terms are already in the WHERE clause
                        sql.append(" AND (");
                        addBracket = true;
                      }
                      else
                        sql.append("\nWHERE ");
                      firstWhereInLevel = false;
                    }
                    else {
                      // Same OR-per-level and AND-within-level rule as the HAVING branch above.
                      if (firstWhereInLevel) {
                        sql.append(" OR ");
                        firstWhereInLevel = false;
                      }
                      else
                        sql.append(" AND ");
                    }

                    // several filters of one column on one level are put in a
                    // bracket and connected with AND
                    if (countFilters > 1)
                      sql.append("(");
                    for (f = 0; f < countFilters; f++) {
                      if (f > 0)
                        sql.append(" AND ");
                      sql.append(buildFilterClause(c, (JdbcQueryFilter)filters.elementAt(f), criterion.getFieldName()));
                    }
                    if (countFilters > 1)
                      sql.append(")");
                  }
                } // end if filter for column at this level
              } // criteria loop
            }
          }
        } // if (countAllFilters() > 0)
        // Closes the bracket opened after the join terms, so the filter levels stay together as
        // one AND term.
        if (addBracket)
          sql.append(")");
      }

      // group by
      if (this.grouping) {
        int g = 0;
        // Every criterion with function 0 is grouped, whether or not it appears in the SELECT
        // list.
        for (int i = 0; i < cCount; i++) {
          criterion = getCriteria(i);
          if (criterion.getFunction() == 0) {
            // show plain columns in group by clause
            if (g > 0)
              sql.append(", ");
            else
              sql.append("\nGROUP BY ");
            JdbcMetadata.appendQualified(sql, quoteColumnName(criterion.getSelectExpression()), driverName);
            g++;
          }
        }
      }
      // having can only be non-empty while grouping is on, because the HAVING branch above
      // requires it.
      if (this.grouping) {
        // having
        String havingString = having.toString();
        if (havingString.length() > 0) {
          sql.append("\nHAVING ");
          sql.append(havingString);
        }
      }
      // order by
      int sCount = getSortCount();
      if (sCount > 0) { // if sorting
        JdbcQuerySort sortCrit = null;
        boolean firstSort = true;
        for (int i = 0; i < sCount; i++) {
          sortCrit = this.getSort(i);
          // Sorts with order 0 stay in the design but are left out of ORDER BY.
          if (sortCrit.getSortOrder() == 0)
            continue;
          if (firstSort) {
            firstSort = false;
            sql.append("\nORDER BY ");
          }
          else
            sql.append(", ");
          sql.append(sortCrit.findColumn().toSql(true));
          if (sortCrit.isDescending())
            sql.append(" DESC");
        }
      }

      // Relationships are marked clean only after a build that completed; an exception above
      // leaves them as they were.
      resetRelationshipFlags();
      return sql.toString();
    }
    // With no criteria the result is the empty string, not a bare SELECT.
    return "";
  }

  /**
   * Links the given table to every other shown table on columns that share a name and SQL type
   * where at least one side is unique; each match adds an inner relationship with operator 0.
   */
  public boolean addAutoRelationships(JdbcQueryTable queryTable) {
    JdbcQueryTable right;
    int countHits = 0;
    int countActiveTables = getTableCount();
    for (int i = 0; i < countActiveTables; i++) {
      right = getTable(i);
      if (right.isShown() && !right.getName().equals(queryTable.getName())) {
        JdbcQueryColumn rightCol, leftCol;
        for (int j = 0; j < right.getColumnCount(); j++) {
          leftCol = queryTable.getColumn(right.getColumn(j).getName());
          // Columns the new table lacks, and its '*' column, are skipped.
          if (leftCol == null || leftCol.getName().equals("*"))
            continue;
          rightCol = right.getColumn(j);
          if (rightCol.getSqlType() == leftCol.getSqlType() && (rightCol.isUnique() || leftCol.isUnique())) {
            // The existing table's column is passed as the left side, so each new relationship
            // runs from the existing table to the added one.
            addRelationship(0, rightCol.getAbsoluteName(), leftCol.getAbsoluteName(), 0);
            countHits++;
          }
        }
      }
    }
    return countHits > 0;
  }

  public void hideAllTables() {
    int cntTables = getTableCount();
    for (int i = 0; i < cntTables; i++) {
      this.getTable(i).hide();
    }
  }

  private String getTableAlias(String tableName) {
    // Null when no table visible through getTable has that name.
    JdbcQueryTable qt = this.findTable(tableName);
    return qt == null ? null : qt.toSql(this.driverName);
  }

  public QueryTableList getCurrentGroup() {
    return this.currentGroup;
  }

  public void load(int tmpFlags, BinaryReader reader) throws Exception {
    // Reads in exactly the order writeTo writes; flag bits 1 and 2 restore grouping and distinct.
    setGrouping((tmpFlags & 1) != 0);
    setDistinct((tmpFlags & 2) != 0);

    int count = reader.readInt();
    if (count > 0) {
      // The current group index is read only when groups exist; -1 means no current group.
      int current = reader.readInt();
      this.tableGroups = new Array();
      for (int i = 0; i < count; i++)
        this.tableGroups.add(new QueryTableList(this, reader));
      if (current > -1)
        this.currentGroup = getTableGroup(current);
    }
    else {
      tableGroups = null;
      currentGroup = null;
      // Without groups, the next int counts flat tables, which are read directly and have no
      // parent.
      count = reader.readInt();
      if (count > 0) {
        tables = new Array();
        for (int i = 0; i < count; i++)
          tables.add(new JdbcQueryTable(this, null, reader));
      }
      else
        tables = null;
    }

    // criteria
    count = reader.readInt();
    // Counts of zero set the list back to null, matching what the count getters expect.
    if (count > 0) {
      criteria = new Array();
      for (int i = 0; i < count; i++) {
        criteria.add(new QueryColumn(this, reader));
      }
    }
    else
      this.criteria = null;

    count = reader.readInt();
    if (count > 0) {
      relationships = new Array();
      for (int i = 0; i < count; i++) {
        relationships.add(new JdbcQueryRelationship(reader, this));
      }
    }
    else
      this.relationships = null;

    count = reader.readInt();
    if (count > 0) {
      sorts = new Array();
      for (int i = 0; i < count; i++) {
        sorts.add(new JdbcQuerySort(reader, this));
      }
    }
    else
      sorts = null;
  }

  /**
   * Rebuilds one group per schema name from metadata, keeping existing QueryTableList objects
   * whose names still appear so their loaded tables survive.
   */
  public void buildTableGroups() {
    // An exception from the metadata call, thrown before clearTableGroups runs, leaves the
    // previous groups in place.
    try {
      // build new tablegroups, reusing existing ones
      Array groups = new Array();
      QueryTableList oldGroup = null;

      String[] schemas = getNameHelper().getSchemas2();
      if (schemas != null) {
        for (int i = 0; i < schemas.length; i++) {
          oldGroup = null;
          String schemaName = schemas[i];
          // The null check matters: findTableGroup builds groups when none exist, which would
          // re-enter this method.
          if (this.tableGroups != null)
            oldGroup = this.findTableGroup(schemaName);
          if (oldGroup != null)
            groups.add(oldGroup);
          else
            groups.add(new QueryTableList(this, schemaName));
        }
      }

      // Relationships whose tables are no longer visible are dropped, every table is reset, and
      // normalize then removes criteria, relationships and sorts that no longer resolve.
      clearTableGroups();
      this.tableGroups = groups;
      removeInvalidRelationships();
      // the table groups have changed, so all tables are reset
      for (int i = 0; i < getTableCount(); i++)
        getTable(i).reset();
      normalize();

    }
    catch (Exception e) {
    }
  }

  public void setCurrentGroup(String newGroupName) {
    // Null returns to the flat list and builds it if needed; an unknown name also leaves
    // currentGroup null, but without building the flat list.
    if (newGroupName == null) {
      this.currentGroup = null;
      if (tables == null)
        rebuildTables();
    }
    else {
      this.currentGroup = this.findTableGroup(newGroupName);
      // Loading the chosen group's tables now lets later getTable calls find them.
      if (this.currentGroup != null)
        currentGroup.ensureLoaded();
    }
  }

  private void removeInvalidRelationships() {
    int rCount = this.getRelationshipCount();
    JdbcQueryRelationship rel = null;
    String leftSchema, rightSchema;
    // Walks backwards so removing index i does not shift entries still to be visited.
    for (int i = rCount - 1; i >= 0; i--) {
      rel = getRelationship(i);
      leftSchema = JdbcMetadata.getSchemaPart(rel.getLeftColumn());
      rightSchema = JdbcMetadata.getSchemaPart(rel.getRightColumn());
      // A relationship stays only when both of its schema parts name a table visible through
      // getTable.
      if (indexOfTable(leftSchema) == -1 || indexOfTable(rightSchema) == -1)
        removeRelationshipAt(i);
    }
  }

  public void removeTable(JdbcQueryTable tab) {
    // remove table from its source tree
    if (tab.resolveSource().getParent() != null)
      tab.resolveSource().getParent().removeChild(tab.resolveSource().getParent().findChild(tab.getName(), false));
    // remove table from the flat table list
    if (tables != null)
      tables.delete(indexOfTable(tab.getName()), 1);
    // Relationships to the removed table are dropped right away.
    removeInvalidRelationships();
  }

  /**
   * Removes all criteria together with their filters; resetAllCriteria keeps the criteria and only
   * empties their filters.
   */
  public void clearFilters() {
    if (criteria != null) {
      criteria.clear();
      criteria = null;
    }
  }

  private void clearTableGroups() {
    if (this.tableGroups != null) {
      tableGroups.clear();
      tableGroups = null;
    }
  }

  public void clearTables() {
    if (this.tables != null) {
      tables.clear();
      tables = null;
    }
  }

  public void resetAllCriteria() {
    int countCrit = getCriteriaCount();
    for (int i = 0; i < countCrit; i++) {
      getCriteria(i).clearFilters();
    }
  }

  private void clearRelationships() {
    if (this.relationships != null) {
      relationships.clear();
      relationships = null;
    }
  }

  public void clearSorts() {
    if (this.sorts != null) {
      sorts.clear();
      sorts = null;
    }
  }

  private void removeCriteria(int i) {
    QueryColumn col = (QueryColumn)criteria.getObject(i);
    // Removes by object; the list goes back to null when it empties so counts take the null path.
    criteria.remove(col);
    if (criteria.getSize() == 0) {
      criteria.clear();
      criteria = null;
    }
  }

  private void removeRelationshipAt(int i) {
    // Sets the list back to null when its last entry goes.
    relationships.delete(i, 1);
    if (relationships.getSize() < 1)
      clearRelationships();
  }

  public void removeRelationship(JdbcQueryRelationship rel) {
    relationships.remove(rel);
    if (relationships.getSize() < 1)
      clearRelationships();
  }

  public void removeSort(int i) {
    sorts.delete(i, 1);
    if (sorts.getSize() < 1)
      clearSorts();
  }

  public String getDriverName() {
    return this.driverName;
  }

  // the driver class name, from which appendQualified picks the quoting of a name part
  public String getIdentifierQuote() {
    return this.driverName;
  }

  public String toString() {
    return super.toString();
  }

  public void normalize() {
    // Criteria are pruned first so removeInvalidSorts sees the pruned list; that step ends with
    // reorderCriteria.
    removeInvalidCriteria();
    removeDanglingRelationships();
    removeInvalidSorts();
  }

  public void writeTo(DataWriter dw) throws Exception {
    // flags: 1 = grouping, 2 = distinct
    int flags = this.grouping ? 1 : 0;
    if (this.distinct)
      flags |= 2;
    dw.writeInt(flags);

    // write schema info or tables info
    int count = this.getTableGroupCount();
    // A group count of 0 selects the flat-table layout; when neither list exists,
    // getTableGroupCount builds groups from metadata here.
    dw.writeInt(count);

    if (count == 0) {
      // no schemas
      if (this.tables == null)
        rebuildTables();
      count = this.getTableCount();
      dw.writeInt(count);
      for (int i = 0; i < count; i++)
        getTable(i).write(dw);

    }
    else {
      // we have schemas, so we save them all
      if (currentGroup != null)
        count = indexOfTableGroup(currentGroup.getName());
      else
        count = -1;

      // current schema
      dw.writeInt(count);
      for (int i = 0; i < getTableGroupCount(); i++)
        getTableGroup(i).write(dw);
    }

    // criteria
    count = getCriteriaCount();
    // Each remaining list is written as a count followed by its entries, which is the layout load
    // expects.
    dw.writeInt(count);
    for (int i = 0; i < count; i++)
      getCriteria(i).write(dw);

    // relationships - may be zero
    count = this.getRelationshipCount();
    dw.writeInt(count);
    for (int i = 0; i < count; i++)
      getRelationship(i).write(dw);

    // sorts
    count = getSortCount();
    dw.writeInt(count);
    for (int i = 0; i < count; i++)
      getSort(i).write(dw);
  }

  JdbcMetadata getNameHelper() {
    // Package-private lazy creation; the helper is opened for the current query.
    if (nameHelper == null)
      nameHelper = new JdbcMetadata(query);
    return nameHelper;
  }

  public void resetNameHelper() {
    if (nameHelper != null) {
      // The helper's connection is closed before the helper is dropped.
      nameHelper.closeConnection();
      nameHelper = null;
    }
  }

  public void reorderCriteria() {
    int sortCount = getSortCount();
    // sorts without a column index: put the sorted criteria first, in sort order
    if (sortCount > 0 && getSort(0).getColumnIndex() == -1) {

      // Works on snapshot copies, because clearSorts and clearFilters below clear the live Array
      // objects these lists are copied from.
      class CriteriaHelper {
        final Array sortList, criteriaList;

        private CriteriaHelper() {
          this.sortList = new Array();
          this.criteriaList = new Array();
          copyInto(this.sortList, getSortArray(QueryContext.this));
          copyInto(this.criteriaList, QueryContext.getCriteriaArray(QueryContext.this));
        }

        public QueryColumn criterionAt(final int i) {
          return (QueryColumn)this.criteriaList.getObject(i);
        }

        public int criterionCount() {
          return (this.criteriaList == null) ? 0 : this.criteriaList.getSize();
        }

        public JdbcQuerySort sortAt(final int i) {
          return (JdbcQuerySort)this.sortList.getObject(i);
        }

        private void copyInto(final Array target, final Array source) {
          target.setSize(source.getSize(), true);
          for (int i = 0; i < source.getSize(); ++i) {
            target.setObject(i, source.getObject(i));
          }
        }

        public int indexOfCriterion(final String label) {
          for (int criterionCount = this.criterionCount(), i = 0; i < criterionCount; ++i) {
            // Exact match on the label only, unlike findCriteria, which also accepts the field
            // name.
            if (this.criterionAt(i).getLabel().equals(label)) {
              return i;
            }
          }
          return -1;
        }

        public QueryColumn removeCriterion(final String label) {
          final int index = this.indexOfCriterion(label);
          if (index == -1) {
            return null;
          }
          final QueryColumn criterion = (QueryColumn)this.criteriaList.getObject(index);
          // Removes by object, so later criteria shift down by one.
          this.criteriaList.remove(criterion);
          return criterion;
        }

        public QueryColumn removeCriterionAt(final int index) {
          final QueryColumn criterion = (QueryColumn)this.criteriaList.getObject(index);
          this.criteriaList.remove(criterion);
          return criterion;
        }
      }
      final CriteriaHelper criteriaHelper = new CriteriaHelper();

      // Both live lists are emptied so the loop below can rebuild them in the new order from the
      // snapshots.
      this.clearSorts();
      this.clearFilters();

      // Each sort moves the criterion whose label equals its column name to the end of the new
      // list and is added again at position i. Example: criteria A, B, C with sorts on C then A
      // become C, A, B.
      for (int i = 0; i < sortCount; ++i) {
        final JdbcQuerySort sort = criteriaHelper.sortAt(i);
        final String columnName = sort.getColumnName();

        // A sort column without a matching label makes removeCriterion return null, and that null
        // is appended as a criterion.
        this.addCriteria(criteriaHelper.removeCriterion(columnName), -1);

        this.addSort(sort.getColumnName(), i, sort.getSortOrder(), sort.isGrouped());
      }
      // Unsorted criteria follow in their previous relative order.
      while (criteriaHelper.criterionCount() > 0) {
        this.addCriteria(criteriaHelper.removeCriterionAt(0), -1);
      }
    }
  }

  private void removeInvalidCriteria() {
    int cnt = getCriteriaCount();
    String table = null;
    String column = null;
    QueryColumn crit = null;

    // Walks backwards so removals do not shift criteria still to be checked.
    for (int i = cnt - 1; i >= 0; i--) {
      crit = getCriteria(i);
      if (crit == null)
        continue;
      // only kinds 0 and 1 refer to table columns
      if (crit.getKind() != 0 && crit.getKind() != 1)
        continue;

      // remove if any item is missing
      table = crit.getEscapedName();
      column = crit.getColumnName();
      // A criterion is removed when its escaped name is set but names no visible table, or its
      // column name is set but resolves to no column; null parts are not checked.
      if (table != null && this.findTable(table) == null || column != null && this.findNamedColumn(column) == null)
        removeCriteria(i);
    }
  }

  // finds a column within the given table group and table; without a table
  // group, in the given table or, without a table, in all tables
  private JdbcQueryColumn findColumnWithTable(String schema, String table, String columnName) {
    if (columnName == null || columnName.length() == 0)
      return null;

    // With a group name, a miss inside that group returns null and no other group is searched.
    if (schema != null) {
      // find schema - case sensitive
      QueryTableList grp = this.findTableGroup(schema);
      if (grp != null) {
        JdbcQueryTable tab = grp.findTable(table);
        if (tab != null)
          return tab.getColumn(columnName);

      }
      return null;
    }

    if (table == null) {
      // The first table in getTable order that has the column wins.
      for (int i = 0, cnt = getTableCount(); i < cnt; i++) {
        JdbcQueryColumn found = this.getTable(i).getColumn(columnName);
        if (found != null)
          return found;
      }
      return null;

    }
    JdbcQueryTable rt = findTable(table);
    return rt == null ? null : rt.getColumn(columnName);

  }

  private String getOperatorString(JdbcQueryRelationship r) {
    String op = "";
    // Operator codes 0 to 5 map to =, <>, >, >=, < and <=; any other code yields an empty string.
    switch (r.getOperator()) {
    case 0:
      op = "=";
      break;
    case 1:
      op = "<>";
      break;
    case 2:
      op = ">";
      break;
    case 3:
      op = ">=";
      break;
    case 4:
      op = "<";
      break;
    case 5:
      op = "<=";
      break;
    default:
      break;
    }
    return op;
  }

  /**
   * Static accessors used by the local CriteriaHelper class in reorderCriteria to read the live
   * arrays.
   */
  static Array getSortArray(final QueryContext queryContext) {
    return queryContext.sorts;
  }

  static Array getCriteriaArray(final QueryContext queryContext) {
    return queryContext.criteria;
  }

  private JdbcQueryRelationship findRelationship(JdbcQueryColumn leftColumn, JdbcQueryColumn rightColumn) {
    // Direction-sensitive: matchesColumns gets left and right in the given order, and
    // addRelationshipBetween therefore tries both orders.
    int index = indexOfRelationship(leftColumn, rightColumn);
    return index < 0 ? null : getRelationship(index);
  }

  private StringList collectColumnNames() throws F1Exception {
    int cCount = getCriteriaCount();
    // Returns null without criteria; buildSql checks for that before using the list.
    if (cCount < 1)
      return null;

    StringList tableNames = new StringList(null, false, false, true);
    int j = 0;
    QueryColumn criterion;
    for (int i = 0; i < cCount; i++) {
      criterion = getCriteria(i);

      // Kind 0 and 1 criteria add the schema part of their field name; every other kind is an
      // expression whose referenced columns come from parseColumnReferences.
      if (criterion.getKind() == 0 || criterion.getKind() == 1)
        tableNames.add(JdbcMetadata.getSchemaPart(criterion.getFieldName()));
      else {
        String[] cols = parseColumnReferences(criterion.getFieldName());
        for (j = 0; j < cols.length; j++)
          tableNames.add(JdbcMetadata.getSchemaPart(cols[j]));
      }
    }

    return tableNames;
  }

  private String[] parseColumnReferences(String expression) throws F1Exception {
    StringList retval = new StringList(null, false, false, true);
    StringList tempColumnNames = new StringList(null, false, false, true);
    // Matching is done by substring search on the lowercased expression, against lowercased column
    // names.
    String lcFormula = expression.toLowerCase();
    JdbcQueryTable table = null;
    String name;
    int c;
    for (int i = 0, tableCount = this.getTableCount(); i < tableCount; i++) {
      table = this.getTable(i);
      // first pass - qualified column names
      int columnCount = table.getColumnCount();
      for (c = 0; c < columnCount; c++) {
        // First pass: the qualified name of every column of every visible table, shown or not.
        name = JdbcMetadata.toQualifiedName(table.getColumn(c).getAbsoluteName()).toLowerCase();
        if (name.equals("*"))
          continue;
        if (lcFormula.indexOf(name) > -1)
          // name with schema
          retval.add(table.getColumn(c).getAbsoluteName());
      }

      // 2nd pass - unprefixed names
      if (table.isShown()) {
        for (c = 0; c < columnCount; c++) {
          name = table.getColumn(c).getName().toLowerCase();
          if (name.equals("*"))
            continue;
          int p;
          // A bare name counts only at the start of the text or when not preceded by '.', so
          // "orders.id" is not taken again as a bare "id"; only the first occurrence is tested.
          if ((p = lcFormula.indexOf(name)) > -1 && (p == 0 || lcFormula.charAt(p - 1) != '.')) {
            // The same bare name found in two shown tables is ambiguous and throws F1Exception
            // carrying that column name.
            if (tempColumnNames.indexOf(table.getColumn(c).getName()) != -1)
              throw new F1Exception((short)86, table.getColumn(c).getName());
            tempColumnNames.add(table.getColumn(c).getName());
            retval.add(table.getColumn(c).getAbsoluteName());
          }
        }
      }
    }
    return retval.toArray2();
  }

  private JdbcQueryRelationship addRelationshipBetween(int type, JdbcQueryColumn leftColumn, JdbcQueryColumn rightColumn, int operator) {
    // Looks for an existing relationship in either direction; a match is updated in place, so
    // adding A to B after B to A replaces the earlier type, direction and operator instead of
    // adding a second entry.
    JdbcQueryRelationship retval = findRelationship(leftColumn, rightColumn);
    if (retval == null)
      retval = findRelationship(rightColumn, leftColumn);
    if (retval == null) {
      if (relationships == null)
        relationships = new Array();
      retval = new JdbcQueryRelationship(this);
      relationships.add(retval);
    }

    retval.update(type, leftColumn.getAbsoluteName(), rightColumn.getAbsoluteName(), operator);
    return retval;
  }

  private boolean isParameterAt(int index, String value) {

    // Skips whitespace from index and reports whether the first non-space character is ':'
    // followed by '?' or '!', the same markers buildFilterClause checks at the start of a filter.
    int max = value.length(), i = index;
    for (; i < max; i++) {
      if (Character.isWhitespace(value.charAt(i)))
        continue;
      if (value.charAt(i) == ':') {
        if (i++ < max)
          return value.charAt(i) == '?' || value.charAt(i) == '!';
        return false;
      }
      else
        // a non-space char other than ':' -> not a parameter
        return false;
    }
    return false;
  }

  private void appendJoinClause(JdbcQueryRelationship relationship, StringList tableNames, StringList whereList, StringList columnList, StringList ojList) {
    StringBuffer sql = new StringBuffer();
    // Type 0 is an inner join: both tables go back into the FROM list and the column comparison
    // becomes a WHERE term.
    if (relationship.getType() == 0) {
      tableNames.add(JdbcMetadata.getSchemaPart(relationship.getLeftColumn()));
      tableNames.add(JdbcMetadata.getSchemaPart(relationship.getRightColumn()));
      JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(quoteColumnName(relationship.getLeftColumn())), driverName);
      sql.append(getOperatorString(relationship));
      JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(quoteColumnName(relationship.getRightColumn())), driverName);

      whereList.add(sql.toString());
    }
    else {
      // Other types become JDBC outer-join escape clauses; type 1 puts the left column's table
      // first.
      sql.append("{oj ");
      if (relationship.getType() == 1) {
        JdbcMetadata.appendQualified(sql, JdbcMetadata.getSchemaPart(quoteColumnName(relationship.getLeftColumn())), driverName);
        sql.append(" LEFT OUTER JOIN ");
        JdbcMetadata.appendQualified(sql, JdbcMetadata.getSchemaPart(quoteColumnName(relationship.getRightColumn())), driverName);
        sql.append(" ON ");
        JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(quoteColumnName(relationship.getLeftColumn())), driverName);
        sql.append(getOperatorString(relationship));
        JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(quoteColumnName(relationship.getRightColumn())), driverName);
      }
      else {
        // Any type other than 0 and 1 puts the right column's table first. Example: type 2 between
        // A's column x and B's column y joins B LEFT OUTER JOIN A ON B's y compared to A's x.
        JdbcMetadata.appendQualified(sql, JdbcMetadata.getSchemaPart(quoteColumnName(relationship.getRightColumn())), driverName);
        sql.append(" LEFT OUTER JOIN ");

        JdbcMetadata.appendQualified(sql, JdbcMetadata.getSchemaPart(quoteColumnName(relationship.getLeftColumn())), driverName);
        sql.append(" ON ");

        JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(quoteColumnName(relationship.getRightColumn())), driverName);
        sql.append(getOperatorString(relationship));
        JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(quoteColumnName(relationship.getLeftColumn())), driverName);
      }
      sql.append(" }");

      // both tables are listed within the join clause only
      ojList.add(JdbcMetadata.getSchemaPart(relationship.getLeftColumn()));
      ojList.add(JdbcMetadata.getSchemaPart(relationship.getRightColumn()));
      columnList.add(sql.toString());
    }
  }

  public int indexOfCriteria(QueryColumn criterion) {
    // Position among all criteria, whether shown or not.
    return indexOfVisibleCriteria(criterion, false);
  }

  private int indexOfVisibleCriteria(QueryColumn criterion, boolean onlyVisibleOnes) {
    // With onlyVisibleOnes, unsorted criteria are skipped and not counted, so the result is the
    // position in the SELECT list; comparison is by identity. Example: A shown, B hidden, C shown:
    // C gives 1 when visible-only, 2 otherwise.
    int res = 0;
    int cCount = getCriteriaCount();
    for (int i = 0; i < cCount; i++) {
      QueryColumn crit = getCriteria(i);
      if (onlyVisibleOnes && !crit.isSorted())
        continue;
      if (crit == criterion)
        return res;
      res++;
    }
    return -1;
  }

  public int findCriteriaContaining(QueryColumn column1) {
    int cCount = getCriteriaCount();
    for (int i = 0; i < cCount; i++) {
      QueryColumn crit = getCriteria(i);
      // Matches by sameAs rather than by identity, and returns the index among all criteria.
      if (crit.sameAs(column1))
        return i;
    }
    return -1;
  }

  private int indexOfRelationship(JdbcQueryColumn leftColumn, JdbcQueryColumn rightColumn) {
    // Both columns must be non-null, since their absolute names are read.
    String left = leftColumn.getAbsoluteName();
    String right = rightColumn.getAbsoluteName();
    int c = getRelationshipCount();
    for (int i = 0; i < c; i++) {
      if (getRelationship(i).matchesColumns(left, right))
        return i;
    }
    return -1;
  }

  // findTable() helper
  private int indexOfTable(String tableName) {
    for (int i = 0, tableCount = getTableCount(); i < tableCount; i++) {
      // The name must not be null, since equals is called on it; only tables visible through
      // getTable are searched.
      if (tableName.equals(getTable(i).getName()))
        return i;
    }
    return -1;
  }

  /**
   * Returns the conjunction (" AND " or " OR ", case insensitive) that starts at nIndex in sSource,
   * or null if there is none.
   */
  private String matchConjunction(int nIndex, String sSource) {
    // Both conjunctions include their surrounding spaces, so words such as "ORDER" or "ANDROID"
    // never match. Example: at index 3 of "x=1 or x=2" the text " or " matches and " OR " is
    // returned in upper case.
    String[] s = new String[] { " AND ", " OR " };
    String sSubString = null;
    int nLen = 0;

    for (int i = 0; i < s.length; i++) {
      nLen = s[i].length();
      if (nIndex + nLen <= sSource.length()) {
        sSubString = sSource.substring(nIndex, nIndex + nLen);
        if (sSubString != null && s[i].equalsIgnoreCase(sSubString)) {
          return s[i];
        }
      }
    }

    return null;
  }

  public String formatValue(int type, String column, String val) {
    String retval = val.trim();
    // Filter types 6, 7, 10, 11, 12 and 13 keep surrounding quotes on columns that are not
    // character columns.
    boolean quotesNeeded = type == 12 || type == 13 || type == 6 || type == 7 || type == 10
        || type == 11;

    // Empty values and parameter markers are returned without any quoting.
    if (retval.length() == 0)
      return retval;
    if (JdbcQueryFilter.isParameter(retval))
      return retval;
    boolean hasLeadingQuote = false, hasTrailingQuote = false;

    hasLeadingQuote = retval.charAt(0) == '"' || retval.charAt(0) == '\'';

    int idx = retval.length();
    // A one-character value that is a quote counts as both leading and trailing.
    hasTrailingQuote = retval.charAt(idx - 1) == '"' || retval.charAt(idx - 1) == '\'';
    JdbcQueryColumn column1 = findNamedColumn(column);

    // An unresolved column takes the default branch through Types.OTHER.
    int sqlType = column1 == null ? Types.OTHER : column1.getSqlType();
    switch (sqlType) {
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
      // normalize quotes
      if (!hasLeadingQuote)
        retval = "'" + retval;
      if (!hasTrailingQuote)
        retval += "'";
      break;

    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      // Values already in escape braces are kept; others go through toDateLiteral.
      if (!retval.startsWith("{"))
        retval = toDateLiteral(retval);
      break;

    default:
      // remove quotes unless the filter type needs them
      if (hasLeadingQuote && !quotesNeeded)
        retval = retval.substring(1);
      if (hasTrailingQuote && !quotesNeeded)
        retval = retval.substring(0, retval.length() - 1);
      break;
    }
    return JdbcMetadata.quoteIdentifier(retval, false);
  }

  private String buildFilterClause(int columnIndex, JdbcQueryFilter filter, String columnExpr) {

    // Parameters parsed from this filter only; they are tagged at the end and then added to the
    // context's list.
    Vector params = new Vector();

    String sOperator = null;
    String qualifiedName = JdbcMetadata.toQualifiedName(columnExpr);
    String columnLabel = JdbcMetadata.toQualifiedName(this.quoteColumnName(columnExpr));
    StringBuffer filterSql = new StringBuffer();
    filterSql.append('(');
    // The comparison with its parameters parsed out is stored back on the filter.
    filter.setComparison(JdbcQuery.parseParameters(filter.getComparison(), params, this.query.getParameterList()));

    // parameter value type, derived from the column's SQL type
    int targetType = 16385;

    JdbcQueryColumn targetColumn = this.findNamedColumn(columnExpr);
    if (targetColumn != null) {
      switch (targetColumn.getSqlType()) {
      case java.sql.Types.BIT:
        targetType = 16391;
        break;
      case java.sql.Types.TINYINT:
      case java.sql.Types.BIGINT:
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:
      case java.sql.Types.INTEGER:
      case java.sql.Types.SMALLINT:
        targetType = 16386;
        break;
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:
        targetType = 16385;
        break;
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
        targetType = 16387;
        break;
      case java.sql.Types.DATE:
      case java.sql.Types.TIME:
      case java.sql.Types.TIMESTAMP:
        targetType = 16388;
        break;
      default:
        break;
      }
    }

    // Ad hoc filters write their own text around the qualified column name.
    if (filter.isAdHoc()) {
      filterSql.append(filter.getAdHocString(qualifiedName));
    }
    else if (filter.getType() == -1) {
      String filterString = filter.getComparisonString();
      filterString = filterString.trim();
      int len = filterString.length();

      // filters starting with a parameter get no column name in front
      if (!(filterString.startsWith(":?") || filterString.startsWith(":!"))) {
        JdbcMetadata.appendQualified(filterSql, columnLabel, driverName);
        // The filter text must not be empty here, since its first character is read; a space is
        // added unless it starts with whitespace or a comparison sign.
        char c = filterString.charAt(0);
        if (!Character.isWhitespace(c) && c != '=' && c != '<' && c != '>')
          filterSql.append(' ');
      }

      // repeat the column name after each conjunction outside of quotes
      boolean openSingle = false, openDouble = false;
      // Copies the text character by character and writes the column again after each AND or OR
      // found outside quotes. Example: column C with ">1 and <5" gives (C>1 AND C<5).
      for (int c = 0; c < filterString.length(); c++) {
        // A single quote toggles even inside double quotes; a double quote toggles only outside
        // single quotes.
        if (filterString.charAt(c) == '\'')
          openSingle = !openSingle;
        if (!openSingle && filterString.charAt(c) == '"')
          openDouble = !openDouble;

        if (!openSingle && !openDouble) {
          if ((sOperator = matchConjunction(c, filterString)) != null) {
            c += sOperator.length();
            filterSql.append(sOperator);
            // No column is written when a parameter marker follows the conjunction.
            if (!this.isParameterAt(c, filterString)) {
              JdbcMetadata.appendQualified(filterSql, columnLabel, driverName);
              int next;

              for (next = c; next < len; next++) {
                if (Character.isWhitespace(filterString.charAt(next)))
                  continue;
                break;
              }
              // '=' is added when the next word starts with a quote, '?', ':' or a digit. Example:
              // "1 or 5" gives (C 1 OR C=5).
              if (next < len && (filterString.charAt(next) == '\'' || filterString.charAt(next) == '"' || filterString.charAt(next) == '?' || filterString.charAt(next) == ':' || Character.isDigit(filterString.charAt(next)))) {
                filterSql.append('=');
              }

            }
          }
        }

        filterSql.append(filterString.charAt(c));
      }

    }
    else {
      // Typed filters are written as the column, the operator text from getTypeString, and the
      // value from formatValue.
      JdbcMetadata.appendQualified(filterSql, columnLabel, driverName);
      filterSql.append(filter.getTypeString());
      filterSql.append(this.formatValue(filter.getType(), columnExpr, filter.getComparisonString()));
    }
    filterSql.append(')');

    ParameterDescriptor pdesc = null;
    // Each parsed parameter gets the criterion index and the type derived from the column; ad hoc
    // ones also get the qualified column name as label.
    for (int i = 0; i < params.size(); i++) {
      pdesc = (ParameterDescriptor)params.elementAt(i);
      if (pdesc.isAdHoc())
        pdesc.setLabel(qualifiedName);
      pdesc.setPosition(columnIndex);
      pdesc.setType(targetType);
      this.parameters.addElement(pdesc);
    }
    return filterSql.toString();
  }

  /**
   * First tries the text as a date string, then as a number written with the locale's separators
   * that is a valid date value; either success gives the JDBC date escape, otherwise the text is
   * returned unchanged.
   */
  private String toDateLiteral(String sDate) {
    String returnVal = sDate;
    Group kernel = this.query.getGroup();
    NumberParser np = kernel.getStringParser(sDate);
    DateTime dt = new DateTime();
    BasicLocaleInfo li = kernel.getBasicLocaleInfo();
    if (dt.stringToDateTime(kernel, np, null)) {
      returnVal = dt.dateToJDBCEscape();
    }
    else {
      // not a date string, try it as a date number
      np = kernel.getStringParser(sDate);
      boolean success = false;
      try {
        // The whole text must be consumed by the number parse before it is taken as a date number.
        if (np.parseNumber(li.m_ctThousandsSeparator, li.m_ctDecimalSeparator)) {
          if (np.atEnd()) {
            if (DateTime.isValidDate(np.value)) {
              dt.numberToDateTime(np.value, 0);
              success = true;
            }
          }
        }
      }
      finally {
        // The second parser is released even when parsing throws.
        kernel.release(np);
      }
      if (success)
        returnVal = dt.dateToJDBCEscape();
    }
    return returnVal;
  }

  /**
   * sets the dirty flags of all relationships of this query to false.
   */
  private void resetRelationshipFlags() {

    for (int i = getRelationshipCount() - 1; i >= 0; --i) {
      this.getRelationship(i).setDirty(false);
    }
  }

  private void removeDanglingRelationships() {
    // Drops relationships whose column names no longer resolve through findNamedColumn, walking
    // backwards so indexes stay valid.
    for (int i = getRelationshipCount() - 1; i >= 0; --i) {
      JdbcQueryRelationship rel = getRelationship(i);
      String left = rel.getLeftColumn(), right = rel.getRightColumn();
      // search for the columns
      if (findNamedColumn(left) == null || findNamedColumn(right) == null) {
        removeRelationshipAt(i);
      }
    }
  }

  private void removeInvalidSorts() {
    // A sort goes when its criterion is gone, or when a column-kind criterion names a column that
    // no longer resolves; the criteria are then reordered to the remaining sorts.
    for (int i = getSortCount() - 1; i >= 0; --i) {
      QueryColumn column = getSort(i).findColumn();
      if (column == null)
        removeSort(i);
      else {
        // remove if referring to a non-existing column
        if (column.getKind() == 0 || column.getKind() == 1) {
          if (findNamedColumn(column.getFieldName()) == null)
            removeSort(i);
        }

      }
    }
    reorderCriteria();
  }

  // ---- the names the query designer dialogs use for the members above ----

  private String title;
  /**
   * Dialog-only settings: writeTo does not write them and copy does not copy them.
   */
  private boolean applied;
  private boolean diagramCollapsed;

  /** Loads the schemas of the database. */
  public void initialize() {
    buildTableGroups();
  }

  /** Reads the schemas and tables from the database again. */
  public void reload() {
    // Closes the helper first, so the schemas are read through a new connection.
    resetNameHelper();
    buildTableGroups();
  }

  public void resolve() {
    normalize();
  }

  /** Drops the filters of all columns. */
  public void reset() {
    resetAllCriteria();
  }

  public void removeFilters() {
    resetAllCriteria();
  }

  public String build() throws F1Exception {
    return getSql();
  }

  public String getQueryText() throws F1Exception {
    return getSql();
  }

  /** Whether the design cannot be turned into SQL. */
  public boolean hasErrors() {
    try {
      // Builds the SQL just to see whether F1Exception is thrown; the build also reorders
      // criteria, replaces parameters and marks relationships clean, and any other exception still
      // propagates.
      buildSql(false);
      return false;
    }
    catch (F1Exception e) {
      return true;
    }
  }

  public void addColumn(QueryColumn column, int position) {
    // Same position rule as addCriteria: 0 or less appends.
    addCriteria(column, position);
  }

  public void addField(QueryColumn column, int position) {
    addCriteria(column, position);
  }

  public QueryColumn getColumn(int index) {
    return getCriteria(index);
  }

  public int getColumnCount() {
    return getCriteriaCount();
  }

  public QueryColumn getField(int index) {
    return getCriteria(index);
  }

  public int getFieldCount() {
    return getCriteriaCount();
  }

  public int indexOfField(QueryColumn column) {
    return indexOfCriteria(column);
  }

  public QueryColumn findQueryColumn(String nameOrAlias) {
    return findCriteria(nameOrAlias);
  }

  public JdbcQueryColumn getColumn(String name) {
    return findColumn(name);
  }

  /**
   * The comparison value a filter on table.field stores: the value as entered, trimmed. Quotes,
   * wildcards and date literals follow from the filter type and the column's SQL type when the
   * SQL is built (getComparisonString, formatValue).
   */
  public String buildValue(String table, String field, String value) {
    return value == null ? null : value.trim();
  }

  /** Removes all selected columns. */
  public void clearColumns() {
    // Removes the criteria themselves, not only their filters.
    clearFilters();
  }

  /** The filters of all columns, in column and level order. */
  public int getFilterCount() {
    return countAllFilters();
  }

  public JdbcQueryFilter getFilter(int index) {
    // Walks criteria in order, subtracting each one's filter count until the index falls inside
    // one. Example: counts 2 and 3, index 3 gives the second filter of the second criterion; past
    // the end, null.
    for (int c = 0; c < getCriteriaCount(); c++) {
      Vector all = getCriteria(c).getAllFilters();
      if (index < all.size())
        return (JdbcQueryFilter) all.elementAt(index);
      index -= all.size();
    }
    return null;
  }

  public void removeFilter(int index) {
    // Same walk as getFilter; an index past the end removes nothing.
    for (int c = 0; c < getCriteriaCount(); c++) {
      Vector all = getCriteria(c).getAllFilters();
      if (index < all.size()) {
        getCriteria(c).removeFilter((JdbcQueryFilter) all.elementAt(index));
        return;
      }
      index -= all.size();
    }
  }

  public void clearRelations() {
    clearRelationships();
  }

  public boolean autoAddRelationships(JdbcQueryTable table) {
    return addAutoRelationships(table);
  }

  /** Adds the table to the query; false when it could not be added. */
  public boolean linkTable(JdbcQueryTable table) {
    return addTable(table, null) != null;
  }

  public JdbcQueryTable addTable(JdbcQueryTable table) {
    return addTable(table, null);
  }

  /** Adds a copy of the table under the alias. */
  public JdbcQueryTable cloneTable(JdbcQueryTable table, String alias) {
    return addTable(table, alias);
  }

  /** Removes the aliases of the table. */
  public void removeReplicas(JdbcQueryTable table) {
    // Walks backwards because removeTable shrinks the list; removes every other table whose source
    // name equals this table's name.
    for (int i = getTableCount() - 1; i >= 0; i--) {
      JdbcQueryTable t = getTable(i);
      if (t != table && table.getName().equals(t.getSourceName()))
        removeTable(t);
    }
  }

  public int getAvailableTableCount() {
    return getTableCount();
  }

  public JdbcQueryTable getAvailableTable(int index) {
    return getTable(index);
  }

  public QueryTableList getCurrentTable() {
    return getCurrentGroup();
  }

  public String getCurrentTableName() {
    QueryTableList g = getCurrentGroup();
    // Null when no group is current.
    return g == null ? null : g.getName();
  }

  public void setCurrentTableName(String name) {
    setCurrentGroup(name);
  }

  public Vector getTables(boolean adHoc, boolean parameterized, boolean mapped, boolean shownOnly) {
    return getTablesByType(adHoc, parameterized, mapped, shownOnly);
  }

  public Vector listTables(boolean adHoc, boolean parameterized, boolean mapped, boolean shownOnly) {
    return getTablesByType(adHoc, parameterized, mapped, shownOnly);
  }

  public boolean isAggregate() {
    return isGrouping();
  }

  public void setAggregate(boolean aggregate) {
    setGrouping(aggregate);
  }

  public String parseName(String name) {
    return normalizeName(name);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isApplied() {
    return applied;
  }

  public void setApplied(boolean applied) {
    this.applied = applied;
  }

  public boolean isDiagramCollapsed() {
    return diagramCollapsed;
  }

  public void setDiagramCollapsed(boolean collapsed) {
    this.diagramCollapsed = collapsed;
  }
}
