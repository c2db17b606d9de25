package com.zenvivo.fininfo.event.book;

import com.zenvivo.fininfo.model.entities.BaseInfo;

/**
 * Bookshelf selection over EventBus: 0 enters selection mode, 1 leaves it, 2 selects baseInfo and
 * 3 deselects it.
 */
public class BookActionEvent {
    private final int action;
    private BaseInfo baseInfo;

    public BookActionEvent(int action) {
        this.action = action;
    }

    public BookActionEvent(int action, BaseInfo baseInfo) {
        this.action = action;
        this.baseInfo = baseInfo;
    }

    public int getAction() {
        return action;
    }

    public BaseInfo getBaseInfo() {
        return baseInfo;
    }
}
