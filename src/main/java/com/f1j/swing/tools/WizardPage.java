/*
 * Base page of a wizard whose hooks and checks subclasses override. moveNext, movePrevious and
 * exitAll change the page index and the enabled buttons in the WizardState held by the owning
 * WizardDialog. Label position is given by row and column.
 */
package com.f1j.swing.tools;

import java.awt.Insets;

/**
 *  Base class for wizard pages. When a row and a column are given,
 *  the wizard dialog shows the page labels at that position.
 */
public class WizardPage extends ComponentBase
{
	private WizardDialog sheetView;
	private int row = -1;
	private int col = -1;

	public WizardPage(WizardDialog caller, int resourceId, int iconId, int row, int col)
	{
		super(caller, resourceId, iconId);

		this.sheetView = caller;
		this.row = row;
		this.col = col;
		
		// The labels are shown at construction only when both row and column are given; -1 in
		// either skips them.
		if (this.row != -1 && this.col != -1)
		{
			this.sheetView.showPageLabels(this.row, this.col);
		}
		
	}

	protected WizardDialog getSheetView()
	{
		return sheetView;
	}

	protected void onActivate() throws Throwable
	{
	}

	protected void onDeactivate() throws Throwable
	{
	}

	protected void onFinish() throws Throwable
	{
	}

	protected void positionCursor(WizardState ws) throws Throwable
	{
		this.sheetView.showPageLabels(this.row, this.col);
	}

	protected boolean canAdvance() throws Throwable
	{
		return true;
	}

	protected boolean canRetreat() throws Throwable
	{
		return true;
	}

	public boolean canFinish() throws Throwable
	{
		// By default a page may finish whenever it may advance.
		return canAdvance();
	}

	public boolean moveNext() throws Throwable
	{
		WizardState ws = sheetView.getState();

		if (!canAdvance())
			return false;

		ws.setPageIndex(ws.getPageIndex() + 1);

		// The third flag is true only while a later page exists: with 3 pages, moving to index 2
		// gives 2 < 2, which is false.
		ws.setButtonStates(true
			, true
			, (ws.getPageIndex() < (ws.getPageCount() - 1))
			, true);

		return true;
	}

	public boolean movePrevious() throws Throwable
	{
		WizardState ws = sheetView.getState();

		if (!canRetreat())
			return false;
		ws.setPageIndex(ws.getPageIndex() - 1);

		ws.setButtonStates(true
			, (ws.getPageIndex() > 0)
			, (ws.getPageCount() >= 2)
			, true);

		return true;
	}

	public boolean exitAll() throws Throwable
	{
		WizardState ws = sheetView.getState();

		// Steps back one page at a time until the state reports back as disabled.
		while (ws.getBackEnabled())
		{
			ws.getCurrentPage().movePrevious();
		}

		ws.getCurrentPage().canRetreat();

		return true;
	}

	/** The title the wizard shows for this page. */
	public String getPageTitle()
	{
		return getTitle();
	}

	/** Loads the page's values again. */
	public void refresh() throws Throwable
	{
		loadPage();
	}

	public void setInsets(Insets insets)
	{
	}

	public Insets getInsets()
	{
		return new Insets(0, 0, 0, 0);
	}
}
