/*
 * Turns formula text into a built Formula by recursive descent. parseFormula resets the per-parse
 * state and borrows a FormulaWriter from the engine. nextToken then scans one token at a time into
 * shared fields (tokenType, stringBuffer, refScratch, refFlags, refBinding, nameRef, pendingFrame,
 * currentRule), and parseRange, parseToken and parseFunction consume those fields and pass them on
 * to the writer. Operator precedence comes from ParseFrame levels, walked from 9 down to 0, and
 * operands are written before their operators. adjustTokenClass sets each operand's class bits
 * from the context that lastOpClass, arrayDepth, forceValue and pendingFlag describe. Errors go
 * through raiseError, which keeps only the first error code.
 */
package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RefFlags;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.spreadsheet.NameSource;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.WeightTableBase;
import com.calnodor.util.CellGrid;
import com.calnodor.util.CharWeight;
import com.calnodor.util.Cell;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.CellReference;

class FormulaParser extends CalcContext{

    /**
     * Copied from strictMode in parseFormula; it makes adjustTokenClass use its strict rules and
     * lets array-typed parameters set forceValue.
     */
    boolean strictRefs;
    /**
     * When set, parseNameToken defines a missing name on the spot instead of failing the lookup.
     */
    boolean autoCreateNames;
    /**
     * True for array formulas. It makes emitFrame and parseFunction write ArrayToken2 markers,
     * makes parseRefOffsets bind plain references to the current sheet, and turns off the bracket
     * and @ forms in nextToken.
     */
    boolean arrayContext;
    /**
     * When set, parseNameToken binds an unqualified name through a book-wide source range, as
     * though it carried an external qualifier.
     */
    boolean useActiveSheet;
    /**
     * Enables the "##" form in nextToken, where two hash signs followed by a number give a number
     * constant.
     */
    boolean allowHashRefs;

    /**
     * Operand class that the current context expects, as a multiple of 32. parseFormula starts it
     * at 32 for array formulas and 64 otherwise, parseFunction sets it for each parameter, and
     * parseFunction restores it when the call ends.
     */
    short lastOpClass;

    /**
     * Set while parsing an argument whose parameter isParamRange reports true; adjustTokenClass
     * then raises a value token's class to 96.
     */
    boolean pendingFlag;

    /**
     * Kind of the token nextToken read last. Values of 16385 and up are punctuation that nextToken
     * itself sets: 16385 open paren, 16386 close paren, 16387 list separator, 16388 operator
     * frame, 16392 array brace, 16393 end of text.
     */
    short tokenType;

    /**
     * Number of function calls currently open. nextToken reads the list separator as an argument
     * separator only while this is nonzero.
     */
    int nestDepth;

    /**
     * Operator frame that belongs to the current 16388 token; matchSeparator sets it, and
     * nextToken sets it for a blank in operator position.
     */
    ParseFrame pendingFrame;

    /**
     * Function of the call being parsed. matchNameSuffix and parseNameToken set it, parseFunction
     * reads it, and adjustTokenClass checks its rangeKind and returnKind.
     */
    SpreadsheetFunction currentRule;

    /**
     * First and last sheet numbers of the latest sheet qualifier, stored in ascending order; -2
     * marks a whole-book qualifier.
     */
    int firstSheetNum;
    int lastSheetNum;

    /**
     * First error code raised during the current parse; 0 means none yet.
     */
    short errorCode;

    /**
     * External source range that external references and names are bound to.
     */
    ExternalRef refBinding;

    /**
     * Defined name found by parseNameToken; it is cleared when the name is held by an external
     * book entry instead.
     */
    DefinedName nameRef;

    NameRef nameSource;

    /**
     * Interned key of the latest bracket expression accepted by parseBookRef.
     */
    GroupingKey sharedNameRef;

    /**
     * Interned shared-name reference accepted by parseNameRef.
     */
    SharedNameRef areaRef;

    /**
     * Scratch coordinates of the last reference. parseRefOffsets treats left and right as rows and
     * top and bottom as columns.
     */
    CellRange refScratch;

    StringParser stringReader;

    /**
     * Character-class weights taken from stringReader, used for digit, letter and separator tests.
     */
    WeightTableBase charTable;

    /**
     * Collects the text of a sheet qualifier in parseExternalRef, with doubled quotes reduced to
     * one.
     */
    TextBuffer tokenBuffer;

    /**
     * Value of the last literal token: a number, string, boolean or error value.
     */
    Cell stringBuffer;

    /**
     * Relative/absolute flags of the last reference, and whether it was a range.
     */
    RefFlags refFlags;

    CalcEngine engine;

    /**
     * Non-null only while parseFormula runs; it is released and cleared in parseFormula's finally
     * block.
     */
    FormulaWriter writer;

    BasicLocaleInfo localeInfo;

    /**
     * Function words for the UI locale. matchReservedWord depends on these entries being sorted by
     * first character.
     */
    FunctionTable localeTables;

    CharWeight listSeparator;

    CharWeight colSeparator;

    CharWeight rowSeparator;

    /**
     * Characters of the list separator, matched in matchSeparator for frames of kind 16.
     */
    char[] listSepChars;

    /**
     * Class of the last operand or operator that was written: 32, 64 or 96.
     */
    int resultClass;

    /**
     * 0 outside array contexts, 1 at the top of an array formula or an array-typed parameter, and
     * 2 for anything nested below those.
     */
    int arrayDepth;

    /**
     * When true, adjustTokenClass raises reference call tokens to class 96.
     */
    boolean forceValue;

    FormulaParser savedParser;

    /** Next parser in the engine's pool of free parsers. */
    FormulaParser next;

