/*
 * An AWT event tied to one Adapter, posted by Environment to request a repaint.
 */
package com.f1j.awt;

import java.awt.AWTEvent;

public class AdapterEvent extends AWTEvent
{
	public static final long serialVersionUID = 1L;

	transient Adapter adapter;

	AdapterEvent(java.awt.Component target, Adapter adapter)
	{
		super(target, 14344);
		this.adapter = adapter;
	}
}
