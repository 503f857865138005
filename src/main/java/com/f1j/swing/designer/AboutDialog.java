package com.f1j.swing.designer;

import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Shows the Designer's name and icon, and the Java version it runs on.
 */
class AboutDialog extends Dialog {

    public static final long serialVersionUID = 1L;

    AboutDialog(Designer designer) {
        super(designer, null, designer.resources, designer.getAppTitle(), true);
        Container panel = getContentPane();
        GridBagHelper h = getGridHelper();
        JLabel name = new JLabel(designer.getAppTitle(), designer.icon, JLabel.LEFT);
        // Read from the running VM; a property that is not set shows as "null".
        JLabel java = new JLabel(System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        h.addToLayout(this, panel, name, 0, 0, 1, 1, 1, 0, 0, 0, new Insets(15, 15, 5, 15), GridBagConstraints.NONE, GridBagConstraints.WEST);
        h.addToLayout(this, panel, java, 0, 1, 1, 1, 1, 0, 0, 0, new Insets(0, 15, 10, 15), GridBagConstraints.NONE, GridBagConstraints.WEST);
        h.addToLayout(this, panel, okButton, 0, 2, 1, 1, 0, 0, 0, 0, new Insets(5, 15, 15, 15), GridBagConstraints.NONE, GridBagConstraints.CENTER);
    }
}
