/*
 * Plain mutable holder of voice type, volume, speed, pitch and sample rate; every field starts at
 * zero except the sample rate, which defaults to 16000.
 */
package com.zenvivo.synthesize.library.params;

/**
 * Voice settings sent with each text piece.
 */
public class SynthesizeParams {

    private int voiceType;
    private int volume;
    private int speed;
    private int pitch;
    /**
     * No setter writes this field, so every instance reports 16000.
     */
    private int sampleRate = 16000;

    public int getVoiceType() {
        return voiceType;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getSpeedRate() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPitchRate() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
