package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.swing.ComponentSizer;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Group;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog page laid out from its resource description, as a Dialog is. The controls are built
 * when the page is added to its dialog (createControls and initControls pick them up); the page's
 * values are loaded when it is first shown (loadValues, load, loadSettings) and written back when
 * its dialog applies it (storeValues, store, saveSettings).
 */
public class ComponentBase extends TabPage implements OptionsDialog, ActionListener, FocusListener, DocumentListener, KeyListener, javax.swing.event.ListSelectionListener {

	public static final long serialVersionUID = 1L;

	/** The dialog that holds the page; the same as dialog. */
	protected Dialog owner;

	/** The dialog that holds the page, for the controls that the page makes. */
	public Dialog context;

	/** The page's controls, as its description built them. */
	protected transient DialogBuilder controls;

	/**
	 * -1 means the page has no description; buildPage then builds nothing.
	 */
	private int firstId = -1;
	private int lastId = -1;
	private boolean built;

	public ComponentBase(Dialog owner) {
		// owner and context both hold the page's dialog.
		super(owner);
		this.owner = owner;
		this.context = owner;
	}

	public ComponentBase(Dialog owner, int firstId, int lastId) {
		this(owner);
		setPageIds(firstId, lastId);
	}

	/** Sets the resource ids of the page's description. */
	public void setPageIds(int firstId, int lastId) {
		this.firstId = firstId;
		this.lastId = lastId;
	}

	public void setResourceIds(int firstId, int lastId) {
		setPageIds(firstId, lastId);
	}

	public void setResourceRange(int firstId, int lastId) {
		setPageIds(firstId, lastId);
	}

	//------------------------------------------------------------------ life cycle

	public void addNotify() {
		super.addNotify();
		buildPage();
	}

	/**
	 * Builds the controls from the description once, then lets the subclass pick them up.
	 */
	protected void buildPage() {
		if (!built && firstId != -1) {
			// Set before building, so that a call made during the build does not start a second
			// one.
			built = true;
			controls = new DialogBuilder(this, firstId, lastId);
			controls.buildDialog(new Insets(0, 0, 0, 0));
			createControls();
			initControls();
			// Setting up the controls is no change to apply; a page not yet loaded stays unapplied.
			setPageChanged(false);
		}
	}

	/** Subclasses fetch their controls here. */
	protected void createControls() {
	}

	/** Subclasses set up their controls here. */
	protected void initControls() {
	}

	protected void loadValues() throws Throwable {
	}

	protected void load() throws Throwable {
	}

	protected void loadSettings() throws Throwable {
	}

	protected void storeValues() throws Throwable {
	}

	protected void store() throws Throwable {
	}

	protected void saveSettings() throws Throwable {
	}

	/**
	 * The order matters. The controls must exist before loading, and refreshActive runs before any
	 * load step. checkProtection runs even when loading throws, but the page is marked unchanged
	 * and its buttons updated only after a load that succeeded.
	 */
	protected void loadPage() throws Throwable {
		buildPage();
		refreshActive();
		try {
			loadValues();
			load();
			loadSettings();
		} finally {
			checkProtection();
		}
		setPageChanged(false);
		updateButtons();
	}

	/** Called before the page's values are loaded from the active book. */
	public void refreshActive() {
	}

	/** Called after the page's values are loaded, to match the book's protection. */
	public void checkProtection() {
	}

	/** Subclasses enable their buttons to match the page's values here. */
	protected void updateButtons() {
	}

	/**
	 * The store steps run before the page counts as applied. A throw from any of them skips the
	 * rest and super.applyChanges.
	 */
	public void applyChanges() throws Throwable {
		storeValues();
		store();
		saveSettings();
		super.applyChanges();
	}

	/**
	 * dispose drops owner. After cleanup, getString, showError, getGroup, getAdapter and the
	 * create methods that pass owner no longer have a dialog.
	 */
	protected void cleanup() {
		release();
		releaseResources();
		dispose();
		super.cleanup();
	}

	protected void release() {
	}

	protected void releaseResources() {
	}

	protected void dispose() {
		owner = null;
	}

	//------------------------------------------------------------------ events

	/** A control changed: the page has changes to apply. */
	public void actionPerformed(ActionEvent e) {
		fireChanged();
	}

	/** Marks the page changed or unchanged. */
	public void setModified(boolean modified) {
		setPageChanged(modified);
	}

	public void fireChanged() {
		setPageChanged(true);
	}

