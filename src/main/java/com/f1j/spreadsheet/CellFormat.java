package com.f1j.spreadsheet;

import com.f1j.paint.BorderPainter;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.Palette;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

/**
 * Holds one value per cell attribute plus a "Set" flag for it. Loaders compare every cell they
 * visit and leave an attribute defined only where all cells agree. Writers copy only defined
 * attributes into each cell format, so undefined ones keep the cell's existing value.
 */
public class CellFormat extends FormatImpl
{
    /**
     * Border value indicating that no border is defined.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderNone = 0;

    /**
     * Border value indicating a thin single-line border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderThin = 1;

    /**
     * Border value indicating a medium-width single-line border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderMedium = 2;

    /**
     * Border value indicating a dashed border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderDashed = 3;

    /**
     * Border value indicating a dotted border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderDotted = 4;

    /**
     * Border value indicating a thick single-line border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderThick = 5;

    /**
     * Border value indicating a double-line border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderDouble = 6;

    /**
     * Border value indicating a hairline single-line border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderHair = 7;

    /**
     * Border value indicating a medium-width dashed border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderMediumDash = 8;

    /**
     * Border value indicating a thin dashed-dotted border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderDashDot = 9;

    /**
     * Border value indicating a medium-width dashed-dotted border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderMediumDashDot = 10;

    /**
     * Border value indicating a thin dash-dot-dot border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderDashDotDot = 11;

    /**
     * Border value indicating a medium-width dash-dot-dot border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderMediumDashDotDot = 12;

    /**
     * Border value indicating a slanted medium-width dashed-dotted border.
     * @advanced
     * @category Formatting
     */
    public final static short eBorderSlantedDashDot = 13;
    /**
     * getMask accepts style values from 0 up to this value.
     */
    public final static short eBorderLast = eBorderSlantedDashDot; // last border type value
    /**
     * Attribute IDs used by isUndefined and setUndefined. IDs not listed here are handled by
     * FormatImpl. Diagonal up and down share one style flag and one color flag.
     */
    public final static short eMergeCells = 34;
    public final static short eValidationRule = 18;
    public final static short eValidationText = 19;
    public final static short eTopBorder = 20;
    public final static short eLeftBorder = 21;
    public final static short eBottomBorder = 22;
    public final static short eRightBorder = 23;
    public final static short eVerticalInsideBorder = 24;
    public final static short eHorizontalInsideBorder = 25;
    public final static short eDiagonalUpBorder = 35;
    public final static short eDiagonalDownBorder = 36;
    public final static short eTopBorderColor = 26;
    public final static short eLeftBorderColor = 27;
    public final static short eBottomBorderColor = 28;
    public final static short eRightBorderColor = 29;
    public final static short eVerticalInsideBorderColor = 30;
    public final static short eHorizontalInsideBorderColor = 31;
    public final static short eDiagonalUpBorderColor = 37;
    public final static short eDiagonalDownBorderColor = 38;
    public final static short eHidden = 32;
    public final static short eLocked = 33;

    boolean mergeCells;
    CachedRange validationRule;
    String validationText;
    short topBorder;
    short leftBorder;
    short bottomBorder;
    short rightBorder;
    short verticalInsideBorder;
    short horizontalInsideBorder;
    short diagonalBorder;
    int topBorderColor;
    int leftBorderColor;
    int bottomBorderColor;
    int rightBorderColor;
    int verticalInsideBorderColor;
    int horizontalInsideBorderColor;
    int diagonalBorderColor;
    boolean diagonalUpBorder;
    boolean diagonalDownBorder;
    boolean hidden;
    boolean locked;
    /**
     * A flag is true when the matching value applies: it was set explicitly, or all loaded cells
     * agree on it.
     */
    boolean mergeCellsSet;
    boolean validationRuleSet;
    boolean validationTextSet;
    boolean topBorderSet;
    boolean leftBorderSet;
    boolean bottomBorderSet;
    boolean rightBorderSet;
    boolean verticalInsideBorderSet;
    boolean horizontalInsideBorderSet;
    boolean diagonalBorderSet;
    boolean topBorderColorSet;
    boolean leftBorderColorSet;
    boolean bottomBorderColorSet;
    boolean rightBorderColorSet;
    boolean verticalInsideBorderColorSet;
    boolean horizontalInsideBorderColorSet;
    boolean diagonalBorderColorSet;
    boolean hiddenSet;
    boolean lockedSet;
    BookImpl book;
    SheetImpl sheet;
    int baseRow;
    int baseCol;
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    int currentRow;
    int currentCol;
    RowData rowBlocks;
    FormulaCell2 currentCell;
    CellFormat2 currentXf;
    Font2 pendingAttributes;
    FormulaCell pendingValidation;
    int validationArg1;
    int validationArg2;
    /**
     * Palette indexes of the border colors. values2Indexes fills them from the colors, and
     * indexes2Values does the reverse.
     */
    int topBorderColorIndex;
    int leftBorderColorIndex;
    int bottomBorderColorIndex;
    int rightBorderColorIndex;
    int verticalInsideBorderColorIndex;
    int horizontalInsideBorderColorIndex;
    int diagonalBorderColorIndex;
    /**
     * These three gate whole groups in applyCell: validation, borders and protection are written
     * only when their flag is true.
     */
    boolean hasValidation;
    boolean bordersChanged;
    boolean protectionChanged;
    /**
     * Passed to calculateRange and calculate; it is computed in values2Indexes.
     */
    boolean mergeOrProtectionSet;
    /**
     * Zero during normal writes. A nonzero value turns applyCell into edge clearing only, see
     * applyCell.
     */
    int pendingBorderEdge;

    /**
     * Compares font attributes only. Alignment, borders and the other attributes do not split a
     * text run.
     */
    private static boolean sameFont(CellFormat cf1, CellFormat cf2)
    {
        return cf1.getFontName().equals(cf2.getFontName())
                && cf1.getFontColor() == cf2.getFontColor()
                && cf1.getFontSize() == cf2.getFontSize()
                && cf1.isFontBold() == cf2.isFontBold()
                && cf1.isFontItalic() == cf2.isFontItalic()
                && cf1.isFontOutline() == cf2.isFontOutline()
                && cf1.isFontShadow() == cf2.isFontShadow()
                && cf1.isFontStrikeout() == cf2.isFontStrikeout()
                && cf1.isFontUnderline() == cf2.isFontUnderline();
    }

    /**
     * Gets the text formats of the selected text, one entry for each position at which the font changes,
     * or null if there is no text selection.
     */
    public static CellFormat[] getTextFormats(ActionHandler ah, int maxCol)
    {
        // A negative maxCol means there is no text, and null is returned before the selection is
        // touched.
        if(maxCol < 0)
        {
            return null;
        }

        ah.reset();
        SelectionModel sel = ah.selection;
        Sheet sheet = sel.view.sheet;
        int row = -1;
        int col = -1;
        int savedStart = sel.activeRow;
        int savedEnd = sel.activeCol;
        int firstRow;
        int firstCol;

        // On a valid text selection, firstRow and firstCol hold the start and end character
        // positions. When validateSheet returns 0, the whole text from 0 to maxCol is used. In any
        // other case the result is null.
        if(sel.isValid(sheet))
        {
            firstRow = sel.activeRow;
            firstCol = sel.activeCol;
        }
        else if(sel.validateSheet(sheet) == 0)
        {
            firstRow = 0;
            firstCol = maxCol;
        }
        else
        {
            return null;
        }

        CellFormat[] rc = new CellFormat[1];
        // Setting activeRow and activeCol to the same position makes each CellFormat read the font
        // of a one-character selection. The saved values are restored before returning.
        sel.activeCol = firstRow;
        sel.activeRow = firstRow;
        rc[0] = new CellFormat(ah);

        // The array grows by one slot per font change. Example: selected text 3 to 7 with a font
        // change at 5 gives two formats, one for position 3 and one for position 5.
        for(int i = firstRow + 1; i <= firstCol; i++)
        {
            sel.activeCol = i;
            sel.activeRow = i;
            CellFormat cf = new CellFormat(ah);

            if(!sameFont(cf, rc[rc.length - 1]))
            {
                CellFormat[] temp = new CellFormat[rc.length + 1];

                for(int j = 0; j < rc.length; j++)
                {
                    temp[j] = rc[j];
                }

                temp[rc.length] = cf;
                rc = temp;
            }
        }

        // Restoring the selection is needed because each CellFormat(ah) call reads the selection's
        // active positions.
        sel.activeRow = savedStart;
        sel.activeCol = savedEnd;
        return rc;
    }

    /**
     * Gets the positions in the selected text at which the font changes.
     * The first entry is the start of the text.
     */
    public static int[] getTextFormatPositions(ActionHandler ah, int maxCol)
    {
        if(maxCol < 0)
        {
            return null;
        }

        ah.reset();
        SelectionModel sel = ah.selection;
        Sheet sheet = sel.view.sheet;
        int row = -1;
        int col = -1;
        int savedStart = sel.activeRow;
        int savedEnd = sel.activeCol;
        int firstRow;
        int firstCol;

        if(sel.isValid(sheet))
        {
            firstRow = sel.activeRow;
            firstCol = sel.activeCol;
        }
        else if(sel.validateSheet(sheet) == 0)
        {
            firstRow = 0;
            firstCol = maxCol;
        }
        else
        {
            return null;
        }

        // The result matches getTextFormats entry for entry: for selection 3 to 7 with a change at
        // 5 it returns 3 and 5.
        int[] rc = new int[1];
        sel.activeCol = firstRow;
        sel.activeRow = firstRow;

        CellFormat current = new CellFormat(ah);
        rc[0] = firstRow;

        for(int i = firstRow + 1; i <= firstCol; i++)
        {
            sel.activeCol = i;
            sel.activeRow = i;
            CellFormat cf = new CellFormat(ah);

            // only the font attributes are compared
            if(!sameFont(current, cf))
            {
                int[] temp = new int[rc.length + 1];

                for(int j = 0; j < rc.length; j++)
                {
                    temp[j] = rc[j];
                }

                temp[rc.length] = i;
                current = cf;
                rc = temp;
            }
        }

        sel.activeRow = savedStart;
        sel.activeCol = savedEnd;
        return rc;
    }

    /**
     * Creates a CellFormat object from the current selection.
     * @param ah The action handler containing the selection to format.
     * @category Initialization
     */
    public CellFormat(ActionHandler ah)
    {
        // Loads the formats of the current selection, as getCellFormats(ActionHandler) does.
        getCellFormats(ah);
    }

    /**
     * Creates a CellFormat object from a range of cells on the specified Sheet.
     * @param sheetImpl The Sheet to obtain the cell formats from.
     * @param firstRow The first row of the range
     * @param firstCol The first column of the range
     * @param lastRow The last row of the range
     * @param lastCol The last column of the range
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public CellFormat(SheetImpl sheetImpl, int firstRow, int firstCol, int lastRow, int lastCol)
            throws F1Exception
    {
        getCellFormats(sheetImpl, firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Creates a CellFormat object from a range of cells on the specified Book.
     * @param book The Book to obtain the cell formats from.
     * @param firstSheet The first sheet of the range
     * @param firstRow The first row of the range
     * @param firstCol The first column of the range
     * @param lastSheet The last sheet of the range
     * @param lastRow The last row of the range
     * @param lastCol The last column of the range
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public CellFormat(BookImpl book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol)
            throws F1Exception
    {
        getCellFormats(book, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
    }

    /**
     * Constructor
     * @category Initialization
     */
    public CellFormat()
    {
    }

    /**
     * Only book is set. Sheet-based work needs setSheet or one of the loaders first.
     */
    public CellFormat(BookImpl book)
    {
        this.book = book;
    }

    // getters and setters -----------------------------------------------------------------------

    /**
     * Gets the bottom border style.
     * @return The bottom border style.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getBottomBorder()
    {
        return bottomBorder;
    }

    /**
     * Gets the bottom border color.
     * @return The bottom border color.
     * @category Formatting
     */
    public int getBottomBorderColor()
    {
        return bottomBorderColor;
    }

