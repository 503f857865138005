/*
 * Prints a book through an AWT PrintJob, one page graphics at a time. execute asks the toolkit for
 * a print job when none was supplied, lays the pages out at the job's page size, and then either
 * runs printing behind a progress dialog or calls run directly under the group lock. computeCount
 * stores the page range in offsetX..offsetY and the number of pages, and run walks that range
 * forward or backward once per pass of its outer loop. handleError disposes the graphics, ends the
 * job, closes the dialog and reports the code, and cancel triggers it too.
 */
package com.f1j.awt;

import com.f1j.paint.Book2;
import com.f1j.paint.PagedView;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.util.Properties;

public class PrintBase extends PagedView implements Runnable {
    protected java.awt.Component component;
    PrintJob printJob;
    Graphics graphics;
    protected PrintDialog progressDialog = null;
    /**
     * Set from the job's lastPageFirst or when the range was given backwards; run then prints
     * downward from offsetY.
     */
    protected boolean reversed = false;
    protected boolean cancelled = false;

    public void cancel() {
        this.cancelled = true;

        try {
            // The flag is set before teardown so the loops in run stop at their next check; any
            // exception from handleError is ignored.
            this.handleError(23);
        } catch (Throwable e) {
        }

    }

    public void execute(boolean interactive, boolean showProgress) throws F1Exception {
        if (this.printJob == null) {
            Properties properties = new Properties();
            // While the toolkit's print dialog is open, the adapter is marked as having an active
            // child and the group lock is fully unwound. The finally block restores both whether
            // the dialog succeeds or throws.
            boolean wasChildActive = ((Adapter) super.adapter).childActive;
            ((Adapter) super.adapter).childActive = true;
            ((Adapter) super.adapter).resetMouse();
            int lockCount = super.adapter.getGroup().unwindLock();

            try {
                Frame parentFrame = ((Adapter) super.adapter).getParentFrame(this.component);
                this.printJob = this.component.getToolkit().getPrintJob(parentFrame, "Print Formula One Book", properties);
            } finally {
                super.adapter.getGroup().rewindLock(lockCount);
                ((Adapter) super.adapter).childActive = wasChildActive;
                ((Adapter) super.adapter).updateActive();
            }

            // A cancelled print dialog leaves printJob null, and execute returns without printing.
            if (this.isCancelled() || this.printJob == null) {
                return;
            }
        }

        Dimension pageSize = this.printJob.getPageDimension();
        this.layoutWithDefaults(pageSize.width, pageSize.height, 0.0D, 0.0D, 0.0D, 0.0D, -1, -1, 1, 0);
        super.job.setTopMargin((double) pageSize.width);
        super.job.setLeftMargin((double) pageSize.height);
        if (!super.job.isPreviewing()) {
            super.job.setPreviewing(true);
        }

        if (!this.isCancelled()) {
            // The progress dialog is used only on the event thread with a parent frame; otherwise
            // printing runs synchronously here.
            if (showProgress && this.hasParentFrame() && Environment.getInstance().isEventThread()) {
                this.progressDialog = new PrintDialog(this, super.adapter);
                super.adapter.doModal(this.progressDialog);
            } else {
                super.group.getLock();
                this.run();
                super.group.releaseLock();
            }

        }
    }

    protected boolean hasParentFrame() {
        return ((Adapter) super.adapter).getParentFrame(this.component) != null;
    }

