package com.zenvivo.fininfo.vioceCollection;

import com.zenvivo.fininfo.model.entities.ReadContents;
import com.zenvivo.fininfo.model.entities.ResponseEntity;
import com.zenvivo.fininfo.model.entities.VoiceCollectionProgress;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths are relative to the base URL passed by VoiceCollectionRequests. Form-encoded posts carry
 * every value, including the whole base64 audio, as a form field. The GETs send userId and taskId
 * as query parameters. Each reply is a ResponseEntity whose code the callers check themselves; the
 * upload treats 1 as success.
 */
public interface VoiceCollectionApi {

    /**
     * 声音定制，上传音频
     *
     * @param audioStr 进行base64转码后的 音频流
     * @param txtStr   朗读的文本
     * @param fileName 录音的文件名称
     * @param userId   当前用户
     * @param taskId   上传任务ID
     */
    @FormUrlEncoded
    @POST("info/api/v1/audio/post/file")
    Call<ResponseEntity<String>> postAudioFile(
            @Field("audioStr") String audioStr,
            @Field("txtStr") String txtStr,
            @Field("fileName") String fileName,
            @Field("userId") String userId,
            @Field("taskId") String taskId
    );


    /**
     * 重命名音频
     *
     * @param audioName 音频名称
     * @param userId    当前用户
     * @param taskId    上传任务ID
     */
    @FormUrlEncoded
    @POST("info/api/v1/audio/put/name")
    Call<ResponseEntity<String>> putAudioName(
            @Field("audioName") String audioName,
            @Field("userId") String userId,
            @Field("taskId") String taskId
    );


    /**
     * 获取朗读内容
     * @param userId String
     * */
    @GET("info/api/v1/audio/get/text_list")
    Call<ResponseEntity<ReadContents>> getReadContents(
            @Query("userId") String userId, @Query("taskId") String taskId
    );

    /**
     * 获取声音定制进度信息
     *
     * @param userId 用户id
     * */
    @GET("info/api/v1/voice/get/process")
    Call<ResponseEntity<VoiceCollectionProgress>> getProgress(@Query("userId") String userId);

    /**
     * 跳过当前朗读的文本
     * @param userId 用户id
     * */
    @GET("info/api/v1/voice/get/skip")
    Call<ResponseEntity<ReadContents.ResultBean>> getSkipContent(@Query("userId") String userId);


}
