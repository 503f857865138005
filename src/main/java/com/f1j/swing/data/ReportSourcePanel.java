/*
 * Provides the report data source page of the data range dialog, which controls XSLT stylesheet
 * use and automatic column widths of a report range. `loadSettings` copies the range's flags into
 * the check boxes, and `saveSettings` writes them back. When the stylesheet is switched off,
 * `saveSettings` resets its source type and reloads data, either through the range's own loader or
 * by rerunning the report with a `ReportRangeLoader`. `actionPerformed` keeps the browse button
 * enabled only while the XSLT box is ticked and opens the XSLT file dialog. `confirmChanges` uses
 * the inherited `fullyConfirmed`/`partlyConfirmed` flags to decide how far applying goes.
 */
package com.f1j.swing.data;

import com.f1j.data.DataLoader;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.ReportRangeLoader;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.Dialog;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Implements the data source page of the
 * {@link com.f1j.swing.data.DataRangeDialog} class.
 */
public class ReportSourcePanel
	extends DataRangePageBase
{
	private JCheckBox xsltCheckBox;
	private JCheckBox autoColumnWidthCheckBox;
	private JButton browseButton;


	/**
	 * Constructs a new data source panel.
	 *
	 * @param dialog  designates the owning data range dialog.
	 */
	public ReportSourcePanel(DataRangeDialog dialog)
	{
		super(dialog, 840);
	}

	/** The report page of the same dialog. */
	private ReportRangePage reportPage;

	void setReportPage(ReportRangePage page)
	{
		reportPage = page;
	}

	/** Initialize controls */
	protected void initControls()
	{
		// Read before the base controls are built; when true the source controls are enabled and
		// validated immediately.
		boolean report = hasReportRange();
		super.initControls();

		ComponentBase d = this;
		xsltCheckBox = d.checkBox(759);
		autoColumnWidthCheckBox = d.checkBox(755);
		browseButton = d.button(751);

		if( report ) {
			setSourceEnabled( true );
			validateInput();
		}
	}

	/** Load settings from data range */
	protected void loadSettings()
		throws Throwable
	{
		super.loadSettings();

		ReportRange range = (ReportRange)getDataRange();

		xsltCheckBox.setSelected(range.isXsltEnabled());
		autoColumnWidthCheckBox.setSelected(range.isAdjustColWidth());
		// Same rule as in `actionPerformed`: browsing is possible only with XSLT ticked.
		browseButton.setEnabled(xsltCheckBox.isSelected());
	}

	/** Write settings to data range */
	protected void saveSettings()
		throws Throwable
	{
		super.saveSettings();

		ReportRange range = (ReportRange)getDataRange();

		if (xsltCheckBox.isSelected())
		{
			// use stylesheet
			if (range.getXSLTDocument().getSourceType() == 0 ||
				range.getXSLTDocument().getSourceType() == 3 )
			{
				throw new ComponentException(browseButton, 841);
			}
			range.setXsltEnabled(true);
		}
		else
		{
			// do not use stylesheet
			int type = range.getQuery().getDataSource().getType();
			// Type 7 sources reload through the range's own loader; others rerun via
			// `refreshReport`. Pending source page edits are applied first in both cases.
			if (type == 7)
			{
				range.getXSLTDocument().setSourceType((short)3);
				range.setXsltEnabled(false);
				if (getRangeDialog().getSourcePanel().isModified())
				{
					getRangeDialog().getSourcePanel().apply();
				}
				range.getDataLoader().reload();
			}
			else
			{
				range.getXSLTDocument().setSourceType((short)3);
				// The reload is skipped when XSLT is already off but was applied and the
				// stylesheet document is non-empty.
				if (!range.isXsltEnabled() && range.isXsltApplied() &&
					range.getXSLTDocument().getDocument() != null &&
					range.getXSLTDocument().getDocument().length() >= 1)
				{
					// nothing to reload
				}
				else
				{
					range.setXsltEnabled(false);
					if (getRangeDialog().getSourcePanel().isModified())
					{
						getRangeDialog().getSourcePanel().apply();
					}
					refreshReport();
				}
			}

		}
		range.setAdjustColWidth(autoColumnWidthCheckBox.isSelected());
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == browseButton)
		{
			// invoke XSLT file dialog
			browseButton.setEnabled(false);
			XsltFileDialog dialog = new XsltFileDialog(getBook(),
											getDataRange());
			dialog.setDefaultFilePath(getRangeDialog().getDefaultFilePath());
			dialog.show();
			browseButton.setEnabled(true);
		}
		else if (src == xsltCheckBox)
		{
			browseButton.setEnabled(xsltCheckBox.isSelected());
		}

		// Every event is also passed to the base page.
		super.actionPerformed(e);
	}

	/**
	 * Builds a loader for this range, selects its second option choice, initializes the formatter
	 * with query metadata and value formats, then prepares and executes. Errors are shown and then
	 * rethrown.
	 */
	private void refreshReport()
		throws Throwable
	{
		try
		{
			DataLoader dl = new ReportRangeLoader(getBook().
							getBook().getGroup(),
							(ReportRange)getDataRange());
			dl.getOptions().select(dl.getOptions().getChoices()[1]);
			QueryMetaData metaData = getRangeQuery().getMetaData(true);
			dl.getFormatter().init(metaData,getValueFormats());
			dl.prepare(getDataRange(), getGroupFieldNames(metaData));
			dl.execute();
		}
		catch (Throwable t)
		{
			getRangeDialog().showError(t);
			throw t;
		}
	}

	private DataQuery getRangeQuery()
	{
		return getDataRange().getQuery();
	}
	private String[] getValueFormats()
	{
		JBook book = getBook();
		// The book lock is held only while reading formats, and it is released in `finally` even
		// if the read throws.
		book.getLock();
		try
		{
			return book.getBook().getValueFormats(0, 0x20000000);
		}
		finally
		{
			book.releaseLock();
		}
	}
	/**
	 * Returns the field names of the grouping columns in group order, e.g. two groups give two
	 * names. Null metadata or any exception gives null.
	 */
	private String[] getGroupFieldNames(QueryMetaData metaData)
	{
		try
		{
			if (metaData != null)
			{
				int nCount = metaData.getGroupCount();
				String[] retval = new String[nCount];
				for (int i=0; i<nCount; i++)
				{
					retval[i] = metaData.getFieldName(
									metaData.getGroupIndex(i));
				}
				return retval;
			}
		}
		catch (Exception exb)
		{
		}
		return null;
	}

	/**
	 * Both flags are set before validation, so they stay set even when validation returns false.
	 */
	protected boolean confirmChanges() throws Throwable
	{
		// In this page, we accept a second attempt to apply changes.

		if (!fullyConfirmed)
		{
			partlyConfirmed = true;
			fullyConfirmed = true;

			// The apply button's enabled state is captured here and restored after the changes are
			// applied.
			JComponent ok = dialogFrame.getApplyButton();
			boolean enabled = ok.isEnabled();

			if (!validateInput())
			{
				return false;
			}

			applyChanges();

			setSourceEnabled(getOwnerDialog()
							.isRangeEditable());
			ok.setEnabled(enabled);
		}

		if (!partlyConfirmed)
		{
			partlyConfirmed = true;

			// Read before applying, and used afterwards to decide whether the source controls are
			// enabled.
			boolean report = hasReportRange();
			if (!validateInput())
			{
				return false;
			}
			applyChanges();

			setSourceEnabled(report);
		}
		return true;
	}

}
