/*
 * Sends the app's version-related HTTP requests and caches update state for other code to read.
 * Each request method builds a VersionInfoRequest proxy, enqueues the call asynchronously and
 * passes the reply to the caller's Callback. None of them writes the cached fields; callers fill
 * those through the setters. getVersionInfo builds its own Retrofit on a different base URL, while
 * the other three share the Retrofit built with the instance.
 */
package com.zenvivo.fininfo.update;

import com.zenvivo.fininfo.model.entities.ForceVersionInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.network.ApiFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class VersionInfoUtil {

    /**
     * Created eagerly at class load, so getInstance needs no locking and every caller shares the
     * same cached update state.
     */
    private static VersionInfoUtil sInstance = new VersionInfoUtil();
    /**
     * Shared client for the version.json and QR-code endpoints; Gson parses the responses and
     * callbacks run on ApiFactory.MAIN_THREAD.
     */
    private        Retrofit        retrofit  = new Retrofit.Builder()
            .baseUrl("http://version.example:10020/version/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(ApiFactory.getHttpClient())
            .callbackExecutor(ApiFactory.MAIN_THREAD)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build();
    private boolean mHasUpdate;
    //Android下载的apk的地址
    private String  mDownLoadUrl;
    private String  mVersionStr;
    private String  mAndroidQrImgUrl;
    private String  miOSQrImgUrl;

    private VersionInfoUtil() {
    }

    public static VersionInfoUtil getInstance() {
        return sInstance;
    }

    public void getVersionInfo(Callback<ResponseEntity<VersionInfoResult>> callback) {
        // Built on each call because this endpoint sits under another base URL; it has no RxJava
        // adapter, which the Call return type does not need.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://update.example/outHttp/")
                .client(ApiFactory.getHttpClient())
                .callbackExecutor(ApiFactory.MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofit.create(VersionInfoRequest.class)
                .getVersionInfo()
                .enqueue(callback);
    }

    public void getForceUpdateInfo(Callback<ForceVersionInfo> callback) {
        retrofit.create(VersionInfoRequest.class)
                .getForceUpdateInfo()
                .enqueue(callback);
    }

    /**
     * Differs from startDowniOSQrImg only in the platformType query value it sends: "0" here and
     * "1" there.
     */
    public void startDownAndroidQrImg(Callback<ResponseEntity<VersionInfoResult>> callback) {
        retrofit.create(VersionInfoRequest.class)
                .downloadQrImg("0")
                .enqueue(callback);
    }

    public void startDowniOSQrImg(Callback<ResponseEntity<VersionInfoResult>> callback) {
        retrofit.create(VersionInfoRequest.class)
                .downloadQrImg("1")
                .enqueue(callback);
    }

    public boolean isHasUpdate() {
        return mHasUpdate;
    }

    public void setHasUpdate(boolean mHasUpdate) {
        this.mHasUpdate = mHasUpdate;
    }

    public String getDownLoadUrl() {
        return mDownLoadUrl;
    }

    public void setDownLoadUrl(String mDownLoadUrl) {
        this.mDownLoadUrl = mDownLoadUrl;
    }

    public String getVersionStr() {
        return mVersionStr;
    }

    public void setVersionStr(String mVersionStr) {
        this.mVersionStr = mVersionStr;
    }

    public String getAndroidQrImgUrl() {
        return mAndroidQrImgUrl;
    }

    public void setAndroidQrImgUrl(String mAndroidQrImgUrl) {
        this.mAndroidQrImgUrl = mAndroidQrImgUrl;
    }

    public String getiOSQrImgUrl() {
        return miOSQrImgUrl;
    }

    public void setiOSQrImgUrl(String miOSQrImgUrl) {
        this.miOSQrImgUrl = miOSQrImgUrl;
    }

    /**
     * Paths are relative and resolve against the base URL of the Retrofit that creates the proxy.
     * getVersionInfo's path joins the URL built in getVersionInfo, and the other two join the
     * shared one.
     */
    public interface VersionInfoRequest {
        @GET("checkMaxVersion.do?platformType=0&produceType=1")
        Call<ResponseEntity<VersionInfoResult>> getVersionInfo();

        @GET("version.json")
        Call<ForceVersionInfo> getForceUpdateInfo();

        @GET("getQRCodeImgByType.do")
        Call<ResponseEntity<VersionInfoResult>> downloadQrImg(@Query("platformType") String platformType);
    }
}
