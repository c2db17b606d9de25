/*
 * Serializable holder for a list of RecognitionItemResp entries plus an int tl and a String type,
 * all set by the constructor and changeable later through setters.
 */
package com.zenvivo.fininfo.model.entities;

import java.io.Serializable;
import java.util.List;

public class RecognitionResp implements Serializable{
    private List<RecognitionItemResp> data;
    private int tl;
    private String type;

    /**
     * With no no-argument constructor, every instance needs all three values up front; nothing
     * here rejects null.
     */
    public RecognitionResp(List<RecognitionItemResp> data, int tl, String type){
        this.data = data;
        this.tl = tl;
        this.type = type;
    }

    public List<RecognitionItemResp> getData() {
        return data;
    }

    public void setData(List<RecognitionItemResp> data) {
        this.data = data;
    }

    public int getTl() {
        return tl;
    }

    public void setTl(int tl) {
        this.tl = tl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
