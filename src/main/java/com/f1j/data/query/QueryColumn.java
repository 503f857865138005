/*
 * Describes one query column: a field name, an optional alias, an aggregate function code, sort
 * settings, and filters grouped by level. toSql and getSelectExpression turn it into SQL text,
 * using the shared QueryContext for quoting. The kind value decides whether the name is quoted
 * plainly, wrapped in a function, or emitted raw in parentheses. The reading constructor and write
 * use the same field order, so the two must change together. Filters live in a Vector whose slot n
 * holds the filters of level n, and addFilter, getAllFilters and the counters all walk that
 * layout.
 */
package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.Obj;

import java.util.Vector;

public class QueryColumn extends Obj {
    private String fieldName = null;
    private String alias = null;
    /**
     * Selects the branch in toSql, getLabel and the name getters: 0 and 1 carry a field name, 2
     * puts the stored text unquoted inside parentheses, and other values give empty SQL and empty
     * names.
     */
    private int kind = 0;
    /**
     * Codes 1 to 5 map to SUM, AVG, MIN, MAX and COUNT in getFunctionName; toSql treats 0 and 6 as
     * no function wrapping.
     */
    private int function = 0;
    private boolean sorted = false;
    private int position = 0;
    private boolean descending = false;
    /**
     * Slot n holds either null or a Vector of level-n JdbcQueryFilter objects. The field stays
     * null until the first addFilter, and after shareFilters it may be the same object as another
     * column's list.
     */
    private Vector filters = null;
    /**
     * Supplies column quoting and the identifier quote, so toSql, getSelectExpression and quote
     * need it non-null; copies share the same context object.
     */
    private QueryContext context = null;

