/*
 * Declares a lightweight panel that exposes its adapter and its view.
 */
package com.f1j.ui;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.View;

public interface PanelControl extends LightWeightComponent {
    Adapter getAdapter();

    View getView();
}