    /**
     * Gets the formats of a cell range from a Sheet.
     * @param sheetImpl The Sheet the cell range is on.
     * @param firstRow The first row of the cell range.
     * @param firstCol The first column of the cell range.
     * @param lastRow The last row of the cell range.
     * @param lastCol The last column of the cell range.
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public void getCellFormats(Sheet sheetImpl, int firstRow, int firstCol, int lastRow, int lastCol) throws
            F1Exception
    {
        // The casts require the implementation classes, and any other Sheet or Book fails with
        // ClassCastException.
        cellRangeOps.loadSheetRange((SheetImpl) sheetImpl, firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Gets the formats of a cell range from a Book, spanning from one sheet to another.
     * This Book need not be the same as the Book which was used as a constructor argument.
     * @param book The Book the cell range is on.
     * @param firstSheet The first sheet of the cell range.
     * @param firstRow The first row of the cell range.
     * @param firstCol The first column of the cell range.
     * @param lastSheet The last sheet of the cell range.
     * @param lastRow The last row of the cell range.
     * @param lastCol The last column of the cell range.
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public void getCellFormats(Book book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
                               int lastCol) throws F1Exception
    {
        cellRangeOps.loadBookRange((BookImpl) book, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
    }

    /**
     * Gets formatting information from a selection.
     * @param ah ActionHandler that contains the current selection.
     * @category Initialization
     * @see #setCellFormats(ActionHandler)
     */
    public void getCellFormats(ActionHandler ah)
    {
        cellRangeOps.loadFromSource(ah);
    }

    /**
     * Gets formatting information from a cell range, using <var>baseRow</var>, <var>baseCol</var>
     * as the cell whose attributes are loaded first.
     * @param firstRow The first row of the range.
     * @param firstCol The first column of the range.
     * @param lastRow The last row of the range.
     * @param lastCol The last column of the range.
     * @param baseRow The row to base all attributes on.
     * @param baseCol The column to base all attributes on.
     * @param firstTme True if this is the first range being read.
     * @category Initialization
     */
    public void getCellFormats(int firstRow, int firstCol, int lastRow, int lastCol, int baseRow, int baseCol,
                               boolean firstTme)
    {
        cellRangeOps.applyCells(firstRow, firstCol, lastRow, lastCol, baseRow, baseCol, firstTme);
    }

    /**
     * Gets the diagonal border style.
     * @return The diagonal border style.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getDiagonalBorder()
    {
        return diagonalBorder;
    }

    /**
     * Gets the diagonal border color.
     * @return The diagonal border color.
     * @category Formatting
     */
    public int getDiagonalBorderColor()
    {
        return diagonalBorderColor;
    }

    /**
     * getGroup and getPalette need book. It is null after the no-argument constructor until
     * setSheet or a load sets it.
     */
    public Group getGroup()
    {
        return book.getGroup();
    }

    /**
     * Gets the style of the border used between horizontal cells.
     * @return The style of the border used between horizontal cells.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getHorizontalInsideBorder()
    {
        return horizontalInsideBorder;
    }

    /**
     * Gets the horizontal inside border color.
     * @return The horizontal inside border color.
     * @category Formatting
     */
    public int getHorizontalInsideBorderColor()
    {
        return horizontalInsideBorderColor;
    }

    /**
     * Gets the left border style.
     * @return The left border style.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getLeftBorder()
    {
        return leftBorder;
    }

    /**
     * Gets the left border color.
     * @return The left border color.
     * @category Formatting
     */
    public int getLeftBorderColor()
    {
        return leftBorderColor;
    }

    public Palette getPalette()
    {
        return book.getPalette();
    }

    /**
     * Gets the right border style.
     * @return The right border style.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getRightBorder()
    {
        return rightBorder;
    }

    /**
     * Gets the right border color.
     * @return The right border color.
     * @category Formatting
     */
    public int getRightBorderColor()
    {
        return rightBorderColor;
    }

    /**
     * Gets the top border style.
     * @return The top border style.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getTopBorder()
    {
        return topBorder;
    }

    /**
     * Gets the top border color.
     * @category Formatting
     */
    public int getTopBorderColor()
    {
        return topBorderColor;
    }

    /**
     * Gets the validation rule string.
     * @return The data validation formula string.
     * @category Miscellaneous
     */
    public String getValidationRule()
    {
        // Returns null when no rule is held. Otherwise the rule is unparsed with the stored row
        // and column.
        return (validationRule == null) ? null :
                FormulaCell.unparseFormula(book, validationRule, validationArg1, validationArg2,
                                           getGroup().getBasicLocaleInfo(0x20000000));
    }

    /**
     * Gets the validation rule string in the current user's locale.
     * @return The data validation formula string.
     * @category Miscellaneous
     */
    public String getValidationRuleLocal()
    {
        return (validationRule == null) ? null :
                FormulaCell.unparseFormula(book, validationRule, validationArg1, validationArg2,
                                           getGroup().getBasicLocaleInfo());
    }

    /**
     * Gets the text of the validation message displayed when invalid data entry is made.
     * @return The text of the validation message to be displayed when an invalid entry is made.
     * @category Miscellaneous
     * @see #getValidationRule()
     * @see #setValidationRule(Book, String, int, int)
     * @see #setValidationText(String)
     */
    public String getValidationText()
    {
        return validationText;
    }

    /**
     * Gets the style of the border used between vertical cells.
     * @return The style of the border used between vertical cells.
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public short getVerticalInsideBorder()
    {
        return verticalInsideBorder;
    }

    /**
     * Gets the vertical inside border color.
     * @return The vertical inside border color.
     * @category Formatting
     */
    public int getVerticalInsideBorderColor()
    {
        return verticalInsideBorderColor;
    }

    /**
     * Runs at the end of each load, turning the loaded palette indexes into colors.
     */
    public void indexes2Values()
    {
        super.indexes2Values();
        topBorderColor = getPaletteColor(topBorderColorIndex);
        leftBorderColor = getPaletteColor(leftBorderColorIndex);
        bottomBorderColor = getPaletteColor(bottomBorderColorIndex);
        rightBorderColor = getPaletteColor(rightBorderColorIndex);
        verticalInsideBorderColor = getPaletteColor(verticalInsideBorderColorIndex);
        horizontalInsideBorderColor = getPaletteColor(horizontalInsideBorderColorIndex);
        diagonalBorderColor = getPaletteColor(diagonalBorderColorIndex);
    }

    /**
     * Clears the changed flags so that a fresh load does not write groups left from earlier use.
     */
    public void init()
    {
        super.init();
        protectionChanged = false;
        bordersChanged = false;
        hasValidation = false;
    }

    public boolean isDiagonalDownBorder()
    {
        return diagonalDownBorder;
    }

    public boolean isDiagonalUpBorder()
    {
        return diagonalUpBorder;
    }

    /**
     * Gets the hidden formatting attribute of a cell.
     * @return True if the cell is hidden.
     * @category Formatting
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Gets the locked formatting attribute of a cell.
     * @return True if the cell is locked.
     * @category Formatting
     */
    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Gets whether cells in a range will be merged or not.
     * @return True if cells in the range will be merged; False if not
     * @category Alignment
     * @see #setMergeCells(boolean)
     */
    public boolean isMergeCells()
    {
        return mergeCells;
    }

    /**
     * Returns true if the attribute <var>attrID</var> is not defined.
     * @param attrID ID of the selected attribute to check.
     * @category Cell Attributes
     */
    public boolean isUndefined(short attrID) throws F1Exception
    {
        boolean rc;

        // The switch reads "Set" flags, and the result is their negation.
        switch(attrID)
        {
            case eValidationRule:
                rc = this.validationRuleSet;
                break;
            case eValidationText:
                rc = this.validationTextSet;
                break;
            case eTopBorder:
                rc = this.topBorderSet;
                break;
            case eLeftBorder:
                rc = this.leftBorderSet;
                break;
            case eBottomBorder:
                rc = this.bottomBorderSet;
                break;
            case eRightBorder:
                rc = this.rightBorderSet;
                break;
            case eVerticalInsideBorder:
                rc = this.verticalInsideBorderSet;
                break;
            case eHorizontalInsideBorder:
                rc = this.horizontalInsideBorderSet;
                break;
            case eTopBorderColor:
                rc = this.topBorderColorSet;
                break;
            case eLeftBorderColor:
                rc = this.leftBorderColorSet;
                break;
            case eBottomBorderColor:
                rc = this.bottomBorderColorSet;
                break;
            case eRightBorderColor:
                rc = this.rightBorderColorSet;
                break;
            case eVerticalInsideBorderColor:
                rc = this.verticalInsideBorderColorSet;
                break;
            case eHorizontalInsideBorderColor:
                rc = this.horizontalInsideBorderColorSet;
                break;
            case eHidden:
                rc = this.hiddenSet;
                break;
            case eLocked:
                rc = this.lockedSet;
                break;
            case eMergeCells:
                rc = this.mergeCellsSet;
                break;
            // Both diagonal directions answer from the same flag, so they can never differ in
            // definedness.
            case eDiagonalUpBorder:
            case eDiagonalDownBorder:
                rc = this.diagonalBorderSet;
                break;
            case eDiagonalUpBorderColor:
            case eDiagonalDownBorderColor:
                rc = this.diagonalBorderColorSet;
                break;
            default:
                return super.isUndefined(attrID);
        }

        return !rc;
    }

    /**
     * Combines two CellFormat objects.
     * @category Miscellaneous
     */
    public void combine(CellFormat other)
    {
        // Any exception ends the combine silently. Attributes after the failing one are then left
        // as they were.
        try
        {
            super.copyDefinedFrom(other);

            if(!other.isUndefined(eMergeCells))
            {
                setMergeCells(other.isMergeCells());
            }

            // Copied field by field because the setter parses a string. The CachedRange reference
            // is shared, not copied.
            if(!other.isUndefined(eValidationRule))
            {
                this.validationRule = other.validationRule;
                this.validationArg1 = other.validationArg1;
                this.validationArg2 = other.validationArg2;
                this.hasValidation = true;
                this.validationRuleSet = true;
            }

            if(!other.isUndefined(eValidationText))
            {
                setValidationText(other.getValidationText());
            }

            if(!other.isUndefined(eTopBorder))
            {
                setTopBorder(other.getTopBorder());
            }

            if(!other.isUndefined(eLeftBorder))
            {
                setLeftBorder(other.getLeftBorder());
            }

            if(!other.isUndefined(eBottomBorder))
            {
                setBottomBorder(other.getBottomBorder());
            }

            if(!other.isUndefined(eRightBorder))
            {
                setRightBorder(other.getRightBorder());
            }

            if(!other.isUndefined(eVerticalInsideBorder))
            {
                setVerticalInsideBorder(other.getVerticalInsideBorder());
            }

            if(!other.isUndefined(eHorizontalInsideBorder))
            {
                setHorizontalInsideBorder(other.getHorizontalInsideBorder());
            }

            if(!other.isUndefined(eDiagonalUpBorder))
            {
                setDiagonalUpBorder(other.isDiagonalUpBorder());
            }

            if(!other.isUndefined(eDiagonalDownBorder))
            {
                setDiagonalDownBorder(other.isDiagonalDownBorder());
            }

            if(!other.isUndefined(eTopBorderColor))
            {
                setTopBorderColor(other.getTopBorderColor());
            }

            if(!other.isUndefined(eLeftBorderColor))
            {
                setLeftBorderColor(other.getLeftBorderColor());
            }

            if(!other.isUndefined(eBottomBorderColor))
            {
                setBottomBorderColor(other.getBottomBorderColor());
            }

            if(!other.isUndefined(eRightBorderColor))
            {
                setRightBorderColor(other.getRightBorderColor());
            }

            if(!other.isUndefined(eVerticalInsideBorderColor))
            {
                setVerticalInsideBorderColor(other.getVerticalInsideBorderColor());
            }

            if(!other.isUndefined(eHorizontalInsideBorderColor))
            {
                setHorizontalInsideBorderColor(other.getHorizontalInsideBorderColor());
            }

            // Both diagonal color IDs map to the one diagonal color field, so either branch writes
            // the same value.
            if(!other.isUndefined(eDiagonalUpBorderColor))
            {
                setDiagonalBorderColor(other.getDiagonalBorderColor());
            }

            if(!other.isUndefined(eDiagonalDownBorderColor))
            {
                setDiagonalBorderColor(other.getDiagonalBorderColor());
            }

            if(!other.isUndefined(eHidden))
            {
                setHidden(other.isHidden());
            }

            if(!other.isUndefined(eLocked))
            {
                setLocked(other.isLocked());
            }
        }
        catch(Exception bogus)
        {
        }
    }

