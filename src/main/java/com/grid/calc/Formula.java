/*
 * Stores a formula as a linked list of tokens, a flag word and a lazily built hash, and acts as a
 * cached range whose areas are walked with first and next. hashCode has each token mix itself into
 * hash. sameAs compares the flags, the hash and then each token in order. resolve copies only when
 * needed and interns the result, and evaluate runs a rewrite pass when flag bit 16 is set.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.spreadsheet.NameSource;
import com.calnodor.util.IndexObj;

public class Formula extends Base implements CachedRange {
   /**
    * resolve and hashCode read head before testing for null, so both expect at least one token.
    */
   public ParsedToken head;
   public int flags;
   public int hash;
   public Formula next;
   /** The area first and next stand on; null reads the head. */
   private transient ParsedToken area;

   /**
    * Identity copies return this formula, and full copies always build and intern a new one.
    */
   public CachedRange resolve(CopyContext context) {
      if(context.isIdentity()) {
         return this;
      } else if(context.isFullCopy()) {
         return ((CalcEngine)context.target.getCalcEngine()).internFormula(this.copyFor(context));
      } else {
         ParsedToken token = this.head;

         // Only copy when some token is affected by the copy.
         do {
            if(token.needsCopy(context)) {
               return ((CalcEngine)context.target.getCalcEngine()).internFormula(this.copyFor(context));
            }
         } while((token = token.next) != null);

         return this;
      }
   }

   public boolean equals(Object other) {
      return this.sameAs((Formula)other);
   }

   public int hashCode() {
      // Zero means not computed yet, so each token's writeTo mixes into a hash that starts at 0. A
      // formula whose hash comes out as 0 recomputes it on every call and gets the same value.
      if(this.hash == 0) {
         ParsedToken token = this.head;

         do {
            token.writeTo(this);
         } while((token = token.next) != null);
      }

      return this.hash;
   }

   public final void mixHash(int value) {
      // Starting at 0, mixing 2 and then 5 gives 2 and then 2*43+5 = 91.
      this.hash = this.hash * 43 + value;
   }

   public final boolean isVolatile() {
      return (this.flags & 4) != 0;
   }

   public final boolean isConstant() {
      return (this.flags & 1) != 0;
   }

   public final boolean isError() {
      return (this.flags & 2) != 0;
   }

   public final boolean isFlagged() {
      return (this.flags & 8) != 0;
   }

   public final boolean isPlain() {
      // 497 covers bits 0, 4, 5, 6, 7 and 8, and all of them must be clear.
      return (this.flags & 497) == 0;
   }

   /** Volatile (bit 1, from a volatile function): calculated on every recalculation. */
   public final boolean forcesRecalc() {
      return (this.flags & 1) != 0;
   }

   /** Formulas without references are calculated first. */
   public final boolean inFirstStage() {
      return (this.flags & 48) == 0 && !this.forcesRecalc();
   }

   /** Volatile formulas are calculated last, after everything they may read. */
   public final boolean inLastStage() {
      return this.forcesRecalc();
   }

   /** A shared formula: anchored at a range (bit 8) but not an array formula (bit 4). */
   public final boolean isShared() {
      return (this.flags & 12) == 8;
   }

   public final boolean isMarked() {
      return (this.flags & '耀') != 0;
   }

   /**
    * Assumes head is a RangeToken; any other head throws ClassCastException.
    */
   public void setArea(com.f1j.spreadsheet.CalcEngine engine, int row1, int col1, int row2, int col2) {
      RangeToken area = (RangeToken)this.head;
      CalcEngine calcEngine = (CalcEngine)engine;
      // The hash changes with the area, so the formula is re-added under its new hash.
      boolean wasIndexed = calcEngine.objectTable.remove(this);
      // The fields change only after the remove, while the table can still find the formula under
      // its old hash.
      area.row1 = row1;
      area.col1 = (short)col1;
      area.row2 = row2;
      area.col2 = (short)col2;
      // Cleared so that the next hashCode rebuilds the hash from the new area.
      this.hash = 0;
      if(wasIndexed) {
         calcEngine.objectTable.add(this);
      }

   }

   /**
    * Type 2464 tokens with no first key resolve the name for the given cell and intern a
    * GroupingKey and a SharedNameRef for it. A key that intern newly added is marked unused, and
    * the shared groupings are invalidated. The ref is then marked used, and type 2688 tokens are
    * marked used directly.
    */
   public void refreshShared(com.f1j.spreadsheet.CalcEngine engine, NameSource names, int row, int col) {
      ParsedToken token = this.head;

      while(token != null) {
         switch(token.getTokenType()) {
         case 2464:
            SharedNameRef ref = ((ExternalRefToken)token).ref;
            if(ref.firstKey == null) {
               CalcEngine calcEngine = (CalcEngine)engine;
               GroupingKey group = ref.secondKey;
               TextSerializable key = names.resolve(row, col, group.tables[names.getNewIndex()]);
               IndexObj newGroup = new GroupingKey(key.getReference());
               GroupingKey internedGroup = (GroupingKey)calcEngine.sharedGroupKeys.intern(newGroup);
               if(newGroup == internedGroup) {
                  newGroup.setNewIndexToUnused();
                  calcEngine.invalidateSharedGroupings();
               }

               IndexObj newRef = new SharedNameRef(internedGroup, group, calcEngine);
               ref = (SharedNameRef)calcEngine.virtualRefs.intern(newRef);
               if(newRef == ref) {
                  newRef.setNewIndexToUnused();
               }
            }

            ref.setUsed();
         // Type 2464 falls through to here and stops, so it never reaches the 2688 case.
         default:
            break;
         case 2688:
            token.setUsed();
         }

         token = token.next;
      }

   }

   public void setUsed() {
      // Only a formula still marked unused descends into its tokens, so repeat calls do not walk
      // the list again.
      if(this.isNewIndexUnused()) {
         super.setUsed();

         for(ParsedToken token = this.head; token != null; token = token.next) {
            token.setUsed();
         }
      }

   }

   public String toString() {
      return super.toString();
   }

   Formula copyFor(CopyContext context) {
      Formula copy = new Formula();
      copy.copyFrom(this, context);
      return copy;
   }

   void copyFrom(Formula source, CopyContext context) {
      ParsedToken sourceToken = source.head;
      this.head = sourceToken.copy(context);

      ParsedToken copied;
      for(ParsedToken last = this.head; (sourceToken = sourceToken.next) != null; last = copied) {
         copied = sourceToken.copy(context);

         // Point references to the original token at its copy.
         for(ParsedToken token = this.head; token != null; token = token.next) {
            // Runs before the new copy is linked, so it visits only the copies made earlier.
            token.remap(sourceToken, copied);
         }

         last.next = copied;
      }

      // Flags are copied but hash is not, so the copy builds its own hash.
      this.flags = source.flags;
   }

   final boolean sameAs(Formula other) {
      if(this.flags == other.flags && this.hashCode() == other.hashCode()) {
         ParsedToken otherToken = other.head;

         for(ParsedToken token = this.head; token != null; token = token.next) {
            if(otherToken == null || !token.isEqual(otherToken)) {
               return false;
            }

            otherToken = otherToken.next;
         }

         // Both lists must end together, so a longer other fails here.
         return otherToken == null;
      } else {
         return false;
      }
   }

   public final int getRow1() {
      // area is null at start, after first() and after next() runs out, so in those cases these
      // getters read the head.
      return (this.area == null ? this.head : this.area).getRow1();
   }

   public final int getCol1() {
      return (this.area == null ? this.head : this.area).getCol1();
   }

   public final int getRow2() {
      return (this.area == null ? this.head : this.area).getRow2();
   }

   public final int getCol2() {
      return (this.area == null ? this.head : this.area).getCol2();
   }

   /** Starts at the first area, the head. */
   public boolean first() {
      this.area = null;
      return true;
   }

   /** Moves to the next reference of a union ("$1:$1,$A:$A"); false, back at the head, when there is none. */
   public boolean next() {
      ParsedToken token = this.area == null ? this.head : this.area;
      while((token = token.next) != null) {
         int kind = token.getTokenType() & 31; // a reference or area, plain or with a sheet
         if(kind == 4 || kind == 5 || kind == 26 || kind == 27) {
            this.area = token;
            return true;
         }
      }
      // After a finished walk the getters read the head again.
      this.area = null;
      return false;
   }

   static final int combineFlags(ParsedToken token) {
      int combined = 0;
      for(; token != null; token = token.next) {
         combined |= token.getFlags();
      }

      return combined;
   }

   void recomputeFlags() {
      // 393216 keeps bits 17 and 18 of the old flags. Every other bit, including bit 16 that
      // evaluate tests, is rebuilt from the tokens.
      this.flags = this.flags & 393216 | combineFlags(this.head);
   }

   public CachedRange asRef() {
      return this;
   }

   public Formula evaluate(CalcEngine engine) {
      if((this.flags & 65536) == 0) {
         return this;
      } else {
         engine.checkEverything();
         engine.resultFormula = this;
         engine.rewriting = true;

         // engine.currentToken is read again after each rewrite, so a rewrite that moves it
         // changes which token comes next.
         for(engine.currentToken = this.head; engine.currentToken != null; engine.currentToken = engine.currentToken.next) {
            engine.currentToken.rewrite(engine);
         }

         // If a rewrite replaced resultFormula, the new formula is interned and returned;
         // otherwise this same instance comes back.
         return engine.resultFormula == this?this:engine.internFormula(engine.resultFormula);
      }
   }
}
