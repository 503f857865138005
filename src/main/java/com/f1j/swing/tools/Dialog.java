package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.Edit;
import com.f1j.stdgui.Resources;
import com.f1j.swing.CompactButton;
import com.f1j.swing.ComponentSizer;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * A dialog laid out from its resource description (a DialogBuilder reads it). On first show it
 * builds its controls, lets the subclass pick them up (createControls) and fill them
 * (loadValues); OK or Apply write them back (applyValues).
 */
public class Dialog extends com.f1j.swing.Dialog implements OptionsDialog, javax.swing.event.ListSelectionListener, javax.swing.event.ChangeListener {

	public static final long serialVersionUID = 1L;

	protected transient Group group;
	protected int dialogId;
	protected int variant;
	/** The dialog's controls, as its description built them. */
	protected transient DialogBuilder controls;

	private CompactButton applyButton;
	private boolean initialized;
	private boolean modified;
	private int waitCount;
	private Cursor savedCursor;
	private Edit pendingEdit;

	public Dialog(Component c, Adapter adapter, Resources resources, boolean modal, int dialogId, int variant) {
		this(c, adapter, null, resources, modal, dialogId, variant);
	}

	public Dialog(Component c, Adapter adapter, Group group, Resources resources, boolean modal, int dialogId, int variant) {
		super(c, adapter, resources, null, modal);
		this.group = group;
		this.dialogId = dialogId;
		this.variant = variant;
		// Apply starts disabled; setModified enables it.
		applyButton = new CompactButton("Apply");
		applyButton.setEnabled(false);
	}

	//------------------------------------------------------------------ life cycle

	/**
	 * Builds the controls from the description and lets the subclass pick them up.
	 */
	protected void initialize() {
		// The controls are built before createControls so that subclasses can fetch them. Then
		// initControls, addControls and initButtons run, in that order.
		controls = new DialogBuilder(this, dialogId, variant);
		controls.layout();
		createControls();
		initControls();
		addControls();
		initButtons();
	}

	/** Subclasses set up the dialog's buttons here. */
	protected void initButtons() {
	}

	/** Subclasses fetch their controls here. */
	protected void createControls() {
	}

	/** Enables a path field together with the button that browses for it. */
	public static void setPathControlsEnabled(JTextField field, javax.swing.JButton browse, boolean enabled) {
		field.setEnabled(enabled);
		browse.setEnabled(enabled);
	}

	/** Subclasses set up their controls here, after createControls. */
	protected void initControls() {
	}

	/** Subclasses add controls of their own making here. */
	protected void addControls() {
	}

	/** Adds a control to the dialog's listeners as the layout's controls are. */
	protected void addControl(JComponent c) {
		if (c instanceof javax.swing.AbstractButton) {
			((javax.swing.AbstractButton) c).addActionListener(this);
		} else if (c instanceof javax.swing.JTabbedPane) {
			((javax.swing.JTabbedPane) c).addChangeListener(this);
		}
	}

	/** Subclasses fill their controls here. */
	protected void loadValues() throws Throwable {
	}

	/** Subclasses write their controls' values back here. */
	protected void applyValues() throws Throwable {
	}

	/**
	 * Fills the controls again from the model.
	 */
	protected void resetControls() {
		try {
			loadValues();
		} catch (Throwable t) {
			handleError(t);
		}
		// The dialog is marked unchanged even when loading failed.
		setModified(false);
	}

	protected void reset() {
		resetControls();
	}

	/** Builds the controls now rather than when the dialog is first shown. */
	protected void initDialog() {
		if (!initialized) {
			// Set before initialize, so the controls are built at most once.
			initialized = true;
			initialize();
		}
	}

	public void show() {
		// Only a dialog that is not displayable is built, loaded, packed and placed. dispose makes
		// it undisplayable again, so each reopening after a close reloads the values.
		if (!isDisplayable()) {
			initDialog();
			// The values are loaded before pack, so the size fits the loaded contents.
			resetControls();
			pack();
			setLocationRelativeTo(getOwner());
			JComponent focus = getFocusComponent();
			if (focus != null) {
				focus.requestFocus();
			}
		}
		super.show();
	}

	/** The control that has the focus when the dialog opens; the first one unless a subclass says. */
	protected JComponent getInitialFocus() {
		return controls == null ? null : controls.getFocusComponent();
	}

