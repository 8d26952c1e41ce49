package com.zaltavia.statistics.exception;

import android.content.Context;

import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.util.LogUtils;

/**
 * The process's uncaught-exception handler. While reporting is on, a crash is recorded as an error
 * and as the pause of the last activity; the throwable then goes on to the handler that was set
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler sInstance;
    private static volatile boolean sIsReportUncaughtException = true;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler(Context context) {
        mContext = context.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CrashHandler(context);
        }
        return sInstance;
    }

    public static void setsIsReportUncaughtException(boolean isReport) {
        sIsReportUncaughtException = isReport;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (sIsReportUncaughtException) {
            try {
                ZaltaViaManager manager = ZaltaViaManager.getInstance(mContext);
                manager.handlerUncaughtException(mContext, ex);
                manager.handleCrash();
            } catch (Exception e) {
                LogUtils.loge(TAG, LogUtils.getMethodName(), e);
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
