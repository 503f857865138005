package com.grid.calc;

import com.calnodor.util.TextBuffer;

/**
 * One operator of the formula language: its token code (kind), its characters, its binding level
 * (0 binds tightest, 9 loosest) and whether it is a prefix (inverted) or postfix (repeatable)
 * operator. The operators form a list from ROOT, longer symbols ahead of their prefixes ("<="
 * before "<"), which the parser matches in order.
 */
public class ParseFrame {
    public static ParseFrame ROOT;

    public final short kind;
    public final char[] seps;
    public final int level;
    public final boolean inverted;
    public final boolean repeatable;
    /** The operator's result is a reference (the range operators), not a value. */
    public final boolean arrayResult;
    public ParseFrame next;

    private ParseFrame(int kind, String seps, int level, boolean inverted, boolean repeatable, boolean arrayResult) {
        this.kind = (short) kind;
        this.seps = seps.toCharArray();
        this.level = level;
        this.inverted = inverted;
        this.repeatable = repeatable;
        this.arrayResult = arrayResult;
    }

    static {
        ParseFrame[] frames = {
            new ParseFrame(Base.eRange, ":", 0, false, false, true),
            new ParseFrame(Base.eISect, " ", 1, false, false, true),
            // The union operator is the locale's list separator; see FormulaParser.matchSeparator.
            new ParseFrame(Base.eUnion, ",", 2, false, false, true),
            new ParseFrame(Base.eUMinus, "-", 3, true, false, false),
            new ParseFrame(Base.eUPlus, "+", 3, true, false, false),
            new ParseFrame(Base.ePercent, "%", 4, false, true, false),
            new ParseFrame(Base.ePower, "^", 5, false, false, false),
            new ParseFrame(Base.eMul, "*", 6, false, false, false),
            new ParseFrame(Base.eDiv, "/", 6, false, false, false),
            new ParseFrame(Base.eAdd, "+", 7, false, false, false),
            new ParseFrame(Base.eSub, "-", 7, false, false, false),
            new ParseFrame(Base.eConcat, "&", 8, false, false, false),
            new ParseFrame(Base.eLE, "<=", 9, false, false, false),
            new ParseFrame(Base.eGE, ">=", 9, false, false, false),
            new ParseFrame(Base.eNE, "<>", 9, false, false, false),
            new ParseFrame(Base.eLT, "<", 9, false, false, false),
            new ParseFrame(Base.eGT, ">", 9, false, false, false),
            new ParseFrame(Base.eEQ, "=", 9, false, false, false),
        };
        for (int i = frames.length; i-- > 0;) {
            frames[i].next = ROOT;
            ROOT = frames[i];
        }
    }

    /** The infix (or postfix) operator with the given token code, else the prefix one. */
    public static ParseFrame ofKind(short kind) {
        ParseFrame found = null;
        for (ParseFrame frame = ROOT; frame != null; frame = frame.next) {
            if (frame.kind == kind && (found == null || !frame.inverted)) {
                found = frame;
            }
        }
        return found;
    }

    /**
     * Applies the operator to the text on the format context's buffer stack: a binary operator
     * joins the two top buffers, a prefix or postfix one adds its symbol to the top buffer,
     * eParen encloses it in parentheses and eMissArg pushes an empty buffer.
     */
    public static void appendOperator(short kind, FormatContext context) {
        TextBuffer[] buffers = context.buffers;
        if (kind == Base.eMissArg) {
            buffers[++context.top].clear();
            return;
        }
        if (kind == Base.eParen) {
            buffers[context.top].insertChar('(', 0);
            buffers[context.top].appendChar(')');
            return;
        }
        ParseFrame frame = ofKind(kind);
        if (frame == null) {
            return;
        }
        TextBuffer top = buffers[context.top];
        if (frame.inverted) {
            top.insertChars(frame.seps, 0, 0, frame.seps.length);
        } else if (frame.repeatable) {
            top.appendAllChars(frame.seps);
        } else {
            TextBuffer left = buffers[--context.top];
            if (kind == Base.eUnion) {
                left.appendSymbol(context.settings.m_ctListSeparator);
            } else {
                left.appendAllChars(frame.seps);
            }
            left.appendBuffer(top);
            top.clear();
        }
    }
}
