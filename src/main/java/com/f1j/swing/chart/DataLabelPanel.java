package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.LabeledLinePanel;
import com.f1j.swing.tools.SortedListPane;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;

/**
 * DataLabelPanel edits the data label text and the data label position of the
 * selected chart series.
 *
 * <P>The positions offered by this panel depend upon the type of the series
 * upon which this panel operates.
 */

class DataLabelPanel extends PropertyPanel {

    private SortedListPane list;
    private JCheckBox autoTextBox;
    private TextControl textEditor;
    private LabeledLinePanel positionLabel;
    private String[] positionNames;

    DataLabelPanel(ChartDialogBase dialog) {
        super(dialog, 102);
    }
    
    public void actionPerformed(ActionEvent e){
        
        this.updateControls();
        super.actionPerformed(e);
    }

    protected void createControls() {
        super.createControls();
        list = getListPane(71);
        autoTextBox = getCheckBox(72);

        textEditor = getTextControl(73);
        positionLabel = controls.labeledLine(27);
        positionNames = DialogBuilder.splitItems(
            getResourceString(103));
    }
    
    protected void updateControls() {

        // The position row is only enabled for selection type 12; the text editor's state is only
        // refreshed in that case and otherwise keeps whatever state it had.
        boolean enable = (seriesFormat.getSelection().getType() == 12);
        ComponentBase.enableRow(positionLabel, enable);
        if (enable) {
            textEditor.setEnabled(!autoTextBox.isSelected());
        }
    }


    protected void loadValues() throws Throwable {

        autoTextBox.setSelected(seriesFormat.isDataLabelAutomaticText());
        textEditor.setText(seriesFormat.getDataLabelText());

        // Entry 0 of positionNames always heads the list, followed by the names whose indices the
        // series type supports, so each short in supportedPositions must be a valid index into
        // positionNames.
        short[] supported = supportedPositions();
	Vector items = new Vector(supported.length + 1);
	items.addElement(positionNames[0]);
	for (short i = 0; i < supported.length; ++i) {
	    items.addElement(positionNames[supported[i]]);
	}
        list.setItemsFromVector(items);
        list.getList().setVisibleRowCount(list.getItemCount());

        // Property 501 is the data label position; when it is undefined no list item is selected.
        if (!pointFormat.isUndefined((short) 501)) {
            list.selectItem(positionNames[pointFormat.getDataLabelPosition()]);
        }
    }

    protected void storeValues() throws Throwable {

        seriesFormat.setDataLabelText(textEditor.getText(), 
            autoTextBox.isSelected());
        // The stored position is the index of the first name in positionNames equal to the
        // selection, so duplicate names always resolve to the lower index.
        String position = list.getSelectedItem();
        if (position != null) {
            for (short i = 0; i < positionNames.length; ++i) {
                if (position.equals(positionNames[i])) {
                    pointFormat.setDataLabelPosition(i);
                    break;
                }
            } 
        }
    }

    /**
    * Retrieves the label positions that are valid for the type of the series.
    * @return			a short array of supported label positions.
    * @exception F1Exception thrown if a problem occurs with the model.
    */
    private short[] supportedPositions () throws F1Exception {

	short[] posArray;

	// Series types 0 and 4 offer positions 1 to 4, types 2, 3 and 7 offer only 3, type 6 offers 1
	// to 3, and every other type offers 3 and 5 to 8.
	switch(seriesFormat.getSeriesType()) {
	case 0:
	case 4:
	    posArray = new short[] {
		1,
		2,
		3,
		4,
	    };
	    break;
	case 2:
	case 3:
	case 7:
	    posArray = new short[] { 3 };
	    break;
	case 6:
	    posArray = new short[] {
		1,
		2,
		3,
	    };
	    break;
	default:
	    posArray = new short[] {
		3,
		5,
		6,
		7,
		8,
	    };
	    break;
	}
	return posArray;
    }


}
