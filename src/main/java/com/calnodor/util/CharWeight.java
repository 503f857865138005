package com.calnodor.util;

/**
 * A structure to hold a char and its collating weight. The weight is filled in
 * by finding the char code in a specific WeightTable.
 */
public final class CharWeight {
  /* ------------------------------------------------------------------------- Fields */
  public char ch;

  public short weight;

  // ------------------------------------------------------------------------- Construction
  public CharWeight(Group pGroup, char pChar) {
    this(WeightTable.getTable(pGroup), pChar);
  }

  public CharWeight(
          Group pGroup,
          int wtsType,
          char pChar) {
    this(WeightTable.getTable(pGroup, wtsType), pChar);
  }

  public CharWeight(
          WeightTable pWeights,
          char pChar) {
    ch = pChar;
    // The weight is taken once, when the object is built; a later change to ch does not update it.
    weight = pWeights.getParseWeight(ch);
  }

  public CharWeight(
          WeightTable pWeights,
          String pString,
          int pIndex) {
    this(pWeights, pString.charAt(pIndex));
  }

  // ----------------------------------------------------------------------- Methods

  public boolean sameWeight(CharWeight other) {
    return weight == other.weight;
  }
} // CharWeight
