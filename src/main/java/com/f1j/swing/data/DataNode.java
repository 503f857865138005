/*
 * Models one node of a data tree table: the root (type 0), group nodes (1, 2, 3), a plug-in group
 * per plug-in (1024), source nodes (5, 6, 7), query nodes (8) and range nodes (9). loadChildren
 * builds a node's children lazily from the book's data source collection, the source's queries or
 * ranges, or the query's ranges, and caches them in children. addChild, replaceChild and
 * removeChild then edit that cache in place. Display text, label and the editable flag are each
 * chosen by type, and the shared DataTreeTableModel supplies plug-ins, locale, labels and a dirty
 * flag.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryBase;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.VersionInfo;
import com.f1j.stdgui.Resources;
import com.calnodor.util.RscBase;
import com.calnodor.util.TextBuffer;

public class DataNode
{

    public DataNode (DataTreeTableModel model, BookModel bookModel, String name, short nodeType, DataNode parentNode)
    {
        // The local flag is the editable value only for types outside 5, 6, 8 and 9; those types
        // read their own objects.
        editable = true;
        book = bookModel;
        this.name = name;
        init (model, parentNode, nodeType);
    }

    public DataNode (DataTreeTableModel model, BookModel bookModel, DataPlugIn dataPlugIn, short nodeType, DataNode parentNode)
    {
        editable = true;
        // A plug-in node is named with the plug-in's name in the tree model's locale.
        name = dataPlugIn.getPlugInName (model.getLocale());
        book = bookModel;
        plugIn = dataPlugIn;
        init (model, parentNode, nodeType);
    }

    public DataNode (DataTreeTableModel model, Source dataSource, short nodeType, DataNode parentNode)
    {
        editable = true;
        name = dataSource.getName();
        // source must be set before init, because init reads it to build the label of a type 7
        // node.
        source = dataSource;
        init (model, parentNode, nodeType);
    }

    public DataNode (DataTreeTableModel model, DataQuery dataQuery, DataNode parentNode)
    {
        editable = true;
        name = dataQuery.getName();
        query = dataQuery;
        init (model, parentNode, (short)8);
    }

    public DataNode (DataTreeTableModel model, DataRange dataRange, DataNode parentNode)
    {
        editable = true;
        name = dataRange.getName();
        range = dataRange;
        init (model, parentNode, (short)9);
    }

    public DataNode getParent ()
    {
        return parent;
    }

    public short getType2 ()
    {
        return type;
    }

    public short getNodeType ()
    {
        return getType2();
    }

    public DataNode getParentNode ()
    {
        return parent;
    }

    public Object[] getChildren ()
    {
        return loadChildren();
    }

    public DataPlugIn getPlugInType ()
    {
        return plugIn;
    }

    /** Whether the node was expanded in the tree; kept in the editable flag. */
    public boolean isExpanded ()
    {
        return isEditable();
    }

    public String getLabel ()
    {
        return label;
    }

    public void setTreeContext (DataTreeTableModel model)
    {
        treeContext = model;
    }

    /**
     * Returns null for null or empty input, the whole string when there is no colon, and otherwise
     * the text after the last colon: "a:b:c" gives "c", and "a:" gives "".
     */
    private String lastColonSegment (String s)
    {
        if (s == null || s.length() < 1)
            return null;
        int i = s.lastIndexOf (':');
        if (i < 0)
            return s;
        else
            return s.substring (i + 1);
    }

    public String getDisplayText (Resources resources)
    {
        char ch;
        char keptChar;

        // A type 5 node shows its database name, and ODBC databases keep only the part after the
        // last colon.
        if (type == 5)
        {
            JDBC jdbc = (JDBC)source;
            String s = jdbc.getDatabase();
            if (jdbc.isODBC())
                s = lastColonSegment (s);
            return s;
        }
        if (type == 6)
            return ((File)source).getFilePath();
        if (type == 7)
        {
            PlugInSourceHolder plugInSourceHolder = (PlugInSourceHolder)source;
            return plugInSourceHolder.getPlugInSource().getDetailString();
        }
        if (type == 8)
        {
            String description = query.getDescription();
            // A null or empty description is returned unchanged.
            if (description == null)
                return description;
            int i = description.length();
            if (i == 0)
                return description;
            // tabs and line breaks become spaces
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < i; k++)
            {
                ch = description.charAt (k);
                // Each tab, newline and carriage return becomes one space, so "a\tb\r\nc" becomes
                // "a b  c" and the node shows on a single line.
                if (!((ch == '\t') | (ch == '\n') | (ch == '\r')))
                {
                    keptChar = description.charAt (k);
                    buffer.append (keptChar);
                } else
                {
                    buffer.append(' ');
                }
            }

            return buffer.toString();
        }
        if (type == 9)
        {
            TextBuffer cellRef = new TextBuffer();
            TextBuffer text = new TextBuffer();
            // A range with location type 2 shows a resource text in place of a sheet name;
            // otherwise the text is the sheet name, then '!', then the cell reference that
            // VersionInfo builds from the range's row and column.
            if (((DataRangeImpl)range).getLocationType() == 2)
                text.appendString (resources.getResourceText (554));
            else
                text.appendString (range.getSheet().getName());
            text.appendChar ('!');
            VersionInfo.appendCellReference (range.getRowNumber(), range.getColumnNumber(), true, true, cellRef);
            text.appendBuffer (cellRef);
            return text.toString();
        }
        else
        {
            // Types 0 to 3 and 1024 have no display text.
            return null;
        }
    }

    public Source getSource ()
    {
        return source;
    }

    public DataQuery getQuery ()
    {
        return query;
    }

    public DataRange getRange ()
    {
        return range;
    }

    public DataPlugIn getPlugIn ()
    {
        return plugIn;
    }

    public String toString ()
    {
        // The name is also the first key that replaceChild uses to match nodes.
        return name;
    }

    public boolean isEditable ()
    {
        // The flag's meaning depends on the type: sources 5 and 6 report their own editable state,
        // queries report auto refresh, and ranges report their own editable state.
        if (type == 5 || type == 6)
            return ((SourceImpl)source).isEditable();
        if (type == 8)
            return ((QueryBase)query).isAutoRefresh();
        if (type == 9)
            return ((DataRangeImpl)range).isEditable();
        else
            return editable;
    }

    public void setEditable (boolean value)
    {
        // Types 1 to 3 store the value locally, and 5, 6, 8 and 9 pass it to their objects; for
        // types 0, 7 and 1024 the call has no effect.
        if (type == 1 || type == 2 || type == 3)
            editable = value;
        else
        if (type == 5 || type == 6)
            ((SourceImpl)source).setEditable (value);
        else
        if (type == 8)
            ((QueryBase)query).setAutoRefresh (value);
        else
        if (type == 9)
            ((DataRangeImpl)range).setEditable (value);
    }

    public Object[] loadChildren ()
    {
        int k;
        // A cached array is returned as it is; while the tree model reports dirty the cache is
        // returned unchanged, which is null if nothing was loaded yet.
        if (treeContext.isDirty() || children != null)
            return children;
        // Children start as an empty array, so a node with no matching sources, queries or ranges
        // yields zero children, not null.
        children = new DataNode[0];
        if (type == 0)
        {
            RscBase resources = Resources.getResources (book.getBook().getGroup());
            DataPlugIn plugIns[] = treeContext.getPlugIns();
            // The root gets three fixed group nodes, then one node per plug-in: with 2 plug-ins it
            // has 5 children, with the plug-ins at indexes 3 and 4.
            children = new DataNode[3 + plugIns.length];
            children[0] = new DataNode (treeContext, book, resources.getResourceText (556), (short)1, this);
            children[1] = new DataNode (treeContext, book, resources.getResourceText (557), (short)2, this);
            children[2] = new DataNode (treeContext, book, resources.getResourceText (558), (short)3, this);
            for (int i = 0; i < plugIns.length; i++)
                children[3 + i] = new DataNode (treeContext, book, plugIns[i], (short)1024, this);

        } else
        if (type == 1)
        {
            Source sources[] = book.getBook().getDataSourceCollection().get();
            // Each group scans the sources twice, once to count matches and once to fill an array
            // of exactly that size; this group keeps type 0 sources whose JDBC object is ODBC.
            k = 0;
            if (sources != null)
            {
                for (int i = 0; i < sources.length; i++)
                    if (sources[i].getType() == 0 && ((JDBC)sources[i]).isODBC())
                        k++;

                if (k > 0)
                {
                    children = new DataNode[k];
                    int j = 0;
                    for (int i = 0; i < sources.length; i++)
                        if (sources[i].getType() == 0 && ((JDBC)sources[i]).isODBC())
                        {
                            children[j++] = new DataNode (treeContext, sources[i], (short)5, this);
                        }

                }
            }
        } else
        if (type == 2)
        {
            Source sources[] = book.getBook().getDataSourceCollection().get();
            // This group keeps type 0 sources whose JDBC object is not ODBC, and it also gives
            // them node type 5.
            k = 0;
            if (sources != null)
            {
                for (int i = 0; i < sources.length; i++)
                    if (sources[i].getType() == 0 && !((JDBC)sources[i]).isODBC())
                        k++;

                if (k > 0)
                {
                    children = new DataNode[k];
                    int j = 0;
                    for (int i = 0; i < sources.length; i++)
                        if (sources[i].getType() == 0 && !((JDBC)sources[i]).isODBC())
                        {
                            children[j++] = new DataNode (treeContext, sources[i], (short)5, this);
                        }

                }
            }
        } else
        if (type == 3)
        {
            Source sources[] = book.getBook().getDataSourceCollection().get();
            // This group keeps type 2 sources that are File objects not marked hidden.
            k = 0;
            if (sources != null)
            {
                for (int i = 0; i < sources.length; i++)
                    if (sources[i].getType() == 2 && !((File)sources[i]).isHidden())
                        k++;

                if (k > 0)
                {
                    children = new DataNode[k];
                    int j = 0;
                    for (int i = 0; i < sources.length; i++)
                        if (sources[i].getType() == 2 && !((File)sources[i]).isHidden())
                        {
                            children[j++] = new DataNode (treeContext, sources[i], (short)6, this);
                        }

                }
            }
        } else
        if (type == 1024)
        {
            Source sources[] = book.getBook().getDataSourceCollection().get();
            k = 0;
            if (sources != null)
            {
                // A plug-in group keeps type 7 sources whose plug-in name, in the tree model's
                // locale, equals this node's plug-in name.
                for (int i = 0; i < sources.length; i++)
                    if (sources[i].getType() == 7 && ((PlugInSourceHolder)sources[i]).getPlugIn().getPlugInName (treeContext.getLocale()).equals (plugIn.getPlugInName (treeContext.getLocale())))
                        k++;

                if (k > 0)
                {
                    children = new DataNode[k];
                    int j = 0;
                    for (int i = 0; i < sources.length; i++)
                        if (sources[i].getType() == 7 && ((PlugInSourceHolder)sources[i]).getPlugIn().getPlugInName (treeContext.getLocale()).equals (plugIn.getPlugInName (treeContext.getLocale())))
                        {
                            children[j++] = new DataNode (treeContext, sources[i], (short)7, this);
                        }

                }
            }
        } else
        if (type == 5 || type == 6 || type == 7)
        {
            // A source node lists its queries when it has any, and otherwise its data ranges.
            if (source.hasQueries())
            {
                DataQuery queries[] = source.getDataQueryCollection().get();
                if (queries != null)
                {
                    children = new DataNode[queries.length];
                    for (int l = 0; l < queries.length; l++)
                        children[l] = new DataNode (treeContext, queries[l], this);

                }
            } else
            {
                DataRange ranges[] = source.getDataRanges();
                if (ranges != null)
                {
                    children = new DataNode[ranges.length];
                    for (int i = 0; i < ranges.length; i++)
                        children[i] = new DataNode (treeContext, ranges[i], this);

                }
            }
        } else
        if (type == 8)
            loadRangeChildren (query.getDataRanges());

        return children;
    }

    /**
     * Replaces, in place and at the same position, the first child with the same name and type
     * whose source, query or range is equal to the new node's; it returns false otherwise, so
     * nodes of types other than 5, 6, 8 and 9 are never replaced.
     */
    private boolean replaceChild (DataNode node)
    {
        if (children == null)
            return false;
        for (int i = 0; i < children.length; i++)
            if (((DataNode)children[i]).toString().equals (node.toString()))
            {
                DataNode existing = (DataNode)children[i];
                if (existing.getType2() == node.getType2())
                {
                    if (existing.getType2() == 5 || existing.getType2() == 6)
                    {
                        if (existing.getSource().equals (node.getSource()))
                        {
                            children[i] = node;
                            return true;
                        }
                    } else
                    if (existing.getType2() == 8)
                    {
                        if (existing.getQuery().equals (node.getQuery()))
                        {
                            children[i] = node;
                            return true;
                        }
                    } else
                    if (existing.getType2() == 9 && existing.getRange().equals (node.getRange()))
                    {
                        children[i] = node;
                        return true;
                    }
                }
            }

        return false;
    }

    public void addChild (DataNode node)
    {
        if (replaceChild (node))
            return;
        // When no replacement is made, the node is appended at the end of an array one element
        // longer; with no cache it becomes the only child.
        Object nodes[] = new Object[children != null ? children.length + 1 : 1];
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
                nodes[i] = children[i];

            nodes[children.length] = node;
        } else
        {
            nodes[0] = node;
        }
        children = nodes;
    }

    public void setName (String s)
    {
        name = s;
    }

    public void setQuery (DataQuery dataQuery)
    {
        query = dataQuery;
    }

    public void setRange (DataRange dataRange)
    {
        range = dataRange;
        name = dataRange.getName();
    }

    public DataRange[] getDataRanges ()
    {
        // Each child gives its range, and a child that is not a range node gives null in its slot.
        Object nodes[] = loadChildren();
        DataRange ranges[] = new DataRange[nodes.length];
        for (int i = 0; i < nodes.length; i++)
            ranges[i] = ((DataNode)nodes[i]).getRange();

        return ranges;
    }

    public void removeChild (DataNode node)
    {
        if (children == null)
            return;
        int i = -1;
        // Only the first child equal to the node is removed, and a node that is not found leaves
        // the cache unchanged.
        for (int k = 0; i == -1 && k < children.length; k++)
            if (children[k].equals (node))
                i = k;

        if (i == -1)
            return;
        if (children.length == 1)
        {
            // Removing the last child sets the cache to null, so the next loadChildren rebuilds it
            // from the model unless the tree model is dirty.
            children = null;
            return;
        }
        Object nodes[] = new Object[children.length - 1];
        int j = 0;
        for (int l = 0; l < children.length; l++)
            if (l != i)
                nodes[j++] = children[l];

        children = nodes;
    }

    private void loadRangeChildren (DataRange ranges[])
    {
        // A null range array leaves the empty array set by loadChildren.
        if (ranges == null)
            return;
        children = new DataNode[ranges.length];
        for (int i = 0; i < ranges.length; i++)
            children[i] = new DataNode (treeContext, ranges[i], this);

    }

    private void init (DataTreeTableModel model, DataNode parentNode, short nodeType)
    {
        treeContext = model;
        parent = parentNode;
        type = nodeType;
        switch (nodeType)
        {
        case 5:
            label = model.getNodeLabel (0);
            break;

        case 6:
            label = model.getNodeLabel (1);
            break;

        case 7:
            // A plug-in source node uses the source's own type string and falls back to a model
            // label when that is null.
            label = ((PlugInSourceHolder)source).getPlugInSource().getTypeString();
            if (label == null)
                label = model.getNodeLabel (4);
            break;

        case 8:
            label = model.getNodeLabel (2);
            break;

        case 9:
            label = model.getNodeLabel (3);
            break;

        default:
            label = "";
            break;
        }
    }

    private DataTreeTableModel treeContext;
    private BookModel book;
    private DataNode parent;
    /**
     * Lazily built child cache, null until the first loadChildren or addChild, and read by the
     * edit methods.
     */
    Object children[];
    private String label;
    private short type;
    private Source source;
    private DataQuery query;
    private DataRange range;
    private DataPlugIn plugIn;
    private String name;
    private boolean editable;
}
