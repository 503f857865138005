package com.grid.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRangeIterator;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.ReferenceParser;
import com.f1j.spreadsheet.RowData;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.DateTime;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

/**
 * Evaluates formulas. Tokens push operands onto a stack of kEvalStackDepth slots (top is the
 * current top; each slot's extra is its index and owner the slot above it); operators and
 * functions replace their arguments by the result, left in the first argument's slot. The other
 * fields are the evaluation position and the scratch state that worksheet functions keep between
 * calls.
 */
public class EvalContext extends Base {
    /** The engine, holding the shared accumulators and the group. */
    public CalcEngine helpers;
    public RecalcBook relatedBooks;
    EvalContext next;

    // Position of the formula being evaluated
    public SheetImpl sheet;
    public FormulaCell formulaCell;
    public int row;
    public int col;
    /** Origin of relative references. */
    public int baseRow;
    public int baseCol;
    /** Offsets of the element being evaluated within an array formula, when useOffset is set. */
    public int rowOffset;
    public int colOffset;
    public boolean useOffset;
    /** The operand of the function that evaluates a nested formula, or null. */
    public Operand caller;
    /** The function token being evaluated. */
    public ParsedToken activeFormula;

    // Token flow
    public ParsedToken nextToken;
    public ParsedToken positionCursor;
    /** The token being evaluated, and the count and first slot of its arguments. */
    ParsedToken token;
    int argCount;
    int argBase;

    // The operand stack and the frames of nested evaluations
    public Operand[] operands;
    public Operand top;
    /** Below the first slot (extra -1): the top of an empty stack. */
    final Operand bottom;
    public Operand frame;
    public Operand topFrame;
    public Operand[] argSlots;
    public CellGrid resultGrid = new CellGrid();
    public boolean ignoreNulls;

    // Recalculation
    public int pass;
    public int minPass;
    public boolean forStore;
    public boolean interruptible;
    public short stage;
    public FormulaCell pendingCell;
    public int maxDepth;
    /** Names whose formulas are being evaluated, to stop a name that refers to itself. */
    private final ArrayList<DefinedName> namesInProgress = new ArrayList<DefinedName>();
    /** Set while calculateAll runs: a formula cell read before this pass calculated it goes first. */
    private boolean ordering;
    /** The precedent moved ahead of the cell being calculated, which is calculated again after it. */
    private FormulaCell moved;
    /** Cells that wait for a precedent; reading one of them again is a circular reference. */
    private final Set<FormulaCell> waiting = Collections.newSetFromMap(new IdentityHashMap<FormulaCell, Boolean>());
    /**
     * Cells found in a circular reference while their book iterates: after stage 0 or 1 they go to
     * the stage 2 list, which RecalcBook.recalc runs again while one of them still changes.
     */
    private final Set<FormulaCell> cyclic = Collections.newSetFromMap(new IdentityHashMap<FormulaCell, Boolean>());
    /** The value of the last evaluateCriteria. */
    private Operand criteriaResult;

    // Options
    /** The number and currency settings of the group's locale. */
    public BasicLocaleInfo settings;
    /** Logical cells in referenced ranges count as numbers (compatibility mode). */
    public boolean includeLogical;
    /** Strict matching of array elements. */
    public boolean strict;
    public int numericMode;
    public short errorCode;

    // Scratch objects of the worksheet functions
    public TextBuffer buffer = new TextBuffer();
    public NumberParser parser;
    public ReferenceParser referenceParser;
    public CriteriaCondition criteria;
    public CellRangeIterator cellIterator;
    public Cell emptyCell = new Cell();
    public Operand randomResult;
    public DateTime date1 = new DateTime();
    public DateTime date2 = new DateTime();
    public DateTime date3 = new DateTime();
    public DateTime date4 = new DateTime();
    public DateTime workDate = new DateTime();
    public DateTime tempDate1 = new DateTime();
    public DateTime tempDate2 = new DateTime();
    public DateTime dateA = new DateTime();
    public DateTime dateB = new DateTime();
    public DateTime scratchDate = new DateTime();
    public int basis;
    public int frequency;
    public double rate;
    public int couponCount;
    public int couponOffset;
    public double coupFactor;
    public double coupFraction;
    public int[] pivotRows;
    public int[] pivotCols;
    public int[] rowOrder;
    public int pivotCapacity;
    public NumericAccumulator accumulator;
    public NumericAccumulator stack;
    public NumericAccumulator altStack;
    public MultinomialState multinomial;
    public MultinomialState multinomialState;
    public MultinomialState modeFunction;
    public MultinomialState geoMeanFunction;
    public MultinomialState harMeanFunction;
    public MultinomialState kurtFunction;
    public MultinomialState skewFunction;
    public MultinomialState maxAFunction;
    public MultinomialState minAFunction;
    public MultinomialState aveDevFunction;
    public MultinomialState devSqFunction;
    public MultinomialState averageAFunction;
    public MultinomialState stDevPAFunction;
    public MultinomialState stDevAFunction;
    public MultinomialState varPAFunction;
    public MultinomialState varAFunction;
    public MultinomialState largeFunction;
    public MultinomialState smallFunction;
    public MultinomialState frequencyFunction;
    public PairedFunction interceptFunction;
    public PairedFunction slopeFunction;
    public PairedFunction forecastFunction;
    public PairedFunction steyxFunction;
    public PairedFunction correlFunction;
    public PairedFunction covarFunction;
    public PairedFunction rsqFunction;
    public PairedFunction sumX2PY2Function;
    public PairedFunction sumX2MY2Function;
    public PairedFunction sumXMY2Function;

