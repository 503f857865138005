package com.f1j.spreadsheet;

import com.f1j.paint.Palette;
import com.f1j.paint.TextContext;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

/**
 * Listener whose callbacks do nothing or hand back their input, so subclasses override only what
 * they need.
 */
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
  
  /**
   * Returns the flag unchanged. applyFormula and validationFailed likewise return what they are
   * given.
   */
  public boolean applyText(TextBuffer paramTextBuffer, boolean paramBoolean)
  {
    return paramBoolean;
  }
  
  public void reset() {}
  
  public void endRecalc(boolean paramBoolean) {}
  
  public void invalidateObject(GRObject paramGRObject, boolean paramBoolean1, boolean paramBoolean2) {}
  
  public void invalidateObjects(Sheet paramSheet, boolean paramBoolean1, boolean paramBoolean2) {}
  
  public void notifyChanged() {}
  
  public void modified(int paramInt1, int paramInt2)
  {
    // Forwards with fixed values for the extra arguments, so overriding the eight-argument form
    // covers this one as well.
    modified(paramInt1, paramInt2, 32768, 1073741824, 32768, -2, -2, -2);
  }
  
  public void modified(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8) {}
  
  public void addObject(GRObject paramGRObject) {}
  
  public boolean findText(String paramString, int paramInt)
  {
    return false;
  }
  
  public void removeObject(GRObject paramGRObject) {}
  
  public void objectAdded(GRObject paramGRObject) {}
  
  public void objectRemoved(GRObject paramGRObject) {}
  
  public void objectValueChanged(GRObject paramGRObject) {}
  
  public void beginBatch() {}
  
  public void showError(String paramString) {}
  
  public boolean applyFormula(TextBuffer paramTextBuffer, boolean paramBoolean)
  {
    return paramBoolean;
  }
  
  public void startRecalc() {}
  
  public short validationFailed(Sheet paramSheet, int paramInt1, int paramInt2, short paramShort, TextBuffer paramTextBuffer1, TextBuffer paramTextBuffer2)
  {
    return paramShort;
  }
  
  public void endBatch() {}
  
  public void flush() {}
  
  public boolean setColumnWidthAuto(Sheet paramSheet, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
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
  
  public void objectGotFocus(GRObject paramGRObject) {}
  
  public void objectLostFocus(GRObject paramGRObject) {}
}
