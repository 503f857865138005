/*
 * Extends a data range so it can carry a band definition, a ReportSheet, and report lifecycle
 * steps to ParameterListeners. Most operations check hasBands and then pass the work to the
 * ReportSheet; without bands they do nothing or return null, 0 or an empty array. The ReportSheet
 * receives the range's query lazily in getBands while queryDirty is set, and at once in
 * applyQuery. A sheet object of type -79 that points back at this range is looked up, revived or
 * created as needed, and deleted together with the bands. write and the reading constructor store
 * and restore the flags, bounds and band state in the same order.
 */
package com.f1j.ss.report;

import com.f1j.data.DataLoader;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.DrawContext;
import com.f1j.spreadsheet.FixupContext;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.ReportRangeObject;
import com.f1j.spreadsheet.Sheet;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.util.EventListener;
import java.util.EventObject;

public class ReportDataRange extends DataRangeImpl implements ReportRange {

    /**
     * Each listener is cast to ParameterListener, and the event object chooses which callback to
     * call.
     */
    private final ReportListenerVector listeners =
            new ReportListenerVector() {

                protected void dispatch(
                        EventListener listener, EventObject e) {
                    ((ReportEvent)e).notifyListener(
                            (ParameterListener)listener);
                }
            };

    /**
     * Fired by setDesignMode(true) after the range has been resized; listeners get onCreated.
     */
    private final ReportEvent designModeEnteredEvent =
            new ReportEvent(this) {

                protected void notifyListener(ParameterListener l) {
                    l.onCreated(this);
                }

            };

    /**
     * Fired last in setDesignMode(false), after startRefresh; listeners get onDeleted.
     */
    private final ReportEvent designModeExitedEvent =
            new ReportEvent(this) {

                protected void notifyListener(ParameterListener l) {
                    l.onDeleted(this);
                }
            };

    /**
     * Fired first in setDesignMode(true), before endRefresh; listeners get onRefreshed.
     */
    private final ReportEvent designModeEnteringEvent =
            new ReportEvent(this) {

                protected void notifyListener(ParameterListener l) {
                    l.onRefreshed(this);
                }
            };

    /**
     * Fired first in setDesignMode(false), before startRefresh; listeners get onStarted.
     */
    private final ReportEvent runModeEnteringEvent =
            new ReportEvent(this) {

                protected void notifyListener(ParameterListener l) {
                    l.onStarted(this);
                }
            };

    /**
     * Fired by delete after the bands are released and before the base delete; listeners get
     * onFinished.
     */
    private final ReportEvent deleteEvent =
            new ReportEvent(this) {

                protected void notifyListener(ParameterListener l) {
                    l.onFinished(this);
                }
            };

    /**
     * Fired by endRange after the base endRange returns; listeners get onChanged.
     */
    private final ReportEvent endRangeEvent =
            new ReportEvent(this) {

                protected void notifyListener(ParameterListener l) {
                    l.onChanged(this);
                }
            };
    
    public boolean isReportRange() {
        return true;
    }

    public void addListener(ParameterListener listener) {
        this.listeners.addListener(listener);
    }

    public void removeListener(ParameterListener listener) {
        this.listeners.removeListener(listener);
    }

    protected void fireDesignModeEntered() {
        this.listeners.fireEvent(this.designModeEnteredEvent);
    }

    protected void fireDesignModeExited() {
        this.listeners.fireEvent(this.designModeExitedEvent);
    }

    protected void fireDesignModeEntering() {
        this.listeners.fireEvent(this.designModeEnteringEvent);
    }

    protected void fireRunModeEntering() {
        this.listeners.fireEvent(this.runModeEnteringEvent);
    }

    protected void fireDeleting() {
        this.listeners.fireEvent(this.deleteEvent);
    }

    protected void fireEndRange() {
        this.listeners.fireEvent(this.endRangeEvent);
    }

    /**
     * Null when the range has no band definition: read without bands, locked, deleted, or copied
     * from a source without bands. hasBands tests exactly this.
     */
    private ReportSheet bands;
    /**
     * While true, the next getBands gives the current query to the ReportSheet before returning
     * it.
     */
    private boolean queryDirty;
    /**
     * Saved as bit 0x02 of the flags word; locking drops the band definition.
     */
    private boolean locked;