    public EvalContext(CalcEngine engine) {
        helpers = engine;
        settings = engine.group.getBasicLocaleInfo();
        criteria = new CriteriaCondition(engine.group);
        cellIterator = new CellRangeIterator();
        parser = new NumberParser(engine.group);
        referenceParser = new ReferenceParser();
        operands = newSlots(kEvalStackDepth);
        bottom = new Operand(this, engine.group);
        // bottom sits below operands[0] with extra -1. For an empty stack, top.extra + 1 is then
        // 0, and the first push lands in operands[0].
        bottom.extra = -1;
        bottom.owner = operands[0];
        operands[0].link = bottom;
        top = bottom;
        argSlots = newSlots(kEvalStackDepth);
        topFrame = frame = new Operand(this, engine.group);
        topFrame.result = new Operand(this, engine.group);
    }

    private Operand[] newSlots(int count) {
        Operand[] slots = new Operand[count];
        // Slots are built from the highest down so each slot's owner, the slot above, already
        // exists. link points to the slot below.
        for (int i = count; i-- > 0;) {
            slots[i] = new Operand(this, helpers.group);
            slots[i].extra = (short) i;
            slots[i].owner = i + 1 < count ? slots[i + 1] : null;
            if (i + 1 < count)
                slots[i + 1].link = slots[i];
        }
        return slots;
    }

    /** Empties the stack and drops what the last evaluation left behind. */
    public void reset() {
        top = bottom;
        nextToken = positionCursor = token = null;
        frame = topFrame;
        caller = null;
        formulaCell = pendingCell = null;
        sheet = null;
        relatedBooks = null;
        useOffset = false;
        // cyclic is emptied only here, not by calculateAll. Cells recorded in stage 0 or 1 are
        // therefore still known to calculate in the stage 2 runs that follow.
        cyclic.clear();
    }

    // ---------------------------------------------------------------- evaluation

    /**
     * Evaluates the formula as if it stood at row, col of sheet; the value is left in the current
     * frame's result.
     */
    public void evaluate(Formula formula, SheetImpl sheet, int row, int col) throws InterruptedException {
        this.sheet = sheet;
        this.row = baseRow = row;
        this.col = baseCol = col;
        includeLogical = sheet != null && sheet.compatMode;
        // Each evaluation starts from an empty stack and discards what was on it. Nested
        // evaluations use pushName or evaluateCriteria, which keep the stack below.
        top = bottom;
        run(formula.head);
        frame.result.copyFrom(top);
    }

    /** Runs the tokens from first on; their value is pushed on the stack. */
    void run(ParsedToken first) throws InterruptedException {
        for (nextToken = first; nextToken != null;) {
            token = nextToken;
            argCount = token.getArgCount();
            // The arguments are the argCount topmost slots. With the top at slot 4 and three
            // arguments, argBase is 2 and the arguments sit in slots 2, 3 and 4.
            argBase = top.extra + 1 - argCount;
            // nextToken is advanced before the token runs, so a token can set it to null (abort)
            // or redirect the flow.
            nextToken = token.next;
            token.pushValue(this);
        }
        // A formula that pushed nothing still leaves one operand, marked missing, for the caller
        // to read.
        if (top == bottom) {
            pushCell().setMissing();
        }
    }

    public boolean isInProgress(DefinedName name) {
        return namesInProgress.contains(name);
    }

    /**
     * Pushes the value of a defined name: its formula is evaluated on top of the stack, at the
     * current position. The external flag marks a name of another book.
     */
    public void pushName(DefinedName name, SheetImpl sheet, boolean external) throws InterruptedException {
        ParsedToken savedNext = nextToken;
        ParsedToken savedToken = token;
        int savedCount = argCount;
        int savedBase = argBase;
        SheetImpl savedSheet = this.sheet;
        Operand below = top;
        // The name is listed while its formula runs so isInProgress can catch a name that refers
        // to itself. The formula runs at the current row and column; only the sheet is switched.
        namesInProgress.add(name);
        try {
            this.sheet = sheet;
            run(((Formula) name.getFormula()).head);
        } finally {
            namesInProgress.remove(name);
            this.sheet = savedSheet;
            nextToken = savedNext;
            token = savedToken;
            argCount = savedCount;
            argBase = savedBase;
        }
        // A name whose formula pushed nothing still yields one missing operand, which keeps the
        // caller's argument count right.
        if (top == below) {
            pushCell().setMissing();
        }
    }

