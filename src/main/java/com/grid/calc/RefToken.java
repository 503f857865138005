/*
 * Refers to a defined name, held either directly as a DefinedName of a book (cell) or through a
 * book reference (nameRef), together with the ExternalRef inherited from RefBase. Wherever nameRef
 * is set it takes precedence: evaluation, positioning, rendering, hashing and encoding take the
 * sheet index, resolved name and text from it, and they fall back to cell only when nameRef is
 * null. copy first lets resolveBook pick the book reference and then rebinds the name part for the
 * target book. pushValue evaluates the name's own formula on a sheet chosen from the name's scope.
 */
package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

/**
 * Reference to a defined name.
 * RefToken consists of a RefBase object that represents the book reference and either
 * a DefinedName or a NameRef instance that names the referenced item.
 */
public class RefToken extends RefBase {

    /** Defined Name */
    public DefinedName cell;
    /** Name reference in another book. */
    public NameRef nameRef;

    /** Constructor */
    public RefToken(ExternalRef rangeRef, DefinedName cell, NameRef nameRef, short cat, int options) {
        super(rangeRef, cat, options);
        this.cell = cell;
        this.nameRef = nameRef;
    }

    /** Constructor - convenience version */
    public RefToken(ExternalBookRef bookRef, DefinedName cell, NameRef nameRef, short cat, int options) {
        // Both the first and last sheet are given as -2, a pair that RefBase.encodeTo writes
        // unchanged rather than folding it to -1.
        this(bookRef.engine.getOrAddRef(bookRef, -2, -2), cell, nameRef, cat, options);
    }

    /** Copies */
    public ParsedToken copy(CopyContext context) {
        // Three cases follow. With no target book, both name parts are kept. When the resolved
        // reference points into the target book, the name is bound as a DefinedName there.
        // Otherwise it becomes a NameRef on the resolved book reference.
        ExternalRef externalRef = resolveBook(context);
        DefinedName cRef = null;
        NameRef nRef = null;
        BookImpl book = context.targetBook;

        if (book == null) {
            cRef = cell;
            nRef = nameRef;

        } else if (externalRef.bookRef.book == book) {
            if (nameRef == null) {
                cRef = NameToken.copyName(cell, context);
            } else if (cell != null && cell.getBook() == book) {
                cRef = cell;
            } else {
                // A sheet-scoped name is looked up under its qualified form, so a name Total on a
                // sheet called Data is searched as Data!Total.
                String name = nameRef.className;
                if (nameRef.sheetIndex >= 0) {
                    name = super.rangeRef.bookRef.getSheetName(nameRef.sheetIndex) + '!' + name;
                }
                cRef = book.findName(name);
                // When the target book has no such name, an empty one is defined so the reference
                // still resolves; if defining fails, a name entry on the book reference is used instead.
                if (cRef == null) {
                    try {
                        book.setDefinedNameInternal(null, null, 0, 0, name, null,
                                book.getGroup().getBasicLocaleInfo(536870912), true);
                        cRef = book.findName(name);
                    } catch (F1Exception ignored) {
                    }
                    if (cRef == null) {
                        // The sheet index belongs to the old book reference, so it is translated
                        // by sheet name into the new one; -1, the book-level index, passes through
                        // unchanged.
                        int index = nameRef.sheetIndex;
                        if (index != -1) {
                            index = externalRef.bookRef.findSheet(super.rangeRef.bookRef.getSheetName(index));
                        }
                        nRef = externalRef.bookRef.getOrAddName(book.getGroup(), nameRef.className, index);
                    }
                }
            }
        } else {
            if (nameRef == null) {
                // A DefinedName is turned into a NameRef on the target's book reference; a name
                // with no sheet gets sheet index -1.
                String bkName = cell.getName();
                int l = -1;
                if (cell.sheet != null) {
                    l = cell.sheet.getSheetNumber();
                }
                nRef = externalRef.bookRef.getOrAddName(book.getGroup(), bkName, l);
            }
            else if (externalRef.bookRef != super.rangeRef.bookRef) {
                // sheet indexes of the name refer to the old book reference
                int index = nameRef.sheetIndex;

                if (index != -1) {
                    String sheetName = super.rangeRef.bookRef.getSheetName(index);
                    index = externalRef.bookRef.findSheet(sheetName);
                }
                nRef = externalRef.bookRef.getOrAddName(book.getGroup(), nameRef.className, index);
            } else {
                // shallow copy
                nRef = nameRef;
            }
        }

        return new RefToken(externalRef, cRef, nRef, getTokenType(), position());
    }

