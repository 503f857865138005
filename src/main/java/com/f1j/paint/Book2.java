/*
 * Declares the page settings, page range and element callbacks that a PagedView reads and writes
 * for a paint job. AbstractPaintJob implements it and passes itself to the adapter when it builds
 * the job. PagedView.layoutWithDefaults treats a negative value from a getter as unset and writes
 * a default through the paired setter.
 */
package com.f1j.paint;

public interface Book2 {
    public void onProgress(int pageNum);

    public double getPageWidth();

    public int getEndPage();

    public double getPageHeight();

    public int getPageCount();

    public int getElementSize(DrawContext ctx);

    public int getOption();

    public double getMarginLeft();

    public double getMarginTop();

    public double getMarginRight();

    /**
     * A negative start or end page means no range has been set, which is how AbstractPaintJob
     * starts with -1.
     */
    public int getStartPage();

    public double getMarginBottom();

    public boolean isPreviewing();

    public void layoutElement(DrawContext ctx, int page);

    public void setPaperWidth(double pts);

    public void setEndPage(int page);

    public void setPaperHeight(double pts);

    public void setOption(int option);

    public void setFlag(int flag);

    public void setLeftMargin(double twips);

    public void setTopMargin(double twips);

    public void setRightMargin(double pts);

    public void setStartPage(int page);

    public void setBottomMargin(double pts);

    public void setPreviewing(boolean on);

    /** Whether the job's printer settings were chosen, rather than left to the defaults. */
    public boolean isPrinterSelected();

    public void setPrinterSelected(boolean selected);
}