    protected ReportDataRange(Sheet sheet, String name, int top, int left,
            int bottom, int right, boolean allow) throws F1Exception {

        super(sheet, name, top, left, bottom, right, allow);

        this.bands = new ReportSheet(this);
        this.queryDirty = false;
    }

    protected ReportDataRange(DataRangeCollection drc,
            Sheet sheet, BinaryReader reader, int[] hiddenIndexes) throws Exception {

        super(drc, sheet, reader);

        this.loading = true;

        int flags = reader.readInt();
        // Bit 0x01 set means the range was written without bands, and bit 0x02 means locked.
        // Example: flags 3 reads as no bands and locked.
        boolean useBands = (flags & 0x01) == 0;
        this.locked = (flags & 0x02) != 0;
        CellRange range = getRange();

        // Bounds come in the order left, top, right, bottom, as write stores them, and overwrite
        // the range the base reader set up.
        range.setLeft(reader.readInt());
        range.setTop(reader.readInt());
        range.setRight(reader.readInt());
        range.setBottom(reader.readInt());

        // The ReportSheet reads its own state from the same reader right after the bounds,
        // matching writeState at the end of the record in write.
        this.bands = useBands ? new ReportSheet(this, reader, hiddenIndexes) : null;
        this.queryDirty = false;
        this.loading = false;
    }

    public static ReportDataRange create(Sheet sheet, String name, int top, int left,
            int bottom, int right) throws F1Exception {
        return new ReportDataRange(sheet, name, top, left, bottom, right, false);
    }