    /**
     * Returns 0 if this format has the same attributes as <var>other</var>, 1 otherwise.
     * @param other CellFormat to compare against.
     * @category Miscellaneous
     */
    public int compare(Obj other, CopyInfo copyInfo)
    {
        // Any exception, including a ClassCastException for a non-CellFormat, makes the result 1.
        try
        {
            if(super.compare(other, copyInfo) != 0)
            {
                return 1;
            }

            CellFormat otherCellFormat = (CellFormat) other;
            // Defined flags must match first. Values are then compared only where defined. The
            // validation rule is compared by reference together with its stored row and column.
            return
                    (isUndefined(eMergeCells) != otherCellFormat.isUndefined(eMergeCells))
                            || (isUndefined(eValidationRule) != otherCellFormat.isUndefined(eValidationRule))
                            || (isUndefined(eValidationText) != otherCellFormat.isUndefined(eValidationText))
                            || (isUndefined(eTopBorder) != otherCellFormat.isUndefined(eTopBorder))
                            || (isUndefined(eLeftBorder) != otherCellFormat.isUndefined(eLeftBorder))
                            || (isUndefined(eBottomBorder) != otherCellFormat.isUndefined(eBottomBorder))
                            || (isUndefined(eRightBorder) != otherCellFormat.isUndefined(eRightBorder))
                            || (isUndefined(eVerticalInsideBorder) != otherCellFormat.isUndefined(
                            eVerticalInsideBorder))
                            || (isUndefined(eHorizontalInsideBorder) != otherCellFormat.isUndefined(
                            eHorizontalInsideBorder))
                            || (isUndefined(eDiagonalUpBorder) != otherCellFormat.isUndefined(eDiagonalUpBorder))
                            || (isUndefined(eDiagonalDownBorder) != otherCellFormat.isUndefined(eDiagonalDownBorder))
                            || (isUndefined(eTopBorderColor) != otherCellFormat.isUndefined(eTopBorderColor))
                            || (isUndefined(eLeftBorderColor) != otherCellFormat.isUndefined(eLeftBorderColor))
                            || (isUndefined(eBottomBorderColor) != otherCellFormat.isUndefined(eBottomBorderColor))
                            || (isUndefined(eRightBorderColor) != otherCellFormat.isUndefined(eRightBorderColor))
                            || (isUndefined(eVerticalInsideBorderColor)
                            != otherCellFormat.isUndefined(eVerticalInsideBorderColor))
                            || (isUndefined(eHorizontalInsideBorderColor)
                            != otherCellFormat.isUndefined(eHorizontalInsideBorderColor))
                            || (isUndefined(eDiagonalUpBorderColor)
                            != otherCellFormat.isUndefined(eDiagonalUpBorderColor))
                            || (isUndefined(eDiagonalDownBorderColor)
                            != otherCellFormat.isUndefined(eDiagonalDownBorderColor))
                            || (isUndefined(eHidden) != otherCellFormat.isUndefined(eHidden))
                            || (isUndefined(eLocked) != otherCellFormat.isUndefined(eLocked))
                            || (!isUndefined(eMergeCells) && isMergeCells() != otherCellFormat.isMergeCells())
                            || (!isUndefined(eValidationRule)
                            && (validationRule != otherCellFormat.validationRule
                            || validationArg1 != otherCellFormat.validationArg1
                            || validationArg2 != otherCellFormat.validationArg2))
                            || (!isUndefined(eValidationText)
                            && (getValidationText() == null ? otherCellFormat.getValidationText() != null
                            : !getValidationText().equals(otherCellFormat.getValidationText())))
                            || (!isUndefined(eTopBorder) && getTopBorder() != otherCellFormat.getTopBorder())
                            || (!isUndefined(eLeftBorder) && getLeftBorder() != otherCellFormat.getLeftBorder())
                            || (!isUndefined(eBottomBorder)
                            && getBottomBorder() != otherCellFormat.getBottomBorder())
                            || (!isUndefined(eRightBorder)
                            && getRightBorder() != otherCellFormat.getRightBorder())
                            || (!isUndefined(eVerticalInsideBorder)
                            && getVerticalInsideBorder() != otherCellFormat.getVerticalInsideBorder())
                            || (!isUndefined(eHorizontalInsideBorder)
                            && getHorizontalInsideBorder() != otherCellFormat.getHorizontalInsideBorder())
                            || (!isUndefined(eDiagonalDownBorder)
                            && isDiagonalDownBorder() != otherCellFormat.isDiagonalDownBorder())
                            || (!isUndefined(eDiagonalUpBorder)
                            && isDiagonalUpBorder() != otherCellFormat.isDiagonalUpBorder())
                            || (!isUndefined(eTopBorderColor) && getTopBorderColor() != otherCellFormat.getTopBorderColor())
                            || (!isUndefined(eLeftBorderColor) && getLeftBorderColor() != otherCellFormat.getLeftBorderColor())
                            || (!isUndefined(eBottomBorderColor)
                            && getBottomBorderColor() != otherCellFormat.getBottomBorderColor())
                            || (!isUndefined(eRightBorderColor)
                            && getRightBorderColor() != otherCellFormat.getRightBorderColor())
                            || (!isUndefined(eVerticalInsideBorderColor)
                            && getVerticalInsideBorderColor() != otherCellFormat.getVerticalInsideBorderColor())
                            || (!isUndefined(eHorizontalInsideBorderColor)
                            && getHorizontalInsideBorderColor() != otherCellFormat.getHorizontalInsideBorderColor())
                            || (!isUndefined(eDiagonalDownBorderColor)
                            && getDiagonalBorderColor() != otherCellFormat.getDiagonalBorderColor())
                            || (!isUndefined(eDiagonalUpBorderColor)
                            && getDiagonalBorderColor() != otherCellFormat.getDiagonalBorderColor())
                            || (!isUndefined(eHidden) && isHidden() != otherCellFormat.isHidden())
                            || (!isUndefined(eLocked) && isLocked() != otherCellFormat.isLocked()) ? 1
                            : 0;
        }
        catch(Exception ignore)
        {
        }

        return 1;
    }

    /**
     * Returns a new clone of this CellFormat object.
     * @param copyInfo CopyInfo object that holds information about the book
     * whose format is being copied.
     * @category Miscellaneous
     */
    public Obj clone(CopyInfo copyInfo) throws F1Exception
    {
        // While the copy context is busy, the clone is tied to its source book instead of this
        // one.
        CopyContext ctx = (CopyContext) copyInfo;
        BookImpl srcBook = ctx.isBusy() ? ctx.srcBook : this.book;
        CellFormat newCellFormat = new CellFormat(srcBook);
        newCellFormat.copy(this, ctx);
        return newCellFormat;
    }

    /**
     * Copies a CellFormat object.
     * @param other CellFormat to copy.
     * @param copyInfo CopyInfo object that holds information about the book
     * whose format is being copied.
     * @category Cell Attributes
     */
    public void copy(Obj other, CopyInfo copyInfo) throws F1Exception
    {
        // All flags are cleared first, so attributes undefined in other end up undefined here too
        // instead of keeping old values.
        setAllDefined(false);
        super.copy(other, copyInfo);
        CellFormat otherCellFormat = (CellFormat) other;

        if(!otherCellFormat.isUndefined(eMergeCells))
        {
            setMergeCells(otherCellFormat.isMergeCells());
        }

        if(!otherCellFormat.isUndefined(eValidationRule))
        {
            this.validationRule = otherCellFormat.validationRule;
            this.validationArg1 = otherCellFormat.validationArg1;
            this.validationArg2 = otherCellFormat.validationArg2;
            this.hasValidation = true;
            this.validationRuleSet = true;
        }

        if(!otherCellFormat.isUndefined(eValidationText))
        {
            setValidationText(otherCellFormat.getValidationText());
        }

        if(!otherCellFormat.isUndefined(eTopBorder))
        {
            setTopBorder(otherCellFormat.getTopBorder());
        }

        if(!otherCellFormat.isUndefined(eLeftBorder))
        {
            setLeftBorder(otherCellFormat.getLeftBorder());
        }

        if(!otherCellFormat.isUndefined(eBottomBorder))
        {
            setBottomBorder(otherCellFormat.getBottomBorder());
        }

        if(!otherCellFormat.isUndefined(eRightBorder))
        {
            setRightBorder(otherCellFormat.getRightBorder());
        }

        if(!otherCellFormat.isUndefined(eVerticalInsideBorder))
        {
            setVerticalInsideBorder(otherCellFormat.getVerticalInsideBorder());
        }

        if(!otherCellFormat.isUndefined(eHorizontalInsideBorder))
        {
            setHorizontalInsideBorder(otherCellFormat.getHorizontalInsideBorder());
        }

        if(!otherCellFormat.isUndefined(eDiagonalUpBorder))
        {
            setDiagonalUpBorder(otherCellFormat.isDiagonalUpBorder());
        }

        if(!otherCellFormat.isUndefined(eDiagonalDownBorder))
        {
            setDiagonalDownBorder(otherCellFormat.isDiagonalDownBorder());
        }

        if(!otherCellFormat.isUndefined(eTopBorderColor))
        {
            setTopBorderColor(otherCellFormat.getTopBorderColor());
        }

        if(!otherCellFormat.isUndefined(eLeftBorderColor))
        {
            setLeftBorderColor(otherCellFormat.getLeftBorderColor());
        }

        if(!otherCellFormat.isUndefined(eBottomBorderColor))
        {
            setBottomBorderColor(otherCellFormat.getBottomBorderColor());
        }

        if(!otherCellFormat.isUndefined(eRightBorderColor))
        {
            setRightBorderColor(otherCellFormat.getRightBorderColor());
        }

        if(!otherCellFormat.isUndefined(eVerticalInsideBorderColor))
        {
            setVerticalInsideBorderColor(otherCellFormat.getVerticalInsideBorderColor());
        }

        if(!otherCellFormat.isUndefined(eHorizontalInsideBorderColor))
        {
            setHorizontalInsideBorderColor(otherCellFormat.getHorizontalInsideBorderColor());
        }

        if(!otherCellFormat.isUndefined(eDiagonalUpBorderColor))
        {
            setDiagonalBorderColor(otherCellFormat.getDiagonalBorderColor());
        }

        if(!otherCellFormat.isUndefined(eDiagonalDownBorderColor))
        {
            setDiagonalBorderColor(otherCellFormat.getDiagonalBorderColor());
        }

        if(!otherCellFormat.isUndefined(eHidden))
        {
            setHidden(otherCellFormat.isHidden());
        }

        if(!otherCellFormat.isUndefined(eLocked))
        {
            setLocked(otherCellFormat.isLocked());
        }
    }

    /**
     * Sets the defined flag for all attributes.
     * @category Miscellaneous
     */
    public void setAllDefined(boolean value)
    {
        // Only defined flags change. hasValidation, bordersChanged and protectionChanged keep
        // their values.
        super.setAllDefined(value);
        this.mergeCellsSet = value;
        this.diagonalBorderSet = value;
        this.bottomBorderSet = value;
        this.leftBorderSet = value;
        this.topBorderSet = value;
        this.rightBorderSet = value;
        this.validationTextSet = value;
        this.validationRuleSet = value;
        this.horizontalInsideBorderColorSet = value;
        this.rightBorderColorSet = value;
        this.verticalInsideBorderColorSet = value;
        this.bottomBorderColorSet = value;
        this.leftBorderColorSet = value;
        this.topBorderColorSet = value;
        this.horizontalInsideBorderSet = value;
        this.verticalInsideBorderSet = value;
        this.diagonalBorderColorSet = value;
        this.lockedSet = value;
        this.hiddenSet = value;
    }

