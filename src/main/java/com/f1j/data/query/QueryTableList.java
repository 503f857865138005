/*
 * Keeps a named list of JdbcQueryTable items on top of QueryTableBase, passing null where the base
 * constructor takes a second argument. Tables come from a binary stream, from copying another
 * list, or from loadTables, which asks the context's name helper for the tables under this list's
 * name. write and the stream constructor share one layout: the base data, then a table count, then
 * each table.
 */
package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Vector;

public class QueryTableList extends QueryTableBase {
    
    QueryTableList(QueryContext ctx, String name) {
        super(ctx, null, name);
    }

    /** read from binary stream 
        @param br a binary reader.*/

    QueryTableList(QueryContext ctx, BinaryReader br) throws Exception {
        // The base reads its own part first, so in the stream the table count must follow it.
        super(ctx, null, br);
        int sz = br.readInt(); // number of tables
        for (int i =0; i < sz ; i++) { 
            addItem(new JdbcQueryTable(ctx, this, br)); 
        }
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        QueryTableList t = new QueryTableList(getOwner(), getName()); 
        t.copy(this, info);
        return t;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        // Each table held after the base copy is pointed at this list through setDatabase.
        if (items != null) {
            for (int x = 0; x < items.getSize(); x++) { 
                JdbcQueryTable t = (JdbcQueryTable) items.getObject(x);
                t.setDatabase(this);
            }
        } 
    }

    public int getTableCount() {
        return super.getItemCount();
    }

    public JdbcQueryTable getTable(int idx) {
        return (JdbcQueryTable) super.getItem(idx);
    }
    
    public JdbcQueryTable findTable(String qualifiedName) { 
        return (JdbcQueryTable) super.findItem(qualifiedName, true);        
    }   
    
    /** write to binary stream 
        @param out a binary writer.*/
    protected void write(DataWriter out) throws Exception {
        super.write(out);        
                
        // A list with no items writes a count of 0, and no tables follow.
        int tableCount = (items == null) ? 0 : items.getSize();
        
        out.writeInt(tableCount); 

        for (int i=0; i<tableCount; i++) {                
            ((JdbcQueryTable)items.getObject(i)).write(out);
        }
    }

    protected void loadTables() {
        // Any exception during the lookup is swallowed, so the list keeps the tables added before
        // the failure and the caller sees no error.
        try {
            ensureItems();

            Vector rs = owner.getNameHelper().getTables(name, new int[] { 0, 1 });
            if (rs != null) {                
                for (int i=0; i< rs.size(); i++) {
                    TableRecord t = (TableRecord) rs.elementAt(i);
                    addItem(new JdbcQueryTable(owner, t.getName(), this, t.getType()));                    
                }
            }
        } catch (Exception noop) { 
        }
    } 
}
