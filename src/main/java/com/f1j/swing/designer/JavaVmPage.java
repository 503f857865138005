package com.f1j.swing.designer;

import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.TextControl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Settings page of the Java VM that the native launcher starts: the launcher's settings file,
 * eSpreadsheet.dat in the working directory, shown and edited as text. A change takes effect at
 * the next start. The page, its title and the text box come from the page's resource description.
 */
class JavaVmPage extends DesignerDialogBase {

   public static final long serialVersionUID = 1L;

   /**
    * Resolved once from user.dir, when the page is created.
    */
   private File datFile = new File(System.getProperty("user.dir"), "eSpreadsheet.dat");
   private TextControl textArea;

   JavaVmPage(DesignerBaseDialog designer) {
      super(designer, 262);
   }

   protected void createControls() {
      super.createControls();
      textArea = getTextControl(315);
   }

   protected void loadSettings() throws IOException {
      StringBuffer text = new StringBuffer();
      // A missing file throws out of loadSettings. The text is read in the platform's default
      // charset.
      FileReader in = new FileReader(datFile);
      try {
         char[] buf = new char[4096];
         // read returns -1 at the end of the file, which ends the loop.
         for (int n; (n = in.read(buf)) > 0; ) {
            text.append(buf, 0, n);
         }
      } finally {
         in.close();
      }
      textArea.setText(text.toString());
   }

   protected void saveSettings() throws Throwable {
      // Truncates the file and rewrites all of it in the default charset.
      FileWriter out = new FileWriter(datFile);
      try {
         out.write(textArea.getText());
      } finally {
         out.close();
      }
   }

   /**
    * Tells the user that a change takes effect at the next start; -1 when the user cancels,
    * otherwise the answer.
    */
   int confirmChange() {
      if (!isChanged()) {
         // An unchanged page returns without asking.
         return JOptionPane.YES_OPTION;
      }
      int answer = MessageBox.showConfirmDialog(this, getString(265), designer.getAppTitle(),
         JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
      // OK_OPTION and YES_OPTION are both 0, so callers get the same value whether or not the
      // question was shown.
      return answer == JOptionPane.OK_OPTION ? answer : -1;
   }
}
