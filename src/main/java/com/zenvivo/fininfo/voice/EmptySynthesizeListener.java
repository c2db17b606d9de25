/*
 * Implements every SynthesizeListener callback as a no-op, so callers can subclass it and override
 * only the events they need.
 */
package com.zenvivo.fininfo.voice;

import com.zenvivo.synthesize.library.SynthesizeListener;

public class EmptySynthesizeListener implements SynthesizeListener {

    @Override
    public void onSpeechStart() {

    }

    @Override
    public void onSpeechPause() {

    }

    @Override
    public void onSpeechResume() {

    }

    @Override
    public void onSpeechStop() {

    }

    @Override
    public void onSpeechComplete() {

    }

    @Override
    public void onTextSent(String s) {

    }

    @Override
    public void onError(int errorCode, String message) {

    }
}
