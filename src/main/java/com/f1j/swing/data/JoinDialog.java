/*
 * A join dialog that RelationshipDialog opens from its select button. On apply it adds a type 0
 * relationship between the two chosen columns to the query.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryRelationship;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

class JoinDialog
	extends RelationshipDialog2
{
	public JdbcQueryRelationship relationship = null;
	
	// constructor--
	
	public JoinDialog(JBook book, QueryEditorPanel queryDef)
		throws F1Exception
	{
		super(book, queryDef,  193);
	}
	
	protected void applyValues() throws Throwable
	{
		String lColumn = ((JdbcQueryColumn) this.leftColumnBox.getSelectedItem()).getAbsoluteName(),
			   rColumn = ((JdbcQueryColumn) this.rightColumnBox.getSelectedItem()).getAbsoluteName();
		
		// The new relationship is kept in the public field so the caller can read it after the
		// dialog closes; it stays null when nothing was applied.
		relationship = this.queryInfo.addRelationship(
			0, lColumn, rColumn, 0);
	}
}
