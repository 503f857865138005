package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.calnodor.util.F1Exception;

/**
 * A defined name of the formula's own book (eName). Evaluating it evaluates the name's formula;
 * a name without a formula, or one already being evaluated, gives #NAME?.
 */
public class NameToken extends ParsedToken {
    public DefinedName name;

    public NameToken(DefinedName name, short type, int position) {
        super(type, position);
        this.name = name;
    }

    /**
     * The name to use in the copy: the same name within one book, otherwise the target book's name
     * of the same text, defined there (empty) when missing.
     */
    static DefinedName copyName(DefinedName name, CopyContext context) {
        BookImpl book = context.targetBook;
        if (book == null || name == null || name.getBook() == book) {
            return name;
        }
        String text = name.getName();
        DefinedName copy = book.findName(text);
        if (copy == null) {
            try {
                book.setDefinedNameInternal(null, null, 0, 0, text, null, book.getGroup().getBasicLocaleInfo(536870912), true);
                copy = book.findName(text);
            } catch (F1Exception e) {
            }
        }
        return copy;
    }

    public ParsedToken copy(CopyContext context) {
        return new NameToken(copyName(name, context), getTokenType(), position());
    }

    public boolean isEqual(ParsedToken other) {
        return super.isEqual(other) && name == ((NameToken) other).name;
    }

    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.mixHash(name == null ? 0 : name.hashCode());
    }

    public void setUsed() {
        if (name != null) {
            name.setNewIndexToUsed();
        }
    }

    public void pushValue(EvalContext context) throws InterruptedException {
        context.nextToken = next;
        if (name == null || name.getFormula() == null || context.isInProgress(name)) {
            context.pushError((short) 5);
        } else {
            context.pushName(name, context.sheet, false);
        }
    }

    public void renderTo(FormatContext context) {
        context.buffers[++context.top].appendString(name == null ? "" : name.getName());
    }

    /**
     * The name's 1-based index in the written book, then unused bytes: two in the biff5 layout,
     * else twelve (the reader, SheetLinkWriter.parseFormula, skips 4 or 14 bytes).
     */
    public void encodeTo(BiffWriter writer) {
        writer.writeToken(getTokenType());
        writer.writeShort(name == null ? 0 : name.getNewIndex() + 1);
        writer.writeZeros(writer.biff5 ? 2 : 12);
    }
}
