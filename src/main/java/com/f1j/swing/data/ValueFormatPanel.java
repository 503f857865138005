/*
 * Wizard panel with a grid that sets, for each data field, a conversion type and a value format,
 * plus yes and no radio buttons that turn conversion on or off. The grid is built once in
 * createCustomControl and sized from the header, choice and format text widths. On first open the
 * grid rows come from the wizard's format options. On advancing, each row's format text is parsed
 * against the book under its lock and written back to those options.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.f1j.data.wizard.FormatOptions;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Query wizard panel to set the value conversion of the data fields.
 */
class ValueFormatPanel extends BaseParamControl
{
	/**
	 * Format strings offered in column 2, taken from the book for its basic locale.
	 */
	private String[]            valueFormats;
	/**
	 * Conversion type names; the index of a name is the stored format type, and index 0 means no
	 * conversion.
	 */
	private String[]            formatNames;
	private JRadioButton        yesRadio;
	private JRadioButton        noRadio;
	/**
	 * Minimum width of column 0, from its header text; field names can widen it later.
	 */
	private int                 labelWidth;

	private JScrollPane         scrollPane = null;
	private EditableTable       table = null;
	private ValueFormatTableModel model;

	ValueFormatPanel( ControlContext cx )
	{
		super( cx, 802, 803, 804 );
	}

	protected void initControls()
	{
		super.initControls();
		yesRadio = getRadioButton( 691 );
		noRadio = getRadioButton( 692 );
	}

	/**
	 * Create the column conversion grid.
	 */
	public JComponent createCustomControl( ControlInfo ci )
	{
		switch( ci.id ) {
		case 690: // grid
			// The first argument, 0, is passed as it stands to getValueFormats.
			valueFormats =
				getModel().getBookContext().getBook().getValueFormats( 0,
					getModel().getBookContext().getBook().getGroup().getBasicLocaleInfo() );
			formatNames = DialogBuilder.splitItems( getString(806) );
			String[] columns = DialogBuilder.splitItems( getString(805) );
			// formatNames[0] is the blank value, so picking it erases that row's format.
			model = new ValueFormatTableModel( this, columns, formatNames[0] );
			table = new EditableTable( model, false );
			table.setColumnEditor( createChoice( formatNames, false ), 1 );
			table.setColumnEditor( createChoice( valueFormats, true ), 2 );
			int nRowHeight = getButtonHeight();
			table.setRowHeight( nRowHeight );
			FontMetrics fm = table.getFontMetrics( table.getFont() );
			labelWidth = fm.stringWidth( columns[0] ) + 10;
			table.setColumnMinWidth( 0, labelWidth ); // data column
			int nMaxWidth = fm.stringWidth(columns[1])+10;
			table.setColumnMinWidth( 1, nMaxWidth ); // conversion column
			for( int i = 0; i < formatNames.length; i++ ) {
				// Choice text width plus the row height plus 10; for example 60 + 20 + 10 gives
				// 90, which replaces a smaller header width.
				int nWidth = fm.stringWidth( formatNames[i] ) + nRowHeight + 10;
				if( nWidth > nMaxWidth ) nMaxWidth = nWidth;
			}
			table.setColumnPrefWidth( 1, nMaxWidth );
			table.setColumnMaxWidth( 1, nMaxWidth );
			nMaxWidth = fm.stringWidth( columns[2] ) + 10;
			table.setColumnMinWidth( 2, nMaxWidth ); // format column
			for( int i = 0; i < valueFormats.length; i++ ) {
				int nWidth = fm.stringWidth( valueFormats[i] ) + nRowHeight + 10;
				if( nWidth > nMaxWidth ) nMaxWidth = nWidth;
			}
			// Column 2 has its minimum from the header only, but its preferred and maximum widths
			// come from the widest format string.
			table.setColumnMaxWidth( 2, nMaxWidth );
			table.setColumnPrefWidth( 2, nMaxWidth );
			scrollPane = new JScrollPane( table );
			table.attachTo( scrollPane );
			table.finishLayout();
			return scrollPane;

		default:
			return super.createCustomControl( ci );
		}
	}

	protected void onFinish()
	{
		table.editCellAt( 0, 1 );
	}

