package com.cn.melrovik;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