    /**
     * Creates the scratch objects once; each later parse reuses them.
     */
    FormulaParser(CalcEngine calcEngine)
    {
        engine = calcEngine;
        refScratch = new CellRange();
        stringReader = new StringParser(calcEngine.group);
        charTable = stringReader.weights;
        tokenBuffer = new TextBuffer();
        stringBuffer = new Cell();
        refFlags = new RefFlags();
    }

    /**
     * Keeps only the first error code, so a later error cannot replace the original cause, and
     * then calls Obj.throwF1Exception.
     */
    void raiseError(short err) throws F1Exception
    {
        if(errorCode == 0)
            errorCode = err;

        Obj.throwF1Exception((short)4);
    }

    /**
     * The marker count is 1 for prefix (inverted) and postfix (repeatable) frames, which have one
     * operand, and 2 for binary frames.
     */
    void emitFrame(ParseFrame frame)
            throws F1Exception
    {
        // In an array formula an operator on values goes element by element over array operands.
        if(arrayContext && !frame.arrayResult)
            writer.writeToken(new ArrayToken2(frame.inverted || frame.repeatable ? 1 : 2), 0);
        writer.writeFrame(frame, getBaseOffset());
    }

    /**
     * Each call resets every piece of per-parse state before reading the first token, so one
     * parser can be reused for many formulas.
     */
    Formula parseFormula(StringParser stringParser, boolean arrayFormula, boolean strictMode, boolean sharedFormula, boolean allowHashRef, BasicLocaleInfo localeInfo)
            throws F1Exception
    {
        writer = engine.acquireBuilder();
        try
        {
            writer.setStrict(strictMode);
            writer.begin(false);
            errorCode = 0;
            stringReader.setSource(stringParser);
            arrayContext = arrayFormula;
            // The top-level operand class starts at 32 in an array formula and at 64 otherwise.
            lastOpClass = (short)(arrayFormula ? 32 : 64);
            pendingFlag = false;
            allowHashRefs = allowHashRef;
            strictRefs = strictMode;
            forceValue = arrayFormula;
            arrayDepth = arrayFormula ? 1 : 0;
            this.localeInfo = localeInfo;
            // Internal locales use fixed separators: a comma for lists and array columns, and a
            // semicolon for array rows.
            if(!Locale.isAnyInternalLocale(localeInfo.m_lcidFormat))
            {
                listSeparator = localeInfo.m_ctListSeparator;
                listSepChars = localeInfo.m_listSepAsArray;
                colSeparator = localeInfo.m_ctArrayColSeparator;
                rowSeparator = localeInfo.m_ctArrayRowSeparator;
            } else
            {
                listSeparator = colSeparator = new CharWeight(engine.group, localeInfo.m_lcidUI, ',');
                rowSeparator = new CharWeight(engine.group, localeInfo.m_lcidUI, ';');
                listSepChars = new char[1];
                listSepChars[0] = ',';
            }
            localeTables = FunctionTable.getInstance(engine.group, localeInfo.m_lcidUI);
            nestDepth = 0;
            // nextToken returns false on empty text, which then reaches the throw below.
            if(nextToken((short)0))
            {
                // Level 9 is the loosest precedence level, so this one call parses the whole
                // expression.
                parseRange(9);
                // The expression must end exactly at end of text (16393); any text left over makes
                // the parse fail.
                if(tokenType == 16393)
                {
                    if(sharedFormula)
                        writer.markShared();
                    return takeResult();
                }
            }
            throw new F1Exception((short)4);
        }
        finally
        {
            // The builder goes back to the engine even when parsing throws.
            engine.releaseBuilder(writer);
            writer = null;
        }
    }

    private Formula takeResult()
    {
        return writer.build();
    }

    /**
     * Moves past an operator to its operand and rejects a close paren or list separator in that
     * position.
     */
    void parseUnaryOperand() throws F1Exception
    {
        nextToken((short)0);
        if(tokenType == 16386 || tokenType == 16387)
            raiseError((short)1);
    }

    /**
     * Precedence climbing. A prefix frame at this level parses its operand at the same level and
     * is written after it. Binary frames loop from left to right, so "a op b op c" at one level is
     * written as a b op c op. Postfix (repeatable) frames are written at once, with no operand.
     */
    void parseRange(int level) throws F1Exception
    {
        if(tokenType == 16388 && level == pendingFrame.level && pendingFrame.inverted)
        {
            ParseFrame range = pendingFrame;
            parseUnaryOperand();
            parseRange(level);
            emitFrame(range);
            resultClass = range.arrayResult ? 32 : 64;
            return;
        }
        if(level > 0)
            parseRange(level - 1);
        else
        {
            int previousArrayDepth = arrayDepth;
            // Operands below an operator count as nested, so an array depth of 1 becomes 2 and is
            // restored afterwards.
            arrayDepth = arrayDepth != 0 ? 2 : 0;
            parseToken();
            arrayDepth = previousArrayDepth;
        }
        while(tokenType == 16388 && level == pendingFrame.level)
        {
            ParseFrame range = pendingFrame;
            // A postfix operator needs no operand; the next token is read in operator position
            // (stage 1).
            if(range.repeatable)
            {
                emitFrame(range);
                resultClass = range.arrayResult ? 32 : 64;
                nextToken((short)1);
                continue;
            }
            int previousArrayDepth = arrayDepth;
            arrayDepth = arrayDepth != 0 ? 2 : 0;
            parseUnaryOperand();
            if(level > 0)
                parseRange(level - 1);
            else
                parseToken();
            arrayDepth = previousArrayDepth;
            emitFrame(range);
            resultClass = range.arrayResult ? 32 : 64;
        }
    }

    /**
     * Passed as the offset to every writer call; in this class it is always 0.
     */
    int getBaseOffset()
    {
        return 0;
    }

