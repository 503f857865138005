package com.grid.calc;

import com.f1j.math.MathUtil;
import com.calnodor.util.Cell;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTableBase;

class ValueComparator extends Cell
{
   Criteria context;

   ValueComparator(Criteria context)
   {
      this.context = context;
   }

   /**
   * Reads text as a number, logical or error value into this comparator.
   * @return false, with no change, when the text is no such value */
   boolean matchText(Group group, TextBuffer text, Object info)
   {
      return this.parse(group, new NumberParser(group, text), info);
   }

   /**
   * Compares this value with another value.
   * @param other  the value to compare with
   * @param comparator supplies the weight table for wildcard matching
   * @return -1, 0 or +1; 0 for values that cannot be compared */
   int compareValues(Cell other, Group comparator)
   {
      if (this.isNumber())
      {
         // Numbers compare by value, whatever type the other cell holds.
         return MathUtil.compare(this.value, other.value);
      }
      else if (this.isText())
      {
         int result;
         // With a comparator the text is matched as a wildcard pattern; otherwise the preparsed
         // collator compares from the other side, so the sign is flipped.
         if (context.hasComparator)
            result = matchWildcard(text, other.text, 0, 0, comparator);
         else
            result = -1*context.database.comparators[context.comparatorIndex].
             compareToPreparsed(other.text.chars, other.text.length(), true);
         return result;
      }
      else if (this.isLogical() || isError())
      {
         // Logical and error values compare by their numeric codes.
         if (this.value < other.value)
            return -1;
         else if (this.value > other.value)
            return 1;
         return 0;
      }
      else
        return 0;
   }

   int matchWildcard(TextBuffer pattern,
                     TextBuffer original,
                     int ni, int oi,
                     Group comparator)
   {
      int result;
      int length = pattern.length;
      int length2 = original.length;
      boolean result_set = true;
      WeightTableBase compareWeights = comparator.getWeightTable();
      // criteria match without case, as compareToPreparsed is told below
      int mask = WeightTableBase.getCompareMask(true, false);

      // The loop reads one character of each string before checking either end, so both must hold
      // at least one character at the indexes passed in.
      while (true)
      {
         int patternWeight =
             compareWeights.getCompareWeight(pattern.chars[ni]) & mask;
         int originalWeight =
             compareWeights.getCompareWeight(original.chars[oi]) & mask;
         char p = (char)patternWeight;
         // A tilde before ? or * escapes it: the next pattern character is then compared literally
         // because result_set is false.
         if (p == '~' && ni < length-1 &&
             (pattern.chars[ni+1] == '?' || pattern.chars[ni+1] == '*'))
         {
            ni++;
            result_set = false;
         }
         else if (p == '?' && result_set)
         {
            ni++;
            oi++;
         }
         else if (p == '*' && result_set)
         {
            // A trailing star matches any rest of the original, including an empty one.
            if (ni == length-1)
               return 0;
            // Try each position of the original where the character
            // following the wildcard matches
            int nextWeight =
                compareWeights.getCompareWeight(pattern.chars[ni+1]) & mask;
            // Each candidate position must match the character after the star and the rest of the
            // pattern, tried recursively; the first full match wins.
            for (; oi < length2; oi++)
            {
               if (nextWeight == (compareWeights.
                   getCompareWeight(original.chars[oi]) & mask) &&
                   this.matchWildcard(pattern, original, ni+1, oi,
                                      comparator) == 0)
                  return 0;
            }
            // No position matched, so the star cannot be satisfied.
            return 1;
         }
         else if (patternWeight != originalWeight)
         {
            // Strings are non-matching, compare them
            result = (patternWeight > originalWeight) ? 1 : -1;
            break;
         }
         else
         {
            ni++;
            oi++;
            result_set = true;
         }

         // Check for end of one string (break if one string is short)
         if (ni == length)
         {
            // The pattern ran out: a match only if the original ran out too, else the pattern
            // sorts first.
            result = (oi == length2) ?  0 : -1;
            break;
         }
         else if (oi == length2)
         {
            // A lone trailing star left in the pattern matches the empty rest of the original.
            result = (result_set && ni == length-1 && pattern.chars[ni] == '*') ? 0 : 1;
            break;
         }
      }
      return result;
   }
}
