package com.zenvivo.fininfo.model.entities;

/**
 * Code and message of a packet handled by PacketDispatcher. Nothing fills it yet, so code stays 0
 * and msg stays null.
 */
public class ResultBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ResultBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
