/*
 * Displays a chart model through a lazily created renderer and passes every model change callback
 * straight to that renderer. It registers itself as a model listener only when a host control is
 * supplied, and destroy undoes that registration under the view lock. View listeners hear
 * hyperlink, selection and view-change events, all of which carry one shared event-args object.
 * Deferred work is queued as bit flags by requestUpdate and carried out in a fixed order the next
 * time updateGUI runs. Hit tests and tooltips run the renderer with no draw context and a selector
 * that records what lies under a point.
 */
package com.f1j.chart;

import com.f1j.mvc.View;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Palette;
import com.f1j.ui.ChartControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Vector;

public class ChartHost extends View implements ChartListener {
  private ChartModel2 chartModel;
  private ChartRenderer chartRenderer;
  private ChartSelector hitTester;
  private ChartEventArgs notifier;
  private java.util.Vector listeners;
  private ChartControl host;
  /**
   * Holds the draw context that ensureGraphics acquires and releaseGraphics hands back, so
   * repeated calls reuse one context.
   */
  DrawContext graphicsContext;
  // Bit flags: 1 commits the selection, 2 repaints selection changes, 4 flushes renderer repaints
  private int pendingUpdateFlags;
  /**
   * Guards updateGUI against re-entry, so a nested call while the flags are being processed does
   * nothing.
   */
  private boolean updating;
  private ChartSelector toolTipHelper;

  /**
   * With no host the view gets a null adapter and is never added as a model listener, so model
   * changes don't reach this renderer; destroy skips the removal in that same case.
   */
  ChartHost(ChartModel2 chartModel, ChartControl host) {
    super(chartModel, host == null ? null : host.getAdapter());

    this.host = host;
    this.chartModel = chartModel;

    if (this.host != null) {
      this.chartModel.addListener(this);
    }
  }

  /**
   * The adapter hears both the model's change events and this view's events.
   */
  public void addChartListener(ChartListenerAdapter listener) {
    this.chartModel.addListener(listener);
    addViewListener(listener);
  }

  /**
   * The vector is created on the first add; addElement does not check for duplicates, so a
   * listener added twice is notified twice.
   */
  public void addViewListener(ChartViewListener listener) {
    if (this.listeners == null) {
      this.listeners = new java.util.Vector();
    }

    this.listeners.addElement(listener);
  }

  public void axisChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void chartChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void dataChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void dataPointChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void destroy() {
    if (this.chartModel != null && this.host != null) {
      this.getLock();

      try {
        this.chartModel.removeListener(this);
      } finally {
        this.releaseLock();
      }
    }

    this.host = null;
    this.chartModel = null;
    this.chartRenderer = null;
    this.hitTester = null;
    this.notifier = null;
    if (this.listeners != null) {
      this.listeners.removeAllElements();
      this.listeners = null;
    }
    super.destroy();
  }

  /**
   * Sets the size first and marks the plot view and every part dirty, so paint2 redraws everything
   * whatever state earlier paints left behind.
   */
  public void draw(DrawContext dc, int width, int height) {
    ChartRenderer renderer = this.getChartRenderer();
    renderer.setViewSize(width, height);
    renderer.getPlotView().markDirty();
    renderer.markAllDirty();
    renderer.paint2(dc);
  }

  public Palette getPalette() {
    return getChartRenderer().getChartTheme().getPalette2();
  }

  /**
   * Returns the renderer's scale percent, which ensureGraphics also uses as the zoom level.
   */
  public int getChartType() {
    return this.getChartRenderer().getScalePercent();
  }

  public ChartSelector getSelector() {
    return getHitTester();
  }

  public ChartSelector getHitTester() {
    if (this.hitTester == null) {
      this.hitTester = new ChartSelector(this);
    }

    return this.hitTester;
  }

  /**
   * The index must be below getSeriesCount; with no listeners the vector is null and this call
   * fails.
   */
  public ChartViewListener getSeries(int index) {
    return (ChartViewListener) this.listeners.elementAt(index);
  }

  public int getSeriesCount() {
    return this.listeners == null ? 0 : this.listeners.size();
  }

  public void layoutView() {
    super.layoutView();
    ChartRenderer renderer = this.getChartRenderer();
    this.getClientRect(renderer);
    renderer.markAllDirty();
  }

  public void legendChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void modified() {
  }

  /**
   * The dirty rectangle is ignored; during the first wizard paint2 is used, otherwise render runs
   * with the shared hit tester.
   */
  public void paint(DrawContext dc, int x, int y, int width, int height) {
    if (host.isFirstWizard()) {
      this.getChartRenderer().paint2(dc);
    } else {
      this.getChartRenderer().render(dc, this.getHitTester());
    }

  }

