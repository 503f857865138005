package com.f1j.swing.tools;

/**
 * Loads the icons of the resources, as IconLoader does.
 */
public class IconFactory extends IconLoader
	{
	}
