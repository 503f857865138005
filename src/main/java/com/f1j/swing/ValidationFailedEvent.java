package com.f1j.swing;

import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when validation of the edit entry has failed.
 * <p>
 * The action member indicates which action should be taken. If the handler
 * changes the action, it must do so by the setAction() method, otherwise
 * an F1Exception will be thrown.
 * <p>
 * The message string provided is the string that the framework will
 * display if the action is ShowErrorAndFail.  The program may replace
 * this message string using setMessage().
 * <p>
 * The entry string is the string that will be used as the validation target.
 * The program may change the entry string using the setEntry() method.
 */
public class ValidationFailedEvent extends EventObject {

  /**
   * Failure action.
   */
  final static public short eFail = 0;

  /**
   * Failure action.
   */
  final static public short eShowErrorAndFail = 1;

  /**
   * Failure action.
   */
  final static public short eIgnoreValidationRule = 2;

  /**
   * Failure action.
   */
  final static public short eRetry = 3;

  /**
   * The caller's buffers are kept as given, so setEntry and setMessage write straight into them.
   */
  TextBuffer entryValue;
  int sheetIndex;
  int rowIndex;
  int colIndex;
  TextBuffer messageValue;
  /**
   * The only checked way to change this is setAction.
   */
  short action;


  /**
   * Gets the action for response.
   * @return The action as a short
   */
  public short getAction() {
    return action;
  }

  /**
   * Gets the column index of the field under edit.
   * @return The column as an int
   */
  public int getCol() {
    return colIndex;
  }

  /**
   * Gets the entry being validated.
   * @return The entry as a string.
   */
  public String getEntry() {
    return entryValue.toString();
  }

  /**
   * Gets the message associated with the failure.
   * @return The string message..
   */
  public String getMessage() {
    return messageValue.toString();
  }

  /**
   * Gets the row index of the field under edit.
   * @return The row as an int
   */
  public int getRow() {
    return rowIndex;
  }

  /**
   * Gets the sheet index of the field under edit.
   * @return The sheet index as an int.
   */
  public int getSheet() {
    return sheetIndex;
  }


  /**
   * Sets the action for the failure.
   * @param v The action
   * @throws  F1Exception if the value is not between eFail..eRetry.
   */
  public void setAction(short v) throws F1Exception {
    // Only eFail through eRetry (0 to 3) are accepted; anything else throws and leaves action
    // unchanged.
    if (v < eFail || v > eRetry) {
      throw new F1Exception((short) 2);
    }
    else {
      action = v;
    }
  }

  /**
   * Sets the string to be validated.
   * @param v The replacement entry string as a string.
   */
  public void setEntry(String v) {
    entryValue.assignString(v);
  }


  /**
   * Sets the message associated with this failure.
   * This will be the string returned by getMessage()
   * @param v The message to be returned by getMessage().
   */
  public void setMessage(String v) {
    messageValue.assignString(v);
  }


  /**
   * The initial action is stored without the range check setAction applies.
   */
  ValidationFailedEvent(JBook book, TextBuffer entryValue,
                        int sheetIndex, int rowIndex, int colIndex,
                        TextBuffer messageValue, short action) {
    super(book);
    this.entryValue = entryValue;
    this.sheetIndex = sheetIndex;
    this.rowIndex = rowIndex;
    this.colIndex = colIndex;
    this.messageValue = messageValue;
    this.action = action;
  }

}
