/*
 * Turns packets from the recognition server into callbacks and ErrorInfo values. The first header
 * byte selects the handler. Auth replies update the shared SessionState authorized flag and notify
 * the status listener. Answers go to the result listener. Server exceptions are mapped to error
 * codes and reported through onError. After the switch, each packet's ErrorInfo goes to
 * sendResultMessage, which posts it to SdkInitializer.mainHandler only for connection type 0 and
 * only if a message was set. Both listeners are set through setters, may stay null, and are
 * checked before each use.
 */
package com.zenvivo.recognize.library.session.callback;

import android.os.Message;

import com.zenvivo.recognize.library.SdkInitializer;
import com.zenvivo.recognize.library.callback.RecognizeCallback;
import com.zenvivo.recognize.library.callback.StatusListener;
import com.zenvivo.recognize.library.result.ErrorInfo;
import com.zenvivo.recognize.library.result.RecognizeResult;
import com.zenvivo.recognize.library.session.state.SessionState;
import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理来自服务器的响应
 */
public class ResponseDispatcher {

    /**
     * Told of auth outcomes: onStatus(1) when a token is granted, onFinish(2) when queued, and
     * onFinish(-2101) when rejected.
     */
    private StatusListener statusListener;

    /**
     * Gets partial answers, final results and error codes, but only for connection type 0.
     */
    private RecognizeCallback resultListener;

    /**
     * The body is length bytes of dataBuffer from offset. Null buffers drop the packet and no
     * listener is told.
     */
    public void onPacketReceived(byte[] headBuffer, byte[] dataBuffer, int offset, int length, int connectionType) {
        if (headBuffer == null || dataBuffer == null) {
            return;
        }

        // Throws IndexOutOfBoundsException when offset + length runs past the end of dataBuffer.
        byte[] body = new byte[length];
        System.arraycopy(dataBuffer, offset, body, 0, length);
        // A zero-length headBuffer throws ArrayIndexOutOfBoundsException here, before any
        // dispatch.
        Logger.error("headBuffer[PackageConstants.HEAD_TYPE_INDEX] -> " + headBuffer[0]);

        ErrorInfo errorInfo = new ErrorInfo();
        // 头部第一个字节为包类型
        switch (headBuffer[0]) {
            // 40 is an auth reply, 41 the final result, 42 a partial result, 43 a server
            // exception. Other types are ignored.
            case 40:
                // An auth code other than 0, 1 or 2 returns an ErrorInfo with nothing set.
                errorInfo = parseAuthResponse(body, connectionType);
                break;
            case 41:
                // 服务器向客户端返回语音识别结果
                handleAnswer(body, connectionType, false);
                break;
            case 42:
                handleAnswer(body, connectionType, true);
                break;
            case 43:
                // The exception code is the second header byte, so headBuffer needs at least two
                // bytes. Java bytes are signed: a header byte of 0x80 arrives as -128 and falls to
                // the default -2199.
                int exceptionCode = headBuffer[1];
                errorInfo = buildExceptionResult(exceptionCode, connectionType);
                notifyResult(connectionType, errorInfo);
                break;
            default:
                break;
        }

        sendResultMessage(connectionType, errorInfo);
    }


