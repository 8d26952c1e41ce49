/*
 * Base for pooled background work. run calls the subclass's runTask and prints any Exception
 * instead of propagating it. It then calls releaseResource and removes itself from
 * ZaltaViaThreadPoolManager's task list.
 */
package com.zaltavia.statistics.job;

import com.zaltavia.statistics.threadpool.ZaltaViaThreadPoolManager;

public abstract class Job implements Runnable {

    protected boolean mCanceled = false;

    public Job() {
    }

    @Override
    public void run() {

        try {
            runTask();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            releaseResource();
            ZaltaViaThreadPoolManager.getInstance().removeCompleteTask(this);
        }
    }

    public void cancel() {
        mCanceled = true;
        cancelTask();
    }

    protected void cancelTask() {

    }

    protected abstract void runTask();

    protected abstract void releaseResource();

}
