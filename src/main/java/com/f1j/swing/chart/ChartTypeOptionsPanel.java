/*
 * Edits chart-type options kept on the chart model: stacking, percent, varying colors, pie
 * weighting, connector lines, bar gaps, pie start angle, doughnut size, bubble size and explosion.
 * Controls sit in four titled groups for line, pie, bar and bubble options, and updateEnabled
 * turns these on or off from the model's capabilities. loadValues fills every control from the
 * model. storeValues writes the numeric fields first and writes the check boxes only after every
 * field has succeeded.
 */
package com.f1j.swing.chart;

import com.f1j.math.MathUtil;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.PanelControl;
import com.calnodor.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class ChartTypeOptionsPanel extends PropertyPanel {
  private PanelControl lineOptionsGroup, pieOptionsGroup, barOptionsGroup, bubbleOptionsGroup; 
  private JCheckBox stackedBox, percentBox, weightedPiesBox, varyColorsBox;
  private JCheckBox highLowBox, dropLinesBox, openCloseBox, dataLabelLinesBox, seriesLinesBox;
  private JTextField gapCategoryField, gapField, startAngleField, doughnutField, bubbleField, explosionField;
  
  ChartTypeOptionsPanel(ChartDialogBase dialog) {
    super(dialog, 118);
    }

  @Override
  protected void createControls() {
    super.createControls();
    // Create labeled panels
    lineOptionsGroup = createPanel(167);
    pieOptionsGroup = createPanel(156);
    barOptionsGroup = createPanel(151);
    bubbleOptionsGroup = createPanel(164);
    
    // Create controls
    stackedBox = createCheckBox(147);
    percentBox = createCheckBox(78);
    weightedPiesBox = createCheckBox(157);
    varyColorsBox = createCheckBox(148);
    
    highLowBox = createCheckBox(168);
    dropLinesBox = createCheckBox(169);
    openCloseBox = createCheckBox(170);
    dataLabelLinesBox = createCheckBox(150);
    seriesLinesBox = createCheckBox(149);
    
    gapCategoryField = createTextField(153);
    gapField = createTextField(155);
    startAngleField = createTextField(159);
    doughnutField = createTextField(161);
    bubbleField = createTextField(166);
    explosionField = createTextField(163);
    }

  @Override
  protected void updateEnabled() {
    // Stacked and percent share one capability test.
    boolean stackable = super.chartModel.supportsStacking();
    stackedBox.setEnabled(stackable);
    percentBox.setEnabled(stackable);
    varyColorsBox.setEnabled(super.chartModel.supportsVaryColors());
    seriesLinesBox.setEnabled(super.chartModel.supportsSeriesLines());
    ComponentBase.enableComponent(barOptionsGroup, super.chartModel.hasBarOptions());
    // Pie options count as available whenever the chart has no axes.
    ComponentBase.enableComponent(pieOptionsGroup, !super.chartModel.hasAxes());
    ComponentBase.enableComponent(lineOptionsGroup, super.chartModel.hasLineOptions());
    ComponentBase.enableComponent(bubbleOptionsGroup, super.chartModel.hasBubbleSizes());
    }

  @Override
  protected void loadValues() throws Throwable {
    dataLabelLinesBox.setSelected(super.chartModel.isDataLabelLinesVisible());
    seriesLinesBox.setSelected(super.chartModel.isSeriesLinesVisible());
    varyColorsBox.setSelected(super.chartModel.isVarySeriesColors());
    weightedPiesBox.setSelected(super.chartModel.isPiesWeighted());
    stackedBox.setSelected(super.chartModel.isPlotStacked());
    percentBox.setSelected(super.chartModel.isPlotPercent());
    
    highLowBox.setSelected(super.chartModel.isHighLowLinesVisible());
    dropLinesBox.setSelected(super.chartModel.isDropLinesVisible());
    openCloseBox.setSelected(super.chartModel.isOpenCloseBarsVisible());
    gapCategoryField.setText(Integer.toString(super.chartModel.getBarGapRatioBetweenCategories()));
    gapField.setText(Integer.toString(super.chartModel.getBarGapRatio()));
    startAngleField.setText(Integer.toString(super.chartModel.getStartAngle()));
    doughnutField.setText(Integer.toString(super.chartModel.getDoughnutPercent()));
    bubbleField.setText(Integer.toString(super.chartModel.getBubbleSize()));
    // The shown value is clamped to 0..1000, so an explosion of 1500 displays as 1000 and -5
    // displays as 0. The clamped text is what storeValues later writes back.
    explosionField.setText(Integer.toString(MathUtil.clamp(0, super.chartModel.getExplosion(), 1000)));
    }

  @Override
  protected void storeValues() throws Throwable {
    // Tracks which field is being stored so that a failure can be reported against that field.
    ComponentException fieldError = createException();
    try {
      // Each field is registered with its message before its parse and setter run. Whichever
      // F1Exception comes first, from non-numeric text or a refused value, rethrows fieldError
      // naming that field. For example, a bad gap field leaves the category gap stored and the
      // later fields unstored.
      fieldError.setError(gapCategoryField, 51);
      super.chartModel.setBarGapRatioBetweenCategories(parseFieldValue(gapCategoryField));
      fieldError.setError(gapField, 52);
      super.chartModel.setBarGapRatio(parseFieldValue(gapField));
      fieldError.setError(bubbleField, 53);
      super.chartModel.setBubbleSize(parseFieldValue(bubbleField));
      fieldError.setError(startAngleField, 54);
      super.chartModel.setStartAngle(parseFieldValue(startAngleField));
      fieldError.setError(doughnutField, 55);
      super.chartModel.setDoughnutPercent(parseFieldValue(doughnutField));
      fieldError.setError(explosionField, 56);
      super.chartModel.setExplosion(parseFieldValue(explosionField));
      }
    catch (F1Exception ex) { throw fieldError; }    
    // Reached only when every field was stored; a failed field skips all the check boxes below.
    super.chartModel.setVarySeriesColors(varyColorsBox.isSelected());
    super.chartModel.setPlotStacked(stackedBox.isSelected());
    super.chartModel.setPlotPercent(percentBox.isSelected());
    super.chartModel.setHighLowLinesVisible(highLowBox.isSelected());
    super.chartModel.setDropLinesVisible(dropLinesBox.isSelected());
    super.chartModel.setOpenCloseBarsVisible(openCloseBox.isSelected());
    super.chartModel.setPiesWeighted(weightedPiesBox.isSelected());
    super.chartModel.setDataLabelLinesVisible(dataLabelLinesBox.isSelected());
    super.chartModel.setSeriesLinesVisible(seriesLinesBox.isSelected());
    }
  }