    /**
     * Sets the style of the bottom border using <var>bottomBorder</var>.
     * @param bottomBorder A short indicating the style of the bottom border.
     * @see #getBottomBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setBottomBorder(short bottomBorder) throws F1Exception
    {
        getMask(bottomBorder);
        this.bottomBorder = bottomBorder;
        this.bordersChanged = true;
        this.bottomBorderSet = true;
    }

    /**
     * Sets the color of the bottom border using <var>bottomBorderColor</var>.
     * @param bottomBorderColor An int indicating the color of the bottom border.
     * @see #getBottomBorderColor()
     * @category Formatting
     */
    public void setBottomBorderColor(int bottomBorderColor) throws F1Exception
    {
        // Colors are not range-checked. Any int is accepted and mapped to a palette index later by
        // values2Indexes.
        this.bottomBorderColor = bottomBorderColor;
        this.bordersChanged = true;
        this.bottomBorderColorSet = true;
    }

    /**
     * Assigns the formatting from a CellFormat object to a Book, spanning from one sheet to another.
     * @param book The Book to apply formatting to.
     * @param firstSheet The first sheet of the cell range.
     * @param firstRow The first row of the cell range.
     * @param firstCol The first column of the cell range.
     * @param lastSheet The last sheet of the cell range.
     * @param lastRow The last row of the cell range.
     * @param lastCol The last column of the cell range.
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public void setCellFormats(Book book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
                               int lastCol) throws F1Exception
    {
        cellRangeOps.writeBookRange((BookImpl) book, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
    }

    /**
     * Assigns the formatting from a CellFormat object to a Sheet.
     * @param sheet The Sheet to apply formatting to.
     * @param firstRow The first row of the range.
     * @param firstCol The first column of the range.
     * @param lastRow The last row of the range.
     * @param lastCol The last column of the range.
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public void setCellFormats(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol) throws F1Exception
    {
        cellRangeOps.writeSheetRange((SheetImpl) sheet, firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Assigns the formatting from a CellFormat object to a Sheet.
     * @param sheet Sheet to apply formatting to.
     * @param range Range within the Sheet to apply the formatting to.
     * @exception F1Exception Thrown if the range is not valid.
     * @category Initialization
     */
    public void setCellFormats(Sheet sheet, CellRange range) throws F1Exception
    {
        // This class always passes CellRange accessors in the order first row, first column, last
        // row, last column.
        cellRangeOps.writeSheetRange((SheetImpl) sheet, range.getLeft(), range.getTop(), range.getRight(),
                                     range.getBottom());
    }

    /**
     * Assigns formatting to a selection.
     * @param ah ActionHandler that contains the selection to format.
     * @category Initialization
     * @see #setCellFormats(Sheet, int, int, int, int)
     * @see #setCellFormats(Book, int, int, int, int, int, int)
     * @see #getCellFormats(ActionHandler)
     * @see #getCellFormats(int, int, int, int, int, int, boolean)
     * @see #getCellFormats(Sheet, int, int, int, int)
     * @see #getCellFormats(Book, int, int, int, int, int, int)
     */
    public void setCellFormats(ActionHandler ah) throws F1Exception
    {
        cellRangeOps.writeFromSource(ah);
    }

    /**
     * Sets the style of the diagonal border.
     * @param diagonalBorder A short indicating the style of the diagonal border.
     * @see #getDiagonalBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setDiagonalBorder(short diagonalBorder) throws F1Exception
    {
        getMask(diagonalBorder);
        this.diagonalBorder = diagonalBorder;
        this.bordersChanged = true;
        this.diagonalBorderSet = true;
    }

    /**
     * Sets the diagonal border color.
     * @param diagonalBorderColor An int indicating the diagonal border color.
     * @see #getDiagonalBorderColor()
     * @category Formatting
     */
    public void setDiagonalBorderColor(int diagonalBorderColor) throws F1Exception
    {
        this.diagonalBorderColor = diagonalBorderColor;
        this.bordersChanged = true;
        this.diagonalBorderColorSet = true;
    }

    /**
     * Sets whether the upper diagonal border is used.
     * @param diagonalUpBorder Boolean indicating whether the upper diagonal border should
     * be used.
     * @see #isDiagonalUpBorder()
     * @see #setDiagonalDownBorder(boolean)
     * @see #isDiagonalDownBorder()
     * @category Formatting
     */
    public void setDiagonalUpBorder(boolean diagonalUpBorder)
    {
        // Setting one direction marks the shared diagonal flag as defined, so the other
        // direction's current value is written too.
        this.diagonalUpBorder = diagonalUpBorder;
        this.bordersChanged = true;
        this.diagonalBorderSet = true;
    }

    /**
     * Sets whether the lower diagonal border is used.
     * @param diagonalDownBorder Boolean indicating whether the lower diagonal border
     * should be used.
     * @see #isDiagonalDownBorder()
     * @see #setDiagonalUpBorder(boolean)
     * @see #isDiagonalUpBorder()
     * @category Formatting
     */
    public void setDiagonalDownBorder(boolean diagonalDownBorder)
    {
        this.diagonalDownBorder = diagonalDownBorder;
        this.bordersChanged = true;
        this.diagonalBorderSet = true;
    }

    /**
     * Sets the pattern style. Operator and function or text pattern types are ignored.
     * @param pattern A short with the pattern style.
     * @category Fill
    */
    public void setPattern(short pattern)
    {
        // Pattern values that ClipHelper classifies as operator, function or text types are
        // ignored without an error.
        if(!ClipHelper.isOperatorType(pattern) && !ClipHelper.isFuncOrTextType(pattern))
        {
            super.setPattern(pattern);
        }
    }

