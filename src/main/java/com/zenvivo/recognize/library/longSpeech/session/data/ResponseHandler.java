/*
 * Decodes response packets and fans them out: the first header byte selects token, final-result,
 * partial-result or exception handling. Each handler may notify the answer or token listener,
 * update the shared TokenState flag and build a ResultMessage. onSessionData then posts any
 * message with text to SpeechClient's static handler. The answer listener and the handler are
 * reached only for session 0, while token responses update TokenState and the token listener for
 * any session id.
 */
package com.zenvivo.recognize.library.longSpeech.session.data;

import android.os.Message;

import com.zenvivo.recognize.library.longSpeech.SpeechClient;
import com.zenvivo.recognize.library.longSpeech.model.RecognizeResult;
import com.zenvivo.recognize.library.longSpeech.model.ResultMessage;
import com.zenvivo.recognize.library.longSpeech.listener.ResultListener;
import com.zenvivo.recognize.library.longSpeech.listener.StatusListener;
import com.zenvivo.recognize.library.longSpeech.session.auth.TokenState;
import com.zenvivo.recognize.library.longSpeech.util.JsonParser;
import com.zenvivo.recognize.library.longSpeech.util.Logger;
import com.zenvivo.recognize.library.longSpeech.util.NetworkUtil;

import java.util.Arrays;

public class ResponseHandler {

    private ResultListener answerListener;
    private StatusListener tokenListener;

    public void onSessionData(byte[] headBuffer, byte[] bodyBuffer, int actualBodyIndex, int bodyDataLength, int sessionId) {
        if (headBuffer == null || bodyBuffer == null) {
            return;
        }
        // Copies just the body so parsing works on an array of exactly bodyDataLength bytes from
        // index 0, independent of the caller's buffer, which may be reused for the next packet; an
        // offset or length past bodyBuffer makes arraycopy throw.
        final byte[] body = new byte[bodyDataLength];
        System.arraycopy(bodyBuffer, actualBodyIndex, body, 0, bodyDataLength);
        ResultMessage msg = new ResultMessage();
        Logger.logError("headBuffer[PackageConstants.HEAD_TYPE_INDEX]" + (headBuffer[0]));
        // Header byte 0 is the packet type; for 0x2b packets byte 1 carries the exception code.
        switch (headBuffer[0]) {
            case 0x28:
                // token 授权
                msg = handleTokenResponse(body, sessionId);
                break;
            case 0x29:
                // 最终结果
                handleAnswer(body, sessionId, false);
                break;
            case 0x2A:
                // 过程结果
                handleAnswer(body, sessionId, true);
                break;
            case 0x2b:
                // 异常包
                msg = buildExceptionResult(headBuffer[1], sessionId);
                notifyResult(sessionId, msg);
                break;
            default:
                Logger.logError("dealToken Arrays.toString -> " + Arrays.toString(body));
                break;
        }
        // Answer packets leave msg as the ResultMessage created above, so whether they post
        // anything depends on that object's default text.
        sendResultMessage(sessionId, msg);
    }

    /**
     * 处理 toke 的响应.
     *
     * @param body token响应包
     * @param connectionId Socket 连接类型
     */
    private ResultMessage handleTokenResponse(byte[] body, int connectionId) {
        ResultMessage msg = new ResultMessage();
        Logger.logError("dealToken -> " + new String(body));
        // Codes other than 0, 1 and 2 leave msg without text, so nothing is posted for them. Code
        // 1 marks the token valid, builds 1001 and passes the tokenTime field to onProgress(1,
        // tokenTime). Codes 2 (queued) and 0 (denied) both give -2101 but call onStatus with 2 and
        // -2101 respectively.
        int code = JsonParser.getIntFromBytes(body, "code");
        if (code == 2) {
            msg.setCode(-2101);
            msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "用户处于排队状态");
            TokenState.setValid(false);
            if (tokenListener != null) {
                tokenListener.onStatus(2);
            }
        } else if (code == 1) {
            msg.setCode(1001);
            msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "用户获得解码令牌");
            TokenState.setValid(true);
            if (tokenListener != null) {
                int tokenTime = JsonParser.getIntFromBytes(body, "tokenTime");
                tokenListener.onProgress(1, tokenTime);
            }
        } else if (code == 0) {
            msg.setCode(-2101);
            msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "权限验证未通过");
            TokenState.setValid(false);
            if (tokenListener != null) {
                tokenListener.onStatus(-2101);
            }
        }
        return msg;
    }

    /**
     * 处理识别结果响应包.
     *
     * @param body 响应包体
     * @param sessionId Socket 连接类型
     * @param partial true=过程结果,false=最终结果
     */
    private void handleAnswer(byte[] body, int sessionId, boolean partial) {
        // Answer packets for other sessions are ignored. Partial results deliver only the answer
        // text, while final ones also read the sex field into a RecognizeResult. Any parse
        // exception becomes error -2103 on the same listener.
        if (sessionId == 0) {
            try {
                String answer = JsonParser.getStringFromBytes(body, "answer");
                if (answerListener != null) {
                    if (partial) {
                        answerListener.onPartialText(answer);
                    } else {
                        String sex = JsonParser.getStringFromBytes(body, "sex");
                        RecognizeResult result = new RecognizeResult(sex, answer);
                        answerListener.onResult(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (answerListener != null) {
                    answerListener.onError(-2103, "数据解析失败");
                }
            }
        }
    }

    /**
     * 根据异常码构建结果.
     *
     * @param exceptionCode 异常码
     * @param connectionId Socket 连接类型
     */
    private ResultMessage buildExceptionResult(int exceptionCode, int connectionId) {
        // Maps the signed byte from header index 1 to an error code: 50 to 56 each have their own
        // code (52 gives -2105, server busy), and anything else, including negative bytes, becomes
        // -2199.
        ResultMessage msg = new ResultMessage();
        Logger.logError("exceptionCode" + exceptionCode);
        switch (exceptionCode) {
            case 50:
                msg.setCode(-2102);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "申请令牌失败");
                break;
            case 51:
                msg.setCode(-2104);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "未申请令牌的非法操作");
                break;
            case 52:
                msg.setCode(-2105);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "服务器忙");
                break;
            case 53:
                msg.setCode(-2203);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "语音数据包异常");
                break;
            case 54:
                msg.setCode(-2204);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "语音数据结束包异常");
                break;
            case 55:
                msg.setCode(-2205);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "语音识别结果异常");
                break;
            case 56:
                msg.setCode(-2206);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "语音识别失败");
                break;
            default:
                msg.setCode(-2199);
                msg.setText(NetworkUtil.getServiceName(connectionId) + "--" + "其他异常");
                break;
        }
        return msg;
    }


    /**
     * 向外界通知 Result.
     *
     * @param sessionId Socket 连接类型
     * @param msg 结果的bean
     */
    private void notifyResult(int sessionId, ResultMessage msg) {
        if (sessionId == 0) {
            if (answerListener != null) {
                answerListener.onError(msg.getCode(), msg.getText());
            }
        }
    }

    /**
     * 统一 通过外传Handler 向外界发送 ResultMessage.
     *
     * @param sessionId Socket 连接类型
     * @param msg 结果的bean
     */
    private void sendResultMessage(int sessionId, ResultMessage msg) {
        // Messages without text are skipped. Otherwise the message is posted with what 0 on the
        // static SpeechClient.handler, only for session 0, so that handler has to be set before
        // packets arrive.
        if (msg.getText() != null) {
            Message message = Message.obtain();
            message.obj = msg;
            if (sessionId == 0) {
                message.what = 0;
                SpeechClient.handler.sendMessage(message);
            }
        }
    }
}
