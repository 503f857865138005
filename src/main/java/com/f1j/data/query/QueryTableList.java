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
        super(ctx, null, br);
        int sz = br.readInt(); // number of tables
        for (int i =0; i < sz ; i++) { 
            addItem(new JdbcQueryTable(ctx, this, br)); 
        }
    }

    public Obj clone(CopyInfo i) throws F1Exception {
        QueryTableList t = new QueryTableList(getContext(), getName()); 
        t.copy(this, i);
        return t;
    }

    /**
     * After the base copy, each table's parent is pointed back to this list, not the source list.
     */
    public void copy(Obj from, CopyInfo i) throws F1Exception {
        super.copy(from, i);
        if (tables != null) {
            for (int x = 0; x < ((Array) tables).count; x++) { 
                JdbcQueryTable t = (JdbcQueryTable) tables.getObject(x);
                t.setParent(this);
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
        @param dataWriter a binary writer.*/
    protected void write(DataWriter dataWriter) throws Exception {
        super.write(dataWriter);        
                
        int tableCount = (tables == null) ? 0 : ((Array) tables).count;
        
        dataWriter.writeInt(tableCount); 

        for (int i=0; i<tableCount; i++) {                
            ((JdbcQueryTable)tables.getObject(i)).write(dataWriter);
        }
    }

    protected void loadTables() {
        try {
            ensureItems();

            // The catalog lookup errors are swallowed, so a failure leaves whatever tables were
            // added before it.
            Vector rs = context.getCatalogInfo().getTables(catalog, new int[] { 0, 1 });
            if (rs != null) {                
                for (int i=0; i< rs.size(); i++) {
                    TableRecord t = (TableRecord) rs.elementAt(i);
                    addItem(new JdbcQueryTable(context, t.getName(), this, t.getType()));                    
                }
            }
        } catch (Exception noop) { 
        }
    } 
}