    /** Calculates a formula cell and stores the value in it. */
    public void calculate(FormulaCell cell) throws InterruptedException {
        formulaCell = cell;
        Formula formula = cell.formula;
        // The cells of an array block share its formula, evaluated at the block's first cell; each
        // takes its own element of the result (Operand.setFromArray, clampRange).
        if (formula.isFlagged() && !formula.isShared()) {
            evaluate(formula, cell.getSheet(), formula.getRow1(), formula.getCol1());
        } else {
            evaluate(formula, cell.getSheet(), cell.row, cell.col);
        }
        // When a precedent was moved ahead, the top is an unfinished result. The cell keeps its
        // old value and link index, so it is still uncalculated when calculateAll reaches it
        // again.
        if (moved == null) {
            top.coerceValue(this);
            if (top.isEmpty()) {
                top.setNumber(0); // a formula that gives an empty cell's value shows 0
            }
            if (stage == 2 && cyclic.contains(cell)) {
                noteIteration(cell);
            }
            cell.setValueFrom(top);
            // A link index of at least minPass marks the cell as calculated in this pass, and
            // orderBefore then skips it.
            cell.setLinkIndex(pass);
        }
        formulaCell = null;
    }

    /**
     * Calculates the cells of the current stage list from pendingCell on. When interrupted, the
     * cell to go on with is left in the related books.
     */
    public void calculateAll() throws InterruptedException {
        ordering = true;
        // Cells stay in waiting for the rest of the run even after they are calculated.
        // orderBefore checks the link index first, so only uncalculated ones count as circular.
        waiting.clear();
        try {
            for (FormulaCell cell = pendingCell; cell != null;) {
                if (interruptible && Thread.interrupted()) {
                    // Thread.interrupted clears the flag. The cell has not been calculated yet,
                    // and it is kept in both places so a later run can start from it.
                    pendingCell = relatedBooks.pendingCell = cell;
                    throw new InterruptedException();
                }
                // 0xffff marks a cell that needs no calculation; the cells of another iteration carry
                // the current pass (RecalcBook.recalc) and are calculated all the same.
                if (cell.getLinkIndex() == 0xffff) {
                    cell = cell.next;
                    continue;
                }
                // Cleared for each cell. A non-null moved after calculate means the evaluation was
                // cut short and no value was stored.
                moved = null;
                calculate(cell);
                // moved now stands before the current cell in the list. Going on from it
                // calculates the precedent and then this cell again.
                cell = moved != null ? moved : cell.next;
            }
        } finally {
            ordering = false;
            moved = null;
        }
        pendingCell = null;
        // After stage 0 or 1, the cells of a cycle move to the stage 2 list. Their link index is
        // reset to 0, which unlike 0xffff does not make calculateAll skip them.
        if (stage < 2) {
            for (FormulaCell cell : cyclic) {
                if (cell.getRecalcState() != 2) {
                    relatedBooks.stageLists[cell.getRecalcState()].remove(cell);
                    relatedBooks.stageLists[2].append(cell);
                }
                cell.setLinkIndex(0);
            }
        }
    }

    /** Records the cells of the circular reference just found, when the formula's book iterates. */
    private void addCycle() {
        // Without iteration enabled nothing is recorded, and the cycle is evaluated with the
        // values the cells already hold.
        if (formulaCell.getSheet().book.iterationEnabled) {
            cyclic.add(formulaCell);
            for (FormulaCell cell : waiting) {
                // Only waiting cells not yet calculated in this pass join the cycle. Cells that
                // waited earlier and have since been calculated are left out.
                if (cell.getLinkIndex() < minPass) {
                    cyclic.add(cell);
                }
            }
        }
    }

    /**
     * Before a cell of a circular reference takes its new value (the top) in stage 2: another
     * iteration follows while the book's limit is not reached and the value moved by more than
     * the book's maximum change.
     */
    private void noteIteration(FormulaCell cell) {
        BookImpl book = cell.getSheet().book;
        // A change of type counts at any size, but a number counts only when it moved by more than
        // iterationMaxChange. With 0.001, going from 1.0 to 1.0005 sets nothing, while going to
        // 1.002 asks for another iteration.
        if (relatedBooks.iteration < book.iterationMax && (cell.type != top.type
                || cell.isNumber() && Math.abs(cell.value - top.value) > book.iterationMaxChange)) {
            relatedBooks.changed = true;
        }
    }

