package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Resources;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CharWeight;
import com.calnodor.util.Group;
import com.calnodor.util.TextBuffer;

/**
 * Turns a formula back into text. Each token renders onto a stack of text buffers: operands push
 * a buffer (buffers[++top]), operators and functions join the buffers of their operands, so the
 * whole formula ends up in buffers[0].
 */
public class FormatContext extends CalcContext {
    public final CalcEngine engine;
    public final TextBuffer[] buffers;
    public int top;
    public BasicLocaleInfo settings;
    public Group group;
    /** Option bits: 0x80 numbers as exact encoded doubles, 0x100 virtual names qualified. */
    public int flags;
    public int formatOptions;
    public Resources names;
    public CharWeight separator;
    public char colSeparator;
    public char rowSeparator;
    public Cell scratchCell = new Cell();
    /** Text to use for an unresolved virtual name, or null. */
    public TextSerializable fallback;
    FormatContext next;

    FormatContext(CalcEngine engine, TextBuffer[] buffers) {
        this.engine = engine;
        this.buffers = buffers;
        this.group = engine.group;
    }

    void init(BookImpl book, SheetImpl sheet, Formula formula, int row, int col) {
        super.init(book, sheet, formula, row, col);
        fieldSource = engine.fieldSource;
        groupSource = engine.groupSource;
    }

    /**
     * The text of the formula in the given locale; top is the buffer stack's starting index
     * (-1 for an empty stack). The context goes back to the engine's pool afterwards.
     */
    TextBuffer unparse(int top, BasicLocaleInfo locale, int options, TextSerializable target) {
        settings = locale;
        flags = options;
        fallback = target;
        // Function and error names are looked up for the locale's UI language.
        names = Resources.getResources(group, locale.m_lcidUI);
        separator = locale.m_ctListSeparator;
        colSeparator = locale.m_ctArrayColSeparator.ch;
        rowSeparator = locale.m_ctArrayRowSeparator.ch;
        this.top = top;
        TextBuffer text = new TextBuffer();
        try {
            for (ParsedToken token = formula.head; token != null; token = token.next) {
                // Buffers above top may still hold text from the previous token. The scan stops at
                // the first empty buffer, so everything above it must already be empty.
                for (int i = this.top + 1; i < buffers.length && buffers[i].length > 0; i++) {
                    buffers[i].clear();
                }
                token.renderTo(this);
                // A token's parenthesis count is applied after the token renders, wrapping the
                // expression it ends.
                for (int i = token.parens; i > 0; i--) {
                    ParseFrame.appendOperator(Base.eParen, this);
                }
            }
            // A top of -1 means nothing was pushed, so the result stays empty text.
            if (this.top >= 0) {
                text.appendBuffer(buffers[this.top]);
            }
        } finally {
            // This runs even when rendering throws, so every buffer is empty and the context is
            // back in the pool for the next caller.
            for (int i = 0; i < buffers.length; i++) {
                buffers[i].clear();
            }
            fallback = null;
            // The pool is a stack linked through next, with the engine's formatStack as its head.
            next = engine.formatStack;
            engine.formatStack = this;
        }
        return text;
    }
}
