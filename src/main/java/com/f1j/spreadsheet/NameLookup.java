package com.f1j.spreadsheet;

/**
 * A name source that finds a name among items it looks through, such as the bands or bound names
 * of a report.
 */
public abstract class NameLookup extends NameSource {

}
