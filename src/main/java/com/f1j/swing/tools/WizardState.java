/*
 * Shared model of a wizard: which of Back, Next, Finish and Cancel are enabled (all true by
 * default), whether the run finished or was cancelled, and the page array with the current index.
 * allocatePages must run before any page access, since getPageCount, getPage, setPage and
 * getCurrentPage all read the array.
 */
package com.f1j.swing.tools;

public class WizardState
	{
	private boolean backEnabled = true;				// $JL-SER$
	private boolean nextEnabled = true;				// $JL-SER$
	private boolean finishEnabled = true;				// $JL-SER$
	private boolean cancelEnabled = true;				// $JL-SER$
	public boolean finished = false;				// $JL-SER$
	public boolean cancelled = false;				// $JL-SER$

	private WizardDialog dialog = null;
	private WizardDialog previousDialog = null;

	private WizardPage[] pages;
	private int pageIndex = 0;

	public WizardState()
		{
		}

	public void setFinished(boolean state)
		{
		finished = state;
		}

	public void setCancelled(boolean state)
		{
		cancelled = state;
		}
	
	public boolean getBackEnabled()
		{
		return backEnabled;
		}

	public boolean getNextEnabled()
		{
		return nextEnabled;
		}

	public boolean getFinishEnabled()
		{
		return finishEnabled;
		}

	public boolean getCancelEnabled()
		{
		return cancelEnabled;
		}

	public void setBackEnabled(boolean state)
		{
		backEnabled = state;
		}

	public void setNextEnabled(boolean state)
		{
		nextEnabled = state;
		}

	public void setFinishEnabled(boolean state)
		{
		finishEnabled = state;
		}

	public void setCancelEnabled(boolean state)
		{
		cancelEnabled = state;
		}

	/**
	 * Argument order is cancel, back, next, finish, unlike the order in which the dialog applies
	 * them.
	 */
	public void setButtonStates(boolean cancel, boolean back, boolean next, boolean finish)
		{
		cancelEnabled = cancel;
		backEnabled = back;
		nextEnabled = next;
		finishEnabled = finish;
		}

	public WizardPage getCurrentPage()
	    {
	    // The index is not range-checked here or in setPageIndex, so an out-of-range index fails
	    // on this read.
	    return pages[pageIndex];
	    }

	public void setPageIndex(int index)
		{
		pageIndex = index;
		}

	public int getPageIndex()
		{
		return pageIndex;
		}

	public void allocatePages(int count)
		{
		pages = new WizardPage[count];
		}

	public boolean setPage(int index, WizardPage page)
		{
		// Returns false for an index past the end instead of growing the array; a negative index
		// still throws.
		if (index >= pages.length)
			return false;
		else
			{
			pages[index] = page;
			return true;
			}
		}

	public WizardPage getPage(int index)
		{
		return pages[index];
		}

	public int getPageCount()
		{
		return pages.length;
		}
	}
