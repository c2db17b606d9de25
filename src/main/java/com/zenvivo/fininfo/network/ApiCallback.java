/*
 * Turns each Retrofit result for an endpoint that returns ResponseEntity into exactly one call of
 * onSuccess or onError. onResponse sorts a reply into four cases: HTTP status outside 2xx, empty
 * body, envelope code other than getSuccessCode(), or success. onFailure handles transport and
 * parse errors. Where the server gives no body, a ResponseEntity is built locally, so onError
 * receives a non-null entity with a code and a note.
 */
package com.zenvivo.fininfo.network;

import android.util.Log;

import com.zenvivo.fininfo.model.entities.ResponseEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<ResponseEntity<T>> {
	private static final String TAG = ApiCallback.class.getSimpleName();

	@Override
	public void onResponse(Call<ResponseEntity<T>> call, Response<ResponseEntity<T>> response) {
		int successCode = getSuccessCode();
		int finalCode = successCode;
		String msg = "success";
		ResponseEntity<T> failure = null;
		// Retrofit leaves body() null for non-2xx replies, so the HTTP status becomes the error
		// code. For example, a 500 reaches onError as code 500 with the locally built entity.
		if (!response.isSuccessful()) {
			finalCode = response.code();
			msg = "http response code is not in range [200..300) :" + response.code();
			//构造失败
			ResponseEntity<T> error = new ResponseEntity<>();
			error.setRequestSuccessful(response.isSuccessful());
			error.setNote("\u8bf7\u6c42\u5f02\u5e38\uff1a" + response.code());
			error.setCode(finalCode);
			failure = error;
		} else if (response.body() == null) {
			finalCode = -11;
			msg = "http response body is empty";

			ResponseEntity<T> error = new ResponseEntity<>();
			error.setRequestSuccessful(response.isSuccessful());
			error.setNote("\u8bf7\u6c42\u5f02\u5e38\uff1a\u6570\u636e\u4e3a\u7a7a");
			error.setCode(finalCode);
			failure = error;
		} else if (response.body().getCode() != successCode) {
			// The HTTP layer succeeded but the envelope code differs, so the server's own body is
			// passed on. For example, body code 0 gives onError(0, msg, body).
			finalCode = response.body().getCode();
			msg = "body code is not success \uff1a " + response.body().getCode();
		}

		if (finalCode == successCode) {
			Log.d(TAG, String.format("onResponse: finalCode = %s;msg = %s", finalCode, msg));
			onSuccess(response.body());
		} else {
			Log.e(TAG, String.format("onResponse: finalCode = %s;msg = %s", finalCode, msg));
			ResponseEntity<T> errorBody = response.body();
			if (errorBody == null) {
				errorBody = failure;
				onError(finalCode, msg, errorBody);
			} else {
				onError(finalCode, msg, errorBody);
			}
		}
	}

	protected int getSuccessCode() {
		return 1;
	}

	@Override
	public void onFailure(Call<ResponseEntity<T>> call, Throwable t) {
		Log.e(TAG, String.format("onFailure: msg = %s", t.getMessage()));
		//构造失败
		ResponseEntity<T> error = new ResponseEntity<>();
		// Gson reports a reply of the wrong shape with an IllegalStateException as the cause,
		// which maps to -13. Any other failure, such as a timeout, maps to -12.
		if (t.getCause() instanceof IllegalStateException) {
			error.setCode(-13);
			error.setNote("\u6570\u636e\u683c\u5f0f\u5f02\u5e38");
			error.setRequestSuccessful(false);
		} else {
			error.setCode(-12);
			error.setNote("\u7f51\u7edc\u4e0d\u7a33\u5b9a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
			error.setRequestSuccessful(false);
		}

		onError(error.getCode(), t.getMessage(), error);
	}

	public abstract void onSuccess(ResponseEntity<T> response);

	public abstract void onError(int code, String errorMsg, ResponseEntity<T> responseBody);
}
