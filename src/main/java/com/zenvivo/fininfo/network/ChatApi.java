/*
 * Declares one GET chat call for ApiFactory.getChatApi's base URL; the message travels URL-encoded
 * as a query parameter.
 */
package com.zenvivo.fininfo.network;

import com.zenvivo.fininfo.model.entities.QuestionResponse;
import com.zenvivo.fininfo.model.entities.ResponseEntity;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ChatApi {
	@GET("info/api/v1/luka/get/chat")
	Call<ResponseEntity<QuestionResponse>> askQuestion(
			@Query("userId") String userId,
			@Query("userName") String userName,
			@Query("type") String type,
			@Query("message") String message
	);
}
