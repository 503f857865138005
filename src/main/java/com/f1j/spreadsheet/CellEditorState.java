/*
 * Holds the state of a text edit that is under way. A TextLayout model keeps the text, fonts and
 * alignment apart from any control. The class also tracks the last selection range and which
 * text-area control is current. setCurrentEditor hands the edit from one control to another: it
 * first pulls text and selection out of the outgoing control with syncFromEditor, then pushes the
 * model into the incoming control with showTextIn, so the model is the point of hand-off. The rich
 * editor is created the first time attachRichEditor runs and is kept in step with the main editor.
 * hasUnsavedChanges compares the model against the control now showing.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.TextLayout;
import com.f1j.ss.report.ReportRange;
import com.f1j.ui.MultiFontTextAreaControl;
import com.f1j.ui.TextAreaControl;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

class CellEditorState extends Obj {

	CellEditorState(Controller cont) {
		previousEditor = null;
		controller = cont;
		selection = new SelectionModel(cont.getSheetViewInfo());
		textModel = new TextLayout();
	}

	boolean isActive() {
		return active;
	}

	View getView() {
		return controller.view;
	}

	boolean hasEditor() {
		return active && currentEditor != null;
	}

	boolean isEditingCell() {
		// Editing counts as cell editing only when the current control is the main or the rich
		// editor, not some other text area.
		return hasEditor() && (currentEditor == mainEditor || currentEditor == richEditor);
	}

	boolean isEditingFormula() {
		return isEditingCell() && currentEditor.charAt(0) == '=';
	}

	boolean isWaitingForReference() {
		// The caret after '=', an operator, '(', ',' or ':' (spaces between), or at the end of the
		// reference last put in.
		int at = isEditingFormula() ? currentEditor.getSelectionStart() : -1;
		// before walks left over spaces but stops at 1, so charAt(before - 1) never reads below
		// index 0. For "=A1+  " with the caret at 6, before becomes 4 and the character tested is
		// '+', so the result is true. When no formula is being edited, at is -1, the loop is
		// skipped, and at > 0 fails before charAt is reached.
		int before = at;
		while (before > 1 && currentEditor.charAt(before - 1) == ' ') {
			--before;
		}
		// The caret must be a single point, with no text selected. scrollY holds the position
		// compared here as the end of the last reference.
		return at > 0 && at == currentEditor.getSelectionEnd() && (at == scrollY || "=+-*/^&<>(,:".indexOf(currentEditor.charAt(before - 1)) >= 0);
	}

	/**
	 * Once a switch has happened, the answer comes from the control that was current before the
	 * switch, not from the one current now.
	 */
	boolean isMainEditorActive() {
		if (previousEditor == null) {
			return currentEditor != null && currentEditor == mainEditor;
		} else {
			return previousEditor == mainEditor;
		}
	}

	boolean setCurrentEditor(TextAreaControl ta) {
		// The rich editor's peer is mapped back to the rich editor, so selecting the peer is not
		// treated as a switch.
		if (richEditor != null && ta == richEditor.getPeer()) {
			ta = richEditor;
		}
		// Returns false when the control is already current, and true after an actual switch.
		if (ta == currentEditor) {
			return false;
		} else {
			if (currentEditor != null) {
				previousEditor = currentEditor;

				switching = false;
				// The outgoing control's text and selection go into the model before currentEditor
				// is replaced. Without this, the new control would show stale text.
				syncFromEditor();
			}
			currentEditor = ta;
			if (currentEditor != null) {
				// The incoming control gets the model's text and selection, then the controller is
				// registered as its listener.
				showTextIn(currentEditor);
				currentEditor.addListener(controller);
			}
		}
		return true;
	}

	MultiFontTextAreaControl getRichEditor() {
		return richEditor;
	}

	/**
	 * A control passed in is returned as is. Only null makes the adapter create a new multi-font
	 * text area.
	 */
	MultiFontTextAreaControl ensureRichEditor(MultiFontTextAreaControl ta, int attrFlags) {
		if (ta == null) {
			ta = getView().getAdapter().createMultiFontTextArea(attrFlags);
		}
		return ta;
	}

	/**
	 * Only the first call creates the rich editor. Later calls return it and ignore both arguments
	 * until releaseRichEditor clears it.
	 */
	MultiFontTextAreaControl attachRichEditor(TextAreaControl mainTa, int attributesFlags) {
		if (richEditor == null) {
			richEditor = ensureRichEditor(null, attributesFlags);
			richEditor.setWantsMouseEvents(false);
			richEditor.addListener(controller);
			if (mainTa != null) {
				// The main text area is registered as a dependent of the rich editor and is
				// listened to by the controller as well.
				richEditor.addDependent(mainTa);
				mainTa.addListener(controller);
			}
		}
		return richEditor;
	}

	void releaseRichEditor() {
		if (richEditor != null) {
			richEditor.removeListener(controller);
			richEditor.dispose();
			// Clearing the field lets a later attachRichEditor create a new control.
			richEditor = null;
		}
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Resets the model for a new edit: empty text, the given default font, alignment value 1, and
	 * multiline on.
	 */
	void beginEdit(Font2 defaultFont) {
		setText("");
		setTextFormat(defaultFont);
		setCaret(1);
		setMultiline(true);
	}

	void setText(String str) {
		textModel.setText(str);
	}

	void setTextFormat(Font2 font) {
		textModel.setFont(font);
	}

	void setStyle(FontSet attrs) {
		if (attrs != null) {
			textModel.setAttributes(attrs);
		}
	}

	void setCaret(int alignment) {
		textModel.setAlignment(alignment);
	}

	/**
	 * Unlike setCaret, this sets the vertical alignment, on the model's format object.
	 */
	void setAnchor(int alignment) {
		textModel.getFormat().setVertAlign(alignment);
	}

	void setMultiline(boolean multiline) {
		textModel.setMultiline(multiline);
	}

	/**
	 * A multi-font control receives the full format, while a plain control receives only the text
	 * string. Both then get the saved selection. When the target is the main editor, the rich
	 * editor is updated too, so the two stay in step.
	 */
	void showTextIn(TextAreaControl context) {

		if (context instanceof MultiFontTextAreaControl) {
            MultiFontTextAreaControl prt = (MultiFontTextAreaControl)context;
            prt.applyFormat(textModel);
		} else {
            context.setCheckedText(textModel.getTextString());
        }
		context.select(selStart, selEnd);
		if (context == mainEditor && richEditor != null) {
			richEditor.applyFormat(textModel);
		}

	}

	void setReportRange(ReportRange rpt) {
		reportRange = rpt;
	}

	void syncFromEditor() {
		// With no control, or one not showing, the method returns early, so selStart and selEnd
		// keep their previous values.
		if (currentEditor == null || !currentEditor.isShowing()) {
			return;
		}
		if (currentEditor == mainEditor) {
			// When a rich editor is attached, the main editor's text is read through the rich
			// editor's format instead, so style runs are kept.
			if (richEditor == null) {
                textModel.setText(mainEditor.getText());
			} else {
				richEditor.fillFormat(textModel);
			}
		} else if (currentEditor == richEditor) {
			richEditor.fillFormat(textModel);
		} else if (currentEditor instanceof MultiFontTextAreaControl) {
			MultiFontTextAreaControl prt = (MultiFontTextAreaControl) currentEditor;
			prt.fillFormat(textModel);
		} else {
            textModel.setText(currentEditor.getText());
		}
		selStart = currentEditor.getSelectionStart();
		selEnd = currentEditor.getSelectionEnd();
	}

	FontSet getTextStyle() {
		return textModel.getAttributes();
	}

	TextBuffer getTextBuffer() {
		return textModel.getText();
	}

	public static String getEditorText(TextAreaControl tac) {
        return tac.getText();
    }

	ReportRange getReportRange() {
		return reportRange;
	}

	boolean hasUnsavedChanges() {
		if (currentEditor == null || !currentEditor.isShowing()) {
			return false;
		}
		// The text is compared first. Style runs are compared only when a rich editor exists,
		// since plain controls carry no runs.
		if (!getTextBuffer().contentEqualsString(getEditorText(currentEditor))) {
			return true;
		}
		if (richEditor == null) {
			return false;
		} else {
			return !getTextStyle().equalsRuns(richEditor.getRuns());
		}
	}

	private ReportRange reportRange;
	TextAreaControl currentEditor;
	TextAreaControl mainEditor;
	private MultiFontTextAreaControl richEditor;
	private TextAreaControl previousEditor;
	boolean active;
	boolean cancelled;
	boolean committed;
	boolean switching;
	SelectionModel selection;
	/**
	 * selStart and selEnd hold the last selection copied from a control. showTextIn applies them
	 * to the next control.
	 */
	int selStart;
	int selEnd;
	int scrollX;
	/**
	 * isWaitingForReference compares the caret with scrollY.
	 */
	int scrollY;
	int editLength;
	boolean visibleFlags[];
    /**
     * Holds the edit's text and formatting while it is handed from one control to another.
     */
    private TextLayout textModel;
	private Controller controller;
}
