package com.f1j.data.query;

import com.f1j.data.DataSourceCollectionImplClosure;
import com.calnodor.util.Callback;
import com.calnodor.util.Group;
import com.calnodor.util.Marker2;
import com.calnodor.util.ThreadPool;

import java.util.Vector;

/**
 * Runs a book's data work one piece at a time, in the order it was queued, on the thread of the
 * call that found the queue idle. The
 * callback hears onItem when work starts after the queue was idle and onDone when it is idle
 * again. A failed piece of work does not stop the ones after it; its error is kept for
 * {@link #getLastError()}.
 */
public class QueryPool implements Marker2 {

    /** One queued refresh of a query. */
    private static final class QueryEntry implements DataSourceCollectionImplClosure {
        final QueryBase query;
        final JdbcQueryClosure6 callback;

        QueryEntry(QueryBase query, JdbcQueryClosure6 callback) {
            this.query = query;
            this.callback = callback;
        }

        public void run() throws Exception {
            query.execute(false, callback);
        }
    }

    private final QueryContext2 context;
    private final ThreadPool pool;
    private final Vector queue = new Vector();
    private Callback callback;
    /** The book's group, whose lock the caller may hold while the work runs. */
    Group group;
    private boolean running;
    private Throwable lastError;

    public QueryPool(QueryContext2 context) {
        this(context, null);
    }

    public QueryPool(QueryContext2 context, ThreadPool pool) {
        this.context = context;
        this.pool = pool;
    }

    public QueryContext2 getContext() {
        return context;
    }

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    public synchronized Throwable getLastError() {
        return lastError;
    }

    /**
     * Queues the work. The call that finds the queue idle runs it, and what was queued meanwhile,
     * before it returns, as the callers that read the refreshed cells or catch the refresh's error
     * right after expect; the last failure of that run is thrown on to it.
     */
    public void enqueue(DataSourceCollectionImplClosure task) throws Exception {
        // Only the call that ran the queue rethrows. A call that just added work returns at once,
        // and its work is done on the other caller's thread.
        if (!queue(task))
            return;
        Throwable t;
        synchronized (this) {
            // Taken and cleared under the lock so it is thrown once; earlier failures of the same
            // run are lost.
            t = lastError;
            lastError = null;
        }
        // A Throwable that is neither an Exception nor an Error is not thrown.
        if (t instanceof Exception)
            throw (Exception) t;
        if (t instanceof Error)
            throw (Error) t;
    }

    /**
     * Queues a refresh of the query; the callback hears begin, then done or failed.
     */
    public void enqueue(QueryBase query, JdbcQueryClosure6 callback) {
        // This form never throws. A failure waits in lastError for getLastError until the next
        // idle start clears it.
        queue(new QueryEntry(query, callback));
    }

    /** Adds the work; true when this call ran the queue. */
    private boolean queue(DataSourceCollectionImplClosure task) {
        boolean start;
        synchronized (this) {
            queue.addElement(task);
            // Test and set happen under one lock, so only one caller drains at a time.
            start = !running;
            running = true;
            // Cleared at the start of each run, so the error belongs to this run.
            if (start)
                lastError = null;
        }
        if (start) {
            // onItem and the work run outside the lock, so other threads can queue meanwhile.
            if (callback != null)
                callback.onItem(this);
            drain();
        }
        return start;
    }

    /**
     * Removes a refresh of the query that has not started yet.
     */
    public synchronized void dequeue(QueryBase query, JdbcQueryClosure6 callback) {
        // Walks backwards so removing an entry does not shift the ones still to be checked. Every
        // entry with the same query and callback goes, matched by identity; an entry drain has
        // already taken is not found.
        for (int i = queue.size() - 1; i >= 0; i--) {
            Object o = queue.elementAt(i);
            if (o instanceof QueryEntry && ((QueryEntry) o).query == query
                    && ((QueryEntry) o).callback == callback)
                queue.removeElementAt(i);
        }
    }

    /**
     * Waits for the queued work, then runs the work on the caller's thread.
     */
    public void execute(DataSourceCollectionImplClosure task) throws Exception {
        // waitIdle waits only when a thread pool was given. Without one the task runs at once,
        // even beside queued work.
        waitIdle();
        task.run();
    }

    public synchronized boolean isBusy() {
        return running;
    }

    /**
     * Waits until the queue is empty and no work runs.
     */
    public synchronized void waitIdle() throws InterruptedException {
        // Rechecked after each wake; drain's notifyAll ends the wait.
        while (running && pool != null)
            wait();
    }

    private void drain() {
        while (true) {
            DataSourceCollectionImplClosure task;
            synchronized (this) {
                if (queue.isEmpty()) {
                    // Cleared in the same lock that saw the queue empty. A concurrent queue call
                    // either adds before and is drained here, or finds running false and drains
                    // itself.
                    running = false;
                    notifyAll();
                    break;
                }
                // First in, first out.
                task = (DataSourceCollectionImplClosure) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                // Run outside the lock, so long work does not block queue, dequeue or isBusy.
                task.run();
            } catch (Throwable t) {
                synchronized (this) {
                    // Only the last failure is kept.
                    lastError = t;
                }
            }
        }
        // onDone runs after running is false, so another caller may already have started a new
        // run.
        if (callback != null) {
            // the caller's hold on the group lock is let go while the callback reports on the
            // event thread, which may be waiting for that lock
            int held = group == null ? 0 : group.unwindLock();
            try {
                callback.onDone();
            } finally {
                // held is 0 when nothing was let go, and then nothing is taken back. The finally
                // restores the holds even if onDone throws.
                if (held > 0)
                    group.rewindLock(held);
            }
        }
    }
}
