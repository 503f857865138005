package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;

public class FunctionToken extends ParsedToken
{
    public ParsedToken copy(CopyContext ctx)
    {
        return new FunctionToken(func, argCount, getTokenType(), position());
    }

    public boolean isEqual(ParsedToken a1)
    {
        if(super.isEqual(a1) == false)
            return false;
        FunctionToken fTok = (FunctionToken)a1;
        return func == fTok.func && argCount == fTok.argCount;
    }

    public void pushValue(EvalContext u1) throws InterruptedException
    {
        func.evaluateArg(u1, argCount);
        u1.nextToken = next;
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
    
    public void writeTo(Formula a1)
    {
        super.writeTo(a1);
        a1.mixHash(func.getCode());
        a1.mixHash(argCount);
    }

    /** A call of a function with a fixed number of arguments. */
    public FunctionToken(SpreadsheetFunction sf, short pp, int delta)
    {
        this(sf, sf.minArgs, pp, delta);
    }

    public FunctionToken(SpreadsheetFunction sf, int argCnt, short pp, int delta)
    {
        super(pp, delta);
        func = sf;
        argCount = (byte)argCnt;
    }

    public void renderTo(FormatContext vh1)
    {
        vh1.top = func.appendFormula(vh1, argCount, vh1.top);
    }

    public void encodeTo(BiffWriter a1)
    {
        short f = func.getCode();
        if(!a1.flagged)
        switch(f)
        {
            case 70:
                if(argCount > 1)
                    a1.wide = true;
                break;
        }
        a1.writeOpcode(getTokenType());
        a1.writeCount(argCount);
        a1.writeCode(f);
    }

    public String toString()
    {
        return super.toString();
    }
    
    public SpreadsheetFunction func;
    public byte argCount;
}