    public static ReportDataRange read(DataRangeCollection drc, Sheet sheet,
            BinaryReader reader, int[] hiddenIndexes) throws Exception {
        return new ReportDataRange(drc, sheet, reader, hiddenIndexes);
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext cntx = (CopyContext)info;
        ReportDataRange newRange = null;

        // The new range is created on the target sheet when there is one, otherwise on this range's
        // own sheet, and then takes the contents of this range through copy.
        if (cntx.hasTargetSheet()) {
            newRange = (ReportDataRange)((ReportRangeCollection)cntx.targetSheet
                    .getDataRangeCollection())
                    .createRange(getName(), 0, 0, false);

        } else {
            newRange = (ReportDataRange)((ReportRangeCollection)super.sheet
                    .getDataRangeCollection())
                    .createRange(getName(), 0, 0, false);
        }

        // Copy everything
        newRange.copy(this, info);

        return newRange;
    }
    
    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        
        // Copy the contents
        if (obj instanceof ReportDataRange) {
            ReportDataRange srcRange = (ReportDataRange)obj;
            this.queryDirty = srcRange.queryDirty;
            this.locked = srcRange.locked;

            // With source bands, this range's existing ReportSheet copies them and the query
            // counts as applied. Otherwise this range's bands and sheet object are released, so
            // both ranges agree on hasBands.
            if (srcRange.hasBands()){
                this.bands.copy(srcRange.bands, info);
                this.queryDirty = false;
            } else {
                releaseBands();
            }
        }
    }

    // Finds the sheet object (type -79) that belongs to this range.
    private ReportRangeObject findReportObject() {
        if (!hasBands()) {
            return null;
        }

        Sheet sheet = getSheet();
        ReportRangeObject result = null;

        if (sheet != null) {
            ReportRangeObject p = null;
            GRObject object = sheet.getFirstGRObject();

            // Scans the sheet's object list from first to last and stops at the first type -79
            // object whose report range is this very instance; other -79 objects are skipped.
            while ((object != null) && (result == null)) {
                if (object.getType() == -79) {
                    p = (ReportRangeObject)object;
                    result = p.getReportRange() == this ? p : null;
                }

                object = object.getNextObject();
            }
        }

        return result;
    }

    private String reportObjectName() {
        // setName gives this name to the sheet object when the range name changes.
        return "com.f1j.ss.report.ReportRange." + getName();
    }

    private ReportRangeObject obtainReportObject() {
        ReportRangeObject result = this.findReportObject();

        // A found object that is marked deleted is linked to this range again and undeleted
        // instead of being replaced.
        if (result != null && result.m_bDeleted) {
			result.setReportRange(this);
			result.m_bDeleted = false;
        }

        // When nothing is found, including the case with no bands, a new ReportRangeObject is
        // built for this range, so the result is never null.
        return result != null
				? result
                : new ReportRangeObject(this);
    }

    /**
     * Calls through getBands without a hasBands check, so the range must have bands.
     */
    public int[] getBandRowCounts() {
        return getBands().getHiddenIndexes();
    }

    public void setBandRowCounts(int[] value) throws F1Exception {
        getBands().setHiddenIndexes(value);
    }

    public void reset() {
        ReportRangeObject footer = this.obtainReportObject();

        if (footer != null) {
			footer.update();
        }
    }

    public ReportSheet getBands() {
        if (this.queryDirty && this.hasBands()) {
            // Clearing the flag before setQuery means a call back into getBands from inside
            // setQuery returns the sheet without applying the query again.
            this.queryDirty = false; // First!
            this.bands.setQuery(super.getQuery());
        }

        return this.bands;
    }
    
    public int getFieldCount2() {
        return this.hasBands()
                ? this.getBands().getQuerySource().getFieldCount()
                : 0;
    }

    public String[] getFieldNames() {
        return this.hasBands()
                ? this.getBands().getQuerySource().getFieldNames()
                : new String[0];
    }
    
    public ReportCursor getBandData() {
        return this.hasBands()
                ? this.getBands().createCursor()
                : null;
    }

    public ReportIterator getBandSet() {
        return this.hasBands()
                ? this.getBands().createIterator()
                : null;
    }

    /**
     * Null when there are no bands or no view at that position; otherwise the view's text as a
     * String.
     */
    public String getCellText(int row, int col) {
        CellView cell = this.hasBands()
                ? this.getBands().getCell(row, col)
                : null;
        
        return cell != null
                ? cell.getText().toString()
                : null;
    }

    public DataQuery getQuery() {
        return super.getQuery();
    }

    public void fixupUndo() throws F1Exception {
        super.fixupUndo();

        if (this.hasBands()) {
            // The base undo runs first, then the band binding, then the sheet object, which
            // obtainReportObject may create here.
            this.getBands().getBinding().fixupUndo();
            this.obtainReportObject().fixupUndo();
        }
    }

    public void move(int rows, int cols) throws F1Exception {
        super.move(rows, cols);

        if (this.hasBands()) {
            // The binding is moved by the same row and column offsets after the base range has
            // moved.
            this.getBands().getBinding().move(rows, cols);
        }
    }

    public void applyQuery(DataQuery q) throws F1Exception {
        super.applyQuery(q);

        if (this.hasBands()) {
            // Uses the field directly instead of getBands; queryDirty is then cleared in every
            // case, so a later getBands does not apply the query a second time.
            this.bands.setQuery(this.getQuery());
        }

        this.queryDirty = false;
    }

    public void prepare() throws F1Exception {
        super.prepare();
        // Called only for the lazy query step in getBands; the returned sheet is not used.
        this.getBands(); // aka. materialize
    }

    protected void setDesignMode(boolean value) {
        // Does nothing, and fires no events, when there are no bands or when isIdle already equals
        // the requested value, so a repeated call with the same value is a no-op.
        if (!this.hasBands()
                || this.getBands().isIdle() == value) {
            return;
        }

        try {
            ReportRangeObject object = this.obtainReportObject();
            if(object != null) {
            	object.designMode = value;
            }

            if (value) {
                this.fireDesignModeEntering();
                this.getBands().endRefresh();
                // The range is resized to its own current bounds after endRefresh and before
                // listeners hear onCreated.
                this.updateRangeSize(this.getRange());
                this.fireDesignModeEntered();

            } else {
                this.fireRunModeEntering();
                this.getBands().startRefresh();
                this.fireDesignModeExited();
            }

        } catch (F1Exception e) {
        }
    }

    public void invokeDesignMode() {
        this.setDesignMode(true);
    }

    public boolean isBandingActive(){
        // True only with bands whose ReportSheet reports idle; isActive and hasFrame return the
        // same value.
        return (hasBands()) ? bands.isIdle() : false;
    }

    public void invokeRunMode() {
        this.setDesignMode(false);
    }

    public void recalculate(Group g, boolean refreshOnly)
            throws InterruptedException {
        if (this.hasBands()) {
            // An InterruptedException from lockGroup propagates to the caller.
            this.getBands().lockGroup(g, refreshOnly);
        }
    }

    public void setUsed() {
        if (this.hasBands()) {
            this.getBands().releaseLocks();
        }
    }

    public void delete() {

        // Listeners hear onFinished only after the bands are gone, so hasBands is already false
        // for them.
        this.releaseBands();

        this.fireDeleting();
        super.delete();
    }

    private void releaseBands() {
        // Looked up before the bands are dropped, because findReportObject returns null once bands
        // is null.
        ReportRangeObject object = this.findReportObject();

        if (this.hasBands()) {
            this.getBands().release();
            this.bands = null;
        }

        if (object != null) {
			object.delete();
        }
    }

    public void endRange() throws F1Exception {
        super.endRange();
        this.fireEndRange();
    }

    public boolean intersects(CellRange other) {
        // The conditional covers the whole && test: while bands exist and are idle, the
        // ReportSheet's selection test decides, and the base bounds test is used otherwise.
        return this.hasBands() && this.getBands().isIdle()
                ? this.getBands().containsSelection(other)
                : super.intersects(other);
    }

    public void setName(String name) throws F1Exception {
        GRObject object = this.findReportObject();
        // The old name is captured before super.setName, so the sheet object is renamed only when
        // the name actually changed; the bands are reset on every call.
        String oldName = this.getName();

        super.setName(name);

        if (!oldName.equals(this.getName())) {
            if (object != null) {
                object.setName(this.reportObjectName());
            }
        }

        if (this.hasBands()) {
            this.getBands().resetAll();
        }
    }

    public void update() throws F1Exception {
        if (this.hasBands()) {
            // onDispose runs before the target selection is read. When idle, the range takes the
            // ReportSheet's target selection and syncs virtual names; otherwise it keeps its own
            // bounds and refreshes the base data link.
            this.bands.onDispose();
            CellRange r = this.bands.getTargetSelection();

            if (this.bands.isIdle()) {
                this.updateRangeSize(r);
                this.bands.syncVirtualNames();
            } else {
                this.updateRangeSize(this.getRange());
                super.dataLink.refresh();
            }

            // reset obtains the sheet object, creating it if none exists, and calls its update.
            this.reset();
        } else {
            this.updateRangeSize(this.getRange());
        }
    }

    /**
     * Writes up to two records under the same tag. With bands, a record marked 9 holds the band
     * data first; a record marked 5 with range, flags, bounds and, with bands, band state always
     * follows. Example: a locked range without bands writes only the record marked 5, with flags
     * 0x03.
     */
    public void write(DataWriter writer, short tag) throws Exception {

        if (this.hasBands()) {
            writer.beginRecord(tag);
            writer.writeShort((short) 9);
            this.bands.writeData(writer);
            writer.endRecord();
        }

        writer.beginRecord(tag);
        writer.writeShort((short) 5);

        this.writeRange(writer);

        int flags = 0;
        if (!this.hasBands()) {
            flags |= 0x01;
        }
        if (this.locked) {
            flags |= 0x02;
        }
        writer.writeInt(flags);

        CellRange range = this.getRange();
        // Bound order left, top, right, bottom matches the reading constructor.
        writer.writeInt(range.getLeft());
        writer.writeInt(range.getTop());
        writer.writeInt(range.getRight());
        writer.writeInt(range.getBottom());

        if (this.hasBands()) {
            this.bands.writeState(writer);
        }

        writer.endRecord();
    }

    public short getType() {
        return 0;
    }

    public void setCalcExtensionsAsUsed() {
        if (this.hasBands()) {
            this.bands.markSourcesUsed();
        }
    }

    public NameSource getRowSummary() {
        return this.hasBands()
                ? this.bands.getFieldSource()
                : null;
    }

    public NameSource getColumnSummary() {
        return this.hasBands()
                ? this.bands.getGroupingSource()
                : null;
    }

    public NameSource getTotalSummary() {
        return this.hasBands()
                ? this.bands.getVirtualNameSource()
                : null;
    }

    public CellView getCell(int row, int col) {
        return this.hasBands()
                ? this.bands.getCell(row, col)
                : null;
    }
    
    /**
     * Returns false when banding is inactive or range does not intersect, and true when range
     * reaches outside this range's bounds. Otherwise it returns true only if some cell record
     * intersects range without containing it whole. Example: a selection lying half in one record
     * gives true; a selection wholly inside one record gives false.
     */
    public boolean overlapsBandRange(CellRange range) {
        if (!this.isBandingActive() ||
                !this.intersects(range)) {
            return false;
        }
            
        if (!this.getRange().contains(range)) {
            return true;
        }
        
        ReportModel model = this.getBands().getBinding();
        // nextRecord(null) gives the first record, and each later call takes the previous one,
        // until null ends the walk.
        CellRecord rec = model.nextRecord(null);
        
        while (rec != null) {
            if (rec.intersects(range.getLeft(),
                    range.getTop(), range.getRight(),
                    range.getBottom())) {
                CellRange cr = rec.getRange();
                
                if (!cr.contains(range)) {
                    return true;
                }
            }
            
            rec = model.nextRecord(rec);
        }

        return false;
    }

    public void shiftRange(CellRange from, CellRange to,
            int shiftMode, FixupContext fc)
            throws F1Exception {

        if (this.hasBands()) {
            // Only the band definition is updated here; the base range is not touched.
            this.getBands().updateRange(from, to, shiftMode, fc);
        }

    }

    public void setLocked(boolean value) {
        // Unchanged values do nothing. Locking releases the bands and sheet object; unlocking
        // builds a fresh ReportSheet and marks the query dirty, so the next getBands applies the
        // current query to it.
        if (this.locked != value) {
            
            this.locked = value;
            
            if (this.locked) {
                this.releaseBands();
                this.queryDirty = false;
                
            } else {
                this.bands = new ReportSheet(this);
                this.queryDirty = true;
            }
        }
    }

    public boolean isLocked() {
        return this.locked;
    }

    private boolean xsltEnabled;
    private DataLoader dataLoader;

    public DataLoader getDataLoader() {
        // Built on first use and reused afterwards.
        if (dataLoader == null)
            dataLoader = new ReportRangeLoader(getGroup(), this);
        return dataLoader;
    }

    public DataLoader.Formatter getFormatter() {
        return getDataLoader().getFormatter();
    }

    public ReportSheet getDefinition() {
        return getBands();
    }

    public ReportIterator getIterator() {
        return getBandSet();
    }

    public int getFieldCount() {
        return getFieldCount2();
    }

    public CellView getSectionAt(int row, int col) {
        return getCell(row, col);
    }

    public String getSectionNameAt(int row, int col) {
        CellView v = getCell(row, col);
        return v == null ? null : v.getName();
    }

    public boolean canChooseBands() {
        return hasBands() && !isLocked();
    }

    public boolean canEdit() {
        return isEditable() && !isLocked();
    }

    public boolean isActive() {
        return isBandingActive();
    }

    public boolean hasFrame() {
        return isBandingActive();
    }

    public boolean isXsltEnabled() {
        return xsltEnabled;
    }

    public void setXsltEnabled(boolean enabled) {
        xsltEnabled = enabled;
    }

    public boolean isXsltApplied() {
        // True only while the formatting mode is 5, which setFormatted(true) writes;
        // setFormatted(false) writes 1.
        return getCellFormattingMode() == 5;
    }

    public void setFormatted(boolean formatted) throws F1Exception {
        setCellFormattingMode((short) (formatted ? 5 : 1));
    }

    public void markChanged() {
        getBookImpl().markModified(true);
    }

    public boolean hasBands() {
        return this.bands != null;
    }

}
