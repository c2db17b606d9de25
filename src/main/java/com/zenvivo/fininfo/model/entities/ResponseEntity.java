/*
 * Generic API response wrapper carrying a code, a note, a payload of type T and the name of the
 * called interface. Its success flag starts true and changes only through setRequestSuccessful.
 */
package com.zenvivo.fininfo.model.entities;

/**
 * API 响应数据实体
 */
public class ResponseEntity<T> {

    /**
     * 请求是否成功
     */
    private boolean isRequestSuccessful = true;
    /**
     * 响应码
     */
    private int code;
    /**
     * 响应码相关响应信息
     */
    private String note;
    /**
     * 请求返回的数据
     */
    private T data;
    /**
     * 调用的接口
     */
    private String callType;

    public boolean isRequestSuccessful() {
        return isRequestSuccessful;
    }

    public void setRequestSuccessful(boolean requestSuccessful) {
        isRequestSuccessful = requestSuccessful;
    }

    public int getCode() {
        return code;
    }

    public String getNote() {
        return note;
    }

    public T getData() {
        return data;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Leaves out isRequestSuccessful, so two responses that differ only in that flag print
        // alike; data is printed through its own toString.
        return "ResponseEntity{" +
                "code=" + code +
                ", note='" + note + '\'' +
                ", callType='" + callType + '\'' +
                ", data=" + data +
                '}';
    }
}
