/*
 * Coordinates top snack bars so that at most one is current and one waits as next, each tracked as
 * a record holding its callback weakly, with a duration and a paused flag. All state changes run
 * under one lock, and timeouts are delayed messages on a main-looper handler, tagged with their
 * record so they can be removed by it. When a timeout fires or dismissCallback is called, the
 * record's callback is told to dismiss. The callback then reports onDismissed, which clears the
 * current slot and promotes the next record by calling its show. Pausing removes the pending
 * timeout, and resuming schedules a fresh full one.
 */
package com.zenvivo.fininfo.widget.topSnackBar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class SnackBarManager {
    /**
     * Lazily created process-wide instance.
     */
    private static SnackBarManager instance;
    /**
     * Guards currentRecord, nextRecord and the paused flags.
     */
    private final Object mLock;
    /**
     * Runs on the main looper, so timeouts and the dismiss calls they trigger happen on the UI
     * thread.
     */
    private final Handler mHandler;
    private SnackBarRecord currentRecord;
    private SnackBarRecord nextRecord;

    static SnackBarManager getInstance() {
        if (instance == null) instance = new SnackBarManager();

        return instance;
    }

    private SnackBarManager() {
        mLock = new Object();
        mHandler = new Handler(Looper.getMainLooper(), new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                boolean result = false;

                switch (message.what) {
                    // Code 0 is the timeout posted by scheduleTimeout, carrying its record.
                    case 0:
                        onTimeout((SnackBarRecord) message.obj);
                        result = true;
                        break;
                }

                return result;
            }
        });
    }

    /**
     * Dismisses whichever slot the callback occupies; a callback in neither slot is ignored.
     */
    public void dismissCallback(SnackBarCallback callback, int event) {
        synchronized (mLock) {
            if (isCurrent(callback))
                dismissRecord(currentRecord, event);
            else if (isNext(callback))
                dismissRecord(nextRecord, event);
        }
    }

    /**
     * Only the current slot is cleared here, once the callback reports that it is gone.
     */
    public void onDismissed(SnackBarCallback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                currentRecord = null;

                if (nextRecord != null)
                    showNext();
            }
        }
    }

    /**
     * Restarts the full delay and replaces any pending timeout for the current record.
     */
    public void restartTimeout(SnackBarCallback callback) {
        synchronized (mLock) {
            if (isCurrent(callback))
                scheduleTimeout(currentRecord);
        }
    }

    public void pauseTimeout(SnackBarCallback callback) {
        synchronized (mLock) {
            // The paused check keeps a second pause from repeating the work.
            if (isCurrent(callback) && !currentRecord.paused) {
                currentRecord.paused = true;
                mHandler.removeCallbacksAndMessages(currentRecord);
            }
        }
    }

    public void resumeTimeout(SnackBarCallback callback) {
        synchronized (mLock) {
            // Resumes with the whole duration, not the time that was left.
            if (isCurrent(callback) && currentRecord.paused) {
                currentRecord.paused = false;
                scheduleTimeout(currentRecord);
            }
        }
    }

    public boolean isCurrentOrNext(SnackBarCallback callback) {
        synchronized (mLock) {
            return isCurrent(callback) || isNext(callback);
        }
    }

    /**
     * Moves next into current; if the next callback has been garbage collected, both slots end up
     * empty.
     */
    private void showNext() {// 可显示新通知
        if (nextRecord != null) {
            currentRecord = nextRecord;
            nextRecord = null;

            SnackBarCallback callback = currentRecord.callback.get();

            if (callback != null) callback.show();
            else currentRecord = null;
        }
    }

    /**
     * Returns false, leaving the record and its timeout in place, when the callback has been
     * collected.
     */
    private boolean dismissRecord(SnackBarRecord record, int event) {
        SnackBarCallback callback = record.callback.get();
        boolean success = false;

        if (callback != null) {
            // Removing pending messages first stops a later timeout from dismissing the same
            // record again.
            mHandler.removeCallbacksAndMessages(record);
            callback.dismiss(event);
            success = true;
        }

        return success;
    }

    /**
     * Matches by identity of the weakly held callback; a null callback never matches.
     */
    private boolean isCurrent(SnackBarCallback callback) {
        return currentRecord != null && currentRecord.matches(callback);
    }

    private boolean isNext(SnackBarCallback callback) {
        return nextRecord != null && nextRecord.matches(callback);
    }

    private void scheduleTimeout(SnackBarRecord record) {
        // -2 means the record stays until it is dismissed.
        if (record.duration == -2) return;// 永久显示不需要关闭

        int timeout;

        // Positive durations are milliseconds; -1 gives 1500, and any other value, such as 0 or
        // -3, gives 2750.
        if (record.duration > 0)
            timeout = record.duration;
        else if (record.duration == -1)// 短时显示
            timeout = 1500;
        else timeout = 2750;

        // Drops an earlier pending timeout for the same record so that only one stays queued.
        mHandler.removeCallbacksAndMessages(record);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, 0, record), timeout);
    }

    void onTimeout(SnackBarRecord record) {
        synchronized (mLock) {
            // Ignores timeouts for records that are no longer current or next, and dismisses with
            // event 2.
            if (currentRecord == record || nextRecord == record)// 超时后关闭该通知
                dismissRecord(record, 2);
        }
    }

    private static class SnackBarRecord {
        /**
         * Held weakly so the callback can be collected while the record still exists.
         */
        WeakReference<SnackBarCallback> callback;
        int duration;
        boolean paused;

        boolean matches(SnackBarCallback callback) {
            return callback != null && this.callback.get() == callback;
        }
    }

    /**
     * show is called when a record becomes current, and dismiss receives the event code on timeout
     * or explicit dismissal.
     */
    interface SnackBarCallback {
        void show();

        void dismiss(int event);
    }
}
