/*
 * Enlarges three labels on a wizard page by making each bold and scaling its font by 1.6, so a
 * 12-point label becomes 19 points because the cast truncates 19.2.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.LabelControl;

import java.awt.Font;

public class BoldTitlePage extends BaseParamControl {

	public BoldTitlePage( ControlContext context ) {
		super( context, 763, 764, 765 );
	}

	private void boldenLabel( int id ) {
		LabelControl label = getLabel( id );
		Font font = label.getFont();
		label.setFont( new Font( font.getName(),
				( font.getStyle() | Font.BOLD ), (int) ( font.getSize() * 1.6 ) ) );
	}

	protected void initControls() {
		super.initControls();
		boldenLabel( 653 );
		boldenLabel( 655 );
		boldenLabel( 657 );
	}
}
