/*
 * Declares the endpoints served from the base URL that ApiFactory.getAppApi sets: account, book,
 * audio, memorandum and voice-sharing calls. Most are POST forms under @FormUrlEncoded, where each
 * @Field becomes a form field and int or long values are sent as decimal text. The rest are GETs
 * whose @Query values go into the URL. Replies are wrapped in ResponseEntity, whose typed form
 * fits ApiCallback and its envelope-code check.
 */
package com.zenvivo.fininfo.network;

import com.zenvivo.fininfo.model.entities.BannerImg;
import com.zenvivo.fininfo.model.entities.BookInfo;
import com.zenvivo.fininfo.model.entities.BookType;
import com.zenvivo.fininfo.model.entities.FindAudioListResponse;
import com.zenvivo.fininfo.model.entities.GetListenBookChapterResponse;
import com.zenvivo.fininfo.model.entities.MemorandumInfo;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.ThsUserInfo;
import com.zenvivo.fininfo.view.ParserResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AppApi {

	@FormUrlEncoded
	@POST("info/user/register.do")
	Call<ResponseEntity<String>> registerUser(
			@Field("account") String account,
			@Field("password") String password
	);

	@FormUrlEncoded
	@POST("info/user/login.do")
	Call<ResponseEntity<String>> loginUser(
			@Field("account") String account,
			@Field("password") String password
	);

	@FormUrlEncoded
	@POST("info/api/v1/book/get/web_source")
	Call<ResponseEntity<ParserResponse>> getWebSource(
			@Field("url") String url,
			@Field("body") String body
	);

	/**
	 * The seven auth calls from here through resetPassword all parse their payload as ThsUserInfo.
	 */
	@FormUrlEncoded
	@POST("info/api/v1/auth/get/login")
	Call<ResponseEntity<ThsUserInfo>> loginThsAccount(
			@Field("account") String account,
			@Field("password") String password
	);

	@FormUrlEncoded
	@POST("info/api/v1/auth/get/signcode")
	Call<ResponseEntity<ThsUserInfo>> requestSignCode(
			@Field("mobile") String mobile,
			@Field("type") String type
	);

	@FormUrlEncoded
	@POST("info/api/v1/auth/post/password")
	Call<ResponseEntity<ThsUserInfo>> createPassword(
			@Field("account") String account,
			@Field("password") String password,
			@Field("mdpw") String mdpw,
			@Field("nickname") String nickname
	);

	@FormUrlEncoded
	@POST("info/api/v1/auth/get/register")
	Call<ResponseEntity<ThsUserInfo>> registerBySignCode(
			@Field("account") String account,
			@Field("signcode") String signcode
	);

	@POST("info/api/v1/auth/get/logout")
	Call<ResponseEntity<ThsUserInfo>> logout();

	@FormUrlEncoded
	@POST("info/api/v1/auth/get/signlogin")
	Call<ResponseEntity<ThsUserInfo>> loginBySignCode(
			@Field("account") String account,
			@Field("signcode") String signcode
	);

	@FormUrlEncoded
	@POST("info/api/v1/auth/put/password")
	Call<ResponseEntity<ThsUserInfo>> resetPassword(
			@Field("account") String account,
			@Field("signcode") String signcode,
			@Field("password") String password
	);

	/**
	 * Declared with the raw ResponseEntity, so no payload type is fixed and Gson parses the
	 * payload into generic maps and lists.
	 */
	@FormUrlEncoded
	@POST("info/api/v1/auth/post/pair")
	Call<ResponseEntity> pairAccount(
			@Field("thsUserId") String thsUserId,
			@Field("account") String account,
			@Field("password") String password
	);

	/**
	 * bookImgStr carries the image as text inside a form field, so its whole content is
	 * URL-encoded into the request body.
	 */
	@FormUrlEncoded
	@POST("info/api/v1/book/put/web_source")
	Call<ResponseEntity<String>> addWebSourceBook(
			@Field("bookName") String bookName,
			@Field("bookUrl") String bookUrl,
			@Field("bookImgStr") String bookImgStr,
			@Field("userId") String userId,
			@Field("bookImgName") String bookImgName
	);

	@GET("info/api/v1/book/get/type")
	Call<ResponseEntity<List<BookType>>> getBookTypes();

	/**
	 * typeId is an int, which Retrofit writes as decimal text, for example typeId=3.
	 */
	@GET("info/api/v1/book/get/list")
	Call<ResponseEntity<List<BookInfo>>> getBookList(
			@Query("userId") String userId,
			@Query("typeId") int typeId
	);

	@GET("info/api/v1/audio/get/list")
	Call<ResponseEntity<FindAudioListResponse>> getAudioList(@Query("userId") String userId);

	@FormUrlEncoded
	@POST("info/api/v1/audio/delete/model")
	Call<ResponseEntity<String>> deleteAudioModel(
			@Field("engineName") String engineName,
			@Field("userId") String userId,
			@Field("type") int type
	);

	@FormUrlEncoded
	@POST("info/api/v1/book/delete/book")
	Call<ResponseEntity<String>> deleteBooks(
			@Field("bookIds") String bookIds,
			@Field("userId") String userId
	);

	@GET("info/api/v1/book/get/hotwords")
	Call<ResponseEntity<List<String>>> getHotWords();

	@FormUrlEncoded
	@POST("info/api/v1/book/post/position")
	Call<ResponseEntity<String>> saveReadingPosition(
			@Field("userId") String userId,
			@Field("bookId") int bookId,
			@Field("chapterId") int chapterId,
			@Field("characterNumber") int characterNumber
	);

	@FormUrlEncoded
	@POST("info/api/v1/book/get/chapter")
	Call<ResponseEntity<GetListenBookChapterResponse>> getBookChapter(
			@Field("bookId") int bookId,
			@Field("chapterId") int chapterId
	);

	/**
	 * imageStr sends the image as a string form field, not as a multipart part as
	 * SnsApi.uploadAvatar does.
	 */
	@FormUrlEncoded
	@POST("info/api/v1/audio/put/image")
	Call<ResponseEntity<String>> uploadAudioImage(
			@Field("userId") String userId,
			@Field("engineName") String engineName,
			@Field("imageStr") String imageStr
	);

	@POST("info/api/v1/audio/get/carousel_img")
	Call<ResponseEntity<List<BannerImg>>> getCarouselImages();

	@FormUrlEncoded
	@POST("info/api/v1/memorandum/put/record")
	Call<ResponseEntity<String>> addMemorandum(
			@Field("userId") String userId,
			@Field("name") String name,
			@Field("content") String content
	);

	/**
	 * Memorandums are listed by userId, but updated and deleted by memId alone.
	 */
	@GET("info/api/v1/memorandum/get/list")
	Call<ResponseEntity<List<MemorandumInfo>>> getMemorandumList(@Query("userId") String userId);

	@FormUrlEncoded
	@POST("info/api/v1/memorandum/post/record")
	Call<ResponseEntity<String>> updateMemorandum(
			@Field("memId") String memId,
			@Field("name") String name,
			@Field("content") String content
	);

	@FormUrlEncoded
	@POST("info/api/v1/memorandum/delete/record")
	Call<ResponseEntity<String>> deleteMemorandum(@Field("memId") String memId);

	@FormUrlEncoded
	@POST("info/api/v1/audio/put/collection")
	Call<ResponseEntity<String>> saveAudioCollection(
			@Field("userId") String userId,
			@Field("engineName") String engineName
	);

	/**
	 * Sends ten form fields; the four ints and the long endTime are written as decimal text, for
	 * example samplingRate=16000.
	 */
	@FormUrlEncoded
	@POST("info/api/v1/share/post/voice")
	Call<ResponseEntity<String>> shareVoice(
			@Field("txt") String txt,
			@Field("appId") String appId,
			@Field("appKey") String appKey,
			@Field("voiceType") int voiceType,
			@Field("samplingRate") int samplingRate,
			@Field("audioType") int audioType,
			@Field("engineType") int engineType,
			@Field("modelNumber") String modelNumber,
			@Field("userId") String userId,
			@Field("endTime") long endTime
	);
}
