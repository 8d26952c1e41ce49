/*
 * Plain mutable holder with an int getter and setter per rule; nothing is checked or defaulted, so
 * every field stays 0 until its setter runs. mbMaxStore alone has no getter and is read back only
 * through toString.
 */
package com.zaltavia.statistics.cfg;

/**
 * The statistics rules sent by the server, as ParseSyncCfgManager reads them.
 */
public class CfgObject {
    private int mVersionNum;
    /**
     * The pairs are stored as given; the class does not check that a minimum is at most its
     * maximum.
     */
    private int mMinWifiUploadSize;
    private int mMaxWifiUploadSize;
    private int mMinGprsUploadSize;
    private int mMaxGprsUploadSize;
    private int mMbMaxStore;
    private int mMaxTableNumber;
    private int mAppEventCountWhenCheckUpload;
    private int mEnableStatisticsActivity;

    public int getVersionNum() {
        return mVersionNum;
    }

    public void setVersionNum(int versionNum) {
        mVersionNum = versionNum;
    }

    public int getMinWifiUploadSize() {
        return mMinWifiUploadSize;
    }

    public void setMinWifiUploadSize(int minWifiUploadSize) {
        mMinWifiUploadSize = minWifiUploadSize;
    }

    public int getMaxWifiUploadSize() {
        return mMaxWifiUploadSize;
    }

    public void setMaxWifiUploadSize(int maxWifiUploadSize) {
        mMaxWifiUploadSize = maxWifiUploadSize;
    }

    public int getMinGprsUploadSize() {
        return mMinGprsUploadSize;
    }

    public void setMinGprsUploadSize(int minGprsUploadSize) {
        mMinGprsUploadSize = minGprsUploadSize;
    }

    public int getMaxGprsUploadSize() {
        return mMaxGprsUploadSize;
    }

    public void setMaxGprsUploadSize(int maxGprsUploadSize) {
        mMaxGprsUploadSize = maxGprsUploadSize;
    }

    public void setMbMaxStore(int mbMaxStore) {
        mMbMaxStore = mbMaxStore;
    }

    public int getMaxTableNumber() {
        return mMaxTableNumber;
    }

    public void setMaxTableNumber(int maxTableNumber) {
        mMaxTableNumber = maxTableNumber;
    }

    public int getAppEventCountWhenCheckUpload() {
        return mAppEventCountWhenCheckUpload;
    }

    public void setAppEventCountWhenCheckUpload(int appEventCountWhenCheckUpload) {
        mAppEventCountWhenCheckUpload = appEventCountWhenCheckUpload;
    }

    public int getEnableStatisticsActivity() {
        return mEnableStatisticsActivity;
    }

    public void setEnableStatisticsActivity(int enableStatisticsActivity) {
        mEnableStatisticsActivity = enableStatisticsActivity;
    }

    @Override
    public String toString() {
        // Builds one line of name:value pairs joined by commas with a space at each end, such as "
        // versionNum:3,minWifiUploadSize:0,... " for a fresh object with only the version set.
        StringBuffer sb = new StringBuffer();
        sb.append(" ");
        sb.append("versionNum:" + mVersionNum);
        sb.append(",minWifiUploadSize:" + mMinWifiUploadSize);
        sb.append(",maxWifiUploadSize:" + mMaxWifiUploadSize);
        sb.append(",minGprsUploadSize:" + mMinGprsUploadSize);
        sb.append(",maxGprsUploadSize:" + mMaxGprsUploadSize);
        sb.append(",mbMaxStore:" + mMbMaxStore);
        sb.append(",maxTableNumber:" + mMaxTableNumber);
        sb.append(",appEventCountWhenCheckUpload:" + mAppEventCountWhenCheckUpload);
        sb.append(",enableStatisticsActivity:" + mEnableStatisticsActivity);
        sb.append(" ");
        return sb.toString();
    }
}
