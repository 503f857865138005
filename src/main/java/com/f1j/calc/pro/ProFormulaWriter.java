package com.f1j.calc.pro;

import com.grid.calc.Base;
import com.grid.calc.CalcEngine;
import com.grid.calc.FormulaWriter;
import com.grid.calc.ParsedToken;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

/**
 * The formula writer of the pro engine: constants and operators become the dedicated tokens of
 * this package, which evaluate without going through the generic operator dispatch.
 */
public class ProFormulaWriter extends FormulaWriter {

   public ProFormulaWriter(CalcEngine engine) {
      super(engine);
   }

   /**
    * Each kind of constant gets its own token. Any other cell falls back to the generic writer.
    */
   public void writeCell(Cell value, int position) {
      if (value.isNumber()) {
         // A constant always produces one value.
         writeToken(new DoubleConstant(value.value, position), 1);
      } else if (value.isLogical()) {
         writeToken(new BooleanConstant(value.value != 0.0, position), 1);
      } else if (value.isError()) {
         // The error code is held in value as a double and is narrowed through int to short.
         writeToken(new ErrorConstant((short)(int)value.value, position), 1);
      } else if (value.isText()) {
         TextBuffer text = value.text;
         // Only the first length chars of the buffer belong to the text.
         writeToken(new StringConstant(text.chars, 0, text.length, position), 1);
      } else {
         super.writeCell(value, position);
      }
   }

   /**
    * Codes listed here get the tokens of this package, with produced passed on unchanged.
    */
   public void writeOp(short code, int position, int produced) {
      ParsedToken token;
      switch(code) {
      case Base.eDiv:
         token = new CloseTokens(position);
         break;
      case Base.eConcat:
         token = new ConcatToken(position);
         break;
      case Base.eLT:
         token = new LessToken(position);
         break;
      case Base.eLE:
         token = new LessEqualToken(position);
         break;
      case Base.eEQ:
         token = new EqualToken(position);
         break;
      case Base.eGE:
         token = new GreaterEqualToken(position);
         break;
      case Base.eGT:
         token = new GreaterToken(position);
         break;
      case Base.eNE:
         token = new NotEqualToken(position);
         break;
      case Base.eISect:
         token = new IntersectToken(position);
         break;
      case Base.eUnion:
         token = new UnionToken(position);
         break;
      case Base.eRange:
         token = new ArrayToken(position);
         break;
      case Base.eUPlus:
         token = new NoOpToken(position);
         break;
      case Base.eUMinus:
         token = new CollapseToken(position);
         break;
      case Base.ePercent:
         token = new PercentToken(position);
         break;
      case Base.eMissArg:
         token = new SkipToken(position);
         break;
      default:
         // The early return skips the writeToken below, since the super call has already written a
         // token.
         super.writeOp(code, position, produced);
         return;
      }
      writeToken(token, produced);
   }
}