    private ErrorInfo parseAuthResponse(byte[] resultBuffer, int connectionType) {
        ErrorInfo errorInfo = new ErrorInfo();
        // getIntField returns 0 on any parse failure. A malformed reply such as "{}" is therefore
        // handled as auth == 0 and treated as a rejection with -2101.
        int auth = getIntField(resultBuffer, "code");

        if (auth == 2) {
            errorInfo.setCode(-2101);
            errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "用户处于排队状态");
            // The flag is updated before the listener check, so SessionState changes even when no
            // status listener is set.
            SessionState.setAuthorized(false);
            if (statusListener != null) {
                statusListener.onFinish(2);
            }
        } else if (auth == 1) {
            errorInfo.setCode(1001);
            errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "用户获得解码令牌");
            // Marks the session authorized on code 1, whether or not a listener is set.
            SessionState.setAuthorized(true);
            if (statusListener != null) {
                getIntField(resultBuffer, "tokenTime");
                statusListener.onStatus(1);
            }
        } else if (auth == 0) {
            errorInfo.setCode(-2101);
            errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "权限验证未通过");
            SessionState.setAuthorized(false);
            if (statusListener != null) {
                statusListener.onFinish(-2101);
            }
        }
        return errorInfo;
    }

    @SuppressWarnings("all")
    private int getIntField(byte[] resultBuffer, String field) {
        int code = 0;
        try {
            JSONObject result = new JSONObject(new String(resultBuffer));
            code = Integer.parseInt(result.getString(field));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return code;
    }

    @SuppressWarnings("all")
    private String getStringField(byte[] resultBuffer, String field) {
        String code = "";
        try {
            JSONObject result = new JSONObject(new String(resultBuffer));
            code = result.getString(field);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Only connection type 0 is delivered; other types are dropped. The final result carries the
     * sex field with the answer, while a partial one passes only the answer text. getStringField
     * swallows its own errors, so onError here fires only when a callback or RecognizeResult
     * throws.
     */
    private void handleAnswer(byte[] buffer, int connectionType, boolean isPartial) {
        if (connectionType == 0) {
            try {
                String result = getStringField(buffer, "answer");
                if (resultListener != null) {
                    if (isPartial) {
                        resultListener.onPartialResult(result);
                    } else {
                        // The sex field is read only for final results; partial results skip it.
                        String sex = getStringField(buffer, "sex");
                        RecognizeResult recognizeResult = new RecognizeResult(sex, result);
                        resultListener.onRecognized(recognizeResult);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (resultListener != null) {
                    resultListener.onError(-2103, "数据解析失败");
                }
            }
        }
    }

    /**
     * Maps server exception codes 50 through 56 to -2102, -2104, -2105, -2203, -2204, -2205 and
     * -2206 in that order. Any other code, including negative ones from signed bytes, gives -2199.
     * Each message is prefixed with the connection type's name and "--".
     */
    private ErrorInfo buildExceptionResult(int exceptionCode, int connectionType) {
        ErrorInfo errorInfo = new ErrorInfo();
        Logger.error("exceptionCode -> " + exceptionCode);
        switch (exceptionCode) {
            case 50:
                errorInfo.setCode(-2102);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "申请令牌失败");
                break;
            case 51:
                errorInfo.setCode(-2104);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "未申请令牌的非法操作");
                break;
            case 52:
                errorInfo.setCode(-2105);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "服务器忙");
                break;
            case 53:
                errorInfo.setCode(-2203);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "语音数据包异常");
                break;
            case 54:
                errorInfo.setCode(-2204);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "语音数据结束包异常");
                break;
            case 55:
                errorInfo.setCode(-2205);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "语音识别结果异常");
                break;
            case 56:
                errorInfo.setCode(-2206);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "语音识别失败");
                break;
            default:
                errorInfo.setCode(-2199);
                errorInfo.setMessage(NetworkUtils.getTypeName(connectionType) + "--" + "其他异常");
                break;
        }
        return errorInfo;
    }

    /**
     * Only connection type 0 reaches the result listener; errors on other types are posted nowhere
     * from here.
     */
    private void notifyResult(int connectionType, ErrorInfo errorInfo) {
        if (connectionType == 0) {
            if (resultListener != null) {
                resultListener.onError(errorInfo.getCode(), errorInfo.getMessage());
            }
        }
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    public void setResultListener(RecognizeCallback listener) {
        this.resultListener = listener;
    }

    /**
     * Uses a pooled Message with what 0 and the ErrorInfo as obj. An ErrorInfo with a null message
     * is never posted, nor is one for a non-zero connection type.
     */
    private void sendResultMessage(int connectionType, ErrorInfo errorInfo) {
        if (errorInfo.getMessage() != null) {
            Message msg = Message.obtain();
            msg.obj = errorInfo;
            if (connectionType == 0) {
                msg.what = 0;
                SdkInitializer.mainHandler.sendMessage(msg);
            }
        }
    }


}
