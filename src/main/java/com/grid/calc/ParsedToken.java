package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;

/**
 * One token of a parsed formula, in evaluation (postfix) order. Tokens form a singly linked list
 * through next; type holds the token code (see Base) and position the offset of the token in the
 * formula text. The base class is also the plain operator token: evaluating it applies the
 * operator to the top of the evaluation stack.
 */
public class ParsedToken extends Base {
    public ParsedToken next;
    public short type;
    int position;
    /** Parentheses written around the expression that ends with this token. */
    byte parens;

    public ParsedToken(short type, int position) {
        this.type = type;
        this.position = position;
    }

    public final short getTokenType() {
        return type;
    }

    public void setTokenType(short type) {
        this.type = type;
    }

    /** Sets the operand class (reference 32, value 64 or array 96) of the token code. */
    public void setTokenClass(short tokenClass) {
        setTokenType((short) (type & ~kOperandMask | tokenClass));
    }

    /** Sets option flags of the token; tokens without options ignore them. */
    public void setFlags(short flags) {
    }

    public final int position() {
        return position;
    }

    /** Array-class tokens are evaluated element by element over the array they stand in. */
    public boolean isExternalMode() {
        return isArrayOperand(type);
    }

    public int getSubCount() {
        return parens;
    }

    public ParsedToken copy(CopyContext context) {
        ParsedToken copy = new ParsedToken(type, position);
        copy.parens = parens;
        return copy;
    }

    /** True when copying under the context changes this token. */
    public boolean needsCopy(CopyContext context) {
        return false;
    }

    /** Points links to token from at its copy to; only jump tokens link to other tokens. */
    public void remap(ParsedToken from, ParsedToken to) {
    }

    public boolean isEqual(ParsedToken other) {
        return other != null && other.getClass() == getClass() && type == other.type && parens == other.parens;
    }

    /** Mixes the token into the formula's hash. */
    public void writeTo(Formula formula) {
        formula.mixHash(type);
        formula.mixHash(parens);
    }

    /** Formula flag bits of the token (see Formula: 4 volatile, 16 absolute, 32 relative ...). */
    public int getFlags() {
        return 0;
    }

    /** Further flag bits used when writing the formula to a file. */
    public int getValueCode() {
        return 0;
    }

    /** Evaluates the token: operators take their operands from the top of the stack. */
    public void pushValue(EvalContext context) throws InterruptedException {
        context.nextToken = next;
        context.applyOperator(type);
    }

    /** Evaluates the token for its position (a reference rather than a value). */
    public void pushPosition(EvalContext context) throws InterruptedException {
        context.positionCursor = next;
        pushValue(context);
    }

    /** Appends the text of the token to the format context's buffers. */
    public void renderTo(FormatContext context) {
        ParseFrame.appendOperator(type, context);
    }

    public void encodeTo(BiffWriter writer) {
        writer.writeToken(type);
    }

    /** Lets the engine fix up the references of the token (on inserting, deleting, moving). */
    public void accept(CalcEngine engine) {
    }

    /**
     * Rewrites the token for the engine's current result formula: refreshName under the engine's
     * fixup state, which copies the formula before its first change.
     */
    public void rewrite(CalcEngine engine) {
        engine.formulaFixup = engine.resultFormula;
        engine.fixCheck = engine.rewriting;
        engine.nameFixup = this;
        refreshName(engine);
        engine.resultFormula = engine.formulaFixup;
        engine.rewriting = engine.fixCheck;
        engine.currentToken = engine.nameFixup;
    }

    public void refreshName(CalcEngine engine) {
    }

    int getArgCount() {
        return 0;
    }

    /** Operator tokens keep their count as the parentheses around their expression. */
    void setArgCount(int count) {
        parens = (byte) count;
    }

    public boolean isExpandable() {
        return false;
    }

    public ExternalRef getExternalRef() {
        return null;
    }

    void setExternalRef(ExternalRef ref) {
    }

    public int getRow1() {
        return 0;
    }

    public int getCol1() {
        return 0;
    }

    /** A single cell reference ends where it starts. */
    public int getRow2() {
        return getRow1();
    }

    public int getCol2() {
        return getCol1();
    }

    public boolean isRow1Relative() {
        return false;
    }

    public boolean isCol1Relative() {
        return false;
    }

    public boolean isRow2Relative() {
        return isRow1Relative();
    }

    public boolean isCol2Relative() {
        return isCol1Relative();
    }

    void setRow1(int row) {
    }

    void setCol1(int col) {
    }

    void setRow2(int row) {
    }

    void setCol2(int col) {
    }
}
