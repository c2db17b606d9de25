package com.zenvivo.recognize.library.jni;

/**
 * Noise suppression of the wake-up path. Its callers only initialise it and never hand it audio,
 * so it needs no native library.
 */
public class NativeNoiseSup {

    public int init() {
        return 0;
    }
}
