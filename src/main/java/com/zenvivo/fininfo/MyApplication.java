/*
 * Starts the process: it records itself as the singleton, then initialises the preference stores,
 * the speech recognition and synthesis libraries with the shared credentials, the audio packet
 * factory, the upload service, push handling and HMSAgent. Both preference stores are initialised
 * before UserPrefs supplies the user id to AudioPacketFactory. getInstance returns null until
 * onCreate has run.
 */
package com.zenvivo.fininfo;

import android.app.Application;
import android.content.Intent;

import com.huawei.android.hms.agent.HMSAgent;
import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.prefs.VoicePrefs;
import com.zenvivo.fininfo.vioceCollection.audio.AudioPacketFactory;
import com.zenvivo.fininfo.vioceCollection.audio.AudioUploadService;
import com.zenvivo.recognize.library.AsrSdk;
import com.zenvivo.synthesize.library.SynthesizerSdk;
import com.zenvivo.voicebox.pushlibrary.common.PushPreferences;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;

public class MyApplication extends Application {

    /** Speech-service credentials, sent with share requests and library sessions. */
    public static String appId = "YOUR_APP_ID";
    public static String appKey = "YOUR_APP_KEY";

    /**
     * Null until onCreate assigns it.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is assigned before anything else, so code run later in onCreate can already reach the
        // application through getInstance.
        instance = this;
        UserPrefs.getInstance().init(this);
        VoicePrefs.getInstance().init(this);
        AsrSdk.init(this, appId, appKey);
        // UserPrefs was initialised above, so getUserId reads from the loaded preferences here.
        AudioPacketFactory.setCredentials(appId, appKey, UserPrefs.getInstance().getUserId());
        // Up before the first recognition, which sets its listeners on the running service.
        startService(new Intent(this, AudioUploadService.class));
        SynthesizerSdk.init(this, appId, appKey);
        PushPreferences.getInstance().init(this);
        PushManager.getInstance().setContext(this);
        PushManager.getInstance().setEnabled(true);
        HMSAgent.init(this);
    }
}