    /**
     * Writes one operand from the token nextToken left behind, then reads the following token in
     * operator position. Token types below 16385 are reduced to their base kind, and punctuation
     * is handled by its own type.
     */
    void parseToken() throws F1Exception
    {
        boolean stepAfter = true;
        lookup:
        switch(tokenType < 16385 ? Base.getTokenBase(tokenType) : tokenType)
        {
            // Literal constants are written from stringBuffer as values.
            case 23:
            case 28:
            case 29:
            case 31:
                writer.writeCell(stringBuffer, getBaseOffset());
                resultClass = 64;
                break;
            case 33:
            case 34:
                parseFunction();
                break;
            case 35:
                emitNameRef(false);
                resultClass = 32;
                break;
            case 36:
            {
                writer.writeRef(refScratch.left, refScratch.top, refFlags.isRow1Relative(), refFlags.isCol1Relative(), tokenType, getBaseOffset());
                resultClass = 32;
                break;
            }
            case 37:
            {
                writer.writeArea(refScratch.left, refScratch.top, refScratch.right, refScratch.bottom, refFlags.isRow1Relative(), refFlags.isCol1Relative(), refFlags.isRow2Relative(), refFlags.isCol2Relative(), tokenType, getBaseOffset());
                resultClass = 32;
                break;
            }
            case 57:
                emitNameRef(true);
                resultClass = 32;
                break;
            case 58:
            {
                writer.writeExtRef(refBinding, refScratch.left, refScratch.top, refFlags.isRow1Relative(), refFlags.isCol1Relative(), tokenType, getBaseOffset());
                resultClass = 32;
                break;
            }
            case 59:
            {
                writer.writeExtArea(refBinding, refScratch.left, refScratch.top, refScratch.right, refScratch.bottom, refFlags.isRow1Relative(), refFlags.isCol1Relative(), refFlags.isRow2Relative(), refFlags.isCol2Relative(), tokenType, getBaseOffset());
                resultClass = 32;
                break;
            }
            case 2464:
                writer.writeSharedName(areaRef, tokenType, getBaseOffset());
                resultClass = 32;
                break;
            case 2688:
                writer.writeGrouping(sharedNameRef, tokenType, getBaseOffset());
                resultClass = 64;
                break;
            // A parenthesised subexpression. nestDepth is zeroed so that a list separator inside
            // the parentheses is matched as the kind-16 operator frame and not as an argument
            // separator; the outer depth comes back once ")" is found.
            case 16385:
            {
                int previousNestDepth = nestDepth;
                nestDepth = 0;
                nextToken((short)0);
                if(tokenType == 16386)
                    raiseError((short)1);
                parseRange(9);
                if(tokenType != 16386)
                    raiseError((short)2);
                writer.endGroup();
                nestDepth = previousNestDepth;
                break;
            }
            // A close paren or list separator is left unconsumed so that the enclosing parser can
            // see it.
            case 16386:
            case 16387:
                stepAfter = false;
                break;
            // Array literal: every element must be a constant, and every row must be as wide as
            // the first. With comma columns and semicolon rows, "{1,2;3,4}" sets rowWidth 2 after
            // the first row, checks 2 again after the second, and at "}" writes a 2x2 grid.
            case 16392:
            {
                int row = 0;
                int rowWidth = 0;
                int column = 0;
                CellGrid grid = new CellGrid();
                while(true)
                {
                    nextToken((short)0);
                    switch(tokenType)
                    {
                        case 23:
                        case 28:
                        case 29:
                        case 31:
                        {
                            // The grid grows one cell at a time as elements arrive.
                            if(row >= grid.getRows() || column >= grid.getCols())
                                grid.resize(row + 1, column + 1);
                            grid.getCell(row, column).assign(stringBuffer);
                            column++;
                            stringReader.skipBlanks();
                            short op = stringReader.next();
                            if(op == colSeparator.weight)
                            {
                                continue;
                            }
                            if(op != rowSeparator.weight && op != 125)
                            {
                                raiseError((short)1);
                                continue;
                            }
                            // The first row fixes the width; each later row is checked against it.
                            if(row++ == 0)
                                rowWidth = column;
                            else
                            if(column != rowWidth)
                                raiseError((short)1);
                            if(op == 125)
                            {
                                writer.writeArray(grid, true, adjustTokenClass(currentRule, (short)64), getBaseOffset());
                                resultClass = 96;
                                break lookup;
                            }
                            column = 0;
                            continue;
                        }
                        default:
                            raiseError((short)1);
                            return;
                    }
                }
            }
            default:
                raiseError((short)1);
                break;
        }
        if(stepAfter)
            nextToken((short)1);
    }

    /**
     * A local name is written from nameRef alone; an external name also carries the book reference
     * and nameSource.
     */
    void emitNameRef(boolean external)
    {
        if(!external)
            writer.writeToken(new NameToken(nameRef, tokenType, getBaseOffset()), 1);
        else
            writer.writeToken(new RefToken(refBinding.bookRef, nameRef, nameSource, tokenType, getBaseOffset()), 1);
    }