	/** Keys of the page's controls work as in the dialog (Escape cancels, Enter submits). */
	public void keyPressed(KeyEvent e) {
		// owner is null once the page is disposed, so keys are then ignored.
		if (owner != null) {
			owner.keyPressed(e);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

	public void insertUpdate(DocumentEvent e) {
		fireChanged();
	}

	public void removeUpdate(DocumentEvent e) {
		fireChanged();
	}

	public void changedUpdate(DocumentEvent e) {
		fireChanged();
	}

	/** A list's selection changed: the page has changes to apply. */
	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
		fireChanged();
	}

	//------------------------------------------------------------------ strings and errors

	public String getString(int id) {
		// Needs owner, so it works only before cleanup.
		return owner.getString(id);
	}

	public String getResourceString(int id) {
		return getString(id);
	}

	public void showError(Throwable t) {
		owner.showError(t);
	}

	public void handleException(Throwable t) {
		showError(t);
	}

	//------------------------------------------------------------------ controls

	public JComponent getControl(int id) {
		// controls is null until buildPage has run, so every control getter needs the page built.
		return controls.getComponent(id);
	}

	public com.f1j.swing.CompactButton getButton(int id) {
		return controls.getButton(id);
	}

	public com.f1j.swing.CompactButton createButton(int id) {
		return getButton(id);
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

	public JTextField createTextField(int id) {
		return getTextField(id);
	}

	public JComboBox getComboBox(int id) {
		return controls.getComboBox(id);
	}

	public JComboBox createComboBox(int id) {
		return getComboBox(id);
	}

	public LabelControl getLabelControl(int id) {
		return (LabelControl) controls.getComponent(id);
	}

	public LabelControl getLabel(int id) {
		return getLabelControl(id);
	}

	public LabelControl createLabelControl(int id) {
		return getLabelControl(id);
	}

	public TextControl getTextControl(int id) {
		return controls.getSpinner(id);
	}

	public TextControl createTextControl(int id) {
		return getTextControl(id);
	}

	public SortedListPane getListPane(int id) {
		return controls.getListBox(id);
	}

	public SortedListPane getSortedList(int id) {
		return getListPane(id);
	}

	public JPanel getPanel(int id) {
		return controls.getPanel(id);
	}

	public JPanel createPanel(int id) {
		return getPanel(id);
	}

	public LabeledLinePanel createLabeledLinePanel(int id) {
		return controls.getTreeView(id);
	}

	public ColorPalettePanel getColorPanel(int id) {
		return controls.getEditField(id);
	}

	public ColorPalettePanel createColorPalette(int id) {
		return getColorPanel(id);
	}

	public AngleDial getAngleDial(int id) {
		return controls.getValueField(id);
	}

	/*
	 * Short names some pages use for their controls.
	 */
	public JCheckBox checkBox(int id) {
		return getCheckBox(id);
	}

	public JTextField textField(int id) {
		return getTextField(id);
	}

	public JRadioButton radioButton(int id) {
		return getRadioButton(id);
	}

	public javax.swing.JButton button(int id) {
		return getButton(id);
	}

	public JTextField findTextField(int id) {
		return getTextField(id);
	}

	public JComboBox findComboBox(int id) {
		return getComboBox(id);
	}

	public javax.swing.JButton findButton(int id) {
		return getButton(id);
	}

	public JRadioButton findRadioButton(int id) {
		return getRadioButton(id);
	}

	public LabelControl findLabel(int id) {
		return getLabel(id);
	}

	/** The items of a list text, split as the dialog descriptions split them. */
	public String[] toStringArray(String items) {
		return DialogBuilder.splitItems(items);
	}

	/*
	 * Enabling of a control together with its label, or of a whole group.
	 */
	public static void enableAll(java.awt.Component c, boolean enable) {
		enableComponent(c, enable);
	}

	public static void enableRow(java.awt.Component row, boolean enable) {
		enableComponent(row, enable);
	}

	public static void enableLabeled(java.awt.Component label, java.awt.Component field, boolean enable) {
		enableComponent(label, enable);
		enableComponent(field, enable);
	}

	public static void enableLabeledField(java.awt.Component label, java.awt.Component field, boolean enable) {
		enableLabeled(label, field, enable);
	}

	public static void enableWithLabel(java.awt.Component field, java.awt.Component label, boolean enable) {
		enableLabeled(label, field, enable);
	}

	/** A font panel of the page's dialog showing the controls the mask names. */
	public FontPanel createFontPanel(int visibilityMask) {
		return new FontPanel(owner, visibilityMask);
	}

	/** A pattern panel of the page's dialog showing the controls the flags name. */
	public PatternPanel createPatternPanel(int tabs) {
		return new PatternPanel(owner, tabs);
	}

	/** An alignment panel of the page's dialog. */
	public AlignmentPanel createAlignmentPanel(int all, int align, int vertical) {
		return new AlignmentPanel(owner, all, align, vertical);
	}

	public DialogBuilder getLayoutHelper() {
		return controls;
	}

	/**
	 * The integer in a field; an F1Exception when it holds none, which callers turn into their
	 * ComponentException naming the field and message.
	 */
	public int getIntValue(JTextField field) throws com.calnodor.util.F1Exception {
		try {
			// Surrounding spaces are allowed; anything that is not a whole int, including an empty
			// field, fails.
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			com.calnodor.util.Obj.throwF1BadArgument();
			// Reached only if throwF1BadArgument returns.
			return 0;
		}
	}

	/**
	 * The number in a field, read with the group's decimal separator as a SizeField reads it; an
	 * F1Exception when the field holds anything else.
	 */
	public double getDoubleValue(JTextField field) throws com.calnodor.util.F1Exception {
		Group group = getGroup();
		// The group stays locked while its locale is read and the text parsed. The finally
		// releases it even when the parse throws.
		group.getLock();
		try {
			com.calnodor.util.NumberParser parser = new com.calnodor.util.NumberParser(group,
					new com.calnodor.util.TextBuffer(field.getText()));
			parser.skipWhitespace();
			if (!parser.parseNumber(group.getBasicLocaleInfo().m_ctDecimalSeparator)) {
				com.calnodor.util.Obj.throwF1BadArgument();
			}
			parser.skipWhitespace();
			// The whole text must be one number with optional spaces around it. Anything after the
			// number fails.
			if (!parser.atEnd()) {
				com.calnodor.util.Obj.throwF1BadArgument();
			}
			return parser.value;
		} finally {
			group.releaseLock();
		}
	}

	/** Enables or disables a control and every control inside it. */
	public static void enableComponent(java.awt.Component c, boolean enable) {
		// Recurses into containers, since setEnabled on a container does not reach its children.
		c.setEnabled(enable);
		if (c instanceof Container) {
			Container container = (Container) c;
			for (int i = 0; i < container.getComponentCount(); i++) {
				enableComponent(container.getComponent(i), enable);
			}
		}
	}

	/** Enables or disables a control together with its label. */
	public static void enablePair(java.awt.Component label, java.awt.Component control, boolean enable) {
		// The label may be null; the control may not.
		if (label != null) {
			label.setEnabled(enable);
		}
		control.setEnabled(enable);
	}

	/** A number format panel of the page's dialog listing the given formats. */
	public NumberFormatDialog createFormatList(int hideMask, Object[] formats) {
		return new NumberFormatDialog(owner, hideMask, formats);
	}

	/** A new exception to name the control whose value is wrong; setError fills it in. */
	public ComponentException createException() {
		// No control and id -1 until setError fills them in.
		return new ComponentException(null, -1);
	}

	/** The group whose locale the page shows its lists in. */
	public Group getLocaleSource() {
		return getGroup();
	}

	/** Refuses a field's text: selects it and throws. */
	public void setFieldError(JTextField field, int id) throws ComponentException {
		// The refused text is selected, so that the user sees what was refused before the throw
		// stops the caller.
		field.selectAll();
		throw new ComponentException(field, id);
	}

	//------------------------------------------------------------------ OptionsDialog

	public EventListener getListener() {
		return this;
	}

	public Container getContentPane() {
		return this;
	}

	/** A custom control the description asks for; an empty panel unless a subclass makes one. */
	public JComponent createCustomControl(ControlInfo control) {
		return new JPanel();
	}

	/** Pages have no buttons of their own. */
	public JComponent getOkButton() {
		// The OK, Cancel and Apply buttons belong to the holding dialog, so a page returns null
		// for all three.
		return null;
	}

	public JComponent getCancelButton() {
		return null;
	}

	public JComponent getApplyButton() {
		return null;
	}

	public Adapter getAdapter() {
		return owner.getAdapter();
	}

	public Group getGroup() {
		return owner.getGroup();
	}

	public void setInsets(Insets insets) {
		setBorder(new javax.swing.border.EmptyBorder(insets));
	}

	public Dimension getPreferredDimension() {
		// The size units come from the holding dialog.
		return ComponentSizer.getUnits(owner, null);
	}
}
