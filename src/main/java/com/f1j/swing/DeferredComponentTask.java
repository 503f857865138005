package com.f1j.swing;

import com.f1j.mvc.Adapter;
import com.calnodor.util.Callback;
import com.calnodor.util.Marker2;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * <p>Implementation of a <code>Callback</code> that hands each
 * <code>Marker2</code> to a <code>BindingHandler</code> and finishes
 * the handler's work on the event dispatch thread.
 *
 */
public class DeferredComponentTask implements Callback, Runnable {

	/**
	 * The <code>BindingHandler</code> finished on the event dispatch thread.
	 */
	private BindingHandler handler = null;

	private final java.awt.Component component;
	private final Adapter adapter;

	private int firstId;
	private int secondId;

	public DeferredComponentTask(java.awt.Component comp, Adapter adpt, int first, int second) {
		component = comp;
		adapter = adpt;
		firstId = first;
		secondId = second;
	}

	public DeferredComponentTask(java.awt.Component comp, Adapter adpt) {
		// By default the handler is started with the ids 865 and 866.
		this(comp, adpt, 865, 866);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public java.awt.Component getComponent() {
		return component;
	}

	public int getFirstId() {
		return firstId;
	}

	public int getSecondId() {
		return secondId;
	}

	/**
	 * Create a <code>BindingHandler</code> for the argument and start it.
	 */
	@Override
	public void onItem(Marker2 item) {
		// Only the latest handler is kept, so a second item before onDone replaces the first one.
		handler = createHandler(item);
		// Off the event thread the caller holds the book's lock: the dialog, which takes the tree
		// lock, is made on the event thread (before onDone's run there dismisses it).
		final BindingHandler h = handler;
		Runnable show = new Runnable() {
			public void run() {
				h.showProgressDialog(getFirstId(), getSecondId());
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}

	/**
	 * Create a <code>BindingHandler</code>.
	 */
	protected BindingHandler createHandler(Marker2 item) {
		return new BindingHandler(this, item, getComponent(), getAdapter());
	}

	/**
	 * Run on the event dispatch thread and wait for it; failures are ignored.
	 */
	@Override
	public void onDone() {
		// Interruption and exceptions from run are caught and dropped, so the caller never sees
		// them.
		Exception x = null;
		if (SwingUtilities.isEventDispatchThread()) {
			run();
		} else {
			try {
				SwingUtilities.invokeAndWait(this);
			} catch (InterruptedException ex) {
				x = ex;
			} catch (InvocationTargetException ex) {
				x = ex;
			}
		}
	}

	/**
	 * Finish the handler's work and drop it.
	 */
	@Override
	public void run() {
		// run needs a handler from onItem; calling it twice in a row throws NullPointerException
		// because the handler is cleared here.
		handler.dismiss();
		handler = null;
	}
}
