/*
 * Declares calls for ApiFactory.getSnsApi's base URL whose paths already hold fixed query strings,
 * to which Retrofit appends each @Query value. Replies use SNSMessage rather than ResponseEntity,
 * so they need a plain Retrofit Callback instead of ApiCallback.
 */
package com.zenvivo.fininfo.network;

import com.zenvivo.fininfo.model.entities.AvatarInfo;
import com.zenvivo.fininfo.model.entities.SNSMessage;
import com.zenvivo.fininfo.model.entities.SNSUserInfo;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface SnsApi {
	@GET("api.php?method=trace.getUserMenuInfo")
	Call<SNSMessage<SNSUserInfo>> getUserMenuInfo(@Query("cookie") String cookie);

	@GET("api.php?method=trace.getAvatarUploadUrl")
	Call<SNSMessage<AvatarInfo>> getAvatarUploadUrl(@Query("cookie") String cookie);

	@GET("api.php?method=user.modifyNickname")
	Call<SNSMessage> modifyNickname(@Query("nickname") String nickname);

	/**
	 * Multipart POST: the user data and sign go in the query string, and the file goes in the
	 * single part.
	 */
	@POST("fileupload/index/avatar/?apiName=avatar&apiCode=0&uploadType=2&act=upfile")
	@Multipart
	Call<SNSMessage> uploadAvatar(@Query("userid") String userId,
								  @Query("uname") String uname,
								  @Query("pubtime") String pubtime,
								  @Query("sign") String sign,
								  @Part MultipartBody.Part filePart);
}
