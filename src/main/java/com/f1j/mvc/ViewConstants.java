/*
 * Constants shared by views and controllers: scrollbar event ids, scroll icon ids, view context
 * values and paper size codes.
 */
package com.f1j.mvc;

import com.f1j.paint.ChartState;

public abstract interface ViewConstants
{
  /**
   * Scrollbar event ids run from 0 to 9. TabBarView.scrollbarChanged acts on unit increment, unit
   * decrement and track, and ignores the other seven.
   */
  public static final short eScrollUnitIncrement = 0;
  public static final short eScrollUnitDecrement = 1;
  public static final short eScrollBlockIncrement = 2;
  public static final short eScrollBlockDecrement = 3;
  /**
   * For track, the handler reads the new position from the scrollbar's getValue and may write a
   * corrected value back.
   */
  public static final short eScrollTrack = 4;
  public static final short eScrollAdjustmentValueChanged = 5;
  public static final short eScrollWheelIncrement = 6;
  public static final short eScrollWheelDecrement = 7;
  public static final short eScrollVariableIncrement = 8;
  public static final short eScrollVariableDecrement = 9;
  /**
   * Icon ids reuse the values 0 to 2, so eScrollIcon equals eScrollUnitIncrement; which set a
   * number belongs to depends on where it is passed.
   */
  public static final short eScrollIcon = 0;
  public static final short eHScrollIcon = 1;
  public static final short eVScrollIcon = 2;
  /**
   * TabMouser.activate sets eContextNone after each click on a tab.
   */
  public static final short eContextNone = 0;
  public static final short eContextTab = 1;
  /**
   * Paper codes equal the ChartState constants of the same name, so a value read through either
   * interface compares equal.
   */
  public static final short kPaper10x14 = ChartState.kPaper10x14;
  public static final short kPaper11x17 = ChartState.kPaper11x17;
  public static final short kPaperA3 = ChartState.kPaperA3;
  public static final short kPaperA4 = ChartState.kPaperA4;
  public static final short kPaperA4Small = ChartState.kPaperA4Small;
  public static final short kPaperA5 = ChartState.kPaperA5;
  public static final short kPaperB4 = ChartState.kPaperB4;
  public static final short kPaperB5 = ChartState.kPaperB5;
  public static final short kPaperCSheet = ChartState.kPaperCSheet;
  public static final short kPaperDSheet = ChartState.kPaperDSheet;
  public static final short kPaperEnv9 = ChartState.kPaperEnv9;
  public static final short kPaperEnv10 = ChartState.kPaperEnv10;
  public static final short kPaperEnv11 = ChartState.kPaperEnv11;
  public static final short kPaperEnv12 = ChartState.kPaperEnv12;
  public static final short kPaperEnv14 = ChartState.kPaperEnv14;
  public static final short kPaperEnvC5 = ChartState.kPaperEnvC5;
  public static final short kPaperEnvC3 = ChartState.kPaperEnvC3;
  public static final short kPaperEnvC4 = ChartState.kPaperEnvC4;
  public static final short kPaperEnvC6 = ChartState.kPaperEnvC6;
  public static final short kPaperEnvC65 = ChartState.kPaperEnvC65;
  public static final short kPaperEnvB4 = ChartState.kPaperEnvB4;
  public static final short kPaperEnvB5 = ChartState.kPaperEnvB5;
  public static final short kPaperEnvB6 = ChartState.kPaperEnvB6;
  public static final short kPaperEnvDL = ChartState.kPaperEnvDL;
  public static final short kPaperEnvItaly = ChartState.kPaperEnvItaly;
  public static final short kPaperESheet = ChartState.kPaperESheet;
  public static final short kPaperEnvMonarch = ChartState.kPaperEnvMonarch;
  public static final short kPaperEnvPersonal = ChartState.kPaperEnvPersonal;
  public static final short kPaperExecutive = ChartState.kPaperExecutive;
  public static final short kPaperFanfoldLglGerman = ChartState.kPaperFanfoldLglGerman;
  public static final short kPaperFanfoldStdGerman = ChartState.kPaperFanfoldStdGerman;
  public static final short kPaperFanfoldUS = ChartState.kPaperFanfoldUS;
  public static final short kPaperFolio = ChartState.kPaperFolio;
  public static final short kPaperLedger = ChartState.kPaperLedger;
  public static final short kPaperLegal = ChartState.kPaperLegal;
  public static final short kPaperLetter = ChartState.kPaperLetter;
  public static final short kPaperNote = ChartState.kPaperNote;
  public static final short kPaperLetterSmall = ChartState.kPaperLetterSmall;
  public static final short kPaperQuarto = ChartState.kPaperQuarto;
  public static final short kPaperStatement = ChartState.kPaperStatement;
  public static final short kPaperTabloid = ChartState.kPaperTabloid;
}
