package com.zenvivo.fininfo.event.memorandum;

/**
 * Posted when a notebook was saved, so the bookshelf reloads its notebooks.
 */
public class MemorandumChangeEvent {
    private final int type;

    public MemorandumChangeEvent(int type) {
        this.type = type;
    }
}
