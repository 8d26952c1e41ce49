/*
 * Singleton that gates network work through a three-state status guarded by mSyncObject.
 * sendStatisticsInfos submits a SendDataJob only from STATUS_WAIT_UPLOAD and moves to
 * STATUS_UPLOADING; requestSyncCfg submits a RequestSynCfgJob only from STATUS_UPLOADING, moves to
 * STATUS_SYNCING and records the request time. Neither method moves back to STATUS_WAIT_UPLOAD, so
 * callers must do that through setSendStatus before another upload can start.
 */
package com.zaltavia.statistics.transmit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.job.RequestSynCfgJob;
import com.zaltavia.statistics.job.SendDataJob;
import com.zaltavia.statistics.threadpool.ZaltaViaThreadPoolManager;
import com.zaltavia.statistics.util.LogUtils;

/**
 * @Description: 网络发送数据的管理 
 *
 */
public class NetTransmitManager {
    public static final String TAG = "NetTransmitManager";

    /** 发送状态 
     * STATUS_WAIT_UPLOAD: 默认等待上传状态
     * STATUS_SYNCING: 同步配置信息中
     * STATUS_UPLOADING: 发送统计数据中
     */
    public enum SendStatus {
        STATUS_WAIT_UPLOAD, STATUS_UPLOADING, STATUS_SYNCING,
    }

    private static NetTransmitManager sNetTransmitManager;
    /**
     * Lock for mSendStatus; the getters and setters re-enter it from inside the gated methods,
     * which is allowed because Java monitors are reentrant.
     */
    private Object mSyncObject = new Object();
    private SendStatus mSendStatus = SendStatus.STATUS_WAIT_UPLOAD;

    private NetTransmitManager() {
    }

    public static synchronized NetTransmitManager getInstance() {
        if (sNetTransmitManager == null) {
            sNetTransmitManager = new NetTransmitManager();
        }
        return sNetTransmitManager;
    }

    /** 获取当前发送状态 */
    public SendStatus getSendStatus() {
        synchronized (mSyncObject) {
            return mSendStatus;
        }
    }

    /** 设置发送状态 */
    public void setSendStatus(SendStatus sendStatus) {
        synchronized (mSyncObject) {
            mSendStatus = sendStatus;
        }
    }

    /** 发送统计信息（状态控制） */
    public void sendStatisticsInfos(DataManager dataManager, Handler handler) {
        synchronized (mSyncObject) {
            // Check and transition happen under one lock, so two concurrent callers cannot both
            // submit an upload.
            if (getSendStatus() == SendStatus.STATUS_WAIT_UPLOAD) {
                setSendStatus(SendStatus.STATUS_UPLOADING);
                SendDataJob sendDataJob = new SendDataJob(dataManager, handler);
                ZaltaViaThreadPoolManager.getInstance().submitTask(sendDataJob);
            } else {
                LogUtils.logd(TAG, LogUtils.getMethodName() + " status = " + getSendStatus());
            }
        }
    }
    
    /** 请求同步配置信息（状态控制） */
    public void requestSyncCfg(Context context, Handler handler) {
        synchronized (mSyncObject) {
            // A sync request is accepted only while uploading; in STATUS_WAIT_UPLOAD or
            // STATUS_SYNCING it is logged and ignored.
            if (getSendStatus() == SendStatus.STATUS_UPLOADING) {
                setSendStatus(SendStatus.STATUS_SYNCING);
                // The timestamp records when the sync was requested, before the job has even run.
                setSyncTime(context);
                RequestSynCfgJob requestSynCfgJob = new RequestSynCfgJob(context, handler);
                ZaltaViaThreadPoolManager.getInstance().submitTask(requestSynCfgJob);
            } else {
                LogUtils.logd(TAG, LogUtils.getMethodName() + "syncing, return");
            }
        }
    }
    
    private void setSyncTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("time_previous_sync_cfg", System.currentTimeMillis());
        // commit writes synchronously, and here it runs while mSyncObject is held.
        edit.commit();
    }
    
    /** 
     * 获得配置版本号.
     */
    public int getCfgVerNum(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1 when no version has been stored yet.
        int vernumber = preferences.getInt("cfg_ver_num", 1);
        return vernumber;
    }
}
