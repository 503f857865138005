/*
 * Token for a text literal held as a char array. Evaluation pushes a text cell filled with the
 * chars, rendering writes them in double quotes, and encoding writes the raw chars. Equality
 * compares the lengths and then each char, and the hash mixes in every char.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.BiffWriter;
import com.grid.calc.FormatContext;
import com.grid.calc.ParsedToken;
import com.grid.calc.Formula;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.TextBuffer;

public class StringConstant extends ParsedToken {

   public char[] chars;

   public StringConstant(int position) {
      super(eStr, position);
   }

   public StringConstant(char[] source, int offset, int length, int position) {
      super(eStr, position);
      this.chars = new char[length];
      // Copies length chars starting at offset, so later changes to source do not reach the token.
      System.arraycopy(source, offset, this.chars, 0, length);
   }

   public ParsedToken copy(CopyContext context) {
      StringConstant constant = new StringConstant(this.position());
      // The copy shares this token's array; it does not duplicate it.
      constant.chars = this.chars;
      return constant;
   }

   public boolean isEqual(ParsedToken other) {
      if(!super.isEqual(other)) {
         return false;
      } else {
         StringConstant constant = (StringConstant)other;
         if(this.chars.length != constant.chars.length) {
            return false;
         } else {
            // Compares from the last char down; reaching index -1 means every position matched.
            int index = this.chars.length;

            do {
               if(--index < 0) {
                  return true;
               }
            } while(this.chars[index] == constant.chars[index]);

            return false;
         }
      }
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.pushCell().prepareText(this.chars.length).appendAllChars(this.chars);
   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      // Chars are mixed in from last to first, so their order changes the hash.
      int remaining = this.chars.length;

      while(true) {
         if(remaining-- <= 0) {
            return;
         }

         formula.mixHash(this.chars[remaining]);
      }
   }

   public void renderTo(FormatContext context) {
      TextBuffer buffer = context.buffers[++context.top];
      buffer.appendChar('"');

      for(int i = 0; i < this.chars.length; ++i) {
         char ch = this.chars[i];
         // Embedded quotes are doubled.
         if(ch == 34) {
            buffer.appendChar('"');
         }

         buffer.appendChar(ch);
      }

      buffer.appendChar('"');
   }

   public void encodeTo(BiffWriter writer) {
      writer.writeToken(this.getTokenType());
      writer.writeString(this.chars, false);
   }
}