    /**
     * Parses "(args)" after a function word. It sets the operand context for each parameter,
     * checks the number of arguments, and writes the function after its arguments.
     */
    void parseFunction() throws F1Exception
    {
        SpreadsheetFunction function = currentRule;
        // Code 255 marks a call with no arity limits; parseNameToken uses it for names that are
        // not known functions.
        boolean variadic = function.code == 255;
        short functionCode = function.code;
        short startType = tokenType;
        int argCount = 0;
        nestDepth++;
        short previousClass = lastOpClass;
        // The word must be followed directly by "("; matchNameSuffix and parseNameToken stop the
        // reader just before it.
        if(!nextToken((short)0) || tokenType != 16385)
            raiseError((short)3);
        do
        {
            // Parameters are numbered from 1.
            int paramIndex = argCount + 1;
            lastOpClass = function.getParamType(paramIndex);
            pendingFlag = function.isParamRange(paramIndex);
            int previousArrayDepth = arrayDepth;
            // An array-typed parameter restarts the array depth at 1; otherwise a top-level depth
            // of 1 counts as nested (2).
            if(function.isParamArrayAt(paramIndex))
                arrayDepth = 1;
            else
            if(arrayDepth == 1)
                arrayDepth = 2;
            boolean previousForce = forceValue;
            forceValue = arrayContext || strictRefs && (forceValue || function.isParamArrayAt(paramIndex));
            // For rangeKind 2 the array handling is switched off for every argument.
            if(function.rangeKind == 2)
            {
                arrayDepth = 0;
                forceValue = false;
            }
            // false means the text ended; the check of tokenType after the loop then raises the
            // error.
            if(!nextToken((short)0))
                break;
            // A ")" right after a separator counts as an empty trailing argument: "F(a,)" writes a
            // placeholder op 22 and counts 2 arguments. "F()" counts 0.
            if(tokenType == 16386)
            {
                if(argCount != 0)
                {
                    argCount++;
                    writer.writeOp((short)22, getBaseOffset(), 1);
                }
                if(!variadic && argCount < function.minArgs)
                    break;
            } else
            if(!variadic && argCount == function.maxArgs)
            {
                raiseError((short)2);
            } else
            {
                // An empty argument in the middle, such as "F(a,,b)", writes a placeholder, but
                // only if the function can take another argument after it.
                if(tokenType == 16387 && (variadic || argCount + 1 < function.maxArgs))
                    writer.writeOp((short)22, getBaseOffset(), 1);
                else
                    parseRange(9);
                argCount++;
                // Parameters that require a reference reject any argument whose result class is
                // not 32.
                if(function.isParamRef(argCount) && resultClass != 32)
                    raiseError((short)1);
            }
            forceValue = previousForce;
            arrayDepth = previousArrayDepth;
            // For codes 1 and 100 the writer is given list marks after each argument: after the
            // first argument, code 1 opens a list and code 100 closes a deep list; after later
            // arguments, both codes close a list.
            if(functionCode == 1 || functionCode == 100)
                if(argCount != 1)
                {
                    writer.closeList();
                } else
                if(functionCode == 1)
                {
                    writer.openList();
                } else
                {
                    writer.closeListDeep();
                }
            // Only a list separator continues to the next argument.
            if(tokenType != 16387)
                break;
            if(!variadic && argCount == function.maxArgs)
                raiseError((short)2);
        } while(true);
        if(!variadic)
        {
            if(argCount < function.minArgs)
                raiseError((short)7);
            else
            if(argCount > function.maxArgs)
                raiseError((short)2);
        }
        if(tokenType != 16386)
            raiseError((short)2);
        // In an array formula IF picks element by element over an array condition.
        if(arrayContext && functionCode == 1)
            writer.writeToken(new ArrayToken2(argCount), 0);
        // Fixed-arity functions are written without a count. For code 255 the count is one more
        // than the number of arguments; parseNameToken writes a name token ahead of the arguments
        // for such calls.
        if(!variadic && function.minArgs == function.maxArgs)
        {
            writer.writeSequence(functionCode, startType, getBaseOffset());
            resultClass = function.getReturnKind();
        } else
        {
            if(variadic)
                argCount++;
            writer.writeSequence(functionCode, argCount, startType, getBaseOffset());
            resultClass = function.getReturnKind();
        }
        // Puts back the caller's context. currentRule is set back to this function because calls
        // and lookups made during the arguments reassign it.
        lastOpClass = previousClass;
        pendingFlag = false;
        nestDepth--;
        currentRule = function;
    }

