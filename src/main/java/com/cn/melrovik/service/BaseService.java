package com.cn.melrovik.service;

import android.app.Service;

/**
 * Parent of the app's services.
 */
public abstract class BaseService extends Service {
}
