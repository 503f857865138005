package com.f1j.data.wizard;

/**
 * A look for a report made by the wizard: per part of the report, the formats of its rows and
 * of its cells, as name and value pairs (or null for none).
 */
public interface Style {
    String getName();

    String getDescription();

    String[][] getRangeHeaderRowFormats();

    String[][] getRangeHeaderCellFormats();

    String[][] getRangeFooterRowFormats();

    String[][] getRangeFooterCellFormats();

    /**
     * Group formats vary with nesting depth; the other parts have one format throughout the
     * report.
     */
    String[][] getGroupHeaderRowFormats(int depth);

    String[][] getGroupHeaderCellFormats(int depth);

    String[][] getGroupFooterRowFormats(int depth);

    String[][] getGroupFooterCellFormats(int depth);

    String[][] getDetailRowFormats();

    String[][] getDetailCellFormats();

    String[][] getDetailHeaderRowFormats();

    String[][] getDetailHeaderCellFormats();

    String[][] getDetailFooterRowFormats();

    String[][] getDetailFooterCellFormats();
}
