/*
 * Notified when recording starts and when it stops.
 */
package com.zenvivo.fininfo.vioceCollection.audio.status;

public interface RecordStateListener {
    void onRecordStart();
    void onRecordStop();
}
