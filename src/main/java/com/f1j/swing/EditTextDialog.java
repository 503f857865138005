/*
 * Dialog that edits one string: a text field when rows is 1, otherwise a line-wrapping text area
 * inside a scroll pane. The editor is laid out with a label built from the title and the OK and
 * Cancel buttons inherited from Dialog, and getInputText reads back the current text.
 */
package com.f1j.swing;

import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class EditTextDialog
    extends Dialog
{
   
   /**
    * Always the text component itself, even when the scroll pane is what gets laid out, so
    * getInputText reads the text directly.
    */
   private JTextComponent input; 
    
    public 
    EditTextDialog(java.awt.Component book, 
                   Adapter g, 
                   Resources r,
                   String title,
                   String value,
                   int rows, 
                   int cols, 
                   int maxCount,
                   int moreResource)
    {
        super(book, g, r, title,true);
        // A null value shows as an empty editor.
        if (value==null)
            value = "";
        
        JComponent editComponent;
        if (rows == 1)
        {
           // Single line uses a text field.
           JTextField text = new JTextField(value,cols);
           editComponent = input = text;
        }
        else
        {
            // Multi-line use textArea.
            JTextArea text = new JTextArea(rows, cols);
            text.setLineWrap(true);
            text.setText(value);
            // Only the multi-line area registers the dialog as focus and document listener; the
            // single-line field gets neither.
            text.addFocusListener(this);
            text.getDocument().addDocumentListener(this);
            
            editComponent = new JScrollPane(text);
            input = text;
        }
            
        if (maxCount==-1)
            maxCount = value.length();
        
        
        Container panel = getContentPane();
        GridBagHelper h = getGridHelper();
        // The label text is the title followed by a colon.
        h.addToGrid(this,panel,new JLabel(title+":"),0,0);
        h.addToGrid(this,panel,editComponent,0,1);
        h.addToLayout(this,
                      panel,okButton,1,0,1,1,0,0,0,0,
                      new Insets(5,10,0,0),GridBagConstraints.HORIZONTAL,
                      GridBagConstraints.NORTH);
        h.addToLayout(this,
                      panel,cancelButton,1,1,1,1,0,0,0,0,
                      new Insets(5,10,0,0),GridBagConstraints.HORIZONTAL,
                      GridBagConstraints.NORTH);
    }

    protected
    JComponent getInputComponent()
    {
        return input;
    }
    
    String
    getInputText()
    {
        return input.getText();
    }
}