	protected JComponent getFocusComponent() {
		return getInitialFocus();
	}

	/**
	 * Writes the values back; false when that failed, after showing why.
	 */
	protected boolean apply() {
		beginWait();
		try {
			// Values come first and the pending edit second. A throw from either keeps
			// pendingEdit, leaves the modified state unchanged and keeps the dialog open.
			applyValues();
			applyEdit(pendingEdit);
			pendingEdit = null;
			setModified(false);
			// The values were written, so the dialog no longer counts as canceled (wasCanceled).
			canceled = false;
			return true;
		} catch (Throwable t) {
			showError(t);
			return false;
		} finally {
			endWait();
		}
	}

	/** Applies and closes when that succeeded. */
	protected void tryClose() {
		// Closes only when apply succeeded; after a failure the dialog stays open, with the error
		// shown.
		if (apply()) {
			dispose();
		}
	}

	/** OK: applies and closes. */
	protected void submit() {
		tryClose();
	}

	/** Cancel: closes without applying. */
	protected void cancelDialog() {
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			submit();
		} else if (source == cancelButton) {
			cancelDialog();
		} else if (source == applyButton) {
			apply();
		} else {
			// Any other action source counts as a change to apply.
			setModified(true);
		}
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelDialog();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() instanceof JTextField) {
			pressDefaultButton();
			e.consume();
		}
	}

	public void focusGained(FocusEvent e) {
		handleFocusChange();
	}

	/** Called when a control of the dialog gains focus. */
	protected void handleFocusChange() {
	}

	public void changedUpdate(javax.swing.event.DocumentEvent e) {
		setModified(true);
	}

	/** A list's selection changed: the dialog has changes to apply. */
	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
		setModified(true);
	}

	/** A tab pane's selection changed; DialogBase switches pages here. */
	public void stateChanged(javax.swing.event.ChangeEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		cancelDialog();
	}

	//------------------------------------------------------------------ state

	public boolean isModified() {
		return modified;
	}

	/** Marks the dialog changed; the Apply button follows. */
	public void setModified(boolean modified) {
		this.modified = modified;
		applyButton.setEnabled(modified);
	}

	/** Shows the wait cursor until the matching endWait. */
	public void beginWait() {
		// Calls nest: only the first beginWait saves the cursor and only the matching last endWait
		// restores it. For two begins and two ends, the cursor is restored once.
		if (waitCount++ == 0) {
			savedCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void endWait() {
		// An endWait without a beginWait is ignored.
		if (waitCount > 0 && --waitCount == 0) {
			setCursor(savedCursor);
		}
	}

	/** Locks the model while the dialog reads or changes it. */
	public void beginUpdate() {
		// Every beginUpdate needs a matching endUpdate. Without an adapter both do nothing.
		if (adapter != null) {
			adapter.getLock();
		}
	}

	public void endUpdate() {
		if (adapter != null) {
			adapter.releaseLock();
		}
	}

	/** Whether the dialog may change the model; true unless a subclass says otherwise. */
	protected boolean canModify() {
		return true;
	}

	/** Whether apply() needs a model edit built first; DialogBase builds it with buildModel. */
	protected boolean needsModel() {
		return true;
	}

	/** Keeps an edit to be committed when the values have been applied. */
	protected void addEdit(Edit edit) {
		// Only the latest edit is kept; an earlier one not yet applied is replaced.
		pendingEdit = edit;
	}

	/**
	 * Takes the edit built for an apply once every value has been written; null is allowed.
	 * It goes to the undo history of the window that owns the dialog, when that keeps one.
	 */
	protected void applyEdit(Edit edit) throws F1Exception {
		// An edit is dropped when the owner is not an EditSink.
		if (edit != null && getOwner() instanceof com.f1j.mvc.EditSink) {
			((com.f1j.mvc.EditSink) getOwner()).onCommand(edit);
		}
	}

	//------------------------------------------------------------------ errors

	/** Shows an error to the user. */
	public void showError(Throwable t) {
		String text = t.getMessage();
		if (t instanceof ComponentException) {
			// The failing control gets the focus; the text is the cause's or the message id's.
			ComponentException ce = (ComponentException) t;
			if (ce.getComponent() != null) {
				ce.getComponent().requestFocus();
			}
			// A message id of -1 with no cause gives null text, so the exception's toString is
			// shown instead.
			text = ce.hasCause() ? ce.getThrowable().getLocalizedMessage() : ce.getRow() != -1 ? getString(ce.getRow()) : null;
		}
		JOptionPane.showMessageDialog(this, text == null ? t.toString() : text, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/** Shows a message to the user. */
	public void showMessage(String message) {
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	/** Presses the dialog's default button, or OK when it has none. */
	public void pressDefaultButton() {
		// The default button is pressed; when there is none, OK is.
		javax.swing.JButton b = getRootPane().getDefaultButton();
		(b != null ? b : okButton).doClick();
	}

	public void handleError(Throwable t) {
		showError(t);
	}

	public void reportError(Throwable t) {
		showError(t);
	}

	/**
	 * Refuses the text of a field: selects it and throws, so that apply stops.
	 */
	protected void rejectInput(JTextField field) throws ComponentException {
		field.selectAll();
		// Id -1 names no message, so showError shows the exception's toString unless it has a
		// cause.
		throw new ComponentException(field, -1);
	}

	//------------------------------------------------------------------ strings

	public String getString(int id) {
		return resources.getString(id);
	}

	public Resources getResources() {
		return resources;
	}

	//------------------------------------------------------------------ controls

	public JComponent getControl(int id) {
		// Null before the controls are built. The other getters need them built.
		return controls == null ? null : controls.getComponent(id);
	}

	public CompactButton getButton(int id) {
		return controls.getButton(id);
	}

	public TriStateCheckBox getCheckBox(int id) {
		return controls.getCheckBox(id);
	}

	public JCheckBox createCheckBox(int id) {
		return getCheckBox(id);
	}

	public JRadioButton getRadioButton(int id) {
		return controls.getRadioButton(id);
	}

	public JRadioButton createRadioButton(int id) {
		return getRadioButton(id);
	}

	public JTextField getTextField(int id) {
		return controls.getTextField(id);
	}

	public com.f1j.swing.CompactButton createButton(int id) {
		return getButton(id);
	}

	public JTextField createTextField(int id) {
		return getTextField(id);
	}

	public JComboBox getComboBox(int id) {
		return controls.getComboBox(id);
	}

	public LabelControl getLabelControl(int id) {
		return (LabelControl) controls.getComponent(id);
	}

	public LabelControl getLabel(int id) {
		return getLabelControl(id);
	}

	public BevelSeparator getSeparator(int id) {
		return controls.getImageView(id);
	}

	public TextControl getTextControl(int id) {
		return controls.getSpinner(id);
	}

	public SortedListPane getListPane(int id) {
		return controls.getListBox(id);
	}

	public JPanel getPanel(int id) {
		return controls.getPanel(id);
	}

	/** A font panel showing the controls the mask names. */
	public FontPanel createFontPanel(int visibilityMask) {
		return new FontPanel(this, visibilityMask);
	}

	/** A list of check boxes that shows the given number of rows. */
	public CheckBoxList createCheckBoxList(int visibleRows) {
		CheckBoxList list = new CheckBoxList();
		list.setVisibleRows(visibleRows);
		return list;
	}

	public DialogBuilder getLayoutHelper() {
		return controls;
	}

	/** The editor field of a combo box. */
	public static JTextComponent getEditorComponent(JComboBox comboBox) {
		// Assumes the editor uses a text component; any other editor throws ClassCastException.
		return (JTextComponent) comboBox.getEditor().getEditorComponent();
	}

	//------------------------------------------------------------------ OptionsDialog

	public EventListener getListener() {
		return this;
	}

	/** A custom control the description asks for; an empty panel unless a subclass makes one. */
	public JComponent createCustomControl(ControlInfo control) {
		return new JPanel();
	}

	public JComponent getOkButton() {
		return okButton;
	}

	public JComponent getCancelButton() {
		return cancelButton;
	}

	public JComponent getApplyButton() {
		return applyButton;
	}

	public com.f1j.awt.Adapter getAdapter() {
		return (com.f1j.awt.Adapter) adapter;
	}

	public Group getGroup() {
		// A group given to the constructor wins, otherwise the adapter's. The result is null when
		// there is neither.
		return group != null || adapter == null ? group : adapter.getGroup();
	}

	public void setInsets(Insets insets) {
		((JComponent) getContentPane()).setBorder(new EmptyBorder(insets));
	}

	public Dimension getPreferredDimension() {
		return ComponentSizer.getUnits(this, null);
	}
}
