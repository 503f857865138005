package com.f1j.swing.tools;

import com.f1j.swing.GridBagHelper;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JComboBox;

/**
 * The grid bag helper that dialogs and panels lay out their controls with. Besides buttons and
 * text fields it hands the dialog's listener to the other controls a description builds: combo
 * boxes, palettes and dials report actions, lists their selection, text areas their document.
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

    /**
     * True when a listener was attached here; any other control goes to GridBagHelper. Combo
     * boxes, palettes and dials need the listener to be an ActionListener.
     */
    protected boolean addListeners(EventListener listener, java.awt.Component c) {
        // Only the first matching type gets a listener, so each control gets one kind.
        if (c instanceof JComboBox) {
            ((JComboBox) c).addActionListener((ActionListener) listener);
        } else if (c instanceof SortedListPane) {
            ((SortedListPane) c).addSelectionListener(listener);
        } else if (c instanceof TextControl) {
            ((TextControl) c).addDocumentListener2(listener);
        } else if (c instanceof ColorPalettePanel) {
            ((ColorPalettePanel) c).addActionListener(c, (ActionListener) listener, null);
        } else if (c instanceof AngleDial) {
            ((AngleDial) c).addActionListener((ActionListener) listener);
        } else {
            return super.addListeners(listener, c);
        }
        return true;
    }

    /**
     * Must mirror addListeners type for type, so that removal takes off exactly what was added.
     */
    protected boolean removeListeners(EventListener listener, java.awt.Component c) {
        if (c instanceof JComboBox) {
            ((JComboBox) c).removeActionListener((ActionListener) listener);
        } else if (c instanceof SortedListPane) {
            ((SortedListPane) c).removeSelectionListener(listener);
        } else if (c instanceof TextControl) {
            ((TextControl) c).removeDocumentListener2(listener);
        } else if (c instanceof ColorPalettePanel) {
            ((ColorPalettePanel) c).removeActionListener((ActionListener) listener);
        } else if (c instanceof AngleDial) {
            ((AngleDial) c).removeActionListener((ActionListener) listener);
        } else {
            return super.removeListeners(listener, c);
        }
        return true;
    }
}
