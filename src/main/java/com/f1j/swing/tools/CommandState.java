package com.f1j.swing.tools;

import javax.swing.Icon;

/**
 * The state of one command as a window reports it: whether it is enabled, checked and visible,
 * its text (or its alternative texts) and selected choice. It is read from and written back to
 * the ToolSpec of the tool or menu item being updated.
 */
public class CommandState
	{
	public int id;
	public boolean enabled;
	public boolean checked;
	public boolean visible;
	public String text;
	public String[] texts;
	public int selectedIndex;
	public Icon icon;

	public CommandState(ToolSpec spec)
		{
		// enabled comes from selectable, visible from defaultSelected and selectedIndex from
		// position.
		id = spec.kind;
		enabled = spec.selectable;
		checked = spec.checked;
		visible = spec.defaultSelected;
		text = spec.text;
		texts = spec.choices;
		selectedIndex = spec.position;
		icon = spec.icon;
		}

	/** Writes the state back to the spec. */
	public void copyTo(ToolSpec spec)
		{
		// id is not written back; spec.kind keeps its value.
		spec.selectable = enabled;
		spec.checked = checked;
		spec.defaultSelected = visible;
		spec.text = text;
		spec.choices = texts;
		spec.position = selectedIndex;
		spec.icon = icon;
		}
	}
