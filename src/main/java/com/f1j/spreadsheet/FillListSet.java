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
     * Writes the next list items after cell (row, col), rowSteps steps along the first coordinate,
     * then colSteps along the second. The matched run must be at least minRun cells long or error
     * 1 is thrown.
     */
    void fillSeries(Sheet sheet, int row, int col, int rowSteps, int colSteps, int walkRows, int walkCols, int minRun)
        throws F1Exception
    {
        FillList list[] = new FillList[1];
        int next[] = new int[1];
        int run[] = new int[1];
        if(findMatchingList(sheet, row, col, list, next, run, walkRows, walkCols) && run[0] >= minRun)
        {
            int count = list[0].getCount();
            // The do-while writes at least one cell, so rowSteps and colSteps must not both be
            // zero on entry.
            do
            {
                if(rowSteps > 0)
                {
                    row++;
                    rowSteps--;
                } else
                {
                    col++;
                    colSteps--;
                }
                sheet.setText(row, col, list[0].getItem(next[0]));
                // Wraps past the last item, e.g. with 4 items index 3 is followed by 0.
                next[0] = (next[0] + 1) % count;
            } while((rowSteps | colSteps) != 0);
        } else
        {
            Obj.throwF1Exception((short)1);
        }
    }

    /**
     * Adds the list in the slot after the last one.
     */
    public void appendFillList(String text)
        throws F1Exception
    {
        setFillList(getSize(), text);
    }

    /**
     * Deletes slot index, and the array is then shrunk.
     */
    public void removeFillList(int index)
    {
        delete(index, 1);
        shrink();
    }

    public String getFillListText(int index)
    {
        return new String(((FillList)items[index]).text);
    }

    /**
     * Parses text with the book group's weight table and the default locale's auto-fill separator.
     * The array grows so that slot index exists, and any old entry is cleared first.
     */
    public void setFillList(int index, String text)
        throws F1Exception
    {
        FillList list = new FillList(WeightTable.getTable(book.getGroup()), Locale.getDefaultBasicLocaleInfo().m_ctAutoFillSeparator);
        list.parse(text);
        growSize(index + 1);
        clear(index);
        items[index] = list;
    }

    FillListSet(Book owner)
        throws F1Exception
    {
        book = owner;
        RscBase resources = Resources.getResources(owner.getGroup());
        // Resource strings 7 to 18 hold the built-in lists, and an entry of ";" (or a blank one) is
        // skipped.
        int stringIds[] = {
            7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18
        };
        for(int i = 0; i < stringIds.length; i++)
        {
            String text = resources.getString(stringIds[i]);
            if(text != null && !text.equals(";"))
                appendFillList(text);
        }

    }

    /**
     * Finds the list whose item matches the text in (row, col) and has the longest backward run of
     * matching cells. It returns the list, the index of the next item and the run length through
     * the one-element arrays. The result is false when no text cell matches.
     */
    boolean findMatchingList(Sheet sheet, int row, int col, FillList list[], int next[], int run[], int walkRows, int walkCols)
        throws F1Exception
    {
        Cell cell = sheet.getCell(row, col);
        FillList best = null;
        int bestNext = 0;
        int bestRun = 0;
        if(cell != null && cell.isText())
        {
            for(int slot = 0; slot < getSize(); slot++)
            {
                FillList candidate = (FillList)items[slot];
                int count = candidate.getCount();
                for(int item = 0; item < count; item++)
                {
                    if(!candidate.matches(cell.text, item))
                        continue;
                    // count how many preceding cells continue the same list backwards
                    int runLength = 1;
                    // The backward walk goes at most max(walkRows, walkCols) cells and stops after a
                    // full cycle of the list.
                    int steps = walkRows <= walkCols ? walkCols : walkRows;
                    int prevItem = item;
                    int r = row;
                    for(int c = col; runLength < count && steps-- > 0;)
                    {
                        // A nonzero walkRows walks the first coordinate, otherwise the second.
                        if(walkRows != 0)
                            r--;
                        else
                            c--;
                        Cell prevCell = sheet.getCell(r, c);
                        if(prevCell == null || !prevCell.isText())
                            break;
                        // Steps back cyclically, e.g. from item 0 to item count-1.
                        if(prevItem == 0)
                            prevItem = count;
                        prevItem--;
                        if(!candidate.matches(prevCell.text, prevItem))
                            break;
                        runLength++;
                    }

                    // A strictly longer run is needed, so on a tie the earlier list wins.
                    if(runLength > bestRun)
                    {
                        bestNext = (item + 1) % count;
                        best = candidate;
                        bestRun = runLength;
                    }
                    // Only the first matching item in each list is tried.
                    break;
                }

            }

        }
        if(run != null)
            run[0] = bestRun;
        list[0] = best;
        next[0] = bestNext;
        return bestRun != 0;
    }

    Book book;
}
