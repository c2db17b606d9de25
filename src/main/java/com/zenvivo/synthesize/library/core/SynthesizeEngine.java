package com.zenvivo.synthesize.library.core;

import com.zenvivo.synthesize.library.SdkInitializer;
import com.zenvivo.synthesize.library.SynthesizeListener;
import com.zenvivo.synthesize.library.player.SynthesizePlayer;
import com.zenvivo.synthesize.library.session.CommunicationService;
import com.zenvivo.synthesize.library.speech.Logger;

/**
 * State of the synthesis run: a run lasts from speak until all its text has been played, it is
 * stopped, or it fails. Listener calls are posted to the main thread.
 */
public class SynthesizeEngine {

    private static SynthesizeEngine instance;

    private volatile boolean running;
    private volatile SynthesizeListener listener;

    public static synchronized SynthesizeEngine getInstance() {
        if (instance == null) {
            instance = new SynthesizeEngine();
        }
        return instance;
    }

    public void setListener(SynthesizeListener listener) {
        this.listener = listener;
    }

    public void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * @return true once the communication service runs
     */
    public boolean isReady() {
        return CommunicationService.getInstance() != null;
    }

    public boolean isFinished() {
        return !running;
    }

    /**
     * @param silenceLength milliseconds of silence between two audio packets
     */
    public void setSilenceLength(int silenceLength) {
        SynthesizePlayer.getInstance().setSilenceLength(silenceLength);
    }

    public void pause() {
        SynthesizePlayer.getInstance().pause();
    }

    public void resume() {
        SynthesizePlayer.getInstance().resume();
    }

    /**
     * Ends the run and its playback without a callback.
     */
    public void reset() {
        running = false;
        SynthesizePlayer.getInstance().stop();
    }

    public void notifyStart() {
        running = true;
    }

    public void notifyTextSent(final String text) {
        post(l -> l.onTextSent(text));
    }

    public void notifySpeechStart() {
        post(SynthesizeListener::onSpeechStart);
    }

    public void notifyPause() {
        post(SynthesizeListener::onSpeechPause);
    }

    public void notifyResume() {
        post(SynthesizeListener::onSpeechResume);
    }

    public void notifyStop() {
        post(SynthesizeListener::onSpeechStop);
    }

    public void notifyComplete() {
        running = false;
        post(SynthesizeListener::onSpeechComplete);
    }

    public void notifyError(final int code, final String msg) {
        running = false;
        Logger.warn("synthesize error " + code + " " + msg);
        post(l -> l.onError(code, msg));
    }

    private interface Event {
        void fire(SynthesizeListener listener);
    }

    private void post(final Event event) {
        final SynthesizeListener l = listener;
        if (l != null) {
            SdkInitializer.mainHandler.post(() -> event.fire(l));
        }
    }
}