    /**
     * Before the cells of an area are read during calculateAll: the first formula cell there that
     * this pass has not calculated yet is moved ahead of the cell being calculated, whose
     * evaluation stops; it is calculated again after that cell.
     */
    private void orderBefore(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        // Cells of books outside this set of related books sit in other stage lists.
        if (!ordering || moved != null || sheet == null || sheet.book.relatedBooks != relatedBooks) {
            return;
        }
        // Rows past the sheet's row count, and columns past a row's cell count, hold no cells. A
        // whole-column area is therefore scanned only as far as data exists.
        int lastRow = Math.min(row2, sheet.getRowCount() - 1);
        for (int r = row1; r <= lastRow; r++) {
            RowData data = sheet.rows[r];
            if (data == null) {
                continue;
            }
            int lastCol = Math.min(col2, data.getCellCount() - 1);
            for (int c = col1; c <= lastCol; c++) {
                FormulaCell2 cell = data.cells[c];
                // Only formula cells whose link index is below minPass still need calculating in
                // this pass. Constants and cells already calculated are read as they are.
                if (!(cell instanceof FormulaCell) || cell.getLinkIndex() >= minPass) {
                    continue;
                }
                // Reading the cell itself, or one already waiting for a precedent, closes a cycle.
                // Nothing is moved, and the evaluation goes on with whatever value the cell holds
                // now.
                if (cell == formulaCell || waiting.contains(cell)) {
                    addCycle();
                } else {
                    moved = (FormulaCell) cell;
                    relatedBooks.stageLists[moved.getRecalcState()].remove(moved);
                    // The precedent goes right before the cell being calculated in the current
                    // stage list, so going on from moved in calculateAll calculates it first and
                    // then reaches this cell again.
                    relatedBooks.stageLists[stage].insertBefore(formulaCell, moved);
                    // Marking the cell as waiting means that reading it again while its precedent
                    // is calculated counts as a circular reference, instead of moving cells again.
                    waiting.add(formulaCell);
                    // Only the remaining tokens are dropped. The token that called this still
                    // pushes its operand, and calculate then stores nothing because moved is set.
                    abort();
                    return;
                }
            }
        }
    }

    /** Evaluates a criteria formula for one row of a database range. */
    public void evaluateCriteria(Formula formula, SheetImpl sheet, int row, int col) throws InterruptedException {
        Operand saved = frame;
        ParsedToken savedNext = nextToken;
        ParsedToken savedToken = token;
        int savedCount = argCount;
        int savedBase = argBase;
        SheetImpl savedSheet = this.sheet;
        int savedRow = this.row;
        int savedCol = this.col;
        int savedBaseRow = baseRow;
        int savedBaseCol = baseCol;
        boolean savedLogical = includeLogical;
        Operand below = top;
        // A fresh frame keeps the criteria value from overwriting the result of the evaluation
        // that called this.
        frame = new Operand(this, helpers.group);
        frame.parent = saved;
        frame.result = new Operand(this, helpers.group);
        try {
            this.sheet = sheet;
            this.row = baseRow = row;
            this.col = baseCol = col;
            includeLogical = sheet != null && sheet.compatMode;
            run(formula.head);
            if (top == below) {
                pushCell().setMissing();
            }
            frame.result.copyFrom(top);
        } finally {
            // criteriaResult is set even when the run throws. top goes back to below, so the
            // criteria value never stays on the stack and can be read only through resultOperand.
            criteriaResult = frame.result;
            top = below;
            frame = saved;
            this.sheet = savedSheet;
            this.row = savedRow;
            this.col = savedCol;
            baseRow = savedBaseRow;
            baseCol = savedBaseCol;
            includeLogical = savedLogical;
            nextToken = savedNext;
            token = savedToken;
            argCount = savedCount;
            argBase = savedBase;
        }
    }

    /** The value of the last evaluateCriteria. */
    public Operand resultOperand() {
        return criteriaResult;
    }

    public final BookImpl getBook() {
        return sheet == null ? null : (BookImpl) sheet.getBook();
    }

    public final int getCurrentRow() {
        // During a cell's calculation this is the cell's own position. For an array block, that
        // differs from the row and col the formula is evaluated at.
        return formulaCell != null ? formulaCell.row : row;
    }

    public final int getCurrentCol() {
        return formulaCell != null ? formulaCell.col : col;
    }

    public final boolean isArrayContext() {
        return useOffset || formulaCell != null && formulaCell.isArrayFormula();
    }

    /** Stops the evaluation; the top holds its value. */
    public void abort() {
        nextToken = null;
    }

    // ---------------------------------------------------------------- the stack

