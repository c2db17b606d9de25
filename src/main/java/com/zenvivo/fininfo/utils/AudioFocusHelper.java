/*
 * Wraps AudioManager focus calls around one listener: requestFocus asks for short-lived
 * music-stream focus and abandonFocus releases it.
 */
package com.zenvivo.fininfo.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper {

    private AudioManager                         mAudioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    public AudioFocusHelper(Context context,
            AudioManager.OnAudioFocusChangeListener focusListener) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = focusListener;
    }

    public boolean requestFocus() {
        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Only an immediate grant returns true; a failed or delayed request gives false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        // Passes the same listener as requestFocus, since AudioManager identifies the focus
        // request by it.
        mAudioManager.abandonAudioFocus(focusListener);
    }
}
