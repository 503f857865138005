/*
 * Engine subclass that loads four mapper classes into static fields and hands out formula writers
 * from a linked free list. When the list is empty it creates a new ProFormulaWriter.
 */
package com.f1j.calc.pro;

import com.grid.calc.FormulaWriter;
import com.calnodor.util.Obj;

public class CalcEngine extends com.grid.calc.CalcEngine {

   static Class mapperClass14 = null;
   static Class mapperClass15 = null;
   static Class mapperClass16 = null;
   static Class mapperClass17 = null;

   /**
    * Each field is checked separately, so after a failed construction a later one retries only the
    * classes still missing. A missing class surfaces as NoClassDefFoundError.
    */
   public CalcEngine() {
      try {
         // Mapper classes are loaded once, on first construction.
         if(mapperClass14 == null) {
            mapperClass14 = Obj.getMapperClass((short)14);
         }

         if(mapperClass15 == null) {
            mapperClass15 = Obj.getMapperClass((short)15);
         }

         if(mapperClass16 == null) {
            mapperClass16 = Obj.getMapperClass((short)16);
         }

         if(mapperClass17 == null) {
            mapperClass17 = Obj.getMapperClass((short)17);
         }

      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getLocalizedMessage());
      }
   }


   /**
    * Pops the head of the writer list and clears its link, so the caller gets a detached writer.
    */
   public FormulaWriter acquireBuilder() {
      if(this.formulaWriter == null) {
         this.formulaWriter = new ProFormulaWriter(this);
      }

      FormulaWriter writer = this.formulaWriter;
      this.formulaWriter = writer.next;
      writer.next = null;
      return writer;
   }
}
