/*
 * Declares what a dialog must expose for shared code to fill and wire it: its content pane, a
 * listener, OK, Cancel and Apply buttons, a factory for custom controls described by ControlInfo,
 * plus title, font, insets, group and adapter.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.swing.DimensionProvider;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Group;

import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.util.EventListener;

import javax.swing.JComponent;

/**
 * A dialog that supplies its content pane, standard buttons
 * and custom controls.
 */
public interface OptionsDialog extends DimensionProvider
  {
	public EventListener getListener();

	public Container getContentPane();

	public void setTitle(String keyValue);

	public JComponent createCustomControl(ControlInfo control);

	public JComponent getOkButton();

	public JComponent getCancelButton();

	public JComponent getApplyButton();

	public Adapter getAdapter();

	public Group getGroup();

	public Font getFont();

	public void setInsets(Insets insets);

  }
