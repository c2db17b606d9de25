package com.zenvivo.recognize.library.wakeup;

import android.os.Handler;
import android.os.HandlerThread;

import com.zenvivo.recognize.library.jni.NativeWakeUp;
import com.zenvivo.recognize.library.utils.Logger;

/**
 * 唤醒线程
 */
public class WakeupThread {
    /**
     * One handler thread and one native engine are shared by every AudioProcessor, so all chunk
     * processing runs in order on the WakeupFun thread.
     */
    private static WakeupThread instance;
    private NativeWakeUp wakeUp;
    private HandlerThread thread;
    private Handler handler;
    private boolean released;

    private WakeupThread() {
        wakeUp = new NativeWakeUp();
        thread = new HandlerThread("WakeupFun");
        thread.start();
        handler = new Handler(thread.getLooper());
        released = false;
    }

    public static WakeupThread getInstance() {
        if (instance == null) {
            synchronized (WakeupThread.class) {
                if (instance == null) {
                    instance = new WakeupThread();
                }
            }
        }
        return instance;
    }

    public void post(Runnable task) {
        // Tasks are silently dropped once the thread is no longer alive.
        if (handler != null && thread.isAlive()) {
            handler.post(task);
        }
    }

    public void release() {
        // Release is queued behind pending chunks, so the engine is not freed in the middle of a
        // process call. The released flag turns repeated calls into no-ops.
        post(new Runnable() {
            @Override
            public void run() {
                if (!released && wakeUp != null) {
                    released = true;
                    wakeUp.release();
                    Logger.error("释放了唤醒底层");
                }
            }
        });
    }

    /**
     * Loads the model on the WakeupFun thread, behind any queued release, so an engine freed by an
     * earlier stop is loaded again before it is used, and a later release frees it again.
     */
    public void init(final String modelPath) {
        post(new Runnable() {
            @Override
            public void run() {
                released = false;
                Logger.error("唤醒底层初始化 " + wakeUp.init(modelPath));
            }
        });
    }

    /**
     * Runs on the caller's thread; AudioProcessor calls it only from its tasks on the WakeupFun
     * thread, so it never overlaps a process call. An engine already released is left alone.
     */
    public void reset() {
        if (!released && wakeUp != null) {
            wakeUp.reset();
        }
    }

    public NativeWakeUp getWakeUp() {
        return this.wakeUp;
    }

}
