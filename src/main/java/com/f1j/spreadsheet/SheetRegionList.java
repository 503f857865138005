package com.f1j.spreadsheet;

import java.util.Vector;

/** The regions (hyperlinks and other cell areas) of a sheet. */
public class SheetRegionList {
    final SheetImpl sheet;
    final Vector regions = new Vector();

    public SheetRegionList(SheetImpl sheet) {
        this.sheet = sheet;
    }

    public SheetImpl getSheet() {
        return sheet;
    }

    public void add(SheetRegion region) {
        // The region takes this list as its owner; adding one twice stores it twice.
        regions.addElement(region);
        region.setOwner(this);
    }

    public void remove(SheetRegion region) {
        // Only the first occurrence goes, but the owner is cleared even if the region was absent.
        regions.removeElement(region);
        region.setOwner(null);
    }
}
