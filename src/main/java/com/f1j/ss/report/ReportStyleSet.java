package com.f1j.ss.report;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.CellFormat2;
import com.f1j.spreadsheet.FormulaCell2;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public class ReportStyleSet {
    private Vector entries;
    private ReportSheet bands;

    ReportStyleSet(ReportSheet bands){
        this.entries = new Vector();

        Vector styles = new Vector();

        bands.matches(new ReportVisitor(){

            public boolean visitRow(int row){
                return true;
            }

            public boolean visitColumn(int column){
                return true;
            }

            public boolean visitCell(int row, int col, FormulaCell2 cell){
                if(cell != null){
                    CellFormat2 style = cell.getFormulaRef();

                    if(ReportStyleSet.isStyledCell(style)){
                        // Identity test, so two distinct but equal format objects both become
                        // entries.
                        if(!ReportStyleSet.hasEntry(styles, style)){
                            styles.add(style);
                        }
                    }
                }

                return true;
            }
        });

        // Numbering starts at 1, so the first format seen is named S1 and the third S3.
        int ords = 1;
        for(Enumeration e = styles.elements(); e.hasMoreElements();){
            CellFormat2 style = (CellFormat2)e.nextElement();
            Book b = bands.getSheet().getBook();
            this.entries.add(new ReportStyle("S" + Integer.toString(ords++), style,
                    b.getGroup(), b.getPalette()));
        }

        this.bands = bands;
    }

    public DocumentFragment toDocumentFragment(Document doc){
        DocumentFragment fragment = doc.createDocumentFragment();

        for(Enumeration e = this.entries.elements(); e.hasMoreElements();){
            ReportStyle entry = (ReportStyle)e.nextElement();
            fragment.appendChild(entry.toElement(doc));
        }

        return fragment;
    }

    public ReportStyle findEntry(CellFormat2 style){
        for(Enumeration e = this.entries.elements(); e.hasMoreElements();){
            ReportStyle entry = (ReportStyle)e.nextElement();

            // Compares by identity, so only the format objects gathered by the constructor match.
            if(style == entry.getFormat()){
                return entry;
            }
        }

        return null;
    }
    
    /**
     * A format with none of these six flags counts as unstyled and gets no entry.
     */
    private static boolean hasAnyFlag(CellFormat2 style){
        return
            style.hasLayoutFlag() ||
            style.hasBorderFlag() ||
            style.hasNameFlag() ||
            style.hasFontFlag() ||
            style.hasProtectFlag() ||
            style.hasFillFlag();
    }
    
    private static boolean containsIdentity(Vector v, Object o){
        for(Enumeration e = v.elements(); e.hasMoreElements();){
            if(o == e.nextElement()){
                return true;
            }
        }
        
        return false;
    }
    
    static boolean isStyledCell(CellFormat2 fm){
        return hasAnyFlag(fm);
    }
    
    static boolean hasEntry(Vector v, Object o){
        return containsIdentity(v, o);
    }
    
}
