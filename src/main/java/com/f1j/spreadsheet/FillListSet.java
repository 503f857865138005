package com.f1j.spreadsheet;

import com.calnodor.util.Array;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FillList;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import com.calnodor.util.WeightTable;

/**
 * Holds the book's auto-fill lists, one FillList per slot, and extends text series from them.
 */
public class FillListSet extends Array
{

    /**
     * Writes the next list items after cell (i, j), k steps along the first coordinate, then l
     * along the second. The matched run must be at least k1 cells long or error 1 is thrown.
     */
    void fillSeries(Sheet sheet, int i, int j, int k, int l, int i1, int j1, int k1)
        throws F1Exception
    {
        FillList afilllist[] = new FillList[1];
        int ai[] = new int[1];
        int ai1[] = new int[1];
        if(findMatchingList(sheet, i, j, afilllist, ai, ai1, i1, j1) && ai1[0] >= k1)
        {
            int l1 = afilllist[0].getCount();
            // The do-while writes at least one cell, so k and l must not both be zero on entry.
            do
            {
                if(k > 0)
                {
                    i++;
                    k--;
                } else
                {
                    j++;
                    l--;
                }
                sheet.setText(i, j, afilllist[0].getItem(ai[0]));
                // Wraps past the last item, e.g. with 4 items index 3 is followed by 0.
                ai[0] = (ai[0] + 1) % l1;
            } while((k | l) != 0);
        } else
        {
            Obj.throwF1Exception((short)1);
        }
    }

    /**
     * Adds the list in the slot after the last one.
     */
    public void appendFillList(String s)
        throws F1Exception
    {
        setFillList(getSize(), s);
    }

    /**
     * Deletes slot i, and the array is then shrunk.
     */
    public void removeFillList(int i)
    {
        delete(i, 1);
        shrink();
    }

    public String getFillListText(int i)
    {
        return new String(((FillList)items[i]).text);
    }

    /**
     * Parses s with the book group's weight table and the default locale's auto-fill separator.
     * The array grows so that slot i exists, and any old entry is cleared first.
     */
    public void setFillList(int i, String s)
        throws F1Exception
    {
        FillList filllist = new FillList(WeightTable.getTable(book.getGroup()), Locale.getDefaultBasicLocaleInfo().m_ctAutoFillSeparator);
        filllist.parse(s);
        growSize(i + 1);
        clear(i);
        items[i] = filllist;
    }

    FillListSet(Book book1)
        throws F1Exception
    {
        book = book1;
        RscBase rscbase = Resources.getResources(book1.getGroup());
        // Resource strings 7 to 18 hold the built-in lists, and an entry of ";" (or a blank one) is
        // skipped.
        int ai[] = {
            7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18
        };
        for(int i = 0; i < ai.length; i++)
        {
            String s = rscbase.getString(ai[i]);
            if(s != null && !s.equals(";"))
                appendFillList(s);
        }

    }

    /**
     * Finds the list whose item matches the text in (i, j) and has the longest backward run of
     * matching cells. It returns the list, the index of the next item and the run length through
     * the one-element arrays. The result is false when no text cell matches.
     */
    boolean findMatchingList(Sheet sheet, int i, int j, FillList afilllist[], int ai[], int ai1[], int k, int l)
        throws F1Exception
    {
        Cell cell = sheet.getCell(i, j);
        FillList filllist = null;
        int i1 = 0;
        int j1 = 0;
        if(cell != null && cell.isText())
        {
            for(int k1 = 0; k1 < getSize(); k1++)
            {
                FillList filllist1 = (FillList)items[k1];
                int j2 = filllist1.getCount();
                for(int l2 = 0; l2 < j2; l2++)
                {
                    if(!filllist1.matches(cell.text, l2))
                        continue;
                    // count how many preceding cells continue the same list backwards
                    int k2 = 1;
                    // The backward walk goes at most max(k, l) cells and stops after a full cycle
                    // of the list.
                    int l1 = k <= l ? l : k;
                    int i2 = l2;
                    int k3 = i;
                    for(int l3 = j; k2 < j2 && l1-- > 0;)
                    {
                        // A nonzero k walks the first coordinate, otherwise the second.
                        if(k != 0)
                            k3--;
                        else
                            l3--;
                        Cell cell1 = sheet.getCell(k3, l3);
                        if(cell1 == null || !cell1.isText())
                            break;
                        // Steps back cyclically, e.g. from item 0 to item j2-1.
                        if(i2 == 0)
                            i2 = j2;
                        i2--;
                        if(!filllist1.matches(cell1.text, i2))
                            break;
                        k2++;
                    }

                    // A strictly longer run is needed, so on a tie the earlier list wins.
                    if(k2 > j1)
                    {
                        i1 = (l2 + 1) % j2;
                        filllist = filllist1;
                        j1 = k2;
                    }
                    // Only the first matching item in each list is tried.
                    break;
                }

            }

        }
        if(ai1 != null)
            ai1[0] = j1;
        afilllist[0] = filllist;
        ai[0] = i1;
        return j1 != 0;
    }

    Book book;
}
