package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

/**
 * Builds a formula's token list in evaluation order, for the parser, the file reader and the
 * engine. begin (or the first token) starts a formula, build or finish returns it interned in
 * the engine. IF and CHOOSE evaluate all their arguments, so their list and attribute markers
 * add no tokens; a parenthesis is kept as a count on the token that ends the enclosed
 * expression.
 */
public class FormulaWriter {
    final CalcEngine engine;
    public FormulaWriter next;
    ParsedToken head;
    ParsedToken tail;
    int flags;
    /** The formula was parsed with strict reference rules. */
    boolean strict;

    public FormulaWriter(CalcEngine engine) {
        this.engine = engine;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void begin(boolean shared) {
        begin(false, shared);
    }

    /**
     * Starts a formula; an array or shared formula starts with the range it was entered over,
     * set later through Formula.setArea.
     */
    public void begin(boolean array, boolean shared) {
        head = tail = null;
        flags = 0;
        if (array || shared) {
            writeToken(new RangeToken(0, 0, 0, 0, 0), 0);
            flags |= array ? 12 : 8;
        }
    }

    /** Marks the formula being built as shared. */
    public void markShared() {
        if (!(head instanceof RangeToken)) {
            ParsedToken range = new RangeToken(0, 0, 0, 0, 0);
            range.next = head;
            head = range;
        }
        flags |= 8;
    }

    /** Appends a token; produced is the number of operands it leaves on the stack. */
    public void writeToken(ParsedToken token, int produced) {
        if (tail == null) {
            head = token;
        } else {
            tail.next = token;
        }
        tail = token;
        token.next = null;
    }

    public void writeCell(Cell value, int position) {
        writeToken(new ConstantToken(value, position), 1);
    }

    public void writeArray(CellGrid array, boolean copy, short type, int position) {
        writeToken(new ArrayToken(array, copy, type, position), 1);
    }

    public void writeRef(int row, int col, boolean rowRelative, boolean colRelative, short type, int position) {
        writeToken(new CellRefToken(row, col, rowRelative, colRelative, type, position), 1);
    }

    public void writeArea(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short type, int position) {
        writeToken(new CellReference(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative,
                type, position), 1);
    }

    /** A cell of another sheet or book. */
    public void writeExtRef(ExternalRef ref, int row, int col, boolean rowRelative, boolean colRelative, short type,
            int position) {
        writeToken(new RelRefPtg(ref, row, col, rowRelative, colRelative, type, position), 1);
    }

    public void writeExtArea(ExternalRef ref, int row1, int col1, int row2, int col2, boolean row1Relative,
            boolean col1Relative, boolean row2Relative, boolean col2Relative, short type, int position) {
        writeToken(new AreaToken(ref, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative,
                type, position), 1);
    }

    public void writeSharedName(SharedNameRef ref, short type, int position) {
        writeToken(new ExternalRefToken(ref, type, position), 1);
    }

    public void writeGrouping(GroupingKey key, short type, int position) {
        writeToken(new NamedRefToken(key, type, position), 1);
    }

    /** An operator token with the given code. */
    public void writeOp(short code, int position, int produced) {
        writeToken(new ParsedToken(code, position), produced);
    }

    public void writeFrame(ParseFrame frame, int position) {
        writeOp(frame.kind, position, 1);
    }

    /**
     * A call of a function with a fixed number of arguments. Its token writes the argument count
     * (FunctionToken.encodeTo), so it takes the variable form's code (eFuncVar) of the same class.
     */
    public void writeSequence(int code, short type, int position) {
        SpreadsheetFunction function = SpreadsheetFunction.getFunction(code);
        writeSequence(code, function == null ? 0 : function.minArgs, (short) (type & Base.kOperandMask | 2), position);
    }

    /**
     * A function call. The built-in functions are evaluated by TokenFunction (SUM by SumFunc);
     * functions of their own class through FunctionToken. A code the table lacks (a file's
     * call of an unknown function) is registered as #FUNC!, so the call is kept.
     */
    public void writeSequence(int code, int argCount, short type, int position) {
        SpreadsheetFunction function = SpreadsheetFunction.getFunction(code);
        if (function == null)
            function = new SpreadsheetFunction("#FUNC!", -1, true, code, 0, 30);
        ParsedToken token;
        if (code == 4) {
            token = new SumFunc(argCount, position);
        } else if (function.getClass() == SpreadsheetFunction.class) {
            token = new TokenFunction(function, argCount, type, position);
        } else {
            token = new FunctionToken(function, argCount, type, position);
        }
        writeToken(token, 1);
    }

    /** SUM of one argument, as the attribute form writes it. */
    public void writeAttrSum(int argCount, int position) {
        writeToken(new SumFunc(argCount, position), 1);
    }

    public void writeAttrIf() {
    }

    public void writeAttrChoose() {
    }

    public void writeAttrSkip() {
    }

    public void openList() {
    }

    public void closeList() {
    }

    public void closeListDeep() {
    }

    /** Encloses the expression written last in parentheses. */
    public void endGroup() {
        tail.parens++;
    }

    public void writeParen() {
        endGroup();
    }

    /** The formula built, interned in the engine. */
    public Formula build() {
        Formula formula = new Formula();
        formula.head = head;
        formula.flags = flags | Formula.combineFlags(head);
        head = tail = null;
        flags = 0;
        return engine.internFormula(formula);
    }

    public Formula finish() {
        return build();
    }

    /** A name's formula read by key: its interned shared copy, as SharedFormulaTracker hands it out. */
    public Formula wrap(Formula formula) {
        return (Formula) new SharedFormulaTracker(engine, formula).asRef();
    }

    /** Replaces token by replacement (which takes over token's successor); returns the head. */
    public static ParsedToken replaceToken(ParsedToken head, ParsedToken token, ParsedToken replacement) {
        return replaceRange(head, token, replacement, replacement);
    }

    /** Replaces token by the list first ... last; returns the head. */
    public static ParsedToken replaceRange(ParsedToken head, ParsedToken token, ParsedToken first, ParsedToken last) {
        last.next = token.next;
        if (head == token) {
            return first;
        }
        ParsedToken before = head;
        while (before.next != token) {
            before = before.next;
        }
        before.next = first;
        return head;
    }
}
