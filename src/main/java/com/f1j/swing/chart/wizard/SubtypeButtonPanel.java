/*
 * Row of toggle buttons for the subtypes of one chart category, shown on the chart type page. The
 * buttons are built the first time the panel is made visible and are grouped so only one is
 * selected. Each click reports back to the owner page, which reads getStyleCode to restyle its
 * preview. selectedIndex caches the chosen button, so repeated clicks on the same one do not
 * redraw the preview.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.chart.Constants;
import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;
import com.f1j.swing.tools.DefaultLayout;
import com.f1j.swing.tools.IconLoader;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/* package */ class SubtypeButtonPanel extends JPanel implements Constants, ActionListener {

    private ChartTypePage owner;
    private JToggleButton[] buttons;
    private int category;
    private int selectedIndex;
    private boolean built;

    /**
     * One row of icon ids per category, indexed by category then button. The row lengths (six for
     * categories 0 to 4 and 8, four for the rest) must match the counts in buildButtons, or
     * loading an icon will index past the row.
     */
    private static final int[][] iconIds = {
	{ 132, 133, 134, 135,
	  136, 137 },
	{ 138, 139, 140, 141,
	  142, 143 },
	{ 144, 145, 146, 147,
	  148, 149 },
	{ 150, 151, 152, 153,
	  154, 155 },
	{ 156, 157, 158, 159, 160, 
	   161 },
	{ 162, 163, 164, 165 },
	{ 166, 167, 168, 
	  169 },
	{ 170, 171, 172, 173 },
	{ 174, 175, 176, 177,
	  178, 179 },
	{ 180, 181, 182, 183 },
	{ 184, 185, 186, 187 },
    };

    SubtypeButtonPanel(ChartTypePage newOwner, int category) {

	owner = newOwner;
	this.category = category;
	// -1 stands for no button chosen yet.
	selectedIndex = -1;
    }

    /**
     * The index is read from the buttons rather than the event source, so the group's current
     * state decides it.
     */
    public void actionPerformed(ActionEvent e) {

	int index = findSelectedButton();
	if (selectedIndex != index) {
	    selectedIndex = index;
	    owner.refreshPreview();
	}
    }

    /**
     * Building on first show keeps hidden categories from loading icons; super is called only when
     * the visibility really changes.
     */
    public void setVisible(boolean visible) {
	if (visible && !built) {
	    buildButtons();
	    built = true;
	}
	if (isVisible() != visible) {
	    super.setVisible(visible);
	}
    }

    int getCategory() {
	return category;
    }

    /**
     * Maps the category and the selected button to a fixed style code; for example, category 5
     * with button 1 yields 0xC4005. An index with no case, such as -1 when nothing is chosen,
     * falls through every switch and is returned unchanged.
     */
    int getStyleCode() {

	int styleCode = selectedIndex;
	switch (category) {
	    case 0:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC0000;
			break;
		    case 1:
			styleCode = 0xC0100;
			break;
		    case 2:
			styleCode = 0xC0200;
			break;
		    case 3:
			styleCode = 0xC0400;
			break;
		    case 4:
			styleCode = 0xC0500;
			break;
		    case 5:
			styleCode = 0xC0600;
			break;
		}
		break;

	    case 1:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC1001;
			break;
		    case 1:
			styleCode = 0xC1101;
			break;
		    case 2:
			styleCode = 0xC1201;
			break;
		    case 3:
			styleCode = 0xC1401;
			break;
		    case 4:
			styleCode = 0xC0001;
			break;
		    case 5:
			styleCode = 0xC3001;
			break;
		}
		break;

	    case 2:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC0802;
			break;
		    case 1:
			styleCode = 0xC0902;
			break;
		    case 2:
			styleCode = 0xC0A02;
			break;
		    case 3:
			styleCode = 0xC0C02;
			break;
		    case 4:
			styleCode = 0xC0D02;
			break;
		    case 5:
			styleCode = 0xC0E02;
			break;
		}
		break;

	    case 3:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC0003;
			break;
		    case 1:
			styleCode = 0xC0103;
			break;
		    case 2:
			styleCode = 0xC0203;
			break;
		    case 3:
			styleCode = 0xC0403;
			break;
		    case 4:
			styleCode = 0xC0503;
			break;
		    case 5:
			styleCode = 0xC0603;
			break;
		}
		break;

	    case 4:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC0004;
			break;
		    case 1:
			styleCode = 0xC0104;
			break;
		    case 2:
			styleCode = 0xC0204;
			break;
		    case 3:
			styleCode = 0xC0404;
			break;
		    case 4:
			styleCode = 0xC0504;
			break;
		    case 5:
			styleCode = 0xC0604;
			break;
		}
		break;

	    case 5:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC0005;
			break;
		    case 1:
			styleCode = 0xC4005;
			break;
		    case 2:
			styleCode = 0xC0405;
			break;
		    case 3:
			styleCode = 0xC4405;
			break;
		}
		break;

	    case 6:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0x100006;
			break;
		    case 1:
			styleCode = 0x108006;
			break;
		    case 2:
			styleCode = 0x100406;
			break;
		    case 3:
			styleCode = 0x108406;
			break;
		}
		break;

	    case 7:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0x100007;
			break;
		    case 1:
			styleCode = 0x108007;
			break;
		    case 2:
			styleCode = 0x100407;
			break;
		    case 3:
			styleCode = 0x108407;
			break;
		}
		break;

	    case 8:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xD0008;
			break;
		    case 1:
			styleCode = 0xF0008;
			break;
		    case 2:
			styleCode = 0xC0008;
			break;
		    case 3:
			styleCode = 0xE0008;
			break;
		    case 4:
			styleCode = 0xF2008;
			break;
		    case 5:
			styleCode = 0xE2008;
			break;
		}
		break;
		
	    case 9:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0xC0009;
			break;
		    case 1:
			styleCode = 0xE0009;
			break;
		    case 2:
			styleCode = 0xC0409;
			break;
		    case 3:
			styleCode = 0xE0409;
			break;
		}
		break;
	    case 10:
		switch (selectedIndex) {
		    case 0:
			styleCode = 0x2D1001;
			break;
		    case 1:
			styleCode = 0x6D1001;
			break;
		    case 2:
			styleCode = 0xAD1001;
			break;
		    case 3:
			styleCode = 0xED1001;
			break;
		}
		break;
	}
	return styleCode;
    }
    
    /**
     * Picks the button to select when the category is shown: button 0, except in category 10,
     * where the data source's data type chooses it (3 gives 0, 4 gives 1, 5 gives 3, any other
     * gives 0). It needs the buttons built, which ChartTypePage ensures by showing the panel
     * first.
     */
    void syncSelection() {
	int selectedIndex = 0;
	switch (category) {
	    case 10: {
		int type = ((WizardPage)owner).chartModel.getDataSource().getDataType();
		switch (type) {
		    case 3:
			selectedIndex = 0;
			break;
		    case 4:
			selectedIndex = 1;
			break;
		    case 5:
			selectedIndex = 3;
			break;
		}
		break;
	    }
	}
	selectButton(selectedIndex);
    }

    private void buildButtons() {

	int numButtons = 0;
	switch (category) {
	    case 0:
	    case 1:
	    case 2:
	    case 3:
	    case 4:
	    case 8:
		numButtons = 6;
		break;
	    case 5:
	    case 6:
	    case 7:
	    case 9:
		case 10:
		numButtons = 4;
		break;
	}

	// Build buttons, three to a column
	buttons = new JToggleButton[numButtons];
	Insets noMargins = new Insets(0, 0, 0, 0);
	ButtonGroup buttonGroup = new ButtonGroup();
	GridBagHelper g = new DefaultLayout();
	for (int i = 0; i < numButtons; ++i) {
	    ImageIcon icon = IconLoader.loadIcon(
		((Dialog)owner.dialog).resources,
		iconIds[category][i]);
	    JToggleButton button = new JToggleButton(icon);
	    button.setMargin(noMargins);
	    button.addActionListener(this);
	    buttons[i] = button;
	    buttonGroup.add(button);
	    // For example, i = 4 gives column 1, row 1, so six buttons fill two columns of three.
	    int gridX = i / 3;
	    int gridY = i % 3;
	    g.addToLayout(this, this, button, gridX, gridY,
		1, 1, gridX * 10, gridY * 10, 0, 0, noMargins, 
		GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
	}
    }

    /**
     * Returns -1 when no button in the group is selected.
     */
    private int findSelectedButton() {
	for (int i = 0; i < buttons.length; ++i) {
	    if (buttons[i].isSelected()) {
		return i;
	    }
	}
	return -1;
    }

    private void selectButton(int index) {
	// An index at or past the button count, or a panel with no buttons, selects nothing and stores
	// -1.
	if (buttons.length > 0 && index < buttons.length) {
	    selectedIndex = index; 
	    buttons[index].setSelected(true);
	}
	else {
	    selectedIndex = -1;
	}
    }
}
