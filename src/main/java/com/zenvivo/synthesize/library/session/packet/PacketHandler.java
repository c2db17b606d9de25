/*
 * Decodes one framed reply from the synthesis server: header byte 0 picks the packet kind, and the
 * body is copied out of the receive buffer. Token replies update AuthState and the token listener.
 * Audio replies are JSON whose base64 "data" field is decoded and passed with its "order" to the
 * data listener. Error replies are mapped to SDK error codes. Any result that ends up with a
 * message is then posted to SdkInitializer.mainHandler, after any direct listener call. Only
 * session id 0 produces data-listener callbacks or posts, and either listener may be null, which
 * silently skips its calls.
 */
package com.zenvivo.synthesize.library.session.packet;

import android.os.Message;
import android.util.Base64;

import com.zenvivo.synthesize.library.SdkInitializer;
import com.zenvivo.synthesize.library.callback.DataListener;
import com.zenvivo.synthesize.library.callback.TokenListener;
import com.zenvivo.synthesize.library.model.SynthesisResult;
import com.zenvivo.synthesize.library.api.SynthesizeApi;
import com.zenvivo.synthesize.library.session.auth.AuthState;
import com.zenvivo.synthesize.library.speech.Logger;
import com.zenvivo.synthesize.library.speech.TextSplitter;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解码服务器返回的数据
 */
public class PacketHandler {

    /**
     * 令牌状态监听
     */
    private TokenListener tokenListener;

    /**
     * 数据事件监听
     */
    private DataListener dataListener;

    /**
     * 解析数据
     */
    public void handlePacket(byte[] headBuffer, byte[] buffer, int offset, int length, int sessionId) {
        //headBuffer或buffer为空时不进行下面的操作
        if (headBuffer == null || buffer == null){
            return;
        }
        // Copies exactly length bytes from offset. A negative length, or offset plus length past
        // the buffer end, throws out of this method.
        byte[] dataPackage = new byte[length];
        System.arraycopy(buffer, offset, dataPackage, 0, length);

        Logger.debug("headBuffer[PackageConstants.HEAD_TYPE_INDEX] -> " + headBuffer[0]);


        // Kinds 41, 43 and 44 keep this instance unchanged, so whether they post anything depends
        // on its message being null.
        SynthesisResult synthesisResult = new SynthesisResult();


        Logger.debug("dataPackage -> " + Arrays.toString(dataPackage));

        // Kinds are 40 token status, 41 audio data, and 42 error with its code in header byte 1.
        // Kinds 43 and 44 close a session. Any other value is reported as an error that carries
        // the raw kind.
        switch (headBuffer[0]) {
            //令牌状态
            case 40:

                Logger.debug("HEAD_TYPE_CODE_40 dataPackage -> " + Arrays.toString(dataPackage));

                synthesisResult = handleTokenPacket(dataPackage, sessionId);
                break;
            //返回数据
            case 41:
                handleDataPacket(dataPackage, sessionId);
                break;

            //返回异常
            case 42:

                // Bytes are signed, so an exception code above 127 arrives negative and falls to
                // the default -2199 mapping.
                byte exceptionCode = headBuffer[1];

                synthesisResult = buildErrorResult(exceptionCode, sessionId);

                // Code -2307 comes from exception 58, a model-loading error. It is kept from the
                // data listener but still reaches postResult below.
                if (synthesisResult.getCode() == -2307) {
                    Logger.debug("耐心等待模型加载吧");
                } else {
                    notifyResult(sessionId, synthesisResult);
                }

                break;

            case 43:

                Logger.debug("HEAD_TYPE_CODE_43 dataPackage -> " + Arrays.toString(dataPackage));

                // Both 43 and 44 close session 0, whatever sessionId this packet arrived on.
                SynthesizeApi.closeSession(0);
                break;
            case 44:
                Logger.debug("HEAD_TYPE_CODE_44 dataPackage -> " + Arrays.toString(dataPackage));

                SynthesizeApi.closeSession(0);
                break;
            //未知异常
            default:
                // For an unknown kind, a result with only its message set is both reported to the
                // listener and posted.
                synthesisResult.setMessage("headBuffer[PackageConstants.HEAD_ATTR_INDEX] = " + headBuffer[0]);
                notifyResult(sessionId, synthesisResult);
                break;
        }

        // Runs for every kind, so token and error results reach the main handler in addition to
        // any direct listener call.
        postResult(sessionId, synthesisResult);
    }

