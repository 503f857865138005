package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;

public class FunctionToken extends ParsedToken
{
    public ParsedToken copyWith(CopyContext ctx)
    {
        return new FunctionToken(func, argCount, getPtg(), getDepth());
    }

    public boolean isEqualTo(ParsedToken a1)
    {
        if(super.isEqualTo(a1) == false)
            return false;
        FunctionToken fTok = (FunctionToken)a1;
        return func == fTok.func && argCount == fTok.argCount;
    }

    public void evaluate(EvalContext u1) throws InterruptedException
    {
        func.evaluateArg(u1, argCount);
        u1.nextOp = next;
    }

    int getArgCount()
    {
        return argCount;
    }
    
    public int getMask()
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

    public FunctionToken(SpreadsheetFunction sf, int argCnt, short pp, int delta)
    {
        super(pp, delta);
        func = sf;
        argCount = (byte)argCnt;
    }

    public void appendFormula(FormatContext vh1)
    {
        vh1.index = func.appendFormula(vh1, argCount, vh1.index);
    }

    public void writeBinary(BiffWriter a1)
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
        a1.writeOpcode(getPtg());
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
