/*
 * Panel for choosing the UI language. languageCodes runs parallel to the combo items, so index i
 * in the combo is code languageCodes[i]. loadSettings tries the list from
 * getInstalledLanguages(true) first and falls back to the false list when the saved language is
 * missing there. The check box rebuilds the list while keeping the current choice. Names are
 * sorted together with their codes, and saveSettings stores the selected code.
 */
package com.f1j.swing.designer;

import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.StringComparator;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

class LanguagePanel  extends DesignerDialogBase {


   /**
    * Creates a new panel instance for the specified designer dialog.
    *
    * @param designer the owning designer dialog
    */
   LanguagePanel (DesignerBaseDialog designer) {
      super (designer, 264);
      }

   protected void createControls () {
      super.createControls ();

      helpLabel = getLabel (308);
      languageCombo = getComboBox (310);
		showAllLanguagesBox = (JCheckBox) super.controls.getControl(311);
      }

     public void actionPerformed ( ActionEvent e){ 
		if (e.getSource() == showAllLanguagesBox) {
			boolean all = showAllLanguagesBox.isSelected();
			int i = languageCombo.getSelectedIndex();
			// The code is read before languageCodes is replaced, because the old index has no
			// meaning in the new list.
			int selectedLanguage = languageCodes[i];
			languageCodes = Locale.getInstalledLanguages(all);
			// May be -1 if the new list lacks the language; populateLanguages then selects the
			// first entry.
			selectedLanguage = indexOfLanguage(selectedLanguage);
			// Old items are cleared so the combo and the new languageCodes stay the same length
			// and order.
			languageCombo.removeAllItems();
			populateLanguages(selectedLanguage);
			}
	   else {
	       super.actionPerformed(e);
	       }
         }  

   protected void loadSettings () {
	   showUiLanguageHelp();
	   int language = Designer.getSettings().getLanguage();
	   // When the saved language is in the first list, the check box ends up checked; otherwise
	   // the second list is used and it ends up unchecked.
	   boolean all = true;
	   languageCodes = Locale.getInstalledLanguages(all);
	   int i = indexOfLanguage(language);
	   if (i == -1) {
		   all = false;
		   languageCodes = Locale.getInstalledLanguages(all);
		   i = indexOfLanguage(language);
		   }
	   // If the language is in neither list, i is -1 and the first sorted entry is selected.
	   populateLanguages(i);
	   showAllLanguagesBox.setSelected(all);
	   
      }
   protected void saveSettings () throws Throwable{
      try {
      	// Any failure here is caught and discarded, so this panel never makes the save throw.
      	Designer.getSettings().setLanguage(selectedLanguageCode());
      	} catch (Throwable th) {
      		
      		}
      }

   /**
    * Returns YES_OPTION unless the panel changed and the chosen language differs from the one in
    * settings, in which case it returns the notice dialog's result. It compares against the stored
    * setting, so it only detects a change before saveSettings has written the new code.
    */
   int confirmLanguageChange() {
	   int returnValue = JOptionPane.YES_OPTION;
	   if (isChanged()) {
		   if (!Locale.areSameLanguage(selectedLanguageCode(), Designer.getSettings().getLanguage())) {
			   returnValue = MessageBox.showConfirmDialog(owner, getString(265), super.designer.getAppTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
			   }
		   }
	   return returnValue;
	   }

   private void populateLanguages(int selectedLanguage) {
	   int i = Math.max(selectedLanguage, 0);
	   String[] languageNames = Locale.getLanguageNames(languageCodes, getLocaleSource().getUILocale());
	   // Sorting reorders languageNames and languageCodes together and returns where the selected
	   // entry ended up.
	   i = sortLanguages(languageNames, i);
	   for (int x = 0; x < languageNames.length; x++) {
		   languageCombo.addItem(languageNames[x]);
		   }
	   languageCombo.setSelectedIndex(i);
       }

   private int selectedLanguageCode() {
	   // Needs a selected item; index -1 would fail on the array.
	   return languageCodes[languageCombo.getSelectedIndex()];
	   }

   private void showUiLanguageHelp() {
	   int uiLanguage = getLocaleSource().getUILocale();
	   // Looks up the name of the current UI language, written in that same language, for the help
	   // label.
	   String[] languages = Locale.getLanguageNames(new int[] {uiLanguage}, uiLanguage);
	   helpLabel.setCaption(languages[0]);
       }

   private int indexOfLanguage(int language) {
	   for (int i = 0; i < languageCodes.length; i++) {
		   // Matches by areSameLanguage rather than by equal codes, and returns the first match.
		   if (Locale.areSameLanguage(languageCodes[i], language)) {
			   return i;
			   }
		   }
	   return -1;
	   }

   // Shell sort of the names, keeping the codes in step and tracking the selected index.
   private int sortLanguages(String[] languages, int selectedLanguage) {
	   StringComparator stringComparator = null;
	   Group grp = super.designer.getGroup();
	   // The comparator is obtained while holding the group lock, and the finally block releases
	   // it even if the lookup throws.
	   grp.getLock();
	   try {
		   stringComparator = Locale.getStringComparator(grp);
		   }
	   finally {
		   grp.releaseLock();
		   }
	   // Char arrays are kept because the comparator takes arrays with explicit lengths.
	   char[][] tmpLanguages = new char[languages.length][];
	   for (int i = 0; i < languages.length; i++) {
		   tmpLanguages[i] = languages[i].toCharArray();
		   }
	   if (languages.length > 1) {
		   // The gap halves on each pass until it reaches 1; 5 names give gaps 2 then 1, and 3
		   // names give gap 1 only.
		   int interval = languages.length;
		   do {
			   interval = interval / 2;
			   for (int i = interval; i < languages.length; i++) {
				   char[] tmpValue = tmpLanguages[i];
				   String strValue = languages[i];
				   int intValue = languageCodes[i];
				   // Tracks whether the entry being inserted is the selected one, so its final
				   // slot can be recorded.
				   boolean moveDown = selectedLanguage == i;
				   int j = i;
				   while (stringComparator.compare(tmpLanguages[j - interval], tmpLanguages[j - interval].length, tmpValue, tmpValue.length, true) > 0) {
					   tmpLanguages[j] = tmpLanguages[j - interval];
					   languages[j] = languages[j - interval];
					   languageCodes[j] = languageCodes[j - interval];
					   // When the selected entry is shifted up by the gap, the index follows it.
					   // Example: names C, A, B with C selected at 0: inserting A moves C to 1,
					   // inserting B moves C to 2, so 2 is returned.
					   if (selectedLanguage == j - interval) {
						   moveDown = false;
						   selectedLanguage = j;
						   }
					   j -= interval;
					   // Stops before j - interval would go below 0.
					   if (j < interval) {
						   break;
						   }
					   }
				   tmpLanguages[j] = tmpValue;
				   languages[j] = strValue;
				   languageCodes[j] = intValue;
				   if (moveDown) {
					   selectedLanguage = j;
					   }
				   }
			   }
		   while (interval > 1);
		   }
	   return selectedLanguage;
	   } 

   private JComboBox languageCombo;
   private LabelControl helpLabel;
   private JCheckBox showAllLanguagesBox;
   private int[] languageCodes;

}
