package com.f1j.spreadsheet;

/**
 * A book's window settings: its position (left, top) in twips, the active sheet and which sheet
 * tabs are selected.
 */
public class ViewInfo {
    final BookImpl book;
    public int left;
    public int top;
    public int activeSheet;
    boolean[] tabSelected = new boolean[0];

    public ViewInfo(BookImpl book, ViewInfo source) {
        this.book = book;
        if (source != null) {
            copyFrom(source);
        }
    }

    public boolean isTabSelected(int index) {
        return index >= 0 && index < tabSelected.length && tabSelected[index];
    }

    public void setTabSelected(int index, boolean selected) {
        if (index < 0) {
            return;
        }
        if (index >= tabSelected.length) {
            boolean[] larger = new boolean[index + 1];
            System.arraycopy(tabSelected, 0, larger, 0, tabSelected.length);
            tabSelected = larger;
        }
        tabSelected[index] = selected;
    }

    /** Keeps the settings within the book's sheets after sheets were added or deleted. */
    public void validate() {
        int count = book == null ? tabSelected.length : book.getSheetCount();
        if (activeSheet >= count) {
            activeSheet = Math.max(count - 1, 0);
        }
        if (tabSelected.length > count) {
            boolean[] smaller = new boolean[count];
            System.arraycopy(tabSelected, 0, smaller, 0, count);
            tabSelected = smaller;
        }
    }

    public void copyFrom(ViewInfo other) {
        left = other.left;
        top = other.top;
        activeSheet = other.activeSheet;
        tabSelected = (boolean[]) other.tabSelected.clone();
    }

    /** Back to the first sheet, alone selected. */
    public void reset() {
        activeSheet = 0;
        tabSelected = new boolean[0];
        setTabSelected(0, true);
    }

    public void clear() {
        left = 0;
        top = 0;
        reset();
    }
}
