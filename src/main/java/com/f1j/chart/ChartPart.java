/*
 * Contract shared by chart items for selection and editing: identity, format read and write, drag
 * tracking and selection regions; isDraggable defaults to false.
 */
package com.f1j.chart;

import com.f1j.paint.Rgn;
import com.calnodor.util.F1Exception;

public interface ChartPart {
   ChartDragTracker createDragTracker(ChartInteractionHandler handler);

   void finish();

   void readBounds(int[] indices);

   void addRegions(Rgn region);

   Format getFormat();

   Object getTarget();

   String getName();

   short getKind();

   boolean isSelectable();

   default boolean isDraggable() {
      return false;
   }

   boolean hasItems();

   void applyFormat(Format format) throws F1Exception;
}
