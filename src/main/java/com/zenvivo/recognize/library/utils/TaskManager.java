/*
 * Holds one shared instance, created when the class loads, that owns a single-thread executor and
 * the observer given to setListener. Each setListener call replaces the previous observer.
 */
package com.zenvivo.recognize.library.utils;

import com.zenvivo.recognize.library.callback.RecognizeObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程管理类
 */
public class TaskManager {

    private static TaskManager instance = new TaskManager();
    /**
     * 单个线程的线程池
     * 提供 FIFO 排队策略
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private RecognizeObserver listener;

    // 设置单例模式

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public void setListener(RecognizeObserver listener) {
        this.listener = listener;
    }
}
