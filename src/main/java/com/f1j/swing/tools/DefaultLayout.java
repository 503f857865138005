package com.f1j.swing.tools;

import com.f1j.swing.GridBagHelper;

import java.awt.Container;
import java.awt.Insets;
import java.util.EventListener;

/**
 * The grid bag helper that dialogs and panels lay out their controls with.
 */
public class DefaultLayout extends GridBagHelper {

    public void addComponent(EventListener listener, Container parent, java.awt.Component c,
                             int gridx, int gridy, int gridwidth, int gridheight,
                             int weightx, int weighty, int ipadx, int ipady, Insets insets,
                             int fill, int anchor) {
        addToLayout(listener, parent, c, gridx, gridy, gridwidth, gridheight, weightx, weighty,
                ipadx, ipady, insets, fill, anchor);
    }

    public void removeComponent(EventListener listener, Container parent, java.awt.Component c) {
        removeFromLayout(listener, parent, c);
    }
}
