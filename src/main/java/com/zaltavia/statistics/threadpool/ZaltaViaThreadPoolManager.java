/*
 * Supplies one process-wide ThreadPool with three worker threads, created on the first getInstance
 * call; the synchronized accessor makes concurrent first calls share a single instance.
 */
package com.zaltavia.statistics.threadpool;

/**
 * @Description: 获取线程执行对象（单例模式） 
 */
public class ZaltaViaThreadPoolManager extends ThreadPool {
    private static final int POOL_SIZE = 3;
    private static ZaltaViaThreadPoolManager sInstance = null;

    private ZaltaViaThreadPoolManager() {
        super(POOL_SIZE);
    }

    public static synchronized ZaltaViaThreadPoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new ZaltaViaThreadPoolManager();
        }
        return sInstance;
    }
}
