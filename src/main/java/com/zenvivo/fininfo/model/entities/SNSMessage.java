/*
 * Generic reply holding an error code, an error message and a result of type T. The accessors use
 * camel-case names while the fields are all lower case, and toString prints all three.
 */
package com.zenvivo.fininfo.model.entities;

public class SNSMessage<T> {
	private int errorcode;
	private String errormsg;

	private T result;

	public int getErrorCode() {
		return errorcode;
	}

	public void setErrorCode(int errorCode) {
		this.errorcode = errorCode;
	}

	public String getErrorMsg() {
		return errormsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errormsg = errorMsg;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "SNSMessage{" +
				"errorCode=" + errorcode +
				", errorMsg='" + errormsg + '\'' +
				", result=" + result +
				'}';
	}
}
