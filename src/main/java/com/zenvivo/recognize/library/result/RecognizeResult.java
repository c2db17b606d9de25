/*
 * Holds the recognized text and a sex field, both given at construction.
 */
package com.zenvivo.recognize.library.result;

public class RecognizeResult {

    private String sex;
    private String result;

    public RecognizeResult(String sex, String result) {
        this.sex = sex;
        this.result = result;
    }

    public String getSex() {
        return sex;
    }

    public String getResult() {
        return result;
    }

    /**
     * Ignores null, so the existing text stays. RecognizeController passes normalize output here,
     * so a null result is left as it was.
     */
    public void setResult(String result) {
        if (result != null) this.result = result;
    }

    @Override
    public String toString() {
        return "RecognizeResult{" +
                "sex='" + sex + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