    /**
     * Builds with the same scalar values and then runs copy, which sets them again and gives the
     * clone its own cloned filters.
     */
    public Obj clone(CopyInfo info) throws F1Exception {
        QueryColumn obj = new QueryColumn(context, kind, fieldName, alias, function, sorted, position, descending);
        obj.copy(this,info);
        return obj;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception{
        QueryColumn other = (QueryColumn) obj;

        this.kind = other.getKind();
        this.fieldName = other.getFieldName();
        this.alias = other.getAlias();
        this.function = other.getFunction();
        this.sorted = other.isSorted();
        this.position = other.getPosition();
        this.descending = other.isDescending();
        this.context = other.context;

        // Dropping the current list first keeps this column's old filters from mixing with the
        // copied ones; a list shared through shareFilters is detached rather than emptied.
        clearFilters();
        Vector filters = other.getAllFilters();
        if (filters != null) {
            for(int x = 0,
                  c = filters.size(); x < c; x++) {
                // Each filter is cloned and re-added, so addFilter files it under its own level
                // and points it at this column's field name.
                JdbcQueryFilter f = (JdbcQueryFilter) ((JdbcQueryFilter) filters.elementAt(x)).clone(info);
                addFilter(f);
            }
        }
    }

    /**
     * Kind 1 columns match on function, field name and alias, with two nulls counted as equal.
     * Other kinds match on field name alone, which must then be non-null in this column.
     */
    public boolean sameAs(QueryColumn other) {
        if (this.kind != other.getKind()) {
            return false;
        }
        else {
            if (this.kind == 1) { 
                return this.function == other.getFunction()
                        && (this.fieldName == null ? other.getFieldName() == null : this.fieldName.equals(other.getFieldName()))
                        && (this.alias == null ? other.getAlias() == null : this.alias.equals(other.getAlias()));
            } else {                        
                return this.fieldName.equals(other.getFieldName());
            }
        }
    }

    public int getFunction() { return function; }
    public String getFieldName() { return fieldName; }
 
    /** get unquoted name without any function wrapping */
    public String getUnquotedName() {
        // Kinds other than 0 and 1 have no field name to give and return an empty string.
        if (this.kind != 0 && this.kind != 1) {
            return "";
        } else {
            return fieldName;
        }       
    }
 
    /** get column label */
    public String getLabel() {
        if (this.kind == 0) {
            return fieldName;
        } else if (this.kind == 1) {
            // A null or empty alias falls back to the generated default; for example, function 1
            // gives SUM, then the text of, then the table part of the name.
            return ((this.alias == null || this.alias.length() == 0) ? getDefaultAlias() : alias);
        } else {
            return this.alias;
        }
    }
 
    /** the column part of the name, without its table */
    public String getColumnName() {
        if (this.kind != 0 && this.kind != 1) {
            return "";
        } else {
            return JdbcMetadata.getTablePart(fieldName);
        }
    }

    /** the name the column is shown by */
    public String getName() {
        return getLabel();
    }

    /** the table part of the name */
    public String getTableName() {
        return getEscapedName();
    }

    public String getEscapedName() {
        if (this.kind != 0 && this.kind != 1) {
            return "";
        } else {
            return JdbcMetadata.getSchemaPart(fieldName);
        }
    }  
 
    private String quote(String name) {
        return context.quoteColumnName(name);
     }

    /** returns the SQL text of this column including functions, parentheses and quoting; returns the alias instead if useAlias is set and an alias exists */    
    public String toSql(boolean useAlias) {
        // With useAlias set, a non-empty alias is returned as it is, without quoting.
        if (useAlias && alias != null && alias.length() > 0) {
            return alias;
        }
        StringBuffer sb = new StringBuffer("");
        switch (this.kind) {
        case 0:
            // Only kind 0 passes the name through the context's column quoting before qualifying
            // it.
            JdbcMetadata.appendQualified(sb, JdbcMetadata.toQualifiedName(quote(fieldName)), context.getIdentifierQuote());
            break;
        case 1:
            // Example: kind 1 with function 2 gives (AVG(name)) with the name qualified, while
            // functions 0 and 6 give the bare qualified name.
            if (function == 0 || function == 6) {
                JdbcMetadata.appendQualified(sb, JdbcMetadata.toQualifiedName(fieldName), context.getIdentifierQuote());
            } else {    
                sb.append("(");                
                sb.append(getFunctionName());
                sb.append("(");
                JdbcMetadata.appendQualified(sb, JdbcMetadata.toQualifiedName(fieldName), context.getIdentifierQuote());
                sb.append(")");
                sb.append(")");
            }
            break;
        case 2:
            // Kind 2 text goes inside parentheses exactly as stored; any other kind matches no
            // case and yields an empty string.
            sb.append("(");
            sb.append(fieldName);
            sb.append(")");
            break;
        }
        return sb.toString();
    }

    /** returns full SELECT expression with alias */ 
    public String getSelectExpression() {
        StringBuffer sb = new StringBuffer("");
        sb.append(toSql(false));
        
        // An explicit alias is quoted. An aggregate without one gets the unquoted default alias,
        // e.g. (SUM(x)) AS SUMof followed by the table part of x.
        if (alias != null && alias.length() > 0) {
            sb.append(" AS ");
            JdbcMetadata.appendQualified(sb, quote(alias), context.getIdentifierQuote()); 
        } else if (this.kind == 1 && function != 0 && function != 6 ) {
            sb.append(" AS ");
            sb.append(getDefaultAlias());            
        }
        return sb.toString();
    }

    public boolean isDescending() { return this.descending; }
    public int getKind() { return this.kind; }
    public int getPosition() { return this.position; }
    public String getAlias() { return this.alias; }
    public boolean isSorted() { return this.sorted; }

    public QueryColumn(QueryContext ctx, int kind, String name, String alias, int function, boolean sorted, int position, boolean descending) {
        this.context = ctx;
        this.kind = kind;
        this.fieldName = name;
        this.alias = alias;
        this.function = function;
        this.sorted = sorted;
        this.position = position;
        this.descending = descending;
    }

    /**
     * Reads in the order write uses: sorted, descending, position, function, kind, name, alias,
     * filter count, then the filters; empty strings come back as null.
     */
    QueryColumn(QueryContext ctx, BinaryReader rb) throws Exception {
        this.context = ctx;
        int i;
        sorted = (rb.readInt() != 0);
        descending = (rb.readInt() != 0);
        position = rb.readInt();
        function = rb.readInt();
        kind = rb.readInt();
        fieldName = rb.readString();
        if (fieldName.length() < 1)
            fieldName = null;         
        alias = rb.readString();
        if (alias.length() < 1)
            alias = null;
        i = rb.readInt();
        if(i > 0)
            for(int f=0; f < i; f++)
                addFilter(new JdbcQueryFilter(rb));
    }

    void write(DataWriter dataWriter) throws Exception{
        dataWriter.writeInt(sorted? 1 : 0);
        dataWriter.writeInt(descending? 1 : 0);
        dataWriter.writeInt(position);
        dataWriter.writeInt(function);
        dataWriter.writeInt(kind);
        // A null is written as an empty string, which the reading constructor turns back into
        // null.
        dataWriter.writeString((fieldName==null)? "" :fieldName);
        dataWriter.writeString((alias==null)? "" :alias); 

        Vector filters = getAllFilters();
        // Filters go out flattened in level order, preceded by their count.
        int fs = (filters==null || filters.size() == 0)? 0 : filters.size();
        dataWriter.writeInt(fs);
        for(int i=0; i < fs; i++)
            ((JdbcQueryFilter)filters.elementAt(i)).writeTo(dataWriter);
    }

    /**
     * Joins the function name, the text of, and the table part of fieldName; with function 0 or 6
     * the function name is empty, so the result starts with of.
     */
    private String getDefaultAlias() {
        StringBuffer sb = new StringBuffer();
        sb.append(getFunctionName());
        sb.append("of");
        sb.append(JdbcMetadata.getTablePart(fieldName));
        return sb.toString();
    }
    
    private String getFunctionName() {
        switch (function) {
        case 1: return "SUM";
        case 2: return "AVG";
        case 3: return "MIN";
        case 4: return "MAX";
        case 5: return "COUNT";
        default: return "";
        }        
    }
    
    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void addFilter(JdbcQueryFilter f) {
        if(filters == null)
            filters = new Vector();

        // A filter of level L ends up in slot L: the level is raised by one, the list is padded
        // past it, and slot level-1 is used. Example: on an empty list, a level-0 filter pads the
        // list to two slots and lands in slot 0.
        int level = f.getLevel();
        level++;
        if(level > filters.size()) {
            for (int i=filters.size(); i <= level; i++)
                filters.addElement(null);
        }
        Vector levelFilters = (Vector) filters.elementAt(level-1);
        if(levelFilters == null) {
            levelFilters = new Vector();
            filters.setElementAt(levelFilters, level-1);
        }
        levelFilters.addElement(f);
        // Ties the filter to this column's field name, so a filter added to another column follows
        // that column instead.
        f.setColumn(getFieldName());
    }

    /**
     * Removes only the first equal filter found, searching levels from low to high; nothing
     * happens when the filter is absent.
     */
    public void removeFilter(JdbcQueryFilter f) {
        for (int i = 0; filters != null && i < filters.size(); i++) {
            Vector levelFilters = (Vector) filters.elementAt(i);
            if (levelFilters != null && levelFilters.removeElement(f))
                return;
        }
    }

    /**
     * Returns the highest slot holding at least one filter, or -1 when there are none; empty or
     * null slots below it are allowed.
     */
    public int getMaxLevel() {
        int maxLevel = -1;
        Vector levelFilters;

        if(filters == null)
            return maxLevel;
        int sz=filters.size();
        for (int i=0; i<sz; i++) {
            levelFilters = (Vector) filters.elementAt(i);
            if (levelFilters != null && levelFilters.size()>0)
                maxLevel = i;
        }
        return maxLevel;
    }

    public void clearFilters() {
        filters = null;
    }

    /**
     * Returns null when no filters exist, when the level is past the end of the list, and when
     * that level's slot was never filled.
     */
    public Vector getFilters(int level) {
        if(filters == null)
            return null;
        if(level < filters.size())
            return (Vector) filters.elementAt(level);
        else 
            return null;
    }

    public int countFilters() {
        int count = 0;
        Vector levelFilters;

        if(filters == null)
            return count;
        int sz=filters.size();
        for (int i=0; i<sz; i++)
            if ((levelFilters = (Vector) filters.elementAt(i)) != null)
                for(int j=0, c=levelFilters.size(); j < c; j++) {
                    count++;
            }
        return count;
    }

    /**
     * Always returns a new Vector, empty rather than null when there are no filters, ordered by
     * level and then by insertion.
     */
    public Vector getAllFilters() {
        Vector filtersFlattened = new Vector();
        Vector levelFilters;

        if(filters == null)
            return filtersFlattened;
        int sz=filters.size();
        for (int i=0; i < sz; i++)
            if ((levelFilters = (Vector) filters.elementAt(i)) != null)
                for(int j=0, c=levelFilters.size(); j < c; j++)
                    filtersFlattened.addElement(levelFilters.elementAt(j));
        return filtersFlattened;
    }

     
    /**
     * Both columns then use the same list object, so filters added to one show in the other. If c
     * has no list yet, each column later creates its own on its first addFilter.
     */
    public void shareFilters(QueryColumn c) { 
        this.filters = c.filters;
    }   
}
