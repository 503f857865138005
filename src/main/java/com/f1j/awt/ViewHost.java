package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.ui.LightWeightComponent;

import java.awt.event.MouseEvent;

// Gives limited access to the component that hosts a view.

public interface ViewHost
{
	public View getView();

	public LightWeightComponent getThis();

	/**
	 * Lets the view hand a mouse event back to the host component's inherited handling.
	 */
	public void superProcessMouseEvent(MouseEvent e);
}
