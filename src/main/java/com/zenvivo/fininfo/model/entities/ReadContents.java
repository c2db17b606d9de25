package com.zenvivo.fininfo.model.entities;

import java.util.List;

/**
 * 朗读内容, the data of GET info/api/v1/audio/get/text_list:
 * {"total": int, "result": [{"textId": int, "audioText": String}]}.
 * Fields absent from the reply stay 0 or null.
 */
public class ReadContents {
    private int total;  //需要朗读的文本总数
    private List<ResultBean> result;

    public int getTotal() {
        return total;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ReadContents{" +
                "total=" + total +
                ", result=" + result +
                '}';
    }

    /**
     * One text to read. Also the whole data of GET info/api/v1/voice/get/skip.
     */
    public static class ResultBean {
        private int textId;
        private String audioText;

        public int getTextId() {
            return textId;
        }

        public String getAudioText() {
            return audioText;
        }

        @Override
        public String toString() {
            return "ResultBean{" +
                    "textId=" + textId +
                    ", audioText='" + audioText + '\'' +
                    '}';
        }
    }
}
