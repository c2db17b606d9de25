/*
 * Declares two GET stat reports to the relative path q, built from one set of device, app and user
 * query values, where reportStatWithTarget adds targid. The long values ts and opentime go as
 * decimal text.
 */
package com.zenvivo.fininfo.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.zenvivo.fininfo.model.entities.ResponseEntity;

public interface StatsApi {

	@GET("q")
	Call<ResponseEntity<String>> reportStatWithTarget(
			@Query("id") String id,
			@Query("ld") String ld,
			@Query("ts") long ts,
			@Query("app_ver") String appVersion,
			@Query("xx_userid") String userId,
			@Query("operator") String operator,
			@Query("platform") String platform,
			@Query("device_id") String deviceId,
			@Query("device") String deviceInfo,
			@Query("packagename") String appPackageName,
			@Query("targid") String targid,
			@Query("opentime") long openTime);

	/**
	 * Takes the same parameters as reportStatWithTarget, in the same order, without targid.
	 */
	@GET("q")
	Call<ResponseEntity<String>> reportStat(
			@Query("id") String id,
			@Query("ld") String ld,
			@Query("ts") long ts,
			@Query("app_ver") String appVersion,
			@Query("xx_userid") String userId,
			@Query("operator") String operator,
			@Query("platform") String platform,
			@Query("device_id") String deviceId,
			@Query("device") String deviceInfo,
			@Query("packagename") String appPackageName,
			@Query("opentime") long openTime);
}
