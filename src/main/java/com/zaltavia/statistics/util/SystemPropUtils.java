package com.zaltavia.statistics.util;

import java.lang.reflect.Method;

/**
 * Reads system properties through android.os.SystemProperties, which apps reach only by reflection.
 */
public class SystemPropUtils {

    private static final String TAG = "SystemPropUtils";

    public static String getGioneeRomVersion(String defaultValue) {
        return get("ro.gn.gnromvernumber", defaultValue);
    }

    public static String getOperatorNum(String defaultValue) {
        return get("gsm.sim.operator.numeric", defaultValue);
    }

    /**
     * The property's value, or defaultValue when it is unset or cannot be read.
     */
    static String get(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            value = (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            LogUtils.logd(TAG, LogUtils.getMethodName() + e.toString());
        }
        return Utils.isStringNull(value) ? defaultValue : value;
    }
}