    /**
     * Reads a one-byte token status. 1 grants the token, giving code 1001 and authorized true. 2
     * means the user is queued and 0 means the permission check failed; both give code -2101 and
     * authorized false. The listener gets 2 and -2101 respectively. Any other byte, or a body that
     * is not exactly one byte long, returns a fresh result and leaves AuthState and the listener
     * untouched.
     */
    private SynthesisResult handleTokenPacket(byte[] data, int sessionId) {
        SynthesisResult synthesisResult = new SynthesisResult();
        if (data.length == 1) {
            if (data[0] == 2) {
                synthesisResult.setCode(-2101);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--用户处于排队状态");
                AuthState.setAuthorized(false);

                if (tokenListener != null) {
                    tokenListener.onTokenFailed(2);
                }
            } else if (data[0] == 1) {
                synthesisResult.setCode(1001);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--用户获得解码令牌");
                AuthState.setAuthorized(true);

                if (tokenListener != null) {
                    Logger.debug("getTokenListener.onTokenSuccess(PackageConstants.GET_TOKEN_SUCCESS);");
                    tokenListener.onTokenSuccess(1);
                }
            } else if (data[0] == 0) {
                synthesisResult.setCode(-2101);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--权限校验未通过");
                AuthState.setAuthorized(false);

                if (tokenListener != null) {
                    tokenListener.onTokenFailed(-2101);
                }
            }
        }

        return synthesisResult;
    }

    /**
     * 处理合成的音频数据
     */
    private void handleDataPacket(byte[] dataPackage, int sessionId) {
        // Other session ids drop the audio without any report. The body is parsed as JSON once per
        // field lookup, so up to three times.
        if (sessionId == 0) {

            Logger.info("语音合成，order：" + getJsonField(dataPackage, "order"));

            String dataStr = getJsonField(dataPackage, "data");
            // Malformed base64 makes Base64.decode throw IllegalArgumentException here, outside
            // the try below, so it propagates out of handlePacket.
            byte[] audioData = Base64.decode(dataStr, Base64.DEFAULT);
            if (dataListener != null) {
                try {
                    // A missing or non-numeric "order" makes parseInt throw, and so does any
                    // exception from onAudioData. The catch then reports -1, which
                    // buildErrorResult turns into -2199 through its default branch.
                    int order = Integer.parseInt(getJsonField(dataPackage, "order"));

                    dataListener.onAudioData(audioData, order);
                } catch (Exception e) {
                    e.printStackTrace();

                    notifyResult(sessionId, buildErrorResult(-1, sessionId));
                }
            }
        }
    }


    /**
     * 异常对应错误码
     */
    private SynthesisResult buildErrorResult(int exceptionCode, int sessionId) {

        SynthesisResult synthesisResult = new SynthesisResult();
        Logger.debug("exceptionCode = " + exceptionCode);
        // Codes 50 to 60 map to SDK codes, several of them sharing -2305, and each message is
        // prefixed with the session's type name. For example, 52 gives -2105 "server busy", while
        // 61 or -1 give -2199.
        switch (exceptionCode) {
            case 50:
                synthesisResult.setCode(-2102);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--申请令牌失败");
                break;
            case 51:
                synthesisResult.setCode(-2104);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--未申请令牌的非法操作");
                break;
            case 52:
                synthesisResult.setCode(-2105);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--服务器忙");
                break;
            case 53:
                synthesisResult.setCode(-2304);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--发送请求失败");
                break;
            case 54:
                synthesisResult.setCode(-2305);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--语音合成失败");
                break;
            case 55:
                synthesisResult.setCode(-2305);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--证书过期");
                break;
            case 56:
                synthesisResult.setCode(-2305);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--令牌超时被回收");
                break;
            case 57:
                synthesisResult.setCode(-2305);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--模型名称为空");
                break;
            case 58:
                synthesisResult.setCode(-2307);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--加载模型异常");
                break;
            case 59:
                synthesisResult.setCode(-2305);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--加载模型为空");
                break;
            case 60:
                synthesisResult.setCode(-2107);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--模型已经被删除");
                break;
            default:
                synthesisResult.setCode(-2199);
                synthesisResult.setMessage(TextSplitter.getTypeName(sessionId) + "--其他异常");
                break;
        }

        return synthesisResult;
    }

    /**
     * 如果监听不为空，才进行通知，否则不进行通知
     */
    private void notifyResult(int sessionId, SynthesisResult synthesisResult) {
        // Errors reach the data listener only for session 0 and only when one is set. postResult
        // may still deliver the same result separately.
        if (sessionId == 0) {
            if (dataListener != null) {
                dataListener.onError(synthesisResult.getCode(),
                        synthesisResult.getMessage());
            }
        }
    }

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * 传递结果
     */
    private void postResult(int sessionId, SynthesisResult synthesisResult) {

        //如果消息不为空才去调用,否则不调用
        if (synthesisResult.getMessage() != null) {
            // The result travels as message.obj with what 0. The Message is taken from the pool
            // but sent only for session 0.
            Message message = Message.obtain();
            message.obj = synthesisResult;


            if (sessionId == 0) {
                message.what = 0;
                SdkInitializer.mainHandler.sendMessage(message);
            }
        }
    }

    /**
     * 获取json中对应字段名称的数据
     */
    private String getJsonField(byte[] dataPackage, String name) {
        String result = "";
        try {
            // Parses the whole body with the platform default charset. A parse failure or missing
            // field is printed, and the empty initial value is returned instead.
            JSONObject jsonObject = new JSONObject(new String(dataPackage));
            result = jsonObject.getString(name);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }
}
