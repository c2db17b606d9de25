/*
 * Java face of the native library "decoder": init, process, reset and release run in native code,
 * while a keyword string, defaulting to "noKeyWord", is read through getKeyWord and restored by
 * resetKeyWord.
 */
package com.zenvivo.recognize.library.jni;

public class NativeWakeUp {
    public static int NATIVEWAKEUP_INIT_SUCCESS = 0;  // init success
    static int NATIVEWAKEUP_RECOGNITION_SUCCESS = 1;  // recognition success
    private String mKeyWord = "noKeyWord";

    public String getKeyWord() {
        return mKeyWord;
    }

    public void resetKeyWord(){
        mKeyWord = "noKeyWord";
    }

    static {
        System.loadLibrary("decoder");
    }

    public native int init(String modelPath);

    public native int process(byte[] bytes, int length, String word, int state, int check);

    public native void reset();

    public native void release();
}
