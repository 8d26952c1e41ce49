package com.zaltavia.statistics.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public static boolean isSdcardNotMounted() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    public static String getExternalStorageDirectoryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}
