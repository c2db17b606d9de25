/*
 * Builds Retrofit service proxies that share the one OkHttpClient made in the static initializer,
 * with their callbacks handed to MAIN_THREAD. The client keeps cookies per host in UserPrefs.
 * saveFromResponse merges new cookies into what is stored and writes the whole map back, and
 * loadForRequest reads the map again for every request. As a result, cookies outlive the process
 * and are shared by every service. cookiesToString turns a cookie list into header-style text.
 */
package com.zenvivo.fininfo.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import com.zenvivo.fininfo.handler.MainThreadHandler;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.HxLog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
	/**
	 * Created once when the class loads and shared by every service from createService and by
	 * getHttpClient callers, so all of them use the same cookie jar.
	 */
	private static OkHttpClient httpClient;

	/**
	 * The callbacks touch views and toasts: they run on the main thread, as Retrofit gives them on
	 * Android, also where it does not take the VM for Android.
	 */
	public static final Executor MAIN_THREAD = new Executor() {
		@Override
		public void execute(Runnable command) {
			MainThreadHandler.postDelayed(command, 0);
		}
	};

	static {

		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		// Both literals are equal, so the level resolves to NONE and nothing is logged.
		loggingInterceptor.setLevel(
				"release".equals("release") ? HttpLoggingInterceptor.Level.NONE
						: HttpLoggingInterceptor.Level.BODY);

		httpClient = new OkHttpClient.Builder()
				.addInterceptor(loggingInterceptor)
				.cookieJar(new CookieJar() {
					@Override
					public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
						// The stored map is read again on each save; null means nothing has been
						// saved yet.
						Map<String, List<Cookie>> cookieStore = UserPrefs.getInstance().getCookies();
						if (cookieStore == null) {
							cookieStore = new HashMap<>();
						}

						// cookies this response does not set again stay, so a partial update keeps the session
						List<Cookie> kept = new ArrayList<>(cookies);
						List<Cookie> stored = cookieStore.get(url.host());
						if (stored != null) {
							for (Cookie old : stored) {
								boolean replaced = false;
								for (Cookie cookie : cookies) {
									// Cookies match by name only. For example, stored a=1, b=2 and
									// a response setting b=3 leave b=3, a=1 for the host.
									replaced |= cookie.name().equals(old.name());
								}
								if (!replaced) {
									kept.add(old);
								}
							}
						}
						// The merged list replaces the host's entry, and the full map is written
						// back.
						cookieStore.put(url.host(), kept);
						HxLog.error("cookie saveFromResponse url.host " + url.host());
						HxLog.error("cookie saveFromResponse cookieStore " + cookieStore.keySet());
						UserPrefs.getInstance().saveCookies(cookieStore);
					}

					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
						List<Cookie> cookies = null;
						Map<String, List<Cookie>> cookieStore = UserPrefs.getInstance().getCookies();
						HxLog.error("cookie loadForRequest url.host " + url.host());
						if (cookieStore != null) {
							// the social host reuses the cookies stored for the passport host
							if ("sns.example".equals(url.host())) {
								cookies = cookieStore.get("passport.example");
							} else {
								cookies = cookieStore.get(url.host());
							}
						}

						HxLog.error("cookie loadForRequest cookies " + (cookies == null ? null : cookies.size()));
						// OkHttp needs a non-null list, so an unknown host or an empty store
						// yields an empty list.
						return cookies != null ? cookies : new ArrayList<Cookie>();
					}
				})
				.build();
	}

	public static ChatApi getChatApi() {
		return createService("http://speech.example:6080/", ChatApi.class);
	}

	public static AppApi getAppApi() {
		return createService("http://speech.example:6080/", AppApi.class);
	}

	public static SnsApi getSnsApi() {
		return createService("http://sns.example/", SnsApi.class);
	}

	public static SessionApi getPassportApi() {
		return createService("http://passport.example/", SessionApi.class);
	}

	/**
	 * Each call builds a new Retrofit instance, but all of them share httpClient, Gson parsing and
	 * MAIN_THREAD delivery. Retrofit rejects a baseUrl that does not end with a slash.
	 */
	public static <T> T createService(String baseUrl, Class<T> clazz) {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(httpClient)
				.addConverterFactory(GsonConverterFactory.create())
				.callbackExecutor(MAIN_THREAD)
				.build();
		return retrofit.create(clazz);
	}

	public static OkHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Joins name=value pairs with "; ". For example, cookies a=1 and b=2 give "a=1; b=2"; null or
	 * an empty list gives an empty string.
	 */
	public static String cookiesToString(List<Cookie> cookies) {
		if (cookies == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int idx = 0, size = cookies.size(); idx < size; idx++) {
			if (idx > 0) {
				sb.append("; ");
			}
			Cookie cookie = cookies.get(idx);
			sb.append(cookie.name()).append('=').append(cookie.value());
		}
		return sb.toString();
	}
}