	protected void positionCursor( WizardState wstate )
		throws Throwable
	{
		super.positionCursor( wstate );

		if( isFirstOpen() ) {
			model.clearRows();
			FormatOptions wdata = getModel().getWizardData().getFormatOptions();
			String[] names = wdata.getFieldNames();

			if( names != null ) {
				Object[] rowData = new Object[model.getColumnCount()];
				FontMetrics fm = table.getFontMetrics( table.getFont() );
				// Column 0 starts at the header width and grows to the widest field name plus 10.
				int nMaxWidth = labelWidth;

				int nSize = names.length;
				for( int i = 0; i < nSize; i++ ) {
					rowData[0] = names[i];
					// The stored format type indexes formatNames, so it must lie between 0 and
					// formatNames.length - 1.
					rowData[1] = new CellValue( formatNames, formatNames[wdata.getField(names[i]).getFormatType()] );
					rowData[2] = new CellValue( valueFormats, wdata.getField(names[i]).getFormat() );
					model.addRow( rowData );

					int nWidth = fm.stringWidth(names[i]) + 10;
					if( nWidth > nMaxWidth ) nMaxWidth = nWidth;
				}
				// Resize Column 0
				table.setColumnMinWidth( 0, nMaxWidth );
				table.setColumnMaxWidth( 0, nMaxWidth );
				table.setColumnPrefWidth( 0, nMaxWidth );
				table.finishLayout();
			}

			if( getModel().getWizardData().getFormatOptions().isConversionEnabled() ) {
				yesRadio.setSelected( true );
				noRadio.setSelected( false );
			}
			else {
				yesRadio.setSelected( false );
				noRadio.setSelected( true );
			}
			// The viewport is five adjusted rows tall; the scroll pane adds one font height for
			// the header.
			table.setPreferredScrollableViewportSize( new Dimension( 500, 5 * getAdjustedHeight() ) );
			scrollPane.setPreferredSize(
				new Dimension(
					500, 5 * getAdjustedHeight() +
						table.getFontMetrics( table.getFont() ).getHeight() ) );
			table.getTableHeader().setReorderingAllowed( false );
		}
	}

	/**
	 * Case-insensitive lookup of a conversion name; null or an unknown name gives 0, the
	 * no-conversion index.
	 */
	private int indexOfFormat( String s )
	{
		if( s != null ) {
			for( int i = 0; i < formatNames.length; i++ ) {
				if( s.equalsIgnoreCase( formatNames[i] ) ) {
					return i;
				}
			}
			return 0;
		}
		else
			return 0;
	}

	/**
	 * Returns null for null input; otherwise it re-formats the parsed text with the book's group
	 * and throws a Throwable with message 16 when the text does not parse.
	 */
	private String parseValue( String sRaw )
		throws Throwable
	{
		if( sRaw != null ) {
			String sResult;
			// The lock is held only while the book is read and is released in finally, even when
			// parsing throws.
			getModel().getBookContext().getLock();
			try {
				Group bookGroup = getModel().getBookContext().getBook().getGroup();

				FormatSpec fs = new FormatSpec( 0, false );
				if( fs.parseString( bookGroup, new com.calnodor.util.TextBuffer( sRaw ), null,
									bookGroup.getBasicLocaleInfo() ) ) {
					sResult = fs.format( bookGroup );
				}
				else {
					throw new Throwable( getString(16) );
				}
			}
			finally {
				getModel().getBookContext().releaseLock();
			}

			return sResult;
		}
		else
			return null;
	}

	protected boolean canAdvance()
		throws Throwable
	{
		if( !super.canAdvance() ) return false;

		int nSize = model.getRowCount();
		FormatOptions wdata = getModel().getWizardData().getFormatOptions();

		String sName;
		String sFormatValue;
		int nFormatType;

		for( int i = 0; i < nSize; i++ ) {
			sName = model.getStringValue( i, 0 );
			nFormatType = indexOfFormat( model.getStringValue( i, 1 ) );
			// The format is read only for a real conversion type; for type 0 it is null, so
			// parseValue returns null and the field's format is set to null.
			sFormatValue = nFormatType > 0 ? model.getStringValue( i, 2 ) : null;

			wdata.getField(sName).setFormatType(nFormatType);
			wdata.getField(sName).setFormat(parseValue(sFormatValue));
		}
		// The conversion flag follows the yes radio button alone.
		wdata.setConversionEnabled( yesRadio.isSelected() );

		return true;
	}
}
