/*
 * Shows up to 50 lines of the source file in a fixed-width, read-only text area under a column
 * ruler, so the user can set column break positions for a positional import. initControls reads
 * the lines through the wizard's results query switched to handler type 4, then seeds the ruler
 * from the real query's positions. Each ruler value change redraws the break markers, marks the
 * page modified and copies the positions into the preview query's handler; saveSettings copies
 * them into the real query's handler.
 */
package com.f1j.swing.data;

import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.RowSource;
import com.f1j.data.source.File;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.BasicRulerUI;
import com.f1j.swing.tools.ColumnRuler;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.Locale;
import com.calnodor.util.Mapper;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * Page showing the first lines of a fixed width text file with a column ruler.
 */
public class TextPreviewPage extends WizardPage implements PropertyChangeListener {
	/**
	 * Fallback break positions, a single column starting at 0, used to read the raw lines and
	 * whenever the ruler has no values.
	 */
	private int dataPositions[] = {0};
	private File sourceFile;
	
	private ColumnRuler ruler;
	private TextControl previewPane;
	
	private JBook book;
	
	private ImportWizard wizard;
	
	/**
	 * Preview source and query stay null until readPreviewLines runs; propertyChange skips the
	 * preview handler while query is null.
	 */
	private File importFile = null;
	private FileQuery query = null;
	
	public TextPreviewPage(ImportWizard wizard) {
		super(wizard, 831);

		this.wizard = wizard;
		sourceFile = (File)wizard.getSource();
	}

	protected void initControls() {
		super.initControls();
		
		previewPane = getTextControl(716);

		//turn word wrap off
		previewPane.getTextArea().setFont(new Font(Locale.getFixedCharWidthFont(getJBook().getBook().getGroup().getUILocale()), Font.PLAIN, 14));
		previewPane.getTextArea().setLineWrap(false);
		previewPane.getTextArea().setEditable(false);
		previewPane.getTextArea().setEnabled(false);
		
		//always show both scroll bars
		previewPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		previewPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		//set the ruler ui used to paint the text area row header
		UIManager.put(Mapper.m_strMap[56], Mapper.m_strMap[57]);
		
		ruler = new ColumnRuler();
		// Tick width equals the character width, so each tick lines up with one column of the
		// fixed-width font.
		ruler.setTickWidth(previewPane.getCharWidth());
		ruler.addPropertyChangeListener(this);
		previewPane.setRuler(ruler);
		
		((BasicRulerUI)UIManager.getUI(ruler)).setScrollText(previewPane);
		
		book = wizard.getPreviewBook();
		
		// The main book stays locked while the lines are read; readPreviewLines also locks the
		// preview book inside.
		getJBook().getLock();
		try {
	
			readPreviewLines();
			
			previewPane.getTextArea().setCaretPosition(0);
			ruler.setValues(getTextHandler(getQuery()).getDataPositions());
			
		} catch (Throwable e) {
			showError(e);
		} finally {

			getJBook().releaseLock();
			
		}
		
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only ruler value changes count; failures applying them to the preview handler are
		// dropped.
		if (evt.getPropertyName() == "value") {
			previewPane.getTextView().setDataPositions(ruler.getValues());
			
			setModified(true);
			
			if (query != null) {
				try {
					applyPreviewSettings(getTextHandler(query));
				} catch (Throwable e) {}
			}
			
		}
		
	}

	/**
	 * Get values typed in fields on this page and inserts them into query.
	 */
	protected void saveSettings() throws Throwable {
		super.saveSettings();

		applyPreviewSettings(getTextHandler(getQuery()));
		
	}
	
	/**
	 * Uses the ruler's positions when it has any, else dataPositions, plus the source file's code
	 * page.
	 */
	protected void applyPreviewSettings(PositionalText query) throws Throwable {
		if (ruler.getValues() != null) do {
			query.setDataPositions(ruler.getValues());
		} while(false); else do {
			query.setDataPositions(dataPositions);
		} while(false);
		
		query.setCodePage(sourceFile.getCodePage());
	}

	private PositionalText getTextHandler(DataQuery query) {
		return (PositionalText)query.getDataHandler();
	}
	
	private void readPreviewLines() throws Throwable {
		book.getLock();
		try {
			importFile = (File)wizard.getResultsSource(2);

			importFile.setFilePath(sourceFile.getFilePath());
			importFile.setBook((BookImpl)getJBook().getBook());

			query = (FileQuery)wizard.getResultsQuery();
			// Handler type 4 with the single position 0 reads each line as one field, which column
			// 0 of the row source then returns.
			query.setDataHandlerType(4);

			PositionalText handler = getTextHandler(query);
			
			handler.setDataPositions(dataPositions);				
			handler.setLineLimit(50);
			
			RowSource result = query.getRowSource();
			
			StringBuffer lines = new StringBuffer();
			
			// Stops at 50 lines or at the end of data, whichever comes first, matching the
			// handler's line limit.
			for (int i = 0; i < 50 && result.next(); i++) {
				lines.append(result.getString(0));
				lines.append('\n');
			}
			
			previewPane.setText(lines.toString());

			// The preview handler then takes the ruler's positions, or dataPositions while the
			// ruler has none.
			applyPreviewSettings(handler);

		} finally {

			book.releaseLock();

		}
		
	}
	
}
