/*
 * Keeps a private copy of a formula and hands out one interned shared copy through asRef, building
 * a new one when none is cached yet or the cached one carries flag 131072.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Array;

public class SharedFormulaTracker extends Formula {
   final CalcEngine engine;
   Formula cached;


   public SharedFormulaTracker(CalcEngine engine, Formula source) {
      this.copyFrom(source, new CopyContext());
      this.engine = engine;
   }

   public CachedRange asRef() {
      // A fresh copy marked with flag 262144 is interned; when the engine returns a different
      // formula, the fresh copy's hash and token list are dropped and the returned one is used.
      if (this.cached == null || (this.cached.flags & 131_072) != 0) {
         Formula copy = this.copyFor(new CopyContext());
         copy.flags |= 262_144;
         Formula shared = this.engine.internFormula(copy);
         if (shared != copy) {
            copy.hash = 0;
            copy.head = null;
         }

         // register the shared formula with every external reference it contains
         for(ParsedToken token = shared.head; token != null; token = token.next) {
            if (Base.getTokenBase(token.type) == 2464) {
               SharedNameRef ref = ((ExternalRefToken)token).ref;
               if (ref.pending == null) {
                  ref.pending = new Array();
               }

               // contains keeps one reference from listing the same shared formula twice.
               if (!ref.pending.contains(shared)) {
                  ref.pending.add(shared);
               }
            }
         }

         this.cached = shared;
      }

      return this.cached;
   }
}
