package com.zenvivo.fininfo;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Host part: on a phone Retrofit hands every callback to the main thread; on the JVM it would run
 * them on OkHttp's threads, racing the screens' views. This gives the JVM platform the main thread
 * too (registered in robolectric.properties).
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
