/*
 * Non-modal window that shows coded messages as text. appendMessage adds one entry to a shared
 * buffer, and setMessages rebuilds the buffer from a vector. Both then call refreshLog, which
 * copies the buffer into the text area on the event-dispatch thread. The window's bounds are saved
 * to the designer settings when it is closed by its button or by the window frame, and reused when
 * the next one opens. Disposing tells the owner to forget the dialog.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.TextControl;
import com.calnodor.util.CodeMessage;
import com.calnodor.util.RscBase;
import com.calnodor.util.Resources;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *  This class is the dialog window that displays the messages in the event log.
 *
 *
 */
class WindowListDialog extends JDialog implements ActionListener, WindowListener {

    //======================================================================
    //              INSTANCE DECLARATIONS
    //======================================================================

    private TextControl logArea;
    private JButton clearButton;
    private JButton closeButton;
    private Designer owner;
    /**
     * Full log text, and the only source refreshLog copies into the text area.
     */
    private StringBuffer messageText = new StringBuffer();
    /**
     * Scratch buffer reused for each appended entry and cleared before each use.
     */
    private StringBuffer lineText = new StringBuffer();

    //======================================================================
    //              PUBLIC METHODS
    //======================================================================

    /** Initialize a WindowListDialog. */

    public WindowListDialog(Designer owner) {
        // Title from resource 249; false makes the dialog non-modal.
        super(owner, owner.getString(249), false);
        this.owner = owner;
        Container content = this.getContentPane();

        logArea = new TextControl(8, 40);
        logArea.getTextArea().setEditable(false);
        content.add("Center", logArea);

        JPanel buttonBar = new JPanel();
        closeButton = createButton(buttonBar, owner.getString(251));
        closeButton.setMnemonic(owner.resources.getMnemonicChar(251));

        clearButton = createButton(buttonBar, owner.getString(250));
        clearButton.setMnemonic(owner.resources.getMnemonicChar(250));
        content.add("South", buttonBar);

        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // use saved bounds for initialization, but only on case of valid settings
        Rectangle bnds = Designer.getSettings().getMessagesBounds();
        // A width of 0 means no bounds were saved. In that case a 400x300 window is centered on
        // the designer, with each coordinate clamped at 0: a designer at (0,0) sized 1000x800
        // gives (300,250).
        if (bnds.width == 0) {
            Rectangle r = owner.getBounds();
            setBounds(Math.max(r.x + r.width / 2 - 200, 0), Math.max(r.y + r.height / 2 - 150, 0), 400, 300);
        } else {
            setBounds(bnds);
        }
        this.addWindowListener(this);
    }

    JButton createButton(Container c, String title) {
        JButton b = new JButton(title);
        b.addActionListener(this);
        // A JPanel's default flow layout ignores the name, so the buttons appear in the order
        // added: close, then clear.
        c.add("East", b);
        return b;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton) {
            // The bounds are saved here because dispose alone does not fire windowClosing.
            Designer.getSettings().setMessagesBounds(getBounds());
            this.dispose();
        } else if (e.getSource() == clearButton) {
            clearLog();
        }
    }

    public void appendMessage(CodeMessage errorMessage) {
        // lineText is cleared, filled with one entry and a newline, then appended to messageText,
        // so earlier messages stay.
        lineText.setLength(0);
        appendEntry(lineText, errorMessage);
        lineText.append('\n');
        messageText.append(lineText);
        refreshLog();
    }

    public void show() {
        super.show();
        // Paints immediately after showing instead of waiting for a queued repaint.
        repaintNow();
    }

    public void repaintNow() {
        Graphics g = getGraphics();
        // getGraphics returns null while the window is not displayable, and then nothing is
        // painted.
        if (g != null)
            this.paintAll(g);
    }

    protected void refreshLog() {
        Runnable doRefresh = new Runnable() {

            public void run() {                
                getLogArea(WindowListDialog.this).setText(getMessageText(WindowListDialog.this).toString());
                repaintNow();
            }
        };

        // Runs inline when already on the event-dispatch thread and is queued there otherwise,
        // because Swing components must be changed on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            doRefresh.run();
        } else {
            SwingUtilities.invokeLater(doRefresh);
        }
    }

    /** Set the messages and display them. */

    public void setMessages(Vector em) {
        // Replaces the whole log. A null vector leaves it empty.
        messageText.setLength(0);
        int i;
        if (em != null) {
            for (i = 0; i < em.size(); i++) {
                appendEntry(messageText, (CodeMessage) em.elementAt(i));
                messageText.append('\n');
            }
        }
        refreshLog();
    }

    public void dispose() {
        super.dispose();
        // Tells the owner only after disposing, and only if an owner is set.
        if (owner != null)
            owner.clearWindowListDialog();
    }

    //======================================================================
    //              PRIVATE METHODS
    //======================================================================

    /** Append an entry into the buffer. */

    private void appendEntry(StringBuffer sb, CodeMessage em) {
        RscBase tables;
        // The group lock is held only while the resource tables are fetched, and the finally block
        // releases it even if the fetch throws.
        owner.getGroup().getLock();
        try {
            tables = Resources.getResources(owner.getGroup());
        } finally {
            owner.getGroup().releaseLock();
        }

        sb.append('[');
        // The message code indexes errorCodes to find the resource text shown in brackets.
        String code = tables.getResourceText(CodeMessage.errorCodes[em.getCode()]);
        sb.append(code);
        sb.append(']');
        sb.append(' ');

        // Code 0 gets label 252, a colon and the message, then a line of equals signs. Code 1 gets
        // label 253 joined directly to the message. Any other code gets the message alone, so code
        // 2 with text x yields the bracketed code text, a space, then x.
        if (em.getCode() == 0) {
            sb.append(owner.getString(252));
            sb.append(':');
            sb.append(' ');
            sb.append(em.getMessage());

            sb.append("\n==========================");
        } else if (em.getCode() == 1) {
            sb.append(owner.getString(253));
            sb.append(em.getMessage());
        } else {
            sb.append(em.getMessage());
        }
    }

    /** Clear the log messages. */

    private void clearLog() {
        // Also clears the active frame's messages when a frame is active.
        messageText.setLength(0);
        logArea.setText("");
        BookInternalFrame frame = owner.getActiveFrame();
        if (frame != null)
            frame.clearMessages();
        refreshLog();
    }

    public void windowActivated(WindowEvent windowEvent) {
    }

    public void windowClosed(WindowEvent windowEvent) {
    }

    public void windowClosing(WindowEvent windowEvent) {
        // Records the bounds when the frame's close control is used; DISPOSE_ON_CLOSE then
        // disposes the window.
        Designer.getSettings().setMessagesBounds(getBounds());
    }

    public void windowDeactivated(WindowEvent windowEvent) {
    }

    public void windowDeiconified(WindowEvent windowEvent) {
    }

    public void windowIconified(WindowEvent windowEvent) {
    }

    public void windowOpened(WindowEvent windowEvent) {
    }

    //======================================================================
    //              ACCESS METHODS
    //======================================================================

    static StringBuffer getMessageText(WindowListDialog win) {
        // Static accessors through which the refresh runnable reads the buffer and text area.
        return win.messageText;
    }

    static TextControl getLogArea(WindowListDialog win) {
        return win.logArea;
    }
}
