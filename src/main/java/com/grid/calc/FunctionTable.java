/*
 * Builds, for each group and locale, sorted tables of function names and operator names from the
 * SpreadsheetFunction lists. The names go into values or valuesAlt, and the matching entries sit
 * at the same index in entries or entriesAlt. getInstance reuses the table registered with the
 * group for a locale and rebuilds it when SpreadsheetFunction.count has grown past calcState.
 * Names come from the locale's resources where possible, are turned into weighted CellReference
 * keys, and are shell-sorted by their first weight.
 */
package com.grid.calc;

import com.f1j.spreadsheet.Resources;
import com.calnodor.util.CellReference;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.RscBase;
import com.calnodor.util.WeightTable;

/**
 * Maintains sorted lists of spreadsheet function names
 */
public class FunctionTable
 extends LocaleObj {
	public CellReference[] valuesAlt;
	public SpreadsheetFunction[] entriesAlt;
	public CellReference[] values;
	public SpreadsheetFunction[] entries;

    protected FunctionTable(Group grp, int lcid) {
		super(objType,0,lcid);
        // The table is filled before it is registered with the group, so a table found through
        // getLocaleObj has been filled at least once.
        refresh(grp,true,true);
        grp.addLocaleObj(this);
    }

    public static FunctionTable getInstance(Group grp)
    {
	    return (getInstance(grp,grp.getUILocale()));
    }

    public static FunctionTable getInstance(Group grp,int forLCID)
    {
        FunctionTable entry = (FunctionTable)grp.
         getLocaleObj(getObjType(),0,forLCID);

        if (entry == null) {
            entry = new FunctionTable(grp,forLCID);
        }
        else if (entry.calcState < SpreadsheetFunction.count) {
            // A table built before more functions were counted is rebuilt in place.
            entry.refresh(grp,true,true);
        }

        return entry;
    }

    protected static int getObjType() {
        return objType;
    }

    public void refresh(Group grp,boolean nameFlag,boolean nameFlagAlt) {
        // Each refresh holds the listHeads lock from counting the lists through copying them.
        synchronized(SpreadsheetFunction.listHeads) {
            WeightTable wt = WeightTable.getInstance(grp);
            boolean internal = Locale.isAnyInternalLocale(m_lcidUI);
            // rscObj stays null for an internal locale; the name test below checks !internal
            // first, so the null is never used.
            RscBase rscObj = (internal ? null : Resources.getResources(grp,m_lcidUI));
            int x;
            SpreadsheetFunction entry;

            int itemCount = 0;
            CellReference[] nameFormatted = null;
            SpreadsheetFunction[] nameForFormat = null;

            for(entry = SpreadsheetFunction.listHeads.functionHead; entry != null;
             entry = entry.nextInList) {
                ++itemCount;
            }

            if (nameFlag) {
                nameFormatted = values = new CellReference[itemCount];
                nameForFormat = entries = new SpreadsheetFunction[itemCount];
                entry = SpreadsheetFunction.listHeads.functionHead;
            }

            // Pass x == 0 fills the function arrays from functionHead and pass x == 1 fills the
            // operator arrays from operatorHead; the arrays and list cursor for pass 1 are set up
            // at the end of pass 0.
            for(x = 0; x < 2; ++x)
            {
                if ((x == 0) ? nameFlag : nameFlagAlt) {
                    for (int y = 0; y < itemCount; y++)
                    {
                        // Names with a resource index come from the locale's resources, unless the
                        // UI locale is internal. All other names are built from nameChars.
                        // A name the (blank) resources lack is built from nameChars too.
                        nameFormatted[y] =
                         (!internal && entry.nameIndex >= 0 && rscObj.getResourceText(entry.nameIndex) != null ?
                          rscObj.getWeightedText(wt,entry.
                          nameIndex) : new CellReference(wt,entry.nameChars));
                        nameForFormat[y] = entry;

                        entry = entry.nextInList;
                    }

                    // shell sort by the first weight of each name
                    if (itemCount > 1) {
    					// Gapped insertion: h halves from itemCount / 2 down to 1, for example 2
    					// then 1 for five names, and the j < h break keeps j - h from going below
    					// zero.
    					int h = itemCount;
                        short[] foman;

    					do
    					{
    						h /= 2;
    						for (int i = h; i < itemCount; i++)
    						{
    							CellReference keyf = nameFormatted[i];
    							SpreadsheetFunction keyo = nameForFormat[i];
                                
                                foman = keyf.weights;
    							int j = i;
    							// Only weights[0] is compared, so every name needs at least one
    							// weight, and names with the same first weight are not ordered by
    							// their later weights.
    							while (nameFormatted[j-h].weights[0] > foman[0])
    							{
    								nameFormatted[j] = nameFormatted[j-h];
    								nameForFormat[j] = nameForFormat[j-h];
    								j = j - h;
    								if (j < h)
    									break;
    							}

                                nameFormatted[j] = keyf;
                                nameForFormat[j] = keyo;
    						}
    					}
    					while( h > 1 );
                    }
                }

                if (x == 0 && nameFlagAlt) {
                    itemCount = 0;
                    for(entry = SpreadsheetFunction.listHeads.operatorHead; entry != null;
                     entry = entry.nextInList) {
                        ++itemCount;
                    }
                    nameFormatted = valuesAlt = new CellReference[itemCount];
                    nameForFormat = entriesAlt = new SpreadsheetFunction[
                     itemCount];
                    entry = SpreadsheetFunction.listHeads.operatorHead;
                }
            }

            // Recording the count lets getInstance detect functions added after this refresh.
            calcState = SpreadsheetFunction.count;
        }
    }
    
    /**
     * Stays -1 until the first refresh.
     */
    protected int calcState = -1;
    private static int objType = getNextObjType();
}
