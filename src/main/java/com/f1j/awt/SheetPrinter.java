/*
 * Prints a book through the java.awt.print API, acting as its own Pageable and Printable. execute
 * builds a PageFormat from the printer's default page and the job's size and orientation settings,
 * and can show the system print dialog. It then runs PrinterJob.print, either from a modal
 * progress dialog or directly under the group lock. Because the page count is reported as unknown,
 * the printer job keeps calling print until it returns NO_SUCH_PAGE. On its first call print
 * counts pages through countPages, then maps each index into the selected start/end range, which
 * may run backwards. The fields firstPass, lastWidth and lastHeight are reset before every run and
 * are shared with print.
 */
package com.f1j.awt;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Book2;
import com.f1j.paint.DrawContext;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class SheetPrinter extends PrintBase implements Printable, Pageable, Runnable
{
    /**
     * Set to false after the single recount print allows once the device resolution has changed.
     */
    private boolean firstPass;
    /**
     * Horizontal resolution seen on the first print call; -1 until then, which tells print to
     * count pages.
     */
    private int lastWidth;
    private int lastHeight;
    private PrinterJob printerJob;
    private PageFormat pageFormat;
    private int copies;

    public void execute(boolean chooser, boolean asynch) throws F1Exception {
        // The constructor may pass a null job, and handleError clears it, so a fresh default job
        // is fetched here.
        if (printerJob == null) {
            printerJob = PrinterJob.getPrinterJob();
        }

        if (printerJob == null) {
            handleError(24);
        }

        applyCopies(printerJob);
        pageFormat = printerJob.defaultPage();
        if (pageFormat == null) {
            handleError(24);
        }

        final Paper paper = pageFormat.getPaper();
        // The right and bottom margins are what is left of the paper after the imageable origin
        // and size. For example, a 612-point width with imageable x 72 and width 468 gives a right
        // margin of 72. PageFormat orientation 0 (landscape) is passed as 1.
        this.layoutWithDefaults(paper.getWidth(), paper.getHeight(), paper.getImageableX(), paper.getImageableY(), paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(), paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(), -1, -1, 1, pageFormat.getOrientation() == 0 ? 1 : 0);
        this.applyPageFormat(pageFormat);
        this.printerJob.setPrintable(this, pageFormat);
        this.printerJob.setPageable(this);
        // The dialog is modal, so the group lock is fully unwound for its duration and restored in
        // the finally block. Otherwise other code needing the lock could not run while the dialog
        // waits.
        if (chooser && !Environment.getInstance().isOffscreen()) {
            final boolean wasChildActive = ((com.f1j.awt.Adapter) this.adapter).childActive;
            ((com.f1j.awt.Adapter) this.adapter).childActive = true;
            ((com.f1j.awt.Adapter) this.adapter).resetMouse();
            final int unlockRefs = this.adapter.getGroup().unwindLock();
            boolean printDialog = false;
            try {
                printDialog = this.printerJob.printDialog();
            }
            finally {
                this.adapter.getGroup().rewindLock(unlockRefs);
                ((com.f1j.awt.Adapter) this.adapter).childActive = wasChildActive;
                ((com.f1j.awt.Adapter) this.adapter).updateActive();
            }
            // A cancelled dialog ends the job without printing.
            if (!printDialog) {
                return;
            }
            if (!this.job.isPrinterSelected()) {
                this.job.setPrinterSelected(true);
            }
            this.copies = this.printerJob.getCopies();
            if (this.copies != this.job.getPageCount()) {
                this.job.setOption(this.copies);
            }
        }
        // Reset so the first print call of this run recounts pages at the real device resolution.
        this.firstPass = true;
        this.lastWidth = -1;
        this.lastHeight = -1;
        // As in PrintBase, the progress dialog only on the event thread: another thread holds the
        // book's lock here and must not wait for the tree lock the dialog takes.
        if (asynch && this.hasParentFrame() && !Environment.getInstance().isOffscreen() && Environment.getInstance().isEventThread()) {
            super.progressDialog = new PrintDialog(this, this.adapter);
            this.adapter.doModal(super.progressDialog);
        }
        else {
            // Synchronous printing holds the group lock for the whole job; print and countPages
            // take it again, so it must be reentrant.
            this.group.getLock();
            this.run();
            this.group.releaseLock();
        }
    }

    /**
     * Stores the document's total page count in start and the clamped inclusive range in
     * offsetX..offsetY, then returns the range size. For example, total 10, start 7, end 2 gives
     * offsetX 2, offsetY 7, reversed true and count 6.
     */
    private int countPages(final DrawContext drawContext) {
        this.group.getLock();
        try {
            super.count = super.start = this.job.getElementSize(drawContext);
            super.offsetX = this.job.getStartPage();
            // A negative start page means from the first page; a negative or too-large end page
            // means up to the last page.
            if (super.offsetX < 0) {
                super.offsetX = 0;
            }
            super.offsetY = this.job.getEndPage();
            if (super.offsetY < 0 || super.offsetY >= super.count) {
                super.offsetY = super.count - 1;
            }
            if (super.offsetY < super.offsetX) {
                final int desktop = super.offsetX;
                super.offsetX = super.offsetY;
                super.offsetY = desktop;
                super.reversed = true;
            }
            // start keeps the total, so start != count later tells print that only a sub-range is
            // printed.
            return super.count = super.offsetY - super.offsetX + 1;
        }
        finally {
            this.group.releaseLock();
        }
    }

    @Override
    public int getNumberOfPages() {
        // UNKNOWN_NUMBER_OF_PAGES: the job stops only when print returns NO_SUCH_PAGE.
        return -1;
    }

    @Override
    public PageFormat getPageFormat(final int page) throws IndexOutOfBoundsException {
        return this.pageFormat;
    }

    @Override
    public Printable getPrintable(final int page) throws IndexOutOfBoundsException {
        return this;
    }

    @Override
    public int print(final Graphics g, final PageFormat fmt, int pageIndex) throws PrinterException {
        this.group.getLock();
        AffineTransform atr = null;
        final Graphics2D g2 = (Graphics2D)g;
        final AffineTransform transform = g2.getTransform();
        try {
            int v = 72;
            int h = 72;
            // On a scaled device, for example a scale of 4.1667, the resolution becomes (int)(72 *
            // 4.1667 + 0.5) = 300. The scale is then divided out so the drawer works in device
            // pixels. The original transform is kept in atr and restored after layout.
            if (transform.getScaleX() != 1.0 || transform.getScaleY() != 1.0) {
                // derive the device resolution from the scale and draw in unscaled device units
                atr = new AffineTransform(transform);
                // A rotated landscape transform has zero diagonal scale entries; rotating by a
                // quarter turn moves the scale onto the diagonal before it is read, and the later
                // rotation turns it back.
                if (fmt.getOrientation() == 0 && transform.getScaleX() == 0.0 && transform.getScaleY() == 0.0) {
                    transform.rotate(1.5707963267948966);
                }
                final double x = Math.abs(transform.getScaleX());
                final double y = Math.abs(transform.getScaleY());
                h = (int)(72.0 * x + 0.5);
                v = (int)(72.0 * y + 0.5);
                transform.scale(1.0 / x, 1.0 / y);
                if (fmt.getOrientation() == 0) {
                    transform.rotate(-1.5707963267948966);
                }
                g2.setTransform(transform);
            }
            else if (this.lastWidth == -1 && this.lastHeight == -1) {
                g.setColor(Color.white);
                g.fillRect((int)fmt.getImageableX(), (int)fmt.getImageableY(), (int)fmt.getImageableWidth(), (int)fmt.getImageableHeight());
            }
            super.element.init(super.component, g, this.adapter, false, this.group);
            super.element.setResolution(h, v);
            super.element.setDirty(true);
            if (this.lastWidth == -1 && this.lastHeight == -1) {
                this.lastWidth = h;
                this.lastHeight = v;
                this.countPages(super.element);
            }
            else if (this.firstPass && this.lastWidth != h && this.lastHeight != v) {
                this.firstPass = false;
                this.countPages(super.element);
            }
            // map the job's page index into the selected page range
            if (super.start != super.count) {
                // With range 2..7 reversed, job index 0 maps to page 7 and index 6 maps to 1. Page
                // 1 falls below offsetX and returns 1 (NO_SUCH_PAGE), ending the job.
                if (super.reversed) {
                    pageIndex = super.offsetY - pageIndex;
                }
                else {
                    pageIndex += super.offsetX;
                }
            }
            if (pageIndex < super.offsetX || pageIndex > super.offsetY) {
                return 1;
            }
        }
        finally {
            this.group.releaseLock();
        }
        // Progress is reported with the group lock released; it is taken again only for layout.
        this.reportPage(pageIndex);
        this.group.getLock();
        try {
            this.job.layoutElement(super.element, pageIndex);
            if (atr != null) {
                g2.setTransform(atr);
            }
        }
        finally {
            this.group.releaseLock();
        }
        return 0;
    }

    public SheetPrinter(final Book2 book, final Object component, final Adapter options, final Group items, final Object jobObject) {
        // jobObject may be null; execute then obtains the default printer job.
        super(book, component, options, items, null);
        this.firstPass = true;
        this.lastWidth = -1;
        this.lastHeight = -1;
        this.printerJob = (PrinterJob)jobObject;
    }

    @Override
    public void run() {
        int reason = 0;
        try {
            // Any failure is reported as reason 24. handleError runs even on success, with reason
            // 0, which clears printerJob. Throwables are swallowed because run cannot throw
            // checked exceptions.
            this.printerJob.print();
        }
        catch (Exception ex) {
            reason = 24;
        }
        try {
            this.handleError(reason);
        }
        catch (Throwable t) {}
    }

    @Override
    protected void handleError(final int reason) throws F1Exception {
        // Dropping the job forces the next execute to obtain a new one.
        this.printerJob = null;
        super.handleError(reason);
    }

    private void applyPageFormat(final PageFormat fmt) {
        final Paper p = fmt.getPaper();
        // A non-positive value falls back to the paper's own width, or height for the next value.
        double w = this.job.getMarginTop();
        if (w <= 0.0) {
            w = p.getWidth();
        }
        double h = this.job.getMarginLeft();
        if (h <= 0.0) {
            h = p.getHeight();
        }
        // Option 1 selects landscape: the paper is swapped to h by w and the orientation is set to
        // 0. Any other value gives portrait (1). The imageable area always covers the whole paper.
        switch (this.job.getOption()) {
            default: {
                p.setSize(w, h);
                p.setImageableArea(0.0, 0.0, w, h);
                fmt.setPaper(p);
                fmt.setOrientation(1);
                break;
            }
            case 1: {
                p.setSize(h, w);
                p.setImageableArea(0.0, 0.0, h, w);
                fmt.setPaper(p);
                fmt.setOrientation(0);
                break;
            }
        }
        this.printerJob.validatePage(fmt);
    }

    private void applyCopies(final PrinterJob job) {
        // A positive value is used as the copy count; otherwise the printer's own count is kept,
        // but raised to at least 1.
        final int copies = this.job.getPageCount();
        if (copies < 1) {
            if (job.getCopies() < 1) {
                job.setCopies(1);
            }
        }
        else {
            job.setCopies(copies);
        }
    }

    @Override
    protected int computeCount() {
        this.group.getLock();
        try {
            if (super.element == null) {
                super.element = new Java2DDrawer();
            }
            this.applyPageFormat(this.pageFormat);
            final int s = super.component.getToolkit().getScreenResolution();
            final int width = (int)(this.pageFormat.getImageableWidth() * s / 72.0 + 0.5);
            final int height = (int)(this.pageFormat.getImageableHeight() * s / 72.0 + 0.5);
            final Graphics g = new BufferedImage(1, 1, 12).getGraphics();
            super.element.init(super.component, g, this.adapter, true, this.group);
            super.element.setResolution(s, s);
            super.element.setDirty(true);
            return this.countPages(super.element);
        }
        finally {
            this.group.releaseLock();
        }
    }
}
