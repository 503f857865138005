package com.grid.calc;

import com.calnodor.util.Obj;

/**
   An unordered set of objects which may be referenced by an integer
   index.
   <p>
   This class implemented as a hash table with separate-chaining collision
   resolution.  Elements have links for a linked list.
*/
public class IndexedObjectTable extends Obj
{
   Formula buckets[];
   int capacity = 16;
   int highWater;
   int lowWater;
   int size;

   IndexedObjectTable()
   {
      buckets = new Formula[16];
      lowWater = lowWaterFor(capacity);
      highWater = highWaterFor(capacity);
   }

   static final int lowWaterFor(int aCapacity)
   {
      // For 16 buckets this gives 0, so a new table never shrinks; for 100 it gives 51.
      return (aCapacity * 60) / 100 - 9;
   }

   static final int highWaterFor(int aCapacity)
   {
      // For 16 buckets, 14.
      return (aCapacity * 90) / 100;
   }

   /**
      Removes, from this table, all objects which are marked as unused.
   */
   void removeUnused()
   {
      for (int ii = capacity; --ii >= 0;)
      {
         Formula prev = null;
         Formula next = buckets[ii];
         while (next != null)
         {
            Formula objRef = next;
            next = objRef.next;
            // Unused entries are unlinked; prev stays on the last kept entry.
            if (objRef.isNewIndexUnused())
            {
               --size;
               if (prev == null)
                  buckets[ii] = next;
               else
                  prev.next = next;
            }
            else
               prev = objRef;
         }
      }
      // Shrinks only after removal drops below the low mark.
      if (size < lowWater)
         rehash();
   }

   /**
      Adds a Formula to this table, if an equal one is not already present.

      @param formula    Formula to add to this table

      @return      The equal Formula already in the table, or
         <code>formula</code> if it was added
   */
   Formula add(Formula formula)
   {
      boolean collision = false;
      Formula result = null;
      // The sign bit is masked so the bucket index is never negative.
      int ii = (formula.hashCode() & 0x7FFFFFFF) % capacity;
      Formula match = buckets[ii];
      for (result = match; result != null; result = result.next)
         if (result.sameAs(formula))
            break;
         else if (match != null)
            collision = true;
      if (result == null)
      {
         buckets[ii] = formula;
         formula.next = match;
         // Growth happens only past the high mark and only when this bucket already had entries.
         if (++size >= highWater && collision)
            rehash();
         result = formula;
      }
      return result;
   }

   /**
      Returns the number of objects in this table.
   */
   int size()
   {
      return size;
   }

   /**
      Resizes the bucket array when the number of objects has left the
   range between the low and the high water marks.
   */
   void rehash()
   {
      int newCapacity = capacity;
      if (size < lowWater)
         newCapacity = (size * 100) / 90 | 1;
      else if (size > highWater)
         newCapacity = (size * 100) / 60 | 1;
      // Never fewer than 16 buckets.
      if (newCapacity < 16)
         newCapacity = 16; // minimum table size
      if (newCapacity != capacity)
      {
         Formula newBuckets[] = new Formula[newCapacity];
         for (int ii = capacity; --ii >= 0;)
         {
            Formula nextRef = null;
            Formula objRef = buckets[ii];
            while (objRef != null)
            {
               nextRef = objRef.next;
               // Entries are rehashed into new buckets by the same hash, reversing chain order.
               int index = (objRef.hashCode() & 0x7FFFFFFF) % newCapacity;
               objRef.next = newBuckets[index];
               newBuckets[index] = objRef;
               objRef = nextRef;
            }
         }
         buckets = newBuckets;
         capacity = newCapacity;
         lowWater = lowWaterFor(capacity);
         highWater = highWaterFor(capacity);
      }
   }

   /**
      Removes a Formula from this table.

      @param formula       the Formula to remove from this table
      @return      true if the Formula was removed; false,
         otherwise
   */
   boolean remove(Formula formula)
   {
      boolean foundIt = false;
      int ii = (formula.hashCode() & 0x7FFFFFFF) % capacity;
      Formula match = buckets[ii];
      Formula prev = null;
      Formula objRef = match;
      for (;;)
         if (objRef == null)
            break;
         else if (objRef == formula)
         {
            --size;
            if (prev == null)
               buckets[ii] = formula.next;
            else
               prev.next = formula.next;
            foundIt = true;
            break;
         }
         else
         {
            prev = objRef;
            objRef = objRef.next;
         }
      return foundIt;
   }

   /**
      Marks all objects stored in this table, as unused.
   */
   void markAllUnused()
   {
      for (int ii = buckets.length; --ii >= 0;)
         for (Formula objRef = buckets[ii]; objRef != null; objRef = objRef.next)
            objRef.setNewIndexToUnused();
   }

   /**
      Assigns new index numbers to all used objects stored in this table.
   */
   int assignIndices()
   {
      int index = 0;
      // Indexes follow bucket order, so they change after a rehash.
      for (int ii = 0, stop = capacity; ii < stop; ++ii)
         for (Formula objRef = buckets[ii]; objRef != null; objRef = objRef.next)
            if (!objRef.isNewIndexUnused())
               objRef.setNewIndex(index++);
      // Returns the number of used entries.
      return index;
   }
}
