/*
 * Turns mouse and key input on a chart host into selection, hyperlink and drag actions. A hover
 * with no button down hit-tests the point and keeps the resulting mode, which sets the cursor and
 * decides between idle and tracking. A hover with the button down starts or continues a drag
 * tracker, and onMouseDrag finishes it, binds the result, refreshes the other hosts and dispatches
 * any queued edit. A mouse-down on a linkable target hands run to the thread pool, which waits and
 * then asks the host for a selection commit under the lock.
 */
package com.f1j.chart;

import com.f1j.mvc.Controller2;
import com.f1j.mvc.Edit;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.f1j.ui.LightWeightComponent;

public class ChartInteractionHandler extends Controller2 implements Runnable {
  private ChartHost chart;
  private ChartDragTracker dragTracker;
  private Edit pendingAction;
  private Point2 lastPoint;
  private short mode;

  public ChartInteractionHandler(ChartHost host) {
    super(host);

    this.chart = host;
    this.mode = 0;
    // Starting at (-100, -100) means the first hover at any other point is handled.
    this.lastPoint = new Point2(-100, -100);
  }

  public boolean keyPressed(LightWeightComponent con, int code) {
    // Code 27 is the escape key; it clears the selection, and any error from that is swallowed.
    if (code == 27 && this.canInteract()) {
      try {
        this.getHitTester().select((short) 0);
      } catch (Throwable err) {
      }

      return true;
    } else {
      return false;
    }
  }

  public boolean mouseDown(LightWeightComponent con, int x, int y) {
    // In tracking mode a press fires a hyperlink; when idle it hit-tests and either defers the
    // commit for a linkable target or commits at once. Every press is reported as handled.
    if (this.isTracking()) {
      this.chart.fireHyperlink(this.getRenderer().getDocument().getHyperlinkTarget());
    } else if (this.isIdle() && this.canInteract()) {
      ChartSelector selector;
      (selector = this.getHitTester()).setHit(x, y, (short) 2);
      this.getRenderer().render((DrawContext) null, selector);
      if (selector.isLinkable()) {
        this.chart.getGroup().getThreadPool().invokeLater(this);
      } else {
        selector.commit(true);
      }
    }

    return true;
  }

  public boolean onMouseHover(LightWeightComponent con, int x, int y) {
    // A repeated event at the same point skips all of this but still reaches the superclass.
    if (!this.lastPoint.matches(x, y)) {
      if (this.getAdapter().isMouseDown() && this.canInteract()) {
        if (this.isDragActive()) {
          this.dragTracker.dragTo(x, y);
        } else {
          ChartSelector chartSelector = this.getHitTester();
          ChartPart part = chartSelector.getTarget();
          if (part != null && part.isDraggable()) {
            this.dragTracker = part.createDragTracker(this);
            // The drag starts at the last recorded point rather than the current one, so the
            // movement since the press is kept.
            this.dragTracker.startAt(this.lastPoint.x, this.lastPoint.y);
            chartSelector.reset();

            try {
              if (this.chart.ensureGraphics()) {
                // Resource 3 is used when idle and 4 otherwise; it builds the edit description,
                // and if that fails the pending action stays null while the drag goes on.
                int descRef = this.isIdle() ? 3 : 4;
                int partId = this.dragTracker.getPartId();
                ChartRenderer renderer = this.getRenderer();
                String desc = renderer.getResourceString(descRef, renderer.getResourceById(partId));
                this.pendingAction = renderer.getDocument().createFormula(desc);
              }
            } catch (Throwable e) {

            }

            this.dragTracker.dragTo(x, y);
          }
        }
      } else {
        this.mode = this.getHitTester().hitTest(x, y);
        // The chart view refines the hit-test code, and the result drives both the cursor and
        // isIdle or isTracking.
        this.mode = this.getRenderer().getChartView().resolveCode(x, y, this.mode);
        this.setCursorShape(this.mode);
      }

      this.lastPoint.set(x, y);
    }

    return super.onMouseHover(con, x, y);
  }

  public boolean onMouseDrag(LightWeightComponent con, int x, int y) {
    if (this.isDragActive()) {
      this.dragTracker.finish();
      this.getHitTester().bind(this.dragTracker.getResult(), true);
      this.dragTracker = null;
      // Other hosts on the same model repaint to show the bound drag result.
      this.chart.refreshSiblings();
      if (this.pendingAction != null) {
        this.dispatch(this.pendingAction);
        this.pendingAction = null;
      }
    }

    return true;
  }

  public void run() {
    try {
      // Waits half a second before committing the selection
      Thread.sleep(500L);
      this.acquireLock();

      try {
        // Flag 1 makes the host's next updateGUI commit the selection.
        this.chart.requestUpdate(1);
      } finally {
        this.releaseLock();
      }
    } catch (Throwable e) {
    }

  }

  short getState() {
    return this.mode;
  }

  ChartRenderer getRenderer() {
    return this.chart.getChartRenderer();
  }

  ChartSelector getHitTester() {
    return this.chart.getHitTester();
  }

  ChartHost getChart() {
    return this.chart;
  }

  boolean isIdle() {
    return this.mode == 0;
  }

  boolean isTracking() {
    return this.mode == 12;
  }

  private boolean canInteract() {
    return !this.isHandled() && this.chart.wantsUserInput();
  }

  private boolean isDragActive() {
    return this.dragTracker != null;
  }
}
