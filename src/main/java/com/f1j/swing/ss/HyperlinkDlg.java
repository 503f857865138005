/*
 * Edits the hyperlink of the first selected cell range through four link kinds: cell reference,
 * web, file and e-mail. loadValues stores the active sheet and the selection's bounds in fields,
 * then turns a single existing link back into a kind plus a plain address. applyValues later
 * writes to that same sheet and range, so loading must come first. On OK the address is normalised
 * for its kind, given a subtype and added as a link inside an undo transaction; a blank address
 * instead removes the range's links. updateControlStates swaps the address label and shows the
 * subject field only for e-mail.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.Hyperlink;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.UndoRecord;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** Hyperlink dialog.
This class provides a dialog for editing hyperlinks. You
can use the dialog to add hyperlinks to cells and to edit existing
hyperlinks.
 */
public class HyperlinkDlg extends Dialog {
	private JRadioButton referenceButton;
	private JRadioButton webButton;
	private JRadioButton fileButton;
	private JRadioButton emailButton;
	private JTextField addressField;
	private LabelControl referenceLabel;
	private JTextField subjectField;
	private LabelControl subjectLabel;
	/**
	 * Sheet number and inclusive bounds of the range being edited, set by loadValues and read by
	 * applyValues.
	 */
	private int sheetIndex;
	private int row1;
	private int row2;
	private int col1;
	private int col2;

	/** Constructor.
	@param book the associated book.
	 */
	public HyperlinkDlg(JBook book) {
		super(book, true, 67);
	}

	/** Creates the dialog controls.
	 */
	protected void createControls() {
		super.createControls();
		referenceButton = createRadioButton(1);
		webButton       = createRadioButton(2);
		fileButton      = createRadioButton(3);
		emailButton     = createRadioButton(4);
	    referenceLabel  = getLabel(6);
	    addressField    = createTextField(7);
	    subjectLabel  = getLabel(8);
	    subjectField    = createTextField(9);
	}

	/** Updates the controls when a new type of action is selected */
	protected void updateControlStates() {
		// Stays 0 when no kind button is selected, and the label then takes string 0.
		int fidAddressString = 0;
		if (emailButton.isSelected()) {
			fidAddressString = 71;
			subjectField.setVisible(true);
			subjectLabel.setVisible(true);
		} else {
			subjectField.setVisible(false);
			subjectLabel.setVisible(false);
			if (referenceButton.isSelected()) {
				fidAddressString = 68;
			} else if (webButton.isSelected()) {
				fidAddressString = 69;
			} else if (fileButton.isSelected()) {
				fidAddressString = 70;
			}
		}
		referenceLabel.setText(getString(fidAddressString));
		referenceLabel.setDisplayedMnemonic(resources.getMnemonic(fidAddressString));
	}

