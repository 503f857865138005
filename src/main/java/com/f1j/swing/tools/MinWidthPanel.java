/*
 * Panel whose minimum and preferred widths never fall below minWidth, raising the width of the
 * size its superclass computes in place. getTarget returns the container set through setTarget, or
 * the panel itself when none is set.
 */
package com.f1j.swing.tools;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JPanel;

public class MinWidthPanel extends JPanel implements PanelHolder {
	private int minWidth = 0;

	private Container target;

	public MinWidthPanel() {}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public Dimension computeSize(Dimension size) {
		if (minWidth > size.width) {
			size.width = minWidth;
		}

		return size;
	}

	public Dimension getMinimumSize() {
		return computeSize(super.getMinimumSize());
	}

	public Dimension getPreferredSize() {
		return computeSize(super.getPreferredSize());
	}

	public Container getTarget() {
		return target == null? (Container)this : target;
	}

	public void setTarget(Container target) {
		this.target = target;
	}
}
