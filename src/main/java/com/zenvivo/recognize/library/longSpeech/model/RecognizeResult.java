/*
 * Holds two strings, sex and result, set once by the constructor and shown only through toString.
 */
package com.zenvivo.recognize.library.longSpeech.model;

public class RecognizeResult {
	private String sex;
	private String result;

	public RecognizeResult(String sex, String result) {
		this.sex = sex;
		this.result = result;
	}

	@Override
	public String toString() {
		return "RecognizeResult{" +
				"sex='" + sex + '\'' +
				", result='" + result + '\'' +
				'}';
	}
}
