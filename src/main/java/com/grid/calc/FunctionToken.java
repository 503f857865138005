/*
 * Calls a spreadsheet function on argCount arguments from the evaluation stack and then moves to
 * the next token. Its type and value codes, category flags and written code all come from the
 * function object. Equality and the formula hash use the function together with the argument
 * count.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;

public class FunctionToken extends ParsedToken
{
    public ParsedToken copy(CopyContext context)
    {
        return new FunctionToken(func, argCount, getTokenType(), position());
    }

    public boolean isEqual(ParsedToken other)
    {
        if(super.isEqual(other) == false)
            return false;
        FunctionToken fTok = (FunctionToken)other;
        // The function is compared by reference, so two tokens are equal only when they hold the
        // same function object.
        return func == fTok.func && argCount == fTok.argCount;
    }

    public void pushValue(EvalContext context) throws InterruptedException
    {
        func.evaluateArg(context, argCount);
        context.nextToken = next;
    }

    int getArgCount()
    {
        return argCount;
    }
    
    public int getFlags()
    {
        return func.getCategoryFlags();
    }    

    public int getTypeCode()
    {
        return func.getFlags1();
    }    

    public int getValueCode()
    {
        return func.getFlags2();
    }    
    
    public void writeTo(Formula formula)
    {
        super.writeTo(formula);
        formula.mixHash(func.getCode());
        formula.mixHash(argCount);
    }

    /** A call of a function with a fixed number of arguments. */
    public FunctionToken(SpreadsheetFunction sf, short type, int delta)
    {
        this(sf, sf.minArgs, type, delta);
    }

    public FunctionToken(SpreadsheetFunction sf, int argCnt, short type, int delta)
    {
        super(type, delta);
        func = sf;
        // The count is narrowed to a byte, so only counts that fit a signed byte are kept
        // unchanged.
        argCount = (byte)argCnt;
    }

    public void renderTo(FormatContext context)
    {
        context.top = func.appendFormula(context, argCount, context.top);
    }

    public void encodeTo(BiffWriter writer)
    {
        short code = func.getCode();
        if(!writer.flagged)
        switch(code)
        {
            // Code 70 with more than one argument sets the writer's wide flag, unless the writer
            // is already flagged; other codes leave the flag alone.
            case 70:
                if(argCount > 1)
                    writer.wide = true;
                break;
        }
        writer.writeOpcode(getTokenType());
        writer.writeCount(argCount);
        writer.writeCode(code);
    }

    public String toString()
    {
        return super.toString();
    }
    
    public SpreadsheetFunction func;
    public byte argCount;
}
