/*
 * Runs Task objects through a TaskQueue, built on a group's thread pool or with the argument 1.
 * Each task is wrapped so that it runs on a fresh thread, which the queue's job joins. Errors the
 * queue reports are kept in ErrorTrap. drainAndRethrow ends the queue's work, under the group lock
 * when there is a group, and rethrows the kept error. runExclusive calls beginWork, posts one
 * task, then drains and rethrows.
 */
package com.f1j.deploy;

import com.f1j.data.query.QueryErrorCallback;
import com.f1j.data.query.QueryErrorHandler;
import com.calnodor.util.Callback;
import com.calnodor.util.Group;
import com.calnodor.util.TaskQueue;
import com.calnodor.util.ThrowingTask;
import com.calnodor.util.Marker2;

public class TaskExecutor implements Marker2 {
    private final TaskQueue executor;
    private final ErrorTrap trap;
    private final Group group;

    // Keeps the last error reported by the queue until it is rethrown
    private class ErrorTrap implements QueryErrorCallback {
        Throwable error;

        ErrorTrap() {
            error = null;
        }

        /**
         * Overwrites any earlier error, so only the most recent one is rethrown.
         */
        public void handle(Throwable e, ThrowingTask task, QueryErrorHandler handler) {
            error = e;
        }

        public boolean hasError() {
            return error != null;
        }

        /**
         * The error is cleared in finally, so each kept error is thrown at most once.
         */
        public void rethrowError() throws Exception {
            if (!hasError())
                return;
            try {
                if (error instanceof Exception)
                    throw (Exception) error;
                else
                    throw (Error) error;
            } finally {
                error = null;
            }
        }
    }

    public TaskExecutor(Group group) {
        trap = new ErrorTrap();
        this.group = group;
        executor = new TaskQueue(group.getThreadPool());
        // The trap is installed as the queue's error handler before any job can be posted.
        executor.setErrorHandler(getTrap());
    }

    public TaskExecutor() {
        trap = new ErrorTrap();
        group = null;
        executor = new TaskQueue(1);
        executor.setErrorHandler(getTrap());
    }

    public ErrorTrap getTrap() {
        return trap;
    }

    public void setListener(Callback listener) {
        executor.setListener(listener);
    }

    public void stopExecutor() {
        executor.beginWork();
    }

    /**
     * The same ThreadJob is posted as both the job and its handler; its onError and onFailure do
     * nothing.
     */
    public void runTask(Task task) throws Exception {
        ThreadJob trigger = new ThreadJob(task);
        executor.postJob(trigger, trigger);
    }

    /**
     * The finally block drains and rethrows even if posting fails, so the queue's work is ended on
     * every path.
     */
    public void runExclusive(Task task) throws Exception {
        try {
            stopExecutor();
            runTask(task);
        } finally {
            drainAndRethrow();
        }
    }

    public void drainAndRethrow() throws Exception {
        try {
            // group is null after the no-argument constructor, so no lock is taken then.
            if (group != null) {
                group.getLock();
            }
            executor.endWork();
            getTrap().rethrowError();
        } finally {
            if (group != null) {
                group.releaseLock();
            }
        }
    }

    // Runs the task on its own thread and waits for it to finish
    private class ThreadJob implements QueryErrorHandler, ThrowingTask {
        private final Thread thread;
        private final GuardedJob job;

        public void onError(Throwable error) throws Exception {
        }

        public void onFailure(Throwable error) throws Exception {
        }

        /**
         * Starts the worker thread, blocks until it ends, then rethrows whatever the task threw;
         * an interruption while waiting is propagated.
         */
        public void execute() throws Throwable {
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException _ex) {
                thread.stop();
                throw _ex;
            }
            if (job.hasError())
                throw job.getError();
            else
                return;
        }

        /**
         * Each ThreadJob owns one unstarted thread, so it can execute only once; a second
         * Thread.start would throw.
         */
        public ThreadJob(Task task) {
            job = new GuardedJob(task);
            thread = new Thread(new Runnable() {
                public void run() {
                    job.run();
                }
            });
        }
    }

    // Runs the task and keeps what it threw, for the queue worker to rethrow
    private static class GuardedJob {
        private final ThrowingTask task;
        private Throwable error;

        GuardedJob(ThrowingTask task) {
            this.task = task;
        }

        /**
         * Catches every Throwable, Errors included, so the thread ends normally and ThreadJob can
         * rethrow it after join.
         */
        void run() {
            try {
                task.execute();
            } catch (Throwable t) {
                error = t;
            }
        }

        boolean hasError() {
            return error != null;
        }

        Throwable getError() {
            return error;
        }
    }
}