    /** Pushes an empty operand and returns it. */
    public Operand pushCell() {
        // The slot above the top is reused, so clear must drop its previous value. The depth is
        // bounded by the kEvalStackDepth slots.
        Operand slot = operands[top.extra + 1];
        slot.clear();
        top = slot;
        return slot;
    }

    public void pushEmpty() {
        pushCell();
    }

    /** Pushes a placeholder for an argument that is not evaluated. */
    public void advance() {
        pushCell().setMissing();
    }

    public EvalContext getStack() {
        return this;
    }

    public EvalContext workspace() {
        return this;
    }

    public Operand peek() {
        return top;
    }

    public void pushError(short code) {
        pushCell().setError(code);
    }

    /** The first argument of the current function; it becomes the top and takes the result. */
    public Operand pop() {
        // All arguments are dropped at once. The first argument's slot becomes the top and
        // receives the function's result.
        top = operands[argBase];
        return top;
    }

    public Operand result() {
        return pop();
    }

    /** Drops the count arguments above the top, which holds the result. */
    public void skip(int count) {
        // Stops at the end of the array, so a count reaching past the last slot clears only the
        // slots that exist.
        for (int i = 1; i <= count && top.extra + i < operands.length; i++) {
            operands[top.extra + i].clear();
        }
    }

    /** The top as a number, or null when it is not one (it then holds the error). */
    public Cell topNumber() {
        return top.coerceNumber(this) ? top : null;
    }

    /** Pushes the value of a cell of the current sheet. */
    public void loadCell(int row, short col) {
        Operand slot = pushCell();
        slot.setCell(sheet, row, col);
        slot.coerceValue(this);
    }

    /** Pushes a cell of the current sheet as a number and steps to the next token. */
    public Cell loadCellNumber(int row, short col) {
        nextToken = token.next;
        Operand slot = pushCell();
        slot.setCell(sheet, row, col);
        return slot.coerceNumber(this) ? slot : null;
    }

    /** Pushes the value of a cell of the current sheet; relative parts are offsets from the base. */
    public void loadRef(int row, boolean rowRelative, short col, boolean colRelative) {
        // Addition binds before &, so the sum of offset and base is masked. Row and column stay
        // within the mask's bits, wrapping instead of going negative.
        loadCell(rowRelative ? row + baseRow & kRowNrMask : row, (short) (colRelative ? col + baseCol & kColNrMask : col));
    }

    /** Like loadCellNumber, for a reference whose relative parts are offsets from the base. */
    public Cell loadRefNumber(int row, boolean rowRelative, short col, boolean colRelative) {
        return loadCellNumber(rowRelative ? row + baseRow & kRowNrMask : row,
                (short) (colRelative ? col + baseCol & kColNrMask : col));
    }

    // ---------------------------------------------------------------- references

    public void pushValue(SheetImpl sheet, int row, int col) {
        // Ordering is checked before the push. The operand is pushed even when a precedent was
        // moved, so the running token still finds it.
        orderBefore(sheet, row, col, row, col);
        pushCell().setCell(sheet, row, col);
    }

    public void pushCellValue(int row, boolean rowRelative, short col, boolean colRelative) {
        pushValue(sheet, rowRelative ? row + baseRow & kRowNrMask : row, colRelative ? col + baseCol & kColNrMask : col);
    }

    public void pushExternalCellValue(int row, boolean rowRelative, short col, boolean colRelative) {
        pushCellValue(row, rowRelative, col, colRelative);
    }

    public void pushCellPosition(int row, boolean rowRelative, short col, boolean colRelative) {
        pushCellValue(row, rowRelative, col, colRelative);
    }

    public void pushAltRef(SheetImpl sheet, int row, int col) {
        pushValue(sheet, row, col);
    }

