/*
 * Drives text-to-speech through the static SynthesizeApi. Each instance holds its own
 * SynthesizeParams (voice type, volume, speed, pitch) and passes them with the user id on every
 * speak call, so a speed set on an instance persists for its later calls. Voice models for the
 * selected voice's engine are loaded and unloaded through the static helpers, keyed by the current
 * user id.
 */
package com.zenvivo.fininfo.voice;

import android.content.Context;

import com.zenvivo.fininfo.prefs.UserPrefs;
import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.synthesize.library.SynthesizeListener;
import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.api.SynthesizeApi;
import com.zenvivo.synthesize.library.params.SynthesizeParams;

public class SynthesizeManager {

    private SynthesizeParams mSynthesizeParams;

    private Context mContext;

    /**
     * Sets default params and a silence length; the silence length is a static SynthesizeApi call,
     * not stored in this instance.
     */
    private SynthesizeManager() {

        if (mSynthesizeParams == null) {

            mSynthesizeParams = new SynthesizeParams();
            mSynthesizeParams.setVoiceType(1);
            mSynthesizeParams.setVolume(50);
            mSynthesizeParams.setSpeed(100);
            mSynthesizeParams.setPitch(0);
        }

        SynthesizeApi.setSilenceLength(35);
    }

    public SynthesizeManager(Context context) {
        this();
        this.mContext = context.getApplicationContext();
    }

    public void setEngineName(String engineName) {
        SynthesizerConfig.getInstance().setEngineName(engineName);
    }

    public void setSpeedValue(int speed) {
        mSynthesizeParams.setSpeed(speed);
    }

    public void speakDefault(String text) {
        speakWithRate(text, -1);
    }

    /**
     * A rate outside 50 to 200 is ignored and the last speed is kept. For example, speakDefault
     * passes -1 and 250 also leaves the speed unchanged, while 120 becomes the speed for this and
     * later calls. Auto play is switched on before every speak.
     */
    public void speakWithRate(String text, int rate) {

        if (rate >= 50 && rate <= 200) {
            setSpeedValue(rate);
        }

        SynthesizeApi.setAutoPlay(true);
        String userId = UserPrefs.getInstance().getUserId();
        SynthesizeApi.speak(mContext, userId, mSynthesizeParams, text);
    }

    public void pause() {
        SynthesizeApi.pause();
    }

    public void resume() {
        SynthesizeApi.resume();
    }

    public void stop() {
        SynthesizeApi.stop();
    }

    public boolean isSpeaking() {
        return SynthesizeApi.isSpeaking();
    }

    public void setSynthesizeListener(SynthesizeListener listener) {
        SynthesizeApi.setListener(listener);
    }

    /**
     * A speed of 0 (nothing saved yet) leaves the current speed as it is.
     */
    public void setSpeed(int speed) {
        // Unlike speakWithRate, any positive value is accepted, with no upper bound.
        if (speed > 0) {
            setSpeedValue(speed);
        }
    }

    public int getSpeed() {
        return mSynthesizeParams.getSpeedRate();
    }

    /**
     * Uses the engine of UserPrefs.getSelectedVoice, whose fallbacks never yield null, together
     * with the current user id; unloadVoiceModel builds the same pair.
     */
    public static void loadVoiceModel(Context context) {

        SynthesizeApi.loadVoiceModel(context, UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getSelectedVoice().getEngineName());
        HxLog.error("loadVoiceModel");
    }

    public static void unloadVoiceModel(Context context) {

        SynthesizeApi.unloadVoiceModel(context, UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getSelectedVoice().getEngineName());

        HxLog.error("unloadVoiceModel");
    }
}
