/*
 * Tracks a sheet view's selection: cell ranges held in the NameExpression base with an index of
 * the current one, an anchor and anchor end, the current range's corners, whole row, column and
 * sheet flags, and a linked list of selected graphic objects. setSelection appends a range and
 * replaceSelection reuses or rebuilds one; both store the corners and, when something changed,
 * call updateSelection. updateSelection writes the corners into the current range, grows it over
 * merged areas, snaps the anchor to a merged area's top-left and notifies the view's listener.
 * advanceActiveCell walks the anchor through the ranges, passing over locked cells when protection
 * is on and over merged-area interiors. Cells and objects exclude each other: adding an object
 * empties the ranges and flags, while setSelection, replaceSelection and setRanges drop the
 * objects.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.io.Serializable;

public class SelectionModel extends NameExpression implements Serializable {
        // The active cell
        int activeRow = -1; // The active row
        /**
         * Both start at -1, meaning no active cell, and setRangeAt and clear put them back; only
         * the setActiveCell methods and copyFrom store other values, and isValid needs both
         * non-negative.
         */
        int activeCol = -1; // The active col
        
        boolean rowsSelected; // rows have been selected
        boolean colsSelected; // cols have been selected
        boolean allSelected; // all cells have been selected
        
        /**
         * Index into the base's range list: currentRange reads it, setSelection points it at the
         * newly added range, and advanceActiveCell cycles it when the walk wraps into another
         * range.
         */
        int rangeIndex; // index of the current range
        /**
         * updateSelection moves it to the top-left cell of any merged area holding it; getStartRow
         * and getStartCol read it.
         */
        CellPoint anchor; // The active cell position
        /**
         * Corners of the current range as last set: updateSelection writes them into that range,
         * and syncBounds reloads them from it when rangeIndex changes.
         */
        CellPoint topLeft;
        CellPoint bottomRight;
        /**
         * The other end of the anchor: advanceActiveCell starts its walk from here, and
         * selectCellAt sets it equal to the anchor.
         */
        CellPoint anchorEnd;
        /**
         * addObject keeps insertion order and refuses an object already present, compared by
         * identity.
         */
        ObjectNode objectHead; // Head of the linked list of selected objects
        
        /**
         * Its sheet, listener, fullRowSelect flag and scroll bounds drive most methods;
         * expandToFullRow, replaceSelection and getView check it for null.
         */
        transient SheetViewInfo view; // The owning view
        /**
         * One cursor is shared by firstObject, nextObject and getObject, so a traversal restarted
         * by any of them resets the others.
         */
        ObjectNode objectCursor; // The cursor used for traversing objectHead
                         // list
                        
        boolean suspended; // when set, merged areas are not added to the selection

        /**
         * Scratch range used by updateSelection to test a merged area's overlap without changing
         * the current range.
         */
        CellRange objectRanges = new CellRange();
        
        /**
         * The four points are created once here and later changed in place, so copyFrom assigns
         * into them rather than sharing the source's points.
         */
        public SelectionModel(SheetViewInfo v) {
                view = v;
                anchor = new CellPoint();
                topLeft = new CellPoint();
                bottomRight = new CellPoint();
                anchorEnd = new CellPoint();
                resetFlags();
        }
        
        /**
         * True only with an active cell and a selection that validateSheet accepts, one range of
         * one text cell.
         */
        public boolean isValid(Sheet sheet) {
                if ((activeRow >= 0) && (activeCol >= 0)) {
                        return (validateSheet(sheet) == 0);
                } else {
                        return false;
                }
        }
        
        /**
         * Goes through setSelection, so it appends a one-cell range instead of replacing the
         * selection.
         */
        public void setCell(int row, int col) {
                setSelection(row,col,row,col, row, col, row, col);
        }
        
        /**
         * Returns 0 only for a selection of exactly one range that is a single cell holding a text
         * cell; no selection, any object, any whole row, column or sheet flag or a second range
         * gives 35. Example: B2 alone with text in B2 gives 0, B2:C2 gives 35, and B2 holding a
         * number gives 35.
         */
        int validateSheet(Sheet sheet) {
                int err = 35;
                CellRange range;
                
                if (!hasSelection() || (countObjects() > 0) ||
                    rowsSelected || colsSelected || allSelected ||
                    (size() > 1)) {
                        return err;
                }
                
                range = rangeAt(0);                
                if ((range.getRowCount() == 1) && 
                    (range.getColumnCount() == 1)) {
                        Cell cell;
                        cell = sheet.getCell(range.getRow1(), range.getCol1());
                        if (cell != null && cell.isText()) {
                                return 0;
                        }
                }
                return err;
        }
        
        public void addRangeItem(CellRange range) {
                addRange(range.getRow1(),range.getCol1(),
                         range.getRow2(),range.getCol2());
        }       
        
        /**
         * The top-left serves as anchor and anchor end; the range is appended to the existing
         * ones.
         */
        public void addRange(int topRow, int leftCol,
                             int bottomRow, int rightCol) {
                setSelection(topRow, leftCol, bottomRow, rightCol,
                             topRow, leftCol, topRow, leftCol);
        }

        
        /**
         * Drops selected objects and appends a new range built from the corners, then makes it
         * current. The order matters: expandToFullRow widens the corners before the range is
         * added, and rangeIndex must point at the new range before updateSelection writes the
         * corners into it and grows it over merged areas.
         */
        public void setSelection(int topRow, int leftCol,
                                 int bottomRow, int rightCol,
                                 int anchorRow, int anchorCol,
                                 int anchorEndRow, int anchorEndCol) {
                try {
            
                        clearObjects();

                        anchor.setPosition(anchorRow, anchorCol);
                        topLeft.setPosition(topRow, leftCol);
                        bottomRight.setPosition(bottomRow, rightCol);
                        anchorEnd.setPosition(anchorEndRow, anchorEndCol);
                        expandToFullRow(topLeft,bottomRight);
                        super.addCellRange(topLeft,bottomRight);
                        rangeIndex = size()-1;
                        updateSelection();
                } catch (OutOfMemoryError err) {
                }
        }

        /**
         * Ignores an object already selected; otherwise empties the flags and cell ranges, walks
         * to the tail to append a node there, then notifies the view.
         */
        public void addObject(GRObject object) {
                if (!containsObject(object)) {
                        resetFlags();
                        resetBase();
                        ObjectNode newNode = new ObjectNode(object);
                        if (objectHead != null) {
                                ObjectNode node = objectHead; 
                                while(node.next != null) node = node.next;
                                node.next = newNode;
                        } else {
                                objectHead = newNode;
                        }
                        notifyModified();
                }
        }

                
        /**
         * True only when there is exactly one range and that range is a single cell, is marked merged
         * or equals one of the sheet's merged areas. If the sheet is not a SheetImpl, only the range's own
         * merged mark counts.
         */
        public boolean isMergedSelection() {
                // Check if the only selection area is a merged cell
                // or matches any of the merged areas.
                if ( size() == 1 ) {
                        // Example: a selected range C2:D3 gives true when the sheet has a merged
                        // area C2:D3, and B2:C2 gives false when it matches no merged area.
                        CellRange range = rangeAt(0);
                        
                        if ( range.isMerged() || range.isSingleCell() ) {
                                // First area is a single or merged cell.
                                return true;
                        } else {
                                // Go thru all the merged areas, and check if the current range is
                                // the same as any of the merged areas.
                                if ( view.sheet instanceof SheetImpl ) {
                                        SheetImpl sheet = (SheetImpl)view.sheet;
                                        for ( int i = 0; i < sheet.getMergedCount(); i++ ) {
                                                CellRange mergedArea = sheet.getMergedAreaAt(i);
                                                if ( mergedArea.sameRange(range) ) {
                                                        return true;
                                                }
                                        }
                                        return false;
                                }
                        }
                }
                
                return false;   // Not a merged selection
        }
        
        /**
         * Moves the anchor one step from anchorEnd: across a row and then down when right is set,
         * down a column and then across otherwise, with backward reversing the direction. The walk
         * stays in the current range and wraps into the next or previous range at its corners; a
         * selection of one cell or one merged area is walked over the whole sheet when right is
         * set or the view allows editing. With protection on, locked cells are passed over, and a
         * merged area is a stop at one cell only. The result goes to selectCellAt.
         */
        public void advanceActiveCell(boolean right, boolean backward) {
                Sheet sheet = view.sheet;
                SheetImpl pSheetImpl = null;
                CellRange mergedRange = null;
                Book book = sheet.getBook();
                RangeRef r;
                
                CellPoint limit = new CellPoint(anchorEnd);  // Cell the move starts from
                CellPoint position;     // Next position
                CellRange newRange;
                int startRange, endRange;
                boolean single = true;
                boolean protectedRows = false;
                boolean protectedCols = false;
                boolean enableProtection;
                
                // Kept to detect afterwards whether the walk wrapped into another range, which
                // then needs syncBounds.
                startRange = rangeIndex;

                
                // If the current cell is part of a merged area, remember that area.
                if ( sheet instanceof SheetImpl ) {
                        pSheetImpl = (SheetImpl)sheet;
                        // The merged area holding the start cell, or null; later it is compared by
                        // reference so the walk does not stop inside the area it starts from.
                        mergedRange = pSheetImpl.getMergedArea(limit.row, limit.col);
                }
                
                // A copy, so the bounding, trimming and wrapping below never alter the stored
                // ranges.
                newRange = new CellRange(currentRange());
                
                // If the only range is one cell or a merged cell, allow moving through the whole sheet
                if ( ( newRange.isSingleCell() || newRange.isMerged() || ( mergedRange != null  && newRange.sameRange(mergedRange)) )
                        && size() == 1 && ( right || view.allowEdit )) {
                        // Example: with only B2 selected and right set, the walk goes B2, C2, D2
                        // onward across the sheet rather than cycling straight back to B2.
                        newRange.set(0,0,1073741823,32767);
                        
                        // Not single selection
                        single = false;
                } 
                
                // Whole rows would make the walk cover every column, so it is bounded from the
                // first scrolled-into-view column to view.maxRow (the view keeps columns in its
                // Row fields and rows in its Col fields). The same applies to rows below.
                if (newRange.isEntireRows()) { // Whole rows selected. So bound the cols
                        newRange.setColumnRange(view.getVisibleScrollRow(), view.maxRow);
                }
                if (newRange.isEntireColumns()) { // Whole cols selected. So bound the rows
                        newRange.setRowRange(view.getVisibleScrollCol(), view.maxCol);
                }
                // Ensures the start cell lies inside the walk range, since the loop below ends
                // only when the position returns to it.
                newRange.include(limit);
                       

                position = new CellPoint(limit);

                // Protection is read once; all locked-cell handling below depends on it.
                enableProtection =
                        view.sheet.isEnableProtection();
                // The active range's last row and column act as floors for the trimming and the
                // protected-run jumps below.
                r = view.sheet.getActiveRange();

                // Check if there are any protected cells
                if (enableProtection) {
                        // Get the flags to see which cells are protected
                        protectedRows = ((SheetImpl)view.sheet).rowProtection.isProtected(
                                ((SheetImpl) view.sheet).sheetState);
                        
                        // Pulls Row2 up over trailing locked row runs, one run at a time using the
                        // run's start, but not above the largest of Row1, the start row and the
                        // active range's last row. Example: rows 0..99, start row 5, active range
                        // ending at row 10 and rows 50..99 one locked run give Row2 = 49; if rows
                        // 11..99 were one locked run, Row2 would be clamped to 10.
                        if (protectedRows) {
                                int limitRowMax;
                                // Trim protected rows off the bottom.
                                limitRowMax = newRange.getRow1();
                                
                                if (limitRowMax < limit.getRow()) {
                                        limitRowMax = limit.getRow();
                                }
                                if (limitRowMax < r.getRow2()) {
                                        limitRowMax = r.getRow2();
                                }
                                while ( newRange.getRow2() > limitRowMax) {
                                        FormatRun run = view.sheet.getRowInfo(newRange.getRow2());
                                        
                                        // An unlocked run at the bottom ends the trim, so locked
                                        // rows above an unlocked one are kept.
                                        if (!run.getFormat().locked) {
                                                break;
                                        }
                                        newRange.setRow2(run.getStart()-1);
                                        if ( newRange.getRow2() < limitRowMax ) {
                                                newRange.setRow2(limitRowMax);
                                        }
                                }
                        }
                        protectedCols = ((SheetImpl)view.sheet).colProtection.isProtectedIn(
                                (BookImpl)book);
                        // Columns are trimmed the same way at the right edge, bounded by Col1, the
                        // start column and the active range's last column.
                        if (protectedCols) {
                                int limitColMax;
                                // Trim protected cols off the right.
                                limitColMax = newRange.getCol1();
                                
                                if (limitColMax < limit.getCol()) {
                                        limitColMax = limit.getCol();
                                }
                                if (limitColMax < r.getCol2()) {
                                        limitColMax = r.getCol2();
                                }
                                while ( newRange.getCol2() > limitColMax) {
                                        FormatRun run = view.sheet.getColInfo(newRange.getCol2());
                                        
                                        if (!run.getFormat().locked) {
                                                break;
                                        }
                                        newRange.setCol2(run.getStart()-1);
                                        if ( newRange.getCol2() < limitColMax ) {
                                                newRange.setCol2(limitColMax);
                                        }
                                }
                        }
                }
                
                // This loop moves us to the next possible cell based on the 
                // current selection ranges.
                while (true) {
                        // Get new cell co-ordinates
                        if (backward) {
                                // At the first corner the walk wraps: with several ranges to the
                                // previous one, the last after the first, with entire rows or
                                // columns bounded to the view as at the start, and in every case
                                // on to the far corner of the range now current.
                                if (position.matches(newRange.getRow1(), newRange.getCol1())) {
                                        // First corner is reached
                                        if ((size() > 1)) {
                                                // There is more than one range in 
                                                // the selection. Go to the previous range
                                                if (--rangeIndex < 0) {
                                                        rangeIndex = size()-1;
                                                }
                                                newRange.copyFrom(currentRange());
                                                if (newRange.isEntireRows()) {
                                                        newRange.setColumnRange(
                                                         view.getVisibleScrollRow(),
                                                         view.maxRow);
                                                }
                                                if (newRange.isEntireColumns()) {
                                                        newRange.setRowRange(
                                                         view.getVisibleScrollCol(),
                                                         view.maxCol);
                                                }
                                        }
                                        position.setPosition(newRange.getRow2(), 
                                                newRange.getCol2());
                                } else {
                                        // Left movement past Col1 wraps to Col2 one row up; upward
                                        // movement past Row1 wraps to Row2 one column left.
                                        if (right) {       // Column movement
                                                if (position.prevCol() < newRange.getCol1()) {
                                                        position.setCol(newRange.getCol2());
                                                        position.prevRow();
                                                }
                                        } else {                // Row movement
                                                if (position.prevRow() <
                                                        newRange.getRow1()) {
                                                        position.setRow(newRange.getRow2());
                                                        position.prevCol();
                                                }
                                        }
                                }

                        } else { // Forward movement
                                // At the last corner the walk moves to the next range, the first
                                // after the last, or back to the same range's first corner.
                                if (position.matches(newRange.getRow2(), newRange.getCol2())) {
                                        // Final end corner is reached
                                        if (size() > 1) {
                                        // Go to start of next range
                                                if (++rangeIndex == size()) {
                                                        rangeIndex = 0;
                                                }

                                                newRange.copyFrom(currentRange());
                                                if (newRange.isEntireRows()) {
                                                        newRange.setColumnRange(
                                                         view.getVisibleScrollRow(),
                                                         view.maxRow);
                                                }
                                                if (newRange.isEntireColumns()) {
                                                        newRange.setRowRange(
                                                         view.getVisibleScrollCol(),
                                                         view.maxCol);
                                                }
                                                
                                        }
                                        position.setPosition(newRange.getRow1(), 
                                                newRange.getCol1());
                                } else {
                                        // Example: in B2:C3 walking right from C2 gives B3, then
                                        // C3, and then the corner case returns to B2.
                                        if (right) { // Right movement
                                                if (position.nextCol() > 
                                                        newRange.getCol2()) {
                                                        position.setCol(newRange.getCol1());
                                                        position.nextRow();
                                                }
                                        } else {               // Down movement
                                                if (position.nextRow() > 
                                                        newRange.getRow2()) {
                                                        position.setRow(newRange.getRow1());
                                                        position.nextCol();
                                                }
                                        }
                                }
                        }
                        
                        // Have we stepped back all the way to the first position
                        // we started with?
                        if (position.compare(limit) == 0) {
                                // A full cycle found no other cell, so the active cell stays at
                                // the anchor, the top-left cell when the start is in a merged area.
                                position.assign(anchor);
                                break;
                        }
                        
                        // Locked cells that exist are passed one step at a time; an empty cell
                        // counts as protected when both rows and columns carry protection or its
                        // format is locked, and then the walk can jump across its whole locked row
                        // or column run.
                        if (enableProtection) {
                                // Check if the current cell is a protected cell
                                FormulaCell2 cell;
                                cell = view.sheet.getCell(position.getRow(), 
                                        position.getCol());

                                if (cell != null)
                                {
                                        // There's a cell here. Skip it if it is locked.
                                        if (cell.getFormulaRef().locked) {
                                                continue;
                                        }
                                } else if ((protectedCols && protectedRows)
                                        || ((SheetImpl)view.sheet).getFormat(position.getRow(), 
                                                position.getCol(), 2).locked)
                                {
                                        // No cell and the cursor reached a protected cell.
                                        // Skip the protected run.
                                        int newRow = position.getRow();
                                        int newCol = position.getCol();
                                        
                                        // Jumps land on a run's start going backward and on its
                                        // end going forward, and only past the active range's last
                                        // row or column. Example: walking left in row 20 from
                                        // column 60 in a walk range starting at column 0, with
                                        // columns 30..59 one locked run and the active range
                                        // ending at column 5, the position jumps from 59 to 30 and
                                        // the next step reaches 29.
                                        if (backward) {
                                                if (right) {
                                                        if (newCol > r.getCol2()+1) {
                                                                newCol = pSheetImpl.getColInfo(newCol).getStart();
                                                                // Check if going up and down causing not to 
                                                                // advance active cell
                                                                if ( newRow == limit.getRow() &&
                                                                     position.getCol() > limit.getCol() &&
                                                                     newCol <= limit.getCol() ) {
                                                                        // Stopping one column past the start cell instead of
                                                                        // jumping over it lets the next step land on the
                                                                        // start cell and end the cycle.
                                                                        newCol = limit.getCol()+1;
                                                                }
                                                                if ( newCol  <= r.getCol2() ) {
                                                                        newCol = r.getCol2()+1;
                                                                }
                                                        }
                                                        // Once the jump reaches the walk range's first
                                                        // column, the row jumps too, to its run's start,
                                                        // kept past the active range's last row and not
                                                        // above Row1.
                                                        if (newCol <= newRange.getCol1()) {
                                                                newCol = newRange.getCol1();
                                                                
                                                                if (newRow > r.getRow2()+1 &&
                                                                    newRow > newRange.getRow1()) {
                                                                        newRow = pSheetImpl.getRowInfo(newRow).getStart();
                                                                        // Check if going up and down causing not to 
                                                                        // advance active cell
                                                                        if ( position.getRow() > limit.getRow() &&
                                                                             newRow <= limit.getRow() &&
                                                                             newRange.contains(limit)) {
                                                                                newRow = limit.getRow()+1;
                                                                        }
                                                                        if ( newRow  <= r.getRow2() ) {
                                                                                newRow = r.getRow2()+1;
                                                                        }
                                                                        // This make sure the adjustment does not
                                                                        // leave the range.
                                                                        if (newRow < newRange.getRow1()) {
                                                                                newRow = newRange.getRow1();
                                                                        }
                                                                }
                                                        }
                                                } else {
                                                        // Upward movement mirrors the left-movement case
                                                        // with rows and columns exchanged.
                                                        if (newRow > r.getRow2()+1) {
                                                                newRow = pSheetImpl.getRowInfo(newRow).getStart();
                                                                // Check if going up and down causing not to 
                                                                // advance active cell
                                                                if ( newCol == limit.getCol() &&
                                                                     position.getRow() > limit.getRow() &&
                                                                     newRow <= limit.getRow() ) {
                                                                        newRow = limit.getRow()+1;
                                                                }
                                                                if ( newRow  <= r.getRow2() ) {
                                                                        newRow = r.getRow2()+1;
                                                                }
                                                        }
                                                        if (newRow <= newRange.getRow1()) {
                                                                newRow = newRange.getRow1();
                                                                if (newCol > r.getCol2()+1 &&
                                                                    newCol > newRange.getCol1()) {
                                                                        newCol = pSheetImpl.getColInfo(newCol).getStart();
                                                                        // Check if going up and down causing not to 
                                                                        // advance active cell
                                                                        if ( position.getCol() > limit.getCol() &&
                                                                             newCol <= limit.getCol() &&
                                                                             newRange.contains(limit)) {
                                                                                newCol = limit.getCol()+1;
                                                                        }
                                                                        if ( newCol  <= r.getCol2() ) {
                                                                                newCol = r.getCol2()+1;
                                                                        }
                                                                        if ( newCol < newRange.getCol1() ) {
                                                                                // Make sure it does not leave the range
                                                                                newCol = newRange.getCol1();
                                                                        }
                                                                }
                                                        }
                                                }
                                        } else {
                                                // Forward jumps use the run's end, so the next step
                                                // leaves the run; here too a jump is cut back to
                                                // stop one short of the start cell.
                                                if (right) {
                                                        if (newCol > r.getCol2()) {
                                                                newCol = pSheetImpl.getColInfo(newCol).getEnd();
                                                                // Check if going up and down causing not to 
                                                                // advance active cell
                                                                if ( newRow == limit.getRow() &&
                                                                     position.getCol() < limit.getCol() &&
                                                                     newCol >= limit.getCol() ) {
                                                                        newCol = limit.getCol()-1;
                                                                }
                                                        }
                                                        // At the walk range's last column the row also jumps
                                                        // to its run's end, kept within Row2.
                                                        if (newCol >= newRange.getCol2()) {
                                                                newCol = newRange.getCol2();
                                                                if (newRow > r.getRow2() &&
                                                                    newRow > newRange.getRow1()) {
                                                                        newRow = pSheetImpl.getRowInfo(newRow).getEnd();
                                                                        // Check if going up and down causing not to 
                                                                        // advance active cell
                                                                        if ( position.getRow() < limit.getRow() &&
                                                                             newRow >= limit.getRow() &&
                                                                             newRange.contains(limit)) {
                                                                                newRow = limit.getRow()-1;
                                                                        }
                                                                        if ( newRow > newRange.getRow2() ) {
                                                                                newRow = newRange.getRow2();
                                                                        }
                                                                }
                                                        }
                                                } else {
                                                        if (newRow > r.getRow2()) {
                                                                newRow = pSheetImpl.getRowInfo(newRow).getEnd();
                                                                // Check if going up and down causing not to 
                                                                // advance active cell
                                                                if ( newCol == limit.getCol() &&
                                                                     position.getRow() < limit.getRow() &&
                                                                     newRow >= limit.getRow() ) {
                                                                        newRow = limit.getRow()-1;
                                                                }
                                                        }
                                                        if (newRow >= newRange.getRow2()) {
                                                                newRow = newRange.getRow2();
                                                                if (newCol > r.getCol2() &&
                                                                    newCol > newRange.getCol1()) {
                                                                        newCol = pSheetImpl.getColInfo(newCol).getEnd();
                                                                        // Check if going up and down causing not to 
                                                                        // advance active cell
                                                                        if ( position.getCol() < limit.getCol() &&
                                                                             newCol >= limit.getCol() &&
                                                                             newRange.contains(limit)) {
                                                                                newCol = limit.getCol()-1;
                                                                        }
                                                                        if ( newCol > newRange.getCol2() ) {
                                                                                newCol = newRange.getCol2();
                                                                        }
                                                                }
                                                        }
                                                }                       
                                        }
                                        // continue goes back to the step at the top of the loop,
                                        // so the cell jumped to is stepped past rather than
                                        // tested.
                                        position.setPosition(newRow, newCol);
                                        continue;
                                }
                        }

                        if ( pSheetImpl == null ) {
                                continue;
                        }

                        // Verify if the cell is part of a merged area or not.
                        CellRange cellRange = pSheetImpl.getMergedArea(position.getRow(), position.getCol());
                        
                        // If the cell is part of a merged area, need to 
                        // make sure the user not going to fall into the 
                        // merged range.
                        if ( cellRange != null ) {
                                // In a single selection a merged area is one stop, its top-left
                                // cell. In a whole-sheet walk the stop is the edge the walk enters
                                // first: the left column or top row going forward, the right
                                // column or bottom row going backward, except in the area the walk
                                // starts from.
                                if ( single ) {
                                        if ( position.matches(cellRange.getRow1(),cellRange.getCol1())) {
                                                // The cell is the upper left of a merged cell, stop here.
                                                break;
                                        }
                                } else if ( cellRange != mergedRange ) {
                                        // Example: walking right over the whole sheet from C2 into
                                        // merged area D2:E3, the walk stops at D2; walking left
                                        // into it from F2, it stops at E2.
                                        if ( backward ) {
                                                if ( right ) {
                                                        if ( position.getCol() == cellRange.getCol2() ) {
                                                                // The active cell reach to the last column of the range
                                                                break;
                                                        }
                                                } else {
                                                        if ( position.getRow() == cellRange.getRow2() ) {
                                                                // The active cell reach to the last row of the range
                                                                break;
                                                        }
                                                }
                                        } else {
                                                if ( right ) {
                                                        if ( position.getCol() == cellRange.getCol1() ) {
                                                                // The active cell reach to the first column of the range
                                                                break;
                                                        }
                                                } else {
                                                        if ( position.getRow() == cellRange.getRow1() ) {
                                                                // The active cell reach to the first row of the range
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        } else {
                                // This is not a merged cell, break from the loop.
                                break;
                        }
                }
                
                endRange = rangeIndex;
                if (endRange != startRange) // We stepped into a new range
                                                   // so reset ranges
                {
                        // Reloads the corners from the range the walk ended in.
                        syncBounds();
                }
                
                // -1 makes selectCellAt search the ranges for one holding the cell, and replace
                // the selection with that one cell if none does.
                if (!currentRange().contains(position)) { // cell position
                                                           // not within current
                                                           // range
                        endRange = -1;
                }
                
                // selectCellAt sets anchor and anchor end to the cell found and resets the active
                // row and column; the stored ranges are not changed.
                selectCellAt(position.getRow(), position.getCol(), endRange);
        }

        /**
         * Needed whenever rangeIndex changes, so the corners describe the range now current.
         */
        private void syncBounds() {
                CellRange r = currentRange();
                topLeft.setPosition(r.getRow1(), r.getCol1());
                bottomRight.setPosition(r.getRow2(), r.getCol2());
        }
        
        /**
         * The anchor, anchor end, corners and rangeIndex keep their old values.
         */
        public void clear() {
                resetBase();
                resetFlags();
                clearObjects();
                activeRow = -1;
                activeCol = -1;
        }
        
        /**
         * Returns whether any flag was set before, which replaceSelection uses to decide whether
         * to update.
         */
        public boolean resetFlags() {
                boolean result = rowsSelected | colsSelected | allSelected;
                allSelected = false;
                colsSelected = false;
                rowsSelected = false;

                return result;
        }

        /**
         * Returns whether any object was selected before.
         */
        public boolean clearObjects() {
                boolean result = (objectHead != null);
                objectHead = null;
                return result;
        }
        
        /**
         * Empties only the base's range list; flags, objects and points stay.
         */
        public void resetBase() {
                super.clear();
        }
        
        /**
         * The new model is bound to v, so it takes the source's objects only when v shows the same
         * sheet.
         */
        public SelectionModel copy2(SheetViewInfo v) {
                SelectionModel selectionModel = new SelectionModel(v);
                selectionModel.copyFrom(this);
                return selectionModel;
        }
        
        /**
         * Copies ranges, flags, range index and the four points into this model's own points.
         * Objects are copied only when both views show the same sheet; otherwise, if nothing was
         * copied, every live movable object of this view's sheet is selected. If the selection is
         * still empty, or memory runs out, the cell at row 0, column 0 is selected.
         */
        public void copyFrom(SelectionModel selectionModel) {
                ObjectNode lastNode = null;

                try {
                        super.assignRanges(selectionModel);
                        activeRow = selectionModel.activeRow;
                        activeCol = selectionModel.activeCol;
                        rowsSelected = selectionModel.rowsSelected;
                        colsSelected = selectionModel.colsSelected;
                        allSelected = selectionModel.allSelected;

                        rangeIndex = selectionModel.rangeIndex;
                        anchor.assign(selectionModel.anchor);
                        topLeft.assign(selectionModel.topLeft);
                        bottomRight.assign(selectionModel.bottomRight);
                        anchorEnd.assign(selectionModel.anchorEnd);
                
                        Sheet sheet = view.sheet;
                        // The copied list keeps the source order, and its nodes share the same
                        // GRObjects.
                        if (sheet == selectionModel.view.sheet) {
                                for (ObjectNode node = selectionModel.objectHead; node != null;
                                     node = node.next) {
                                        ObjectNode next = node.copy();
                                        if (lastNode != null) {
                                                lastNode.next = next;
                                        } else {
                                                objectHead = next;
                                        }
                                        lastNode = next;
                                }
                        } else if (!hasSelection()) {

                                // Reached only when the source had no ranges, objects or flags, so
                                // addObject's clearing of ranges loses nothing.
                                GRObjectIterator i = new GRObjectIterator
                                        (((SheetImpl) sheet).objectList);

                                if (i.findFirstLive()) {
                                        do {
                                                if (i.current.movable) {
                                                        addObject(i.current);
                                                }
                                        } while (i.nextLive());
                                }
                        }
                } catch (OutOfMemoryError err) {
                        setSelectionFromPoint(0, 0);                       
                }
                if (!hasSelection()) {
                        setSelectionFromPoint(0, 0);
                }
        }
        
        /**
         * True for any range, any object or any row, column or sheet flag.
         */
        boolean hasSelection() {
                return (
                        (size() > 0) ||
                        (objectHead != null) ||
                        (rowsSelected | colsSelected | allSelected)
                        );
                
        }
        
        /**
         * Each of these changes one flag through setFlags, which empties the cell ranges when any
         * flag ends up set.
         */
        public void setRowsSelected(boolean rows) {
                setFlags(rows, colsSelected, allSelected);
        }

        public void setColsSelected(boolean cols) {
                setFlags(rowsSelected, cols, allSelected);
        }
        
        public void setAllSelected(boolean all) {
                setFlags(rowsSelected, colsSelected, all);
        }
        
        /**
         * getStartRow and getStartCol read the anchor, getEndRow and getEndCol the anchor end, and
         * getBoundRow and getBoundCol the bottom-right corner.
         */
        public int getStartCol() {
                return anchor.col;
        }

        public int getStartRow() {
                return anchor.row;
        }

        public int getEndRow() {
                return anchorEnd.row;
        }

        public int getEndCol() {
                return anchorEnd.col;
        }
        
        public int getRangeIndex() {
                return rangeIndex;
        }
        
        public int getBoundCol() {
                return bottomRight.col;
        }

        public int getBoundRow() {
                return bottomRight.row;
        }
        

        /**
         * Throws the validateSheet error unless the selection is one text cell; the value returned
         * is the stored active row, which is -1 when none was set.
         */
        public int getRow(Sheet sheet) throws F1Exception {
                int err = validateSheet(sheet);
                if (err != 0) {
                        Obj.throwF1Exception((short) err);
                }
                return activeRow;
        }
        
        public int getCol(Sheet sheet) throws F1Exception {
                int err = validateSheet(sheet);
                if (err != 0) {
                        Obj.throwF1Exception((short) err);
                }
                return activeCol;
        }

        /**
         * Checks the one-text-cell rule first; the row and column stored need not lie inside the
         * selected range.
         */
        public void setActiveCell(Sheet sheet, int row, int col) 
                throws F1Exception {
                int err = validateSheet(sheet);
                if (err != 0) {
                        Obj.throwF1Exception((short) err);
                }
                activeRow = row;
                activeCol = col;
        }

        /**
         * Sets the active cell and the index of the range holding it, as a file records them. An
         * index outside the ranges throws error 35.
         */
        public void setActiveCell(int row, int col, int index) throws F1Exception {
                // The check uses the current range count, so the ranges must be loaded before this
                // is called.
                if (index < 0 || index >= size()) {
                        Obj.throwF1Exception((short) 35);
                }
                rangeIndex = index;
                activeRow = row;
                activeCol = col;
        }

        
        /**
         * Notifies first, then widens the stored corners when fullRowSelect applies, and widens
         * every one-row range whatever fullRowSelect says: B3:D3 becomes row 3 from column 0 to
         * 32767.
         */
        public void resetRanges() {
                notifyModified();

                expandToFullRow(topLeft, bottomRight);
                // single-row ranges span all columns
                for (int index = 0; index < size(); index++) {
                        CellRange range = rangeAt(index);
                        if (range.getRow1() == range.getRow2()) {
                                range.set(range.getRow1(), 0, range.getRow2(), 32767);
                        }
                }
        }

        /**
         * Unlinks the first node holding the object, matched by identity; an absent object is
         * ignored, and the view is not notified.
         */
        void removeObject(GRObject object) {
                ObjectNode node;
                if (objectHead != null) {
                        if (objectHead.object == object) {
                                objectHead = objectHead.next;
                        } else {
                                for(node=objectHead;node.next!=null;node=node.next) {
                                        if (node.next.object==object) {
                                                node.next = node.next.next;
                                                break;
                                        }
                                }
                        }
                }
        }

        /**
         * Acts only when the view has fullRowSelect and both points lie in one row, changing them
         * in place: (4,2) and (4,5) become (4,0) and (4,32767).
         */
        void expandToFullRow(CellPoint topleft, CellPoint bottomRight) {
                // a selection within a single row spans all columns
                if (view != null && view.fullRowSelect) { 
                        if (topleft.getRow() == bottomRight.getRow()) { 
                                topleft.setCol(0);
                                bottomRight.setCol(32767);
                        }
                }
        }
        
        /**
         * Writes the corners into the current range and normalizes it, then grows it over merged
         * areas it only partly covers and moves the anchor to a merged area's top-left. An
         * out-of-range rangeIndex skips all of this, but the view is still notified.
         */
        void updateSelection() {
                
                if (rangeIndex >= 0 && rangeIndex < size()) {

                        CellRange current = rangeAt(rangeIndex);
        
                        current.setCorners(topLeft, bottomRight);
                        current.normalize();
                                                
                        // suspended turns off both the merged-area growth and the anchor
                        // adjustment.
                        if (!suspended && view.sheet instanceof SheetImpl) {
                                SheetImpl sheet = (SheetImpl)view.sheet;

                                for (int i=0;i<sheet.getMergedCount();i++) { 
                                        CellRange merged = sheet.getMergedAreaAt(i);    
                                        // A merged area that overlaps without being contained is
                                        // added as an extra range when the selection is whole rows
                                        // or whole columns but not both; otherwise it is unioned
                                        // in. Example: B2:C2 with merged area C2:D3 becomes B2:D3.
                                        if (!current.containsRange(merged)) {
                                                objectRanges.copyFrom(current); 
                                                if (objectRanges.intersect(merged)) {
                                                        if (current.isEntireRows() ^ current.isEntireColumns()) {
                                                                 super.addRangeItem(merged);  
                                                        } else { 
                                                                // merge current with merged and start over
                                                                current.union(current,merged);
                                                                // Restarts the scan at 0 after the increment, so
                                                                // areas that now overlap the grown range are checked
                                                                // again; each union adds cells outside the old
                                                                // range, so the restarts are finite.
                                                                i = -1;
                                                        }
                                                } 
                                        }
                                }
                                // Example: an anchor at D3 inside merged area C2:D3 moves to C2.
                                CellRange merged = sheet.getMergedArea(anchor.row,anchor.col);
                                if (merged != null) {
                                        anchor.setPosition(merged.getRow1(), merged.getCol1());
                                }
                        }      
                }
                notifyModified();
        }
        
        /**
         * setRanges reads element 0 of the other expression's range array, whatever its size.
         */
        public void setFromRange(NameExpression range) {
                setRanges(range.size(), range.ranges);
        }
        

        /**
         * -1 lets setRangeAt choose the range holding the cell.
         */
        public void moveTo(int row, int col) {
                selectCellAt(row, col, -1);
        }
        
        /**
         * Makes (row, col) both anchor and anchor end; index names the range holding it, or -1 to
         * search.
         */
        public void	selectCellAt(int row, int col, int index) {
                setRangeAt(row, col, row, col, index);
        }

        
        /**
         * Drops the active cell, then picks the range: with index -1 the first range containing
         * (row1, col1), and if none does, the whole selection becomes that cell with (row2, col2)
         * as anchor end. When a range is found, a change of range resyncs the corners, and the
         * view is notified only when the anchor or anchor end moves.
         */
        public void	setRangeAt(int row1, int col1, int row2, int col2, int index) {

                activeRow = -1;
                activeCol = -1;
                
                if (index == -1) {
                        do {
                                // Example: with ranges A1:B2 and D4:E5, E5 is found at index 1,
                                // while G7 runs the loop to size() and replaces the selection.
                                if (++index == size()) {
                                        replaceSelection(row1,col1,row1,col1,row1,col1,row2,col2);
                                        return;
                                }
                        } while (!rangeAt(index).containsCell(row1, col1));
                }
                if (rangeIndex != index) {
                        rangeIndex = index;
                        syncBounds();
                }
                if (!anchor.matches(row1,col1) || !anchorEnd.matches(row2,col2)) {
                        anchor.setPosition(row1,col1);
                        anchorEnd.setPosition(row2,col2);
                        notifyModified();
                }
        }

        
        /**
         * Does nothing when all three are unchanged. Setting any flag empties the cell ranges but
         * leaves objects; clearing all flags keeps the ranges.
         */
        public void setFlags(boolean rows, boolean cols, boolean all) {
                if ((rowsSelected != rows) || (colsSelected != cols) ||
                    (allSelected != all)) {
                        if (rows || cols || all) {
                                resetBase();
                        }
                        rowsSelected = rows;
                        colsSelected = cols;
                        allSelected = all;
                        notifyModified();
                }
        }
     
        /**
         * clear runs first, so objects, flags and the active cell go too; list must have an
         * element 0, whose range becomes current, and its top-left serves as anchor and anchor
         * end.
         */
        public void setRanges(int count, CellRange[] list) {
                
                clear();
                super.insertRanges(count, list);
                rangeIndex = 0;
                topLeft.setPosition(list[0].getRow1(), list[0].getCol1());
                bottomRight.setPosition(list[0].getRow2(), list[0].getCol2());
                
                anchor.assign(topLeft);
                anchorEnd.assign(topLeft); 
                updateSelection();
        }
        
        
        /**
         * Replaces the selection with the one cell (row, col) as corners, anchor and anchor end.
         */
        public void setSelectionFromPoint(int row, int col) {
                replaceSelection(row, col, row, col, row, col, row, col);
        }

        /**
         * Clears cells, flags and the active cell first, so the object becomes the only selection.
         */
        public void selectObject(GRObject object) {
                clear();
                addObject(object);
        }
        
        public boolean containsObject(GRObject object) {
                ObjectNode node = objectHead;

                // Identity comparison, so an equal but distinct object is not found.
                while(node != null) {
                        if (node.object == object) {
                                return true;
                        }
                        node = node.next;
                }
                return false;
        }

        /**
         * Restarts the shared cursor at the head.
         */
        public GRObject firstObject() {
                objectCursor = objectHead;
                return objectCursor != null ? objectCursor.object
                        : null;
        }

        /**
         * Needs a cursor from firstObject that has not yet run off the end, as it reads
         * objectCursor.next directly; nextSelectedObject checks for that.
         */
        public GRObject nextObject() {
                objectCursor = objectCursor.next;
                return objectCursor != null ? objectCursor.object
                        : null;
        }

        /**
         * Zero-based; an index past the end gives null, and the shared cursor is left at the
         * result.
         */
        public GRObject getObject(int index) {
                GRObject object = firstObject();
                while (index-- > 0 && object != null) {
                        object = nextObject();
                }
                return object;
        }
        
        public int countObjects() {
                int count=0;
                ObjectNode node = objectHead;
                while(node!=null) {
                        count++;
                        node = node.next;
                }
                return count;
        }
        
        /**
         * Moves the bottom-right corner to (row, col) on each axis unless that axis already spans
         * its full extent, then updates the range. Example: corners (2,1) and (5,3) with (9,7)
         * become (2,1) and (9,7); corners (2,0) and (5,32767) become (2,0) and (9,32767), keeping
         * all columns.
         */
        public void setMaxBounds(int row, int col) {
                boolean update = false;
                if ((topLeft.getCol() != 0 || bottomRight.getCol() != 32767) &&
                         bottomRight.getCol() != col) {
                        bottomRight.setCol(col);
                        update=true;
                }
                if ((topLeft.getRow() != 0 || bottomRight.getRow() != 1073741823) &&
                         bottomRight.getRow() != row) {
                        bottomRight.setRow(row);
                        update=true;
                }
                if (update) {
                        updateSelection();
                }
        }
        
        /**
         * With other than one range, clears everything and builds a new range through
         * setSelection. With exactly one range, that range is reused: flags and objects are
         * dropped, fullRowSelect widens a one-row selection, and updateSelection runs only if
         * something changed, so repeating the same call does not notify the view.
         */
        public void replaceSelection(int topRow, int leftCol, int bottomRow, int rightCol, 
                                     int startRow, int startCol, int endRow, int endCol) {
                
                if (size() != 1) {
            
                        clear();
                        setSelection(topRow, leftCol, bottomRow, rightCol, 
                                     startRow, startCol, endRow, endCol);
                } else {
                        // | rather than || so both resets always run.
                        boolean update = (resetFlags() | clearObjects());
                        
                        if (view != null && view.fullRowSelect && topRow == bottomRow) {
                                leftCol = 0;
                                rightCol = 32767;
                        }
                        
                        // All four points are compared against the widened values, so the call
                        // counts as unchanged only when corners, anchor and anchor end all match.
                        if (!topLeft.matches(topRow, leftCol) ||
                            !bottomRight.matches(bottomRow,rightCol) ||
                            !anchor.matches(startRow, startCol) ||
                            !anchorEnd.matches(endRow, endCol)) {
                                topLeft.setPosition(topRow, leftCol);
                                bottomRight.setPosition(bottomRow, rightCol);
                                anchor.setPosition(startRow, startCol);
                                anchorEnd.setPosition(endRow, endCol);
                                update = true;
                        }
                                
                        if (update) {
                                updateSelection();
                        }
                }
        }

        /**
         * Reads the range at rangeIndex, the one setSelection, setRangeAt and advanceActiveCell
         * make current.
         */
        public CellRange currentRange() {
                return rangeAt(rangeIndex);
        }
        
        /**
         * Sends modified(256, 0) to the view's listener; without a view or listener nothing
         * happens.
         */
        public void notifyModified() {
                BookListener listener = getView();
                if (listener != null) {
                        listener.modified(256, 0);
                }
        }

        public boolean isAllSelected() {
                return allSelected;
        }
                
        public boolean isColsSelected() {
                return colsSelected;
        }
        
        public boolean isRowsSelected() {
                return rowsSelected;
        }

        /**
         * null without a view.
         */
        public BookListener getView() {
                return (view != null ? view.listener : null);
        }
        // The names other classes use for the members above.

        /** The rows' format applies: whole rows are selected. */
        public boolean hasRowFormat() {
                // allSelected excludes it; hasSheetFormat reports that case.
                return rowsSelected && !allSelected;
        }

        public boolean hasColFormat() {
                return colsSelected && !allSelected;
        }

        public boolean hasSheetFormat() {
                return allSelected;
        }

        public void setRowHeaderSelected(boolean selected) {
                setColsSelected(selected);
        }

        public void setTopLeftHeaderSelected(boolean selected) {
                setRowsSelected(selected);
        }

        /** 1 while objects are selected, 0 while cells are. */
        public int getMode() {
                return objectHead != null ? 1 : 0;
        }

        public int rangeCount() {
                return getRangeCount();
        }

        public boolean hasRanges() {
                return getRangeCount() > 0;
        }

        /**
         * Returns this model itself, so changes made through the result change the selection.
         */
        public NameExpression getRangeList() {
                return this;
        }

        public int getObjectCount() {
                return countObjects();
        }

        public GRObject firstSelectedObject() {
                return firstObject();
        }

        public GRObject nextSelectedObject() {
                // Returns null when no traversal was started, instead of reading a missing cursor.
                return objectCursor == null ? null : nextObject();
        }

        public boolean contains(GRObject object) {
                return containsObject(object);
        }

        public void add(GRObject object) {
                addObject(object);
        }

        public void select(GRObject object) {
                selectObject(object);
        }

        /** Selects the single cell row, col. */
        public void select(int row, int col) {
                // Appends a one-cell range through setSelection, so earlier ranges stay; the
                // eight-argument select replaces instead.
                setSelection(row, col, row, col, row, col, row, col);
        }

        public void select(int topRow, int leftCol, int bottomRow, int rightCol, int anchorRow, int anchorCol,
                           int anchorEndRow, int anchorEndCol) {
                replaceSelection(topRow, leftCol, bottomRow, rightCol, anchorRow, anchorCol, anchorEndRow, anchorEndCol);
        }

        /** The selected ranges as text, such as A1:B2,C3. */
        public TextBuffer format(BasicLocaleInfo info) {
                return toText(info);
        }

        /**
         * isInstance also matches subclasses of type.
         */
        private boolean hasSelected(Class type) {
                for (ObjectNode node = objectHead; node != null; node = node.next) {
                        if (type.isInstance(node.object)) {
                                return true;
                        }
                }
                return false;
        }

        public boolean isTextBoxSelected() {
                return hasSelected(TextObject.class);
        }

        public boolean hasTextObjectSelected() {
                return isTextBoxSelected();
        }

        public boolean isPictureSelected() {
                return hasSelected(ImageObject.class);
        }

        public boolean isShapeSelected() {
                // Three drawing kinds count as shapes; each check scans the whole list.
                return hasSelected(DrawingShape.class) || hasSelected(GRRectangle.class) || hasSelected(LineObject.class);
        }

        public boolean hasShapeSelected() {
                return isShapeSelected();
        }

        public boolean hasControlSelected() {
                // Any selected TextObject makes this false, even when a ControlBase is also
                // selected.
                return hasSelected(ControlBase.class) && !isTextBoxSelected();
        }
}
