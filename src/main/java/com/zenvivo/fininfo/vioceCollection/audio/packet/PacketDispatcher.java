/*
 * Turns one framed packet into a listener callback. dispatch copies the content slice given by
 * offset and length, switches on the first head byte, and passes the copy to a handler: the token
 * case goes to the control listener, while error, exception, partial and final cases go to the
 * result listener. Bodies are read as JSON text by two helpers that fall back to 0 or an empty
 * string when parsing fails. Within dispatch the type argument only decides whether the bean is
 * logged.
 */
package com.zenvivo.fininfo.vioceCollection.audio.packet;

import com.zenvivo.fininfo.model.entities.ResultBean;
import com.zenvivo.fininfo.utils.LogUtil;
import com.zenvivo.fininfo.vioceCollection.audio.callback.ControlListener;
import com.zenvivo.fininfo.vioceCollection.audio.callback.ResultListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes a packet by its head type byte to the control or result listener. Both listeners must be
 * set before dispatching, because the token, error, result and exception handlers call them
 * directly.
 */
public class PacketDispatcher {
    private ControlListener controlListener;
    private ResultListener resultListener;

    public void dispatch(byte[] headBuffer, byte[] contentBuffer, int offset, int length, int type) {
        if (headBuffer == null || contentBuffer == null)
            return;
        // System.arraycopy throws IndexOutOfBoundsException if offset plus length runs past
        // contentBuffer, so callers must pass a slice that fits.
        byte[] dataPackage = new byte[length];
        System.arraycopy(contentBuffer, offset, dataPackage, 0, length);

        // Stays an empty bean for types 41, 43, 44 and unknown types; the token and exception
        // handlers replace it with another fresh, empty bean.
        ResultBean bean = new ResultBean();
        LogUtil.error("headBuffer[PackageConstants.HEAD_TYPE_INDEX]" + headBuffer[0]);

        // headBuffer[0] holds the packet type, headBuffer[1] the exception code
        switch (headBuffer[0]) {
            // Type 40 grants the token: the control listener is told with 0.
            case 40:
                bean = handleToken(dataPackage, type);
                break;
            // Type 41 carries a JSON body with "code" and "msg" fields.
            case 41:
                handleError(dataPackage);
                break;
            case 42:
                // Type 42 has no body to parse; its code comes from the second head byte, and
                // handleException reports it.
                bean = handleException(headBuffer[1], type);
                break;
            // Type 43 is forwarded as a partial result and type 44 as a final one.
            case 43:
                handleResult(dataPackage, true);
                break;
            case 44:
                handleResult(dataPackage, false);
                break;
            default:
                LogUtil.error("dealToken Arrays.toString -> " + Arrays.toString(dataPackage));
                break;
        }
        // new String decodes with the platform default charset, so a non-UTF-8 default can garble
        // the logged text.
        LogUtil.error("dataPackage" + new String(dataPackage));
        LogUtil.error("contentBuffer" + new String(contentBuffer));
        logSend(type, bean);
    }

    private ResultBean handleToken(byte[] dataPackage, int type) {
        ResultBean bean;
        bean = new ResultBean();
        LogUtil.error(new String(dataPackage));
        controlListener.onTokenGranted(0);
        return bean;
    }

    /**
     * Parses the whole body as JSON on each call and converts the field text to int, e.g. a field
     * holding "5" gives 5. A missing field, non-JSON body or non-numeric text returns 0, which
     * handleError reads as success.
     */
    private int parseIntField(byte[] dataPackage, String field) {
        try {
            JSONObject jsonObject = new JSONObject(new String(dataPackage));
            return Integer.parseInt(jsonObject.getString(field));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same parse as parseIntField but returns the raw text, with "" when the body or field is
     * missing.
     */
    private String parseStringField(byte[] dataPackage, String field) {
        try {
            JSONObject jsonObject = new JSONObject(new String(dataPackage));
            return jsonObject.getString(field);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void handleError(byte[] dataPackage) {
        LogUtil.error(new String(dataPackage));
        int code = parseIntField(dataPackage, "code");
        // Code 0, including a body that failed to parse, ends the session as an empty final result
        // instead of an error.
        if (code == 0) {
            resultListener.onFinalResult("");
        } else {
            resultListener.onError(code, parseStringField(dataPackage, "msg"));
        }
    }

    private void handleResult(byte[] dataPackage, boolean isPartial) {
        LogUtil.error(new String(dataPackage));
        String result = parseStringField(dataPackage, "answer");

        LogUtil.error("result -> " + result);
        if (isPartial) {
            resultListener.onPartialResult(result);
        } else {
            resultListener.onFinalResult(result);
        }
    }

    /**
     * The code arrives as a signed head byte widened to int, so a byte above 127 shows up
     * negative, e.g. 0xC8 becomes -56.
     */
    private ResultBean handleException(int exceptionCode, int type) {
        ResultBean bean;
        bean = new ResultBean();
        LogUtil.error("exceptionCode" + exceptionCode);
        resultListener.onError(exceptionCode, "dealException");
        return bean;
    }

    /**
     * Reports the bean's code and message only for type 0 and only when a result listener is set.
     */
    private void notifyError(int type, ResultBean bean) {
        if (type == 0) {
            if (resultListener != null) {
                resultListener.onError(bean.getCode(), bean.getMsg());
            }
        }
    }

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Logs the bean only for type 0 and only when it has a message.
     */
    private void logSend(int type, ResultBean bean) {
        if (bean.getMsg() != null && 0 == type){
            LogUtil.error("sendMessage" + bean);
        }
    }
}
