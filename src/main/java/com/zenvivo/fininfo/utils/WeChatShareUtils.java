package com.zenvivo.fininfo.utils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenvivo.fininfo.MyApplication;
import com.zenvivo.fininfo.R;

/**
 * Shares a web link through the WeChat app (WeChat OpenSDK), to a chat or to the moments
 * timeline. Nothing is sent when WeChat is not installed.
 */
public class WeChatShareUtils {

    /** The app's id at the WeChat open platform. */
    public static String wxAppId = "YOUR_WECHAT_APP_ID";

    public static void shareToSession(String url) {
        share(url, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToTimeline(String url) {
        share(url, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void share(String url, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(MyApplication.getInstance(), wxAppId, true);
        api.registerApp(wxAppId);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = MyApplication.getInstance().getString(R.string.app_name);
        message.description = url;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        HxLog.info("wechat share " + scene + " sent=" + api.sendReq(req));
    }
}
