/*
 * Edits a file data source's path, file type and text encoding on one tab of the file source
 * dialog. loadSource maps the stored file type to one of three radio buttons and the stored
 * encoding to a combo index, and saveSource maps them back after checking that the file exists, so
 * the two mappings must stay in step. actionPerformed runs the file browser and reacts to radio
 * changes, and updateEnabled ties the encoding controls to the XML radio.
 */
package com.f1j.swing.data;

import com.f1j.data.source.File;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.TempFiles;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The file source parameters tab for {@link FileSourceDlg FileSourceDlg} 
 * dialog.
 */
public class FileSourcePanel
	extends SourceTabPanel
{
	private JTextField pathField;
	private JButton browseButton;
	private JRadioButton radioDefault;
	private JRadioButton radioXls;
	private JRadioButton radioXml;
	private JComboBox encodingBox;
	private LabelControl encodingLabel;
	
	/**
	 * Creates new inctance of panel.
	 * 
	 * @param dlg	the dialog which panel belongs to 
	 */
	public FileSourcePanel(FileSourceDlg dlg)
	{
		super(dlg, 824);
	}

	protected void initFields()
	{
		super.initFields();
		pathField = findTextField(703);
		browseButton = findButton(567);
		radioDefault = findRadioButton(704);
		radioXls = findRadioButton(705);
		radioXml = findRadioButton(706);
		encodingBox = findComboBox(708);
		encodingLabel = findLabel(707);
	}

	protected JComponent fieldComponent()
	{
		return pathField;
	}

	protected void updateEnabled()
	{
		// The flag is true when the XML radio is not selected, so the encoding controls are
		// enabled for the default and XLS choices and disabled for XML.
		boolean isXml = !radioXml.isSelected();
		encodingLabel.setEnabled(isXml);
		encodingBox.setEnabled(isXml);
		super.updateEnabled();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == browseButton)
		{
			// Disabled while the chooser is open so a second click cannot start another one.
			browseButton.setEnabled(false);
			FileFilter[] ff = new FileFilter[3];
			// The first filter follows the chosen format, xml or txt; the second matches every
			// file and the third slot stays null.
			if (radioXml.isSelected())
			{
				//XML
				ff[0] = fileHelper.createFilter("xml", 0x14, (short)0);
			}
			else
			{
				//text
				ff[0] = fileHelper.createFilter("txt", 0x12, (short)0);
			}
			ff[1] = fileHelper.createFilter("*", 0x11, (short)1);
			// The chooser's result replaces the path text as returned.
			pathField.setText(fileHelper.chooseFile(
							pathField.getText(),
							ff,
							0));
			browseButton.setEnabled(true);
			pathField.requestFocus();
		}
		else if (src == radioXml || src == radioDefault || src == radioXls)
		{
			updateEnabled();
		}
		super.actionPerformed(e);
	}
	
	protected void loadSource() throws Throwable
	{
		File ds = (File)getDataSource();
		pathField.setText(ds.getFilePath());
		short format = ds.getEncoding();
		// Code page to combo index: UTF-8 gives 1, UTF-16LE gives 2, UTF-16BE gives 3, anything
		// else 0; saveSource uses the reverse mapping, so the combo items must stay in this order.
		int encodingIndex = 0;
		if (format == Locale.eCodePageUTF8)
		{
			encodingIndex = 1;
		}
		else if (format == Locale.eCodePageUTF16LE)
		{
			encodingIndex = 2;
		}
		else if (format == Locale.eCodePageUTF16BE)
		{
			encodingIndex = 3;
		}
		encodingBox.setSelectedIndex(encodingIndex);
		// File type 4 selects the XLS radio, 3 or 5 the XML radio, and any other type the default
		// radio.
		if (ds.getFileType() == 4)
		{
			radioXls.setSelected(true);
		}
		else if ((ds.getFileType() == 5) || (ds.getFileType() == 3))
		{
			radioXml.setSelected(true);
		}
		else
		{
			radioDefault.setSelected(true);
		}
	}

	protected void saveSource() throws Throwable
	{
		File ds = (File)getDataSource();
		ds.setFilePath(pathField.getText());
		// The path is checked against the book after it has been stored; a missing file throws
		// F1Exception before the file type and encoding are written, so those keep their old
		// values.
		if (!TempFiles.fileExists(
			(BookImpl)getParentBook().getBook(),
			ds.getFullPath()
		))
		{
			throw new F1Exception((short)12);
		}	 
		if (radioXls.isSelected())
		{
			ds.setFileType(4);
 		}
		else
		{
 			if (radioXml.isSelected())
 			{
				// XML gets file type 3 when the source type is 2 and 5 otherwise; the default
				// radio gives type 2.
				if (ds.getSourceType() == 2)
				{
	 				ds.setFileType(3);
				}
				else
				{
	 				ds.setFileType(5);
				}
 			}
 			else
 			{
 				ds.setFileType(2);
			}
		}
		// Index 0, or any index outside 1 to 3, stores format 0.
		int encodingIndex = encodingBox.getSelectedIndex();
		short format = 0;
		if (encodingIndex == 1)
		{
			format = Locale.eCodePageUTF8;
		}
		else if (encodingIndex == 2)
		{
			format = Locale.eCodePageUTF16LE;
		}
		else if (encodingIndex == 3)
		{
			format = Locale.eCodePageUTF16BE;
		}
		ds.setEncoding(format);
	}
}
