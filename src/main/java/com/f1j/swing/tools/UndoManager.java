/*
 * Extends the Swing undo manager so that edits can be dropped per internal frame and undo/redo
 * names reported. The edit list must hold only BookEdit objects.
 */
package com.f1j.swing.tools;

import javax.swing.JInternalFrame;

/**
 * Allows book edit (un)do requests on all frames.
 */
 public class UndoManager extends javax.swing.undo.UndoManager
{
/**
 * Discard all edits for this frame.
 */
	public void discardEditsFor(JInternalFrame frame)
	  {
		BookEdit edit;

		int i = 0;
		while (i < edits.size())
		  {
			edit = (BookEdit) edits.elementAt(i);
			if (edit.getFrame() == frame)
			  {
				trimEdits(i, i);
				// trimEdits shifts later edits down, so the index is held to examine the next one.
				--i;
			  }
			++i;
		  }
	  }

	public synchronized String getUndoName()
	  {
		if (isInProgress())
			if (canUndo())
				return editToBeUndone().getPresentationName();
		return null;
	  }

	public synchronized String getRedoName()
	  {
		if (isInProgress())
			if (canRedo())
				return editToBeRedone().getPresentationName();
		return null;
	  }

}