    public java.awt.Component getComponent() {
        return this.component;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public PrintBase(Book2 book, Object component, com.f1j.mvc.Adapter adapter, Group group, Object printJob) {
        super(book, adapter, group);
        this.component = (java.awt.Component) component;
        this.printJob = (PrintJob) printJob;
        this.graphics = null;
    }

    public void run() {
        byte errorCode = 0;

        try {
            // The outer loop runs super.stride times. Each pass restarts at offsetX, or at offsetY
            // with a step of -1 when reversed, so the range 2..4 reversed prints 4, 3, 2.
            for (int copy = 0; copy < super.stride && !this.isCancelled(); ++copy) {
                int printed = 0;
                int step = 1;
                int page = super.offsetX;
                if (this.reversed) {
                    step = -1;
                    page = super.offsetY;
                }

                while (printed < super.count && !this.isCancelled()) {
                    this.reportPage(page);
                    super.group.getLock();

                    try {
                        // Each page gets fresh graphics from the job, is rendered at 72 dpi, and
                        // has its graphics disposed before the lock is released.
                        this.graphics = this.printJob.getGraphics();
                        super.element.init(this.component, this.graphics, super.adapter, false, super.group);
                        super.element.setResolution(72, 72);
                        super.element.setDirty(true);
                        super.job.layoutElement(super.element, page);
                        this.graphics.dispose();
                        this.graphics = null;
                        ++printed;
                        page += step;
                    } finally {
                        super.group.releaseLock();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends all remaining pages and is reported as code 24.
            errorCode = 24;
        }

        // After a cancel, cancel has already run handleError, so the teardown is not repeated
        // here.
        if (!this.isCancelled()) {
            try {
                this.handleError(errorCode);
            } catch (Throwable e) {
            }
        }

    }

    protected void handleError(int errorCode) throws F1Exception {
        if (this.graphics != null) {
            this.graphics.dispose();
            this.graphics = null;
        }

        if (super.element != null) {
            super.element = null;
        }

        if (this.printJob != null) {
            this.printJob.end();
            this.printJob = null;
        }

        if (this.progressDialog != null) {
            this.progressDialog.dispose();
            this.progressDialog = null;
        }

        super.job.onProgress(errorCode);
        if (errorCode > 0 || errorCode != 23) {
            throw new F1Exception((short) errorCode);
        }
    }

    /**
     * Measures the book against a 1x1 scratch image, taken from the component or from a new Frame
     * when the component yields none. It then clamps the requested pages: a negative start becomes
     * 0, and an end that is negative or past the last page becomes the last page. With 10 pages,
     * start 7 and end 3, the pair is swapped to 3..7, reversal is forced, and the count becomes 5.
     */
    protected int computeCount() throws F1Exception {
        try {
            super.adapter.getLock();
            if (super.element == null) {
                super.element = new BaseRenderer();
            }

            java.awt.Image image = null;
            if (this.component != null) {
                image = this.component.createImage(1, 1);
            }

            if (image == null) {
                Frame frame = new Frame();
                frame.addNotify();
                image = frame.createImage(1, 1);
                Object frameRef = null;
            }

            Graphics scratchGraphics = image.getGraphics();
            super.element.init(this.component, scratchGraphics, super.adapter, true, super.group);
            super.element.setResolution(72, 72);
            super.element.setDirty(true);
            super.count = super.job.getElementSize(super.element);
            // start keeps the full page count before count is narrowed to the chosen range.
            super.start = super.count;
            super.offsetX = super.job.getStartPage();
            if (super.offsetX < 0) {
                super.offsetX = 0;
            }

            super.offsetY = super.job.getEndPage();
            if (super.offsetY < 0 || super.offsetY >= super.count) {
                super.offsetY = super.count - 1;
            }

            this.reversed = this.printJob.lastPageFirst();
            if (super.offsetY < super.offsetX) {
                int first = super.offsetX;
                super.offsetX = super.offsetY;
                super.offsetY = first;
                this.reversed = true;
            }

            super.count = super.offsetY - super.offsetX + 1;
        } finally {
            super.adapter.releaseLock();
        }

        return super.count;
    }

    protected void reportPage(int page) {
        if (this.progressDialog != null) {
            String status = "Printing Page " + (page + 1);
            // The total is added only when the whole book is printed, as in "Printing Page 3 of
            // 12"; a partial range shows just the page number, counted from 1.
            if (super.offsetX <= 0 && (super.offsetY < 0 || super.offsetY >= super.count - 1)) {
                status = status + " of " + super.count;
            }

            this.progressDialog.setMessage(status);
        }

    }
}
