/*
 * Background job that asks the statistics server for a new sync configuration and reports back
 * through a Handler. runTask posts to a URL carrying the stored configuration version, an app key
 * and the device IMEI. On HTTP 200 the body goes through ParseSyncCfgManager, and the resulting
 * CfgObject is attached to the message. The message starts with what 205 and is switched to 206
 * only after a successful parse, so the handler can tell success from failure by its what value.
 */
package com.zaltavia.statistics.job;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zaltavia.statistics.cfg.CfgObject;
import com.zaltavia.statistics.cfg.ParseSyncCfgManager;
import com.zaltavia.statistics.exception.ErrorAppKeyException;
import com.zaltavia.statistics.util.HttpClientUtils;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.PackageInfoUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class RequestSynCfgJob extends Job {

    private static final String TAG = "RequestSynCfgJob";
    private Context mContext;
    private Handler mHandler;
    private Message mMessage;
    private AndroidHttpClient mDefaultHttpClient;
    private HttpPost mHttpRequest;

    public RequestSynCfgJob(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mDefaultHttpClient = HttpClientUtils.getAndroidHttpClient();
        // Obtained in the constructor, so the message exists even if the request fails before any
        // response arrives.
        mMessage = handler.obtainMessage(205);
    }

    @Override
    public void runTask() {
        HttpResponse httpResponse;
        try {
            String urlString = getUrlString();
            mHttpRequest = new HttpPost(urlString);
            httpResponse = mDefaultHttpClient.execute(mHttpRequest);

            handleHttpHttpResponse(httpResponse);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent outside the try, so a failed request still reports back, carrying what 205 and no
        // obj.
        mHandler.sendMessage(mMessage);
    }

    private void handleHttpHttpResponse(HttpResponse httpResponse) throws Exception {

        int code = httpResponse.getStatusLine().getStatusCode();

        LogUtils.logd(TAG, LogUtils.getMethodName() + "http code = " + code);

        if (isRightHttpStatusCode(code)) {
            HttpEntity entity = httpResponse.getEntity();
            parseResultToCfg(entity);
        }
    }

    private void parseResultToCfg(HttpEntity entity) throws Exception {


        InputStream inputStream = entity.getContent();

        CfgObject cfgObject = ParseSyncCfgManager.parseCfgDataFromStream(inputStream);

        LogUtils.logd(TAG, LogUtils.getMethodName() + " new rules = " + cfgObject.toString());

        // obj and what are set together, and only after parsing succeeds; a parse exception leaves
        // the message as it was created.
        mMessage.obj = cfgObject;
        mMessage.what = 206;
    }

    private boolean isRightHttpStatusCode(int httpStatusCode) {
        // Only 200 counts; any other status, including other 2xx codes, leaves the message marked
        // as a failure.
        return httpStatusCode == HttpStatus.SC_OK;
    }

    private String getUrlString() {
        StringBuffer urlStringBuffer = new StringBuffer();

        urlStringBuffer.append(getHostUrl());

        // If the app-ID lookup throws, the request goes out with an empty appkey parameter.
        String appkey = "";
        try {
            appkey = PackageInfoUtils.getAppID(mContext);
        } catch (ErrorAppKeyException e) {
            e.printStackTrace();
        }

        String imei = Utils.getImei();

        urlStringBuffer.append("?v=" + getCfgVerNum(mContext));
        urlStringBuffer.append("&vno=5");
        urlStringBuffer.append("&appkey=" + appkey);
        urlStringBuffer.append("&imei=" + imei);
        
        return urlStringBuffer.toString();
    }

    private String getHostUrl() {
        
        return Utils.isTestEnvironment() ? "https://test1.statshost.example/stats/sysncfg"
                : "https://stats.statshost.example/stats/sysncfg";
    }

    @Override
    protected void releaseResource() {
        mContext = null;
        mHandler = null;
        mMessage = null;

        HttpClientUtils.disconnectHttpMethod(mHttpRequest);
        HttpClientUtils.close(mDefaultHttpClient);

        mDefaultHttpClient = null;
        mHttpRequest = null;
    }

    private int getCfgVerNum(Context context) {
        // Falls back to version 1 when no configuration version has been stored.
        int vernumber = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("cfg_ver_num", 1);
        return vernumber;
    }
}
