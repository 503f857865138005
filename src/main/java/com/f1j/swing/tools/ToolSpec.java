/*
 * Plain data record describing one tool entry: kind, label, icon, mnemonic, choices, selection and
 * check flags, position.
 */
package com.f1j.swing.tools;

import javax.swing.Icon;

public class ToolSpec
	{
	public int 				kind;
	public String 			text;
	public Icon 			icon;
	public char 			mnemonic;
	public String[] 		choices;
	public boolean 		selectable;
	public boolean 		defaultSelected;
	public boolean 			checked;
	public int 				position;
	}
