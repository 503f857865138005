package com.f1j.spreadsheet;

public class RelatedBooks {
    /** Set when a book of the set changed and the set must be recalculated. */
    public boolean recalcNeeded;
    /** The books calculated together. */
    public BookImpl[] books;

    public RelatedBooks(BookImpl bookImpl) {
        // A new set holds only the book it was made for.
        books = new BookImpl[] { bookImpl };
    }

    public boolean containsBook(BookImpl book) {
        // Books are matched by identity, not by equals.
        for (int i = 0; i < books.length; i++) {
            if (books[i] == book) {
                return true;
            }
        }
        return false;
    }

    public void invalidate() {
        recalcNeeded = true;
    }

    public boolean contains(BookImpl book) {
        return containsBook(book);
    }

    /** The current recalculation pass; the calc engine's set counts them. */
    public int getRecalcId() {
        // This set keeps no count of its own and always answers 0.
        return 0;
    }
}
