/*
 * Lets the user type a path and applies it to a PathNode tree. In new-entry mode every segment of
 * the typed path becomes a chain of child nodes under the target, and existing children are
 * reused. In rename mode the target's name is replaced, and only a single segment is accepted.
 * Validation errors are thrown as ComponentException on the input field.
 */
package com.f1j.swing.data;

import com.f1j.deploy.PathNode;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.ComponentException;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;

class PathEntryDialog
	extends DataDialog
{
	private JTextField input;
	private LabelControl listControl;
	private String [] parsedPaths = null;
	private boolean newEntry;
	private PathNode target;
	
	/**
	 * Class to show a dialog allowing for path entry of an item, bound to the
	 * given Adapter.
	 * 
	 * @see com.f1j.mvc.Adapter
	 */
	public PathEntryDialog(Component parent, Adapter adapter, PathNode target, boolean newEntry)
	{
		// The same resource id serves both modes; only the last argument changes, choosing 893 for
		// a new entry and 894 for a rename.
		super(parent, adapter, Resources.forGroup(adapter.getGroup()), true, 
			893, newEntry ? 893 : 894);

		this.target = target;
		this.newEntry = newEntry;
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.swing.data.DataDialog#initControls()
	 */
	protected void initControls()
	{
		super.initControls();
		
		this.listControl = getLabelControl(
			827);
		this.input = getTextField(
			662);
		
		this.input.requestFocus();
		this.input.selectAll();
	}
	
	protected void loadValues()
	{
		this.listControl.setText(this.target.getPath());
		// A new entry starts empty, while a rename starts with the current name selected so typing
		// replaces it.
		this.input.setText(this.newEntry ? "" : this.target.getName());
		this.input.requestFocus();
		this.input.selectAll();
	}
	
	protected JComponent getInitialFocus()
	{
		return this.input;
	}

	/* (non-Javadoc)
	 * @see com.f1j.swing.data.DataDialog#applyValues()
	 */
	protected void applyValues() throws Throwable
	{
		// Text that is null, or empty or blank after separators are stripped, or that splits into
		// one empty segment, is rejected with message 895.
		String inputValue = BaseDataPanel.textOrNull(this.input);
		
		if (inputValue == null)
			throw new ComponentException(this.input, 895);
		
		inputValue = DataSourceBrowserDialog.stripSeparators(inputValue);
		
		if (inputValue == null || inputValue.trim().length() < 1)
			throw new ComponentException(this.input, 895);
		
		parsedPaths = DataSourceBrowserDialog.splitPath(inputValue, "");
		
		if (parsedPaths.length == 1 && parsedPaths[0].length() < 1)
			throw new ComponentException(this.input, 895);			
		
		if (parsedPaths != null)
		{
			if (this.newEntry)
			{
				PathNode parent = this.target;
				
				// For segments [a, b], child a is found or added under the target, then b under a.
				// Null and empty segments are skipped, so they add no levels.
				for (int i = 0; i < parsedPaths.length; ++i)
					if (parsedPaths[i] != null && parsedPaths[i].length() > 0)
					{
						if (parent.getChild(parsedPaths[i]) == null)
							parent.addChild(parsedPaths[i]);

						parent = parent.getChild(parsedPaths[i]);
					}				
			}
			else
			{
				if (parsedPaths.length > 1)
					throw new ComponentException(this.input, 910);
				
				this.target.setName(parsedPaths[0]);
			}
		}
	}

	/**
	 * Gets the fully-entered and validated path, or null if the dialog was canceled
	 */
	String [] getResult()
	{
		// The parsed segments are returned only when the dialog was not canceled.
		return this.wasCanceled() ? null : this.parsedPaths;
	}
}
