/*
 * Builds the binary header bytes placed in front of uploaded statistics data, in two forms: a full
 * public header (data category 1) and a shorter event-data header (category 2). Each get method
 * reads one device or app property and stores it in a fixed-size or length-prefixed byte field;
 * dataInit runs them all, then getPublicHeaderParams sizes an array with getPublicInfoSizeSum and
 * writes the fields in a fixed order. Both forms begin with the same 27-byte prefix from
 * getPartialHeaderParams. getEventDataHeaderParams refreshes nothing, so it relies on earlier
 * calls for the app version, network mode and log-size fields.
 */
package com.zaltavia.statistics.business.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zaltavia.statistics.ZaltaViaAgent;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.MyDatabaseUtils;
import com.zaltavia.statistics.util.NetworkUtils;
import com.zaltavia.statistics.util.PackageInfoUtils;
import com.zaltavia.statistics.util.SystemPropUtils;
import com.zaltavia.statistics.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class PublicHeaderParamsManager {

    public static final String TAG = "PublicHeaderParamsManager";
    /**
     * 协议版本号长度.
     */
    public static final int PROTOCAL_VER_LENGTH = 1;
    /**
     * appkey的长度.
     */
    public static final int APP_KEY_LENGTH = 16;
    /**
     * 数据种类的长度.
     */
    public static final int DATA_CATEGORY_LENGTH = 1;
    /**
     * 统计规则的协议版本号长度.
     */
    public static final int PROTOCAL_CFG_VER_LENGTH = 1;
    /**
     * IMEI长度.
     */
    public static final int IMEI_LENGTH = 8;
    /**
     * 操作系统版本号长度.
     */
    public static final int SYSTEN_VERSION_LENGTH = 1;
    /**
     * SDK版本号的长度.
     */
    public static final int SDK_VERSION_LENGTH = 1;
    /**
     * ROM版本号长度.
     */
    public static final int ROM_VERSION_LENGTH = 1;
    /**
     * ChannelId的长度.
     */
    public static final int CHANNEL_ID_LENGTH = 1;
    /**
     * 账号的长度.
     */
    public static final int ACCOUNT_NEMBER_LENGTH = 8;
    /**
     * 账号的登陆状态长度.
     */
    public static final int LOGIN_STATE_LENGTH = 1;

    /**
     * 获取型号和手机品牌的字节长度. 字节.
     */
    public static final int MODEL_LENGTH_BYTE = 1;
    /**
     * 屏幕宽度的长度. 单位：字节.
     */
    public static final int RESOLUTION_WIDTH_LENGTH = 2;
    /**
     * 屏幕高度的长度. 单位：字节.
     */
    public static final int RESOLUTION_HEIGHT_LENGTH = 2;

    /**
     * 运营商名.
     */
    public static final int OPERATORS_LENGTH = 2;

    /**
     * 手机的网络类型.
     */
    public static final int NETWORKING_MODE_LENGTH = 2;
    /**
     * app版本名字的长度.
     */
    public static final int APP_VERSION_LENGTH = 1;
    /**
     * 日志大小统计信息的长度.
     */
    public static final int LOG_SUM_LENGTH = 2;
    /**
     * 手机类型的长度.
     */
    public static final int PHONE_TYPE_LENGTH = 1;
    /**
     * 上一次发送数据的字节.
     */
    public static final int UPLOAD_TIME_LENGTH = 4;
    /**
     * 协议版本号.
     */
    private final byte mDataFormatProtocolVerNum = 5;
    /**
     * appkey.
     */
    private final byte[] mAppKey = new byte[APP_KEY_LENGTH];
    /**
     * 数据种类:1:启动阶段;2:业务阶段.
     */
    private byte mDataCategory;
    /**
     * 统计规则的协议版本号.
     */
    private byte mCfgVerNum;
    /**
     * 用于发送服务端的IMEI.
     */
    private final byte[] mUnEncryptIMEI = new byte[IMEI_LENGTH];
    /**
     *型号和手机品牌.
     */
    private byte[] mModel = null;
    /**
     * 型号和手机品牌长度.
     */
    private byte mModelLength;
    /**
     *系统版本.
     */
    private byte[] mSystemVersion;
    /**
     *系统版本字长.
     */
    private byte mSystemVersionLength;
    /**
     *ROM版本.
     */
    private byte[] mRomVersion;
    /**
     *ROM版本字长.
     */
    private byte mRomVersionLength;
    /**
     * 账号.
     */
    private final byte[] mAccountNumber = new byte[ACCOUNT_NEMBER_LENGTH];
    /**
     * 账号登陆状态.
     */
    private final byte[] mLoginState = new byte[LOGIN_STATE_LENGTH];
    /**
     *运营商名字.
     */
    private final byte[] mOperatorsA = new byte[OPERATORS_LENGTH];
    /**
     * Second operator tag: filled from the second SIM slot on the two multi-SIM platforms, and
     * with "**" otherwise, because a null code maps to "**".
     */
    private final byte[] mOperatorsB = new byte[OPERATORS_LENGTH];
    /**
     *ChannelId.
     */
    private byte[] mChannelId;
    /**
     *ChannelId长度.
     */
    private byte mChannelIdLength;
    /**
     *SDKVerision.
     */
    private byte[] mSdkVersion = "1.2.4.c".getBytes();
    /**
     *SDKVerision字长.
     */
    private byte mSdkVersionLength = (byte) mSdkVersion.length;
    /**
     *分辨率.宽
     */
    private byte[] mResolutionWidth;
    /**
     *分辨率.高
     */
    private byte[] mResolutionHeight;
    /**
     * 手机类型.
     */
    private byte mPhoneType;
    /**
     * 手机的网络类型.
     */
    private final byte[] mNetworkingMode = new byte[NETWORKING_MODE_LENGTH];
    /**
     *当前版本名.
     */
    private byte[] mAppVersionName;
    /**
     *当前版本名字字长.
     */
    private byte mAppVersionNameLength;
    /**
     *日志信息的大小统计信息.
     */
    private final byte[] mLogSizeSum = new byte[LOG_SUM_LENGTH];
    /**
     *上下文.
     */
    private Context mContext = null;

    /**
     * 构造方法.
     *
     * @param context
     */
    public PublicHeaderParamsManager(Context context) {
        // Only the context is kept; every header field stays unset until dataInit or the
        // individual getters run, so the size and build methods depend on that order.
        mContext  = context;
    }

    /**
     * 获取统计规则协议版本号.
     * getCfgVerNum
     */
    public void getCfgVerNum() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to 1 when the preference was never written; the int is narrowed to one byte,
        // so only its low 8 bits reach the header.
        int vernumber = sp.getInt("cfg_ver_num", 1);
        mCfgVerNum = (byte) vernumber;
    }

    /**
     *  获取appkey.
     * getAppKey
     */
    public void getAppKey() {
        String appkey = ZaltaViaAgent.getAppID();

        // Keeps the last 16 characters of a longer ID, e.g. a 20-character ID loses its first 4.
        if (appkey.length() > APP_KEY_LENGTH) {
            appkey = appkey.substring(appkey.length() - APP_KEY_LENGTH, appkey.length());
        }
        if (appkey.length() < APP_KEY_LENGTH) {
            // Pads a shorter ID with the leading characters of the fixed 16-character string, e.g.
            // "abc" needs 13 more and becomes "abc0123456789ABC".
            appkey += "0123456789ABCDEF".substring(0, APP_KEY_LENGTH - appkey.length());
        }
        LogUtils.logd(TAG, "appkey = " + appkey);
        byte[] appKeyByteArray = appkey.getBytes();
        // Exactly 16 bytes are copied, so the app-key field is always filled completely.
        System.arraycopy(appKeyByteArray, 0, mAppKey, 0, APP_KEY_LENGTH);
    }

    /**
     * 获取IMEI号.
     * getIMEINumber
     */
    public void getIMEINumber() {
        String deviceId = Utils.getImei();
        LogUtils.logd(TAG,  LogUtils.getMethodName() + " IMEI = " + deviceId);
        // Used when parsing below throws, since the exception is caught and imei keeps this value.
        long imei = 123456789012345L;  //默认IMEI
        try {

            // A 14-character ID is read as hexadecimal, e.g. "00000000000010" gives 16; any other
            // length is read as decimal.
            if (deviceId.length() == 14) {
                imei = Long.parseLong(deviceId, 16);//十六进制转十进制
            } else {
                imei = Long.valueOf(deviceId);//十进制转十进制
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Eight bytes of the converted value fill the fixed IMEI field.
        byte[] byteArray = ByteUtil.longToByte(imei);
        System.arraycopy(byteArray, 0, mUnEncryptIMEI, 0, IMEI_LENGTH);
    }

    /**
     * 获取手机的型号.
     * getModel
     */
    public void getModel() {
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        LogUtils.logd(TAG,  LogUtils.getMethodName() + " model = " + model + " , brand = " + brand);
        // Brand and model are joined with the "￥" separator into one length-prefixed field; that
        // separator takes more than one byte in UTF-8, Android's default charset, so the stored
        // length exceeds the character count.
        String modelAndBrand = brand + "￥" + model;
        mModel = modelAndBrand.getBytes();
        if(mModel != null) {
            mModelLength = (byte) mModel.length;
        }else {
            mModelLength = 0;
        }
    }

    /**
     * 获取操作系统版本.
     * getSystemVersion
     */
    public void getSystemVersion() {
        mSystemVersion = android.os.Build.VERSION.RELEASE.getBytes();
        int length;
        // A release string longer than 255 bytes is given length 0, so getPublicHeaderParams
        // writes the length byte but copies none of its bytes.
        length = mSystemVersion.length > 255 ? 0 : mSystemVersion.length;
        mSystemVersionLength = (byte) length;
        LogUtils.logd(TAG,  LogUtils.getMethodName() + " System version = " + android.os.Build.VERSION.RELEASE);
    }

    /**
     * 获取ROM版本.
     * getRomVersion
     */
    public void getRomVersion() {
        String romVersion = SystemPropUtils.getGioneeRomVersion("");
        LogUtils.logd(TAG, LogUtils.getMethodName() + "Rom version = " + romVersion);
        mRomVersion = romVersion.getBytes();
        int length;
        // Same 255-byte limit as the system version.
        length = mRomVersion.length > 255 ? 0 : mRomVersion.length ;
        mRomVersionLength = (byte) length;
    }

    /**
     * 获取ChannelId.
     * getChannelId
     */
    public void getChannelId() {
        String channalId = ZaltaViaAgent.getChannelID();

        LogUtils.logd(TAG, "channalId = " + channalId);
        mChannelId = channalId.getBytes();
        // The encoded byte count becomes the channel ID's one-byte length prefix in the public
        // header.
        mChannelIdLength = (byte) mChannelId.length;
    }

    /**
     * 获取帐户信息.
     */
    public boolean getAccountStatus()  {
        String account;
        String status;
        Cursor cursor = null;
        // Nothing of an earlier call is sent again: the fields start empty, as before the first call.
        Arrays.fill(mAccountNumber, (byte) 0);
        Arrays.fill(mLoginState, (byte) 0);
        try {
            Uri uri = Uri.parse("content://com.gionee.account/accountStatus");
            cursor = mContext.getContentResolver()
                    .query(uri, null, null, null, null);

            // No row means no account data: the account and login-state fields stay empty.
            if (cursor == null  || cursor.getCount() < 1) {
                return false;
            }
                cursor.moveToFirst();
                // Only the first row of the account provider's result is read.
                status = cursor.getString(cursor.getColumnIndex("status"));
            // A "login" status yields the numeric username as 8 account bytes and login state "1";
            // true is returned only on this path.
            if (status != null
                    && status.equals("login")) {

                    account = cursor.getString(cursor.getColumnIndex("username"));
                    // A username that is not a decimal number throws here and lands in the catch,
                    // which returns false with both fields still zero from the fill above.
                    long value = Long.valueOf(account);
                    byte[] byteArray = ByteUtil.longToByte(value);
                    System.arraycopy(byteArray, 0, mAccountNumber, 0, ACCOUNT_NEMBER_LENGTH);
                    byte[] statusByte = "1".getBytes();
                    System.arraycopy(statusByte, 0, mLoginState, 0, LOGIN_STATE_LENGTH);

                    return true;

            } else {
                // Any other status, null included, records "0" and falls through to return false.
                byte[] statusByte = "0".getBytes();
                System.arraycopy(statusByte, 0, mLoginState, 0, LOGIN_STATE_LENGTH);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block hands the cursor to closeCursor whichever return is taken,
            // including the early return where it may be null.
            MyDatabaseUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * 获取运营商.
     */
    public void getOperators() {
        String operatorAnum;
        String operatorBnum = null;
        // Two-SIM platforms read one code per slot through platform-specific helpers; other
        // devices read a single code and leave operatorBnum null, which getOperatorName turns into
        // "**".
        if ("mtk_multisim".equals(Utils.getMultiSImSupportPlatform())) {
            operatorAnum = Utils.getMtkOperatorForMutiSimCard(0);
            operatorBnum = Utils.getMtkOperatorForMutiSimCard(1);
        } else if ("qcom_multisim".equals(Utils.getMultiSImSupportPlatform())) {
            operatorAnum = Utils.getQcOperatorForMutiSimCard(0);
            operatorBnum = Utils.getQcOperatorForMutiSimCard(1);
        } else {
            operatorAnum = SystemPropUtils.getOperatorNum("");
        }
        LogUtils.logd(TAG,LogUtils.getMethodName() + " operatorAname = " + operatorAnum + " operatorBname = " + operatorBnum);
        String operatorA = getOperatorName(operatorAnum);
        byte[] operatorArrayA = operatorA.getBytes();
        if (operatorArrayA != null) {
            // getOperatorName returns only two-character ASCII tags, so exactly 2 bytes are
            // available to copy.
            System.arraycopy(operatorArrayA, 0, mOperatorsA, 0, OPERATORS_LENGTH);
        }
        String operatorB = getOperatorName(operatorBnum);
        LogUtils.logd(TAG,LogUtils.getMethodName() + " OperatorA = " + operatorA + " OperatorB = " + operatorB);
        byte[] operatorArrayB = operatorB.getBytes();
        if (operatorArrayB != null) {
            System.arraycopy(operatorArrayB, 0, mOperatorsB, 0, OPERATORS_LENGTH);
        }

    }

    /**
     * 获取网络类型.
     */
    public void getNetworkingMode() {
        String curNetType = NetworkUtils.getCurrentNetworkType(mContext);
        // Only the string's length is inspected: a 7-character type becomes "**" and a 4-character
        // one "WF"; any other value is kept as is.
        switch (curNetType.length()) {
            case 7:
                curNetType = "**";
                break;
            case 4:
                curNetType = "WF";
                break;
            default:
                break;
        }
        LogUtils.logd(TAG, LogUtils.getMethodName() + " CurNetType = " + curNetType);
        if (curNetType != null) {
            byte[] netMode = curNetType.getBytes();
            // Copies the first 2 bytes, so a longer type name is cut to its first two characters.
            System.arraycopy(netMode, 0, mNetworkingMode, 0, NETWORKING_MODE_LENGTH);
        }
    }

    /**
     * 获取版本名，并计算长度.
     * getVersionNameAndLength
     */
    public void getVersionNameAndLength() {
        mAppVersionName = PackageInfoUtils.getAppVersionName(mContext).getBytes();
        // The byte count becomes the one-byte length prefix used by getEventDataHeaderSizeSum and
        // getEventDataHeaderParams, so this must run before either.
        mAppVersionNameLength = (byte) mAppVersionName.length;

    }

    /**
     * 获取分辨率.
     * getResolution
     */
    public void getResolution() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // Reflection reaches getRealMetrics, which reports the full display size including
            // system bars; any exception falls back to getMetrics.
            Method getRealMetrics = display.getClass().getDeclaredMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(display, displayMetrics);
        } catch (Exception e) {
            // 反射失败时使用getMetrics
            display.getMetrics(displayMetrics);
        }
        LogUtils.logd(TAG, LogUtils.getMethodName() + " heightPixels = " + displayMetrics.heightPixels + " displayMetrics.widthPixels = " + displayMetrics.widthPixels);
        // Each dimension is encoded in 2 bytes; the public header writes width before height.
        mResolutionHeight = ByteUtil.intToByte(displayMetrics.heightPixels, RESOLUTION_HEIGHT_LENGTH);
        mResolutionWidth = ByteUtil.intToByte(displayMetrics.widthPixels, RESOLUTION_WIDTH_LENGTH);
    }

    /**
     * 获取手机类型.
     */
    @SuppressWarnings("deprecation")
    public void getPhoneType() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int type = tm.getPhoneType();
        // Maps the platform phone type to the header codes 0 to 3; unknown types share code 0 with
        // PHONE_TYPE_NONE.
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE: //无设置
                mPhoneType = 0;
                break;
            case TelephonyManager.PHONE_TYPE_GSM:  //GSM
                mPhoneType = 1;
                break;
            case TelephonyManager.PHONE_TYPE_CDMA: //CDMA
                mPhoneType = 2;
                break;
            case TelephonyManager.PHONE_TYPE_SIP:  //SIP
                mPhoneType = 3;
                break;
            default:
                mPhoneType = 0;
                break;
        }
    }

    /**
     * 获取公共信息占得字节数之和.
     *
     * @return int
     */
    public int getPublicInfoSizeSum() {
        // The 27-byte shared prefix plus 22 bytes of length prefixes and fixed fields give 49, and
        // the model, system, ROM, channel and SDK byte counts are added (the SDK string "1.2.4.c"
        // is 7): an 8-byte model, 2-byte system version, empty ROM and 3-byte channel give 49 + 8
        // + 2 + 0 + 3 + 7 = 69. It reads mModel and the other arrays, so dataInit must run first;
        // mModel is null until getModel runs.
        int publicMessageSizeSum = (PROTOCAL_VER_LENGTH +
                APP_KEY_LENGTH +
                DATA_CATEGORY_LENGTH +
                PROTOCAL_CFG_VER_LENGTH +
                IMEI_LENGTH) +
                MODEL_LENGTH_BYTE +
                mModel.length +
                SYSTEN_VERSION_LENGTH + mSystemVersion.length + //操作系统
                ROM_VERSION_LENGTH + mRomVersion.length + //ROM
                ACCOUNT_NEMBER_LENGTH + UPLOAD_TIME_LENGTH +
                CHANNEL_ID_LENGTH + mChannelId.length +
                SDK_VERSION_LENGTH + mSdkVersion.length +
                RESOLUTION_WIDTH_LENGTH + RESOLUTION_HEIGHT_LENGTH +
               PHONE_TYPE_LENGTH;   //手机类型

        return publicMessageSizeSum;
    }

    /**
     * 获取业务数据的长度之和.
     *
     * @return int
     */
    public int getEventDataHeaderSizeSum() {
        // The 27-byte prefix plus 1 length byte, the version name, 2 network bytes and 2 log-size
        // bytes: a 5-byte name such as "1.0.2" gives 27 + 1 + 5 + 2 + 2 = 37.
        int publicMessageSizeSum =
                (PROTOCAL_VER_LENGTH +
                        APP_KEY_LENGTH +
                        DATA_CATEGORY_LENGTH +
                        PROTOCAL_CFG_VER_LENGTH +
                        IMEI_LENGTH) +
                        APP_VERSION_LENGTH + mAppVersionName.length +
                        NETWORKING_MODE_LENGTH +
                        LOG_SUM_LENGTH;
        return publicMessageSizeSum;
    }

    /**
     * 设置日志的大小之和.
     *
     * @param sum
     */
    public void setStatisticsDataSum(short sum) {
        LogUtils.logd(TAG,LogUtils.getMethodName() + "sum = " + sum);
        // The value is written as 2 bytes into mLogSizeSum, which getEventDataHeaderParams copies
        // at the end of its header; until this runs those bytes are 0.
        byte[] sumArray = ByteUtil.intToByte(sum, LOG_SUM_LENGTH);
        System.arraycopy(sumArray, 0, mLogSizeSum, 0, LOG_SUM_LENGTH);
    }

    /**
     * 类功能描述说明：
     * 公共头信息的前5组数据,提取公共方法.
     *
     * @param paramsArray
     * @return pos
     */
    int  getPartialHeaderParams(byte[] paramsArray) {
        // Writes the prefix shared by both headers (protocol version, 16-byte app key, data
        // category, rules version, 8-byte IMEI), 27 bytes in all, and returns 27 as the next write
        // position; the caller must set mDataCategory first and pass at least 27 bytes.
        int localPos = 0;

        paramsArray[localPos] = mDataFormatProtocolVerNum;
        localPos += PROTOCAL_VER_LENGTH;
        System.arraycopy(mAppKey, 0, paramsArray, localPos, APP_KEY_LENGTH);
        localPos += APP_KEY_LENGTH;
        paramsArray[localPos] = mDataCategory;
        localPos += DATA_CATEGORY_LENGTH;
        paramsArray[localPos] = mCfgVerNum;
        localPos += PROTOCAL_CFG_VER_LENGTH;
        System.arraycopy(mUnEncryptIMEI, 0, paramsArray, localPos, IMEI_LENGTH);
        localPos += IMEI_LENGTH;
        return localPos;
    }

    /**
     * 生成业务数据的头信息.
     */
    public byte[] getEventDataHeaderParams() {
        // Category 2 marks the event-data header and must be set before getPartialHeaderParams
        // copies it, since both headers share this field.
        mDataCategory = 2;
        int localPos = 0;
        // No field is refreshed here: the version name and network mode come from an earlier
        // dataInit or their own getters, and the log size from setStatisticsDataSum.
        int  sum = getEventDataHeaderSizeSum();
        byte[] paramsArray = new byte[sum];
        LogUtils.logd(TAG, LogUtils.getMethodName() + "sum = " + sum);

        localPos = getPartialHeaderParams(paramsArray);
        paramsArray[localPos] = mAppVersionNameLength;
        localPos += APP_VERSION_LENGTH;
        System.arraycopy(mAppVersionName, 0, paramsArray, localPos, mAppVersionNameLength);
        localPos += mAppVersionNameLength;
        System.arraycopy(mNetworkingMode, 0, paramsArray, localPos, NETWORKING_MODE_LENGTH);
        localPos += NETWORKING_MODE_LENGTH;
        System.arraycopy(mLogSizeSum, 0, paramsArray, localPos, LOG_SUM_LENGTH);
        localPos += LOG_SUM_LENGTH;

        return paramsArray;
    }

    /**
     * 生成公共头信息.
     * 方法没有同步关键字,不允许在两个或者以上线程中同时调用.
     */
    public byte[] getPublicHeaderParams() {
        byte[] params;
        // dataInit must come before getPublicInfoSizeSum, because the array size depends on the
        // variable-length fields it has just read.
        dataInit();//初始化数据

        int localPos = 0; // 存放byte数组的变量
        // Set after dataInit and before the prefix is written, because the event-data header
        // writes 2 into the same field.
        mDataCategory = 1;
        int     sum = getPublicInfoSizeSum();
        params = new byte[sum];

        LogUtils.logd(TAG, LogUtils.getMethodName() + "sum = " + sum);

        localPos = getPartialHeaderParams(params);
        // After the 27-byte prefix, each variable field is a one-byte length followed by that many
        // bytes, and localPos advances by exactly what was written.
        params[localPos] = mModelLength;
        localPos += MODEL_LENGTH_BYTE;
        System.arraycopy(mModel, 0, params, localPos, mModelLength);
        localPos += mModelLength;
        params[localPos] = mSystemVersionLength;
        localPos += SYSTEN_VERSION_LENGTH;
        System.arraycopy(mSystemVersion, 0, params, localPos, mSystemVersionLength);
        localPos += mSystemVersionLength;
        params[localPos] = mRomVersionLength;
        localPos += ROM_VERSION_LENGTH;
        System.arraycopy(mRomVersion, 0, params, localPos, mRomVersionLength);
        localPos += mRomVersionLength;

        // Only the 8 account bytes go into this header; mLoginState is not written here.
        System.arraycopy(mAccountNumber, 0, params, localPos, ACCOUNT_NEMBER_LENGTH);
        localPos += ACCOUNT_NEMBER_LENGTH;
        System.arraycopy(mOperatorsA, 0, params, localPos, OPERATORS_LENGTH);
        localPos += OPERATORS_LENGTH;
        System.arraycopy(mOperatorsB, 0, params, localPos, OPERATORS_LENGTH);
        localPos += OPERATORS_LENGTH;
        params[localPos] = mChannelIdLength;
        localPos += CHANNEL_ID_LENGTH;
        System.arraycopy(mChannelId, 0, params, localPos, mChannelIdLength);
        localPos += mChannelIdLength;
        params[localPos] = mSdkVersionLength;
        localPos += SDK_VERSION_LENGTH;
        System.arraycopy(mSdkVersion, 0, params, localPos, mSdkVersionLength);
        localPos += mSdkVersionLength;
        // Width precedes height, 2 bytes each, followed by the one-byte phone type as the last
        // byte.
        System.arraycopy(mResolutionWidth, 0, params, localPos, RESOLUTION_WIDTH_LENGTH);
        localPos += RESOLUTION_WIDTH_LENGTH;
        System.arraycopy(mResolutionHeight, 0, params, localPos, RESOLUTION_HEIGHT_LENGTH);
        localPos += RESOLUTION_HEIGHT_LENGTH;
        params[localPos] = mPhoneType;
        localPos += PHONE_TYPE_LENGTH;

        return params;
    }

    /**
     * 所有公共头信息的初始化.
     */
    private void dataInit() {
        // Each call fills only its own fields, so their order does not change the output; all must
        // finish before the size is computed, and a failed account lookup leaves the account bytes
        // zeroed.
        getCfgVerNum();// 获取统计策略版本号
        getAppKey();// 获取AppKey
        getIMEINumber();   //获取IMEI号
        getModel();   //获取型号和手机品牌
        getSystemVersion();   //获取操作系统
        getRomVersion();   //获取ROM版本
        getAccountStatus(); // 读取帐号信息;
        getOperators();   //获取运营商信息
        getChannelId();   //获取ChannelId
        getVersionNameAndLength();   //获取版本名
        getNetworkingMode();   //获取网络类型
        getResolution();   //获取分辨率
        getPhoneType();     //获取手机类型
    }

    /**
     * 提取运营商名字的方法.
     *
     * @param mccmnc
     * @return String
     */
    private String getOperatorName(final String mccmnc) {
        // A null or empty code as judged by Utils.isStringNull, and any code outside the listed
        // ones, maps to "**"; every result has two characters, matching OPERATORS_LENGTH.
        if (Utils.isStringNull(mccmnc)) {
            return "**";
        } else if (mccmnc.equals("46000") || mccmnc.equals("46002") || mccmnc.equals("46007")) {
            return "CM";//移动
        } else if (mccmnc.equals("46001") || mccmnc.equals("46006")) {
            return "CU";//联通
        } else if (mccmnc.equals("46003") || mccmnc.equals("46005")) {
            return "CT";//电信
        } else if (mccmnc.equals("46020")) {
            return "TT";//铁通
        } else {
            return "**";
        }

    }

}
