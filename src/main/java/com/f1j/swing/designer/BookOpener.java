package com.f1j.swing.designer;

import com.f1j.swing.JBook;

/**
 * BookOpener is a Runnable class used to create a Designer or to open
 * a file in a book in the designer.
 *
 *
 */
public class BookOpener implements Runnable
{


    //======================================================================
    //              DECLARATIONS
    //======================================================================

    protected JBook book;
    /**
     * Only used when this call creates the Designer; an existing designer opens the book alone.
     */
    protected String[] files;

    //======================================================================
    //              PUBLIC METHODS
    //======================================================================

    /** C'tor. */

    public BookOpener(JBook book, String[] files)
    {
        this.book = book;
        this.files = files;
    }

    /**
     *  Open the file in the Designer. If the Designer does not exist
     *  then create it.
     */
    public void run()
    {
        // Designer.instance is the single shared designer; the first opener creates it with the
        // given files.
        if (Designer.instance == null)
        {
            new Designer(book, files);
        }
        else if (Designer.instance.startupState < 2)
        {
            // designer has not finished starting up, queue this request
            Designer.instance.queueBookOpener(this);
        }
        else
        {
            // open the book without files and bring the designer forward
            Designer.instance.addFrame(book, null, null, null);
            // Brings the existing designer forward after the book has been opened.
            Designer.instance.requestFocus();
        }
    }

}
