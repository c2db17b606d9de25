/*
 * Holds one global readiness flag, false until some code sets it.
 */
package com.zenvivo.recognize.library.longSpeech.config;

public class SdkState {

    public static boolean ready = false;

}
