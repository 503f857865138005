package com.f1j.spreadsheet;

/**
 *	Callback that receives a BookModel.
 */
public interface BookModelCallback
{
	/**
	 *	Callback method.
	 */
	void callback(BookModel book);
}
