/*
 * Token for a numeric literal. Evaluation pushes a number cell, and rendering writes either an
 * encoded form or a localized decimal. Encoding uses a short integer token when the value fits.
 * DivideByConstant reuses the value and these output methods.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.BiffWriter;
import com.grid.calc.FormatContext;
import com.grid.calc.ParsedToken;
import com.grid.calc.Formula;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

public class DoubleConstant extends ParsedToken {

   public double value;

   public DoubleConstant(int position) {
      super(eNum, position);
   }

   public DoubleConstant(double value, int position) {
      super(eNum, position);
      this.value = value;
   }

   public ParsedToken copy(CopyContext context) {
      return new DoubleConstant(this.value, this.position());
   }

   public boolean isEqual(ParsedToken other) {
      if(!super.isEqual(other)) {
         return false;
      } else {
         DoubleConstant constant = (DoubleConstant)other;
         // Uses ==, so NaN never matches itself and 0.0 matches -0.0.
         return this.value == constant.value;
      }
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      Cell cell = context.pushCell();
      cell.type = 1;
      cell.value = this.value;
   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      // The value is cut to an int, so 2.0 and 2.5 hash alike; isEqual still tells them apart.
      formula.mixHash((int)this.value);
   }

   public void renderTo(FormatContext context) {
      // Flag 128 selects a "##" prefix and an encoded double in place of the localized number.
      if((context.flags & 128) != 0) {
         TextBuffer buffer = context.buffers[++context.top];
         buffer.appendChar('#');
         buffer.appendChar('#');
         buffer.appendEncodedDouble(this.value);
      } else {
         context.group.append(this.value, context.buffers[++context.top], context.settings.m_ctDecimalSeparator);
      }

   }

   public void encodeTo(BiffWriter writer) {
      // Whole numbers from 0 to 65535 are written as integer tokens.
      int shortValue = (int)this.value & 0xffff;
      // 42 is written as token 30 with 42. 3.5 becomes 3 and fails the test, -1 masks to 65535 and
      // 70000 to 4464, so all three go to token 31 with the full double.
      if(shortValue == this.value) {
         writer.writeToken(30);
         writer.writeShort(shortValue);
      } else {
         writer.writeToken(31);
         writer.writeDouble(this.value);
      }

   }
}
