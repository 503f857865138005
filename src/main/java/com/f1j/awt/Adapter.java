package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Palette;
import com.f1j.paint.PaletteEvent;
import com.f1j.paint.PaletteListener;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextContext;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Book2;
import com.f1j.paint.PagedView;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.PanelControl;
import com.f1j.ui.TextAreaControl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.ThreadPool;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;

public abstract class Adapter extends com.f1j.mvc.Adapter implements PaletteListener,
		Runnable {

	public static final long serialVersionUID = 1L;

	public static int setResizableAfterAddNotify = 0;

	public class UpdateTask implements Runnable { // real guts of updateGUILater
		public void run() {
			// Does nothing when the lock cannot be taken, which happens once the adapter is
			// destroyed or has no group.
			if (acquireLock()) {
				try {
					Environment.getInstance().requestRepaint(Adapter.this);
				} finally {
					releaseLock();
				}
			}
		}
	}

	public transient Container container;

	public static boolean childIsAlwaysActive = false;
	private static final String[] patchClassNames = { "Solaris", "Custom" };

	// window scheme
	public static Color scWindow = SystemColor.window;
	public static Color scWindowText = SystemColor.windowText;
	public static Color scTextHighlight = SystemColor.textHighlight;

	// scroll bar, etc.
	public static Color scControl = SystemColor.control;
	public static Color scControlText = SystemColor.controlText;

	// text fill, text
	public static Color scText = SystemColor.text;
	public static Color scTextText = SystemColor.textText;

	public static Color scControlHighlight = SystemColor.controlHighlight;
	public static Color scControlLtHighlight = SystemColor.controlLtHighlight;
	public static Color scControlShadow = SystemColor.controlShadow;
	public static Color scControlDkShadow = SystemColor.controlDkShadow;

	// static class initializer
	static {
		for (int i = 0; i < patchClassNames.length; i++) {
			try {
				Class.forName("com.f1j.patch." + patchClassNames[i])
						.newInstance();
			} catch (Throwable iex) {
			}
		}

		// The same screen resolution is used for both axes.
		int res = Toolkit.getDefaultToolkit().getScreenResolution();
		Obj.SCREEN_XPI = res;
		Obj.SCREEN_YPI = res;

		// Initialize the default m_lstHyperlink
		m_lstHyperlink = null;

		// create cursors, indexed by cursor type
		cursors = new Cursor[] { Cursor.getDefaultCursor(),
				Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR),
				Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
				Cursor.getPredefinedCursor(Cursor.HAND_CURSOR),
				Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) };
	}

	/**
	 * Hyperlink Listener
	 */
	public static HyperlinkListener m_lstHyperlink;
	
	protected transient boolean initialized;

	protected transient boolean updatePending;

	protected transient boolean updateTaskCreated;

	protected transient java.awt.Component pendingComponent;

	protected transient AWTEvent lastEvent;

	protected transient UpdateTask updateTask;

	protected transient boolean painting;

	private transient boolean focused;

	private transient boolean active;

	protected transient boolean childActive;

	transient InputEvent lastMouseEvent;

	transient int mouseX;

	transient int mouseY;

	transient LightWeightComponent mouseComponent;

	transient int pressX;

	transient int pressY;

	transient boolean mouseDown;

	transient boolean allowChangeSelection = true;

	transient int mouseButton;

	transient long pressTime;

	transient long lastEventTime;

	transient short cachedCursor = -1; // only set cursor if it is
										// really changing

	transient short cursor = -1;

	private transient Palette palette = null;

	private transient Color[] colorCache = null;

	private transient boolean popupTrigger;

	private transient EventForwarder listenerManager;

	// modifier key state shared by all adapters
	static boolean altDown;

	static boolean shiftDown;

	static boolean controlDown;

	transient LayoutTask layoutTask;

	transient boolean layoutPending;

	static final Cursor[] cursors;

	public Adapter() {
		// Either path ends with an EventForwarder. Any failure to get the mapper instance falls
		// back to a plain one.
		if (Obj.isJava1dot4orBetter()) {
			try {
				// Use the access API when running on 1.4 and better
				listenerManager = (EventForwarder) Obj
						.getMapperInstance((short) 67);
			} catch (Throwable iex) {
				listenerManager = new EventForwarder();
			}
		} else {
			listenerManager = new EventForwarder();
		}
		listenerManager.setTarget(this);
	}

	public void checkSafeThread() {
		// hook with no body, but serve as an doccie for threading issues
	}

	/**
	 * Locks are taken in the order tree lock, then group lock, the same order paint() and the
	 * focus handlers use. updatePending is cleared on every path, including failure or an
	 * unavailable lock, so later updateGUILater() calls are never blocked.
	 */
	public void run() {
		synchronized (container.getTreeLock()) {
			if (acquireLock()) {
				try {
					if (updatePending) {

						// while dragging, issue status updates at most
						// every 100 ms

						if (mouseDown
								&& System.currentTimeMillis() - lastEventTime >= 100L
								&& lastMouseEvent != null) {
							lastEventTime = System.currentTimeMillis();
							getStatus(lastMouseEvent);
						}

						if (view != null)
							view.updateGUI();

						// drawing objects queued by queueUpdate push their values to their controls
						com.f1j.spreadsheet.GRObject.updateObjs();
					}
				} catch (Throwable trex) {
				} finally {
					updatePending = false;
					releaseLock();
				}
			} else {
				updatePending = false;
			}
		}
	}

	/**
	 * Request repaint of on-screen changes
	 */
	public void updateGUILater() {
		// Requests coalesce: only the first call after updatePending was cleared schedules work.
		// Only run(), or acquireLock() on first draw, clears the flag again.
		if (!updatePending) {
			updatePending = true;

			if (initialized) {
				if (!updateTaskCreated) {
					// createUpdateTask() attaches this adapter to the Environment. The flag keeps
					// that to a single attach over the adapter's life.
					createUpdateTask();
					updateTaskCreated = true;
				}

				this.getGroup().getThreadPool().invokeLater(updateTask);
			}
		}
	}

	/**
	 * Remove the listened events on the view
	 */
	public void removeListeners(Object v) {
		if (v instanceof java.awt.Component)
			removeListeners((java.awt.Component) v);
	}

	/**
	 * Remove the listened events on the awt component
	 */
	public void removeListeners(java.awt.Component c) {
		listenerManager.removeListeners(c);
	}

	/**
	 * Add listeners to the view
	 * 
	 * @param v
	 */
	public void addListeners(Object v) {
		if (v instanceof java.awt.Component)
			addListeners((java.awt.Component) v);
	}

	/**
	 * Add the event listeners to the awt component
	 * 
	 * @param c
	 */
	public void addListeners(java.awt.Component c) {
		listenerManager.addListeners(c);
	}

	/**
	 * Set the Container associated with this controller.
	 */
	public void setContainer(Container newContainer) {
		// Listeners move from the old container to the new one. Passing the current container is a
		// no-op, which avoids registering twice.
		if (container != newContainer) {
			if (container != null) {
				removeListeners(container);
			}

			container = newContainer;

			if (container != null) {
				addListeners(container);
			}
		}
	}

	public Container getContainer() {
		return container;
	}

	/**
	 * Return a draw context to be used for painting
	 * 
	 */
	public DrawContext getDC() {
		// Uses a Graphics created here, with attachRef true. container.getGraphics() returns null
		// while the container is not displayable.
		return getDC(container, container.getGraphics(), this, true);
	}

	public DrawContext getDC(Graphics g) {
		return getDC(container, g, this, false);
	}

	/**
	 * Release a previously obtained device context
	 * 
	 */
	public void release(DrawContext dc) {
		Environment.getInstance().releasePainter(dc);
	}

	/**
	 * Request the keyboard focus
	 * 
	 */
	public void requestFocus() {
		if (!isFocus())
			container.requestFocus();
	}

	/**
	 * Repaint a rectangle of this view
	 * 
	 */
	public void repaint(int x, int y, int w, int h) {
		container.repaint(x, y, w, h);
	}

	/**
	 * Set the Bounds of the view
	 */
	public void setBounds(int x, int y, int w, int h) {
		container.setBounds(x, y, w, h);
	}

	/**
	 * Return true if this view has been realized on-screen
	 * 
	 */
	public boolean isShowing() {
		return container.isShowing();
	}

	/**
	 * Layout is deferred. The flag marks a possible size change, and updateLayoutIfNeeded()
	 * applies it on the next acquireLock(). LayoutTask.pending keeps at most one task queued.
	 * Without a group or thread pool, only the flag is set.
	 */
	public void doLayout() {
		// throttle so we don't issue a bunch of them
		layoutPending = true;

		if (layoutTask == null) {
			layoutTask = new LayoutTask();
		}

		Group group = getGroup();
		if (group != null) {
			ThreadPool tp = group.getThreadPool();
			if (tp != null) {
				boolean gotTask = false;

				synchronized (layoutTask) {
					if (!layoutTask.pending) {
						layoutTask.pending = true;
						gotTask = true;
					}
				}

				if (gotTask) {
					tp.invokeLater(layoutTask);
				}
			}
		}
	}

	/**
	 * Re-layout the view if the container was resized since the last layout
	 * request.
	 * 
	 */
	private void updateLayoutIfNeeded() {
		// Called from acquireLock() with the group lock held. Only a change in width or height
		// triggers a relayout, so a move alone does not. The flag is cleared before the attempt,
		// so an exception is not retried.
		if (layoutPending) {
			layoutPending = false;

			try {
				Rectangle r = container.getBounds();
				if (clientWidth != r.width || clientHeight != r.height) {
					clientWidth = r.width;
					clientHeight = r.height;
					invalidateLayout();
					view.checkLayout();
				}
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Return a draw context to be used for painting
	 * 
	 */
	public DrawContext getDC(java.awt.Component c, Graphics g, boolean attachRef) {
		return Environment.getInstance().obtainPainter(c, g, this, attachRef,
				getGroup());
	}

	/**
	 * Return a draw context to be used for painting
	 * 
	 */
	public DrawContext getDC(Container c, Graphics g, com.f1j.mvc.Adapter adapter,
			boolean attachRef) {
		return Environment.getInstance().obtainPainter(c, g, adapter, attachRef, getGroup());
	}

	public PagedView createPreviewJob(Book2 book) {
		return new PrintPreview(book, container, this, getGroup());
	}

	public PagedView createPrintJob(Book2 book, Object job) {
		return Environment.getInstance().createJob(book, container, this,
				getGroup(), job);
	}

	/**
	 * Draw a portion of the view
	 */
	public void paint(Graphics g) {
		// painting is set before locking, so the acquireLock() in this same call can already mark
		// the adapter initialized. Errors are swallowed, but the painter and the lock are still
		// released.
		if (isRepaint()) {
			Rectangle clip = g.getClipBounds();
			painting = true;

			synchronized (container.getTreeLock()) {
				if (acquireLock()) {
					try {
						view.checkLayout();
						DrawContext dc = getDC(container, g, this, false);

						try {
							view.paint(dc, clip.x, clip.y, clip.width,
									clip.height);
						} finally {
							Environment.getInstance().releasePainter(dc);
						}
					} catch (Throwable trex) {
					} finally {
						releaseLock();
					}
				}
			}
		}
	}

	/**
	 * Draw the selections in a portion of the view
	 */
	public void paintSelections(Graphics g) {
		if (isRepaint()) {
			Rectangle clip = g.getClipBounds();

			synchronized (container.getTreeLock()) {
				if (acquireLock()) {
					try {
						view.checkLayout();
						DrawContext dc = getDC(container, g, this, false);

						try {
							view.paintSelections(dc, clip.x, clip.y,
									clip.width, clip.height);
						} finally {
							Environment.getInstance().releasePainter(dc);
						}
					} catch (Throwable trex) {
					} finally {
						releaseLock();
					}
				}
			}
		}
	}

	/**
	 * Draw a LightWeightComponent
	 */
	public void paint(Graphics g, LightWeightComponent component) {
		synchronized (container.getTreeLock()) {
			if (acquireLock()) {
				try {
					DrawContext dc = getDC(container, g, this, false);

					try {
						view.paint(dc, component);
					} finally {
						Environment.getInstance().releasePainter(dc);
					}
				} catch (Throwable trex) {
				}

				finally {
					releaseLock();
				}
			}
		}
	}

	/**
	 * Return the container bounds
	 */
	public void getBounds(BoundsRect r) {
		Rectangle rect = container.getBounds();
		r.setRect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Return the preferred size for the view
	 * 
	 */
	public Dimension getPreferredSize() {
		return container.getPreferredSize();
	}

	//
	// Keyboard Events
	//
	/**
	 * Send the keyPressed event to the controller. If the controller uses the
	 * event, it is consumed.
	 */
	public void keyPressed(KeyEvent e) {
		if (!e.isConsumed() && controller != null && acquireLock()) {
			try {
				getStatus(e);

				if (controller.keyPressed(getUIComponent((java.awt.Component) e
						.getSource()), e.getKeyCode())) {
					e.consume();
				}
			} finally {
				releaseLock();
			}
		}
	}

	/**
	 * Send the keyReleased event to the controller. If the controller uses the
	 * event, it is consumed.
	 */
	public void keyReleased(KeyEvent e) {
		if (controller != null && acquireLock()) {
			try {
				getStatus(e);

				if (controller.keyReleased(getUIComponent((java.awt.Component) e
						.getSource()), e.getKeyCode())) {
					e.consume();
				}
			} finally {
				releaseLock();
			}
		}
	}

	/**
	 * Send the keyTyped event to the controller. If the controller uses the
	 * event, it is consumed.
	 */
	public void keyTyped(KeyEvent e) {
		if (controller != null && acquireLock()) {
			try {
				getStatus(e);

				if (controller.keyTyped(getUIComponent((java.awt.Component) e
						.getSource()), e.getKeyChar())) {
					e.consume();
				}
			} finally {
				releaseLock();
			}
		}
	}

	/**
	 * Mark a child component as active
	 */
	public void childIsActive() {
		if (acquireLock()) {
			try {
				childActive = true;
				updateActive();
			} finally {
				releaseLock();
			}
		}
	}

	//
	// Focus Events
	//

	/**
	 * Send the focus gained event to the controller.
	 */
	public void focusGained(FocusEvent e) {
		synchronized (container.getTreeLock()) {
			if (acquireLock()) {
				try {
					java.awt.Component c = e.getComponent();

					// Focus on the container itself sets focused. Focus on any child counts as
					// child activity instead.
					if (c == container) {
						focused = true;
						childActive = false;
					} else {
						childActive = true;
					}

					updateActive();

					if (controller != null) {
						controller.focusGained(getUIComponent(c));
					}
				} finally {
					releaseLock();
				}
			}
		}
	}

	/**
	 * Send the focus lost event to the controller.
	 */
	public void focusLost(FocusEvent e) {
		synchronized (container.getTreeLock()) {
			if (acquireLock()) {
				try {
					java.awt.Component c = e.getComponent();

					if (c == container) {
						focused = false;
					}

					updateActive();

					if (controller != null) {
						controller.focusLost(getUIComponent(c));
					}
				} finally {
					releaseLock();
				}
			}
		}
	}

	public void textValueChanged(TextEvent e) {
		if (controller != null) {
			controller.textValueChanged((TextAreaControl) e.getSource());
		}
	}

	/**
	 * get which mouse button is down. 0 means none of the buttons are down
	 */
	public int getMouseButton() {
		return mouseButton;
	}

	/**
	 * Returns true if this window has the focus.
	 * 
	 */
	public boolean isFocus() {
		return focused;
	}

	/**
	 * Return true if this window is active. A window is activated when the
	 * window or one of its components has the keyboard focus.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Return true if the Alt key is currently depressed
	 * 
	 */
	public boolean isAltDown() {
		return altDown;
	}

	/**
	 * Return true if the Conrtol key is currently depressed
	 * 
	 */
	public boolean isControlDown() {
		return controlDown;
	}

	/**
	 * Return true if the Shift key is currently depressed
	 * 
	 */
	public boolean isShiftDown() {
		return shiftDown;
	}

	/**
	 * Return true if the mouse was pressed inside the view
	 * 
	 */
	public boolean isMouseDown() {
		return mouseDown;
	}

	void selectMouser() {
		if (controller != null) {
			controller.pickMouser();
		}
	}

	/**
	 * Update the input state from the event and forward mouse events to the
	 * controller.
	 */
	public boolean getStatus(InputEvent e) {
		// Reset on every event, so isPopupTrigger() reflects only the most recent one.
		popupTrigger = false;

		boolean ret = false;

		if (acquireLock()) {
			try {
				if (controller != null) {
					// These flags are static, so every adapter sees the last modifier state
					// reported to any adapter.
					altDown = e.isAltDown();
					controlDown = e.isControlDown();
					shiftDown = e.isShiftDown();

					boolean wasDown = mouseDown;
					LightWeightComponent liteIn = getUIComponent((java.awt.Component) e
							.getSource());
					mouseComponent = liteIn;

					int modifiers = e.getModifiers();

					boolean isMouse;
					boolean dragged = false;
					int clicks = 0;

					// Button 1 takes precedence over 2, and 2 over 3. Modifiers holding both
					// BUTTON1 and BUTTON3 give mouseButton 1, and no button bits give 0.
					if (isMouse = (e instanceof MouseEvent)) {
						mouseButton = ((modifiers & MouseEvent.BUTTON1_MASK) != 0) ? 1
								: ((modifiers & MouseEvent.BUTTON2_MASK) != 0) ? 2
										: ((modifiers & MouseEvent.BUTTON3_MASK) != 0) ? 3
												: 0;

						switch (e.getID()) {
						case MouseEvent.MOUSE_PRESSED:
						case MouseEvent.MOUSE_DRAGGED:
							// A PRESSED or DRAGGED event that arrives while already down is
							// flagged as dragged. A repeated press therefore does not restart the
							// press sequence below.
							if (mouseDown) {
								dragged = true;
							}

							mouseDown = true;
							break;
						case MouseEvent.MOUSE_RELEASED:
							mouseDown = false;
							allowChangeSelection = true;
							break;
						case MouseEvent.MOUSE_ENTERED:
						case MouseEvent.MOUSE_EXITED:
							break;
						default:
							// Covers the other mouse events, such as moves and clicks. A down
							// state with no button in the modifiers means the release was never
							// seen, so it is cleared here.
							if (mouseDown && mouseButton == 0) {
								mouseDown = false;
							}
							break;
						}

						MouseEvent me = ((MouseEvent) e);

						if (mouseDown) {
							if (me.isPopupTrigger() || mouseButton == 3) {
								popupTrigger = true;
							} else {
								// The stored copy is always a MOUSE_DRAGGED event, so run() can
								// replay it. When run() replays that same object through here, it
								// is kept rather than rebuilt.
								if (lastMouseEvent != e) {
									lastMouseEvent = new MouseEvent(
											(java.awt.Component) me.getSource(),
											MouseEvent.MOUSE_DRAGGED, me
													.getWhen(), me
													.getModifiers(), me.getX(),
											me.getY(), me.getClickCount(), me
													.isPopupTrigger());
								}
							}
						} else {
							lastMouseEvent = null;
						}

						mouseX = me.getX();
						mouseY = me.getY();

						// convert mouse X, Y to have it relative to the
						// Adapter's container
						for (java.awt.Component c = (java.awt.Component) e
								.getSource(); c != container; c = c.getParent()) {
							if (c == null) {
								return false;
							}

							Rectangle r = c.getBounds();
							mouseX += r.x;
							mouseY += r.y;
						}

						clicks = me.getClickCount();
					}

					// resetMouse() also zeroes lastEventTime. That turns off both the drag
					// throttle in run() and the timestamp refresh in handleScroll().
					if (!mouseDown) {
						resetMouse();
					}

					// A new mouser is picked only if the button was not already down, so a drag
					// keeps the mouser it started with.
					if (!wasDown) {
						selectMouser();
					}

					applyCursor();

					switch (e.getID()) {
					case MouseEvent.MOUSE_PRESSED:
						if (!dragged) {
							pressTime = e.getWhen();
							pressX = mouseX;
							pressY = mouseY;

							// A press with click count 2 is sent as a double click instead of a
							// press. mouseDown is cleared afterwards so no drag follows it.
							if (clicks != 2) {
								lastEventTime = System.currentTimeMillis();

								MouseInteraction mouser = getMouser();
								if (mouser.activate()) {
									ret = controller.mouseDown(liteIn, mouseX,
											mouseY);
								} else {
									controller.mouseDown(liteIn, mouseX, mouseY);
								}

								// Polls every 100 ms while mouseDown stays true, requesting a GUI
								// update each time. The loop ends once a release, resetMouse() or
								// a double click clears mouseDown.
								getGroup().getThreadPool().invokeLater(
										new Runnable() {
											public void run() {
												try {
													// continue work until mouse
													// button is released
													while (mouseDown) {
														Thread.sleep(100L);
														updateGUILater();
													}
												} catch (Throwable th) {
												}
											}
										});
							} else {
								if (getMouser().isEnabled()) {
									ret = controller.mouseDoubleClick(liteIn,
											mouseX, mouseY);
								} else {
									controller.mouseDoubleClick(liteIn, mouseX,
											mouseY);
								}

								mouseDown = false;
							}
						}
						break;

					case MouseEvent.MOUSE_DRAGGED:
						if (wasDown) {
							// The non-short-circuit & is needed so that controller.mouseMove()
							// runs even when handleScroll() returns false.
							ret = handleScroll()
									& controller.mouseMove(liteIn,
											mouseX, mouseY);
						}
						break;

					case MouseEvent.MOUSE_RELEASED:
						if (wasDown) {

							MouseInteraction mouser = getMouser();
							if (mouser.canEnd()) {
								ret = controller.mouseUp(liteIn, mouseX,
										mouseY);
							} else {
								controller.mouseUp(liteIn, mouseX, mouseY);
							}
						}
						break;

					case MouseEvent.MOUSE_MOVED: // Mouse moved event
						ret = handleScroll()
								& controller.mouseMove(liteIn, mouseX,
										mouseY);
						break;
					}

					// After a release the mouser is chosen again for the hover state, and the
					// cursor is reapplied to match it.
					if (!mouseDown) {
						selectMouser();
					}

					applyCursor();
				}
			} finally {
				releaseLock();
			}
		}

		return ret;
	}

	private MouseInteraction getMouser() {
		return controller.getMouser();
	}

	public LightWeightComponent getMouseComponent() {
		return mouseComponent;
	}

	/**
	 * Return the X coordinate of the last MouseEvent
	 * 
	 */
	public int getMouseX() {
		return mouseX;
	}

	/**
	 * Return the Y coordinate of the last MouseEvent
	 * 
	 */
	public int getMouseY() {
		return mouseY;
	}

	/**
	 * Return true if the last mouse position is within 4 pixels of the press
	 * position and less than 200 ms have passed since the press.
	 * 
	 */
	public boolean isMouseClick() {
		// Pressed at (10,10) and now at (14,13) after 150 ms gives true. At (15,10), or after 200
		// ms, it gives false.
		int dx = Math.abs(mouseX - pressX);
		int dy = Math.abs(mouseY - pressY);

		return dx <= 4 && dy <= 4
				&& System.currentTimeMillis() - pressTime < 200L;
	}

	//
	// MouseEvent eventhandlers forward calls to getStatus
	//
	public void mousePressed(MouseEvent e) {
		getStatus(e);
	}

	/**
	 * Let the view scroll for the current mouse position while the mouse is
	 * down or the mouser is modal. Returns whether the mouser can start.
	 */
	boolean handleScroll() {
		boolean ret = false;

		// Refreshed only while timing is active. A zero set by resetMouse() stays zero.
		if (lastEventTime != 0) {
			lastEventTime = System.currentTimeMillis();
		}

		MouseInteraction mouser = getMouser();
		// Once setAllowChangeSelection(false) is called, scrolling and mouser start stay off until
		// the next MOUSE_RELEASED sets the flag back to true.
		if (allowChangeSelection)
			if (mouseDown || mouser.isModal()) {
				view.checkScroll(mouser, mouseX, mouseY);

				ret = mouser.canStart();
			}

		return ret;
	}

	public void mouseDragged(MouseEvent e) {
		getStatus(e);
	}

	public void mouseMoved(MouseEvent e) {
		getStatus(e);
	}

	public void mouseReleased(MouseEvent e) {
		getStatus(e);
	}

	public void mouseClicked(MouseEvent e) {
		getStatus(e);
	}

	public void mouseEntered(MouseEvent e) {
		getStatus(e);
	}

	public void mouseExited(MouseEvent e) {
		getStatus(e);
	}

	void resetMouse() {
		mouseDown = false;

		if (lastEventTime != 0) {
			lastEventTime = 0;
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
	}

	/**
	 * Set the cursor type; -1 uses the cursor of the active mouser. Returns
	 * the previous cursor type.
	 * 
	 */
	public short setCursor(short resID) {
		short old = cursor;
		cursor = resID;

		applyCursor();

		return old;
	}

	/**
	 * cursor -1 means the active mouser's type is used. resID must index cursors (0 to 13).
	 * cachedCursor skips redundant setCursor calls. While container is null the cache is left
	 * untouched, so the cursor is applied once a container exists.
	 */
	void applyCursor() {
		short resID = cursor;

		if (resID == -1) {
			resID = getMouser().getType();
		}

		if (resID != cachedCursor && container != null) {
			cachedCursor = resID; // set cached before positive cursor check, to
									// allow for -1 setting

			if (resID != -1) {
				container.setCursor(cursors[resID]);
			}
		}
	}

	/**
	 * Show the dialog with the group lock released, keeping this view active
	 * meanwhile.
	 */
	public void doModal(Dialog d) {
		// The group lock is fully unwound so other threads can proceed while the modal dialog
		// blocks, then rewound to the saved depth. childActive is forced true to keep this view
		// active while the dialog holds focus. resetMouse() stops a press in progress from
		// continuing as a drag after the dialog closes. The state is restored even if setVisible
		// throws.
		boolean oldActive = childActive;
		childActive = true;
		resetMouse();

		int save = getGroup().unwindLock();

		try {
			d.setVisible(true);
		} finally {
			rewindLock(save);
			childActive = oldActive;
			updateActive();
		}
	}

	private void addComponent(java.awt.Component c, boolean addListener,
			int index) {
		if (addListener)
			addListeners(c);

		// check if index is outside component count
		if (index != -1 && index >= container.getComponentCount()) {
			index = -1;
		}

		container.add(c, index);
	}

	public void add(Object v, boolean addListener, int index) {
		java.awt.Component c;

		if (v instanceof java.awt.Component) {
			c = (java.awt.Component) v;
		} else {
			Adapter adapter = (Adapter) ((View) v).getAdapter();
			c = adapter.container;
		}

		addComponent(c, addListener, index);
	}

	private void removeComponent(java.awt.Component c, boolean removeListener) {
		// The bounds are taken before removal so the area the component leaves can be repainted.
		Rectangle r = c.getBounds();
		container.remove(c);

		if (removeListener) {
			removeListeners(c);
		}

		container.repaint(r.x, r.y, r.width, r.height);

		if (c instanceof LightWeightComponent) {
			getUIComponent(c).destroy();
		}
	}

	public void remove(Object v, boolean removeListener) {
		java.awt.Component c;

		if (v instanceof java.awt.Component) {
			c = (java.awt.Component) v;
		} else {
			Adapter adapter = (Adapter) ((View) v).getAdapter();
			c = adapter.container;
		}

		removeComponent(c, removeListener);
	}

	/**
	 * Recompute the activation state and request a repaint when it changes.
	 */
	protected void updateActive() {
		// active is the OR of the three sources. A repaint is requested only when that value
		// changes.
		if ((focused | childActive | childIsAlwaysActive) != active) {
			active = focused | childActive | childIsAlwaysActive;
			updateGUILater();
		}
	}

	/**
	 * Drops the keyboard focus state, as losing the focus does.
	 */
	public void killFocus() {
		focused = false;
		updateActive();
	}

	/**
	 * A dialog can be shown only over a container that is on the screen.
	 */
	protected boolean canShowDialog() {
		return container != null && container.isShowing();
	}

	public PanelControl getPanel() {
		return (PanelControl) container;
	}

	public boolean isInvertOnDrag() {
		return true;
	}

	public TextContext createTextLayout() {
		return new TextLayout(this);
	}

	public Palette getPalette() {
		return getView().getPalette();
	}

	/**
	 * Returns the packed RGB from Palette.makeRGB. Alpha is dropped.
	 */
	private int toPaletteIndex(Color src) {
		return Palette.makeRGB(src.getRed(), src.getGreen(), src
				.getBlue());
	}

	/**
	 * Initializes the colors.
	 */
	public void initColors() {
		Palette p = getPalette();
		// Switching to the same palette changes nothing.
		if (p == palette)
			return;

		if (palette != null) {
			palette.removePaletteListener(this);
			palette = null;
		}

		// Delete all override colors before adding new ones
		if (colorCache != null) {
			// Slots 8 to 63 are filled lazily from the palette by getColor(), so they are dropped
			// to reload from the new palette. The fixed slots (0-7 and 64-74) are filled, and
			// written into the palette, only when the cache is first allocated. This requires
			// Palette.getColorCount() to be at least 75.
			for (int i = 8; i <= 63; i++) {
				colorCache[i] = null;
			}
		}

		if (p == null)
			return;

		palette = p;

		if (colorCache == null) {
			colorCache = new Color[Palette.getColorCount()];

			colorCache[1] = scWindow;
			palette.setColor(1, toPaletteIndex(scWindow));
			colorCache[0] = scWindowText;
			palette.setColor(0, toPaletteIndex(scWindowText));

			colorCache[2] = scControl;
			palette.setColor(2, toPaletteIndex(scControl));
			colorCache[3] = scControlText;
			palette.setColor(3, toPaletteIndex(scControlText));
			colorCache[67] = scControlLtHighlight;
			palette.setColor(67, toPaletteIndex(scControlLtHighlight));

			colorCache[4] = Color.black;
			palette.setColor(4, toPaletteIndex(Color.black));
			colorCache[5] = Color.white;
			palette.setColor(5, toPaletteIndex(Color.white));
			colorCache[6] = Color.red;
			palette.setColor(6, toPaletteIndex(Color.red));
			colorCache[7] = Color.green;
			palette.setColor(7, toPaletteIndex(Color.green));

			colorCache[64] = Color.blue;
			palette.setColor(64, toPaletteIndex(Color.blue));
			colorCache[65] = Color.gray;
			palette.setColor(65, toPaletteIndex(Color.gray));
			colorCache[66] = Color.lightGray;
			palette.setColor(66, toPaletteIndex(Color.lightGray));

			colorCache[68] = Color.yellow;
			palette.setColor(68, toPaletteIndex(Color.yellow));
			colorCache[69] = Color.cyan;
			palette.setColor(69, toPaletteIndex(Color.cyan));
			colorCache[70] = Color.magenta;
			palette.setColor(70, toPaletteIndex(Color.magenta));

			colorCache[71] = scControlDkShadow;
			palette.setColor(71, toPaletteIndex(scControlDkShadow));
			colorCache[72] = scControlShadow;
			palette.setColor(72, toPaletteIndex(scControlShadow));
			colorCache[73] = scControlHighlight;
			palette.setColor(73, toPaletteIndex(scControlHighlight));

			colorCache[74] = scTextHighlight;
			palette.setColor(74, toPaletteIndex(scTextHighlight));
		}

		palette.addPaletteListener(this);
	}

	/**
	 * <code>getAlphaColor</code> returns a <code>Color</code> object based on
	 * the given RGB components and an alpha value.
	 * 
	 * @param alpha
	 *            an int value for the alpha component of the color. Values
	 *            range between 0 and 255
	 * @param r
	 *            an int value for the red component of the color. Values range
	 *            between 0 and 255
	 * @param g
	 *            an int value for the green component of the color. Values range
	 *            between 0 and 255
	 * @param b
	 *            an int value for the blue component of the color. Values range
	 *            between 0 and 255
	 * @return returns a <code>Color</code> object based on the given RGB
	 *         components and an alpha value.
	 */
	public Color getAlphaColor(int alpha, int r, int g, int b) {
		return Environment.getInstance().makeColor(alpha, r, g, b);
	}

	/**
	 * <code>getColor</code> returns a <code>Color</code> object of the given
	 * RGB integer or palette index code.
	 */
	public Color getColor(int col) {
		int color = 0;

		// Requires initColors() to have set a palette, because colorCache is null before that and
		// after destroy(). Values in [0, length) are palette indices, cached after their first
		// lookup. Any other value is split into alpha (the top byte, 0 to 255 because of >>>) and
		// the low 24 bits of color.
		if (col >= 0 && col < colorCache.length) {
			Color result = colorCache[col];
			if (result != null) {
				return result;
			}

			color = palette.getColor(col);

			return colorCache[col] = new Color(Palette.getRed(color),
					Palette.getGreen(color), Palette.getBlue(color));
		}

		color = col & 0x00FFFFFF;
		int alpha = col >>> 24;

		// an alpha byte of 1 over a palette-range value is taken as alpha 0
		if (alpha == 1 && color >= 0 && color < colorCache.length) {
			alpha--;
		}

		return getAlphaColor(alpha, Palette.getRed(color),
				Palette.getGreen(color), Palette.getBlue(color));
	}

	/**
	 * Only cached slots 8 to 63 are invalidated, clamped to that range. An event for 0 to 10
	 * clears 8 to 10. An event for 70 to 80 clears nothing and returns without repainting.
	 */
	public void modified(PaletteEvent e) {
		if (colorCache != null) {
			int min = e.getStartIndex();

			if (min < 8)
				min = 8;
			else if (min > 63)
				return;

			int max = e.getEndIndex();

			if (max < 8)
				return;
			else if (max > 63)
				max = 63;

			for (int i = min; i <= max; i++) {
				colorCache[i] = null;
			}

			container.repaint();
		}
	}

	/**
	 * Return true if the view can be painted: it has been painted once and the
	 * current thread may draw.
	 */
	protected boolean canDraw() {
		return painting && Environment.getInstance().isEventThread();
	}

	/**
	 * Create a task used to repaint the view.
	 */
	protected void createUpdateTask() {
		Environment.getInstance().attach(this);
		updateTask = new UpdateTask();
	}

	/**
	 * Spins until it holds the lock of the group this adapter still belongs to. The group can
	 * change, or the adapter can be destroyed, while getLock() waits, so both are checked again
	 * after locking; if either changed, the lock is released and the loop retries. It returns
	 * false only when the adapter is destroyed or has no group. On true the caller owns the lock
	 * and must call releaseLock().
	 */
	boolean acquireLock() {
		while (true) {
			if (destroyed)
				return false;

			Group group = getGroup();

			if (group == null)
				return false;

			group.getLock();

			if (group == getGroup() && !destroyed) {
				// within lock, a good time to update global pool vars, etc
				group.useThreadPool();

				if (!initialized) {
					// The assignment is intended. initialized turns true on the first locked call
					// where canDraw() holds, which means paint() has already set painting and the
					// call is on the event thread.
					if (initialized = canDraw()) {
						if (updatePending) {
							// an update requested before drawing was possible
							// is issued again now
							updatePending = false;
							updateGUILater();
						}
						// a recalc requested before the group had its thread pool is requested again now
						if (view != null && view.getModel() instanceof com.f1j.spreadsheet.BookImpl) {
							com.f1j.spreadsheet.BookImpl book = (com.f1j.spreadsheet.BookImpl) view.getModel();
							book.getCalcEngine().checkInvokeLater(book);
						}
					}
				}

				updateLayoutIfNeeded();

				return true;
			} else {
				group.releaseLock();
			}
		}
	}

	/**
	 * Show or hide the container
	 */
	public void setVisible(boolean visible) {
		container.setVisible(visible);
	}

	/**
	 * Cleans resources
	 * 
	 */
	public void destroy() {
		Group g = getGroup();
		if (g != null) {
			ThreadPool tp = g.getThreadPool();
			if (tp != null) {
				tp.shutdown();
			}
		}

		super.destroy();

		if (palette != null) {
			palette.removePaletteListener(this);
			palette = null;
			colorCache = null;
		}

		Environment.getInstance().clearPool();
	}

	public Frame getParentFrame(java.awt.Component componentIn) {
		java.awt.Component result = componentIn;

		// Returns null when no ancestor is a Frame.
		while (result != null && !(result instanceof Frame)) {
			result = result.getParent();
		}

		return (Frame) result;
	}

	/**
	 * Walks up the parents. c or one of its ancestors must be a LightWeightComponent, otherwise
	 * reaching a null parent throws NullPointerException.
	 */
	public LightWeightComponent getUIComponent(java.awt.Component c) {
		while (!(c instanceof LightWeightComponent)) {
			c = c.getParent();
		}

		return (LightWeightComponent) c;
	}

	public int getUILocale() {
		return getGroup().getUILocale();
	}

	public BasicLocaleInfo getBasicLocaleInfo() {
		return getGroup().getBasicLocaleInfo();
	}

	public boolean isPopupTrigger() {
		return popupTrigger;
	}

	public void setAllowChangeSelection(boolean allowChangeSelection) {
		this.allowChangeSelection = allowChangeSelection;
	}
	
	public void refreshCachedBrush(String which) {
		Environment env = Environment.getInstance();
		env.logMessage(which);
	}
	
	public void setFocusable (java.awt.Component c, boolean capable) {
		listenerManager.setState(c, capable);
	}
	
	// private helper, delayed update task for layout
	private class LayoutTask implements Runnable {
		transient boolean pending;

		public void run() {
			Group group;

			// pending is cleared before waiting for the lock, so a doLayout() that arrives
			// meanwhile queues a fresh run. When the group has changed, continue still passes
			// through finally, which releases the lock before the retry. The task only requests a
			// GUI update; the size check itself happens inside acquireLock().
			while (true) {
				synchronized (this) {
					pending = false;
				}

				group = getGroup();
				if (group == null) {
					return;
				}

				group.getLock();

				try {
					// the group changed while waiting for its lock; retry
					if (group != getGroup()) {
						continue;
					}

					updateGUILater();
				} finally {
					group.releaseLock();
				}

				return;
			}
		}
	}

}
