/*
 * Wraps a text engine peer as a text area whose text can carry several font runs. Most calls pass
 * straight to the peer, while this class keeps the vertical alignment, clip bounds, limits and
 * sizer itself. It registers as the peer's edit listener, so edits the peer reports reach update.
 * update mirrors each edit into the peer and every dependent view through propagateEdit, then
 * calls relayout when auto-sizing. relayout measures a copy of the text layout, moves the frame's
 * edges within the clip and limit spans according to the alignments, lets the sizer widen the
 * result, and sets the peer's bounds and top margin. getFormat and setFormat translate between the
 * selection's fonts and a FormatImpl.
 */
package com.f1j.ui;

import com.f1j.mvc.Adapter;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Bounds;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Palette;
import com.f1j.paint.TextLayout;
import com.f1j.paint.TextFormat;
import com.calnodor.util.Format;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.awt.Dimension;
import java.util.Vector;

public class MultiFontTextAreaControl
        extends Obj
        implements TextAreaControl, TextEditListener {
    private TextEngine peer;
    /**
     * When false, relayout does nothing. applyRuns and applyFormat clear it for their duration, so
     * their individual setters skip relayout and one relayout runs at the end.
     */
    private boolean autoSize = false;
    /**
     * Set by setClipBounds. When the measured size fits inside its width and height, relayout
     * leaves the frame as it is and only sets the top margin.
     */
    private BoundsRect clipBounds;
    /**
     * Span set by setLimits. While it is null, relayout applies the moved frame without clamping,
     * and the max helpers fall back to a very large value.
     */
    private BoundsRect limits;
    private Adapter adapter;
    /**
     * Optional. Only fitToTextArea consults it, and with no sizer that method does nothing.
     */
    private TextAreaSizer sizer = null;
    private Palette palette;
    /**
     * Area last passed through the sizer. getInsets also reads it, and it stays null until a sizer
     * is used.
     */
    private BoundsRect textArea;
    /**
     * Vertical alignment: 1 puts half the spare height above the text, 2 puts all of it above, and
     * any other value puts none above.
     */
    private int vertAlign = 0;
    /**
     * Other views kept in step with the peer. It stays null until the first addDependent call.
     */
    private Vector dependents;
    /**
     * A selection from action 4 that ran past a view's text is parked here until a later edit
     * makes the text long enough. The value is -1 when nothing is parked.
     */
    private int pendingSelStart = -1;
    private int pendingSelLength = -1;
    /**
     * Set by markMultiRun when a selection is mirrored while the peer holds more than one run. It
     * stays set until takeMultiRunFlag reads and clears it.
     */
    private boolean multiRunFlag = false;
    private Font2 defaultFont = null;
    /**
     * Re-entry guard for update. While one edit is being mirrored, any nested update call is
     * dropped.
     */
    private boolean relayoutActive = false;
    /**
     * Layout reused only for measuring inside relayout. The peer's own runs are untouched because
     * fillRuns copies them.
     */
    private TextLayout drawFormat;
    /**
     * The peer's bounds, read at the start of relayout. fitToTextArea also uses them to widen the
     * limit span.
     */
    private BoundsRect frameBounds;
    /**
     * Scratch rectangle. It first holds the measured text size and later the new frame. getInsets
     * reads what it holds after the last relayout.
     */
    private Bounds frameRect;
    /**
     * Width and height, margins included, from the last relayout that finished sizing, or -1
     * before any. relayout's width test compares newWidth against lastX.
     */
    private int lastX = -1;
    private int lastY = -1;

    /**
     * Registers on the peer so that the peer's edits reach update. dispose removes the
     * registration.
     */
    public MultiFontTextAreaControl(Adapter adapter, TextEngine peer, Palette palette) {
        this.adapter = adapter;
        this.peer = peer;
        this.palette = palette;
        this.peer.addListener(this);
    }

    /**
     * Listener lock calls map onto the adapter's lock.
     */
    public void acquireLock() {
        this.adapter.getLock();
    }

    public void releaseLock() {
        this.adapter.releaseLock();
    }

    public char charAt(int index) {
        return this.peer.charAt(index);
    }

    public void setSizer(TextAreaSizer sizer) {
        this.sizer = sizer;
    }

    public void destroy() {
        this.peer.destroy();
    }

    public void setScale(int scale) {
        this.peer.setScale(scale);
    }

    public void getBounds(BoundsRect r) {
        this.peer.getBounds(r);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.peer.setBounds(x, y, width, height);
    }

    /**
     * Passes frameRect through the sizer, widens frameRect to take in the sizer's area and returns
     * true only when the sizer reported a change. For example, a frame spanning 10..110 with a
     * sizer area spanning 0..100 becomes 0..110. When frameRect equals the area kept from the
     * previous call, the method returns false without asking the sizer again.
     */
    private boolean fitToTextArea(Bounds frameRect) {
        if (this.sizer != null) {
            if (this.textArea == null) {
                this.textArea = new BoundsRect();
            } else if (frameRect.left == this.textArea.left
                    && frameRect.top == this.textArea.top
                    && frameRect.getWidth() == this.textArea.width
                    && frameRect.getHeight() == this.textArea.height) {
                return false;
            }

            this.textArea
                    .setRect(frameRect.left, frameRect.top, frameRect.getWidth(), frameRect.getHeight());
            if (this.sizer.sizeTextArea(this.textArea)) {
                // The sizer's area still takes in the whole frame, as where it stops at a column
                // the view shows only in part, and keeps within the span relayout allows, which it
                // passes where it takes in such a column.
                int left = Math.min(frameRect.left, this.textArea.left);
                int top = Math.min(frameRect.top, this.textArea.top);
                int right = Math.max(frameRect.right, this.textArea.left + this.textArea.width);
                int bottom = Math.max(frameRect.bottom, this.textArea.top + this.textArea.height);
                // With limits set, each edge stays inside the limit span, widened to cover the
                // frame as it stood when relayout began.
                if (this.limits != null) {
                    left = Math.max(left, Math.min(this.getMinX(), this.frameBounds.left));
                    top = Math.max(top, Math.min(this.getMinY(), this.frameBounds.top));
                    right = Math.min(right, Math.max(this.getMaxX(), this.frameBounds.left + this.frameBounds.width));
                    bottom = Math.min(bottom, Math.max(this.getMaxY(), this.frameBounds.top + this.frameBounds.height));
                }

                frameRect.setEdges(left, top, right, bottom);
                this.textArea.setRect(left, top, right - left, bottom - top);
                return true;
            }

            // If the sizer reported no change, the area is reset to the frame so that the next
            // call with this frame is skipped.
            this.textArea.setRect(frameRect.left, frameRect.top, frameRect.getWidth(), frameRect.getHeight());
        }

        return false;
    }

    public int getSelectionEnd() {
        return this.peer.getSelectionEnd();
    }

    public int getSelectionStart() {
        return this.peer.getSelectionStart();
    }

    public void setCaretPosition(int position) {
        this.peer.setCaretPosition(position);
    }

    public Dimension getPreferredSize() {
        return this.peer.getPreferredSize();
    }

    public void requestFocus() {
        this.peer.requestFocus();
    }

    public void setVisible(boolean visible) {
        this.peer.setVisible(visible);
    }

    public boolean isShowing() {
        return this.peer.isShowing();
    }

    public void select(int selStart, int selEnd) {
        this.peer.select(selStart, selEnd);
    }

    public int indexOf(char ch) {
        return this.getText().indexOf(ch);
    }

    public boolean isFocus() {
        return this.peer.isFocus();
    }

    public void replaceSelection(String repText) {
        this.peer.replaceSelection(repText);
    }

    public void setBoundsWithClip(
            int x,
            int y,
            int width,
            int height,
            int clipX,
            int clipY,
            int clipWidth,
            int clipHeight
    ) {
        this.peer.setBoundsWithClip(x, y, width, height, clipX, clipY, clipWidth,
                clipHeight);
    }

    public boolean setText(String text) {
        return this.peer.setTxt(text, (Font2) null);
    }

    /**
     * The third argument reaches setFnt as a length. applyRuns and setFormat pass a character
     * count there.
     */
    public boolean setFont(Font2 font, int start, int end) {
        return this.peer.setFnt(font, start, end);
    }

    public boolean setHorzAlign(int align) {
        return this.peer.setHorzAlign(align);
    }

    public void setWantsMouseEvents(boolean wants) {
        this.peer.setWantsMouseEvents(wants);
    }

    public boolean wantsMouseEvents() {
        return this.peer.wantsMouseEvents();
    }

    public String getText() {
        return this.peer.getTxt();
    }

    public void setViewData(Object moreData) {
        this.peer.setViewData(moreData);
    }

    public Object getViewData() {
        return this.peer.getViewData();
    }

    /**
     * Returns true and relayouts only when the value changes. The relayout does nothing while
     * auto-size is off.
     */
    public boolean setVertAlign(int align) {
        if (this.vertAlign != align) {
            this.vertAlign = align;
            this.relayout();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies both alignments and every run's font while auto-size is held off, then relayouts
     * once if any setter reported a change. The original auto-size value is restored, so calls
     * nest safely inside applyFormat.
     */
    public boolean applyRuns(TextFormat runs) {
        boolean autoSaved = this.autoSize;
        boolean changed = false;
        this.autoSize = false;
        if (this.setHorzAlign(runs.getHorzAlign())) {
            changed = true;
        }

        if (this.setVertAlign(runs.getVertAlign())) {
            changed = true;
        }

        int num = runs.getRunCount();

        for (int run = 0; run < num; ++run) {
            // A run ends where the next run starts, and the last run ends at the end of the text.
            // For example, run starts 0 and 4 on 10 characters give setFont(f0, 0, 4) and
            // setFont(f1, 4, 6).
            int end =
                    run < num - 1 ? runs.getRunStart(run + 1) : this.getText().length();
            int start = runs.getRunStart(run);
            if (this.setFont(runs.getRunFont(run), start, end - start)) {
                changed = true;
            }
        }

        this.autoSize = autoSaved;
        if (changed) {
            this.relayout();
        }

        return changed;
    }

    /**
     * Replaces the text and then the runs. Auto-size is off across both steps, so the inner
     * applyRuns relayout is skipped and a single relayout follows here.
     */
    public boolean applyFormat(TextLayout format) {
        boolean saveAutoSize = this.autoSize;
        this.autoSize = false;
        // applyRuns runs after setText whatever setText reports, because | does not short-circuit.
        boolean changed = this.setText(
                format.getTextString().toString()
        ) | this.applyRuns(
                format.getFormat()
        );
        this.autoSize = saveAutoSize;
        if (changed) {
            this.relayout();
        }

        return changed;
    }

    public FontSet getRuns() {
        return this.peer.getRuns();
    }

    public void fillFormat(TextLayout format) {
        format.setText(this.getText());
        this.fillRuns(format.getFormat());
    }

    public void fillRuns(TextFormat runs) {
        runs.setHorzAlign(this.peer.getHorzAlign());
        // Vertical alignment is held by this control; horizontal alignment and a copy of the runs
        // come from the peer, so later changes to the layout leave the peer's runs alone.
        runs.setVertAlign(this.vertAlign);
        FontSet copy = new FontSet();
        copy.copyFrom(this.peer.getRuns());
        runs.setRuns(copy);
    }

    public void setCheckedText(String text) {
        // setText is called only when the text differs. text must not be null, because equals is
        // called on it.
        if (!text.equals(this.getText())) {
            this.setText(text);
        }
    }

    /**
     * Becomes the dependent's listener so its edits reach update, and adds it to the views that
     * update mirrors into. A dependent added twice appears twice in the list.
     */
    public void addDependent(TextAreaControl dependent) {
        if (this.dependents == null) {
            this.dependents = new Vector();
        }

        dependent.addListener(this);
        this.dependents.addElement(dependent);
    }

    /**
     * Unregisters from each dependent before dropping the list, so no dependent keeps calling
     * update afterwards.
     */
    public void clearDependents() {
        if (this.dependents != null) {
            for (int i = 0; i < this.dependents.size(); ++i) {
                ((TextAreaControl) this.dependents.elementAt(i)).removeListener(this);
            }

            this.dependents.removeAllElements();
            this.dependents = null;
        }
    }

    public void dispose() {
        this.clearDependents();
        this.peer.removeListener(this);
    }

    private void markMultiRun(int start, int end) {
        // The flag latches once the peer holds more than one font run and stays set until
        // takeMultiRunFlag clears it.
        if (!this.multiRunFlag) {
            FontSet runs = this.peer.getRuns();
            if (runs.getCount() > 1) {
                this.multiRunFlag = true;
            }
        }
    }

    /**
     * Returns the flag and clears it, so each latch is reported once.
     */
    public boolean takeMultiRunFlag() {
        boolean f = this.multiRunFlag;
        this.multiRunFlag = false;
        return f;
    }

    // Mirrors an edit made in one control into another view of the same text
    private void propagateEdit(
            TextAreaControl control,
            TextAreaControl view,
            int action,
            int start,
            int length
    ) {
        // The control that raised the edit already holds it, so only other views are changed.
        if (control != view) {
            String viewText = view.getText();
            // Action 4 copies a selection. For example, start 5 with length 3 on a 6-character
            // view ends at 8, past 6, so it is parked in the pending fields instead.
            if (action == 4) {
                int size = viewText.length();
                int selEnd = start + length;
                if (start <= size && selEnd <= size) {
                    this.pendingSelStart = -1;
                    this.pendingSelLength = -1;
                    view.select(start, selEnd);
                    this.markMultiRun(start, selEnd);
                } else {
                    this.pendingSelStart = start;
                    this.pendingSelLength = length;
                }
            } else {
                String controlText = control.getText();
                int aindex;
                int bindex;
                // Text edits run only when the texts differ. The reference check avoids equals
                // when both texts are the same object.
                if (controlText != viewText && !controlText.equals(viewText)) {
                    switch (action) {
                        case 1:
                            // For a text engine view, action 1 rewrites only the middle that
                            // differs. The view's middle after the common prefix and before the
                            // common suffix is removed, and the control's middle is inserted.
                            // Other views get the whole text through setCheckedText.
                            if (view instanceof TextEngine) {
                                int textLen = viewText.length();
                                aindex = controlText.length();
                                // An empty view takes the whole control text.
                                if (textLen < 1) {
                                    view.insert(0, controlText);
                                    break;
                                }

                                // length of the common prefix
                                int rstart;
                                for (rstart = 0;
                                        rstart < textLen
                                                && rstart < aindex
                                                && viewText
                                                .charAt(rstart) == controlText
                                                .charAt(rstart);
                                        ++rstart) {
                                }

                                // Every character of the view matched, so the view is a prefix of
                                // the control text and the rest is appended.
                                if (rstart >= textLen) {
                                    view.insert(textLen, controlText.substring(textLen));
                                    break;
                                }

                                // The control text is a prefix of the view, so the view's extra
                                // tail is cut off.
                                if (rstart >= aindex) {
                                    view.remove(aindex, textLen - aindex);
                                    break;
                                }

                                bindex = textLen - 1;

                                // skip the common suffix
                                int endX;
                                for (endX = aindex - 1;
                                        bindex > rstart
                                                && endX > rstart
                                                && controlText
                                                .charAt(endX) == viewText
                                                .charAt(bindex);
                                        --endX, --bindex
                                ) {
                                }

                                // For example, view "abcXdef" and control "abcYYdef" share a
                                // prefix ending at 3, and the suffix scan leaves bindex 3 and endX
                                // 4. The view's "X" is removed and "YY" is inserted at 3.
                                if (bindex >= rstart) {
                                    view.remove(rstart, bindex - rstart + 1);
                                }

                                view.insert(rstart, controlText.substring(rstart, endX + 1));
                                break;
                            }

                            view.setCheckedText(controlText);
                            break;
                        case 2:
                            // Action 2 copies the inserted span from the control at the same
                            // offsets. This requires that the view matched the control before the
                            // insert.
                            view.insert(start, controlText.substring(start, start + length));
                            break;
                        case 3:
                            // Action 3 removes the same span from the view.
                            view.remove(start, length);
                            break;
                    }
                }

                // A selection parked by an earlier action 4 is applied after any text action once
                // the view is long enough for it. Until then it stays parked.
                if (this.pendingSelStart != -1) {
                    aindex = view.getText().length();
                    bindex = this.pendingSelStart + this.pendingSelLength;
                    if (this.pendingSelStart <= aindex && bindex <= aindex) {
                        view.select(this.pendingSelStart, bindex);
                        this.markMultiRun(this.pendingSelStart, bindex);
                        this.pendingSelStart = -1;
                        this.pendingSelLength = -1;
                    }
                }
            }
        }
    }

    /**
     * Returns this control if the peer has focus, otherwise the first focused dependent in the
     * order they were added, otherwise null.
     */
    public TextAreaControl findFocus() {
        if (this.isFocus()) {
            return this;
        }

        if (this.dependents != null) {
            for (int i = 0; i < this.dependents.size(); ++i) {
                TextAreaControl c = (TextAreaControl) this.dependents.elementAt(i);
                if (c.isFocus()) {
                    return c;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Mirrors the edit into the peer and then into each dependent in order. If auto-sizing, it
     * relayouts afterwards, except for action 4, which only selects.
     */
    public void update(TextAreaControl control, int action, int start, int length) {
        if (!this.relayoutActive) {
            this.relayoutActive = true;
            this.propagateEdit(control, this.peer, action, start, length);
            if (this.dependents != null) {
                for (int i = 0; i < this.dependents.size(); ++i) {
                    this.propagateEdit(
                            control,
                            (TextAreaControl) this.dependents.elementAt(i),
                            action,
                            start,
                            length
                    );
                }
            }

            if (this.autoSize && action != 4) {
                this.relayout();
            }

            this.relayoutActive = false;
        }
    }

    // Resizes the control to fit its text, within the clip and limit bounds
    private void relayout() {
        // Does nothing unless auto-size is on and the peer's current width and height are both
        // positive.
        if (this.autoSize) {
            if (this.frameBounds == null) {
                this.frameBounds = new BoundsRect();
            }

            this.peer.getBounds(this.frameBounds);
            if (this.frameBounds.width > 0 && this.frameBounds.height > 0) {
                if (this.drawFormat == null) {
                    this.drawFormat = new TextLayout();
                }

                this.fillFormat(this.drawFormat);
                // Underline is forced on drawFormat, which serves here only for measuring, and so
                // is wrapping, so that text remeasured at a pinned width takes more lines. Each run
                // keeps its own italic, so the text measures as wide as the field shows it and the
                // lines break where the field breaks them.
                this.drawFormat.setUnderline(true);
                this.drawFormat.setWordWrap(true);
                this.drawFormat.setCharWrap(true);
                if (this.frameRect == null) {
                    this.frameRect = new Bounds();
                }

                int bmwid = this.getBorderMargin().left + this.getBorderMargin().right;
                int bmhgt = this.getBorderMargin().top + this.getBorderMargin().bottom;
                DrawContext dc = this.peer.getDC();
                // Measures within the limits, the width less margins, or a very large default when
                // none is set; frameRect is then read back as the text size.
                this.frameRect.setEdges(0, 0, this.getMaxWidth() - bmwid, this.getMaxHeight());
                dc.layoutFormat(this.drawFormat, this.frameRect, 2560);
                // Each draw context from getDC is handed back to the adapter as soon as measuring
                // ends.
                this.adapter.release(dc);
                // The measured sizes add the margins of both sides back. Before measuring, only
                // the width limit was reduced by them.
                int newWidth = bmwid + this.frameRect.getWidth();
                int newHeight = bmhgt + this.frameRect.getHeight();
                boolean adjustX = false;
                boolean adjustY = false;

                // The loop repeats only after a remeasure, at most once for width (adjustX) and
                // once for height (adjustY). Every other path breaks or returns.
                while (true) {
                    // The text fits inside a set clip, so the frame is left in place and the spare
                    // clip height goes to the top margin. For example, a clip height of 100 with
                    // text 60 high, centred, gives a margin of 20.
                    if (this.getClipWidth() > 0
                            && newWidth <= this.getClipWidth()
                            && this.getClipHeight() > 0
                            && newHeight <= this.getClipHeight()) {
                        int delta = this.getClipHeight() - newHeight;
                        switch (this.vertAlign) {
                            case 1:
                                this.setTopMargin(delta / 2);
                                break;
                            case 2:
                                this.setTopMargin(delta);
                                break;
                            default:
                                this.setTopMargin(0);
                        }

                        this.lastX = newWidth;
                        this.lastY = newHeight;
                        return;
                    }

                    // Clamps to the limit size before comparing against the frame.
                    if (this.getMaxWidth() > 0 && newWidth > this.getMaxWidth()) {
                        newWidth = this.getMaxWidth();
                    }

                    if (this.getMaxHeight() > 0 && newHeight > this.getMaxHeight()) {
                        newHeight = this.getMaxHeight();
                    }

                    // Size unchanged: nothing moves, and lastX and lastY keep their values; the
                    // text fills the frame's height, so it stands at its top.
                    if (newWidth == this.frameBounds.width
                            && newHeight == this.frameBounds.height) {
                        this.setTopMargin(0);
                        return;
                    }

                    // frameRect starts as the current frame. cleanY marks a moving top edge and
                    // growY a moving bottom edge.
                    boolean cleanX = false;
                    boolean cleanY = false;
                    boolean growX = false;
                    boolean growY = false;
                    this.frameRect.setEdges(
                            this.frameBounds.left,
                            this.frameBounds.top,
                            this.frameBounds.left + this.frameBounds.width,
                            this.frameBounds.top + this.frameBounds.height
                    );
                    // Runs when the width grows or drops below the last computed width. Centred
                    // (2) moves both edges alike, the frame taking a pixel more for an odd change
                    // (not kept in lastX, the text's width), right-aligned (3) only the left,
                    // anything else only the right. growX marks a moving right edge, cleanX a
                    // moving left edge.
                    if (newWidth > this.frameBounds.width || newWidth < this.lastX) {
                        int odd = 0;
                        switch (this.drawFormat.getFormat().getHorzAlign()) {
                            case 2:
                                // For example, frame width 100 and new width 105 give odd 1. The
                                // left edge moves out by 3 and the right edge is set to left +
                                // 106.
                                odd = (newWidth - this.frameBounds.width) & 1;
                                this.frameRect.left -= (newWidth + odd - this.frameBounds.width) / 2;
                                growX = true;
                                cleanX = true;
                                break;
                            case 3:
                                this.frameRect.left -= newWidth - this.frameBounds.width;
                                cleanX = true;
                                break;
                            default:
                                growX = true;
                        }

                        this.frameRect.right = this.frameRect.left + newWidth + odd;
                    }

                    // The height moves unless it equals the frame's height or the last measured
                    // height. Centred (1) moves the top by half the change, bottom-aligned (2)
                    // moves only the top, and anything else moves only the bottom. For example, a
                    // frame 40 high growing to 60, centred, gives top -= 10 and bottom = top + 60.
                    if (newHeight != this.frameBounds.height
                            && newHeight != this.lastY) {
                        switch (this.vertAlign) {
                            case 1:
                                this.frameRect.top -= (newHeight - this.frameBounds.height) / 2;
                                this.frameRect.bottom = this.frameRect.top + newHeight;
                                growY = true;
                                cleanY = true;
                                break;
                            case 2:
                                this.frameRect.top -= newHeight - this.frameBounds.height;
                                cleanY = true;
                                break;
                            default:
                                this.frameRect.bottom = this.frameRect.top + newHeight;
                                growY = true;
                        }
                    }

                    // Without limits, the moved frame is used as it is.
                    if (this.limits == null) {
                        break;
                    }

                    if (cleanX || growX) {
                        // The allowed span is the limits widened to cover the frame's current
                        // position, so a frame already outside the limits is not pulled in.
                        int min = Math.min(this.getMinX(), this.frameBounds.left);
                        int max = Math.max(
                                this.getMaxX(),
                                this.frameBounds.left + this.frameBounds.width
                        );
                        // An edge beyond the span is pinned to it and a moving other edge goes on
                        // by as much, within the span; the text is then remeasured, once, where
                        // the frame is narrower than the text.
                        if (cleanX && this.frameRect.left < min) {
                            if (growX) {
                                this.frameRect.right = Math.min(max, this.frameRect.right + min - this.frameRect.left);
                            }

                            this.frameRect.left = min;
                        } else if (growX && this.frameRect.right > max) {
                            if (cleanX) {
                                this.frameRect.left = Math.max(min, this.frameRect.left - this.frameRect.right + max);
                            }

                            this.frameRect.right = max;
                        }

                        if (!adjustX && this.frameRect.getWidth() < newWidth) {
                            adjustX = true;
                            this.frameRect.setEdges(
                                    0,
                                    0,
                                    this.frameRect.getWidth() - bmwid,
                                    this.getMaxHeight()
                            );
                            DrawContext dcx = this.peer.getDC();
                            dcx.layoutFormat(this.drawFormat, this.frameRect, 32768);
                            this.adapter.release(dcx);
                            // The loop restarts with the new sizes, so the clip test, the limit
                            // clamp and the height handling all see them.
                            newWidth = bmwid + this.frameRect.getWidth();
                            newHeight = bmhgt + this.frameRect.getHeight();
                            continue;
                        }
                    }

                    // Height handling is skipped when the height did not move, or when a height
                    // clamp already happened in an earlier pass.
                    if (adjustY || !cleanY && !growY) {
                        break;
                    }

                    int min = Math.min(this.getMinY(), this.frameBounds.top);
                    int max = Math.max(
                            this.getMaxY(),
                            this.frameBounds.top + this.frameBounds.height
                    );
                    // An edge beyond the span is pinned to it and the other edge moves on by as
                    // much, within the span, so the frame keeps the text's height.
                    if (cleanY && this.frameRect.top < min) {
                        adjustY = true;
                        this.frameRect.bottom = Math.min(max, this.frameRect.bottom + min - this.frameRect.top);
                        this.frameRect.top = min;
                    } else if (growY && this.frameRect.bottom > max) {
                        adjustY = true;
                        this.frameRect.top = Math.max(min, this.frameRect.top - this.frameRect.bottom + max);
                        this.frameRect.bottom = max;
                    }

                    // A height remeasure runs only after a height clamp, only when no width
                    // remeasure has happened, and only when the clamped frame is shorter than the
                    // text.
                    if (!adjustY || adjustX || this.frameRect.getHeight() >= newHeight) {
                        break;
                    }

                    // Remeasures at the clamped height less margins, with the full allowed width
                    // less margins.
                    this.frameRect.setEdges(
                            0,
                            0,
                            this.getMaxWidth() - bmwid,
                            this.frameRect.getHeight() - bmhgt
                    );
                    dc = this.peer.getDC();
                    dc.layoutFormat(this.drawFormat, this.frameRect, 8192);
                    this.adapter.release(dc);
                    newWidth = bmwid + this.frameRect.getWidth();
                    newHeight = bmhgt + this.frameRect.getHeight();
                }

                // The sizer may still reshape the final frame; whatever it returns, frameRect as
                // it leaves it is applied. A centred frame keeps its text in the middle: it takes
                // the sizer's widening on each side only as far as on the other, so at a view edge
                // it stays on its text there rather than centre it in the columns taken beyond.
                int textLeft = this.frameRect.left;
                int textRight = this.frameRect.right;
                this.fitToTextArea(this.frameRect);
                if (this.drawFormat.getFormat().getHorzAlign() == 2) {
                    int wider = Math.min(textLeft - this.frameRect.left, this.frameRect.right - textRight);
                    this.frameRect.left = textLeft - wider;
                    this.frameRect.right = textRight + wider;
                }
                // Spare height left after the sizer goes to the top margin by the same vertical
                // alignment rule as the clip case. If the text is at least as tall as the frame,
                // the margin is cleared.
                if (newHeight < this.frameRect.getHeight()) {
                    int delta = this.frameRect.getHeight() - newHeight;
                    switch (this.vertAlign) {
                        case 1:
                            this.setTopMargin(delta / 2);
                            break;
                        case 2:
                            this.setTopMargin(delta);
                            break;
                        default:
                            this.setTopMargin(0);
                    }
                } else {
                    this.setTopMargin(0);
                }

                // The bounds go to the peer through setBounds. lastX and lastY record the measured
                // text sizes rather than the frame's.
                this.setBounds(
                        this.frameRect.left,
                        this.frameRect.top,
                        this.frameRect.getWidth(),
                        this.frameRect.getHeight()
                );
                this.lastX = newWidth;
                this.lastY = newHeight;
            }
        }
    }

    /**
     * Turning auto-size on relayouts at once. Turning it off leaves the current bounds in place.
     */
    public void setAutoSize(boolean b) {
        this.autoSize = b;
        this.relayout();
    }

    /**
     * Takes end coordinates and stores a width and height. A zero or negative width or height
     * means relayout's clip test never passes.
     */
    public void setClipBounds(int x, int y, int endx, int endy) {
        if (this.clipBounds == null) {
            this.clipBounds = new BoundsRect();
        }

        this.clipBounds.setRect(x, y, endx - x, endy - y);
    }

    /**
     * Takes end coordinates. A zero width or height means no bound on that axis's far edge, while
     * left and top still bound the near edges.
     */
    public void setLimits(int x, int y, int endx, int endy) {
        if (this.limits == null) {
            this.limits = new BoundsRect();
        }

        this.limits.setRect(x, y, endx - x, endy - y);
    }

    private int getClipWidth() {
        return this.clipBounds == null ? 0 : this.clipBounds.width;
    }

    private int getClipHeight() {
        return this.clipBounds == null ? 0 : this.clipBounds.height;
    }

    /**
     * Falls back to 1073741823 when no limit is set or the width is zero.
     */
    private int getMaxWidth() {
        return this.limits != null && this.limits.width != 0
                ? this.limits.width : 1073741823;
    }

    private int getMaxHeight() {
        return this.limits != null && this.limits.height != 0
                ? this.limits.height : 1073741823;
    }

    /**
     * With no limits, the near edge of the span is 0. relayout and fitToTextArea still widen the
     * span to the frame's own left and top.
     */
    private int getMinX() {
        return this.limits == null ? 0 : this.limits.left;
    }

    private int getMinY() {
        return this.limits == null ? 0 : this.limits.top;
    }

    private int getMaxX() {
        return this.limits != null && this.limits.width != 0
                ? this.limits.left + this.limits.width : 1073741823;
    }

    private int getMaxY() {
        return this.limits != null && this.limits.height != 0
                ? this.limits.top + this.limits.height : 1073741823;
    }

    public void addListener(TextEditListener listener) {
        this.peer.addListener(listener);
    }

    public void removeListener(TextEditListener listener) {
        this.peer.removeListener(listener);
    }

    public void insert(int offset, String str) {
        this.peer.insert(offset, str);
    }

    public void cut(Object ex) {
        this.peer.cut(ex);
    }

    public void copy(Object ex) {
        this.peer.copy(ex);
    }

    public void paste(Object ex) {
        this.peer.paste(ex);
    }

    public void remove(int offset, int length) {
        this.peer.remove(offset, length);
    }

    public TextAreaControl getPeer() {
        return this.peer;
    }

    public void setTopMargin(int top) {
        this.peer.setTopMargin(top);
    }

    public Bounds getBorderMargin() {
        return this.peer.getBorderMargin();
    }

    public boolean isFormula() {
        // True only when the text starts with '='. Null or empty text gives false.
        String txt = this.peer.getTxt();
        return txt != null && txt.length() >= 1 && txt.charAt(0) == '=';
    }

    /**
     * Builds a FormatImpl bound to this control's palette and the adapter's group, describing the
     * font at the selection. A caret, or a selection starting at or past the end of the text,
     * gives the input font. Single-run text gives run 0, and a whole-text selection merges every
     * run. Otherwise the fonts of the runs under each character from selStart to selStop - 1 are
     * merged.
     */
    public Format getFormat() {
        final Group grp = this.adapter.getGroup();
        FormatImpl fmt = new FormatImpl() {
            public Palette getPalette() {
                return MultiFontTextAreaControl.this.palette;
            }

            public Group getGroup() {
                return grp;
            }
        };
        // Marks this control as the source, which is how setFormat recognises formats it produced.
        fmt.setSource(this);
        int selStart = this.getSelectionStart();
        int selStop = this.getSelectionEnd();
        if (selStart == selStop) {
            fmt.initFont(this.peer.getInputFont());
        } else {
            int len = this.peer.getTxt().length();
            if (selStart < len && len > 0) {
                FontSet runs = this.peer.getRuns();
                runs.setDefaultFont(this.peer.getInputFont());
                if (runs.getCount() != 1) {
                    if (selStart <= 0 && selStop >= len) {
                        fmt.initFont(runs.getFont(0));

                        for (int i = 1; i < runs.getCount(); ++i) {
                            fmt.mergeFont(runs.getFont(i));
                        }
                    } else {
                        fmt.initFont(runs.getFont(runs.getRunIndex(selStart)));

                        for (int i = selStart + 1; i < selStop; ++i) {
                            fmt.mergeFont(runs.getFont(runs.getRunIndex(i)));
                        }
                    }
                } else {
                    fmt.initFont(runs.getFont(0));
                }
            } else {
                fmt.initFont(this.peer.getInputFont());
            }
        }

        // Converts the collected font indexes to values before returning. setFormat reverses this
        // with values2Indexes.
        fmt.indexes2Values();
        return fmt;
    }

    /**
     * Applies a format only if this control produced it and its font changed. If any of the
     * attribute ids paired below with name, size, colour, bold, italic and underline is undefined,
     * only the changed attributes are set on the peer one by one. Otherwise the whole font becomes
     * the input font and is set over the selection. A format of another class, or any failure
     * while applying, ends the call silently.
     */
    public void setFormat(Format format) {
        try {
            FormatImpl fmt = (FormatImpl) format;
            fmt.values2Indexes();
            if (fmt.isSource(this) && fmt.isFontModified()) {
                if (!fmt.isAttrDefined((short) 0)
                        || !fmt.isAttrDefined((short) 1)
                        || !fmt.isAttrDefined((short) 6)
                        || !fmt.isAttrDefined((short) 2)
                        || !fmt.isAttrDefined((short) 3)
                        || !fmt.isAttrDefined((short) 4)) {
                    if (fmt.isAttrChanged((short) 0, this)) {
                        this.peer.setFontName(fmt.getFontName());
                    }

                    if (fmt.isAttrChanged((short) 1, this)) {
                        this.peer.setFontSize(fmt.getFontSize());
                    }

                    if (fmt.isAttrChanged((short) 6, this)) {
                        this.peer.setFontColor(
                                fmt.getFontColorIndex()
                        );
                    }

                    if (fmt.isAttrChanged((short) 2, this)) {
                        this.peer.setFontBold(fmt.isFontBold());
                    }

                    if (fmt.isAttrChanged((short) 3, this)) {
                        this.peer.setFontItalic(fmt.isFontItalic());
                    }

                    if (fmt.isAttrChanged((short) 4, this)) {
                        this.peer.setFontUnderline(fmt.isFontUnderline());
                    }
                } else {
                    Font2 font = new Font2();
                    fmt.fillFont(font);
                    this.peer.setInputFont(font);
                    this.setFont(font, this.getSelectionStart(), this.getSelectionEnd() - this.getSelectionStart());
                }
            }
        } catch (Throwable e) {
        }
    }

    public boolean loadText(TextLayout format) {
        return this.applyFormat(format);
    }

    public void storeText(TextLayout format) {
        this.fillFormat(format);
    }

    /** The component that shows the text: the peer. */
    public Object getComponent() {
        return this.peer;
    }

    /** The space between the frame and the text area on each side. */
    public Bounds getInsets() {
        // Both rectangles are set only by relayout with a sizer in place. Until then every inset
        // is 0.
        if (this.textArea == null || this.frameRect == null) {
            return new Bounds(0, 0, 0, 0);
        }
        return new Bounds(this.textArea.left - this.frameRect.left, this.textArea.top - this.frameRect.top,
                this.frameRect.right - (this.textArea.left + this.textArea.width),
                this.frameRect.bottom - (this.textArea.top + this.textArea.height));
    }
}