  public void plotChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void print(boolean force, Object argument) throws F1Exception {
    this.getLock();

    try {
      (new LockingPainter(this.chartModel, this.getAdapter(), argument)).update(force, true);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Dropping the last listener also drops the notifier, so prepareNotifier builds a new one when a
   * listener is next added.
   */
  public void removeViewListener(ChartViewListener listener) {
    if (this.listeners != null) {
      this.listeners.removeElement(listener);
      if (this.listeners.size() < 1) {
        this.listeners = null;
        this.notifier = null;
      }
    }

  }

  public void seriesChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  public void setChartType(int percent) throws F1Exception {
    setViewScale(percent);
  }

  public void setViewScale(int percent) throws F1Exception {
    this.getLock();

    try {
      // Out-of-range values are rejected through Obj.throwF1BadArgument before the renderer is
      // touched, and the finally block still releases the lock.
      if (!ChartDefaults.isValidScaleRange(percent)) {
        Obj.throwF1BadArgument();
      }

      ChartRenderer renderer;
      // An unchanged value skips both the repaint and the viewChanged event; setting 100 when the
      // scale is already 100 does nothing.
      if ((renderer = this.getChartRenderer()).getScalePercent() != percent) {
        renderer.setScalePercent(percent);
        this.refresh(true);
      }
    } finally {
      this.releaseLock();
    }

  }

  public void titleChanged(ChartEvent event) {
    this.getChartRenderer().onChartEvent(event);
  }

  /**
   * Each listener, in registration order, receives the shared notifier.
   */
  void fireHyperlink(ChartElement element) {
    if (this.prepareNotifier()) {
      int count = this.getSeriesCount();

      for (int i = 0; i < count; ++i) {
        this.getSeries(i).hyperlinkActivated(this.notifier);
      }
    }

  }

  void fireSelectionChanged() {
    if (this.prepareNotifier()) {
      int count = this.getSeriesCount();

      for (int i = 0; i < count; ++i) {
        this.getSeries(i).selectionChanged(this.notifier);
      }
    }

  }

  void fireViewChanged() {
    if (this.prepareNotifier()) {
      int count = this.getSeriesCount();

      for (int i = 0; i < count; ++i) {
        this.getSeries(i).viewChanged(this.notifier);
      }
    }

  }

  ChartRenderer getChartRenderer() {
    if (this.chartRenderer == null) {
      this.chartRenderer = new ChartRenderer(this.chartModel, this);
    }

    return this.chartRenderer;
  }

  /**
   * Even when redraw is false, listeners are still told that the view changed.
   */
  void refresh(boolean redraw) {
    if (redraw) {
      this.getChartRenderer().markAllDirty();
      this.invalidate();
    }

    this.fireViewChanged();
  }

  /**
   * Walks the model's listeners and refreshes every host on the same model: the other hosts
   * repaint fully, while this one only fires viewChanged.
   */
  void refreshSiblings() {
    int count = this.chartModel.getListenerCount();

    for (int i = 0; i < count; ++i) {
      ChartListener listener = this.chartModel.getListener(i);
      if (listener instanceof ChartHost) {
        ((ChartHost) listener).refresh(listener != this);
      }
    }

  }

  boolean wantsUserInput() {
    return this.host.wantsUserInput();
  }

  /**
   * The notifier is built once and reused for every event until the last listener is removed.
   */
  private boolean prepareNotifier() {
    if (this.getSeriesCount() > 0) {
      if (this.notifier == null) {
        this.notifier = new ChartEventArgs(this);
      }

      return true;
    } else {
      return false;
    }
  }

  void releaseGraphics() {
    if (this.graphicsContext != null) {
      this.release(this.graphicsContext);
      this.graphicsContext = null;
    }

  }

  /**
   * If getDC returns null, false is returned and nothing is cached, so the next call tries again.
   */
  boolean ensureGraphics() {
    if (this.graphicsContext == null) {
      this.graphicsContext = this.getDC();
      if (this.graphicsContext != null) {
        this.graphicsContext.setZoomLevel(this.getChartType());
      }
    }

    return this.graphicsContext != null;
  }

  public void updateGUI() {
    if (!this.updating) {
      this.updating = true;

      try {
        super.updateGUI();
        // Runs in a fixed order: commit the selection (flag 1), repaint what the selection changed
        // (flag 2), then flush the renderer's repaints (flag 4).
        if ((this.pendingUpdateFlags & 1) != 0) {
          this.getHitTester().commit(true);
        }

        if ((this.pendingUpdateFlags & 2) != 0) {
          this.getHitTester().repaintDiff();
        }

        if ((this.pendingUpdateFlags & 4) != 0) {
          this.getChartRenderer().flushRepaints();
        }
      } finally {
        this.updating = false;
        // The flags are cleared even if a step throws, including any that were set while the steps
        // ran.
        this.pendingUpdateFlags = 0;
      }
    }

  }

  boolean hasPendingUpdate() {
    return this.pendingUpdateFlags != 0;
  }

  void clearPendingUpdate() {
    this.pendingUpdateFlags = 0;
  }

  /**
   * Flags build up until the next updateGUI; requestUpdate(1) followed by requestUpdate(4) leaves
   * 5, so a single pass both commits and flushes.
   */
  void requestUpdate(int flags) {
    this.pendingUpdateFlags |= flags;
    super.updateGUILater();
  }

  public void checkToolTips() {
    // Re-syncs only when the global show-tips setting differs from this view's registration; the
    // tooltip selector exists only while tips are on.
    if (this.m_bToolTipsRegistered != View.m_bShowChartTips) {
      this.m_bToolTipsRegistered = View.m_bShowChartTips;
      this.toolTipHelper = this.m_bToolTipsRegistered ? new ChartSelector(this) : null;
      this.m_adapter.registerToolTips(this.m_bToolTipsRegistered);
    }

  }

  public String getToolTip(int x, int y) {
    // Returns null while tooltips are off; otherwise it returns the name of the target under the
    // point.
    return this.toolTipHelper != null ? this.hitTest(x, y, this.toolTipHelper).getTargetName() : null;
  }

  private ChartSelector hitTest(int x, int y, ChartSelector selector) {
    // Mode 1 marks a tooltip probe, whereas mouseDown uses mode 2; the render runs with no draw
    // context, and commitPending then settles the result.
    selector.setHit(x, y, (short) 1);
    this.getChartRenderer().render((DrawContext) null, selector);
    selector.commitPending();
    return selector;
  }
}
