/*
 * Notified with the session and its new audio state code on each change.
 */
package com.zenvivo.fininfo.vioceCollection.audio.status;

import com.zenvivo.fininfo.vioceCollection.audio.AudioSocketSession;

public interface AudioStateListener {
    void onAudioStateChange(AudioSocketSession session,int audioState);
}