    /*
     * Marks the referenced name as in use as well as the book reference.
     */
    public void setUsed() {
        super.setUsed();

        // Only one of the two name parts is marked: nameRef when it is present, otherwise cell.
        if (nameRef != null) {
            nameRef.setNewIndexToUsed();
        } else if (cell != null) {
            cell.setNewIndexToUsed();
        }
    }

    /** Compares tokens for equality. */
    public boolean isEqual(ParsedToken other) {
        RefToken cmpToken;
        if (!super.isEqual(other)) {
            return false;
        }
        cmpToken = (RefToken) other;
        // With a nameRef, both tokens must hold that same object. Without one, the other token
        // must also have no nameRef and both must hold the same DefinedName.
        return nameRef != null ? nameRef == cmpToken.nameRef : cmpToken.nameRef == null && cell == cmpToken.cell;
    }


    /** Calculate the value of this Token. */
    public void pushValue(EvalContext context) throws InterruptedException {
        context.nextToken = next;

        BookImpl book;
        SheetImpl sheet;
        int sheetNumber;
        DefinedName cRef;
        ExternalBookRef bookRef = super.rangeRef.bookRef;

        boolean isXti = nameRef != null;

        sheetNumber = isXti ? nameRef.sheetIndex : cell.getSheetIndex();
        cRef = isXti ? nameRef.resolved : cell;

        // A name that is unresolved, has no formula, or is already being evaluated further up the
        // stack (which would otherwise recurse without end) is not evaluated. In that case an
        // add-in book yields its function as an external reference, or error code 3 when there is
        // none, and any other book yields error code 5.
        if (cRef == null || cRef.getFormula() == null || context.isInProgress(cRef)) { // no formula to evaluate
            if (bookRef.isAddIn) {
                SpreadsheetFunction function = nameRef.entry;

                if (function != null) {
                    context.pushCell().setExtRef(function);
                }
                else {
                    context.pushError((short) 3);
                }

            } else {
                context.pushError((short) 5);
            }
        } else if (bookRef.isAddIn) {
            // A resolved name in an add-in book pushes its own name as a string instead of being
            // evaluated.
            context.pushCell().setString(nameRef.className);
        } else {  // evaluate the name's formula

            book = bookRef.book;
            sheet = context.sheet;

            // A sheet-scoped name is evaluated on its own sheet. A book-level name of another book
            // is evaluated on that book's first sheet, and a book-level name of the current book
            // on the current sheet.
            if (sheetNumber >= 0) {
                sheet = book.sheets[sheetNumber];
            } else if (book != context.getBook()) {
                sheet = book.sheets[0];
            }
            context.pushName(cRef, sheet, isExternalMode());
        }
    }

    public int getFlags() {
        // Bit 256 is always set; a name in an add-in book also adds its function's category flags
        // when it has one.
        int options = 256;

        if (super.rangeRef.bookRef.isAddIn) {
            SpreadsheetFunction function = nameRef.entry;
            if (function != null) {
                options |= function.getCategoryFlags();
            }
        }
        return options;
    }

