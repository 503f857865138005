/*
 * Toolbar whose buttons, toggle buttons and combo boxes are brought up to date by an
 * ActionHandler. refresh fills a ToolSpec for each tool, lets the handler adjust it, then applies
 * only the properties that changed. It keeps one button size shared by every instance, reset when
 * the UI is updated. On first refresh it makes the root pane non-focusable.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.Method;

import javax.swing.JRootPane;
import javax.swing.JToolBar;

public class UpdatableToolBar extends JToolBar {
	public ActionHandler updater;

	private JRootPane focusRootPane = null;

	private static Dimension sharedSize = new Dimension(0, 0);

	/**
	 * Does nothing until updater is set. Tools are visited from last to first and one ToolSpec is
	 * reused, so every field is reset before each call. selectable defaults to false and maps to
	 * enabled; defaultSelected defaults to true and maps to visible; icon starts as the current
	 * icon.
	 */
	public void refresh() {
		if (this.updater != null) {

			disableRootFocus();

			ToolSpec spec = new ToolSpec();

			ToolButton button;

			ToolToggleButton toggleButton;

			ToolComboBox comboBox;

			Component component;

			for (int indx = this.getComponentCount(); indx-- > 0;) {
				component = this.getComponent(indx);

				if (component instanceof ToolButton) {
					button = (ToolButton) component;

					spec.kind = button.index;
					spec.text = null;
					spec.mnemonic = (char) 0;
					spec.choices = null;
					spec.selectable = false;
					spec.defaultSelected = true;
					spec.icon = button.getIcon();
					spec.position = 0;
					spec.checked = false;

					this.updater.updateTool(spec, button);

					if (spec.selectable != button.isEnabled()) {
						button.setEnabled(spec.selectable);
					}

					if (spec.defaultSelected != button.isVisible()) {
						button.setVisible(spec.defaultSelected);
					}

					// Compared by reference, so only a different Icon object triggers setIcon.
					if (spec.icon != button.getIcon()) {
						button.setIcon(spec.icon);
					}
				} else if (component instanceof ToolToggleButton) {
					toggleButton = (ToolToggleButton) component;

					spec.kind = toggleButton.index;
					spec.text = null;
					spec.mnemonic = (char) 0;
					spec.choices = null;
					spec.selectable = false;
					spec.defaultSelected = true;
					spec.icon = toggleButton.getIcon();
					spec.position = 0;
					spec.checked = false;

					this.updater.updateTool(spec, toggleButton);

					if (spec.selectable != toggleButton.isEnabled()) {
						toggleButton.setEnabled(spec.selectable);
					}

					if (spec.defaultSelected != toggleButton.isVisible()) {
						toggleButton.setVisible(spec.defaultSelected);
					}

					if (spec.icon != toggleButton.getIcon()) {
						toggleButton.setIcon(spec.icon);
					}

					if (spec.checked != toggleButton.isSelected()) {
						toggleButton.setSelected(spec.checked);
					}
				} else if (component instanceof ToolComboBox) {
					comboBox = (ToolComboBox) component;

					spec.kind = comboBox.actionCode;

					Object selected = comboBox.getSelectedItem();

					spec.text = (selected instanceof String) ? (String) selected : null;
					spec.mnemonic = (char) 0;
					spec.choices = null;
					spec.selectable = false;
					spec.defaultSelected = true;
					spec.icon = null;
					// position starts as the current selection, so a handler that leaves it alone
					// causes no reselection.
					spec.position = comboBox.getSelectedIndex();
					spec.checked = false;

					this.updater.updateTool(spec, comboBox);

					if (spec.selectable != comboBox.isEnabled()) {
						comboBox.setEnabled(spec.selectable);
					}

					if (spec.defaultSelected != comboBox.isVisible()) {
						comboBox.setVisible(spec.defaultSelected);
					}

					// -2: show spec.text in the editor instead of a list entry
					if (spec.position == -2) {
						// spec.text must be non-null here. The editor is rewritten only when its
						// text differs, after the list selection is cleared.
						if (!spec.text.equals((String) comboBox.getEditor().getItem())) {
							comboBox.selectIndex(-1);

							comboBox.getEditor().setItem(spec.text);
						}
					} else if (spec.position != comboBox.getSelectedIndex()) {
						comboBox.selectIndex(spec.position);
					}
				}
			}
		}
	}

	/**
	 * Returns the shared Dimension itself, holding the largest base preferred width and height of
	 * the buttons other than mainComponent. It is computed only while a side is zero, so later
	 * calls and other toolbars reuse it until updateUI clears it.
	 */
	Dimension getMaxButtonSize(Component mainComponent) {
		ToolButton toolButton;

		ToolToggleButton toggleButton;

		Component component;

		if ((sharedSize.height == 0) || (sharedSize.width == 0)) {
			Dimension dimension;

			for (int indx = this.getComponentCount(); indx-- > 0;) {
				component = this.getComponent(indx);

				if (component != mainComponent) {
					dimension = null;

					if (component instanceof ToolButton) {
						toolButton = (ToolButton) component;
						dimension = toolButton.basePreferredSize();
					} else if (component instanceof ToolToggleButton) {
						toggleButton = (ToolToggleButton) component;
						dimension = toggleButton.basePreferredSize();
					}

					if (dimension != null) {
						if (dimension.width > sharedSize.width) {
							sharedSize.width = dimension.width;
						}

						if (dimension.height > sharedSize.height) {
							sharedSize.height = dimension.height;
						}
					}
				}
			}
		}

		return sharedSize;
	}

	/**
	 * Clearing the shared size makes the next getMaxButtonSize measure again for the new look and
	 * feel.
	 */
	public void updateUI() {
		super.updateUI();

		if (UpdatableToolBar.sharedSize != null) {
			Dimension s = UpdatableToolBar.sharedSize;

			UpdatableToolBar.sharedSize.width = 0;
			s.height = 0;
		}
	}

	/**
	 * While no root pane exists, the lookup is retried on each refresh. Once a root pane is found
	 * it is not retried, even if the reflective setFocusable call fails, since all errors are
	 * ignored.
	 */
	private void disableRootFocus() {
		Class c;
		Class[] parms;
		Method m;
		try {
			if (focusRootPane == null) {
				focusRootPane = this.getRootPane();

				if (focusRootPane != null) {
					c = focusRootPane.getClass();


					parms = new Class[1];

					parms[0] = Boolean.TYPE;

					m = c.getMethod("setFocusable", parms);

					m.invoke(
						focusRootPane,
						new Object[] { new Boolean(false) }
					);
				}
			}
		} catch (Throwable e) {}
	}
}
