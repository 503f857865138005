/*
 * Builds a non-floating rollover toolbar from a resource command table. createToolBar loads the
 * table for an index, then populateToolBar reads its entries in order. It adds a button, a combo
 * box or a separator for each entry kind it knows and skips the rest. Buttons whose icon cannot be
 * loaded use a shared default icon.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.calnodor.util.CommandTable;
import com.calnodor.util.Group;
import com.calnodor.util.Marker;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;

public class ToolBarBuilder extends Obj implements Marker {
	protected CommandTable commandTable;
	protected Resources resources;
	protected TextBuffer pending = new TextBuffer();
	protected ImageIcon defaultIcon;

	public ToolBarBuilder(Group group) {
		this.resources = Resources.forGroup(group);

		this.defaultIcon = new ImageIcon(IconLoader.loadImage(resources, 678));
	}

	public UpdatableToolBar createToolBar(ActionHandler handler, int index) {
		this.commandTable = this.resources.getCommandTable(index);

		verify(this.commandTable.load(this.resources));

		UpdatableToolBar toolBar = new UpdatableToolBar();

		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
		setRollover(true, toolBar);

		toolBar.setFloatable(false);

		toolBar.updater = handler;

		populateToolBar(toolBar, handler);

		return toolBar;
	}

	/**
	 * Reads from commandTable's current position, so it depends on createToolBar having loaded the
	 * table. Kind 1 gives a toggle button when flags & 2 is set and a plain button otherwise. Kind
	 * 5 gives a combo box, editable when flags & 1 is set. Kind 4 gives a separator.
	 */
	public void populateToolBar(UpdatableToolBar toolBar, ActionHandler handler) {
		ImageIcon icon;
		AbstractButton button;
		ToolComboBox comboBox;

		while (this.commandTable.next()) {
			switch (this.commandTable.kind) {
				case 1:

					icon = IconLoader.loadIcon(this.resources,this.commandTable.commandId);

					if (icon == null) {
						icon = defaultIcon;
					}

					if ((this.commandTable.flags & 2) != 0) {
						button = new ToolToggleButton(
							toolBar,
							handler,
							this.commandTable.commandId,
							this.commandTable.text,
							icon
						);
					} else {
						button = new ToolButton(
							toolBar,
							handler,
							this.commandTable.commandId,
							this.commandTable.text,
							icon
						);
					}

					// Tight margins keep the buttons compact, and turning off request-focus stops
					// a click from taking focus.
					button.setMargin(new Insets(1,1,1,1));
					button.setRequestFocusEnabled(false);

					toolBar.add(button);

					break;

				case 5:

					comboBox = new ToolComboBox(
						handler,
						this.commandTable.commandId,
						this.commandTable.text
					);

					comboBox.setRequestFocusEnabled(false);

					if ((this.commandTable.flags & 1) != 0) {
						comboBox.setEditable(true);
					}

					toolBar.add(comboBox);

					break;

				case 4:
					toolBar.addSeparator();

					break;
			}
		}
	}

	/**
	 * Calls setRollover through reflection and ignores any failure, so the toolbar is still built
	 * when that method cannot be found or invoked.
	 */
	public void setRollover(boolean value, JToolBar toolBar) {
		try
		{
			Method m = (toolBarClass == null
				? (toolBarClass = classForName("javax.swing.JToolBar"))
				: toolBarClass).getMethod("setRollover", new Class[] {Boolean.TYPE});
			m.invoke(toolBar, new Object[] {new Boolean(value)});
		}
		catch (Throwable e) {}
	}
	static Class toolBarClass;
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
