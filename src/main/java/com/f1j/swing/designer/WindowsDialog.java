package com.f1j.swing.designer;

import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the Designer's workbook windows; OK activates the selected one.
 */
class WindowsDialog extends Dialog {

    public static final long serialVersionUID = 1L;

    private Designer designer;
    private JList list;

    WindowsDialog(Designer designer) {
        super(designer, null, designer.resources, designer.getAppTitle(), true);
        this.designer = designer;
        DefaultListModel model = new DefaultListModel();
        // A list index matches a frame index only while no window opens or closes.
        for (int i = 0, n = designer.getFrameCount(); i < n; i++) {
            model.addElement(designer.getFrame(i).getTitle());
        }
        list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(8);
        if (model.size() > 0) {
            // The first window is preselected so OK works right away.
            list.setSelectedIndex(0);
        }
        Container panel = getContentPane();
        GridBagHelper h = getGridHelper();
        h.addToLayout(this, panel, new JScrollPane(list), 0, 0, 1, 2, 1, 1, 0, 0, new Insets(10, 10, 10, 5), GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST);
        h.addToLayout(this, panel, okButton, 1, 0, 1, 1, 0, 0, 0, 0, new Insets(10, 5, 5, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        h.addToLayout(this, panel, cancelButton, 1, 1, 1, 1, 0, 0, 0, 0, new Insets(0, 5, 10, 10), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    /** Brings the selected window to the front, restoring it when it is minimized. */
    public boolean onOk() throws Throwable {
        int i = list.getSelectedIndex();
        // Skips an index past a frame that has since closed.
        if (i >= 0 && i < designer.getFrameCount()) {
            BookInternalFrame frame = designer.getFrame(i);
            if (frame.isIcon()) {
                // A minimized window is restored before it is selected. setSelected may throw
                // PropertyVetoException, which propagates.
                frame.setIcon(false);
            }
            frame.setSelected(true);
        }
        // The dialog closes even when nothing was selected.
        return true;
    }
}
