/*
 * Turns a range of resource rows into Swing menu bars and popup menus, and later refreshes their
 * items from a command handler. buildMenu and buildPopupMenu set the shared menuSource cursor and
 * accelerator map, then call populateMenu. populateMenu reads records one at a time and recurses
 * for each submenu on the same cursor until that submenu's end record. The static updateMenuItems
 * wraps per-item updateTool calls in prepareCommand and releaseCommand for the menu's depth,
 * copies the returned ToolSpec onto each item, then collapses redundant separators.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.calnodor.util.Group;
import com.calnodor.util.Marker;
import com.calnodor.util.Obj;
import com.calnodor.util.ResourceString;
import com.calnodor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Class used for creating menu bars and popup menus from
 * the menu specifications held in the resources.
 */
public class MenuBuilder extends Obj implements Marker
  {
// Fields

/** The source by which menu items are specified. */
	protected ResourceString menuSource;

/** The global resource kit. */
	protected Resources resources;

/** Default accelerator mapping. */
	protected KeyBinding acceleratorMap;

	protected TextBuffer menuState = new TextBuffer();

/** Default icon for icon-supporting menu bars. */
	protected ImageIcon defaultIcon;

// Private Fields

	private static Dimension separatorSize = null;
	/**
	 * Preferred size given to separators that updateMenuItems hides.
	 */
	private static final Dimension zeroSize = new Dimension(0, 0);


// Constructor

/**
 * Create a new menu builder.
 */
	public MenuBuilder(Group g)
	  {
		this.resources = Resources.getInstance(g);

		// IconLoader.loadImage substitutes a blank 16x16 image when resource 678 has no usable
		// bytes, so defaultIcon always wraps an image.
		defaultIcon = new ImageIcon(
		  IconLoader.loadImage(resources, 678));
	  }


// Public Methods


/**
 * Create a menu bar with this command handler, and using these
 * accelerators.
 */
	public ToolMenuBar buildMenu(ActionHandler commandHandler,
	  int rowStart, int rowEnd, KeyBinding accelerators)
	  {
		// The range and accelerator map live in fields that populateMenu reads while recursing, so
		// one build must finish before another starts on the same builder.
		menuSource = resources.getRange(rowStart, rowEnd);
		acceleratorMap = accelerators;
		verify(menuSource.validate());

		ToolMenuBar mb = new ToolMenuBar();
		// Top-level bar items get no icons, but every submenu is populated with icons on, because
		// the recursive call always passes true.
		populateMenu(mb, commandHandler, false);
		return mb;
	  }


/**
 * Create a popup menu with this command handler.
 */
	public MnemonicPopupMenu buildPopupMenu(ActionHandler commandHandler,
	  int rowStart, int rowEnd)
	  {
		menuSource = resources.getRange(rowStart, rowEnd);
		// Popup items are built without accelerators.
		acceleratorMap = null;
		verify(menuSource.validate());

		MnemonicPopupMenu pm = new MnemonicPopupMenu();
		pm.commandHandler = commandHandler;
		populateMenu(pm, commandHandler, true);
		return pm;
	  }


/**
 * Populate &lt;menu&gt; by iterating through the menu spec.
 * @param menu A menu created elsewhere.
 * @param commandHandler Used to create submenus and the items if any.
 * @param useIcons If true, load any available icons.
 */
	public void populateMenu(MenuContainer menu,
	  ActionHandler commandHandler, boolean useIcons)
	  {
		// Records whether any entry at this level received an icon, so the end record can give the
		// remaining items defaultIcon.
		boolean haveIcons = false;
		// If the records run out before an end record, the loop exits without the default-icon
		// fill.
		while (menuSource.readNext())
		  {
			switch (menuSource.kind)
			  {
			  case 0: // end of this menu
				// Example: with icons on, a submenu holding one single item and three counted
				// items sets haveIcons from the single item, and the three counted items, built
				// with a null icon, receive defaultIcon.
				if (haveIcons)
				  {
					int n = menu.getItemCount();
					while (n-- > 0)
					  {
						AbstractButton b = menu.getItem(n);
						if (b != null)
						  if (b.getIcon() == null)
							b.setIcon(defaultIcon);
					  }
				  }
				// Returning hands the shared cursor back to the caller, which continues with the
				// record after this submenu.
				return;

			  case 1: // single item
				{
					KeyStroke accel = acceleratorMap == null
					  ? null
					  : acceleratorMap.findKeyStroke(menuSource.code);

					// loadIcon always returns an ImageIcon, blank when the resource has none, so
					// with icons on every single item sets haveIcons.
					ImageIcon icon = useIcons
					  ? IconLoader.loadIcon(resources, menuSource.code)
					  : null;

					haveIcons |= icon != null;

					JMenuItem item;
					// Bit 2 takes precedence over bit 1: flags 3 gives a radio item, 1 a check
					// item and 0 a plain action item.
					if ((menuSource.flags & 2) != 0)
						item = new RadioMenuItem(commandHandler, menuSource.code,
						  0, menuSource.value, menuSource.marker,
						  menuSource.valueLines, accel, icon);

					else if ((menuSource.flags & 1) != 0)
						item = new CheckMenuItem(commandHandler, menuSource.code,
						  0, menuSource.value, menuSource.marker,
						  menuSource.valueLines, accel, icon);

					else
						item = new ActionMenuItem(commandHandler, menuSource.code,
						  0, menuSource.value, menuSource.marker,
						  menuSource.valueLines, accel, icon);

					menu.addItem(item);
				}
				break;

			  case 2: // submenu
				{
					Menu submenu = new Menu();
					submenu.commandHandler = commandHandler;
					// The record's code becomes the submenu's depth.
					submenu.depth = menuSource.code;
					submenu.setText(menuSource.value);
					submenu.setMnemonic(menuSource.marker);

					if (useIcons)
					  {
						Image icon =
						  IconLoader.loadImage(resources, menuSource.code);
						if (icon != null)
						  {
							haveIcons = true;
							submenu.setIcon(new ImageIcon(icon));
						  }
					  }

					// Consumes the submenu's records up to its end record before the submenu is
					// attached.
					populateMenu(submenu, commandHandler, true);
					menu.addMenu(submenu);
				}
				break;

			  case 3: // items counted by the command handler
				{
					JMenuItem item;
					// The handler decides the count. Each item carries index i from 0 to n-1 and
					// has no text, accelerator or icon, so updateTool must supply its text later.
					// Only bit 2 is honoured here, so a check flag yields a plain action item.
					int n = commandHandler.getMaxItems(menuSource.code);
					for (int i = 0; i < n; ++i)
					  {
						if ((menuSource.flags & 2) != 0)
							item = new RadioMenuItem(commandHandler, menuSource.code,
							  i, null, '\0', null, null, null);
						else
							item = new ActionMenuItem(commandHandler, menuSource.code,
							  i, null, '\0', null, null, null);
						menu.addItem(item);
					  }
				} break;

			  case 4: // separator
				{
					menu.addSeparator();
				} break;
			  }
		  }
	  }



/**
 * Update all items owned by the given menu
 * using information supplied by the given handler.
 * Remembers the separator size upon the first call.
 */
	public static void updateMenuItems(MenuContainer menu,
	  ActionHandler commandHandler)
	  {
		// prepareCommand here is paired with releaseCommand at the end, both for the same depth.
		if (commandHandler != null)
			commandHandler.prepareCommand(menu.getDepth());

		// With no handler, items are left as they are apart from the accelerator, which is reset
		// to the item's stored one.
		KeyBinding accelerators = commandHandler == null
		  ? null
		  : commandHandler.getKeyBinding();
		// A single ToolSpec is reused for every item, so each field is reset before each
		// updateTool call.
		ToolSpec spec = commandHandler == null ? null : new ToolSpec();
		int n = menu.getItemCount();

		while (n-- > 0)
		  {
			JMenuItem witem = menu.getItem(n);

			if (witem instanceof ActionMenuItem)
			  {
				ActionMenuItem item = (ActionMenuItem) witem;

				if (commandHandler != null)
				  {
					spec.kind = item.commandId;
					spec.text = item.text;
					spec.mnemonic = (char) item.getMnemonic();
					spec.choices = item.tags;
					// Defaults are disabled, visible and unchecked; the handler must set
					// selectable for the item to stay enabled.
					spec.selectable = false;
					spec.defaultSelected = true;
					spec.icon = item.getIcon();
					spec.position = item.index;
					spec.checked = false;

					commandHandler.updateTool(spec, item);

					item.setText(spec.text);
					item.setMnemonic(spec.mnemonic);
					item.setEnabled(spec.selectable);
					item.setVisible(spec.defaultSelected);
					item.setIcon(spec.icon);
				  }

				KeyStroke accel = accelerators == null
				  ? null
				  : accelerators.findKeyStroke(item.commandId);

				// A binding from the handler overrides the item's own accelerator; without a
				// match, the stored accelerator is put back.
				item.setAccelerator(accel == null
				  ? item.accelerator
				  : accel);
			  }
			else if (witem instanceof CheckMenuItem)
			  {
				CheckMenuItem item = (CheckMenuItem) witem;

				if (commandHandler != null)
				  {
					spec.kind = item.commandId;
					spec.text = item.text;
					spec.mnemonic = (char) item.getMnemonic();
					spec.choices = item.tags;
					spec.selectable = false;
					spec.defaultSelected = true;
					spec.icon = item.getIcon();
					spec.position = item.index;
					spec.checked = false;

					commandHandler.updateTool(spec, item);

					item.setText(spec.text);
					item.setMnemonic(spec.mnemonic);
					item.setEnabled(spec.selectable);
					item.setVisible(spec.defaultSelected);
					item.setIcon(spec.icon);
					item.setState(spec.checked);
				  }

				KeyStroke accel = accelerators == null
				  ? null
				  : accelerators.findKeyStroke(item.commandId);

				item.setAccelerator(accel == null
				  ? item.accelerator
				  : accel);
			  }
			else if (witem instanceof RadioMenuItem)
			  {
				RadioMenuItem item = (RadioMenuItem) witem;

				if (commandHandler != null)
				  {
					spec.kind = item.commandId;
					spec.text = item.text;
					spec.mnemonic = (char) item.getMnemonic();
					spec.choices = item.tags;
					spec.selectable = false;
					spec.defaultSelected = true;
					spec.icon = item.getIcon();
					spec.position = item.index;
					spec.checked = false;

					commandHandler.updateTool(spec, item);

					item.setText(spec.text);
					item.setMnemonic(spec.mnemonic);
					item.setEnabled(spec.selectable);
					item.setVisible(spec.defaultSelected);
					item.setIcon(spec.icon);
					item.setSelected(spec.checked);
				  }

				KeyStroke accel = accelerators == null
				  ? null
				  : accelerators.findKeyStroke(item.commandId);

				item.setAccelerator(accel == null
				  ? item.accelerator
				  : accel);
			  }
		  } /* for each item */

		// This second pass walks all menu components in display order; prev holds the last visible
		// non-separator or the last separator kept at full size.
		n = menu.getMenuComponentCount();
		JComponent prev = null;

		for (int i = 0; i < n; ++i)
		  {
			// Every menu component must be a JComponent, or this cast throws.
			JComponent z = (JComponent) menu.getMenuComponent(i);
			if (z instanceof JSeparator)
			  {
				// Captured once from the first separator ever seen and shared by all menus.
				if (separatorSize == null)
					separatorSize = z.getPreferredSize();

				// A separator keeps its size only after a visible non-separator. Example: for sep,
				// A, sep, sep, hidden B, sep, the first separator is zeroed (prev null), the one
				// after A is kept, and the next two are zeroed.
				if (prev != null && !(prev instanceof JSeparator))
				  {
					z.setPreferredSize(separatorSize);
					prev = z;
				  }
				else
					z.setPreferredSize(zeroSize);
			  }
			else
			  {
				if (z.isVisible())
					prev = z;
			  }
		  }

		// In that example prev ends on the kept separator after A, which trails every visible item
		// and is zeroed here.
		if (prev != null && prev instanceof JSeparator)
			prev.setPreferredSize(zeroSize);

		if (commandHandler != null)
			commandHandler.releaseCommand(menu.getDepth());
	  }


/**
 * Clear all item accelerators in the given menu.
 */
	static void clearAccelerators(MenuContainer menu)
	  {
		// Only ActionMenuItem instances lose their accelerator; other item types are left
		// unchanged.
		int n = menu.getItemCount();
		while (n-- > 0)
		  {
			JMenuItem witem = menu.getItem(n);
			if (witem instanceof ActionMenuItem)
			  {
				ActionMenuItem item = (ActionMenuItem) witem;
				item.setAccelerator(null);
			  }
		  }
	  }


  } // class MenuBuilder
