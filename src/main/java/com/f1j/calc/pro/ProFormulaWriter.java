package com.f1j.calc.pro;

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

   public void writeCell(Cell value, int position) {
      if (value.isNumber()) {
         writeToken(new DoubleConstant(value.value, position), 1);
      } else if (value.isLogical()) {
         writeToken(new BooleanConstant(value.value != 0.0, position), 1);
      } else if (value.isError()) {
         writeToken(new ErrorConstant((short)(int)value.value, position), 1);
      } else if (value.isText()) {
         TextBuffer text = value.text;
         writeToken(new StringConstant(text.chars, 0, text.length, position), 1);
      } else {
         super.writeCell(value, position);
      }
   }

   public void writeOp(short code, int position, int produced) {
      ParsedToken token;
      switch(code) {
      case 6:
         token = new CloseTokens(position);
         break;
      case 8:
         token = new ConcatToken(position);
         break;
      case 9:
         token = new LessToken(position);
         break;
      case 10:
         token = new LessEqualToken(position);
         break;
      case 11:
         token = new EqualToken(position);
         break;
      case 12:
         token = new GreaterEqualToken(position);
         break;
      case 13:
         token = new GreaterToken(position);
         break;
      case 14:
         token = new NotEqualToken(position);
         break;
      case 15:
         token = new IntersectToken(position);
         break;
      case 16:
         token = new UnionToken(position);
         break;
      case 17:
         token = new ArrayToken(position);
         break;
      case 18:
         token = new NoOpToken(position);
         break;
      case 19:
         token = new CollapseToken(position);
         break;
      case 20:
         token = new PercentToken(position);
         break;
      case 22:
         token = new SkipToken(position);
         break;
      default:
         super.writeOp(code, position, produced);
         return;
      }
      writeToken(token, produced);
   }
}
