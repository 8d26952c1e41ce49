/*
 * Collects app usage statistics and uploads them when allowed. The public send methods wrap
 * activity resumes, pauses, custom events and exceptions in Messages for one background
 * HandlerThread, and MyHandler turns each into a job on the shared thread pool. The same handler
 * drives the upload cycle: it passes itself to NetTransmitManager, and the result codes it later
 * handles decide whether stored rows are deleted, config is resynced or the data-info state is
 * reset. canUpload gates uploads on network state and, on the flagged ROM, on a user-improvement
 * opt-in read from a setting, then a content provider, then a bound service. The manager is a
 * process-wide singleton because its HandlerThread can only be started once.
 */
package com.zaltavia.statistics.business;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.gionee.gncustomerservice.aidl.server.IStatisticsInterface;
import com.zaltavia.statistics.business.events.AppEvent;
import com.zaltavia.statistics.cfg.CfgObject;
import com.zaltavia.statistics.database.LocalDatabaseHelper;
import com.zaltavia.statistics.job.HandleActivityPausedJob;
import com.zaltavia.statistics.job.HandleActivityResumeJob;
import com.zaltavia.statistics.job.HandleAppEventJob;
import com.zaltavia.statistics.job.HandleErrorJob;
import com.zaltavia.statistics.threadpool.ZaltaViaThreadPoolManager;
import com.zaltavia.statistics.transmit.NetTransmitManager;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.MyDatabaseUtils;
import com.zaltavia.statistics.util.NetworkUtils;
import com.zaltavia.statistics.util.Utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZaltaViaManager {

    private static final String TAG = "ZaltaViaManager";

    /**
     * Created when the class loads but started only in initHandler; every MyHandler message for
     * the process is handled on this one thread.
     */
    private static HandlerThread sHandlerThread = new HandlerThread(
            "handler message backagroud thread");

    private Context mContext;
    private DataManager mDataManager;
    private NetTransmitManager mNetTransmitManager;
    private LocalPreferenceManager mLocalPreferenceManager;
    private MyHandler mHandler;
    private static ZaltaViaManager sZaltaViaManager;
    /**
     * Defaults to true, so on the flagged ROM canUpload checks the opt-in unless a caller turns
     * this off.
     */
    private AtomicBoolean mAssociateUserImprovementPlan = new AtomicBoolean(true);
    /**
     * Static proxy to the bound statistics service; null means not bound yet, disconnected or
     * dropped after a failure. Reads and writes go through mBindServiceSynobject.
     */
    private static IStatisticsInterface sIStatisticsInterface = null;
    /**
     * Only the static accessors below read or write this flag; nothing else in this class uses it.
     */
    private static AtomicBoolean sActivityResumed = new AtomicBoolean(false);
    private ZaltaViaThreadPoolManager mThreadPoolManager = ZaltaViaThreadPoolManager.getInstance();
    /**
     * Lock shared by the connection callbacks and the bind, unbind and query methods, so a check
     * of sIStatisticsInterface and its use see the same value.
     */
    private Object mBindServiceSynobject = new Object();
    /**
     * Binding is asynchronous: bindService returns at once, and the proxy is set only when
     * onServiceConnected runs later.
     */
    private ServiceConnection mCustomerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mBindServiceSynobject) {
                sIStatisticsInterface = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mBindServiceSynobject) {
                LogUtils.logd(TAG, LogUtils.getMethodName() + "customer service bind success!");
                sIStatisticsInterface = IStatisticsInterface.Stub.asInterface(service);
            }
        }
    };

    public boolean ismAssociateUserImprovementPlan() {
        return mAssociateUserImprovementPlan.get();
    }

    public void setmAssociateUserImprovementPlan(boolean isSociateUserImprovementPlan) {
        this.mAssociateUserImprovementPlan.set(isSociateUserImprovementPlan);
    }

    public static void setActivityResumed(boolean isResume) {
        ZaltaViaManager.sActivityResumed.set(isResume);
    }
    
    public static boolean isActivityResumed() {
        return sActivityResumed.get();
    }
    
    public static boolean isActivityPaused() {
        return !sActivityResumed.get();
    }

    /**
     * Order matters: the preference manager must exist before initAllManagers, because DataManager
     * takes it. The bind check comes last because it reads settings through mContext.
     */
    private ZaltaViaManager(Context context) {
        // Keeps only the application context, so the singleton does not hold on to the Activity or
        // Service that first called getInstance.
        mContext = context.getApplicationContext();
        initLocalDatabaseHelper();
        initHandler();
        mLocalPreferenceManager = new LocalPreferenceManager(mContext);
        initAllManagers();
        bindIStatisticsServiceIfNeed();
    }

    private void initAllManagers() {
        mDataManager = new DataManager(mContext, mLocalPreferenceManager);
        mNetTransmitManager = NetTransmitManager.getInstance();
    }

    private void initLocalDatabaseHelper() {
        // The returned helper is discarded; the call only creates it early with the application
        // context.
        LocalDatabaseHelper.getInstance(mContext);
    }

    private void initHandler() {
        // A HandlerThread can only be started once. This depends on getInstance building at most
        // one ZaltaViaManager per process.
        sHandlerThread.start();
        mHandler = new MyHandler(sHandlerThread.getLooper());
    }

    // Only fall back to the customer service binding when neither the setting nor the provider answers
    private void bindIStatisticsServiceIfNeed() {
        // Each probe returns true whenever its read succeeds, whatever the value. The service is
        // bound only when both sources throw.
        if (!isUserImpStateInSetting() && !isUserImpStateInCustomerProvider()) {
            bindIStatisticsService();
        }
    }

    /**
     * Synchronized so two threads cannot each build a manager; a second construction would call
     * start on the already started HandlerThread and throw IllegalThreadStateException.
     */
    public static synchronized ZaltaViaManager getInstance(Context context) {
        if (sZaltaViaManager == null) {
            sZaltaViaManager = new ZaltaViaManager(context);
        }
        return sZaltaViaManager;
    }

    /**
     * The context argument is unused. The error job is submitted straight to the pool, without
     * going through the handler queue.
     */
    public void handlerUncaughtException(Context context, Throwable ex) {
        handlerErrorException(ex, System.currentTimeMillis());
    }

    /**
     * Probe only: the state read is thrown away; success means the setting holds 0 or 1.
     */
    private boolean isUserImpStateInSetting() {
        boolean result = false;
        try {
            getImprovementStateFromSetting();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    private boolean isUserImpStateInCustomerProvider() {
        boolean result = false;
        try {
            getImprovementStateFromCustomerServiceProvider();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public void sendActivityResumeMessage(Context context) {
        // The timestamp is taken here on the caller's thread, so queue delay on the handler thread
        // does not shift the recorded time.
        Message message = mHandler.obtainMessage(103);
        String classNameString = getClassName(context);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityName", classNameString);
            jsonObject.put("invokeTime", System.currentTimeMillis());
            message.obj = jsonObject;
            message.sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendActivityPauseMessage(Context context) {
        Message message = mHandler.obtainMessage(104);
        String classNameString = getClassName(context);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activityName", classNameString);
            jsonObject.put("invokeTime", System.currentTimeMillis());
            message.obj = jsonObject;
            message.sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendEventMessage(String eventId, String eventLabel, Map<String, Object> map) {
        Message message = mHandler.obtainMessage(105);
        // eventId and eventLabel go through Utils.subStringIfNeeded with a limit of 32 before they
        // are queued.
        int needLength = 32;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("invokeTime", System.currentTimeMillis());
            jsonObject.put("eventId", Utils.subStringIfNeeded(eventId, needLength));
            jsonObject.put("eventLabel", Utils.subStringIfNeeded(eventLabel, needLength));
            // With a null map no paramMap key is written; handleAppEventMessage then catches the
            // JSONException and passes a null paramMap.
            if (map != null) {
                jsonObject.put("paramMap", Utils.getProperStringFromMap(map));
            }
            message.obj = jsonObject;
            message.sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendExceptionMessage(Throwable throwable) {
        Message message = mHandler.obtainMessage(106);
        // The Throwable itself is the payload, not JSON; handleExceptionMessage casts it back.
        message.obj = throwable;
        message.sendToTarget();
    }

    private void handlerActivityResume(String activityName, long occurTime) {
        HandleActivityResumeJob handleActivityResumeJob = new HandleActivityResumeJob(mContext,
                activityName, occurTime);
        mThreadPoolManager.submitTask(handleActivityResumeJob);
    }

    private void handlerErrorException(Throwable throwable, long occurTime) {
        HandleErrorJob handleErrorJob = new HandleErrorJob(mContext, throwable, occurTime);
        mThreadPoolManager.submitTask(handleErrorJob);
    }

    private void handlerActivityPause(String activityName, long occurTime) {
        HandleActivityPausedJob handleActivityPausedJob = new HandleActivityPausedJob(mContext,
                activityName, occurTime);
        mThreadPoolManager.submitTask(handleActivityPausedJob);
    }

    private void handlerAppEventId(String eventId, String eventLabel, String paramMap, long occurTime) {
        // Events whose id fails Utils.isStringNull are dropped without logging or a job.
        if (!Utils.isStringNull(eventId)) {
            AppEvent event = new AppEvent(eventId, eventLabel, mLocalPreferenceManager.getSessionID(),
                    occurTime, paramMap);
            HandleAppEventJob handleAppEventJob = new HandleAppEventJob(mContext, event,
                    mDataManager.getAppEventCount());
            mThreadPoolManager.submitTask(handleAppEventJob);
        }
    }

    /**
     * Example: with no network the result is false. On the flagged ROM with association on, it is
     * false when the opt-in reads false. In every other case with network, including any other
     * ROM, it is true.
     */
    public boolean canUpload() {
        boolean result = false;
        if (NetworkUtils.isNetworkNotAvailable(mContext)) {
            LogUtils.logd(TAG, "network isn't valid!");
        } else if (Utils.IS_GIONEE_ROM && ismAssociateUserImprovementPlan()) {
            if (isUserImprovementEnabled()) {
                result = true;
            } else {
                LogUtils.logi(TAG, "user improvement disabled, can not upload");
            }
        } else {
            result = true;
        }
        return result;
    }

    // Tries the system setting, then the customer service provider, then the bound service
    private boolean isUserImprovementEnabled() {
        boolean result = false;
        try {
            result = getImprovementStateFromSetting();
        } catch (RuntimeException e) {
            LogUtils.logd(TAG, "isUserImprovementEnabled() " + e.toString());
            try {
                result = getImprovementStateFromCustomerServiceProvider();
            } catch (RuntimeException e1) {
                LogUtils.logd(TAG, "isUserImprovementEnabled() " + e1.toString());
                result = getImprovementStateFromCustomerService();
            }
        }
        return result;
    }

    // Reads "user_experience" via reflection; throws if the value is neither 0 nor 1
    @SuppressWarnings("rawtypes")
    private boolean getImprovementStateFromSetting() {
        boolean result = false;
        try {
            // Loaded by reflection because the settings class is not on the compile path. On a
            // device without it, Class.forName throws and the method reaches the final throw.
            Class amigoSettingClass = Class.forName("amigo.provider.AmigoSettings");
            Method method = amigoSettingClass.getMethod("getInt", ContentResolver.class,
                    String.class, int.class);
            // Default for a missing key. -1 matches neither branch below, so an absent setting
            // ends in the RuntimeException, not in false.
            int errorResult = -1;
            // getInt is static, so the receiver passed to invoke is ignored. A null result would
            // throw NullPointerException at the comparison; that is caught and also ends in the
            // throw.
            Integer state = (Integer) method.invoke(amigoSettingClass, mContext.getContentResolver(),
                    "user_experience", errorResult);
            LogUtils.logd(TAG, "getImprovementStateFromSetting state = " + state);
            if (state == 0) {
                return result;
            } else if (state == 1) {
                result = true;
                return result;
            }
        } catch (Exception e) {
            LogUtils.logd(TAG, "getImprovementStateFromSetting() " + e.toString());
        }
        throw new RuntimeException("can not get state from setting");
    }

    private boolean getImprovementStateFromCustomerServiceProvider() {
        Cursor cursor = null;
        try {
            cursor = MyDatabaseUtils.getSimpleCursor(
                    "content://com.gionee.gncustomerservice/improvement", mContext);
            String state = MyDatabaseUtils.getStringColumValue(cursor, "state");
            LogUtils.loge(TAG, LogUtils.getMethodName() + " state = " + state);
            // Any value other than "Y", including a null column value, counts as disabled. Only an
            // exception while querying or reading reaches the final throw.
            return "Y".equals(state);
        } catch (Exception e) {
            LogUtils.loge(TAG, "getImprovementStateFromCustomerServiceProvider() " + e.toString());
        } finally {
            MyDatabaseUtils.closeCursor(cursor);
        }
        throw new RuntimeException("can not get state from customer provider");
    }

    private boolean getImprovementStateFromCustomerService() {
        boolean result = false;
        try {
            // Held across the check and the remote call so a disconnect cannot null the proxy
            // between them.
            synchronized (mBindServiceSynobject) {
                if (needBindIStatisticsService()) {
                    // The bind completes later, so this call still returns false. A later call
                    // after onServiceConnected gets the real state.
                    bindIStatisticsService();
                    LogUtils.loge(TAG,
                            "getImprovementStateFromCustomerService() sIStatisticsInterface is null");
                } else {
                    result = sIStatisticsInterface.getUserImprovementState();
                }
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, "getImprovementStateFromCustomerService ", e);
            // Any failure, such as a remote exception, clears the proxy and unbinds, so the next
            // query binds again.
            unbindIStatisticsService();
        }
        return result;
    }

    private boolean needBindIStatisticsService() {
        return sIStatisticsInterface == null;
    }

    private void bindIStatisticsService() {
        synchronized (mBindServiceSynobject) {
            LogUtils.logd(TAG, "Thread " + Thread.currentThread().getId()
                    + " bindIStatisticsService ");
            // The action is the interface's fully qualified name. setPackage makes the intent
            // explicit, which bindService requires on Android 5.0 and later.
            Intent intent = new Intent(IStatisticsInterface.class.getName());
            intent.setPackage("com.gionee.gncustomerservice");
            mContext.bindService(intent, mCustomerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindIStatisticsService() {
        synchronized (mBindServiceSynobject) {
            LogUtils.logd(TAG, "unbindIStatisticsService");
            sIStatisticsInterface = null;
            mContext.unbindService(mCustomerServiceConnection);
        }
    }

    public void sendUploadMessage() {
        Message message = mHandler.obtainMessage(600);
        message.sendToTarget();
    }

    /**
     * Cancels every pending delayed 599 upload; an upload already being handled is not affected.
     */
    public void removeEventUploadMessage() {
        LogUtils.logd(TAG, LogUtils.getMethodName());
        mHandler.removeMessages(599);
    }

    // Schedules an upload five minutes from now
    public void sendEventUploadMessage() {
        // Each call queues its own 599 message, so two calls without a removeEventUploadMessage
        // between them give two uploads about five minutes apart.
        boolean result = mHandler.sendEmptyMessageDelayed(599, 300000L);
        LogUtils.logd(TAG, LogUtils.getMethodName() + result);
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public LocalPreferenceManager getLocalPreferenceManager() {
        return mLocalPreferenceManager;
    }

    /**
     * Runs on the handler thread after a 201 or 202 result. The preference info is marked first,
     * then the four stored tables are cleared by max row id, and the public-info MD5 is stored
     * last.
     */
    private void doAfterUploadSuccess() {
        mLocalPreferenceManager.setDataInfoIfSuccess();
        mDataManager.deleteSessionByMaxRowId();
        mDataManager.deleteActivityByMaxRowId();
        mDataManager.deleteAppEventByMaxRowId();
        mDataManager.deleteExceptionByMaxRowId();
        mLocalPreferenceManager.setPublicInfoMD5Code(mDataManager.getPublicInfoMD5Code());
    }

    /**
     * A failed upload only resets the data-info flag; no stored rows are deleted, so the same data
     * is sent again on the next upload.
     */
    private void doAfterUploadFailed() {
        mLocalPreferenceManager.resetDataInfoGotten();
    }

    /**
     * Stores the new config, then has DataManager reload its upload config from it.
     */
    private void doUpdateRules(CfgObject rulesObject) {
        mLocalPreferenceManager.updateCfg(rulesObject);
        mDataManager.getUploadCfg();
    }

    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!Utils.isNull(msg)) {
                LogUtils.logd(TAG, LogUtils.getMethodName() + "msg: " + msg.what);
                try {
                    // Codes 103 to 106 come from this class's send methods and 599 and 600 from
                    // the upload schedulers. None of the methods here send 201 to 206; the handler
                    // is passed to NetTransmitManager in handleUploadMessage and requestSyncCfg.
                    switch (msg.what) {
                        case 103: // activity start
                            handleActivityStartMessage(msg);
                            break;
                        case 104: // activity quit
                            handleActivityQuitMessage(msg);
                            break;
                        case 105: // app event
                            handleAppEventMessage(msg);
                            break;
                        case 106: // exception
                            handleExceptionMessage(msg);
                            break;
                        case 201: // upload done, config update available
                            handleHasUpdateMessage();
                            break;
                        case 202: // upload done, no config update
                            handleHasNoUpdateMessage();
                            break;
                        case 203: // transmit failed
                        case 205: // config sync failed
                            handleTransmitFailedMessage();
                            break;
                        case 204: // sync config with server
                            handleSyncCfgMessage();
                            break;
                        case 600: // upload
                            handleUploadMessage();
                            break;
                        case 599: // upload when event timeout
                            LogUtils.logd(TAG, "handle message UPLOAD_WHEN_EVENT_TIMEOUT ");
                            handleUploadMessage();
                            break;
                        case 206: // config sync ok
                            handleSyncOkMessage(msg);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void handleSyncOkMessage(Message msg) {
            // If obj is not a CfgObject, the ClassCastException is caught in handleMessage and the
            // send status stays as it was.
            CfgObject rulesObject = (CfgObject) msg.obj;
            doUpdateRules(rulesObject);
            // Each final branch (206, 202, 203 or 205) sets the send status back to waiting. The
            // 201 branch instead starts a config sync and leaves the status for the later 205 or
            // 206.
            mNetTransmitManager.setSendStatus(NetTransmitManager.SendStatus.STATUS_WAIT_UPLOAD);
        }

        private void handleSyncCfgMessage() {
            syncCfgWithServer();
        }

        private void handleTransmitFailedMessage() {
            doAfterUploadFailed();
            mNetTransmitManager.setSendStatus(NetTransmitManager.SendStatus.STATUS_WAIT_UPLOAD);
        }

        private void handleHasNoUpdateMessage() {
            doAfterUploadSuccess();
            mNetTransmitManager.setSendStatus(NetTransmitManager.SendStatus.STATUS_WAIT_UPLOAD);
        }

        private void handleUploadMessage() {
            // Daily counters are reset before sending, so the first upload of a new day starts
            // from fresh data-info state.
            mLocalPreferenceManager.resetAllDataInfoIfNextDay();
            mNetTransmitManager.sendStatisticsInfos(mDataManager, mHandler);
        }

        private void handleHasUpdateMessage() {
            doAfterUploadSuccess();
            mNetTransmitManager.requestSyncCfg(mContext, mHandler);
        }

        private void handleExceptionMessage(Message msg) {
            Throwable throwable = (Throwable) msg.obj;
            handlerErrorException(throwable, System.currentTimeMillis());
        }

        private void handleAppEventMessage(Message msg) {
            try {
                JSONObject eventJson = (JSONObject) msg.obj;
                // eventId is required: JSONObject.put with a null value removes the key, so a null
                // id makes getString throw and the event is dropped. eventLabel and paramMap stay
                // null when absent.
                long time = eventJson.getLong("invokeTime");
                String eventId = eventJson.getString("eventId");
                String eventLabel = null;
                String paramMap = null;
                try {
                    eventLabel = eventJson.getString("eventLabel");
                } catch (JSONException e) {
                }
                try {
                    paramMap = eventJson.getString("paramMap");
                } catch (JSONException e) {
                }
                handlerAppEventId(eventId, eventLabel, paramMap, time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handleActivityQuitMessage(Message msg) {
            try {
                // Both keys are always written by sendActivityPauseMessage, so the catch is
                // reached only if the activity name was null and put dropped the key.
                JSONObject quitJson = (JSONObject) msg.obj;
                long time = quitJson.getLong("invokeTime");
                String activityName = quitJson.getString("activityName");
                handlerActivityPause(activityName, time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handleActivityStartMessage(Message msg) {
            try {
                JSONObject startJson = (JSONObject) msg.obj;
                long time = startJson.getLong("invokeTime");
                String activityName = startJson.getString("activityName");
                handlerActivityResume(activityName, time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same call as the 201 branch: NetTransmitManager receives mHandler for the result.
     */
    private void syncCfgWithServer() {
        mNetTransmitManager.requestSyncCfg(mContext, mHandler);
    }

    /**
     * Submits a pause job directly on the pool, bypassing the handler queue. It uses the last
     * activity name saved in preferences and the current time as the pause time.
     */
    public void handleCrash() {
        HandleActivityPausedJob handleActivityPausedJob = new HandleActivityPausedJob(mContext,
                mLocalPreferenceManager.getLastActivityName(), System.currentTimeMillis());
        mThreadPoolManager.submitTask(handleActivityPausedJob);
    }

    /**
     * Only the simple name is kept; for example, an activity class com.example.ui.MainActivity is
     * recorded as "MainActivity". Two activities with the same simple name in different packages
     * are therefore recorded the same.
     */
    private String getClassName(Context context) {
        return context.getClass().getSimpleName();
    }
}
