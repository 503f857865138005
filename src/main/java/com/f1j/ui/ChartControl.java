/*
 * Declares a chart panel control with a view scale, a wizard launcher, removal and an input query.
 */
package com.f1j.ui;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public interface ChartControl extends PanelControl {
    boolean isFirstWizard();

    void launchWizard(Obj obj);

    void remove();

    void setViewScale(int scale) throws F1Exception;

    boolean wantsUserInput();
}