    /**
     * returns a boolean indicating if applying merged cells over a range on the given action handler would cause
     * data to be lost.
     * @category Alignment
     */
    public boolean wouldMergedCellsLoseData(ActionHandler ah)
    {
        // Checked only when this format would merge. Any non-empty cell other than a range's
        // top-left cell, in any selected sheet, counts as lost data.
        if(this.hasUsedAlignment() && this.mergeCellsSet && this.mergeCells)
        {
            ah.reset();
            while(ah.nextSheet())
            {
                for(int rCount = 0; rCount < ah.selection.getRangeCount(); rCount++)
                {
                    CellRange range = ah.selection.getRange(rCount);
                    CellIterator rangeIter =
                            new CellIterator(ah.currentSheet, range.getLeft(), range.getTop(),
                                             range.getRight(), range.getBottom());

                    if(rangeIter.start())
                    {
                        do
                        {
                            // any content outside the top left cell would be lost
                            if(!rangeIter.cell.isEmpty()
                                    && (rangeIter.row != range.getLeft()
                                    || rangeIter.col != range.getTop()))
                            {
                                return true;
                            }
                        }
                        while(rangeIter.next());
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets the hidden formatting attribute.
     * @param hidden Boolean indicating whether the cell should be hidden.
     * @category Formatting
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
        // Setting hidden or locked marks protection as changed, which is what makes applyCell write
        // protection.
        this.protectionChanged = true;
        this.hiddenSet = true;
    }

    /**
     * Sets the style of the border used between horizontal cells.
     * @param horizontalInsideBorder A short indicating the style of the border used between
     * horizontal cells.
     * @see #getHorizontalInsideBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setHorizontalInsideBorder(short horizontalInsideBorder) throws F1Exception
    {
        getMask(horizontalInsideBorder);
        this.horizontalInsideBorder = horizontalInsideBorder;
        this.bordersChanged = true;
        this.horizontalInsideBorderSet = true;
    }

    /**
     * Sets the horizontal inside border color.
     * @param horizontalInsideBorderColor An int indicating the horizontal inside border color.
     * @see #getHorizontalInsideBorderColor()
     * @category Formatting
     */
    public void setHorizontalInsideBorderColor(int horizontalInsideBorderColor)
    {
        this.horizontalInsideBorderColor = horizontalInsideBorderColor;
        this.bordersChanged = true;
        this.horizontalInsideBorderColorSet = true;
    }

    /**
     * Sets the style of the left border using <var>leftBorder</var>.
     * @param leftBorder A short indicating the style of the left border.
     * @see #getLeftBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setLeftBorder(short leftBorder) throws F1Exception
    {
        getMask(leftBorder);
        this.leftBorder = leftBorder;
        this.bordersChanged = true;
        this.leftBorderSet = true;
    }

    /**
     * Sets the color of the left border using <var>leftBorderColor</var>.
     * @param leftBorderColor An int indicating the color of the left border.
     * @see #getLeftBorderColor()
     * @category Formatting
     */
    public void setLeftBorderColor(int leftBorderColor)
    {
        this.leftBorderColor = leftBorderColor;
        this.bordersChanged = true;
        this.leftBorderColorSet = true;
    }

    /**
     * Sets the locked formatting attribute. True if locked,
     * false otherwise.
     * @param locked Boolean indicating whether the cell should be locked.
     * @category Formatting
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
        this.protectionChanged = true;
        this.lockedSet = true;
    }

    /**
     * Sets whether cells in a range will be merged or not.
     * Multiple merged ranges can not overlap.
     * @param mergeCells Boolean indicating whether the cells should be merged.
     * @category Alignment
     * @see #isMergeCells()
     */
    public void setMergeCells(boolean mergeCells)
    {
        this.mergeCells = mergeCells;
        this.mergeCellsSet = true;
        // Merge is written inside the alignment block of applyCell, so alignment must count as used.
        this.setAlignmentUsed(true);
    }

    /**
     * Sets the style of the right border using <var>rightBorder</var>.
     * @param rightBorder A short indicating the style of the right border.
     * @see #getRightBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setRightBorder(short rightBorder) throws F1Exception
    {
        getMask(rightBorder);
        this.rightBorder = rightBorder;
        this.bordersChanged = true;
        this.rightBorderSet = true;
    }

    /**
     * Sets the color of the right border using <var>rightBorderColor</var>.
     * @param rightBorderColor An int indicating the color of the right border.
     * @see #getRightBorderColor()
     * @category Formatting
     */
    public void setRightBorderColor(int rightBorderColor) throws F1Exception
    {
        this.rightBorderColor = rightBorderColor;
        this.bordersChanged = true;
        this.rightBorderColorSet = true;
    }

    /**
     * Sets the style of the top border using <var>topBorder</var>.
     * @param topBorder A short indicating the style of the top border.
     * @see #getTopBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setTopBorder(short topBorder) throws F1Exception
    {
        getMask(topBorder);
        this.topBorder = topBorder;
        this.bordersChanged = true;
        this.topBorderSet = true;
    }

    /**
     * Sets the color of the top border using <var>topBorderColor</var>.
     * @param topBorderColor An int indicating the color of the top border.
     * @see #getTopBorderColor()
     * @category Formatting
     */
    public void setTopBorderColor(int topBorderColor) throws F1Exception
    {
        this.topBorderColor = topBorderColor;
        this.bordersChanged = true;
        this.topBorderColorSet = true;
    }

    /**
     * Sets the undefined flag for a specific attribute.
     * @param attrID ID of the specific attribute to set.
     * @category Cell Attributes
     */
    public void setUndefined(short attrID, boolean undefined) throws F1Exception
    {
        // Only the flag changes. The stored value and the changed flags stay as they are.
        boolean isSet = !undefined;

        switch(attrID)
        {
            case eValidationRule:
                this.validationRuleSet = isSet;
                break;
            case eValidationText:
                this.validationTextSet = isSet;
                break;
            case eTopBorder:
                this.topBorderSet = isSet;
                break;
            case eLeftBorder:
                this.leftBorderSet = isSet;
                break;
            case eBottomBorder:
                this.bottomBorderSet = isSet;
                break;
            case eRightBorder:
                this.rightBorderSet = isSet;
                break;
            case eVerticalInsideBorder:
                this.verticalInsideBorderSet = isSet;
                break;
            case eHorizontalInsideBorder:
                this.horizontalInsideBorderSet = isSet;
                break;
            case eTopBorderColor:
                this.topBorderColorSet = isSet;
                break;
            case eLeftBorderColor:
                this.leftBorderColorSet = isSet;
                break;
            case eBottomBorderColor:
                this.bottomBorderColorSet = isSet;
                break;
            case eRightBorderColor:
                this.rightBorderColorSet = isSet;
                break;
            case eVerticalInsideBorderColor:
                this.verticalInsideBorderColorSet = isSet;
                break;
            case eHorizontalInsideBorderColor:
                this.horizontalInsideBorderColorSet = isSet;
                break;
            case eDiagonalUpBorderColor:
            case eDiagonalDownBorderColor:
                this.diagonalBorderColorSet = isSet;
                break;
            case eHidden:
                this.hiddenSet = isSet;
                break;
            case eLocked:
                this.lockedSet = isSet;
                break;
            case eMergeCells:
                this.mergeCellsSet = isSet;
                break;
            case eDiagonalUpBorder:
            case eDiagonalDownBorder:
                this.diagonalBorderSet = isSet;
                break;
            default:
                super.setUndefined(attrID, undefined);
                break;
        }
    }

    /**
     * Sets the validation rule.
     * @param validationRule A validation rule string.
     * @category Miscellaneous
     * @see #getValidationRule()
     * @see #setValidationText(String)
     * @see #getValidationText()
     */
    public void setValidationRule(Book book, String validationRule, int row, int col)
            throws F1Exception
    {
        // Uses the same locale info call as getValidationRule, so a rule set here unparses with
        // the same settings.
        this.validationRule = FormulaCell.parseFormula((BookImpl) book, validationRule, row, col,
                                                       book.getGroup().getBasicLocaleInfo(0x20000000));
        // The row and column passed to parseFormula are stored so that unparsing uses the same
        // ones.
        this.validationArg1 = row;
        this.validationArg2 = col;
        this.hasValidation = true;
        this.validationRuleSet = true;
    }

    /**
     * Sets the validation rule in the user's current locale.
     * @param validationRule A validation rule string.
     * @category Miscellaneous
     * @see #getValidationRuleLocal()
     * @see #setValidationText(String)
     */
    public void setValidationRuleLocal(Book book, String validationRule, int row, int col)
            throws F1Exception
    {
        this.validationRule = FormulaCell.parseFormula((BookImpl) book, validationRule, row, col,
                                                       book.getGroup().getBasicLocaleInfo());
        this.validationArg1 = row;
        this.validationArg2 = col;
        this.hasValidation = true;
        this.validationRuleSet = true;
    }

    /**
     * Sets the text of the validation message displayed when invalid data entry is made.
     * @param newValidationText The text of the validation message to be displayed when an
     * invalid entry is made.
     * @category Miscellaneous
     * @see #getValidationRule()
     * @see #setValidationRule(Book, String, int, int)
     * @see #getValidationText()
     */
    public void setValidationText(String newValidationText)
    {
        // Null is accepted and stored as defined. Setting text also turns on validation writing.
        this.validationText = newValidationText;
        this.hasValidation = true;
        this.validationTextSet = true;
    }

    /**
     * Sets the style of the border used between vertical cells.
     * @param verticalInsideBorder A short indicating the style of the border used between
     * vertical cells.
     * @see #getVerticalInsideBorder()
     * @see #eBorderNone
     * @see #eBorderThin
     * @see #eBorderMedium
     * @see #eBorderDashed
     * @see #eBorderDotted
     * @see #eBorderThick
     * @see #eBorderDouble
     * @see #eBorderHair
     * @see #eBorderMediumDash
     * @see #eBorderDashDot
     * @see #eBorderMediumDashDot
     * @see #eBorderDashDotDot
     * @see #eBorderMediumDashDotDot
     * @see #eBorderSlantedDashDot
     * @category Formatting
     */
    public void setVerticalInsideBorder(short verticalInsideBorder) throws F1Exception
    {
        getMask(verticalInsideBorder);
        this.verticalInsideBorder = verticalInsideBorder;
        this.bordersChanged = true;
        this.verticalInsideBorderSet = true;
    }

    /**
     * Sets the vertical inside border color.
     * @param verticalInsideBorderColor An int indicating the vertical inside border color.
     * @see #getVerticalInsideBorderColor()
     * @category Formatting
     */
    public void setVerticalInsideBorderColor(int verticalInsideBorderColor) throws F1Exception
    {
        this.verticalInsideBorderColor = verticalInsideBorderColor;
        this.bordersChanged = true;
        this.verticalInsideBorderColorSet = true;
    }

    /**
     * Converts CellFormat to a string.
     * @return The string representation of CellFormat.
     * @category Miscellaneous
     */
    public String toString()
    {
        return super.toString();
    }

    public void useAllFormats()
    {
        // Forces protection, borders and validation to be written even when no setter marked them
        // as changed.
        super.useAllFormats();
        protectionChanged = true;
        bordersChanged = true;
        hasValidation = true;
    }

    public void values2Indexes() throws F1Exception
    {
        super.values2Indexes();
        // The && binds tighter than ||, so this reads as font used, or alignment used, or both
        // protection changed and hidden defined.
        mergeOrProtectionSet = hasUsedFont() || hasUsedAlignment()
                || protectionChanged && hiddenSet;

        // Colors are mapped to palette indexes, with 0 as the fallback argument, because writers
        // store only byte indexes in the xf.
        topBorderColorIndex = convertPaletteIndex(topBorderColor, 0);
        leftBorderColorIndex = convertPaletteIndex(leftBorderColor, 0);
        bottomBorderColorIndex = convertPaletteIndex(bottomBorderColor, 0);
        rightBorderColorIndex = convertPaletteIndex(rightBorderColor, 0);
        verticalInsideBorderColorIndex = convertPaletteIndex(verticalInsideBorderColor, 0);
        horizontalInsideBorderColorIndex = convertPaletteIndex(horizontalInsideBorderColor,
                                                               0);
        diagonalBorderColorIndex = convertPaletteIndex(diagonalBorderColor, 0);

        // New-index caches are cleared before a write, so the isNewIndexUnused checks in
        // internAttributes and applyCell start with no mapping from an earlier write.
        if(hasUsedFont())
        {
            book.fontList.clearNewIndexes();
        }

        if(hasValidation)
        {
            book.styleList.clearNewIndexes();
        }

        // The value format is replaced by the book's matching FormatSpec from valueFormats before
        // the xfs are written.
        if(hasDefined((short) 16))
        {
            setValueFormatRaw((FormatSpec) book.valueFormats.getEquivalent(getValueFormatObject()));
        }
    }

    // checks that a border style is within the valid range
    static void getMask(short borderStyle) throws F1Exception
    {
        // The allowed range is eBorderNone to eBorderLast, that is 0 to 13. The setters call this
        // before assigning anything, so a rejected value leaves the object unchanged.
        if((borderStyle < 0) || (borderStyle > eBorderLast))
        {
            Obj.throwF1BadArgument();
        }
    }

    //----------------------------------------------------------------------
    // attribute MISC. subroutines
    //----------------------------------------------------------------------

    public void loadFromXf(CellFormat2 xf, boolean firstTime)
    {
        currentXf = xf;

        // A first load copies every value. Later loads only narrow the defined flags, so the
        // loaded values always come from the first xf seen.
        if(firstTime)
        {
            loadAttributes();
            loadLeadingBorders();
            loadTrailingBorders();
        }
        else
        {
            clearMismatchedFlags();
        }
    }

    void loadAttributes()
    {
        // Every attribute is marked defined before loading, because this is the first cell seen.
        // Borders are loaded separately by the leading and trailing loaders.
        setAllDefined(true);
        loadFontRuns(currentXf.fill, (currentCell != null) ? currentCell.getRichText() : null);
        setAlignment(currentXf.fontSize, currentXf.rotation, currentXf.indent, currentXf.wrapped,
                     currentXf.verticalAlign);
        mergeCells = currentXf.merged;

        setPatternIndexes((short) currentXf.alignment, currentXf.fillColor, currentXf.patternColor);
        setValueFormatObject(currentXf.style);
        setValueFormatSample(currentCell);
        // The rule is stored with the current row and column, so unparseFormula later gets the
        // same position that the stored rule belongs to.
        FormulaCell cell = currentXf.protection;

        validationRule = cell.formula;
        validationArg1 = currentRow;
        validationArg2 = currentCol;
        validationText = cell.text;

        hidden = currentXf.hidden;
        locked = currentXf.locked;
    }

    void loadRangeFromCell(int currentRow, int currentCol)
    {
        // In loadFromSource the arguments are the selection's activeRow and activeCol, which are
        // the start and end of the selected text, not cell coordinates.
        setAllUsed(false);
        setAllDefined(false);
        loadFontRange(currentXf.fill, (currentCell != null) ? currentCell.getRichText() : null, currentRow,
                      currentCol);
    }

    void loadLeadingBorders()
    {
        topBorder = (short) currentXf.borders.top;
        topBorderColorIndex = currentXf.borders.topColor;
        leftBorder = (short) currentXf.borders.left;
        leftBorderColorIndex = currentXf.borders.leftColor;

        // A side set to zero on the cell itself takes the facing side of its neighbour. Row 0 and
        // column 0 have no neighbour above or to the left.
        if((topBorder == 0) && (currentRow > 0))
        {
            CellFormat2 cell = xfAt(currentRow - 1, currentCol);
            topBorder = (short) cell.borders.bottom;
            topBorderColorIndex = cell.borders.bottomColor;
        }

        if((leftBorder == 0) && (currentCol > 0))
        {
            CellFormat2 cell = xfAt(currentRow, currentCol - 1);
            leftBorder = (short) cell.borders.right;
            leftBorderColorIndex = cell.borders.rightColor;
        }

        verticalInsideBorder = 0;
        horizontalInsideBorder = 0;
        verticalInsideBorderColorIndex = 0;
        horizontalInsideBorderColorIndex = 0;

        // The assignment inside the condition also sets the flag. Inside borders are defined only
        // when the range spans more than one row or column, and they are taken from the first
        // cell's bottom or right side.
        if((horizontalInsideBorderSet = (lastRow > firstRow)))
        {
            horizontalInsideBorder = (short) currentXf.borders.bottom;
            horizontalInsideBorderColorIndex = currentXf.borders.bottomColor;
        }

        if((verticalInsideBorderSet = (lastCol > firstCol)))
        {
            verticalInsideBorder = (short) currentXf.borders.right;
            verticalInsideBorderColorIndex = currentXf.borders.rightColor;
        }
    }

    void loadTrailingBorders()
    {
        bottomBorder = (short) currentXf.borders.bottom;
        bottomBorderColorIndex = currentXf.borders.bottomColor;
        rightBorder = (short) currentXf.borders.right;
        rightBorderColorIndex = currentXf.borders.rightColor;

        // Guards the lookup of the next row or column so it never reaches past the highest row or
        // column index handled here.
        if((bottomBorder == 0) && (currentRow < SheetImpl.MAX_ROW))
        {
            CellFormat2 cell = xfAt(currentRow + 1, currentCol);
            bottomBorder = (short) cell.borders.top;
            bottomBorderColorIndex = cell.borders.topColor;
        }

        if((rightBorder == 0) && (currentCol < SheetImpl.MAX_COL))
        {
            CellFormat2 cell = xfAt(currentRow, currentCol + 1);
            rightBorder = (short) cell.borders.left;
            rightBorderColorIndex = cell.borders.leftColor;
        }

        // The diagonal belongs to the cell alone; clearMismatchedFlags compares later cells to it.
        diagonalBorder = (short) currentXf.borders.diagonal;
        diagonalUpBorder = currentXf.borders.diagonalUp;
        diagonalDownBorder = currentXf.borders.diagonalDown;
        diagonalBorderColorIndex = currentXf.borders.diagonalColor;
    }

    void clearMismatchedFlags()
    {
        mergeFontRuns(currentXf.fill, (currentCell != null) ? currentCell.getRichText() : null);
        mergeAlignment(currentXf.fontSize, currentXf.rotation, currentXf.indent, currentXf.wrapped,
                       currentXf.verticalAlign);

        if(mergeCells != currentXf.merged)
        {
            mergeCellsSet = false;
        }

        mergePattern((short) currentXf.alignment, currentXf.fillColor, currentXf.patternColor);
        mergeValueFormat(currentXf.style);

        FormulaCell cell = currentXf.protection;

        // A null on only one side counts as a mismatch. The equals check runs only when both sides
        // are non-null.
        if(this.validationRuleSet
                && (this.validationRule == null) != (cell.formula == null))
        {
            this.validationRuleSet = false;
        }
        else if(this.validationRuleSet
                && this.validationRule != null
                && !this.validationRule.equals(cell.formula))
        {
            this.validationRuleSet = false;
        }

        if(this.validationTextSet
                && (this.validationText == null) != (cell.text == null))
        {
            this.validationTextSet = false;
        }
        else if(this.validationTextSet
                && this.validationText != null
                && !this.validationText.equals(cell.text))
        {
            this.validationTextSet = false;
        }

        if(this.hidden != currentXf.hidden)
        {
            this.hiddenSet = false;
        }

        if(this.locked != currentXf.locked)
        {
            this.lockedSet = false;
        }

        com.f1j.paint.Borders bp = currentXf.borders;
        CellFormat2 neighbor;

        // Color comparisons use palette indexes because indexes2Values has not run yet. On the
        // first row, a missing top border falls back to the bottom border of the cell above, as in
        // loadLeadingBorders.
        if(currentRow == firstRow)
        {
            short top = (short) bp.top;
            short c = (short) bp.topColor;

            if((top == 0) && (currentRow > 0))
            {
                neighbor = xfAt(currentRow - 1, currentCol);
                top = (short) neighbor.borders.bottom;
                c = (short) neighbor.borders.bottomColor;
            }

            if(this.topBorder != top)
            {
                this.topBorderSet = false;
            }

            if(this.topBorderColorIndex != c)
            {
                this.topBorderColorSet = false;
            }
        }
        else if(bp.top != 0)
        {
            // Only reached for inner rows whose own top is nonzero. A zero top in an inner row
            // means the line is carried by the bottom of the row above, so it does not contradict
            // the inside border.
            if(this.horizontalInsideBorder != bp.top)
            {
                this.horizontalInsideBorderSet = false;
            }

            if(this.horizontalInsideBorderColorIndex != bp.topColor)
            {
                this.horizontalInsideBorderColorSet = false;
            }
        }

        // Rows above lastRow are checked against the horizontal inside border. The last row is
        // checked against the outer bottom border, with the same fallback to the cell below.
        if(currentRow < lastRow)
        {
            if(horizontalInsideBorder != bp.bottom)
            {
                this.horizontalInsideBorderSet = false;
            }

            if(this.horizontalInsideBorderColorIndex != bp.bottomColor)
            {
                this.horizontalInsideBorderColorSet = false;
            }
        }
        else
        {
            short bottom = (short) bp.bottom;
            short c = (short) bp.bottomColor;

            if((bottom == 0)
                    && (currentRow < SheetImpl.MAX_ROW))
            {
                neighbor = xfAt(currentRow + 1, currentCol);
                bottom = (short) neighbor.borders.top;
                c = (short) neighbor.borders.topColor;
            }

            if(this.bottomBorder != bottom)
            {
                this.bottomBorderSet = false;
            }

            if(this.bottomBorderColorIndex != c)
            {
                this.bottomBorderColorSet = false;
            }
        }

        if(currentCol == firstCol)
        {
            short left = (short) bp.left;
            short c = (short) bp.leftColor;

            if((left == 0) && (currentCol > 0))
            {
                neighbor = xfAt(currentRow, currentCol - 1);
                left = (short) neighbor.borders.right;
                c = (short) neighbor.borders.rightColor;
            }

            if(this.leftBorder != left)
            {
                this.leftBorderSet = false;
            }

            if(this.leftBorderColorIndex != c)
            {
                this.leftBorderColorSet = false;
            }
        }
        else if(bp.left != 0)
        {
            if(this.verticalInsideBorder != bp.left)
            {
                this.verticalInsideBorderSet = false;
            }

            if(this.verticalInsideBorderColorIndex != bp.leftColor)
            {
                this.verticalInsideBorderColorSet = false;
            }
        }

        if(currentCol < lastCol)
        {
            if(this.verticalInsideBorder != bp.right)
            {
                this.verticalInsideBorderSet = false;
            }

            if(this.verticalInsideBorderColorIndex != bp.rightColor)
            {
                this.verticalInsideBorderColorSet = false;
            }
        }
        else
        {
            short right = (short) bp.right;
            short c = (short) bp.rightColor;

            if((right == 0)
                    && (currentCol < SheetImpl.MAX_COL))
            {
                neighbor = xfAt(currentRow, currentCol + 1);
                right = (short) neighbor.borders.left;
                c = (short) neighbor.borders.leftColor;
            }

            if(this.rightBorder != right)
            {
                this.rightBorderSet = false;
            }

            if(this.rightBorderColorIndex != c)
            {
                this.rightBorderColorSet = false;
            }
        }

        // Up and down directions share one defined flag, so a difference in the style or in either
        // direction makes all three undefined.
        if((this.diagonalBorder != bp.diagonal)
                || (this.diagonalUpBorder != bp.diagonalUp)
                || (this.diagonalDownBorder != bp.diagonalDown))
        {
            this.diagonalBorderSet = false;
        }

        if(this.diagonalBorderColorIndex != bp.diagonalColor)
        {
            this.diagonalBorderColorSet = false;
        }
    }

    void moveToRow(int row)
    {
        SheetImpl sheet = this.sheet;
        currentRow = row;
        rowBlocks = sheet.getRowData(row);
    }

    void moveToColumn(int col)
    {
        currentCol = col;

        // The assignment inside the condition clears currentCell when the row has data but no cell
        // at this column. A cell's own xf takes precedence.
        if(rowBlocks != null)
        {
            if((currentCell = rowBlocks.getCell(col)) != null)
            {
                currentXf = currentCell.getFormulaRef();
                return;
            }
        }
        else
        {
            currentCell = null;
        }

        // Empty cells take their format from getRangeIterator, so empty positions are compared as
        // well.
        currentXf = sheet.getRangeIterator(currentRow, currentCol, 0);
    }

    CellFormat2 xfAt(int row, int col)
    {
        FormulaCell2 cell = sheet.getCell(row, col);

        // Used for neighbour lookups, which can lie outside the current row. The last argument
        // differs from the one used in moveToColumn.
        return (cell != null) ? cell.getFormulaRef() :
                sheet.getRangeIterator(row, col, 1);
    }

    void applyRow(int row)
    {
        moveToRow(row);
        currentCol = firstCol;

        // Cells that exist are visited up to the end of the row data or lastCol, whichever comes
        // first. The remaining columns are walked by column-info runs below.
        if(rowBlocks != null)
        {
            int upper = rowBlocks.getSize() - 1;

            if(upper > lastCol)
            {
                upper = lastCol;
            }

            for(; currentCol <= upper; currentCol += 1)
            {
                moveToColumn(currentCol);

                clearMismatchedFlags();
            }
        }

        if(currentCol <= lastCol)
        {
            do
            {
                moveToColumn(currentCol);
                clearMismatchedFlags();

                if(currentCol == lastCol)
                {
                    return;
                }

                // jump over column range
                if((currentCol = sheet.getColInfo(currentCol).getEnd() + 1) > lastCol)
                {
                    currentCol = lastCol;
                }
            }
            while(currentCol <= lastCol);
        }
    }

    boolean advanceRow()
    {
        // Rows with no cells in the column range take their format from row info. A linked row
        // format has already been compared, so the rows it covers are skipped up to the end of its
        // run, limited to lastRow - 1.
        if(rowBlocks == null || !rowBlocks.hasCellsIn(firstCol, lastCol))
        {
            sheet.getRowInfo(currentRow - 1).getFormat().markLinked();
        }

        // Stops before lastRow, and on a false return currentRow equals lastRow. applyCells relies
        // on this to run applyRow for the last row.
        while(++currentRow < lastRow)
        {
            // check if this line is linked
            moveToRow(currentRow);

            if(rowBlocks == null || !rowBlocks.hasCellsIn(firstCol, lastCol))
            {
                FormatRun rowInfo = sheet.getRowInfo(currentRow);

                if(!rowInfo.getFormat().isLinked())
                {
                    return true;
                }
                else
                {
                    int end = rowInfo.getEnd();

                    if(end > lastRow - 1)
                    {
                        end = lastRow - 1;
                    }

                    int rowCount = sheet.getRowCount();

                    while(currentRow < end)
                    {
                        currentRow += 1;

                        if(currentRow < rowCount)
                        {
                            rowBlocks = sheet.rowDataAt(currentRow);

                            if(rowBlocks != null && rowBlocks.hasCellsIn(firstCol, lastCol))
                            {
                                return true;
                            }
                        }
                        else
                        {
                            currentRow = end;
                        }
                    }
                }
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    public void setSheet(SheetImpl sheetImpl)
    {
        this.sheet = sheetImpl;
        // The book always follows the sheet, replacing any book set earlier.
        this.book = sheetImpl.book;
        // The range operations read the sheet and book under their own inherited fields.
        cellRangeOps.sheet = sheetImpl;
        cellRangeOps.book = sheetImpl.book;
    }

    protected boolean isValidVerticalAlignment(short align)
    {
        // Only the values 0, 1 and 2 are accepted.
        return (align >= 0 && align <= 2);
    }

    /**
     * This is a field initializer, so it exists before any constructor body calls through it.
     */
    CellRangeOps cellRangeOps = new CellRangeOps();

    class CellRangeOps extends SheetObjectBase
    {
        // The sheet and book inherited from SheetObjectBase follow the format's own.
        void setSheet(SheetImpl sheetImpl)
        {
            CellFormat.this.setSheet(sheetImpl);
            sheet = sheetImpl;
            book = sheetImpl.book;
        }

        void loadFromSource(ActionHandler ah)
        {
            ah.reset();

            // init clears the changed flags from any earlier load, and the sheet lists are
            // released before the ranges are read.
            book = ah.book;
            init();
            book.releaseSheetLists();

            SelectionModel sel = ah.selection;

            // save the base row & col
            baseRow = sel.getStartRow();
            // Base row and column come from the selection start. Every range is loaded relative to
            // this cell.
            baseCol = sel.getStartCol();

            Sheet activeSheet = sel.view.sheet;

            // A valid selection means a text selection inside one cell. Anything else is read
            // range by range across all selected sheets.
            if(!sel.isValid(activeSheet))
            {
                boolean first = true;

                // multiple cells/ranges, or a book
                while(ah.nextSheet())
                {
                    // select sheet
                    setSheet(ah.currentSheet);

                    // get each range
                    for(int j = 0; j < sel.getRangeCount(); j += 1)
                    {
                        CellRange range = sel.getRange(j);

                        applyCells(range.getLeft(), range.getTop(),
                                   range.getRight(), range.getBottom(),
                                   baseRow, baseCol, first);
                        // Only the very first range across all sheets seeds the values. Sheet, row
                        // and column formats are then merged in the same way.
                        first = false;
                    }

                    // Positions are reset with no current cell before the sheet, row and column
                    // xfs are compared, so their border checks run as if at cell 0,0.
                    currentRow = firstRow = lastRow = 0;
                    currentCol = firstCol = lastCol = 0;
                    currentCell = null;

                    if(sel.hasSheetFormat())
                    {
                        loadFromXf(sheet.sheetXf, first);
                        first = false;
                    }

                    if(sel.hasRowFormat())
                    {
                        loadFromXf(sheet.rowXf, first);
                        first = false;
                    }

                    if(sel.hasColFormat())
                    {
                        loadFromXf(sheet.colXf, first);
                        first = false;
                    }
                }
            }
            else
            {
                // text selection within a single cell
                setSheet((SheetImpl) activeSheet);
                book.releaseSheetCaches();
                firstRow = lastRow = baseRow;
                firstCol = lastCol = baseCol;

                moveToRow(baseRow);
                moveToColumn(baseCol);

                // Only fonts are loaded here, over the selected character positions. Every other
                // attribute stays undefined.
                loadRangeFromCell(sel.activeRow, sel.activeCol);
            }

            // Loaders store palette indexes, and this turns them into the color values that the
            // getters return.
            indexes2Values();
        }

        void applyCells(int left, int top, int right, int bottom,
                        int atRow, int atCol, boolean firstTime)
        {
            // The left, top, right and bottom values are the first row, first column, last row and
            // last column, as the assignments below show.
            book.releaseSheetCaches();

            // set base location on the sheet
            firstRow = left;
            firstCol = top;
            lastRow = right;
            lastCol = bottom;
            baseRow = atRow;
            baseCol = atCol;

            // The first range seeds every attribute from the base cell. Leading borders are taken
            // at the first row and column, and trailing borders at the last row and column. Every
            // later cell only clears flags where it differs.
            if(firstTime)
            {
                moveToRow(atRow);
                moveToColumn(atCol);
                loadAttributes();

                moveToRow(left);
                moveToColumn(top);
                loadLeadingBorders();

                moveToRow(right);
                moveToColumn(bottom);
                loadTrailingBorders();
            }

            // load top row attributes
            applyRow(left);

            // load inter-row attributes
            if(++currentRow < right)
            {
                // get first inter row
                moveToRow(currentRow);

                // Example: a 3-row range starting at row 4. applyRow handles row 4, row 5 is
                // examined here, and advanceRow stops with currentRow at 6 so the last-row step
                // runs. For a 1-row range currentRow passes the last row, so that row is not
                // examined twice.
                if(bottom > top)
                {
                    // general case for many columns
                    do
                    {
                        // loop on rows
                        currentCol = top;

                        // Columns inside the row's cell data are visited one by one. Columns
                        // beyond it carry no cell data, so the code jumps from one column-info run
                        // to the next.
                        {
                            int upper = (rowBlocks != null) ? rowBlocks.getSize() - 1 : top - 1;

                            if(upper > bottom)
                            {
                                upper = bottom;
                            }

                            while(true)
                            {
                                if(currentCol > upper)
                                {
                                    while(true)
                                    {
                                        moveToColumn(currentCol);

                                        if(currentCol == bottom)
                                        {
                                            clearMismatchedFlags();
                                            break;
                                        }

                                        // A dirty xf has already been compared in this pass, so
                                        // compared again it could not clear any more flags. The
                                        // last column is always compared because its right border
                                        // is checked against the outer right border.
                                        if(!currentXf.isDirty())
                                        {
                                            clearMismatchedFlags();
                                            currentXf.markDirty();
                                        }

                                        // jump over column range
                                        currentCol = sheet.getColInfo(currentCol).getEnd() + 1;

                                        if(currentCol > bottom)
                                        {
                                            currentCol = bottom;
                                        }
                                    }

                                    break;
                                }

                                moveToColumn(currentCol);

                                if(currentCol == bottom)
                                {
                                    clearMismatchedFlags();
                                    break;
                                }

                                if(!currentXf.isDirty())
                                {
                                    clearMismatchedFlags();
                                    currentXf.markDirty();
                                }

                                currentCol += 1;
                            }
                        }
                    }
                    while(advanceRow());
                }
                else
                {
                    // special case for 1 column selected
                    do
                    {
                        // loop on rows
                        moveToColumn(top);
                        clearMismatchedFlags();
                    }
                    while(advanceRow());
                }
            }

            // load last row attributes
            if(currentRow == right)
            {
                applyRow(right);
            }

            // Merge stays defined only for a single range that exactly matches the merged area
            // starting at its top-left cell. A second range always makes it undefined.
            if(mergeCellsSet && mergeCells)
            {
                if(firstTime)
                {
                    CellRange existingMerge =
                            sheet.getMergedArea(left, top);

                    if(existingMerge == null
                            || existingMerge.getLeft() != left
                            || existingMerge.getTop() != top
                            || existingMerge.getRight() != right
                            || existingMerge.getBottom() != bottom)
                    {
                        mergeCellsSet = false;
                    }
                }
                else
                {
                    mergeCellsSet = false;
                }
            }
        }

        void loadSheetRange(SheetImpl sheetImpl, int firstRow, int firstCol, int lastRow,
                            int lastCol) throws F1Exception
        {
            // setSheet comes first because it sets book, which init and releaseSheetLists use.
            // checkRange throws before any other state changes.
            setSheet(sheetImpl);
            VersionInfo.checkRange(firstRow, firstCol, lastRow, lastCol);
            init();
            book.releaseSheetLists();
            applyCells(firstRow, firstCol, lastRow, lastCol, firstRow, firstCol, true);
            indexes2Values();
        }

        void loadBookRange(Book book, int firstSheet, int firstRow, int firstCol, int lastSheet,
                           int lastRow, int lastCol) throws F1Exception
        {
            BookImpl impl = (BookImpl) book;
            VersionInfo.checkRange(firstRow, firstCol, lastRow, lastCol);
            impl.checkSheetRange(firstSheet, lastSheet);

            setSheet(impl.sheets[firstSheet]);
            init();
            impl.releaseSheetLists();

            // Only the first sheet seeds values. Each later sheet can only clear defined flags.
            for(int iSheet = firstSheet; iSheet <= lastSheet; iSheet += 1)
            {
                setSheet(impl.sheets[iSheet]);

                applyCells(firstRow, firstCol, lastRow, lastCol, firstRow, firstCol,
                           (iSheet == firstSheet));
            }

            indexes2Values();
        }

        void writeFromSource(ActionHandler ah) throws F1Exception
        {
            ah.reset();
            SelectionModel sel = ah.selection;
            SheetImpl activeSheet = (SheetImpl) sel.view.sheet;

            if(!sel.isValid(sel.view.sheet))
            {
                // Merge preconditions are checked for all ranges before any sheet is written, so
                // F1Exception 35 leaves everything unchanged.
                if(hasUsedAlignment() && mergeCellsSet && mergeCells)
                {
                    // merging needs plain, non-intersecting cell ranges
                    if(sel.hasSheetFormat() || sel.hasRowFormat() || sel.hasColFormat())
                    {
                        throw new F1Exception((short) 35);
                    }

                    for(int i = 0; i < sel.getRangeCount(); i++)
                    {
                        CellRange range = sel.getRange(i);

                        if(range.isRowRange() || range.isColRange())
                        {
                            throw new F1Exception((short) 35);
                        }

                        for(int j = i + 1; j < sel.getRangeCount(); j++)
                        {
                            CellRange overlap = new CellRange();
                            overlap.copyFrom(range);

                            // intersect is called on a copy rather than on the selection's range.
                            if(overlap.intersect(sel.getRange(j)))
                            {
                                throw new F1Exception((short) 35);
                            }
                        }
                    }
                }

                ah.reset();

                while(ah.nextSheet())
                {
                    boolean first = true;
                    setSheet(ah.currentSheet);

                    if(first)
                    {
                        values2Indexes();
                    }

                    for(int j = 0; j < sel.getRangeCount(); j++)
                    {
                        CellRange range = sel.getRange(j);
                        applyToRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom());
                    }

                    currentRow = firstRow = lastRow = 0;
                    currentCol = firstCol = lastCol = 0;
                    boolean changed = false;

                    if(sel.hasSheetFormat())
                    {
                        // Sheet, row and column formats are replaced by the xf that calculate
                        // returns. refreshFormats runs only when one of them changed.
                        sheet.sheetXf = calculate(sheet, sheet.sheetXf, mergeOrProtectionSet);
                        changed = true;
                    }

                    if(sel.hasRowFormat())
                    {
                        sheet.rowXf = calculate(sheet, sheet.rowXf, mergeOrProtectionSet);
                        changed = true;
                    }

                    if(sel.hasColFormat())
                    {
                        sheet.colXf = calculate(sheet, sheet.colXf, mergeOrProtectionSet);
                        changed = true;
                    }

                    if(changed)
                    {
                        sheet.refreshFormats(false, false);
                    }

                    first = false;
                }

                return;
            }

            // text selection within a single cell: apply the font to the selected characters
            values2Indexes();
            int row = sel.getStartRow();
            int col = sel.getStartCol();
            FormulaCell2 cell = activeSheet.getCell(row, col);
            // The full text length is passed so applyFont can bound the run. The run length is
            // activeCol - activeRow + 1, so selected characters 2 to 4 give a run of 3.
            int length = activeSheet.getEntry(row, col).length();
            Font2 font = cell.getFormulaRef().fill;
            FontSet runs = cell.getRichText();
            FontSet newRuns = new FontSet();

            // Existing runs are copied, and the font at the selection start becomes the base for
            // merging. A cell without runs starts from its xf font.
            if(runs != null)
            {
                newRuns.copyFrom(runs);
                font = newRuns.getFont(newRuns.findRun(sel.activeRow));
            }
            else
            {
                newRuns.setDefaultFont(font);
            }

            newRuns.applyFont(internAttributes(font), sel.activeRow, sel.activeCol - sel.activeRow + 1, length);
            newRuns.commit();
            int[][] before = activeSheet.neededHeights(row, row);
            cell.setArray(newRuns);
            // Only this one row's height is updated, because the new run font may change its
            // height.
            activeSheet.growRowHeights(row, row, before, true);
        }

        void writeSheetRange(SheetImpl sheetImpl, int firstRow, int firstCol, int lastRow, int lastCol)
                throws F1Exception
        {
            setSheet(sheetImpl);
            VersionInfo.checkRange(firstRow, firstCol, lastRow, lastCol);
            values2Indexes();
            applyToRange(firstRow, firstCol, lastRow, lastCol);
        }

        void writeBookRange(Book book, int firstSheet, int firstRow, int firstCol, int lastSheet,
                            int lastRow, int lastCol) throws F1Exception
        {
            VersionInfo.checkRange(firstRow, firstCol, lastRow, lastCol);

            for(int iSheet = firstSheet; iSheet <= lastSheet; iSheet += 1)
            {
                setSheet((SheetImpl) book.getSheet(iSheet));

                // Palette and list indexes are computed once, for the first sheet's book, before
                // any range is written.
                if(iSheet == firstSheet)
                {
                    values2Indexes();
                }

                applyToRange(firstRow, firstCol, lastRow, lastCol);
            }
        }

        Font2 internAttributes(Font2 attr)
        {
            int count;
            int index;

            // The new index on attr caches the interned result, so a font shared by many cells is
            // merged with this format and interned only once per write.
            if(attr.isNewIndexUnused())
            {
                if(pendingAttributes == null)
                {
                    pendingAttributes = new Font2();
                }

                // pendingAttributes is a scratch Font2. The original attr is copied, this format's
                // defined font settings are written over the copy, and the result is interned in
                // the book's font list.
                pendingAttributes.copyFrom(attr);
                writeFont(pendingAttributes);
                count = book.getFontCount();
                index = book.fontList.intern(pendingAttributes);
                attr.setNewIndex(index);

                // An index at or past the old font count means the scratch object itself was added
                // to the list. It is handed over with its own new index, and a fresh scratch
                // object is made next time. For example, count 5 and intern returning 5 means a
                // new entry. A return of 2 means an existing match, and the scratch object is
                // reused.
                if(index >= count)
                {
                    pendingAttributes.setNewIndex(index);
                    pendingAttributes = null;
                }
            }

            return book.getFont(attr.getNewIndex());
        }

        void applyCell(CellFormat2 xf) throws F1Exception
        {
            // only attributes that this format defines are written to the xf

            if(pendingBorderEdge != 0)
            {
                // clear the neighbouring cell's border that faces the range
                if((pendingBorderEdge & 1) != 0)
                {
                    // Bits 1, 2, 4 and 8 stand for top, left, bottom and right. applyToRange
                    // passes the side opposite the range: 4 for the row above, 8 for the column to
                    // the left, 1 for the row below and 2 for the column to the right. The loaders
                    // fall back to a neighbour's facing side when a cell's own side is zero, so
                    // clearing that side stops an old line from showing through the range's new
                    // edge.
                    xf.borders.top = 0;
                }

                if((pendingBorderEdge & 2) != 0)
                {
                    xf.borders.left = 0;
                }

                if((pendingBorderEdge & 4) != 0)
                {
                    xf.borders.bottom = 0;
                }

                if((pendingBorderEdge & 8) != 0)
                {
                    xf.borders.right = 0;
                }
                xf.borders.syncStyles();

                // An edge pass writes nothing else, so fonts, alignment, protection and validation
                // of the neighbouring cells stay as they were.
                return;
            }

            if(hasUsedFont())
            {
                xf.setFill(internAttributes(xf.fill));
                xf.hasNameFlag = true;

                if(curCell != null)
                {
                    FontSet richText = curCell.getRichText();

                    if(richText != null)
                    {
                        FontSet newArray = null;
                        int rtCount = richText.getCount();

                        // Each rich-text run font is interned. The FontSet is copied on first
                        // change, so a cell whose runs all map to the same Font2 objects keeps its
                        // original FontSet.
                        for(int i = rtCount; i-- > 0; )
                        {
                            Font2 cur = richText.getFont(i);
                            Font2 fixup = internAttributes(cur);

                            if(fixup != cur)
                            {
                                if(newArray == null)
                                {
                                    newArray = new FontSet();
                                    newArray.copyFrom(richText);
                                }

                                newArray.setFont(i, fixup);
                            }
                        }

                        // commit finishes the copied run set before it replaces the cell's array.
                        if(newArray != null)
                        {
                            newArray.commit();
                            curCell.setArray(newArray);
                        }
                    }
                }
            }

            if(hasUsedAlignment())
            {
                if(hasDefined((short) 9))
                {
                    xf.fontSize = getHorizontalAlignment();
                }

                if(hasDefined((short) 10))
                {
                    xf.rotation = getVerticalAlignment();
                }

                if(hasDefined((short) 11))
                {
                    xf.wrapped = isWordWrap();
                }

                if(hasDefined((short) 12))
                {
                    xf.indent = getOrientation();
                }

                if(hasDefined((short) 39))
                {
                    xf.verticalAlign = getReadingOrder();
                }

                // Merge is written inside the alignment block. This is why setMergeCells also
                // marks alignment as used.
                if(mergeCellsSet)
                {
                    xf.merged = mergeCells;
                }

                xf.hasLayoutFlag = true;
            }

            if(hasUsedPattern())
            {
                if(hasDefined((short) 13))
                {
                    xf.alignment = (byte) getPattern();
                }

                if(hasDefined((short) 14))
                {
                    xf.fillColor = (byte) getPatternFGIndex();
                }

                if(hasDefined((short) 15))
                {
                    xf.patternColor = (byte) getPatternBGIndex();
                }

                xf.hasFillFlag = true;
            }

            if(hasUsedValueFormat())
            {
                if(hasDefined((short) 16))
                {
                    xf.style = getValueFormatObject();
                }

                xf.hasFontFlag = true;
            }

            if(hasValidation)
            {
                FormulaCell cell = xf.protection;

                // Follows the same intern pattern as internAttributes, but on the book's style
                // list. The new index on xf.validation lets every xf sharing that validation
                // object reuse the same interned entry.
                if(cell.isNewIndexUnused())
                {
                    if(pendingValidation == null)
                    {
                        pendingValidation = new FormulaCell();
                    }

                    // Only defined parts replace the cell's current ones. A format that defines
                    // just the text keeps each cell's existing formula, and the reverse.
                    pendingValidation.formula =
                            validationRuleSet ? validationRule : cell.formula;
                    pendingValidation.text =
                            validationTextSet ? validationText : cell.text;

                    int stylesCount = book.getStyleCount();
                    int index = book.styleList.intern(pendingValidation);
                    cell.setNewIndex(index);

                    // An index at or past the old style count means pendingValidation became a
                    // list entry, so it must not be changed again through this reference.
                    if(index >= stylesCount)
                    {
                        pendingValidation = null;
                    }
                }

                xf.protection = book.getStyleAt(cell.getNewIndex());
            }

            if(bordersChanged)
            {
                // First row: writes the outer top border. Inner rows: clear their top when the
                // horizontal inside border is defined, because the row above carries that line in
                // its bottom border.
                if(curRow == range.getLeft())
                {
                    if(topBorderSet)
                    {
                        xf.borders.top = (byte) topBorder;
                    }

                    if(topBorderColorSet)
                    {
                        xf.borders.topColor = (byte) topBorderColorIndex;
                    }
                }
                else if(horizontalInsideBorderSet)
                {
                    xf.borders.top = 0;
                }

                // Rows above the last get the horizontal inside border as their bottom. The last
                // row gets the outer bottom border. Columns follow the same pattern with left,
                // vertical inside and right.
                if(curRow < range.getRight())
                {
                    if(horizontalInsideBorderSet)
                    {
                        xf.borders.bottom = (byte) horizontalInsideBorder;
                    }

                    if(horizontalInsideBorderColorSet)
                    {
                        xf.borders.bottomColor = (byte) horizontalInsideBorderColorIndex;
                    }
                }
                else
                {
                    if(bottomBorderSet)
                    {
                        xf.borders.bottom = (byte) bottomBorder;
                    }

                    if(bottomBorderColorSet)
                    {
                        xf.borders.bottomColor = (byte) bottomBorderColorIndex;
                    }
                }

                if(curCol == range.getTop())
                {
                    if(leftBorderSet)
                    {
                        xf.borders.left = (byte) leftBorder;
                    }

                    if(leftBorderColorSet)
                    {
                        xf.borders.leftColor = (byte) leftBorderColorIndex;
                    }
                }
                else if(verticalInsideBorderSet)
                {
                    xf.borders.left = 0;
                }

                if(curCol < range.getBottom())
                {
                    if(verticalInsideBorderSet)
                    {
                        xf.borders.right = (byte) verticalInsideBorder;
                    }

                    if(verticalInsideBorderColorSet)
                    {
                        xf.borders.rightColor = (byte) verticalInsideBorderColorIndex;
                    }
                }
                else
                {
                    if(rightBorderSet)
                    {
                        xf.borders.right = (byte) rightBorder;
                    }

                    if(rightBorderColorSet)
                    {
                        xf.borders.rightColor = (byte) rightBorderColorIndex;
                    }
                }

                // Style, up flag and down flag are written together under one flag. Setting only
                // one direction through its setter also writes the other direction's current
                // value.
                if(diagonalBorderSet)
                {
                    xf.borders.diagonal = (byte) diagonalBorder;
                    xf.borders.diagonalDown = diagonalDownBorder;
                    xf.borders.diagonalUp = diagonalUpBorder;
                }

                if(diagonalBorderColorSet)
                {
                    xf.borders.diagonalColor = (byte) diagonalBorderColorIndex;
                }

                xf.borders.syncStyles();
                xf.hasBorderFlag = true;
            }

            if(protectionChanged)
            {
                if(hiddenSet)
                {
                    xf.hidden = hidden;
                }

                if(lockedSet)
                {
                    xf.locked = locked;
                }

                xf.hasProtectFlag = true;
            }
        }

        void applyToRange(int firstRow, int firstCol, int lastRow, int lastCol)
                throws F1Exception
        {
            // All merge checks run before anything is written. A thrown F1Exception 53 or 49
            // therefore leaves the sheet unchanged.
            try
            {
                if(hasUsedAlignment() && mergeCellsSet)
                {
                    // a merged range may not partly overlap the range
                    for(int k = 0; k < sheet.getMergedRangeCount(); k++)
                    {
                        CellRange range = sheet.getMergedRange(k);

                        if(range.overlaps(firstRow, firstCol, lastRow, lastCol)
                                && !range.isInside(firstRow, firstCol, lastRow, lastCol))
                        {
                            throw new F1Exception((short) 53);
                        }
                    }

                    if(mergeCells)
                    {
                        // make sure we're not going to be merging over a range that is already merged
                        CellIterator rangeIter = new CellIterator(sheet, firstRow, firstCol, lastRow, lastCol);

                        if(rangeIter.start())
                        {
                            do
                            {
                                CellRange curMergedRange = sheet.getMergedRange(rangeIter.row, rangeIter.col);

                                if(curMergedRange != null)
                                {
                                    int mergedFirstRow = curMergedRange.getFirstRow();
                                    int mergedFirstCol = curMergedRange.getFirstCol();
                                    int mergedLastRow = curMergedRange.getLastRow();
                                    int mergedLastCol = curMergedRange.getLastCol();

                                    // Throws when an existing merged area intersects the target
                                    // and either extends outside it or starts at the same top-left
                                    // cell. A merged area lying wholly inside the target at a
                                    // different corner is allowed, and it is removed further down.
                                    if(mergedLastRow >= firstRow && mergedFirstRow <= lastRow
                                            && mergedLastCol >= firstCol && mergedFirstCol <= lastCol
                                            && (mergedFirstRow < firstRow || mergedLastRow > lastRow
                                            || mergedFirstCol < firstCol || mergedLastCol > lastCol
                                            || mergedFirstRow == firstRow && mergedFirstCol == firstCol))
                                    {
                                        throw new F1Exception((short) 49);
                                    }
                                }
                            }
                            while(rangeIter.next());
                        }
                    }
                }

                // forceNew follows bordersChanged for the main range only. It is cleared before
                // the edge passes below.
                forceNew = bordersChanged;

                // update the sheet
                CellFormat.this.firstRow = firstRow;
                // The outer fields must be qualified because the parameters hide them. Loaders and
                // writers read the range bounds from these fields.
                CellFormat.this.firstCol = firstCol;
                CellFormat.this.lastRow = lastRow;
                CellFormat.this.lastCol = lastCol;

                int[][] before = sheet.neededHeights(firstRow, Math.min(lastRow, sheet.lastRow));
                calculateRange(sheet, firstRow, firstCol, lastRow, lastCol,
                               mergeOrProtectionSet);

                forceNew = false;

                if(bordersChanged)
                {
                    // update cells on outside border edges with borders from this selection

                    if(firstRow > 0 && topBorderSet)
                    {
                        // The row above gets its bottom border cleared, but only when the range
                        // defines a top border. This includes a top border of eBorderNone. The
                        // false argument keeps merge and protection out of the neighbour update.
                        pendingBorderEdge = 4;
                        calculateRange(sheet, firstRow - 1, firstCol,
                                       firstRow - 1, lastCol, false);
                    }

                    if(firstCol > 0 && leftBorderSet)
                    {
                        pendingBorderEdge = 8;
                        calculateRange(sheet, firstRow, firstCol - 1,
                                       lastRow, firstCol - 1, false);
                    }

                    // Row and column indexes beyond these limits are not touched, so the last row
                    // or column of the sheet has no outside neighbour to clear.
                    if(lastRow < SheetImpl.MAX_ROW && bottomBorderSet)
                    {
                        pendingBorderEdge = 1;
                        calculateRange(sheet, lastRow + 1, firstCol,
                                       lastRow + 1, lastCol, false);
                    }

                    if(lastCol < SheetImpl.MAX_COL && rightBorderSet)
                    {
                        pendingBorderEdge = 2;
                        calculateRange(sheet, firstRow, lastCol + 1,
                                       lastRow, lastCol + 1, false);
                    }
                }

                if(hasUsedAlignment() && mergeCellsSet)
                {
                    // remove all ranges within the range we're applying to.
                    for(int k = 0; k < sheet.getMergedRangeCount(); k++)
                    {
                        if(sheet.getMergedRange(k).isInside(firstRow, firstCol, lastRow, lastCol))
                        {
                            // The k-- makes the loop examine again the range that moved into slot
                            // k after the delete.
                            sheet.mergedRanges.delete(k--, 1);
                        }
                    }

                    if(mergeCells)
                    {
                        sheet.mergedRanges.add(new CellRange(firstRow, firstCol, lastRow, lastCol));

                        // clear the other cells within this range

                        if(lastCol > firstCol)
                        {
                            // The two clears cover everything except the top-left cell. For rows 0
                            // to 2 and columns 0 to 1, the first clears column 1 in rows 0 to 2,
                            // and the second clears rows 1 to 2 in columns 0 to 1. Cell 0,0 keeps
                            // its content.
                            sheet.clearRange(firstRow, firstCol + 1, lastRow,
                                             lastCol, (short) 2);
                        }

                        if(lastRow > firstRow)
                        {
                            sheet.clearRange(firstRow + 1, firstCol, lastRow,
                                             lastCol, (short) 2);
                        }
                    }
                }

                // a new font size may change the height of the rows holding cells, once merged
                // (a merged cell's lines take no row's height)
                sheet.growRowHeights(firstRow, Math.min(lastRow, sheet.lastRow), before, false);
            }
            finally
            {
                // Reset in finally so that an exception thrown from an edge pass cannot leave
                // applyCell stuck in edge-clearing mode for the next write.
                pendingBorderEdge = 0;
            }
        }
    }
} // CellFormat
