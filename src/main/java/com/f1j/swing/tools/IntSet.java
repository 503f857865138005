/*
 * Declares no methods; IntSetModel implements it.
 */
package com.f1j.swing.tools;

public interface IntSet {}
