package com.f1j.swing.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Format;
import com.f1j.awt.Adapter;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.ColorPalettePanel;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.LabeledLinePanel;
import com.f1j.swing.tools.LinePanel;
import com.f1j.swing.tools.NumberFormatDialog;
import com.f1j.swing.tools.PatternPanel;
import com.f1j.swing.tools.PanelControl;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.Obj;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import com.calnodor.util.F1Exception;

/**
 * Base for chart property pages: holds the dialog's chart model and the format the page edits,
 * which subclasses read in loadValues and write in storeValues.
 */
abstract class PropertyPanel extends ComponentBase implements Constants {
  ChartModel chartModel;
  /** The same model as chartModel, under the names the pages use. */
  ChartModel model, chart, seriesFormat;
  Format format;
  /** The same format as format. */
  Format pointFormat;
  private boolean useAltTitle;
  /** Page option set by the dialog, e.g. solid line styles only. */
  boolean flag;
  
  PropertyPanel(ChartDialogBase dialog, int first, int last) {
    super(dialog);
    setResourceRange(first, last);
    chartModel = model = chart = seriesFormat = dialog.chartModel;
    }

  PropertyPanel(ChartDialogBase dialog, int resId) {
    this(dialog, resId, resId);
    }

  // Uses the alternate title when requested
  @Override
  public String getTitle() {
    return useAltTitle ? getString(42) : super.getTitle();
    }

  @Override
  protected void dispose() {
    super.dispose();
    // Cleared after the base disposes, so a closed panel holds no reference to the model or
    // format.
    chartModel = model = chart = seriesFormat = null;
    format = null;
    }

  boolean isLineType() throws F1Exception {
    short seriesType = chartModel.getSeriesType();
    // True only for series types 4 and 0.
    return seriesType == 4 || seriesType == 0;
    }

  void setAltTitle(boolean alt) { useAltTitle = alt; }

  void setFormat(Format format) { this.format = pointFormat = format; }

  void setFlag(boolean flag) { this.flag = flag; }

  /** The page's control builder (controls), set when the controls are created. */
  DialogBuilder binder;

  @Override
  protected void createControls() {
    binder = getLayoutHelper();
    super.createControls();
    }

  @Override
  protected void initControls() {
    super.initControls();
    initComponents();
    }

  /** Pages that pick up their controls late do it here. */
  protected void initComponents() {
    }

  /** A new list selection changes the page. */
  public void valueChanged(ListSelectionEvent e) {
    fireChanged();
    }

  /** Enables the page's controls according to its values. */
  protected void updateEnabled() {
    }

  @Override
  protected void loadPage() throws Throwable {
    super.loadPage();
    updateEnabled();
    }

  /** Pages that move their values in readValues and writeValues. */
  @Override
  protected void load() throws Throwable { readValues(); }

  @Override
  protected void store() throws Throwable { writeValues(); }

  protected void readValues() throws Throwable {
    }

  protected void writeValues() throws Throwable {
    }

  /*
   * Short names the pages use for their controls.
   */
  LabelControl label(int id) { return getLabel(id); }

  LabelControl createLabel(int id) { return getLabel(id); }

  JComboBox comboBox(int id) { return getComboBox(id); }

  JComboBox addComboBox(int id) { return getComboBox(id); }

  JRadioButton addRadioButton(int id) { return getRadioButton(id); }

  JPanel panel(int id) { return getPanel(id); }

  JPanel createContainer(int id) { return getPanel(id); }

  /** A titled group of controls. */
  public PanelControl createPanel(int id) { return getLayoutHelper().getPanelControl(id); }

  SortedListPane addListPane(int id) { return getListPane(id); }

  PanelControl panelControl(int id) { return getLayoutHelper().getPanelControl(id); }

  LabeledLinePanel getLabeledLine(int id) { return getLayoutHelper().labeledLine(id); }

  SortedListPane createSortedList(int id) { return getListPane(id); }

  ColorPalettePanel findPalettePanel(int id) { return getColorPanel(id); }

  /** A color chooser with a transparent choice (text id, color index) and a none choice. */
  ColorPalettePanel createPalettePanel(int transparentText, int transparentIndex, int noneText, int noneIndex) {
    return new ColorPalettePanel(getString(transparentText), transparentIndex, getString(noneText), noneIndex);
    }

  LinePanel createLinePanel() { return new LinePanel(dialog); }

  /** A fill page showing every control; the None choice only when allowNone is set. */
  PatternPanel createPatternPanel(boolean allowNone) {
    return createPatternPanel(allowNone ? 0xFFFF : 0xFFFF & ~2);
    }

  NumberFormatDialog createNumberFormatDialog(int hideMask, Object[] sources) {
    return new NumberFormatDialog(dialog, hideMask, sources);
    }

  /** The adapter that formats and parses the page's dates and numbers. */
  Adapter getLocaleInfo() { return getAdapter(); }

  /*
   * A field that holds no number raises a bad-argument F1Exception; the page then throws the
   * ComponentException that names the field.
   */
  int parseInt(JTextField field) throws F1Exception {
    try {
      return Integer.parseInt(field.getText().trim());
      }
    catch (NumberFormatException e) {
      Obj.throwF1BadArgument();
      return 0;
      }
    }

  int parseFieldValue(JTextField field) throws F1Exception { return parseInt(field); }

  double parseDouble(JTextField field) throws F1Exception { return getDoubleValue(field); }

  double parseDoubleField(JTextField field) throws F1Exception { return parseDouble(field); }

  /** An error to throw once the failing field is set on it. */
  ComponentException createInputException() { return new ComponentException(this, -1); }

  ComponentException createValidationException() { return createInputException(); }

  /** Refuses the field's text with message id. */
  void reportError(JTextField field, int id) throws ComponentException { setFieldError(field, id); }

  void invalidInput(JComponent c) throws ComponentException { throw new ComponentException(c, -1); }

  /** Asks a yes/no question; 0 is yes. */
  int askChoice(String message) {
    return MessageBox.showConfirmDialog(this, message, dialog.getTitle(), 0, 3);
    }

  /** Loads every page of the dialog again from the model. */
  void refreshPanels() {
    try {
      ((ChartDialogBase) dialog).loadValues();
      }
    catch (Throwable t) {
      showError(t);
      }
    }
  }