    /** Include this token in Formula hash code & equality. */
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.mixHash((nameRef != null ? nameRef : cell).hashCode());
    }

    /** Evaluate reference for sorting. */
    public void pushPosition(EvalContext context) throws InterruptedException {
        context.positionCursor = next;

        ExternalBookRef bookRef = super.rangeRef.bookRef;
        if (!bookRef.isAddIn) {
            boolean isXti = (nameRef != null);
            int sheetNumber = isXti ? nameRef.sheetIndex : cell.getSheetIndex();
            DefinedName cRef = isXti ? nameRef.resolved : cell;

            if (cRef != null) {
                BookImpl book;
                SheetImpl sheet;
                // A name that cannot be evaluated here pushes nothing and only raises maxDepth to
                // the name's position when that is higher.
                if (cRef.getFormula() == null || context.isInProgress(cRef)) {
                    if (cRef.position() > context.maxDepth) {
                        context.maxDepth = cRef.position();
                    }
                } else {
                    book = bookRef.book;
                    sheet = context.sheet;
                    if (sheetNumber >= 0) {
                        sheet = book.sheets[sheetNumber];
                    } else if (book != context.getBook()) {
                        sheet = book.sheets[0];
                    }
                    context.pushName(cRef, sheet, isExternalMode());
                }
            }
        }
    }

    /** Checks whether the referenced book takes part in the copy. */
    public boolean matchesBook(CopyContext ctx) {
        return (ctx.isCrossBook() &&
                        (super.rangeRef.bookRef.book == ctx.sourceBook ||
                        super.rangeRef.bookRef.book == ctx.targetBook));
    }

    /**
     * Write ptg to file.
     */
    public void encodeTo(BiffWriter writer) {
        ExternalBookRef bookRef;
        int index;
        int griXti;

        // Name indexes are written 1-based, so the first name in the new numbering is written as
        // 1.
        index = (nameRef == null ? cell : nameRef).getNewIndex() + 1;

        if (writer.compact) {
            super.encodeTo(writer);
            writer.writeIndex(index);
            writer.writeIndex(0);
        } else {
            bookRef = super.rangeRef.bookRef;
            // get the index
            griXti = bookRef.getNewIndex() + 1;

            // The book index is also 1-based and is negated for the book being written, so new
            // index 0 is written as 1 for another book and as -1 for the writer's own book.
            if (bookRef.book == writer.book) {  // same book
                griXti = -griXti;
            }

            writer.writeToken(getTokenType());
            writer.writeShort(griXti);
            writer.writeZeros(8);
            writer.writeShort(index);
            writer.writeZeros(12);
        }
    }


    /**  Convert parse tree to formula. */
    public void renderTo(FormatContext context) {
        // The buffer at top + 1 is taken before appendSheetPrefix moves top onto it, so the prefix
        // and the name end up in the same buffer. The add-in branch moves top without writing any
        // prefix.
        TextBuffer textBuffer = context.buffers[context.top + 1];
        String sheetName = null;
        String bookName;
        int sht;
        String name;
        DefinedName cRef;

        boolean isXti = (nameRef != null);
        cRef = isXti ? nameRef.resolved : cell;

        if (!super.rangeRef.bookRef.isAddIn) {
            sht = isXti ? nameRef.sheetIndex : cell.getSheetIndex();
            // get the sheet name
            if (sht >= 0) {
                sheetName = isXti ? super.rangeRef.bookRef.getSheetName(sht) : cell.getBook().getSheet(sht).getName();
            }
            // Only a sheet-scoped name in the rendered book drops the book name. A book-level name
            // keeps it, and appendSheetPrefix then writes it without brackets, as in Book1!Total.
            if (sheetName != null && super.rangeRef.bookRef.book == ((CalcContext)context).book) {
                // then just need the sheet name without the book name
                bookName = null;

            } else {
                bookName = super.rangeRef.bookRef.getName2();
            }
            appendSheetPrefix(context, bookName, sheetName, null);
        } else {
            ++context.top;
        }
        name = isXti ? nameRef.className : cell.getName();
        textBuffer.appendString(name);
    }

}