    /**
     * Stage 0 reads in operand position and stage 1 in operator position. It returns false only at
     * end of text or after a raised error, and every token type except the early-return reference
     * types passes through adjustTokenClass.
     */
    boolean nextToken(short stage) throws F1Exception
    {
        SpreadsheetFunction function = currentRule;
        int tokenStart = stringReader.pos;
        // A blank in operator position is remembered; it may itself be an operator.
        boolean skipAny = stage == 1 && stringReader.accept((short)32);
        stringReader.skipBlanks();
        boolean result = true;
        short ch = stringReader.peek();
        // Digits before ':' are whole rows ("2:3"), so a reference is tried before a number.
        if(stage == 0 && charTable.isDigit(ch) && parseRefOffsets(false))
        {
            tokenType = adjustTokenClass(function, tokenType);
            return result;
        }
        // When the reader recognises a number in the locale's format, its value is taken from
        // stringReader.number as a constant of type 31.
        if(stage == 0 && stringReader.matches(localeInfo.m_ctDecimalSeparator))
        {
            stringBuffer.setNumber(stringReader.number);
            tokenType = 31;
        } else
        if(ch == listSeparator.weight && nestDepth != 0)
        {
            tokenType = 16387;
            stringReader.advance();
        } else
        if(ch == 123)
        {
            tokenType = 16392;
            stringReader.advance();
        } else
        if(ch == 40)
        {
            if(skipAny)
            {
                tokenType = 16388;
                pendingFrame = ParseFrame.ofKind((short)15);
                stringReader.pos = tokenStart + 1;
            } else
            {
                tokenType = 16385;
                stringReader.advance();
            }
        } else
        if(ch == 41)
        {
            tokenType = 16386;
            stringReader.advance();
        } else
        if(ch == 34)
        {
            stringReader.advance();
            TextBuffer buffer = stringBuffer.textAt(0);
            while(true)
            {
                short cur = stringReader.next();
                if(cur == 0)
                {
                    stringReader.pos = tokenStart;
                    raiseError((short)5);
                } else
                if(cur == 34)
                {
                    // a doubled quote stands for one quote character
                    if(stringReader.peek() != 34)
                    {
                        tokenType = 23;
                        break;
                    }
                    stringReader.advance();
                } else
                if(buffer.length > 255)
                {
                    stringReader.pos = tokenStart;
                    raiseError((short)6);
                }
                buffer.appendChar(stringReader.charAt(-1));
            }
        } else
        {
            // With hash refs allowed, "##" followed by a number becomes a number constant;
            // otherwise the reader is rewound to the first "#".
            if(allowHashRefs && ch == 35)
            {
                int hashStart = stringReader.pos++;
                if(stringReader.accept((short)35) && stringReader.isNumberNext())
                {
                    stringBuffer.setNumber(stringReader.number);
                    tokenType = 31;
                    tokenType = adjustTokenClass(function, tokenType);
                    return result;
                }
                stringReader.pos = hashStart;
            }
            if(ch != 0)
            {
                // Letters go to the operand parsers; any other character is first tried as an
                // operator frame.
                if(charTable.isLetter(ch) || !matchSeparator(stage))
                {
                    if(stage == 0)
                    {
                        // The forms are tried in order: function words, sheet-qualified refs, the
                        // bracket form, the @ form, plain refs, then defined names. The first one
                        // that succeeds sets the token fields.
                        if(matchReservedWord() || parseExternalRef() || !arrayContext && parseBookRef() || !arrayContext && parseNameRef() || parseRefOffsets(false) || parseNameToken(currentBook, null))
                        {
                            tokenType = adjustTokenClass(function, tokenType);
                            return result;
                        }
                        if(stringBuffer.parseErrorValue(stringReader))
                        {
                            tokenType = 28;
                            tokenType = adjustTokenClass(function, tokenType);
                            return result;
                        }
                    } else
                    if(skipAny)
                    {
                        tokenType = 16388;
                        pendingFrame = ParseFrame.ofKind((short)15);
                        stringReader.pos = tokenStart + 1;
                        tokenType = adjustTokenClass(function, tokenType);
                        return result;
                    }
                    // The reader is rewound to the bad token before the error is raised.
                    stringReader.pos = tokenStart;
                    raiseError((short)1);
                    tokenType = 16393;
                    result = false;
                }
            } else
            {
                tokenType = 16393;
                result = false;
            }
        }
        tokenType = adjustTokenClass(function, tokenType);
        return result;
    }

    // Adjusts the operand class bits (0x60) of a token to the class the current context expects.
    short adjustTokenClass(SpreadsheetFunction function, short type)
    {
        if((type & 0x60) == 64)
        {
            boolean reference = type == 65 || type == 66;
            if(strictRefs || arrayContext)
            {
                if(reference && currentRule.rangeKind != 2 && (forceValue || lastOpClass == 96 && (currentRule.returnKind == 96 || currentRule.returnKind == 79)) || !reference && (arrayDepth == 2 || lastOpClass == 96 || type == 64 && arrayDepth == 1 || pendingFlag))
                    type -= -32;
                else
                if(lastOpClass == 32 && (!reference || reference && currentRule.rangeKind == 2) && (arrayDepth == 0 && type != 64 || arrayDepth == 1))
                    type -= 32;
            } else
            if(lastOpClass == 96 && (!reference || currentRule.returnKind == 96))
                type -= -32;
            else
            if(lastOpClass == 32 && (!reference || currentRule.returnKind == 32))
            {
                type -= 32;
                // A bare 64 that drops to 32 is turned back into a value class: 64 outside arrays,
                // 96 inside one.
                if(type == 32)
                    type = (short)(arrayDepth == 0 ? 64 : 96);
            } else
            if(lastOpClass == 64 && !reference && arrayDepth == 2)
                type -= -32;
            else
            if(type == 64 && !reference && arrayDepth != 0)
                type = 96;
        }
        return type;
    }

    /**
     * Walks the frame list from ParseFrame.ROOT and compares each frame's characters by weight
     * with the text ahead. The first frame that matches fully and has the right inversion wins:
     * prefix frames in mode 0, others in mode 1. Frames earlier in the list therefore beat later
     * ones that share a prefix. pendingFrame is null when nothing matches.
     */
    boolean matchSeparator(short mode)
    {
        pendingFrame = ParseFrame.ROOT;
        while(pendingFrame != null)
        {
            char selected[] = pendingFrame.kind != 16 ? pendingFrame.seps : listSepChars;
            int pos = 0;
            boolean exhausted = true;
            while(pos != selected.length)
            {
                if(charTable.getParseWeight(selected[pos]) != stringReader.peekAt(pos))
                {
                    exhausted = false;
                    break;
                }
                pos++;
            }
            if(exhausted && (mode == 0 ? pendingFrame.inverted : !pendingFrame.inverted))
            {
                stringReader.skip(pos);
                tokenType = 16388;
                return true;
            }
            pendingFrame = pendingFrame.next;
        }
        return false;
    }

