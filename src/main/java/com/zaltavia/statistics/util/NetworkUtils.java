/*
 * Reports the device's current network from ConnectivityManager's active NetworkInfo in several
 * forms. getCurrentNetworkType returns a group string: WIFI for Wi-Fi or WiMAX, 2G, 3G or 4G for
 * mobile by subtype, otherwise Unknown. getNetworkType returns the ConnectivityManager type
 * constant for mobile or Wi-Fi and -1 for anything else. The availability helpers return
 * NetworkInfo.isAvailable for the active network, and false when there is none.
 */
package com.zaltavia.statistics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * @Description: 获取网路类型 
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    public static final String NET_GROUP_WIFI = "WIFI";
    public static final String NET_GROUP_MOBILE_2G = "2G";
    public static final String NET_GROUP_MOBILE_3G = "3G";
    public static final String NET_GROUP_MOBILE_4G = "4G";

    public static final String NET_GROUP_UNKNOWN = "Unknown";

    public static String getCurrentNetworkType(Context context) {
        String currentNetworkType;
        // A null context yields "Unknown" here; the other public methods call context directly and
        // so need a non-null context.
        if (context == null) {
            currentNetworkType = NET_GROUP_UNKNOWN;
        } else {
            NetworkInfo networkInfo = getActiveNetworkInfo(context);
            if (networkInfo == null) {
                // With no active network the result is "Unknown" rather than null.
                currentNetworkType = NET_GROUP_UNKNOWN;
            } else {
                int networkType = networkInfo.getType();
                int networkSubType = networkInfo.getSubtype();
                LogUtils.logd(TAG, LogUtils.getMethodName() + "networkType: " + networkType + " , networkSubType:" + networkSubType);
                if (isWifiNetworkType(networkType)) {
                    currentNetworkType = NET_GROUP_WIFI;
                } else if (isMobileNetworkType(networkType)) {
                    // Mobile connections are graded by subtype, for example an LTE subtype becomes
                    // "4G".
                    currentNetworkType = getNetworkClass(networkSubType);
                } else {
                    currentNetworkType = NET_GROUP_UNKNOWN;
                }
            }
        }
        return currentNetworkType;
    }

    private static boolean isMobileNetworkType(int networkType) {
        return networkType == ConnectivityManager.TYPE_MOBILE;
    }

    private static boolean isWifiNetworkType(int networkType) {
        // WiMAX is grouped with Wi-Fi, so it reports as "WIFI".
        return networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_WIMAX;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active; callers check for that.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo;
    }

    // 0 ： mobile 1 ： wifi
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A WiMAX connection returns -1 here even though getCurrentNetworkType reports it as
        // "WIFI".
        if (info != null) {
            switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectivityManager.TYPE_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectivityManager.TYPE_WIFI;
            default:
                break;
            }
        }
        return -1;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either lookup returning null leaves the result false.
        if (Utils.isNotNull(cm)) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (Utils.isNotNull(networkInfo)) {
                isAvailable = networkInfo.isAvailable();
            }
        }
        return isAvailable;
    }

    public static boolean isNetworkNotAvailable(Context context) {
        return !isNetworkAvailable(context);
    }

    public static boolean isMobileNetwork(Context context) {
        // With no active network getNetworkType gives -1, so this returns false.
        return getNetworkType(context) == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getNetworkClass(int networkSubType) {
        String res;
        switch (networkSubType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            res = NET_GROUP_MOBILE_2G;
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            res = NET_GROUP_MOBILE_3G;
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            res = NET_GROUP_MOBILE_4G;
            break;
        // Subtypes not listed above, including NETWORK_TYPE_UNKNOWN, give "Unknown".
        default:
            res = NET_GROUP_UNKNOWN;
            break;
        }
        return res;
    }
}
