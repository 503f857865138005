/*
 * A multi-page wizard built on Dialog, whose pages, current index and button-enable flags live in
 * a WizardState made by the overridable createState. initialize fetches the Back, Next, Finish and
 * Cancel buttons and the header labels by resource id, and the custom control with id 236 becomes
 * a CardLayout panel holding every page under its index as a string. Button clicks, Enter in a
 * text field and Escape all go through validate, finish or cancel hooks bracketed by beginWait and
 * endWait, with any Throwable passed to handleError. showCurrentPage then copies the state's flags
 * onto the buttons, flips the card and moves focus and the default button.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.calnodor.util.ControlInfo;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

public class WizardDialog extends Dialog
	{
	private JPanel  		cardPanel;
	private JButton 		backButton;
	private JButton 		nextButton;
	private JButton 		finishButton;
	private JButton 		cancelButton;

	protected String baseTitle;
	protected WizardState state;					// $JL-SER$

	protected int pageIndex = 0;

	private boolean nextBusy = false;
	private boolean backBusy = false;
	private LabelControl  titleLabel;
	private LabelControl  detailLabel;
	private BevelSeparator leftImage;
	private BevelSeparator rightImage;


	public WizardDialog(Component parent, Adapter adapter, Resources resources, int id)
		{
		super(parent, adapter, resources, true, id, id);

		state = createState();
		}

	public WizardState getState()
		{
		return this.state;
		}

	protected WizardState createState()
		{
		return new WizardState();
		}

	protected void initialize()
		{
		super.initialize();

		// Buttons must be fetched before the set*Enabled calls below, which read each button's
		// current state.
		backButton 		= getButton(633);
		nextButton 		= getButton(634);
		finishButton 	= getButton(635);
		cancelButton 	= getButton(12);

		setBackEnabled(state.getBackEnabled());
		setNextEnabled(state.getNextEnabled());
		setFinishEnabled(state.getFinishEnabled());
		setCancelEnabled(state.getCancelEnabled());

		this.baseTitle = getTitle();

		int style = Font.BOLD;

		titleLabel = getLabelControl(629);
		Font font = titleLabel.getFont();
		// Bold at 1.6 times the original size, truncated: a 12-point font becomes 19 points.
		font = new Font(font.getFontName(), font.getStyle() | style, (int)(font.getSize() * 1.6));
		titleLabel.setFont(font);

		detailLabel = getLabelControl(630);

		leftImage = getSeparator(631);
		rightImage = getSeparator(632);
		}

	public JComponent createCustomControl(ControlInfo info)
		{
		switch (info.id)
			{
			case 236:
				// The state's pages must already be allocated, since the panel is filled from
				// getPageCount.
				return cardPanel = buildCardPanel();

			default:
				return super.createCustomControl(info);
			}
		}

	public void showPageLabels(int titleResource, int detailResource)
		{
		// The labels exist only once initialize has run; before that the call does nothing.
		if (titleLabel != null)
			{
			// A title resource of -1 hides the whole header, including both separators.
			if (titleResource == -1)
				{
				titleLabel.setVisible(false);
				detailLabel.setVisible(false);
				leftImage.setVisible(false);
				rightImage.setVisible(false);
				}
			else
				{
				titleLabel.setVisible(false);
				detailLabel.setVisible(false);

				titleLabel.setCaption(getString(titleResource));
				detailLabel.setCaption(getString(detailResource));

				titleLabel.setVisible(true);
				detailLabel.setVisible(true);
				leftImage.setVisible(true);
				rightImage.setVisible(true);
				}
			}
		}

	public void actionPerformed(ActionEvent evt)
		{
		Object source = evt.getSource();

		if (source == nextButton)
			{
			// nextBusy is shared with submit, so a Next click and an Enter key cannot start a
			// second advance while one is running.
			if (nextBusy)
				return;

			nextBusy = true;
			beginWait();
			try
				{
				// The current page's moveNext decides whether to advance; on false the wizard
				// stays on that page.
				if (validateNext())
					showCurrentPage(true);
				}
			catch (Throwable t)
				{
				handleError(t);
				}
			finally
				{
				endWait();
				nextBusy = false;
				}
			}
		else if (source == backButton)
			{
			if (backBusy)
				return;

			backBusy = true;
			beginWait();
			try
				{
				if (validateBack())
					showCurrentPage(false);
				}
			catch (Throwable t)
				{
				handleError(t);
				}
			finally
				{
				endWait();
				backBusy = false;
				}
			}
		else if (source == finishButton)
			{
			beginWait();
			try
				{
				finish();
				}
			catch (Throwable t)
				{
				handleError(t);
				}
			finally
				{
				endWait();
				}
			}
		else if (source == cancelButton)
			{
			beginWait();
			try
				{
				cancel();
				}
			catch (Throwable t)
				{
				handleError(t);
				}
			finally
				{
				endWait();
				// Runs in finally so the dialog closes even when cancel throws.
				super.cancelDialog();
				}
			}
		}


	protected boolean validateNext() throws Throwable
		{
		return this.state.getCurrentPage().moveNext();
		}

	protected boolean validateBack() throws Throwable
		{
		return this.state.getCurrentPage().movePrevious();
		}

	public void keyPressed(KeyEvent evt)
		{
		int code = evt.getKeyCode();
		// Escape goes through this class's cancelDialog, so the state is marked cancelled before
		// the dialog closes.
		if (code == KeyEvent.VK_ESCAPE)
			{
			cancelDialog();
			evt.consume();
			}
		else if (code == KeyEvent.VK_ENTER && evt.getSource() instanceof JTextField)
			{
			submit();
			evt.consume();
			}
		}

	protected boolean finish() throws Throwable
		{
		// The finished flag is set before canFinish runs, and it stays set if the page refuses.
		this.state.setFinished(true);
		if (this.state.getCurrentPage().canFinish())
			{
			// Calls the base submit, not this class's submit, which would route back to Next or
			// finish.
			super.submit();
			return true;
			}
		else
			return false;
		}

	protected boolean cancel() throws Throwable
		{
		this.state.setCancelled(true);
		this.state.getCurrentPage().exitAll();
		return true;
		}

	protected void submit()
		{
		if (nextBusy)
			return;

		nextBusy = true;
		beginWait();
		try
			{
			// Enter advances while Next is enabled and otherwise tries to finish.
			if (nextButton.isEnabled())
				{
				if (validateNext())
					showCurrentPage(true);
				}
			else
				finish();
			}
		catch (Throwable t)
			{
			handleError(t);
			}
		finally
			{
			endWait();
			nextBusy = false;
			}
		}

	protected void cancelDialog()
		{
		beginWait();
		try
			{
			cancel();
			}
		catch (Throwable t)
			{
			handleError(t);
			}
		finally
			{
			endWait();
			super.cancelDialog();
			}
		}

	private JPanel buildCardPanel()
		{
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());

		int count = this.state.getPageCount();

		for (int i = 0; i < count; i++)
			cardPanel.add(this.state.getPage(i), String.valueOf(i));

		return cardPanel;
		}

	private void updateTitle()
		{
		// Titles combine as follows: base Setup with page Options gives Setup - Options; a null
		// page title keeps the base; an empty base, or one equal to the page title, shows the page
		// title alone.
		String pageTitle = (this.state.getPageCount() > 0) ? this.state.getCurrentPage().getPageTitle() : null;

		if (pageTitle == null)
			{
			if (baseTitle != null)
				{
				setTitle(baseTitle);
				}
			}
		else if (baseTitle == null || baseTitle.length() < 1 || baseTitle.equals(pageTitle))
			{
			setTitle(pageTitle);
			}
		else
			{
			StringBuffer sb = new StringBuffer();
			sb.append(baseTitle);
			sb.append(" - ");
			sb.append(pageTitle);
			setTitle(sb.toString());
			}
		}

	public void showCurrentPage(boolean forward) throws Throwable
		{
		// Copies the state's enable flags onto the buttons; each setter also refreshes the default
		// button.
		setBackEnabled(this.state.getBackEnabled());
		setNextEnabled(this.state.getNextEnabled());
		setFinishEnabled(this.state.getFinishEnabled());
		setCancelEnabled(this.state.getCancelEnabled());

    	this.state.getCurrentPage().positionCursor(this.state);

		updateTitle();

		( (CardLayout) this.cardPanel.getLayout()).show(cardPanel, String.valueOf(this.state.getPageIndex()));

		updateDefaultButton();

		// Forward moves focus to Next, else Finish; backward prefers Back, then Next, then Finish.
		// If none is enabled focus stays where it was.
		if (forward)
			{
			if (nextButton.isEnabled())
				nextButton.requestFocus();
			else if (finishButton.isEnabled())
				finishButton.requestFocus();
			}
		else
			{
			if (backButton.isEnabled())
				backButton.requestFocus();
			else if (nextButton.isEnabled())
				nextButton.requestFocus();
			else if (finishButton.isEnabled())
				finishButton.requestFocus();
			}

		this.state.getCurrentPage().onFinish();
		}

	protected void refreshPage()
		{
		try
			{
			int count = this.state.getPageCount();

			for (int i = 0; i < count; i++)
				{
				this.state.getPage(i).refresh();
				}

			CardLayout layout = (CardLayout) this.cardPanel.getLayout();

			// Resets the state to the pageIndex field (0 unless changed) rather than keeping the
			// state's current index; button flags are not re-applied here.
			this.state.setPageIndex(pageIndex);
	    	this.state.getCurrentPage().positionCursor(this.state);

			updateTitle();

			layout.show(cardPanel, String.valueOf(pageIndex));

			updateDefaultButton();
			}
		catch (Throwable t)
			{
			handleError(t);
			}
		}

	protected void reset()
		{
		super.reset();
		refreshPage();
		}

	public void setBackEnabled(boolean state)
		{
		// Acts only on a real change, so repeated calls leave the default button alone.
		if (backButton.isEnabled() != state)
			{
			backButton.setEnabled(state);
			updateDefaultButton();
			}
		}


	public void setNextEnabled(boolean state)
		{
		if (nextButton.isEnabled() != state)
			{
			nextButton.setEnabled(state);
			updateDefaultButton();
			}
		}

	public void setCancelEnabled(boolean state)
		{
		if (cancelButton.isEnabled() != state)
			{
			cancelButton.setEnabled(state);
			updateDefaultButton();
			}
		}

	public void setFinishEnabled(boolean state)
		{
		if (finishButton.isEnabled() != state)
			{
			finishButton.setEnabled(state);
			updateDefaultButton();
			}
		}

	public void updateDefaultButton()
		{
		JRootPane root = getRootPane();

		// Default button priority is Next, Finish, Back, Cancel; with none enabled, the previous
		// default is left in place.
		if (nextButton.isEnabled())
			root.setDefaultButton(nextButton);
		else if (finishButton.isEnabled())
			root.setDefaultButton(finishButton);
		else if (backButton.isEnabled())
			root.setDefaultButton(backButton);
		else if (cancelButton.isEnabled())
			root.setDefaultButton(cancelButton);
		}
	}
