/*
 * Marks a Format as an object format and adds no members.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Format;

public interface ObjectFormatSpec extends Format {
}
