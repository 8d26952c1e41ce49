/*
 * Builds an HTTP POST whose body is the byte array DataManager.prepareData returns, sends it on
 * the pool thread to the production or test upload URL, and reads the response's "status" header
 * to choose the message code. runTask does the work in one pass: getHostUrl, then createHttpPost,
 * then execute, then handleHttpResponse. The shared mMessage starts as code 203 and is sent to the
 * handler after the attempt even when an Exception was caught, so the handler always learns the
 * outcome. releaseResource disconnects the request, closes the client and drops every reference.
 */
package com.zaltavia.statistics.job;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;

import com.zaltavia.statistics.ZaltaViaAgent;
import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.util.HttpClientUtils;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

/**
 * @Description: 发送数据，并处理回应 
 */
public class SendDataJob extends Job {
    private static final String TAG = "SendDataJob";
    private DataManager mDataManager;
    /**
     * Client and request are kept as fields so releaseResource can disconnect and close them after
     * runTask.
     */
    private AndroidHttpClient mDefaultHttpClient;
    private HttpPost mHttpRequest;
    private Handler mHandler;
    private Message mMessage;

    public SendDataJob(DataManager dataManager, Handler handler) {
        this.mDataManager = dataManager;
        this.mHandler = handler;
        // The message is obtained up front with what = 203; only a 900 or 901 status header
        // changes it, so any other outcome reaches the handler as 203.
        this.mMessage = mHandler.obtainMessage(203);
        this.mDefaultHttpClient = HttpClientUtils.getAndroidHttpClient();
    }

    @Override
    protected void runTask() {
        try {
            String hostUrl = getHostUrl();
            createHttpPost(hostUrl);
            LogUtils.logi(ZaltaViaAgent.TAG, "send data to server");
            // The call is synchronous and blocks this pool thread until the response or an
            // IOException.
            HttpResponse httpResponse = mDefaultHttpClient.execute(mHttpRequest);
            handleHttpResponse(httpResponse);
        } catch (Exception e) {
            // Failures from the data check, the network call or header parsing all end here, so
            // the message below is still sent, with what still 203.
            e.printStackTrace();
        }
        mHandler.sendMessage(mMessage);
    }

    private void handleHttpResponse(HttpResponse httpResponse) throws Exception {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        LogUtils.logd(TAG, " status code = " + statusCode);
        // For a status code isRightHttpStatusCode rejects, the header is not read and what stays
        // 203.
        if (HttpClientUtils.isRightHttpStatusCode(statusCode)) {
            Header firstHeader = httpResponse.getFirstHeader("status");
            handleHttpExcuteResult(firstHeader);
        }
    }

    @Override
    protected void releaseResource() {
        mHandler = null;
        mDataManager = null;
        HttpClientUtils.disconnectHttpMethod(mHttpRequest);
        HttpClientUtils.close(mDefaultHttpClient);
        mDefaultHttpClient = null;
        mHttpRequest = null;
        mMessage = null;
    }

    private byte[] getData() {
        byte[] infos = mDataManager.prepareData();
        // Null or empty data throws here; runTask's catch absorbs it, no request is sent, and the
        // handler receives 203.
        if (infos == null || infos.length == 0) {
            throw new IllegalArgumentException("data is null");
        }
        LogUtils.logd(TAG, LogUtils.getMethodName() + " infos.length = " + infos.length);
        return infos;
    }

    private void createHttpPost(String hostUrl) {
        ByteArrayInputStream byteArrayEntity = null;
        try {
            byte[] infos = getData();
            mHttpRequest = new HttpPost(hostUrl);
            byteArrayEntity = new ByteArrayInputStream(infos);
            // The explicit length sets the entity's Content-Length to infos.length.
            HttpEntity he = new InputStreamEntity(byteArrayEntity, infos.length);
            mHttpRequest.setEntity(he);
        } finally {
            // Closing a ByteArrayInputStream has no effect, so the entity can still read the bytes
            // when execute sends them.
            Utils.closeIOStream(byteArrayEntity);
        }
    }

    /** 根据服务器返回的 status 头设置回调消息类型 */
    private void handleHttpExcuteResult(Header firstHeader) throws Exception {
        int resultCode;
        // A response without a "status" header is only logged and leaves what at 203.
        if (firstHeader == null) {
            LogUtils.loge(TAG, LogUtils.getMethodName() + "header is null");
        } else {
            resultCode = getResultCode(firstHeader);
            switch (resultCode) {
            // Header value 900 maps to 201 and 901 to 202; any other number leaves 203.
            case 900:
                mMessage.what = 201;
                LogUtils.logi(ZaltaViaAgent.TAG, "send data sucessful");
                break;
            case 901:
                mMessage.what = 202;
                LogUtils.logi(ZaltaViaAgent.TAG, "send data sucessful");
                break;
            default:
                break;
            }
        }
    }

    private int getResultCode(Header firstHeader) throws NumberFormatException {
        String statusCode = firstHeader.getValue();
        LogUtils.logd(TAG, LogUtils.getMethodName() + "firstHeader.getValue() = " + statusCode);
        // A non-numeric header value throws NumberFormatException, which propagates to runTask's
        // catch.
        return Integer.parseInt(statusCode);
    }

    private String getHostUrl() {
        String hostUrl = "https://stats.example/stats/uploadData?vno=5&c=2";
        // Both hosts take the same path and query, so only the host changes in a test environment.
        if (Utils.isTestEnvironment()) {
            hostUrl = "https://test1.stats.example/stats/uploadData?vno=5&c=2";
        }
        return hostUrl;
    }

}
