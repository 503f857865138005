package com.f1j.chart;

import com.f1j.paint.Rgn;
import com.calnodor.util.F1Exception;

/**
 * Common contract for any selectable or paintable chart part.
 */
public interface ChartPart {
   PartView createView(ViewHost host);

   void clearCache();

   void setBounds(int[] bounds);

   void clip(Rgn region);

   Format getFormat();

   Object getValue();

   String getName();

   short getKind();

   boolean isSelectable();

   boolean isExpandable();

   void setFormat(Format format) throws F1Exception;
}
