/*
 * A toolbar push button that forwards each click to an ActionHandler as handleCommand(index, 0,
 * this), so one handler can tell many buttons apart by index. Disabled and disabled-selected icons
 * are built lazily from the current icon through IconLoader and cached until setIcon installs a
 * different icon. Preferred size comes from the shared UpdatableToolBar when one is set, and
 * basePreferredSize exposes the plain Swing measurement that the override hides.
 */
package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class ToolButton
	extends JButton
	implements ActionListener
	{
	//	FIELDS

	public UpdatableToolBar	sizer;		// $JL-SER$
	public int			index;
	public ActionHandler listener;		// $JL-SER$

	Icon			  	disabledIcon;
	Icon			  	disabledSelectedIcon;

	//	CONSTRUCTOR

	public ToolButton(UpdatableToolBar sizer, ActionHandler listener, int index,
					  String toolTip, Icon icon)
		{
		this.sizer 		= sizer;
		this.listener 	= listener;
		this.index 		= index;

		setToolTipText(toolTip);
		setIcon(icon);
		addActionListener(this);
		}

	//	IMPLEMENTING ACTIONLISTENER

	public void actionPerformed(ActionEvent evt)
		{
		// With no handler attached the click is simply ignored.
		if (listener != null)
			listener.handleCommand(index, 0, this);
		}

	public Icon getDisabledIcon()
		{
		Icon icon;

		// Built on first request and reused after that; setIcon clears it whenever the icon
		// changes.
		if (disabledIcon == null)
			{
			disabledIcon = icon = IconLoader.createDisabledIcon(this);
			}
		else
			{
			icon = disabledIcon;
			}

		return icon;
		}

	public Icon getDisabledSelectedIcon()
		{
		Icon icon;

		if (disabledSelectedIcon == null)
			{
			disabledSelectedIcon = icon = IconLoader.createDisabledSelectedIcon(this);
			}
		else
			{
			icon = disabledSelectedIcon;
			}

		return icon;
		}

	public void setIcon(Icon icon)
		{
		if (icon != getIcon())
			{
			disabledSelectedIcon = null;
			disabledIcon = null;

			super.setIcon(icon);
			}
		}

	public Dimension getPreferredSize()
		{
		if (isVisible())
			{
			return (sizer == null) ? super.getPreferredSize() : sizer.getMaxButtonSize(this);
			}
		else
			{
			return new Dimension(0, 0);
			}
		}

	public Dimension basePreferredSize()
		{
		return super.getPreferredSize();
		}
	}