	/**
	 * A null result or any exception while parsing counts as invalid.
	 */
	private boolean isValidReference(String ref) {
		try {
			return bookModel.formulaToRangeRef(ref) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static String joinUrl(String base, String tail, String separator) {
		int len = separator.length();
		boolean baseEndsWithSeparator = (base.length() - len == base.lastIndexOf(separator));
		boolean tailStartsWithSeparator = (tail.indexOf(separator) == 0);
		if (baseEndsWithSeparator != tailStartsWithSeparator) {
			return new StringBuffer().append(base).append(tail).
			toString();
		}
		if (baseEndsWithSeparator == false) {
			return new StringBuffer().append(base).append(separator).append(tail).toString();
		}
		// Both sides carry the separator; the duplicate at the start of tail is dropped.
		return new StringBuffer().append(base).append(tail.substring(len)).toString();
	}

	/** Loads the hyperlink of the current selection into the controls */
	protected void loadValues() {
		try {
			// The link goes on the first selected range; its current link is loaded only when a
			// single range is selected, and with several the fields keep their defaults.
			if (bookModel.getSelectionCount() >= 1) {
				RangeRef range = bookModel.getSelection(0);
				// The sheet number comes from the view's current sheet, not from the selection.
				sheetIndex = bookModel.getSSView().getSheet().getSheetNumber();
				row1 = range.getRow1();
				col1 = range.getCol1();
				row2 = range.getRow2();
				col2 = range.getCol2();
			}
			if (bookModel.getSelectionCount() == 1) {
				Hyperlink[] hl = ((SheetImpl)bookModel.getSSView().getSheet()).getHyperlinks(row1,col1,row2,col2);
				String link = null;
				// With zero or several links on the range, the address stays empty and the
				// reference kind is chosen.
				if (hl != null && hl.length == 1) {
					link = hl[0].getLinkString();
				}
				if (link == null || link.length() <= 0 || hl.length != 1) {
					referenceButton.setSelected(true);
					addressField.setText("");
				} else {
					// Determine the hyperlink type
					switch(hl[0].getType()) {
						// Kinds 1 and 2 are split by prefix: a "mailto:" prefix means e-mail,
						// anything else web.
						case 1:
						case 2:
							if (isMailto(link)) {
								emailButton.setSelected(true);
								int queryIndex = link.indexOf("?");
								if (queryIndex >= 0) {
									int subjectIndex = indexOfParam(link, "subject");
									if (subjectIndex >= 0) {
										// indexOfParam returns the index of the "?" or "&", so 2
										// more than the name's length skips the lead char and "=".
										// For "mailto:a@b?subject=Hi" the index is 10, and 10 + 7
										// + 2 = 19 gives subject "Hi"; the query is then cut off
										// and the prefix stripped, leaving "a@b".
										int impliedIndex = subjectIndex + "subject".length() + 2;
										int next = link.indexOf("&",impliedIndex);
										if (next < 0) {
											next = link.length();
										}
										subjectField.setText(link.substring(impliedIndex,next));
									}
									int bodyIndex = indexOfParam(link, "body");
									if (bodyIndex >= 0) {
										int impliedIndex = bodyIndex + "body".length() + 2;
										int next = link.indexOf("&",impliedIndex);
										if (next < 0) {
											next = link.length();
										}
									}
									link = link.substring(0,queryIndex);
								}
								link = link.substring(mailPrefixes[indexOfPrefix(mailPrefixes, link)].length());
							} else {
								webButton.setSelected(true);
								int index = indexOfPrefix(webPrefixes, link);
								if (hl[0].getType() == 1) {
									if (index < 0) {
										link = joinUrl(webPrefixes[0], link, "/");
									}
								} else {
									if (index >= 0) {
										link = link.substring(webPrefixes[index].length());
									}
								}
							}
							break;
						// Kind 0 is a cell reference; every kind other than 0, 1 and 2 selects the
						// file button.
						case 0:
							referenceButton.setSelected(true);
							break;
						default:
							fileButton.setSelected(true);
							break;
					}
					// Report the link
					addressField.setText(link);
				}
			}
			// Runs only if no F1Exception was raised above, since the catch skips it.
			updateControlStates();
		} catch (F1Exception e) {
		}
	}

	/**
	 * Case-insensitive; returns the index of the "?" or "&" that leads "param=", trying the "?"
	 * form first, or -1. The index refers to the trimmed url.
	 */
	private int indexOfParam(String url, String param) {
		if (param == null) {
			return -1;
		}
		url = url.trim().toLowerCase();
		param = param.trim().toLowerCase();
		String queryParam = "?"+param+"=";
		int queryIndex = url.indexOf(queryParam);
		if (queryIndex >= 0) {
			return queryIndex;
		}
		String classParam = "&"+param+"=";
		queryIndex = url.indexOf(classParam);
		return queryIndex;
	}

	private boolean hasParam(String url, String param) {
		return indexOfParam(url, param) >= 0;
	}

	/**
	 * Appends "param=value", led by "?" when the url has no query yet, else by "&". A null or
	 * empty value, or a param already present, leaves the url unchanged. E.g. "mailto:a@b" with
	 * subject "Hi" gives "mailto:a@b?subject=Hi".
	 */
	private String addParam(String url, String param, String value) {
		if (value == null || value.length() < 1 || hasParam(url, param)) {
			return url;
		}
		int queryIndex = url.indexOf("?");
		String lead = queryIndex >= 0? "&":"?";
		return new StringBuffer().append(url).append(lead).append(param).append("=").append(value).toString();
	}

	protected JComponent getFocusComponent() {
		return addressField;
	}

	/** OK Button or OK keyboard action has been pressed */
	protected void applyValues() throws Throwable {
		String tip = null;
		// The transaction is opened before the change and registered only at the end, so an
		// exception such as an invalid reference leaves it unregistered.
		UndoRecord record = createTransaction(71303198);
		// The tooltip of the first existing link on the range is carried over to the new link.
		Hyperlink[] hl = ((SheetImpl)bookModel.getSSView().getSheet()).getHyperlinks(row1,col1,row2,col2);
		if (hl != null && hl.length > 0) {
			tip = hl[0].getToolTipString();
		}
		int subtype = -1;
		String address = addressField.getText().trim();
		if (address != null && address.length() > 0) {
			if (referenceButton.isSelected()) {
				// References are checked by parsing them as a formula; a failure aborts with error
				// 4.
				if (!isValidReference(address)) {
					throw new F1Exception((short) 4);
				}
				subtype = 0;
			} else if (webButton.isSelected()) {
				// Backslashes and the platform separator become "/" before the local-path test.
				address = replaceAll(
					replaceAll(address, "\\", "/"),
					File.separator, "/");
				if (isLocalPath(address) == false) {
					subtype = 1;
					int index = indexOfPrefix(webPrefixes, address);
					if (index < 0) {
						address = joinUrl(webPrefixes[0], address, "/");
					}
				} else {
					subtype = 2;
				}
			} else if (fileButton.isSelected()) {
				// Subtype 4 or 3 depends on isExistingFile, and slashes are then turned into the
				// platform separator.
				subtype = isExistingFile(address)? 4 : 3;
				address = replaceAll(
					replaceAll(address, "\\", File.separator),
					"/", File.separator);
			} else if (emailButton.isSelected()) {
				// E-mail gets subtype 1, the same as remote web links, and loadValues tells them
				// apart by the "mailto:" prefix.
				subtype = 1;
				if (isMailto(address) == false) {
					address = new StringBuffer().append(mailPrefixes[0]).append(address).toString();
				}
				address = replaceAll(
					replaceAll(address, "\\", "/"),
					File.separator, "/");
				// The subject is added as a query parameter unless the address already carries
				// one.
				address = addParam(address, "subject", subjectField.getText());
			}
			bookModel.addHyperlink(sheetIndex, row1, col1, row2, col2, address, subtype, tip);
		} else {
			// A blank address removes every link the range returned, so OK with an empty field
			// deletes links.
			if (hl != null) {
				for (int i = 0; i < hl.length; ++i) {
					bookModel.removeHyperlink(hl[i]);
				}
			}
		}
		addUndoEdit(record);
	}

	/**
	 * Refreshes the label and subject visibility on every action before the base class handles it.
	 */
	public void actionPerformed(ActionEvent event) {
		updateControlStates();
		super.actionPerformed(event);
	}

	/**
	 * Trims and lowercases the address, so matching ignores case and surrounding spaces against
	 * the lowercase prefixes; returns the first matching index or -1.
	 */
	private int indexOfPrefix(String[] prefixes, String address) {
		address = address.trim().toLowerCase();
		for (int i = 0; i < prefixes.length; ++i) {
			if (address.startsWith(prefixes[i])) {
				return i;
			}
		}
		return -1;
	}

	private boolean hasPrefix(String[] prefixes, String address) {
		return (indexOfPrefix(prefixes, address) >= 0);
	}

	private static final String[] webPrefixes = {
		"http://",
		"ftp://"
	};

	private static final String[] mailPrefixes = { "mailto:" };

	private boolean isMailto(String address) {
		return hasPrefix(mailPrefixes, address);
	}

	private boolean isWebLink(String address) {
		return hasPrefix(webPrefixes, address);
	}

	/**
	 * Local means none of these, compared in lowercase: a web prefix, a leading "//", or a leading
	 * "www".
	 */
	private boolean isLocalPath(String address) {
		address = address.toLowerCase();
		return (isWebLink(address) == false) &&
			(address.startsWith("//") == false) &&
			(address.startsWith("www") == false);
	}

	/**
	 * Equal strings return text unchanged, which also keeps the loop from never ending. E.g.
	 * "a\b\c" with backslash to "/" gives "a/b/c" in two passes.
	 */
	static String replaceAll(String text, String oldStr, String newStr) {
		if (oldStr.equals(newStr)) {
			return text;
		}
		int index = -1;
		// Each pass searches again from the start, so newStr must not contain oldStr.
		for (index = text.indexOf(oldStr); index >= 0; index = text.indexOf(oldStr)) {
			text = new StringBuffer().append(text.substring(0,index)).append(newStr).
			append(text.substring(index + oldStr.length())).toString();
		}
		return text;
	}

	/**
	 * Prefixes the path with the book name up to its last separator, trying File.pathSeparator,
	 * then a backslash, then "/". With none of them in the book name the path is returned as
	 * given; the first two cases are made absolute with File.getAbsolutePath.
	 */
	private String resolvePath(String filePath) {
		String bookPath = bookModel.getBook().getName();
		int index = bookPath.lastIndexOf(File.pathSeparator);
		int len = File.pathSeparator.length();
		boolean abs = true;
		if (index >= 0) {
			replaceAll(filePath, "\\", File.pathSeparator);
			replaceAll(filePath, "/", File.pathSeparator);
		} else {
			len = 1;
			index = bookPath.lastIndexOf("\\");
			if (index >= 0) {
				replaceAll(bookPath, "\\", File.pathSeparator);
				replaceAll(filePath, "\\", File.pathSeparator);
				replaceAll(filePath, "/", File.pathSeparator);
			} else {
				index =	bookPath.lastIndexOf("/");
				if (index < 0) {
					return filePath;
				}
				replaceAll(filePath, "\\", "/");
				replaceAll(filePath, File.pathSeparator, "/");
				abs = false;
			}
		}
		filePath = new StringBuffer().append(bookPath.substring(0,index+len)).
			append(filePath).toString();

		// Make It Absolute
		if (abs) {
			filePath = new File(filePath).getAbsolutePath();
		}
		return filePath;
	}

	/**
	 * A null resolved path counts as existing; a check that throws leaves the file counted as
	 * missing.
	 */
	private boolean isExistingFile(String filePath) {
		String resolvedPath = resolvePath(filePath);
		if (resolvedPath == null) {
			return true;
		}
		boolean exists = false;
		try {
			File file = new File(resolvedPath);
			exists = file != null && file.exists();
		} catch (Exception ignore) {
		}
		if (resolvedPath.equals(filePath)) {
			exists = !exists;
		}
		return exists;
	}
}
