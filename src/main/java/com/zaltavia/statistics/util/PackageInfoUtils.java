/*
 * Reads values for the host application from the package manager: the app ID and channel ID from
 * manifest meta-data, and the version name from PackageInfo. The app ID is mandatory: a missing
 * package, meta-data bundle or value is turned into ErrorAppKeyException. The channel ID and
 * version name are optional: their failures are logged and an empty string is returned.
 * getMetadata is shared by both meta-data lookups and turns a null ApplicationInfo into
 * NameNotFoundException so callers handle a single exception type.
 */
package com.zaltavia.statistics.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zaltavia.statistics.exception.ErrorAppKeyException;

/**
 * @Description: 工具类，获取和应用相关的一些信息 
 */
public class PackageInfoUtils {
    private static final String TAG = "PackageInfoUtils";

    public static Bundle getMetadata(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        if(applicationInfo == null){
            LogUtils.loge(TAG, LogUtils.getMethodName() + " applicationInfo of " + packageName + " is null");
            throw new PackageManager.NameNotFoundException("getApplicationInfo is null");
        }
        // metaData is null when the manifest declares no meta-data; the private helpers handle
        // that case.
        return applicationInfo.metaData;
    }
    
    public static String getAppID(Context context) throws ErrorAppKeyException {
        String appID = "";
        String packageName = context.getPackageName();
        try {
            Bundle metadata = getMetadata(context);
            // On success this holds a value the helper accepted; every other path throws.
            appID = getAppID(metadata, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package becomes ErrorAppKeyException, so callers see one exception type
            // for all app ID failures.
            throw new ErrorAppKeyException("can not find this application " + packageName);
        }
        return appID;
    }
    
    public static String getChannelID(Context context) {
        String channelID = "";
        String packageName = "";
        try {
            packageName = context.getPackageName();
            Bundle metadata = getMetadata(context);
            channelID = getChannelID(metadata, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is only logged, and the empty channel ID is returned.
            LogUtils.loge(TAG, LogUtils.getMethodName() + e.toString());
        }
        return channelID;
    }
    
    private static String getAppID(Bundle bundle, String packageName) throws ErrorAppKeyException {
        if (Utils.isNull(bundle)) {
            throw new ErrorAppKeyException("metaData is null " + packageName);
        }
        // Reads "YJ_APP_ID"; a value Utils.isStringNull rejects also throws.
        String appID = bundle.getString("YJ_APP_ID");
        if (Utils.isStringNull(appID)) {
            throw new ErrorAppKeyException("metaData appID is null " + packageName);
        }
        return appID;
    }
    
    private static String getChannelID(Bundle bundle, String packageName) {
        String channelID = "";
        if (Utils.isNotNull(bundle)) {
            // Bundle.getString returns null for an absent key, so this result can be null; the
            // empty string remains only when there is no bundle.
            channelID = bundle.getString("YJ_CHANNEL_ID");
        }
        return channelID;
    }

    /**
     * 获取程序版本名称.
     * @return 版本
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        String packageName = "";
        try {
            PackageManager pm = context.getPackageManager();

            packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
        } catch (Exception e) {
            LogUtils.loge(TAG, LogUtils.getMethodName() + " can not find " + packageName);
        }
        return versionName;
    }
}
