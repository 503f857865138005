/*
 * A toolbar toggle button wired like the push button: each action event goes to
 * ActionHandler.handleCommand(index, 0, this). Disabled and disabled-selected icons are derived
 * lazily by IconLoader and dropped when a different icon is set. When hidden it reports a 0 by 0
 * preferred size; when shown, the UpdatableToolBar sizer decides the size if one is present.
 */
package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class ToolToggleButton
	extends JToggleButton
	implements ActionListener
	{
	//	FIELDS

	public UpdatableToolBar		sizer;		// $JL-SER$
	public int				index;
	public ActionHandler	listener;	// $JL-SER$

	Icon				  	disabledIcon;
	Icon				  	disabledSelectedIcon;

	//	CONSTRUCTOR

	public ToolToggleButton(UpdatableToolBar sizer, ActionHandler listener, int index,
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
		if (listener != null)
			listener.handleCommand(index, 0, this);
		}

	public Icon getDisabledIcon()
		{
		Icon icon;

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
		// Compared by identity: passing the same Icon object again keeps the cached disabled
		// icons.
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
		// The plain Swing size, bypassing the sizer override in getPreferredSize.
		return super.getPreferredSize();
		}
	}
