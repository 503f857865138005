/*
 * Holds one literal formula operand (a number, text, logical or error value) and carries it
 * through evaluation, hashing, rendering and file encoding. Text is kept as a char array in chars,
 * while every other kind keeps its value in number. The cell type in type decides which of the two
 * each method reads. The Cell constructor fills both from a cell, and the short constructor leaves
 * them at their defaults so that copy can fill them in.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

/**
 * Constant.
 * <BR>Primitive value (Number, string, Boolean, error).
 */
public class ConstantToken extends ParsedToken {

    /** value when the type is not text */
    public double number;
    /** value when the type is text */
    public char[] chars;

    /** Cell type */
    public short type;

    /** Constructor */
    public ConstantToken(Cell cell, int options) {
        // The token type follows the cell kind: eNum number, eStr text, eBool logical, eErr error,
        // otherwise eMissArg.
        super(((cell.isNumber()) ? eNum :
               (cell.isText()) ? eStr :
               (cell.isLogical()) ? eBool :
               (cell.isError()) ? eErr : eMissArg), options);

        // Logical and error values are stored in number as well, so encodeTo later reads a boolean
        // as nonzero or zero and reads an error as a code cast from number.
        type = cell.type;
        if (type == Cell.TEXT) {
            chars = cell.text.toCharArray();
        } else {
            number = cell.value;
        }
    }

    /** Constructor */
    public ConstantToken(short cat, int options) {
        super(cat, options);
    }

    /** copies */
    public ParsedToken copy(CopyContext context) {
        // The copy holds the same chars array object as this token rather than its own copy of it.
        ConstantToken copy = new ConstantToken(getTokenType(), position());
        copy.number = number;
        copy.chars = chars;
        copy.type = type;
        return copy;
    }

    /** Compares tokens for equality. */
    public boolean isEqual(ParsedToken other) {
        ConstantToken cmpToken;
        if (!super.isEqual(other)) {
            return false;
        }

        cmpToken = (ConstantToken)other;
        if (type != cmpToken.type) {
            return false;
        }

        // Text compares lengths first and then characters from the last to the first. Other kinds
        // compare number exactly, and kinds that differ have already returned because type
        // differed.
        if (type == Cell.TEXT) {
            if (chars.length != cmpToken.chars.length) {
                return false;
            }
            for (int i = chars.length; --i >= 0;) {
                if (chars[i] != cmpToken.chars[i]) {
                    return false;
                }
            }
        } else if (number != cmpToken.number) {
            return false;
        }

        return true;
    }


    /** Calculate the value of this Token. */
    public void pushValue(EvalContext context) {
        context.nextToken = next;
        Cell cell = context.pushCell();
        cell.type = type;
        if (type != Cell.TEXT) {
            cell.value = number;
        } else {
            cell.prepareText(chars.length).appendAllChars(chars);
        }
        context.nextToken = next;
    }

    /** Include this token in Formula hash code & equality. */
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        if (type == Cell.TEXT) {
            for (int i = chars.length; i-- > 0;) {
                formula.mixHash(chars[i]);
            }
        } else {
            // The number is truncated before hashing, so 1.2 and 1.7 mix in the same value;
            // isEqual still tells them apart.
            formula.mixHash((int)number);
        }
    }


    /**  Convert parse tree to formula. */
    public void renderTo(FormatContext context) {
        // Box the value in a cell so we can use its rendering method
        Cell cell = context.scratchCell;

        if (type != Cell.TEXT) {
            cell.type = type;
            cell.value = number;
        } else {
            cell.prepareText(chars.length).appendAllChars(chars);
        }

        boolean isText = cell.isText();

        TextBuffer buffer = context.buffers[++context.top];

        // Text is wrapped in quotes and each embedded quote is doubled, so the value He said "hi"
        // renders as "He said ""hi""".
        if (isText) {
            // Quote the string constant, doubling embedded quotes
            buffer.appendChar('"');
            for (int i = 0; i < cell.text.length; i++) {
                char c = cell.text.chars[i];
                if (c == '"') {
                    buffer.appendChar(c);
                }
                buffer.appendChar(c);
            }
            buffer.appendChar('"');
        } else {
            // When bit 0x80 of the context flags is set, a number is written as two '#' characters
            // followed by its encoded form instead of being formatted with the locale settings.
            if ((context.flags & 0x80) != 0) {
                buffer.appendChar('#');
                buffer.appendChar('#');
                buffer.appendEncodedDouble(number);
            } else {
                cell.format(buffer, context.group, context.settings);
            }
        }
    }

    /** Write ptg to file. */
    public void encodeTo(BiffWriter writer) {
        int i;

        switch (getTokenType()) {
            case eStr:
                writer.writeOpcode(eStr);
                writer.writeChars(chars, false);
                break;
            case eErr:
                writer.writeOpcode(eErr);
                writer.writeByte(Cell.toErrorCode((short) (int) number));
                break;
            case eBool:
                writer.writeOpcode(eBool);
                writer.writeByte(number != 0 ? 1 : 0);
                break;
            case eNum:
                // A number goes out in the short integer form only when it survives masking to 16
                // bits unchanged. For 42.0, i = 42 and it is written as eInt. For 70000, i = 4464;
                // for -1, i = 65535; for 2.5, i = 2; each of these is written as a full double.
                i = ((int)number) & 0xffff;
                if (((double)i) == number) {
                    writer.writeOpcode(eInt);
                    writer.writeShort(i);
                } else {
                    writer.writeOpcode(eNum);
                    writer.writeDouble(number);
                }
        }
    }
}
