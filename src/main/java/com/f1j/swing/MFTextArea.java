package com.f1j.swing;

import com.f1j.awt.MultiFontTextModel;

/**
 * The multi-font text engine used in Swing containers: the AWT text model, which keeps the font
 * runs, hosted in the Swing panel.
 */
public class MFTextArea extends MultiFontTextModel {

	public static final long serialVersionUID = 1L;

	public MFTextArea(com.f1j.mvc.Adapter adapter, int backgroundColor) {
		super(adapter, backgroundColor);
	}
}