    public void pushArea(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        // Corners may arrive in either order. orderBefore needs them normalized, while setRange
        // takes them as given.
        orderBefore(sheet, Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
        pushCell().setRange(sheet, row1, col1, row2, col2);
    }

    public void pushArea(int row1, int col1, int row2, int col2) {
        pushArea(sheet, row1, col1, row2, col2);
    }

    public void setArea(int row1, int col1, int row2, int col2) {
        pushArea(sheet, row1, col1, row2, col2);
    }

    public void setAreaAt(int row1, int col1, int row2, int col2) {
        pushArea(sheet, row1, col1, row2, col2);
    }

    public void pushAltArea(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        pushArea(sheet, row1, col1, row2, col2);
    }

    public void pushAltAreaRef(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        pushArea(sheet, row1, col1, row2, col2);
    }

    public void push3dArea(BookImpl book, short sheet1, int row1, int col1, short sheet2, int row2, int col2) {
        // A negative first sheet starts at 0, and sheets past the book's count are skipped. The
        // loop stops once a precedent has moved, and a null book orders nothing.
        for (int s = Math.max(sheet1, 0); book != null && s <= sheet2 && s < book.getSheetCount() && moved == null; s++) {
            orderBefore(book.sheets[s], Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
        }
        pushCell().setSheetRange(book, sheet1, row1, col1, sheet2, row2, col2);
    }

    public void push3dRef(BookImpl book, short sheet1, int row, int col, short sheet2, int row2, int col2) {
        push3dArea(book, sheet1, row, col, sheet2, row2, col2);
    }

    public void pushAlt3dArea(BookImpl book, short sheet1, int row1, int col1, short sheet2, int row2, int col2) {
        push3dArea(book, sheet1, row1, col1, sheet2, row2, col2);
    }

    public void pushAlt3dRef(BookImpl book, short sheet1, int row, int col, short sheet2, int row2, int col2) {
        push3dArea(book, sheet1, row, col, sheet2, row2, col2);
    }

    // ---------------------------------------------------------------- operators

    /** Applies the operator with the given token code to the top of the stack. */
    public void applyOperator(short code) {
        switch (getTokenBase(code)) {
        case eAdd:
        case eSub:
        case eMul:
        case eDiv:
        case ePower:
            arithmetic(code);
            break;
        case eConcat:
            concat();
            break;
        case eLT:
            less();
            break;
        case eLE:
            lessEqual();
            break;
        case eEQ:
            equal();
            break;
        case eGE:
            greaterEqual();
            break;
        case eGT:
            greater();
            break;
        case eNE:
            notEqual();
            break;
        case eISect:
            intersect();
            break;
        case eUnion:
            union();
            break;
        case eRange:
            range();
            break;
        case eUMinus:
            negate();
            break;
        case ePercent:
            percent();
            break;
        case eMissArg:
            advance();
            break;
        default:
            // eUPlus and eParen leave the operand as it is.
            break;
        }
    }

    /** Pops the right operand; the left one becomes the top. */
    private Operand popRight() {
        Operand right = top;
        top = operands[right.extra - 1];
        return right;
    }

    /** Both operands as numbers; false (the top holding the error) when either is not one. */
    private boolean numbers(Operand left, Operand right) {
        // When left fails it already holds its error. When right fails, its error is copied into
        // left, because left's slot holds the result.
        if (!left.coerceNumber(this)) {
            return false;
        }
        if (!right.coerceNumber(this)) {
            left.copyFrom(right);
            return false;
        }
        return true;
    }

    private void arithmetic(short code) {
        Operand right = popRight();
        Operand left = top;
        if (!numbers(left, right)) {
            return;
        }
        double a = left.value;
        double b = right.value;
        double result;
        switch (getTokenBase(code)) {
        case eAdd:
            result = a + b;
            break;
        case eSub:
            result = a - b;
            break;
        case eMul:
            result = a * b;
            break;
        case eDiv:
            // Division by zero is caught before dividing, since dividing doubles by zero gives
            // Infinity or NaN rather than failing.
            if (b == 0.0) {
                left.setError((short) 2);
                return;
            }
            result = a / b;
            break;
        default:
            result = Math.pow(a, b);
            break;
        }
        // Overflow and undefined results give code 6. For example, 1e308 * 10 is Infinity, and
        // Math.pow(-8, 1.0/3) is NaN.
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            left.setError((short) 6);
        } else {
            left.setNumber(result);
        }
    }

    public void divide() {
        arithmetic(eDiv);
    }

    public void negate() {
        if (top.coerceNumber(this)) {
            top.setNumber(-top.value);
        }
    }

    public void percent() {
        if (top.coerceNumber(this)) {
            top.setNumber(top.value / 100.0);
        }
    }

    public void concat() {
        Operand right = popRight();
        Operand left = top;
        if (!left.coerceText(this)) {
            return;
        }
        if (!right.coerceText(this)) {
            left.copyFrom(right);
            return;
        }
        left.text.appendBuffer(right.text);
    }

    /**
     * Compares the two top operands; errors pass through, otherwise the top becomes the logical
     * result of the test on the comparison (negative, zero or positive).
     */
    private void compare(int lessResult, int equalResult, int greaterResult) {
        Operand right = popRight();
        Operand left = top;
        left.coerceValue(this);
        right.coerceValue(this);
        // The left error is checked first, so when both sides are errors the left one is kept.
        if (left.isError()) {
            return;
        }
        if (right.isError()) {
            left.copyFrom(right);
            return;
        }
        int order = left.compareValues(right, this);
        // Each test gives its results for less, equal and greater. lessEqual passes (1, 1, 0), so
        // order -1 or 0 gives TRUE and order 1 gives FALSE.
        left.setBoolean((order < 0 ? lessResult : order == 0 ? equalResult : greaterResult) != 0);
    }

    public void less() {
        compare(1, 0, 0);
    }

    public void lessEqual() {
        compare(1, 1, 0);
    }

    public void equal() {
        compare(0, 1, 0);
    }

    public void greaterEqual() {
        compare(0, 1, 1);
    }

    public void greater() {
        compare(0, 0, 1);
    }

    public void notEqual() {
        compare(1, 0, 1);
    }

    /** The range spanning two references on the same sheet. */
    public void range() {
        Operand right = popRight();
        Operand left = top;
        if (!left.toRange() || !right.toRange()) {
            // When a side is not a reference, left keeps its own error if it has one. Otherwise
            // right's state becomes the result.
            if (!left.isError()) {
                left.copyFrom(right);
            }
            return;
        }
        if (left.sheet != right.sheet) {
            left.setError((short) 3);
            return;
        }
        left.setRange(left.sheet, Math.min(left.row1, right.row1), Math.min(left.col1, right.col1),
                Math.max(left.row2, right.row2), Math.max(left.col2, right.col2));
    }

    /** The cells two references on the same sheet have in common; #NULL! when there are none. */
    public void intersect() {
        Operand right = popRight();
        Operand left = top;
        if (!left.toRange() || !right.toRange()) {
            if (!left.isError()) {
                left.copyFrom(right);
            }
            return;
        }
        int row1 = Math.max(left.row1, right.row1);
        int col1 = Math.max(left.col1, right.col1);
        int row2 = Math.min(left.row2, right.row2);
        int col2 = Math.min(left.col2, right.col2);
        // Taking the inner bounds of references that do not overlap leaves row1 > row2 or col1 >
        // col2. For example, rows 0–4 and 6–9 give row1 6 and row2 4.
        if (left.sheet != right.sheet || row1 > row2 || col1 > col2) {
            left.setError((short) 1);
        } else {
            left.setRange(left.sheet, row1, col1, row2, col2);
        }
    }

    /**
     * The union of two references. Only a union that is itself a rectangle can be held by one
     * operand; any other gives #VALUE!.
     */
    public void union() {
        Operand right = popRight();
        Operand left = top;
        if (!left.toRange() || !right.toRange()) {
            if (!left.isError()) {
                left.copyFrom(right);
            }
            return;
        }
        boolean sameRows = left.row1 == right.row1 && left.row2 == right.row2;
        boolean sameCols = left.col1 == right.col1 && left.col2 == right.col2;
        // The two references must share both rows and touch or overlap in columns, or the other
        // way round. A1:B3 and C1:D3 give 1 + 1 >= 2 and become A1:D3. A1:A3 and C1:C3 leave a gap
        // (0 + 1 < 2) and give code 3.
        boolean adjacent = sameRows && left.col2 + 1 >= right.col1 && right.col2 + 1 >= left.col1
                || sameCols && left.row2 + 1 >= right.row1 && right.row2 + 1 >= left.row1;
        if (left.sheet != right.sheet || !adjacent) {
            left.setError((short) 3);
        } else {
            left.setRange(left.sheet, Math.min(left.row1, right.row1), Math.min(left.col1, right.col1),
                    Math.max(left.row2, right.row2), Math.max(left.col2, right.col2));
        }
    }

    // ---------------------------------------------------------------- functions

    /** Evaluates the function of the current (function) token on the stack. */
    private void evaluateFunction() {
        ((FunctionToken) token).func.evaluateArg(this, argCount);
    }

    public void evalFlag() {
        evaluateFunction();
    }

    public void evalRound() {
        evaluateFunction();
    }

    public void evalRecalc() {
        evaluateFunction();
    }

    public void evalSharedFormula() {
        evaluateFunction();
    }

    /** Draws the next random number into randomResult. */
    public void generateRandom() {
        // Created on first use and then reused. Each call replaces the value with one in [0, 1)
        // from Math.random.
        if (randomResult == null) {
            randomResult = new Operand(this, helpers.group);
        }
        randomResult.setNumber(Math.random());
    }

    /** The first count arguments as numbers; false (the first holding an error) otherwise. */
    public boolean hasArgs(int count) {
        return coerceNumbers(count, argBase);
    }

    public boolean checkArgs(int count) {
        return coerceNumbers(count, argBase);
    }

    public boolean coerceNumbers(int count, int start) {
        for (int i = start; i < start + count; i++) {
            if (!operands[i].coerceNumber(this)) {
                return false;
            }
        }
        return true;
    }

    public boolean coerceTexts(int count, int start) {
        for (int i = start; i < start + count; i++) {
            if (!operands[i].coerceText(this)) {
                return false;
            }
        }
        return true;
    }

    /** The single argument as a number, or null. */
    public Operand coerceOneNumber() {
        return coerceNumbers(1, argBase) ? operands[argBase] : null;
    }

    public Operand coerceTwoNumbers() {
        return coerceNumbers(2, argBase) ? operands[argBase] : null;
    }

    /**
     * The result of a function whose argument failed to convert: the first error among the count
     * arguments from start, else #VALUE!.
     */
    public void handleArgError(int count, int start) {
        Operand result = operands[start];
        for (int i = start; i < start + count; i++) {
            if (operands[i].isError()) {
                // At i == start the slot already holds its error, so nothing is copied. The first
                // error in argument order wins.
                if (i != start) {
                    result.copyFrom(operands[i]);
                }
                top = result;
                return;
            }
        }
        result.setError((short) 3);
        top = result;
    }

    public void setParamError(int count, int start) {
        handleArgError(count, start);
    }

    public void invalidArgs(int count) {
        handleArgError(count, argBase);
    }

    public void argError(int count) {
        handleArgError(count, argBase);
    }

    public void reportArgumentError(int count) {
        handleArgError(count, argBase);
    }

    /**
     * Feeds the numbers of count arguments from start to the accumulator after resetting it:
     * numbers of referenced cells and arrays (logicals too when includeLogical is set), and
     * scalar arguments converted to numbers. False, with the error in operands[start], when an
     * argument or cell holds an error or a scalar does not convert.
     */
    boolean feed(NumericAccumulator accumulator, int count, int start) {
        accumulator.reset();
        for (int i = start; i < start + count; i++) {
            Operand arg = operands[i];
            // Operands of types 5 through 10 are read as a grid of cells; all other types are
            // single values.
            if (arg.type >= 5 && arg.type <= 10) {
                arg.prepareGrid();
                CellGrid grid = arg.source;
                for (int r = 0; r < grid.getRows(); r++) {
                    Cell[] cells = grid.getRow(r);
                    for (int c = 0; c < grid.getCols(); c++) {
                        Cell cell = cells[c];
                        if (cell.isError()) {
                            // A cell error keeps its code in value. That code becomes the result,
                            // held in the first argument's slot.
                            operands[start].setError((short) (int) cell.value);
                            return false;
                        }
                        // Text and empty cells in a grid are passed over. Logicals count only when
                        // includeLogical is set.
                        if (cell.isNumber() || includeLogical && cell.isLogical()) {
                            accumulator.accumulate(cell.value);
                        }
                    }
                }
            } else if (!arg.isEmpty()) {
                if (!arg.coerceNumber(this)) {
                    operands[start].copyFrom(arg);
                    return false;
                }
                accumulator.accumulate(arg.value);
            }
        }
        return true;
    }

    public void aggregateNumbers(NumericAccumulator accumulator, int count, int start) {
        if (feed(accumulator, count, start)) {
            accumulator.setResult(operands[start]);
        }
        // The top moves to the first argument's slot whether or not the feed succeeded; on failure
        // that slot holds the error.
        top = operands[start];
    }

    /** Feeds the arguments without setting a result; the caller reads the accumulator. */
    public void accumulateArgs(NumericAccumulator accumulator, int count, int start) {
        feed(accumulator, count, start);
    }

    /** Same as aggregateNumbers; with stopOnEmpty an empty argument ends the list. */
    public void collect(NumericAccumulator accumulator, int count, int start, boolean stopOnEmpty) {
        if (stopOnEmpty) {
            int given = 0;
            // The list is cut at the first empty argument. With (1, 2, empty, 4), only 1 and 2 are
            // used.
            while (given < count && !operands[start + given].isEmpty()) {
                given++;
            }
            count = given;
        }
        aggregateNumbers(accumulator, count, start);
    }

    /**
     * Runs an accumulator that looks at every value: referenced cells go to accumulateValue,
     * scalar arguments to accumulateRef. Unless skipErrors is set, an error argument is the
     * result.
     */
    public void aggregate(Accumulator accumulator, int count, int start, boolean skipErrors) {
        accumulator.reset();
        Operand result = operands[start];
        for (int i = start; i < start + count; i++) {
            Operand arg = operands[i];
            if (arg.type >= 5 && arg.type <= 10) {
                arg.prepareGrid();
                CellGrid grid = arg.source;
                for (int r = 0; r < grid.getRows(); r++) {
                    Cell[] cells = grid.getRow(r);
                    for (int c = 0; c < grid.getCols(); c++) {
                        // Cells reach the accumulator as they are, errors included. skipErrors
                        // applies only to scalar arguments.
                        accumulator.accumulateValue(helpers.group, cells[c]);
                    }
                }
            } else if (arg.isError() && !skipErrors) {
                result.copyFrom(arg);
                top = result;
                return;
            } else {
                accumulator.accumulateRef(this, arg);
            }
        }
        accumulator.setResult(result);
        top = result;
    }
}
