/*
 * ApiCallback subclass that fixes the success code at 1 for envelope checks.
 */
package com.zenvivo.fininfo.network;

public abstract class DefaultApiCallback<T> extends ApiCallback<T> {
	@Override
	protected int getSuccessCode() {
		return 1;
	}
}
