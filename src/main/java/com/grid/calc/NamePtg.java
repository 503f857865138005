/*
 * A formula token that hands all of its behaviour to one SpreadsheetFunction. Evaluation, display,
 * flags and bounds come from that function, while hashing and encoding add the function's code to
 * the base token's data. Two tokens are equal only when they hold the very same function object,
 * not merely one with the same code.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;

public class NamePtg extends ParsedToken {
   public SpreadsheetFunction function;

   public ParsedToken copy(CopyContext context) {
      // The copy shares the function object with the original, so the two still compare equal
      // through isEqual.
      return new NamePtg(this.function, this.getTokenType(), this.position());
   }

   public boolean isEqual(ParsedToken token) {
      if (!super.isEqual(token)) {
         return false;
      } else {
         NamePtg other = (NamePtg)token;
         return this.function == other.function;
      }
   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash(this.function.getCode());
   }

   public void encodeTo(BiffWriter writer) {
      writer.writeToken(this.getTokenType());
      writer.writeFunctionCode(this.function.getCode());
   }

   public void pushValue(EvalContext context){
      context.nextToken = this.next;
      this.function.evaluateOnStack(context);
   }

   public int getFlags() {
      return this.function.getCategoryFlags();
   }

   public void renderTo(FormatContext context) {
      context.top = this.function.appendFormula(context, this.function.minArgs, context.top);
   }

   int getIndex() {
      return this.function.minArgs;
   }

   public int getLowBound() {
      return this.function.getFlags1();
   }

   public int getHighBound() {
      return this.function.getFlags2();
   }

   public NamePtg(SpreadsheetFunction function, short tokenCode, int position) {
      super(tokenCode, position);
      this.function = function;
   }

   public String toString() {
      return super.toString();
   }
}
