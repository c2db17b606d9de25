/*
 * Session-check GET under ApiFactory.getPassportApi's base URL, sending three query values; Gson
 * parses the untyped reply as Object.
 */
package com.zenvivo.fininfo.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SessionApi {
	@GET("docookie2.php?")
	Call<Object> validateSession(@Query("userid") String userId,
								 @Query("sessionid") String sessionId,
								 @Query("signvalid") String signValid);
}
