/*
 * A Runnable that clones a JBook and opens the copy in a new Designer child window. When
 * linkParent is set, the copy's view points at the original's parent info view, or at the original
 * view itself if it has none. findBook walks up the component tree to the enclosing Designer to
 * open a book by name.
 */
package com.f1j.swing;

import com.f1j.swing.designer.Designer;
import com.calnodor.util.Obj;

/**
 * Copy the book and open a Designer window.
 *
 */
class DesignerWindowOpener extends Obj implements Runnable {

	transient JBook book;
	transient boolean linkParent;

	@Override
	public void run() {
		JBook b = (JBook) book.clone();
		if (linkParent) {
			b.view.m_parentInfoView = book.view.m_parentInfoView == null ? book.view : book.view.m_parentInfoView;
		}
		Designer.newDesignerChildWindow(b);
	}

	DesignerWindowOpener(JBook book, boolean link) {
		this.book = book;
		linkParent = link;
	}

	/**
	 * Returns the Designer that contains the component, or null.
	 */
	private static Designer findDesigner(java.awt.Component c) {
		for (; c != null; c = c.getParent()) {
			if (c instanceof Designer) {
				return (Designer) c;
			}
		}
		return null;
	}

	public static JBook findBook(JBook aBook, String bookName) {
		Designer d = findDesigner(aBook);
		// Returns null when the book is not inside any Designer.
		return d == null ? null : d.openBook(bookName, (short) 103, false);
	}
}
