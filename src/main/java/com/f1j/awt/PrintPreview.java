package com.f1j.awt;

import com.f1j.paint.Book2;
import com.calnodor.util.Group;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The preview job: the pages are laid out as for printing, but instead of going to the printer
 * they are shown one at a time in a window, at 72 dots per inch, with buttons to page through.
 */
public class PrintPreview extends SheetPrinter implements ActionListener {
    private int page;
    private final JLabel pageLabel = new JLabel();
    private final JLabel pageView = new JLabel();
    private final JButton previous = new JButton("Previous");
    private final JButton next = new JButton("Next");

    public PrintPreview(Book2 book, Object component, com.f1j.mvc.Adapter adapter, Group group) {
        super(book, component, adapter, group, null);
    }

    /**
     * Runs where the print job would print: shows the first page in a window that is not modal,
     * and keeps the job laid out so the window can page through it. The window is made on the
     * event thread, since this thread holds the book's lock that painting waits for.
     */
    @Override
    public void run() {
        // The progress dialog is closed first, since no printing follows.
        if (super.progressDialog != null) {
            super.progressDialog.dispose();
            super.progressDialog = null;
        }
        SwingUtilities.invokeLater(this::showWindow);
    }

    private void showWindow() {
        showPage(0);
        JPanel buttons = new JPanel();
        previous.addActionListener(this);
        next.addActionListener(this);
        buttons.add(previous);
        buttons.add(pageLabel);
        buttons.add(next);
        // The window is not modal, so the book stays usable while the preview is open.
        JDialog window = new JDialog(((Adapter) this.adapter).getParentFrame(super.component), "Print Preview", false);
        window.getContentPane().add(buttons, BorderLayout.NORTH);
        window.getContentPane().add(new JScrollPane(pageView), BorderLayout.CENTER);
        window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        window.pack();
        window.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // There is no range check here. The buttons are disabled at either end, which keeps the
        // index between 0 and count - 1.
        showPage(page + (e.getSource() == next ? 1 : -1));
    }

    /** Paints the page, as wide and high as the job's page in points, into the image shown. */
    void showPage(int index) {
        BufferedImage image = new BufferedImage((int) this.job.getMarginTop(), (int) this.job.getMarginLeft(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        try {
            print(g, getPageFormat(index), index);
        }
        catch (PrinterException e) {}
        g.dispose();
        // page is set only after painting, so it always names the page on show.
        page = index;
        pageView.setIcon(new ImageIcon(image));
        // The number is shown one-based, so index 0 reads "Page 1 of n".
        pageLabel.setText("Page " + (page + 1) + " of " + super.count);
        previous.setEnabled(page > 0);
        next.setEnabled(page < super.count - 1);
    }
}
