package com.calnodor.util;

import com.f1j.data.query.QueryErrorCallback;
import com.f1j.data.query.QueryErrorHandler;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <b>TaskQueue</b> runs jobs in a ThreadPool and hands control to a
 * listener once the queued work is done.
 */
public class TaskQueue implements Marker2, Runnable
{
	/**
	 * Not read or written by any code in this class.
	 */
	protected static TaskQueue instance = null;
	final protected ThreadPool pool;
	final protected Vector jobs = new Vector();
	protected int activeCount = 0;
	protected int pendingJobs = 0;
	protected boolean cancelled = false;
	private Handshake handshake = null;
	protected QueueProgressListener listener = null;
	protected Marker2 owner = null;
	protected QueryErrorCallback errorHandler = null;

	public TaskQueue() // def. constructor
	{
		this(16);
	};

	/**
	 * constructor TaskQueue() with new number of max threads per queue
	 */
	public TaskQueue(int max_threads)
	{
		this(new ThreadPool(0, max_threads));
	}

	/**
	 * constructor TaskQueue() with a thread pool.
	 */
	public TaskQueue(ThreadPool pool1)
	{
		// A null pool falls back to the same 0 to 16 thread pool that the default constructor asks
		// for.
		pool = pool1 == null ? new ThreadPool(0, 16) : pool1;
	}