    /**
     * The first character has already been checked by matchReservedWord. A word followed by "("
     * (blanks allowed) becomes call token 66 if the function hasVarArgs, otherwise 65, with the
     * reader left before "(". Without a paren, codes 34 and 35 give the constants true and false.
     */
    boolean matchNameSuffix(SpreadsheetFunction function, CellReference keyword)
    {
        int pos = 1;
        for(; pos != keyword.pattern.length; pos++)
            if(keyword.pattern[pos] != stringReader.peekAt(pos))
                return false;

        // A letter or digit right after the word means the word is only the start of a longer
        // name, so it cannot be a boolean.
        boolean alphaTail = charTable.isLetterOrDigit(stringReader.peekAt(pos));
        // Blanks may stand between the word and its paren; a longer name is no match.
        for(; stringReader.peekAt(pos) == 32; pos++);
        if(stringReader.peekAt(pos) == 40)
        {
            currentRule = function;
            tokenType = (short)(function.hasVarArgs ? 66 : 65);
            stringReader.skip(pos);
            return true;
        }
        if(!alphaTail)
        {
            if(function.code == 34)
            {
                stringBuffer.setBoolean(true);
                tokenType = 29;
                stringReader.skip(pos);
                return true;
            }
            if(function.code == 35)
            {
                stringBuffer.setBoolean(false);
                tokenType = 29;
                stringReader.skip(pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Skips keywords whose first character sorts below the current one, tries each keyword with
     * the same first character, and stops at the first keyword that starts with a larger
     * character.
     */
    boolean matchReservedWord()
    {
        short ch = stringReader.peek();
        CellReference keywords[] = localeTables.values;
        SpreadsheetFunction functions[] = localeTables.entries;
        for(int keyword = 0; keyword < keywords.length; keyword++)
        {
            if(ch > keywords[keyword].pattern[0])
                continue;
            for(; keyword < keywords.length; keyword++)
            {
                if(ch != keywords[keyword].pattern[0])
                    break;
                if(matchNameSuffix(functions[keyword], keywords[keyword]))
                    return true;
            }

            break;
        }

        return false;
    }

    /**
     * Tries each sheet name at the current position. A match counts only if it is followed by end
     * of text or ":". With sheets "Sheet" and "Sheet1", input "Sheet1" rewinds after "Sheet" and
     * then matches "Sheet1".
     */
    Sheet findSheet(BookImpl book, StringParser stringReader)
    {
        int keyword = 0;
        while(keyword < book.getSheetCount()) 
        {
            Sheet found = book.getSheet(keyword);
            int startPos = stringReader.pos;
            if(found != null && stringReader.matchesName(found.getName()))
                switch(stringReader.peekChar())
                {
                case 0:
                case 58:
                    return found;

                default:
                    stringReader.pos = startPos;
                    break;
                }
            keyword++;
        }
        return null;
    }

    /**
     * Reads an optional "[book]" prefix, then one sheet or a "first:last" span. If no sheet
     * matches and no bracket was consumed, the whole text may name a book, which sets both sheet
     * numbers to -2. A span written last-to-first is stored in ascending order.
     */
    BookImpl parseSheetRef(StringParser stringParser)
    {
        BookImpl book = currentBook;
        int matchStart = stringParser.pos;
        if(stringParser.peek() == 91)
        {
            stringParser.advance();
            int end = stringParser.indexOf((short)93);
            if(end < 0)
                return null;
            StringParser bookReader = engine.group.getStringParser(stringParser.text, stringParser.pos, end);
            book = engine.cache.findBook(bookReader);
            engine.group.release(bookReader);
            if(book == null)
                return null;
            stringParser.pos = end + 1;
        }
        Sheet first = findSheet(book, stringParser);
        Sheet last;
        if(first == null)
        {
            BookImpl workbook;
            if(stringParser.pos == matchStart && (workbook = engine.cache.findBook(stringParser)) != null)
            {
                lastSheetNum = -2;
                firstSheetNum = -2;
                return workbook;
            } else
            {
                return null;
            }
        }
        last = first;
        // findSheet stopped on ":", which is skipped before the second sheet is read.
        if(!stringParser.isAtEnd())
        {
            stringParser.advance();
            last = findSheet(book, stringParser);
            if(last == null)
                return null;
        }
        firstSheetNum = first.getSheetNumber();
        lastSheetNum = last.getSheetNumber();
        if(firstSheetNum > lastSheetNum)
        {
            int swap = firstSheetNum;
            firstSheetNum = lastSheetNum;
            lastSheetNum = swap;
        }
        return book;
    }

    /**
     * Parses a cell or area at the reader. Types 68/69 are local and 90/91 are external. Relative
     * parts are stored as offsets from the base cell, wrapped to 30 bits for rows and 15 bits for
     * columns: relative row 3 with base row 5 gives (3-5) & 0x3fffffff = 0x3ffffffe.
     */
    boolean parseRefOffsets(boolean externalSheet)
    {
        if(refFlags.parseRef(stringReader, refScratch, true))
        {
            // In an array formula, a plain reference is bound to the current sheet as an
            // external-form reference.
            if(!externalSheet && arrayContext && currentSheet != null)
            {
                int sheetNum = currentSheet.getSheetNumber();
                refBinding = engine.findSourceRange(currentBook, sheetNum, sheetNum, currentBook);
                externalSheet = true;
            }
            tokenType = externalSheet ? (short)90 : (short)68;
            if(refFlags.isRow1Relative())
                refScratch.left = refScratch.left - getBaseRow() & 0x3fffffff;
            if(refFlags.isCol1Relative())
                refScratch.top = refScratch.top - getBaseCol() & 0x7fff;
            if(refFlags.isRange())
            {
                tokenType = externalSheet ? (short)91 : (short)69;
                if(refFlags.isRow2Relative())
                    refScratch.right = refScratch.right - getBaseRow() & 0x3fffffff;
                if(refFlags.isCol2Relative())
                    refScratch.bottom = refScratch.bottom - getBaseCol() & 0x7fff;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads a sheet qualifier, optionally in quotes, up to "!", resolves it, and then needs a
     * reference or a defined name after it. Inside quotes, a doubled quote is a literal quote. On
     * any failure the reader goes back to where it started.
     */
    boolean parseExternalRef()
    {
        boolean success = false;
        int startPos = stringReader.pos;
        boolean withQuote = stringReader.accept((short)39);
        tokenBuffer.clear();
        while(true)
        {
            short ch = stringReader.next();
            if(withQuote && ch == 39)
            {
                ch = stringReader.next();
                if(ch == 39)
                {
                    tokenBuffer.appendChar('\'');
                    continue;
                }
                // A closing quote must be followed directly by "!".
                if(ch != 33)
                    break;
                withQuote = false;
            }
            if(!withQuote)
            {
                if(ch == 33)
                {
                    StringParser sheetReader = engine.group.getStringParser(tokenBuffer);
                    BookImpl book = parseSheetRef(sheetReader);
                    engine.group.release(sheetReader);
                    if(book != null)
                    {
                        refBinding = engine.findSourceRange(book, firstSheetNum, lastSheetNum, currentBook);
                        success = parseRefOffsets(true) || parseNameToken(book, refBinding.bookRef);
                    }
                    break;
                }
                // Unquoted, a character that would need quoting ends the attempt.
                if(charTable.needsQuotes(ch))
                    break;
            }
            if(ch == 0)
                break;
            tokenBuffer.appendChar(stringReader.charAt(-1));
        }
        if(!success)
            stringReader.pos = startPos;
        return success;
    }

    /**
     * Bracket form. It needs a book source, a single sheet and no virtual resolution in progress.
     * The text up to the expression end must be consumed entirely by resolve, and the reader is
     * restored in finally even if resolve throws. The resolved reference is interned, and the
     * engine's shared fields are invalidated only when the key is new.
     */
    boolean parseBookRef()
    {
        boolean success = false;
        int startPos = stringReader.pos;
        if(stringReader.accept((short)91) && getBookSource() != null && firstSheetNum == lastSheetNum && !engine.isVirtualResolving())
        {
            stringReader.skipSpaces();
            int openBracket = stringReader.pos;
            int closeBracket = stringReader.indexOf((short)93);
            if(closeBracket > openBracket)
            {
                stringReader.pos = closeBracket;
                int exprEnd = stringReader.scanEnd();
                if(exprEnd > openBracket)
                {
                    int afterSquare = stringReader.pos + 1;
                    stringReader.pos = openBracket;
                    long saved = stringReader.mark(exprEnd);
                    
                    try
                    {
                        TextSerializable bodySource = getBookSource().resolve(getBaseRow(), getBaseCol(), stringReader);
                        if(bodySource != null && stringReader.isAtEnd())
                        {
                            GroupingKey key = new GroupingKey(bodySource.getReference());
                            sharedNameRef = (GroupingKey)engine.sharedFieldKeys.intern(key);
                            if(sharedNameRef == key)
                                engine.invalidateSharedFields();
                            tokenType = 2688;
                            success = true;
                        }
                    }
                    finally
                    {
                        stringReader.reset(saved);
                        stringReader.pos = afterSquare;
                    }
                }
            }
        }
        if(!success)
            stringReader.pos = startPos;
        return success;
    }

    final boolean isNameStart(short ch)
    {
        return engine.isValidNameFirstChar(charTable, ch);
    }

    final boolean isNameChar(short ch)
    {
        return engine.isValidNameChar(charTable, ch);
    }

    /**
     * @ form: an optional group qualifier, quoted or plain, ending in "!", followed by a name
     * body. Each part must be consumed entirely by its resolver. The interned group, name and
     * shared reference keys invalidate the engine's caches only when they are new.
     */
    boolean parseNameRef()
    {
        boolean success = false;
        int startPos = stringReader.pos;
        if(stringReader.accept((short)64) && !stringReader.isAtEnd() && getSheetSource() != null && firstSheetNum == lastSheetNum)
        {
            short leadChar = stringReader.peek();
            if(isNameStart(leadChar) || leadChar == 39)
            {
                TextSerializable groupSource = null;
                int afterAt = stringReader.pos + 1;
                int delta = 0;
                boolean quoted = stringReader.accept((short)39);
                if(quoted)
                {
                    // A quoted qualifier runs to the next quote or to end of text. delta moves
                    // past a closing quote so that bangPos lands on the character after it.
                    for(; stringReader.weightedText[afterAt] != 39 && stringReader.weightedText[afterAt] != 0; afterAt++);
                    if(stringReader.weightedText[afterAt] == 39)
                        delta++;
                } else
                {
                    for(; isNameChar(stringReader.weightedText[afterAt]); afterAt++);
                }
                int bangPos = delta + afterAt;
                // A group qualifier exists only if "!" follows a non-empty qualifier.
                if(stringReader.weightedText[bangPos] == 33 && afterAt > stringReader.pos)
                {
                    NameSource namesource = getNameSource();
                    long saved = stringReader.mark(afterAt);
                    try
                    {
                        groupSource = namesource == null ? null : namesource.resolve(getBaseRow(), getBaseCol(), stringReader);
                        if(!stringReader.isAtEnd())
                            groupSource = null;
                    }
                    finally
                    {
                        stringReader.reset(saved);
                        stringReader.pos = bangPos + 1;
                    }
                    if(groupSource != null)
                    {
                        afterAt = stringReader.pos;
                        // After a resolved group, the body is rescanned as a name and is no longer
                        // treated as quoted.
                        for(boolean keepScanning = isNameStart(stringReader.weightedText[afterAt]); keepScanning; keepScanning = isNameChar(stringReader.weightedText[afterAt]))
                            afterAt++;

                        quoted = false;
                    }
                }

                // A quoted qualifier whose group did not resolve cannot be a name body.
                if(afterAt > stringReader.pos && !quoted)
                {
                    long saved = stringReader.mark(afterAt);
                    TextSerializable bodySource;
                    try
                    {
                        bodySource = getSheetSource().resolve(getBaseRow(), getBaseCol(), groupSource, stringReader);
                        if(!stringReader.isAtEnd())
                            bodySource = null;
                    }
                    finally
                    {
                        stringReader.reset(saved);
                        stringReader.pos = afterAt;
                    }
                    if(bodySource != null)
                    {
                        GroupingKey namespaceKey = null;
                        if(groupSource != null)
                        {
                            GroupingKey groupKey = new GroupingKey(groupSource.getReference());
                            namespaceKey = (GroupingKey)engine.sharedGroupKeys.intern(groupKey);
                            if(groupKey == namespaceKey)
                                engine.invalidateSharedGroupings();
                        }
                        GroupingKey nameKey = new GroupingKey(bodySource.getReference());
                        GroupingKey sharedKey = (GroupingKey)engine.sharedNameKeys.intern(nameKey);
                        if(sharedKey == nameKey)
                            engine.invalidateSharedVirtualNames();
                        SharedNameRef nameToken = new SharedNameRef(namespaceKey, sharedKey, engine);
                        areaRef = (SharedNameRef)engine.virtualRefs.intern(nameToken);
                        engine.notifyVirtualRef(areaRef);
                        tokenType = 2496;
                        success = true;
                    }
                }
            }
        }
        if(!success)
            stringReader.pos = startPos;
        return success;
    }

    /**
     * Scans a name: it starts with "_", "\", or a letter and continues with letters, digits, "_",
     * ".", "\", "?" or combining characters, up to 255 characters. It then looks the name up,
     * scoped to the target sheet.
     */
    boolean parseNameToken(BookImpl book, ExternalBookRef externalBook)
    {
        SheetImpl targetSheet = currentSheet;
        boolean success = false;
        int tokenLength = 0;
        short startChar = stringReader.peek();
        if(startChar == 95 || startChar == 92 || charTable.isLetter(startChar))
            do
            {
                short tailChar = stringReader.peekAt(++tokenLength);
                if(!charTable.isLetterOrDigit(tailChar) && tailChar != 95 && tailChar != 46 && tailChar != 92 && tailChar != 63 && !charTable.isCombiningChar(tailChar) || tokenLength >= 255)
                    break;
            } while(true);
        if(tokenLength != 0)
        {
            String tokenName = new String(stringReader.text, stringReader.pos, tokenLength);
            if(externalBook == null && useActiveSheet)
            {
                refBinding = engine.findSourceRange(book, -2, -2, currentBook);
                externalBook = refBinding.bookRef;
            }
            // With an external book, a single-sheet qualifier scopes the lookup to that sheet; any
            // other qualifier looks at book level.
            if(externalBook != null)
                if(firstSheetNum >= 0 && firstSheetNum == lastSheetNum)
                    targetSheet = externalBook.book.sheets[firstSheetNum];
                else
                    targetSheet = null;
            nameRef = book.findDefinedName(tokenName, targetSheet);
            if(nameRef == null && autoCreateNames)
            {
                try
                {
                    // Defines the missing name and then repeats the lookup; if defining fails,
                    // nameRef stays null.
                    book.setDefinedNameInternal(null, null, 0, 0, tokenName, null, book.getGroup().getBasicLocaleInfo(0x20000000));
                    nameRef = book.findDefinedName(tokenName, targetSheet);
                }
                catch(F1Exception e) { }
            }
            if(nameRef != null)
            {
                stringReader.skip(tokenLength);
                if(externalBook != null)
                {
                    DefinedName boundName = nameRef;
                    // A name in the formula's own book needs no separate entry; a name from
                    // another book is held through the external book's name list instead of
                    // nameRef.
                    if(externalBook.book == currentBook)
                    {
                        nameSource = null;
                    } else
                    {
                        nameSource = externalBook.getOrAddName(book.getGroup(), tokenName, targetSheet != null ? targetSheet.getSheetNumber() : -1);
                        nameRef = null;
                    }
                    if(boundName.body == null && (refBinding.firstSheet != -2 || refBinding.lastSheet != -2))
                        refBinding = engine.findSourceRange(externalBook.book, -2, -2, currentBook);
                    tokenType = 89;
                } else
                {
                    tokenType = 67;
                }
                success = true;
                stringReader.skipBlanks();
                // A name followed by "(" is a call; an externally qualified name cannot be called.
                if(stringReader.peek() == 40)
                {
                    if(externalBook != null)
                    {
                        success = false;
                    } else
                    {
                        // An unknown function name becomes a code-255 call, and the name token is
                        // written before its arguments. A known function is written as an external
                        // name token, and tokenType 34 then sends parseToken into parseFunction.
                        currentRule = SpreadsheetFunction.findFunction(localeTables, tokenName, engine.group);
                        if(currentRule == null)
                        {
                            currentRule = SpreadsheetFunction.functions[255];
                            emitNameRef(false);
                        } else
                        {
                            tokenType = 57;
                            refBinding = engine.getOrAddRef(engine.findSource(null, true, "", currentBook), -2, -2);
                            nameSource = refBinding.bookRef.getOrAddName(book.getGroup(), tokenName, -1);
                            nameRef = null;
                            emitNameRef(true);
                        }
                    }
                    tokenType = 34;
                }
            } else
            if(externalBook == null)
            {
                stringReader.skip(tokenLength);
                stringReader.skipBlanks();
                if(stringReader.peek() == 40 && (currentRule = SpreadsheetFunction.findFunction(localeTables, tokenName, engine.group)) != null)
                {
                    tokenType = 57;
                    refBinding = engine.getOrAddRef(engine.findSource(null, true, "", currentBook), -2, -2);
                    nameSource = refBinding.bookRef.getOrAddName(book.getGroup(), tokenName, -1);
                    nameRef = null;
                    emitNameRef(true);
                    success = true;
                    tokenType = 34;
                }
            }
        }
        return success;
    }
}
