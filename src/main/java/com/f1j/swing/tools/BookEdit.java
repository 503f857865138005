package com.f1j.swing.tools;

import com.f1j.mvc.Edit;

import javax.swing.JInternalFrame;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Wraps an Edit so that the frame owning it can be activated
 * when the undo/redo action is invoked.
 */
public class BookEdit extends AbstractUndoableEdit
  {
	private Edit command;
	private JInternalFrame frame;

/**
 * Create a BookEdit with an Edit and a frame.
 * @param command A data modification event.
 * @param frame A frame to be activated.
 */
	public BookEdit(Edit command, JInternalFrame frame)
	  {
		this.command = command;
		this.frame = frame;
	  }


/**
 * Deallocate this edit: Cancel the underlying command and null out the
 * fields.
 */
	public void die()
	  {
		command.cancel();
		command = null;
		frame = null;
		super.die();
	  }

	public String getPresentationName()
	  {
		return command.getName();
	  }

/**
 * Redo this edit on the underlying command.
 */
	public void redo() throws CannotRedoException
	  {
		try
		  {
			// Any failure from the command becomes CannotRedoException. The frame is selected and
			// the undo state advanced only after success.
			command.execute();
		  }
		catch(Throwable t)
		  {
			throw new CannotRedoException();
		  }
		selectFrame();
		super.redo();
	  }

/**
 * Undo this edit on the underlying command.
 */
	public void undo() throws CannotUndoException
	  {
		try
		  {
			// Same as redo: any failure becomes CannotUndoException, and the state is left
			// unchanged.
			command.rollback();
		  }
		catch(Throwable t)
		  {
			throw new CannotUndoException();
		  }
		selectFrame();
		super.undo();
	  }

	JInternalFrame getFrame()
	  {
		return frame;
	  }

	private void selectFrame()
	  {
		try {
			if (frame != null) {
				if (!frame.isSelected() ) {
					// A failed activation is swallowed, so the undo or redo itself still counts as
					// done.
					frame.setSelected(true);
				}
			}
		} catch(Throwable t) {} // can get setSelected exception
	  }

  }
