/*
 * Implements BookListener, GraphicObjectListener and ShapeListener with bodies that do nothing, so
 * a subclass overrides only the callbacks it needs. The factory and lookup methods return null or
 * false. applyText, applyFormula and validationFailed hand back one of their own arguments
 * unchanged. The short modified overload forwards to the ranged one with fixed arguments.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Palette;
import com.f1j.paint.TextContext;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class BookViewListener
  extends Obj
  implements BookListener, GraphicObjectListener, ShapeListener
{
  public Palette createPalette()
  {
    return null;
  }
  
  public TextContext createTextLayout()
  {
    return null;
  }
  
  public boolean applyText(TextBuffer tb, boolean keepOldString)
  {
    // Returns keepOldString as given, so the caller's own choice decides whether the old string is
    // kept.
    return keepOldString;
  }
  
  public void reset() {}
  
  public void endRecalc(boolean cancelled) {}
  
  public void invalidateObject(GRObject object, boolean full, boolean layoutOnly) {}
  
  public void invalidateObjects(Sheet sheet, boolean full, boolean layoutOnly) {}
  
  public void notifyChanged() {}
  
  public void modified(int flags, int mask)
  {
    // Forwards to the eight-argument form with a fixed sheet, row and column range, so overriding
    // only that form catches both calls.
    modified(flags, mask, 32768, 1073741824, 32768, -2, -2, -2);
  }
  
  public void modified(int flags, int mask, int sheet1, int row1, int col1, int sheet2, int row2, int col2) {}
  
  public void addObject(GRObject object) {}
  
  public boolean findText(String location, int hitType)
  {
    return false;
  }
  
  public void removeObject(GRObject object) {}
  
  public void objectAdded(GRObject object) {}
  
  public void objectRemoved(GRObject object) {}
  
  public void objectValueChanged(GRObject object) {}
  
  public void beginBatch() {}
  
  public void showError(String message) {}
  
  public boolean applyFormula(TextBuffer formula, boolean select)
  {
    return select;
  }
  
  public void startRecalc() {}
  
  public short validationFailed(Sheet sheet, int row, int col, short result, TextBuffer text, TextBuffer title)
  {
    // Returns the result it was given, so the caller's validation outcome is unchanged.
    return result;
  }
  
  public void endBatch() {}
  
  public void flush() {}
  
  public boolean setColumnWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean setDefault)
    throws F1Exception
  {
    return false;
  }
  
  public Object getBookModel()
  {
    return null;
  }
  
  // Told by the View it is registered with (View.addViewListener).
  public void selectionChanged() {}
  
  public void viewChanged() {}
  
  public void update() {}
  
  public void modified() {}
  
  public void bookModified() {}
  
  public void objectGotFocus(GRObject object) {}
  
  public void objectLostFocus(GRObject object) {}
}
