/*
 * Wraps a fixed-size ExecutorService so jobs can be run on background threads through submitTask.
 */
package com.zaltavia.statistics.threadpool;

import com.zaltavia.statistics.job.Job;
import com.zaltavia.statistics.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: 线程池封装类 
 *
 */
public class ThreadPool {
    private ExecutorService mExecutorService;
    private String mTag = getClass().getSimpleName();

    protected ThreadPool(int poolSize) {
        LogUtils.logd(mTag, "ThreadPoolManager");
        // At most poolSize jobs run at once; further submissions wait in the executor's queue.
        mExecutorService = Executors.newFixedThreadPool(poolSize);
    }

    /** 执行任务 */
    public void submitTask(Job job) {
        // The returned Future is discarded, so the caller gets no result handle for the job.
        mExecutorService.submit(job);
    }

    /** 任务执行完成（预留） */
    public void removeCompleteTask(Job job) {
    }
}