	public void setErrorHandler(QueryErrorCallback errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public QueryErrorCallback getErrorHandler()
	{
		return errorHandler;
	}

	/**
	 * Marks the queue as busy.
	 */
	public void beginWork()
	{
		// Each beginWork must be matched by one endWork. The handshake runs only when the count
		// drops back to zero.
		activeCount++;
	}

	/**
	 * Ends one unit of work; when no work is active, waits for the jobs
	 * and then notifies them.
	 */
	public void endWork()
	{
		// The decrement comes first, so only the last endWork builds a handshake. A count driven
		// below zero also triggers it.
		if (--activeCount <= 0 && !isBusy())
		{
			// A new handshake replaces the old one on every trigger. The worker thread started by
			// startWorker reads whichever is current.
			handshake = new Handshake()
			{
				private boolean started = false;
				private boolean finished = false;
				private boolean signalled = false;

				// Runs on HandshakeThread. It holds the listener monitor before it sets signalled,
				// so the caller cannot enter onItem until this thread is already in
				// listener.wait(). Because of that, onItem's notify() can never arrive early and
				// be lost.
				public void run()
				{
					// Wait until notified, then continue with UI update.
					synchronized (getListener()) {
						synchronized (this) {
							signalled = true;
							notifyAll();
						}
						try
						{ getListener().wait(); } catch (InterruptedException e)
						{ ; // stopped
						}
						// Set only after onItem has notified and then released the listener
						// monitor by waiting. So when finish sees finished, the caller is already
						// parked inside onItem.
						synchronized (this) {
							finished = true;
							notifyAll();
						}
					}
				}

				private void awaitSignal()
				{
					// Don't return until signaled to start.
					Thread t = new Thread(this, "HandshakeThread");
					t.start();
					// wait() releases this monitor, which start() holds, so HandshakeThread can
					// enter and set signalled. The loop absorbs spurious wakeups.
					do
					{
						try
						{ wait(); } catch (InterruptedException e)
						{ ; // stopped
						}
					} while (!signalled);
				}

				public void start()
				{
					if (getListener() != null) {
						boolean notify;
						synchronized (this) {
							if (!started) {
								awaitSignal();
								notify = true;
								started = true;
							} else notify = false;
						}
						// Called outside the handshake lock so that finish() on the worker thread
						// can take that lock while this caller is blocked in onItem.
						if (notify) getListener().onItem(getOwner());
					}
				}

				public void finish()
				{
					if (getListener() != null) {
						synchronized (this) {
							if (started) {
								// Polls every 100 ms until HandshakeThread reports finished. Only
								// then is onDone called, so its notify() reaches a caller that is
								// already waiting. An interrupt ends the wait, and onDone still
								// runs.
								try
								{
									while (!finished) wait(100);
								} catch (InterruptedException e)
								{ ; // stopped
								}
								getListener().onDone();
							}
							// Set even when start() never ran, so a later start() skips onItem.
							// Otherwise the caller would block with no onDone left to wake it.
							started = true;
						}
					}
				}
			};
			startWorker(); // start handler to wait
			startJobs();
		}
	}

	/**
	 * Creates a job for the task and adds it to the queue.
	 */
	protected synchronized Job newJob(ThrowingTask task, QueryErrorHandler errorHandler)
	{
		// Request work to be executed in background thread.
		final TaskQueue queue = this;
		JobBase job = new JobBase(task)
		{
			protected QueryErrorHandler handler = null;
			protected boolean started = false;

			{ // init
				// started is guarded by the queue monitor, not the job's own monitor.
				handler = errorHandler;
			}

			protected void handleError(Throwable e)
			{
				super.handleError(e);
				if (queue.getErrorHandler() != null)
					queue.getErrorHandler().handle(e, super.task, handler);
				// release() decrements pendingJobs only while started is true. Calling it from
				// both handleError and run therefore counts the job once.
				release();
			}

			public void run()
			{
				markRunning();
				super.run();
				release();
			}

			public boolean isRunning()
			{
				synchronized (queue) {
					return started;
				}
			}

			public void markRunning()
			{
				synchronized (queue) {
					if (!isRunning())
						started = true;
				}
			}

			private void release()
			{
				synchronized (queue) {
					if (isRunning()) {
						started = false;
						queue.pendingJobs--;
						queue.notifyAll();
					}
				}
			}

			public void notifyDone()
			{
				if (handler != null) {
					synchronized (queue) {
						if (!queue.isCancelled()) {
							// complete is skipped for a cancelled queue or a failed job, but
							// update is still sent.
							if (!isFailed()) {
								try
								{
									handler.complete(getResult());
								} catch (Throwable e)
								{
									handleError(e);
								}
							}
						}
						notifyUpdate();
					}
				}
			}

			protected void notifyUpdate()
			{
				if (handler != null) {
					// Updates are delivered only while the job is not running.
					if (!isRunning()) {
						try
						{
							handler.update(getResult());
						} catch (Throwable e)
						{
							handleError(e);
						}
					}
				}
			}
		};
		jobs.add(job); // add job to queue
		// Every new job raises pendingJobs, whether or not it is handed to the pool.
		pendingJobs++;
		return job;
	}

	/**
	 * Adds a job and, if there is work, posts it to the thread pool.
	 */
	public synchronized void postJob(ThrowingTask work, QueryErrorHandler uiProc)
	{
		Job job = newJob(work, uiProc);
		// A null task is queued but never handed to the pool, so it is not left counted.
		if (work != null)
			pool.invokeLater(job);
		else
			pendingJobs--;
	}

	/**
	 * Runs a job, which immediately starts.
	 */
	public synchronized void runJob(ThrowingTask task, QueryErrorHandler uiProc)
	{
		Job job = newJob(task, uiProc);
		// Runs on the caller's thread while it holds the queue monitor. release() takes the same
		// monitor again, which is allowed because monitors are reentrant.
		job.run();
	}

	/**
	 * Returns true while work is active.
	 */
	public boolean isBusy()
	{
		return getActiveCount() > 0;
	}

	/**
	 * Returns the activeCount.
	 */
	public int getActiveCount()
	{
		return activeCount;
	}

	protected synchronized boolean hasPendingJobs()
	{
		return pendingJobs > 0;
	}

	public synchronized boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Gets the object associated with the events.
	 */
	public Marker2 getOwner()
	{
		// Listeners receive this queue itself when no owner is set.
		return owner == null ? this : owner;
	}

	/**
	 * Sets the owner object associated with the events.
	 */
	public void setOwner(Marker2 owner)
	{
		this.owner = owner;
	}

	/**
	 * Notifies the jobs in the queue.
	 */
	protected synchronized void startJobs()
	{
		for (Enumeration e = jobs.elements(); e.hasMoreElements(); )
			((Job)e.nextElement()).notifyDone();
		jobs.clear();
	}

	/**
	 * Starts a thread to await pending jobs before passing control
	 * to the handshake listener.
	 */
	private void startWorker()
	{
		// The default listener blocks the caller inside onItem until onDone notifies it.
		if (getListener() == null)
			setListener(new QueueProgressListener()
			{
				public void onItem(Marker2 source)
				{
					synchronized (this) {
						try
						{
							notify(); // release main thread
							wait(); // release event queue
						} catch (InterruptedException e)
						{ ; // continue
						}
					}
				}

				public void onDone()
				{
					synchronized (this) {
						notify(); // finish
					}
				}
			});
		Thread t = new Thread(this, "WaitForJobs");
		t.start();
		// Waits up to 3 seconds for the jobs to drain. If any are still pending after that,
		// handshake.start() blocks this thread until they are done.
		joinThread(t, 3000);
		if (hasPendingJobs())
			handshake.start();
	}

	/**
	 * Runs the thread to await pending jobs and ensure that the done listener
	 * only runs after the work is done.
	 */
	public void run()
	{
		awaitJobs();
		// Runs on the WaitForJobs thread, only after pendingJobs reaches zero.
		handshake.finish();
	}

	/**
	 * Waits until jobs are no longer pending.
	 */
	private synchronized void awaitJobs()
	{
		// wait() releases the queue monitor so release() can decrement and notify. The loop
		// rechecks the count after every wakeup.
		while (hasPendingJobs())
		{
			try
			{ wait(); } catch (InterruptedException e)
			{ ; // stopped
			}
		}
	}

	private void joinThread(Thread t, int millis)
	{
		// An interrupt simply ends the wait early.
		try
		{ t.join(millis); } catch (InterruptedException e)
		{ ; // ignore if interrupted
		}
	}

	/**
	 * Gets the listener for work updates and target for done.
	 */
	public synchronized QueueProgressListener getListener()
	{
		return listener;
	}

	/**
	 * Sets the listener for work updates and target for done.
	 */
	public synchronized void setListener(QueueProgressListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Handshake between the waiting thread and the listener.
	 */
	private interface Handshake extends Runnable
	{
		void start();

		void finish();
	}
}
