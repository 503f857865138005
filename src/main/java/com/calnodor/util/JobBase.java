package com.calnodor.util;

/**
 * A job that runs a task and remembers whether the task failed, and with what.
 */
public class JobBase implements Job {
    protected ThrowingTask task;
    private Throwable error;
    private boolean failed;

    public JobBase(ThrowingTask task) {
        this.task = task;
    }

    public void run() {
        // With no task, run does nothing and the job does not count as failed.
        if (task == null)
            return;
        try {
            task.execute();
        } catch (Throwable e) {
            // Errors are caught as well. The failure is stored and not rethrown, so callers must
            // check isFailed.
            handleError(e);
        }
    }

    /** Records the failure. */
    protected void handleError(Throwable e) {
        // A later failure overwrites the error stored before.
        failed = true;
        error = e;
    }

    public boolean isFailed() {
        return failed;
    }

    public Throwable getError() {
        return error;
    }

    /** What the job worked on: its task. */
    public Object getResult() {
        return task;
    }

    public void notifyDone() {
    }
}
