/*
 * Callback for a copy routine: takes the saved path and log messages.
 */
package com.zenvivo.recognize.library.wakeup;

public interface CopyCallback {
    void saveConfigPath(String path);
    void log(String msg);
}
